/*
 * Keeps the app's local SQL database of four tables (prefs, centros, faqs, textos) and the chosen
 * language, and refreshes those tables from the data server. iniciaDatos must run first, since it
 * sets base and preferencias, which the readers and the update both use. Readers take the column
 * of the chosen language and fall back to the Spanish one when it is empty. actualizaDatos
 * downloads a JSON answer on a worker thread and posts guardaDatos to the main looper, which
 * replaces all four tables in one transaction and stores the date only after the commit.
 */
package info.parsec.mutuamontanesa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import info.parsec.rutinas.ParsecDatabase;
import info.parsec.rutinas.ParsecRecordSet;
import info.parsec.rutinas.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Datos de la aplicación: la base de datos local, el idioma elegido y la actualización desde el
 * servidor de datos.
 */
public class Datos {

    /**
     * Null until iniciaDatos and again after close; guardaDatos checks it because its post can
     * arrive after close.
     */
    public ParsecDatabase base;
    /**
     * Empty until a language is chosen; "" and "es" both read the Spanish columns, and any other
     * value is used as a column suffix, so "cat" reads texto_cat.
     */
    public String idioma = "";

    /**
     * Set in iniciaDatos; holds "idioma" and "ultimaActualizacion", the day of the last committed
     * update.
     */
    private SharedPreferences preferencias;

    /**
     * The order in which guardaDatos replaces tables; the answer needs an array under each name,
     * or getJSONArray throws and the whole update rolls back.
     */
    private static final String[] TABLAS = {"prefs", "centros", "faqs", "textos"};

    /**
     * Run only when the open step leaves base null, so an existing file keeps its old columns. The
     * _cat columns are what getStringIdioma reads for idioma "cat"; prefs has no key and is read
     * by its first row.
     */
    private static final String[] ESQUEMA = {
        "create table prefs (acercaDeMutua text default '', acercaDeMutua_cat text default '',"
            + " urlWebPublica text default '', urlWebPublica_cat text default '',"
            + " urlWebPrivada text default '', urlWebPrivada_cat text default '',"
            + " urlFormularioContacto text default '', urlFormularioContacto_cat text default '',"
            + " urlFormularioBotiquin text default '', urlFormularioBotiquin_cat text default '',"
            + " telefonoEmergencia text default '', telefonoAsistencia text default '',"
            + " telefonoAsistenciaExtranjero text default '',"
            + " servicios_mutua integer default 0, servicios_no_mutua integer default 0)",
        "create table centros (recID integer primary key, centro text default '', tipo text default '',"
            + " provincia text default '', localidad text default '', direccion text default '',"
            + " telefono text default '', fax text default '', horario text default '',"
            + " servicio text default '', servicios text default '', latitud real default 0,"
            + " longitud real default 0, buscar text default '')",
        "create table faqs (recID integer primary key, orden integer default 0, pregunta text default '',"
            + " pregunta_cat text default '', respuesta text default '', respuesta_cat text default '')",
        "create table textos (clave text primary key, texto text default '', texto_cat text default '')"
    };

    public void iniciaDatos(Activity o, Runnable onInit) {
        // onInit is already posted to the main looper by ActivityMutua, so it is not run here.
        Util.activarDepurar = Globales.DEPURAR;
        String fichero = Util.getDirectorioDatos(o) + "/mutua.db";
        if (!Globales.FORZAR_CREAR_BASE) {
            base = ParsecDatabase.abrirBaseDeDatos(fichero, Globales.DEPURAR_SQL);
        }
        // Null means the open failed or was skipped, because FORZAR_CREAR_BASE is set; the new
        // file gets every statement of ESQUEMA in order.
        if (base == null) {
            base = ParsecDatabase.crearBaseDeDatos(fichero, Globales.DEPURAR_SQL);
            for (String sql : ESQUEMA) {
                base.sqlExecute(sql);
            }
        }
        preferencias = o.getApplicationContext().getSharedPreferences("mutua", Context.MODE_PRIVATE);
        // A language never stored reads as "", which getStringIdioma treats as Spanish.
        idioma = preferencias.getString("idioma", "");
    }

    public void setIdioma(String idioma) {
        // The field changes at once, so later reads use the new language while apply writes the
        // preference in the background.
        this.idioma = idioma;
        preferencias.edit().putString("idioma", idioma).apply();
    }

    /**
     * Column of the chosen language: campo for Spanish (or no language yet), campo_idioma otherwise.
     */
    private String getStringIdioma(ParsecRecordSet rs, String campo) {
        // For idioma "cat" and campo "texto" this reads texto_cat and, if that is empty, texto;
        // for "es" or "" it reads texto without looking at a suffixed column.
        String valor = idioma.equals("es") || idioma.equals("") ? "" : rs.getString(campo + "_" + idioma);
        return valor.equals("") ? rs.getString(campo) : valor;
    }

