/*
 * Base for the app's Robolectric tests. Before each test it starts an HTTP server on a free local
 * port and gives its address to the app through the mutua.servidor system property. The server
 * serves respuesta at Globales.SERVLET and counts the answers it has sent. After each test it
 * closes Globales and stops the server. The helpers start the app and wait for its first update,
 * open the activity another one started, tap rows or views by text, and answer alerts. Each helper
 * then runs the main looper so the results are in place before the assertions.
 */
package info.parsec.mutuamontanesa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs the app under Robolectric against a data server on 127.0.0.1 that answers with respuesta. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaMutua {

    /**
     * DATOS has Spanish values with _cat variants. The fallback and order checks in MenusTest rely
     * on its empty _cat values, the reversed orden of the FAQs and the trailing CRLF. The doubled
     * backslashes leave \n and \r\n escapes inside the JSON strings.
     */
    static final String DATOS = """
        {"prefs": [{"acercaDeMutua": "Somos <la> mutua\\nde todos", "acercaDeMutua_cat": "",
          "urlWebPublica": "https://web.test/es", "urlWebPublica_cat": "https://web.test/ca",
          "urlWebPrivada": "https://privada.test/es", "urlWebPrivada_cat": "https://privada.test/ca",
          "urlFormularioContacto": "https://web.test/contacto", "urlFormularioBotiquin": "",
          "urlFormularioBotiquin_cat": "https://web.test/farmaciola", "telefonoEmergencia": "900 111",
          "telefonoAsistencia": "900 222", "telefonoAsistenciaExtranjero": "+34 333",
          "servicios_mutua": 1, "servicios_no_mutua": 0}],
         "centros": [
          {"recID": 1, "centro": "Centro Norte", "tipo": "Propio", "localidad": "Santander", "telefono": "942 001, 942 002 / ",
           "fax": "942 009", "servicios": "Rehabilitación", "latitud": 43.4623, "longitud": -3.8099, "buscar": "centro norte santander"},
          {"recID": 2, "centro": "Clínica Málaga", "tipo": "Propio", "localidad": "Málaga", "telefono": "952 001",
           "servicios": "Trauma", "latitud": 36.7213, "longitud": -4.4214, "buscar": "clinica malaga malaga"},
          {"recID": 3, "centro": "Asociado Sur", "tipo": "SUMA", "localidad": "Santander", "telefono": "942 101",
           "servicios": "General", "latitud": 43.4647, "longitud": -3.8044, "buscar": "asociado sur santander"},
          {"recID": 4, "centro": "Hospital Sur", "tipo": "Concertado", "localidad": "Santander", "telefono": "942 201",
           "latitud": 43.4556, "longitud": -3.8285, "buscar": "hospital sur santander"}],
         "faqs": [
          {"recID": 7, "orden": 2, "pregunta": "Segunda", "pregunta_cat": "Segona", "respuesta": "R2", "respuesta_cat": "R2 cat"},
          {"recID": 8, "orden": 1, "pregunta": "Primera\\r\\n", "pregunta_cat": "", "respuesta": "Uno\\ndos", "respuesta_cat": ""}],
         "textos": [
          {"clave": "volver", "texto": "Volver", "texto_cat": "Tornar"},
          {"clave": "informacion", "texto": "Información", "texto_cat": "Informació"},
          {"clave": "desea_telefono", "texto": "¿Llamar al", "texto_cat": "Trucar al"},
          {"clave": "linea_24horas", "texto": "Línea 24 horas", "texto_cat": "Línia 24 hores"},
          {"clave": "asistencia_extranjero", "texto": "Extranjero", "texto_cat": ""},
          {"clave": "centro_cercano", "texto": "Más cercano", "texto_cat": "Més proper"}]}
        """;

    HttpServer servidor;
    /**
     * Volatile because the server thread reads it on each request while a test may replace it;
     * tests assign it before arranca or before forcing an update.
     */
    volatile String respuesta = DATOS;
    /**
     * Incremented only after the body is written and the exchange closed, so a count of n means n
     * answers were fully sent.
     */
    final AtomicInteger peticiones = new AtomicInteger();

    @Before
    public void arrancaServidor() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/" + Globales.SERVLET, intercambio -> {
            byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(200, cuerpo.length);
            intercambio.getResponseBody().write(cuerpo);
            intercambio.close();
            peticiones.incrementAndGet();
        });
        servidor.start();
        // Set here, before any test builds an activity, so the app started by the tests is pointed
        // at this server.
        System.setProperty("mutua.servidor", "http://127.0.0.1:" + servidor.getAddress().getPort());
    }

    @After
    public void paraServidor() {
        Globales.close();
        servidor.stop(0);
    }

    /** Starts the app from its launcher, waits for the first update and picks idioma (null: none). */
    MainActivity arranca(String idioma) throws Exception {
        // Counting from the current total lets arranca be called again in a test, after earlier
        // requests.
        int antes = peticiones.get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperaPeticiones(antes + 1);
        if (idioma != null) {
            // Any value other than cat picks Spanish; this assumes the language dialog is the
            // latest dialog shown.
            ShadowDialog.getLatestDialog().findViewById(idioma.equals("cat") ? R.id.botonCat : R.id.botonEs).performClick();
            idle();
        }
        return main;
    }

    /** Waits until the server has answered n requests, then lets the main thread store the answer. */
    void esperaPeticiones(int n) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 seconds. It goes on even if n is not reached,
        // so a lost request shows up as a failed assertion later rather than a timeout.
        for (int i = 0; i < 400 && peticiones.get() < n; i++) Thread.sleep(25);
        // Two rounds of sleep and idle give the background thread time to post its result and the
        // main looper time to run it.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Runs what the main thread has due, a layout pass included. */
    static void idle() {
        // Moves the paused main looper's clock 100 ms ahead and runs the tasks that fall due in
        // that span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The activity that desde started, created with the intent it was given. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T abre(Activity desde) throws Exception {
        // Removes the intent it reads, so a second abre on the same activity gets the next one. It
        // throws NullPointerException if nothing was started or the intent is implicit.
        Intent intent = shadowOf(desde).getNextStartedActivity();
        Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume with the intent the app built, so its extras reach
        // the new activity.
        T activity = Robolectric.buildActivity(clase, intent).setup().get();
        idle();
        return activity;
    }

    static void tocaFila(Activity a, int fila) {
        ListView lista = a.findViewById(R.id.lista);
        // The row view is built fresh from the adapter rather than taken from the list, and fila
        // is passed as both position and id.
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
        idle();
    }

    /** The text of view id in row fila of the screen's list. */
    static String texto(Activity a, int fila, int id) {
        ListView lista = a.findViewById(R.id.lista);
        return ((TextView) lista.getAdapter().getView(fila, null, lista).findViewById(id)).getText().toString();
    }

    /** Clicks the view that shows texto (text or description), as a touch would. */
    static void toca(Activity a, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(vistas, texto,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Takes the first match, so texto must be unique on the screen; a substring of another
        // view's text could hit that view instead.
        vistas.get(0).performClick();
        idle();
    }

    static String html(Activity a) {
        // Reads the HTML last passed to loadDataWithBaseURL; it fails if the screen has no WebView
        // or never loaded data.
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    static AlertDialog alerta() {
        // Gives the most recently created alert even if it was dismissed, and null if none was
        // shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void responde(boolean si) {
        alerta().getButton(si ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }
}
