/*
 * Base activity for the app's screens: onCreate removes the title bar, keeps the device's natural
 * orientation and starts Globales initialisation. continueOnCreateBundle is the hook subclasses
 * override to run later on the main thread. The setTitulo overloads fill the shared header (title,
 * left and right buttons) with texts looked up by key in Globales.datos. The helpers base, datos,
 * idioma and getStringIdioma give subclasses the shared database, text lookup and current
 * language. The static onCreate(Activity) applies the same window setup to activities outside this
 * hierarchy.
 */
package info.parsec.mutuamontanesa;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import info.parsec.rutinas.ParsecDatabase;
import info.parsec.rutinas.ParsecRecordSet;
import info.parsec.rutinas.Util;

public class ActivityMutua extends Activity
{
  public ActivityMutua yo;
  static String TAG= "ActivityMutua";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    yo=this;

    // Clears Util's activarDepurar flag each time one of these screens is created.
    Util.activarDepurar= false;

    // Habitualmente ya no usamos action bar en activities de esta aplicación
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Orientación natural del dispositivo, sin rotar según el sensor
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

    // The same runnable is posted to the main looper and also handed to Globales.init. Because
    // onCreate runs on the main thread, the post makes continueOnCreateBundle run only after the
    // whole onCreate chain, including the subclass's, has returned.
    Handler handler= new Handler(this.getMainLooper());
    Runnable runnable= new Runnable(){
      @Override
      public void run()
      {
        continueOnCreateBundle();
      }
    };
    handler.post(runnable);


    // Inicializa Globales
    Globales.init(this,runnable);
  }

  // Inicialización equivalente para actividades que no heredan de ActivityMutua
  public static void onCreate(Activity actividad)
  {
    actividad.requestWindowFeature(Window.FEATURE_NO_TITLE);
    actividad.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

    // Inicializa Globales
    Globales.init(actividad,null);
  }

  public static void setTitulo(Activity actividad,String labelTitulo,String labelIzquierdo,String labelDerecho)
  {
    TextView titulo=(TextView)actividad.findViewById(R.id.titulo);
    titulo.setText(Globales.datos.getTextoDesdeClave(labelTitulo));

    // Izquierdo
    if( labelIzquierdo!=null && labelIzquierdo.equals("") ) labelIzquierdo= "volver";
    Button boton= (Button)actividad.findViewById(R.id.botonIzquierdo);
    if( labelIzquierdo != null ){
       boton.setVisibility(View.VISIBLE);
       boton.setText(Globales.datos.getTextoDesdeClave(labelIzquierdo));
    }else{
      boton.setVisibility(View.GONE);
    }

    // Derecho
    Button botonDerecho= (Button)actividad.findViewById(R.id.botonDerecho);
    if( labelDerecho != null ){
      botonDerecho.setVisibility(View.VISIBLE);
      botonDerecho.setText(Globales.datos.getTextoDesdeClave(labelDerecho));
    }else{
      botonDerecho.setVisibility(View.GONE);
    }
  }
    /**
     * Title with the default back button and no right button.
     */
    public static void setTitulo(Activity actividad,String labelTitulo)
    { setTitulo(actividad,labelTitulo,"",null); }
    public static void setTitulo(Activity actividad,String labelTitulo,String labelIzquierdo) { setTitulo(actividad,labelTitulo,labelIzquierdo,null); }

  public void setTitulo(String labelTitulo,String labelIzquierdo,String labelDerecho) { setTitulo(this,labelTitulo,labelIzquierdo,labelDerecho); }
  public void setTitulo(String labelTitulo,String labelIzquierdo)
  { setTitulo(labelTitulo,labelIzquierdo,null); }
  /**
   * Passing "volver" directly gives the same result as the empty-string default in the static
   * overloads.
   */
  public void setTitulo(String labelTitulo)
  { setTitulo(labelTitulo,"volver",null); }

  public void setTextoIdiomaBoton(int idBoton,String clave)
  {
    Button boton= (Button)findViewById(idBoton);
    boton.setText(datos().getTextoDesdeClave(clave));
  }

  public String getTextoDesdeClave(String s) { return Globales.datos.getTextoDesdeClave(s); }

  public void botonVolver(View v)
  {
    Util.depurar("BOTON VOLVER");
    finish();
  }
  /**
   * Does nothing by default; subclasses override it to handle the right header button.
   */
  public void botonDerecho(View v)
  {
  }

  protected void continueOnCreateBundle(){}

  public ParsecDatabase base() { return Globales.datos.base; }
  public Datos datos() { return Globales.datos; }
  public String idioma(){ return Globales.datos.idioma; }
  /**
   * Builds the column name from the language: for "es" it reads nombre itself, and for another
   * code such as "cat" it reads nombre_cat. It falls back to nombre when that column holds the
   * empty string.
   */
  public String getStringIdioma(ParsecRecordSet rs,String nombre){
    String idioma= idioma();
    String campoNuevo= nombre + (idioma.equals("es") ? "" : "_"+idioma);
    String valor= rs.getString(campoNuevo);
    if( valor.equals("") ) valor= rs.getString(nombre);
    return valor;
  }
}
