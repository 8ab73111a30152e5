package info.parsec.mutuamontanesa;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import info.parsec.rutinas.HTMLTemplate;
import info.parsec.rutinas.ParsecRecordSet;
import info.parsec.rutinas.Util;

import java.util.ArrayList;
import java.util.List;

public class MostrarCentro extends ActivityMutua {

    // Muestra la ficha de un centro a partir de su recID.

    int recid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostrar_centro);

        Intent intent = getIntent();

        // 0 is both the default for a missing extra and the value treated as no centre, so the
        // activity closes at once.
        recid = intent.getIntExtra("recid", 0);
        if (recid == 0) {
            finish();
            return;
        }

        // The id is bound as a string parameter. A missing row is logged, the record set is closed
        // and the screen is closed.
        ParsecRecordSet rs = base().sqlSelect("select * from centros where recID=?", "" + recid);

        if (!rs.next()) {
            Util.depurar("No existe centro con RecID=" + recid);
            rs.close();
            finish();
            return;
        }

        String centro;
        centro = rs.getString("centro");

        // The header title passed here is replaced on the next line by the centre name, set
        // directly on the titulo view.
        setTitulo("***NO VALE**", "volver", "mapa");

        ((TextView) findViewById(R.id.titulo)).setText(centro);

        final WebView webview = (WebView) findViewById(R.id.webview);
        HTMLTemplate html = new HTMLTemplate(this, "centro.html");

        html.tag("centro", centro);

        String tipo = rs.getString("tipo"), servicios = rs.getString("servicios"), fax = rs.getString("fax");

        html.tag("centro", rs.getString("centro"));
        html.tag("provincia", rs.getString("provincia"));

        html.tag("servicio", rs.getString("servicio"));
        html.tag("tipo", tipo);
        html.tag("servicios", servicios);
        html.tag("direccion", rs.getString("direccion"));
        html.tag("localidad", rs.getString("localidad"));

        String s = rs.getString("telefono").trim();
        String sl = s.replace(',', '/');
        List<String> lista = new ArrayList<String>();
        for (String ss : Util.split(sl, "/")) {
            ss = ss.trim();
            if (ss.equals(""))
                continue;
            lista.add("<a href='tel://" + ss + "'>" + ss + "</a>");
        }

        // Avoid this view to look strange while there's just one phone
        s = lista.size() == 1 ? lista.get(0) : Util.join(lista, " / ");

        // The third argument, false, is used only for this tag, whose value holds the anchor
        // markup built above.
        html.tag("telefono", s, false);
        html.tag("horario", rs.getString("horario"));
        html.tag("fax", fax);

        html.tag("titulo_tipo", getTextoDesdeClave("tipo_centros"));
        html.tag("titulo_horario", getTextoDesdeClave("horario"));
        html.tag("titulo_telefono", getTextoDesdeClave("telefono"));
        html.tag("titulo_fax", getTextoDesdeClave("fax"));

        // The fax block is kept only when the fax column is not empty.
        html.section("hay_fax", !fax.equals(""));

        boolean hayServicios;

        // An own centre (tipo 'Propio') reads servicios_mutua. Every other value reads
        // servicios_no_mutua, and with no prefs row the flag is false.
        if (tipo.equals("Propio")) {
            ParsecRecordSet rs_prefs = base().sqlSelect("select servicios_mutua from prefs");
            hayServicios = rs_prefs.next() ? rs_prefs.getBool("servicios_mutua") : false;
            rs_prefs.close();
        } else {
            ParsecRecordSet rs_prefs = base().sqlSelect("select servicios_no_mutua from prefs");
            hayServicios = rs_prefs.next() ? rs_prefs.getBool("servicios_no_mutua") : false;
            rs_prefs.close();
        }

        // Services are shown only when the centre has a non-empty servicios text and the prefs
        // flag chosen above is true.
        html.section("hay_servicios", servicios.equals("") ? false : hayServicios);

        rs.close();

        // With this base URL, relative resources referenced by the template resolve from the app's
        // assets folder.
        webview.loadDataWithBaseURL("file:///android_asset/", html.getHTML(), "text/html", "utf-8", "");

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String telefono) {
                // The number taken from the link is stored as the temporary value "telefonourl"
                // and read back inside the confirmation callback. That read is trimmed, and a
                // blank value places no call.
                if (telefono.startsWith("tel://")) {
                    telefono = Util.mid(telefono, 7);
                    Globales.setValorTemporal("telefonourl", telefono);

                    Util.DialogoConfirmar(yo, new Util.DialogoConfirmarInterface() {
                        @Override
                        public void onDialogoConfirmarResultado(int id, boolean bueno) {
                            if (!bueno)
                                return;

                            String telefono = Globales.getValorTemporal("telefonourl").trim();

                            if (telefono.trim().equals(""))
                                return;

                            Globales.llamarPorTelefono(yo, telefono);
                        }
                    }, 0, "Confirmar llamada", "¿Confirma llamar al teléfono " + telefono + "?");

                    return true;
                }

                // On failure the availability check shows its own error dialog and the map is not
                // opened. On success, mostrarMapa checks again before starting MapaActivity.
                if (telefono.indexOf("mapa") != -1) {
                    if (checkGooglePlayServicesAvailability())
                        mostrarMapa();
                }

                // Every link is consumed here, so no link ever navigates the WebView away from the
                // centre page.
                return true;

            }

        });
    }

    /**
     * The current recid is handed to MapaActivity so it can locate the same centre.
     */
    private void mostrarMapa() {
        if (checkGooglePlayServicesAvailability()) {
            Intent mapa = new Intent(yo, MapaActivity.class);
            mapa.putExtra("recid", recid);
            startActivity(mapa);
        }

    }

    @Override
    public void botonDerecho(View v) {
        mostrarMapa();
    }

    @Override
    public void botonVolver(View v) {
        finish();
    }

    /**
     * The error dialog uses request code 69 and cannot be cancelled, so the user has to act on it
     * before returning to this screen.
     */
    private boolean checkGooglePlayServicesAvailability() {
        // Si Google Play services no está disponible, muestra el diálogo de error correspondiente.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 69);
            errorDialog.setCancelable(false);
            errorDialog.show();
            return false;
        } else {
            return true;
        }
    }

}
