/*
 * Runs the app under Robolectric against a local HTTP server and prints each screen to standard
 * output. The server answers every request under "/" + SERVLET with the bytes of
 * stubs/servidor/appmutua, and the mutua.servidor property makes Datos fetch from it. Opened
 * activities are kept on pila: toca performs one tap, opens the next started activity if it
 * belongs to the app's package, pops finished ones and prints the top screen with muestra. All
 * options are read from system properties in arrancar.
 */
package info.parsec.mutuamontanesa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app the way its launcher does, under Robolectric, with the data server's stand-in
 * (stubs/servidor, served by the JDK's HttpServer), and prints each screen. Not a test: run it with
 * the README's start command. -Didioma=es|cat picks the language in the first dialog; -Dtoques lists
 * taps separated by ';', each the text of a button, a list row or a dialog button, "Actualizar:idioma"
 * or "Actualizar:datos" for the corners of that button, "escribe:TEXTO" to type in the search box
 * and press Done, or "enlace:URL" for a link of the page; -Dubicacion=lat,lon gives a location with
 * its permission.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    /**
     * The top is the current screen; the first activity is never popped, because the loop in toca
     * stops at one.
     */
    private final Deque<Activity> pila = new ArrayDeque<>();

    @Test
    public void arrancar() throws Exception {
        byte[] datos = Files.readAllBytes(Paths.get("stubs/servidor/appmutua"));
        // Port 0 lets the system pick a free port, which is read back when setting mutua.servidor.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets status 200 and the same bytes, whatever its method or query.
        servidor.createContext("/" + Globales.SERVLET, intercambio -> {
            intercambio.sendResponseHeaders(200, datos.length);
            intercambio.getResponseBody().write(datos);
            intercambio.close();
        });
        servidor.start();
        // Must be set before MainActivity starts, since actualizaDatos builds its URL from this
        // property.
        System.setProperty("mutua.servidor", "http://127.0.0.1:" + servidor.getAddress().getPort());
        String ubicacion = System.getProperty("ubicacion", "");
        if (!ubicacion.isEmpty()) {
            // Expects "lat,lon", e.g. "43.46,-3.81"; a value without a comma fails on partes[1]
            // before the app starts.
            String[] partes = ubicacion.split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(partes[0]));
            location.setLongitude(Double.parseDouble(partes[1]));
            // The permission and the last GPS location are set together, so the app sees both when
            // it first asks.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        try {
            abrir(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
            // Waits for the data before the first tap, so the language dialog and later screens
            // show the loaded texts.
            esperaDatos();
            muestra();
            String idioma = System.getProperty("idioma", "es");
            // Any value other than "cat" picks Español.
            toca(idioma.equals("cat") ? "Català" : "Español");
            // Empty pieces are skipped, so "Centros;;Volver;" makes two taps.
            for (String toque : System.getProperty("toques", "").split(";")) {
                if (!toque.trim().isEmpty()) toca(toque.trim());
            }
        } finally {
            // Runs even when a tap throws, e.g. the IllegalArgumentException for a text not on
            // screen, so the database is closed and the port released.
            Globales.close();
            servidor.stop(0);
        }
    }

    private void abrir(Intent intent) throws Exception {
        // Needs an explicit component; toca only passes intents whose component is in the app's
        // package. setup takes the activity through create, start and resume.
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        pila.push(Robolectric.buildActivity(clase, intent).setup().get());
        idle();
    }

    private static void idle() {
        // Advances the main looper clock by 100 ms and runs the tasks that fall due, including the
        // save that Datos posts from its worker thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void esperaDatos() throws InterruptedException {
        // Polls up to 100 times, about 10 s, until the textos table has a "volver" row, since
        // until then the key itself comes back. After the limit it returns silently.
        for (int i = 0; i < 100 && Globales.datos.getTextoDesdeClave("volver").equals("volver"); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private static Dialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so taps go back to the activity.
        return d != null && d.isShowing() ? d : null;
    }

    private void toca(String texto) throws Exception {
        System.out.println("\n>>> " + texto);
        Activity actual = pila.peek();
        Dialog d = dialogo();
        // The checks run in order: prefixed commands, then the open dialog, then list rows, then
        // any view. While a dialog shows, plain text is looked for only in the dialog.
        if (texto.startsWith("Actualizar:")) {
            View b = busca(actual.getWindow().getDecorView(), Globales.datos.idioma.equals("cat") ? "Actualitzar" : "Actualizar");
            // The down event carries the x of the chosen corner, width - 1 for "idioma" (199 on a
            // 200-pixel button) and 1 otherwise, at y 1; the click then follows that touch.
            float x = texto.endsWith("idioma") ? b.getWidth() - 1 : 1;
            long t = SystemClock.uptimeMillis();
            b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
            b.performClick();
        } else if (texto.startsWith("escribe:")) {
            EditText buscar = actual.findViewById(R.id.buscar);
            buscar.requestFocus();
            // substring(8) drops "escribe:"; Done is sent through onEditorAction, as the keyboard
            // would.
            buscar.setText(texto.substring(8));
            buscar.onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else if (texto.startsWith("enlace:")) {
            WebView web = actual.findViewById(R.id.webview);
            // substring(7) drops "enlace:"; the page's WebViewClient gets the URL as if the link
            // had been tapped.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, texto.substring(7));
        } else if (d != null) {
            View v = busca(d.getWindow().getDecorView(), texto);
            if (v == null) throw new IllegalArgumentException("No está en el diálogo: " + texto);
            v.performClick();
        } else if (!tocaFila(actual.getWindow().getDecorView(), texto)) {
            View v = busca(actual.getWindow().getDecorView(), texto);
            if (v == null) throw new IllegalArgumentException("No está en la pantalla: " + texto);
            v.performClick();
        }
        idle();
        // Only the next started intent is read. One within the app's package is opened and pushed;
        // others, such as tel: or map links, are only printed.
        Intent siguiente = shadowOf(actual).getNextStartedActivity();
        if (siguiente != null && siguiente.getComponent() != null
                && siguiente.getComponent().getPackageName().equals(actual.getPackageName())) {
            abrir(siguiente);
        } else if (siguiente != null) {
            System.out.println("Intent: " + siguiente.getAction() + " " + siguiente.getData()
                    + (siguiente.getComponent() != null ? " " + siguiente.getComponent().getClassName() : ""));
        }
        while (pila.size() > 1 && pila.peek().isFinishing()) {
            System.out.println("(" + pila.pop().getClass().getSimpleName() + " cerrada)");
        }
        muestra();
    }

    /** The view whose text or description is texto, the clickable one around it where there is one. */
    private static View busca(View v, String texto) {
        // Searches depth-first and returns the first match; invisible subtrees are skipped. A
        // TextView matches by its text and any other view by its content description, both
        // compared after trimming.
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence s = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (s != null && texto.equals(s.toString().trim())) return v;
        // Adapter views are not searched here; tocaFila reaches their rows through the adapter.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = busca(g.getChildAt(i), texto);
                // A match that cannot be clicked is replaced by a clickable parent at each level,
                // so a plain TextView inside a clickable layout yields the layout: the nearest
                // clickable ancestor.
                if (r != null) return r.isClickable() || !g.isClickable() ? r : g;
            }
        }
        return null;
    }

    private static boolean tocaFila(View v, String texto) {
        // Rows are built fresh with getView, so rows that are off screen can also be tapped. The
        // first row containing the text gets performItemClick, whose result says whether a
        // listener ran; a list without a match lets the search go on to later siblings.
        if (v instanceof ListView) {
            ListView lista = (ListView) v;
            for (int i = 0; i < lista.getAdapter().getCount(); i++) {
                View fila = lista.getAdapter().getView(i, null, lista);
                if (busca(fila, texto) != null) {
                    return lista.performItemClick(fila, i, lista.getAdapter().getItemId(i));
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tocaFila(((ViewGroup) v).getChildAt(i), texto)) return true;
            }
        }
        return false;
    }

    private void muestra() {
        Activity actual = pila.peek();
        System.out.println("== " + actual.getClass().getSimpleName() + " ==");
        imprime(actual.getWindow().getDecorView(), "  ");
        // Any FragmentActivity on top is read as the map screen: each marker with title, snippet
        // and position, then the camera zoom.
        if (actual instanceof FragmentActivity) {
            SupportMapFragment f = (SupportMapFragment) ((FragmentActivity) actual).getSupportFragmentManager().findFragmentById(R.id.map);
            GoogleMap mapa = f.getMap();
            for (Marker m : mapa.getMarkers()) {
                System.out.println("  [marcador] " + m.getTitle() + " - " + m.getSnippet() + " en "
                        + m.getPosition().latitude + "," + m.getPosition().longitude);
            }
            System.out.println("  [cámara] zoom " + mapa.getCameraPosition().zoom);
        }
        Dialog d = dialogo();
        if (d instanceof AlertDialog) {
            // For an AlertDialog the title and message come from its shadow; the views of any
            // showing dialog are printed after.
            System.out.println("  -- diálogo: " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage());
        }
        if (d != null) {
            System.out.println("  -- diálogo --");
            imprime(d.getWindow().getDecorView(), "    ");
        }
    }

    private static void imprime(View v, String sangria) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString().trim();
            // Clickable texts are printed in brackets, e.g. "[Centros]", so the printed screen
            // shows what toca can tap.
            if (!s.isEmpty()) System.out.println(sangria + (v.isClickable() ? "[" + s + "]" : s));
        } else if (v instanceof WebView) {
            String html = shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null
                    ? shadowOf((WebView) v).getLastLoadDataWithBaseURL().data : "";
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (url != null) System.out.println(sangria + "<web " + url + ">");
            for (String linea : html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<br/>", "\n")
                    .replaceAll("<a href='([^']*)'>", "{$1}").replaceAll("<a href=\"([^\"]*)\">", "{$1}")
                    .replaceAll("<[^>]*>", "").split("\n")) {
                if (!linea.trim().isEmpty()) System.out.println(sangria + "| " + linea.trim());
            }
        } else if (v instanceof ListView) {
            ListView lista = (ListView) v;
            // Rows come from the adapter, so every row is printed, not just those laid out on
            // screen.
            for (int i = 0; i < lista.getAdapter().getCount(); i++) {
                System.out.println(sangria + "- fila " + (i + 1));
                imprime(lista.getAdapter().getView(i, null, lista), sangria + "    ");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprime(((ViewGroup) v).getChildAt(i), sangria);
            }
        }
    }
}
