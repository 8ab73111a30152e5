/*
 * Drives the app's menus under Robolectric, with the local data server from PruebaMutua answering
 * with DATOS. Each test starts MainActivity in one language and taps a button or a list row. It
 * then either reads the intent the shadow recorded as started next, or opens that intent with abre
 * to check the following screen. Where a tap raises a dialog, responde must answer it before the
 * intent is read, so the order of tap, confirm and read matters.
 */
package info.parsec.mutuamontanesa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Información and Atención menus, the about page and the FAQ. */
public class MenusTest extends PruebaMutua {

    /**
     * getNextStartedActivity removes the intent it returns, so each call gives the next one and
     * null once none is left; that is why the tests read it right after each tap.
     */
    static Intent siguiente(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Throws NullPointerException for an implicit intent such as a view or call intent, which has
     * no component; use it only where an explicit activity is expected.
     */
    static String clase(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void elMenuDeInformacionAbreSusCuatroPantallas() throws Exception {
        MainActivity main = arranca("es");
        toca(main, "Información");
        MenuIconosActivity menu = abre(main);
        assertEquals("Información", ((TextView) menu.findViewById(R.id.titulo)).getText().toString());
        ListView lista = menu.findViewById(R.id.lista);
        assertEquals(4, lista.getAdapter().getCount());
        ImageView icono = lista.getAdapter().getView(0, null, lista).findViewById(R.id.icono);
        // getCreatedFromResId gives the resource the drawable was inflated from, so the first row
        // must show the info icon.
        assertEquals(R.drawable.info, shadowOf(icono.getDrawable()).getCreatedFromResId());

        tocaFila(menu, 0);
        assertEquals(AcercaDeMutuaActivity.class.getName(), clase(siguiente(menu)));
        tocaFila(menu, 1);
        assertEquals(FAQActivity.class.getName(), clase(siguiente(menu)));
        tocaFila(menu, 2);
        // The third row passes the Spanish public web address (urlWebPublica, not its _cat
        // variant) as the url extra.
        assertEquals("https://web.test/es", siguiente(menu).getStringExtra("url"));
        tocaFila(menu, 3);
        Intent privada = siguiente(menu);
        assertEquals("https://privada.test/es", privada.getStringExtra("url"));
        // The flag is read with false as the default, so a row that leaves out the confirmar_salir
        // extra fails here.
        assertTrue(privada.getBooleanExtra("confirmar_salir", false));
    }

    @Test
    public void elMenuDeAtencionLlamaTrasConfirmarYAbreTelefonosYContacto() throws Exception {
        MainActivity main = arranca("es");
        toca(main, "Atención al usuario");
        MenuIconosActivity menu = abre(main);
        assertEquals(4, ((ListView) menu.findViewById(R.id.lista)).getAdapter().getCount());

        tocaFila(menu, 0);
        assertEquals(ActivityNuestrosTelefonos.class.getName(), clase(siguiente(menu)));
        tocaFila(menu, 1);
        // Row 1 starts nothing at once. It first shows an alert titled with the linea_24horas
        // text, with a message made from the desea_telefono text and telefonoAsistencia.
        assertEquals("Línea 24 horas", shadowOf(alerta()).getTitle().toString());
        assertEquals("¿Llamar al 900 222?", shadowOf(alerta()).getMessage().toString());
        responde(true);
        // Once confirmed, the intent carries a tel: URI holding the number as stored, space
        // included.
        assertEquals("tel:900 222", siguiente(menu).getDataString());
        tocaFila(menu, 2);
        // asistencia_extranjero has an empty Catalan text, but this test runs in Spanish, so the
        // Spanish title is expected.
        assertEquals("Extranjero", shadowOf(alerta()).getTitle().toString());
        responde(true);
        Intent llamada = siguiente(menu);
        // The foreign-assistance row must dial directly with ACTION_CALL, using
        // telefonoAsistenciaExtranjero.
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:+34 333", llamada.getDataString());
        tocaFila(menu, 3);
        assertEquals("https://web.test/contacto", siguiente(menu).getStringExtra("url"));
    }

    @Test
    public void acercaDeMuestraElTextoDelIdiomaOElEspanolEnLaPlantilla() throws Exception {
        // acercaDeMutua_cat is empty in DATOS, so in Catalan the about page must fall back to the
        // Spanish text.
        MainActivity main = arranca("cat");
        toca(main, "Informació");
        MenuIconosActivity menu = abre(main);
        tocaFila(menu, 0);
        AcercaDeMutuaActivity acerca = abre(menu);
        // The expected HTML has the angle brackets escaped as entities and the newline turned into
        // a br tag, wrapped in a paragraph. The message argument prints the whole page if the
        // check fails.
        assertTrue(html(acerca), html(acerca).contains("<p>Somos &lt;la&gt; mutua<br/>de todos</p>"));
        // The left button shows the Catalan text of the volver key.
        assertEquals("Tornar", ((TextView) acerca.findViewById(R.id.botonIzquierdo)).getText().toString());
    }

    @Test
    public void lasPreguntasVanEnOrdenSinSaltosFinalesYSeMuestranConSuRespuesta() throws Exception {
        MainActivity main = arranca("cat");
        toca(main, "Informació");
        MenuIconosActivity menu = abre(main);
        tocaFila(menu, 1);
        FAQActivity faq = abre(menu);
        // The FAQs are sorted by orden, so recID 8 (orden 1) comes first even though DATOS lists
        // it second. Its Catalan question is empty, so the Spanish one shows, with the trailing
        // CRLF gone, giving Primera.
        assertEquals("Primera", texto(faq, 0, R.id.pregunta));
        assertEquals("Segona", texto(faq, 1, R.id.pregunta));

        tocaFila(faq, 1);
        FAQMostrar respuesta = abre(faq);
        // Tapping row 1 opens the Segona entry; its question must appear as an h3 heading and its
        // Catalan answer must be shown.
        assertTrue(html(respuesta), html(respuesta).contains("<h3>Segona</h3>") && html(respuesta).contains("R2 cat"));
    }

    @Test
    public void lasFichasSinRegistroSeCierran() throws Exception {
        arranca("es");
        // arranca runs first so the first data update has been handled. Each detail screen must
        // then finish both with no recid extra and with recid 99, which matches no center or FAQ
        // in DATOS.
        assertTrue(Robolectric.buildActivity(FAQMostrar.class).setup().get().isFinishing());
        Intent desconocido = new Intent().putExtra("recid", 99);
        assertTrue(Robolectric.buildActivity(FAQMostrar.class, desconocido).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(MostrarCentro.class, desconocido).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(MapaActivity.class, desconocido).setup().get().isFinishing());
    }
}
