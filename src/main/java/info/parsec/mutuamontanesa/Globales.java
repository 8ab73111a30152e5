/*
 * Static holder for app-wide state and helpers. It owns the single Datos instance and a map of
 * temporary string values. It also holds helpers to place a phone call and to open URLs in Custom
 * Tabs. init creates Datos only when none exists, and close discards it, so db() depends on init
 * having run since the last close.
 */
package info.parsec.mutuamontanesa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import info.parsec.rutinas.ParsecDatabase;
import info.parsec.rutinas.Util;

import java.util.Hashtable;
import java.util.List;

public class Globales {


    static final boolean DEPURAR = false ;

    static final boolean DEPURAR_SQL = false ;


    static final boolean FORZAR_CREAR_BASE = false ;


    public static Datos datos ;


    static final String SERVLET = "appmutua" ;

    static final String URL_SERVIDOR = "http://app.insurer.example" ;



    /**
     * Created by init, so setValorTemporal before init throws a NullPointerException. As a
     * Hashtable it also rejects null keys and values.
     */
    private static Hashtable<String ,String> valoresTemporales ;



    public static void init(Activity o, Runnable onInit) {

        // Replaced on every init call, so temporary values do not survive a re-init even when
        // datos is kept.
        valoresTemporales = new Hashtable<>();

        if (Globales.datos == null) {
            Globales.datos = new Datos();
            Globales.datos.iniciaDatos(o,onInit) ;
        } else {
            Util.depurar("NO HACE FALTA CREAR DATOS") ;
        }
    }

    public static ParsecDatabase db() {
        // Throws a NullPointerException when init has not run or close has cleared datos.
        return Globales.datos.base ;
    }

    public static void close() {

        if (Globales.datos != null) {
            Globales.datos.close();
            // Clearing the reference makes the next init build and initialise a fresh Datos.
            Globales.datos = null ;
        }

    }

    public static void setValorTemporal(String clave,String valor) {
        valoresTemporales.put(clave,valor) ;
    }


    public static String getValorTemporal(String clave) {
        if (valoresTemporales.containsKey(clave)) {
            return valoresTemporales.get(clave) ;
        } else {
            // A missing key yields an empty string, so callers test for "" rather than null.
            return "" ;
        }
    }

    public static void llamarPorTelefono(Activity o, String numero) {

        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + numero));
            o.startActivity(callIntent);
        } catch (SecurityException e) {
            Util.alerta(o, "Error de permisos al llamar al n\ufffdmero " + numero);
        } catch (ActivityNotFoundException e) {
            Util.alerta(o, "Error al intentar llamar al n\ufffdmero " + numero);
        }

    }



    private static final String SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";



    public static void openURLConCustomTabs(Context context,String url) {

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(false) ;
        builder.enableUrlBarHiding();
        builder.setToolbarColor(Color.parseColor("#a0c93a")) ;

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    public static boolean isChromeCustomTabsSupported(Context context) {
        Intent serviceIntent = new Intent(SERVICE_ACTION);

        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentServices(serviceIntent, 0);

        // True when at least one installed service answers the Custom Tabs action; callers fall
        // back to PaginaWebActivity otherwise.
        return !(resolveInfos == null || resolveInfos.isEmpty());
    }

}
