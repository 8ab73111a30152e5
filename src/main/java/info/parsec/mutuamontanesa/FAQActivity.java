/*
 * Shows the FAQ questions from the local database as a list and opens one answer per tap. onCreate
 * fills the shared preguntas list before building the adapter. The adapter and the click handler
 * both read that list by position. The recID stored for each row goes to FAQMostrar as the "recid"
 * extra.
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
import android.widget.ListView;
import android.widget.TextView;

import info.parsec.rutinas.ParsecRecordSet;
import info.parsec.rutinas.Util;

import java.util.ArrayList;

public class FAQActivity extends ActivityMutua implements AdapterView.OnItemClickListener {

    private static final String TAG = "FAQActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setTitulo("preguntas_frecuentes");
        // Must run before the adapter is built: the adapter constructor hands preguntas to
        // ArrayAdapter and reads preguntas.size(), both of which fail while the list is null.
        buildLista();

        ListView lista = (ListView) findViewById(R.id.lista) ;
        lista.setAdapter(new PreguntasAdapter(this));
        lista.setOnItemClickListener(this);
    }

    /**
     * Kept in query order ("order by orden"), so a list position maps directly to its row's
     * question and recID.
     */
    ArrayList<Pregunta> preguntas;

    public void buildLista() {

        // A new list on each call, so calling again rebuilds the list rather than appending
        // duplicates.
        preguntas = new ArrayList<>();

        ParsecRecordSet rs = base().sqlSelect("select recID,pregunta,pregunta_cat from faqs order by orden");
        while (rs.next()) {
            Pregunta p = new Pregunta();
            p.pregunta = getStringIdioma(rs,"pregunta") ;
            // Strip trailing line breaks
            while (p.pregunta.length() > 0) {
                char c = p.pregunta.charAt(p.pregunta.length()-1);
                if (c!='\r' && c!='\n') {
                    break;
                }
                p.pregunta = Util.left(p.pregunta,p.pregunta.length()-1);
            }
            p.recID = rs.getInt("recID");
            preguntas.add(p);
        }
        rs.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes preguntas directly, which holds because the adapter was built over this
        // same list.
        int recID = preguntas.get(position).recID;
        Intent i = new Intent(this,FAQMostrar.class);
        i.putExtra("recid",recID);
        startActivity(i);
    }



    class Pregunta {
        String pregunta ;
        int recID ;
    }

    public class PreguntasAdapter extends ArrayAdapter<Pregunta> {
        Context context;

        public PreguntasAdapter(Activity activity) {
            // The list is passed by reference, so the adapter shows whatever buildLista stored in
            // preguntas.
            super(activity, R.layout.faq_row, preguntas);
            context = activity;
            Util.depurar("SIZE="+preguntas.size()) ;
        }

        /**
         * Cached in the row's tag so findViewById runs once per inflated row, not on every bind.
         */
        class Holder {

            TextView pregunta ;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Pregunta pregunta ;
            Holder holder;

            pregunta = preguntas.get(position) ;


            // A null convertView means no recycled row is available, so a new one is inflated;
            // otherwise the earlier holder is reused.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater() ;
                // Passing parent with false uses the parent for layout params without attaching;
                // the ListView attaches the row itself.
                convertView = inflater.inflate(R.layout.faq_row,parent,false);

                holder = new Holder();
                holder.pregunta = (TextView) convertView.findViewById(R.id.pregunta);


                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }


            holder.pregunta.setText(pregunta.pregunta) ;

            return convertView;
        }

    }


}
