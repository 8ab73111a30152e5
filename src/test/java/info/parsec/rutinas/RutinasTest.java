/*
 * Tests the rutinas helpers directly: ParsecDatabase and ParsecRecordSet on a SQLite file in the
 * app's files dir, HTMLTemplate over the centro.html asset, Util's string, SQL-quoting and date
 * helpers, and whether the confirmation dialog lets go of its activity. Robolectric supplies the
 * Context, the files dir and the main looper.
 */
package info.parsec.rutinas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/** The rutinas library as other callers use it: database, record set, templates and Util. */
@RunWith(RobolectricTestRunner.class)
public class RutinasTest {

    /**
     * Passes only if sqlSelect throws IllegalArgumentException. Any other exception propagates,
     * and a successful select fails the test with the SQL as its message.
     */
    static void rechaza(ParsecDatabase db, String sql, String... parametros) {
        try {
            db.sqlSelect(sql, new java.util.Vector<>(Arrays.asList(parametros)));
            fail(sql);
        } catch (IllegalArgumentException esperada) {
        }
    }

    @Test
    public void laBaseSustituyeLosParametrosCitadosYCuentaLasInterrogaciones() {
        String fichero = RuntimeEnvironment.getApplication().getFilesDir() + "/prueba.db";
        ParsecDatabase db = ParsecDatabase.crearBaseDeDatos(fichero, false);
        db.sqlExecute("create table t (id integer primary key, a text, b text)");
        // A quote and a question mark inside the values check that quoting keeps them intact and
        // that a ? in a parameter is not counted as a placeholder.
        db.sqlExecute("insert into t (a, b) values (?, ?)", "O'Brien", "¿x?");
        assertEquals(1, db.SQLUltimoRegistroInsertado());
        Hashtable<String, String> fila = new Hashtable<>();
        fila.put("a", "segunda");
        // The insert takes its columns from the map's keys, so b is left unset in row 2.
        db.sqlInsert("t", fila);
        assertEquals(2, db.SQLUltimoRegistroInsertado());
        fila.put("b", "cambiada");
        // Reusing the map with b added updates both columns of the row matched by id=2.
        db.sqlUpdate("t", fila, "id=?", "2");

        // Both rows match, one by a and one by id. Columns can be read by 1-based index or by
        // name.
        ParsecRecordSet rs = db.sqlSelect("select a, b, id from t where a=? or id=? order by id", "O'Brien", "2");
        assertTrue(rs.next());
        assertEquals("O'Brien", rs.getString(1));
        assertEquals("¿x?", rs.getString("b"));
        assertEquals(1, rs.getInt(3));
        assertTrue(rs.next());
        assertEquals("cambiada", rs.getString(2));
        assertFalse(rs.next());
        rs.close();

        // The three rejected cases are a parameter with no placeholder, fewer parameters than
        // placeholders, and more parameters than placeholders.
        rechaza(db, "select * from t", "sobra");
        rechaza(db, "select * from t where a=? and b=?", "falta");
        rechaza(db, "select * from t where a=?", "uno", "sobra");
        db.close();
        assertTrue(ParsecDatabase.abrirBaseDeDatos(fichero, false) != null);
        // Opening a path that does not exist must give null.
        assertNull(ParsecDatabase.abrirBaseDeDatos(fichero + ".no", false));
    }

