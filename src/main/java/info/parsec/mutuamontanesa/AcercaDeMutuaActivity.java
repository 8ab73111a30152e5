/*
 * Shows the "about" screen: it sets the title and back-button texts from the translated-text
 * lookup, reads the about text from the first prefs row, fills an HTML asset template with it and
 * loads the result into the WebView. If prefs has no row, the screen stays without web content.
 */
package info.parsec.mutuamontanesa;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import info.parsec.rutinas.HTMLTemplate;
import info.parsec.rutinas.ParsecRecordSet;
import info.parsec.rutinas.Util;

public class AcercaDeMutuaActivity extends ActivityMutua
{
  @Override
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_acerca_de_mutua);

    TextView campo= (TextView)findViewById(R.id.titulo);
    campo.setText(datos().getTextoDesdeClave("acerca_mutua"));
    Button botonIzqdo= (Button)findViewById(R.id.botonIzquierdo);
    botonIzqdo.setText(datos().getTextoDesdeClave("volver"));

    // acercaDeMutua_cat is also selected so that getStringIdioma can read it when the current
    // language code is "cat".
    ParsecRecordSet rs= Globales.db().sqlSelect("select acercaDeMutua,acercaDeMutua_cat from prefs");
    if( !rs.next() ){
      Util.depurar("No existe prefs");
      rs.close();
      return;
    }

    WebView webView= (WebView)findViewById(R.id.webview);
    HTMLTemplate html= new HTMLTemplate(this,"acerca-de-mutua.html");

    html.tag("acerca",getStringIdioma(rs,"acercaDeMutua"));
    html.tag("titulo",getTextoDesdeClave("acerca_mutua_titulo"));

    // The record set is closed only after getStringIdioma has finished reading from it.
    rs.close();
    webView.loadDataWithBaseURL("file:///android_asset/", html.getHTML(), "text/html", "utf-8", "");
  }

  // botonVolver está definido en ActivityMutua
  @Override
  public void botonVolver(View v)
  {
    // Overrides the inherited handler, which also logs before finishing; here it only finishes.
    finish();
  }
}
