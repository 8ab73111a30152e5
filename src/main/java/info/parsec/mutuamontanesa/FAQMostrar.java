/*
 * Shows one FAQ question and its answer in a WebView, by recID from the "recid" extra. The
 * activity closes itself when the extra is missing or no row matches.
 */
package info.parsec.mutuamontanesa;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import info.parsec.rutinas.HTMLTemplate;
import info.parsec.rutinas.ParsecRecordSet;
import info.parsec.rutinas.Util;

public class FAQMostrar extends ActivityMutua {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqmostrar);

        setTitulo("Respuesta");

        Intent intent = getIntent();
        int recId = intent.getIntExtra("recid",0) ;
        // getIntExtra returns 0 when the extra is absent; the return is needed because finish()
        // does not stop the rest of onCreate.
        if (recId==0) {
            finish();
            return;
        }

        ParsecRecordSet rs = base().sqlSelect("select * from faqs where recID=?",""+recId) ;

        if (!rs.next()) {
            Util.depurar("No existe FAQ con RecID="+recId);
            rs.close();
            finish();
            return;
        }

        String pregunta ;
        String respuesta ;

        pregunta = getStringIdioma(rs,"pregunta") ;
        respuesta = getStringIdioma(rs,"respuesta") ;

        // Both texts are read into locals first, because the record set is closed before the page
        // is built.
        rs.close();

        HTMLTemplate html = new HTMLTemplate(this,"mutua-faq.html") ;
        html.tag("pregunta",pregunta);
        html.tag("respuesta",respuesta);
        String stHtml = html.getHTML();

        WebView webView = (WebView) findViewById(R.id.webview);
        // The asset base URL lets relative references in the filled template resolve against the
        // app's bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/", stHtml, "text/html", "utf-8", "");

    }
}
