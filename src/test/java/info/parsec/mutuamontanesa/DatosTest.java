/*
 * Checks when Datos updates, what a bad answer leaves in the tables and how texts and prefs fall
 * back to Spanish. Assigning respuesta changes the body of the next answer, and peticiones is read
 * as the count of requests the server got; esperaPeticiones waits for that count.
 */
package info.parsec.mutuamontanesa;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import info.parsec.rutinas.ParsecRecordSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules of Datos: when it updates, what a bad answer leaves, and the language fallback. */
public class DatosTest extends PruebaMutua {

    @Test
    public void actualizaUnaVezAlDiaYNoPierdeDatosConUnaRespuestaMala() throws Exception {
        arranca("es");
        // Closing and starting MainActivity again on the same day makes no new request, so the
        // count stays 1.
        Globales.close();
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        assertEquals(1, peticiones.get());

        RuntimeEnvironment.getApplication().getSharedPreferences("mutua", Context.MODE_PRIVATE).edit()
                .putString("ultimaActualizacion", "2000-01-01").commit();
        respuesta = DATOS.replace("\"clave\": \"volver\"", "\"columna_que_no_existe\": \"volver\"");
        Globales.close();
        Robolectric.buildActivity(MainActivity.class).setup();
        esperaPeticiones(2);
        assertEquals(2, peticiones.get());
        assertEquals("Volver", Globales.datos.getTextoDesdeClave("volver"));
        ParsecRecordSet centros = Globales.db().sqlSelect("select count(*) from centros");
        centros.next();
        assertEquals(4, centros.getInt(1));
        centros.close();

        // Not JSON: parsing fails on the worker thread. The rolled-back save left the old date, so
        // actualizaDatos(false) still fetches, and the data stays.
        respuesta = "no es json";
        Globales.datos.actualizaDatos(false);
        esperaPeticiones(3);
        assertEquals(3, peticiones.get());
        assertEquals("Volver", Globales.datos.getTextoDesdeClave("volver"));
    }

    @Test
    public void losTextosYLasPrefsVaciosEnElIdiomaCaenAlEspanol() throws Exception {
        // Without telefonoEmergencia in the answer the column keeps its default ''.
        respuesta = DATOS.replace("\"telefonoEmergencia\": \"900 111\",", "");
        arranca("cat");
        Datos datos = Globales.datos;
        // In Catalan: "Tornar" comes from texto_cat, "Extranjero" from the Spanish column when
        // texto_cat is empty, and a missing key comes back unchanged.
        assertEquals("Tornar", datos.getTextoDesdeClave("volver"));
        assertEquals("Extranjero", datos.getTextoDesdeClave("asistencia_extranjero"));
        assertEquals("clave_sin_fila", datos.getTextoDesdeClave("clave_sin_fila"));
        assertEquals("https://web.test/ca", datos.getValorCampoPrefsIdioma("urlWebPublica"));
        assertEquals("https://web.test/contacto", datos.getValorCampoPrefsIdioma("urlFormularioContacto"));
        assertEquals("", datos.getValorCampoPrefs("telefonoEmergencia"));

        // An empty prefs array deletes the only row and inserts none, so every prefs field then
        // reads "".
        respuesta = DATOS.replaceAll("\"prefs\": \\[\\{[^]]*\\}\\]", "\"prefs\": []");
        datos.actualizaDatos(true);
        esperaPeticiones(2);
        assertEquals("", datos.getValorCampoPrefs("telefonoAsistencia"));
    }
}