    public String getTextoDesdeClave(String clave) {
        ParsecRecordSet rs = base.sqlSelect("select * from textos where clave=?", clave);
        // With no row the key itself comes back, so "clave_sin_fila" returns "clave_sin_fila";
        // Arranque polls "volver" this way to tell whether data has arrived.
        String texto = rs.next() ? getStringIdioma(rs, "texto") : clave;
        rs.close();
        return texto;
    }

    public String getValorCampoPrefs(String campo) {
        // Only the first row of prefs counts, and an empty table gives "" for every field; campo
        // is read exactly as named, with no language fallback.
        ParsecRecordSet rs = base.sqlSelect("select * from prefs");
        String valor = rs.next() ? rs.getString(campo) : "";
        rs.close();
        return valor;
    }

    public String getValorCampoPrefsIdioma(String campo) {
        ParsecRecordSet rs = base.sqlSelect("select * from prefs");
        String valor = rs.next() ? getStringIdioma(rs, campo) : "";
        rs.close();
        return valor;
    }

    /**
     * Fetches the data off the main thread, then replaces the tables on the main thread. A failed
     * fetch or a bad answer leaves the data and the date of the last update as they were.
     */
    public void actualizaDatos(boolean forzar) {
        final String hoy = Util.dateToSqlString(new Date(), false);
        // forzar skips the check; otherwise, once a save has stored today's date, later calls that
        // day do nothing.
        if (!forzar && hoy.equals(preferencias.getString("ultimaActualizacion", ""))) {
            return;
        }
        // The mutua.servidor system property, when set, replaces the base address; the path is
        // always base + "/" + SERVLET.
        final String url = System.getProperty("mutua.servidor", Globales.URL_SERVIDOR) + "/" + Globales.SERVLET;
        // Bound to the main looper so the save runs on the main thread, whichever thread called
        // this method.
        final Handler principal = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network errors, a non-200 code and text that is not JSON all throw here,
                    // before anything is posted, so the tables and the stored date stay as they
                    // were.
                    final JSONObject respuesta = new JSONObject(descarga(url));
                    principal.post(new Runnable() {
                        @Override
                        public void run() {
                            guardaDatos(respuesta, hoy);
                        }
                    });
                } catch (Exception e) {
                    Util.depurar("No se pudo actualizar desde " + url, e);
                }
            }
        }).start();
    }

    private static String descarga(String url) throws Exception {
        // Blocking; called only from the worker thread in actualizaDatos. It waits up to 15 s to
        // connect and 30 s for each read.
        HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
        conexion.setConnectTimeout(15000);
        conexion.setReadTimeout(30000);
        try {
            if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conexion.getResponseCode());
            }
            InputStream is = conexion.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in chunks of up to 8192 bytes until read returns -1; a 20000-byte body takes
            // reads of 8192, 8192 and 3616.
            for (int n; (n = is.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            // Decoding the whole body at once keeps intact a multibyte UTF-8 character whose bytes
            // fall in two separate reads.
            return bytes.toString("UTF-8");
        } finally {
            conexion.disconnect();
        }
    }

    private void guardaDatos(JSONObject respuesta, String hoy) {
        if (base == null) {
            return;
        }
        // One transaction for all four tables: a failure in any of them also undoes the deletes
        // already done, so a bad answer never leaves tables empty.
        base.sqlExecute("begin transaction");
        try {
            for (String tabla : TABLAS) {
                base.sqlExecute("delete from " + tabla);
                // A missing table name throws here, after the delete; the rollback brings the rows
                // back.
                JSONArray filas = respuesta.getJSONArray(tabla);
                for (int i = 0; i < filas.length(); i++) {
                    JSONObject fila = filas.getJSONObject(i);
                    Hashtable<String, String> rec = new Hashtable<>();
                    for (Iterator<String> it = fila.keys(); it.hasNext(); ) {
                        String campo = it.next();
                        // Every value is stored as a string, and each JSON key is used as a column
                        // name, so keys must match columns of that table.
                        rec.put(campo, fila.getString(campo));
                    }
                    base.sqlInsert(tabla, rec);
                }
            }
            base.sqlExecute("commit");
            // Stored only after the commit, so a failed update is tried again on the next call the
            // same day.
            preferencias.edit().putString("ultimaActualizacion", hoy).apply();
        } catch (Exception e) {
            Util.depurar("Datos recibidos no válidos", e);
            base.sqlExecute("rollback");
        }
    }

    public void close() {
        // A second call does nothing; nulling base also makes any pending guardaDatos return at
        // once.
        if (base != null) {
            base.close();
            base = null;
        }
    }
}