    @Test
    public void laPlantillaEscapaLasEtiquetasYQuitaOConservaLasSecciones() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        HTMLTemplate html = new HTMLTemplate(activity, "centro.html");
        // The ampersand and angle brackets must come out as entities and the CRLF as a single br.
        html.tag("centro", "A & <B>\r\nC");
        // With false the value goes in unescaped, so the link stays markup.
        html.tag("telefono", "<a href='tel://1'>1</a>", false);
        html.tag("fax", "99");
        html.tag("servicios", "Rayos");
        // A true section keeps its content and drops its markers; a false one is removed with its
        // content, so Rayos disappears.
        html.section("hay_fax", true);
        html.section("hay_servicios", false);
        String s = html.getHTML();
        assertTrue(s, s.contains("A &amp; &lt;B&gt;<br/>C"));
        assertTrue(s, s.contains("<a href='tel://1'>1</a>"));
        assertTrue(s, s.contains("99") && !s.contains("hay_fax"));
        assertFalse(s, s.contains("Rayos") || s.contains("hay_servicios"));
        // A missing asset gives empty HTML rather than an exception.
        assertEquals("", new HTMLTemplate(activity, "no-existe.html").getHTML());
    }

    @Test
    public void utilPartePegaReemplazaYCitaTextos() {
        // split keeps empty fields, including leading and trailing ones around a multi-character
        // separator.
        assertEquals(Arrays.asList("a", "", "b"), Util.split("a,,b", ","));
        assertEquals(Arrays.asList("", "a", ""), Util.split("//a//", "//"));
        assertEquals("a / b", Util.join(Util.split("a,b", ","), " / "));
        // Each ' becomes '' once and the inserted text is not searched again, so a''b' gives
        // a''''b''.
        assertEquals("a''''b''", Util.replaceString("a''b'", "'", "''"));
        assertEquals("abc", Util.replaceString("abc", "abcd", "x"));
        // null quotes as an empty SQL string, and embedded quotes are doubled.
        assertEquals("''", Util.sqlStr(null));
        assertEquals("'O''Brien'", Util.sqlStr("O'Brien"));
        // The value is wrapped in % wildcards and its quote doubled, while the % already in it is
        // kept.
        assertEquals("'%50 o''k%'", Util.sqlStrLike("50% o'k"));
        assertEquals("arbol el nino", Util.quitaAcentosTodoMinusculas("ÁRBOL Él Nino"));
        // The SHA-1 of 123, as lowercase hex.
        assertEquals("40bd001563085fc35165329ea1ff5c5ecbdbbeef", Util.sha1Hash("123"));
    }

    @Test
    public void utilPasaFechasASqlYDeVuelta() {
        // The old Date constructor counts years from 1900 and months from 0, so 124, 0, 5 is 5
        // January 2024 in the default time zone.
        Date fecha = new Date(124, 0, 5, 7, 8, 9);
        assertEquals("2024-01-05 07:08:09", Util.dateToSqlString(fecha, true));
        assertEquals("2024-01-05", Util.dateToSqlString(fecha, false));
        assertEquals("", Util.dateToSqlString(null, true));
        assertEquals(fecha, Util.sqlStringToDate("2024-01-05 07:08:09"));
        // Besides the dashed form, the parser must accept compact digits, ignore a fractional
        // second, and accept a time with no seconds or no time at all.
        assertEquals(fecha, Util.sqlStringToDate("20240105070809"));
        assertEquals(fecha, Util.sqlStringToDate("2024-01-05 07:08:09.250"));
        assertEquals(new Date(124, 0, 5, 7, 8, 0), Util.sqlStringToDate("2024-01-05 07:08"));
        assertEquals(new Date(124, 0, 5), Util.sqlStringToDate("20240105"));
        // An all-zero date, a date with a missing digit and plain words all give null.
        assertNull(Util.sqlStringToDate("0000-00-00 00:00:00"));
        assertNull(Util.sqlStringToDate("2024105"));
        assertNull(Util.sqlStringToDate("ayer"));
    }

    @Test
    public void utilCortaPorLaIzquierdaElMedioYLaDerecha() {
        assertEquals("ab", Util.left("abc", 2));
        assertEquals("abc", Util.left("abc", 5));
        // mid counts from 1: start 3 in abcdef is c. Start 0 takes the whole string, and a start
        // past the end gives an empty string.
        assertEquals("cd", Util.mid("abcdef", 3, 2));
        assertEquals("abc", Util.mid("abc", 0));
        assertEquals("", Util.mid("abc", 4));
        assertEquals("942 1", Util.mid("tel://942 1", 7));
        // right and left give the whole string when it is shorter than the count.
        assertEquals("07", Util.right("007", 2));
        assertEquals("7", Util.right("7", 2));
        // valInt trims spaces and gives 0 for text that is not a number.
        assertEquals(12, Util.valInt(" 12 "));
        assertEquals(0, Util.valInt("x"));
        // Truncates toward zero, so -2.9 gives -2.
        assertEquals(-2, Util.doubleToInt(-2.9));
        String aleatoria = Util.randomString(20, "ab");
        assertTrue(aleatoria, aleatoria.matches("[ab]{20}"));
    }

    /** A device removes the windows of a destroyed activity; Robolectric's own records of them go too. */
    @Test
    public void unaConfirmacionSinRespuestaNoRetieneSuActividadDestruida() throws Exception {
        ActivityController<Activity> controlador = Robolectric.buildActivity(Activity.class).setup();
        WeakReference<Activity> actividad = new WeakReference<>(controlador.get());
        // The dialog is left unanswered before the activity is paused, stopped and destroyed.
        Util.DialogoConfirmar(controlador.get(), (id, si) -> { }, 1, "t", "m");
        controlador.pause().stop().destroy();
        controlador = null;
        // closeAll removes the dialog's window as a device does on destroy. The resets clear
        // Robolectric's static lists of windows and dialogs, which would otherwise keep the
        // activity reachable.
        WindowManagerGlobal.getInstance().closeAll(null, "Activity", "Activity");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl.reset();
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        // Up to 20 garbage collections 50 ms apart, about one second, before the weak reference
        // must be cleared.
        for (int i = 0; i < 20 && actividad.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(actividad.get());
    }
}
