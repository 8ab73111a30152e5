/*
 * Lists the rows of the centros table whose tipo is 'Propio', showing name, town and phone,
 * filtered by the search box inherited from ActivityBuscar. recalculaLista queries the database
 * and refills CentrosAdapter; it runs once in onCreate and again each time buscarModificado
 * reports a new search text. Tapping a row opens MostrarCentro with that row's recID as the
 * "recid" extra.
 */
package info.parsec.mutuamontanesa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.parsec.rutinas.ParsecRecordSet;
import info.parsec.rutinas.Util;

import java.util.ArrayList;

public class ActivityNuestrosTelefonos extends ActivityBuscar implements AdapterView.OnItemClickListener
{
  CentrosAdapter adaptadorLista;
  ListView lista;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_activity_nuestros_telefonos);
    setTitulo("nuestros_telefonos");
    lista= (ListView)findViewById(R.id.lista);

    // Adaptador
    adaptadorLista= new CentrosAdapter(this);
    // Runs before preparaBuscar, so getTextoBuscar returns "" and the unfiltered list is loaded,
    // which also sets ultimaBusqueda to "".
    recalculaLista();
    lista.setAdapter(adaptadorLista);
    lista.setOnItemClickListener(this);

    preparaBuscar();
  }

  @Override
  public void onItemClick(AdapterView<?> parent,View view,int position,long id)
  {
    // Activaremos pantalla de mostrar centro
    Intent i = new Intent(this,MostrarCentro.class);
    // Only the tapped centre's recID is passed on; MostrarCentro reads the rest itself.
    DatosCentro centro= adaptadorLista.getItem(position);
    i.putExtra("recid",centro.recID);
    startActivity(i);
  }

  @Override
  public void buscarModificado(String textoBuscar)
  { recalculaLista(); }

  private String ultimaBusqueda= null;
  public void recalculaLista()
  {
    String x= getTextoBuscar();
    // A second guard on top of ActivityBuscar's: an unchanged trimmed text skips the query.
    if( ultimaBusqueda!=null && ultimaBusqueda.equals(x) ) return;
    ultimaBusqueda= x;

    boolean hayBuscar= !x.equals("");
    // The text is lowercased and stripped of accents, then turned into the LIKE pattern by
    // Util.sqlStrLike and matched against the buscar column.
    String filtro= Util.quitaAcentosTodoMinusculas(x);

    String where= "where tipo='Propio'";
    // With an empty search only the tipo condition applies, so every 'Propio' centre is listed.
    if( hayBuscar ) where= "where tipo='Propio' and buscar like "+Util.sqlStrLike(filtro);

    // The adapter is emptied, refilled row by row, and notified once after all rows are added.
    adaptadorLista.clear();

    ParsecRecordSet rs= base().sqlSelect("select recID,centro,telefono,localidad from centros "+where+" order by centro");
    while( rs.next() ){
      DatosCentro dc= new DatosCentro();
      dc.centro= rs.getString("centro");
      dc.poblacion= rs.getString("localidad");
      dc.telefono= rs.getString("telefono");
      dc.recID= rs.getInt("recID");
      adaptadorLista.add(dc);
    }
    adaptadorLista.notifyDataSetChanged();
    rs.close();
  }

  /**
   * One list row, filled from a centros record; recID identifies the centre when MostrarCentro is
   * opened.
   */
  public class DatosCentro
  {
    int recID;
    String centro, poblacion,telefono;
    int tipo;
  }

  public class CentrosAdapter extends ArrayAdapter<DatosCentro>
  {
    Context context;
    public CentrosAdapter(Activity context)
    {
      // Starts with an empty list that recalculaLista fills.
      super(context, R.layout.activity_centros_row, new ArrayList<DatosCentro>());
      this.context= context;
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent)
    {
      Holder h;
      DatosCentro item= getItem(position);
      // Recycled row views keep their Holder in the tag, so findViewById runs only when a row view
      // is first inflated.
      if( convertView==null ){
        LayoutInflater inflater= ((Activity)context).getLayoutInflater();
        convertView= inflater.inflate(R.layout.nuestros_telefonos_row,parent,false);
        h= new Holder();

        h.centro= (TextView)convertView.findViewById(R.id.centro);
        h.poblacion= (TextView)convertView.findViewById(R.id.poblacion);
        h.icono= (ImageView)convertView.findViewById(R.id.icono);
        h.telefono= (TextView)convertView.findViewById(R.id.telefono);
        convertView.setTag(h);

      } else{
        h= (Holder)convertView.getTag();
      }

      h.centro.setText(item.centro);
      h.poblacion.setText(item.poblacion);
      h.telefono.setText(""+item.telefono);
      // Every row shows the same icon.
      h.icono.setImageResource(R.drawable.centros_mutua);

      return convertView;
    }

    class Holder
    {
      TextView centro;
      TextView poblacion;
      TextView telefono;
      ImageView icono;
    }
  }
}
