/*
 * Covers MainActivity's own controls. These are the first-run language dialog and the stored
 * choice, the forced data update and the data kept when the server goes away, the web buttons that
 * open PaginaWebActivity or a custom tab, and the confirmed emergency call. Buttons are found by
 * their visible text or content description, so every expected string comes from the textos and
 * prefs in DATOS for the language picked.
 */
package info.parsec.mutuamontanesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Language, data update, web buttons and emergency call on the main screen. */
public class PantallaPrincipalTest extends PruebaMutua {

    static boolean muestra(MainActivity main, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        // findViewsWithText matches case-insensitively on containment, so any view whose text
        // includes texto counts.
        main.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        return !vistas.isEmpty();
    }

    /** A touch near the top corner of the Actualizar button (right: language; left: update), then the click. */
    static void tocaActualizar(MainActivity main, boolean derecha) {
        // The Actualizar button is found by its content description in the current language, and
        // the first match is cast to BotonCoordenadas.
        ArrayList<View> vistas = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(vistas, main.idioma().equals("cat") ? "Actualitzar" : "Actualizar",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        BotonCoordenadas boton = (BotonCoordenadas) vistas.get(0);
        long t = SystemClock.uptimeMillis();
        // Picks a point two pixels in from the right or left edge; for a 100-pixel-wide button
        // that is x = 98 or x = 2, with y = 2.
        float x = derecha ? boton.getWidth() - 2 : 2;
        // Only an ACTION_DOWN is sent, so the button learns where it was touched; the click itself
        // comes from performClick.
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2, 0));
        boton.performClick();
        idle();
    }

    @Test
    public void elIdiomaElegidoSeGuardaYElBotonLoVuelveAPedir() throws Exception {
        // With null, arranca leaves the language dialog open for the test to answer.
        arranca(null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        dialogo.findViewById(R.id.botonCat).performClick();
        assertFalse(dialogo.isShowing());

        // Closing Globales and building a new MainActivity acts as a restart. The stored choice
        // must keep the dialog hidden and the screen in Catalan.
        Globales.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("cat", main.idioma());
        assertTrue(muestra(main, "Informació"));

        // The right corner must reopen the language dialog instead of updating; choosing Es
        // switches the labels at once.
        tocaActualizar(main, true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.botonEs).performClick();
        assertTrue(muestra(main, "Información"));
    }

    @Test
    public void losDatosLleganAlArrancarSeFuerzanYSeConservanSinServidor() throws Exception {
        MainActivity main = arranca("es");
        // Startup must make exactly one request and store its texts.
        assertEquals(1, peticiones.get());
        assertEquals("Volver", main.getTextoDesdeClave("volver"));

        // respuesta is read by the server thread on each request, so changing it makes the next
        // answer differ. Seeing Regresar proves the forced update stored fresh data.
        respuesta = DATOS.replace("\"Volver\"", "\"Regresar\"");
        tocaActualizar(main, false);
        esperaPeticiones(2);
        assertEquals("Regresar", main.getTextoDesdeClave("volver"));

        // With the server stopped the update cannot succeed. The sleep gives the background
        // request time to fail before idle, and the stored text must stay Regresar.
        servidor.stop(0);
        tocaActualizar(main, false);
        Thread.sleep(300);
        idle();
        assertEquals("Regresar", main.getTextoDesdeClave("volver"));
    }

    @Test
    public void losBotonesWebAbrenLaPaginaEnLaAppOEnUnaCustomTab() throws Exception {
        MainActivity main = arranca("cat");
        toca(main, "La meva Mutua");
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(PaginaWebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://portal.insurer.example", i.getStringExtra("url"));
        // The portal button must ask to confirm on leaving and pass the title key for that dialog.
        assertTrue(i.getBooleanExtra("confirmar_salir", false));
        assertEquals("titulo_confirmar_salir_mimutua", i.getStringExtra("titulo_confirmar"));
        toca(main, "Farmaciola");
        i = shadowOf(main).getNextStartedActivity();
        // urlFormularioBotiquin is empty in Spanish but set in Catalan, so in Catalan Farmaciola
        // opens the form with no exit confirmation.
        assertEquals("https://web.test/farmaciola", i.getStringExtra("url"));
        assertEquals("Botiquines", i.getStringExtra("titulo"));
        assertFalse(i.getBooleanExtra("confirmar_salir", false));

        // A service answering the custom-tabs action makes a browser look installed. Web privada
        // must then leave the app with ACTION_VIEW of the Catalan private URL instead of starting
        // PaginaWebActivity.
        ComponentName servicio = new ComponentName("org.navegador", "org.navegador.Tabs");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(servicio);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(servicio,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        toca(main, "Web privada");
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://privada.test/ca", i.getDataString());
    }

    @Test
    public void laLlamadaDeEmergenciaSeConfirma() throws Exception {
        MainActivity main = arranca("es");
        toca(main, "Teléfono de emergencia");
        assertEquals("¿Llamar al900 111?", shadowOf(alerta()).getMessage().toString());
        // Declining must start nothing. The second tap raises a fresh dialog, and accepting it
        // dials with ACTION_CALL.
        responde(false);
        assertNull(shadowOf(main).getNextStartedActivity());
        toca(main, "Teléfono de emergencia");
        responde(true);
        Intent llamada = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:900 111", llamada.getDataString());
    }

    @Test
    public void sinUrlNiNumeroLosBotonesNoHacenNada() throws Exception {
        // Emptying telefonoEmergencia, together with urlFormularioBotiquin already empty in
        // Spanish, leaves both buttons with nothing to do: no intent and no alert.
        respuesta = DATOS.replace("\"900 111\"", "\"\"");
        MainActivity main = arranca("es");
        toca(main, "Botiquín");
        assertNull(shadowOf(main).getNextStartedActivity());
        toca(main, "Teléfono de emergencia");
        assertNull(alerta());
    }
}
