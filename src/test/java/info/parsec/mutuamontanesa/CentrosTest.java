/*
 * Drives the phones list, the centre list, the centre card and the map through Robolectric,
 * checking them against the loaded data. Every test starts with arranca("es"), then either moves
 * from screen to screen by tapping and opening the activity that was started, or builds one screen
 * directly with a "recid" extra. ubicacion sets the permission and the last GPS location before a
 * screen reads it. One test swaps in LocationConPermiso, so that denying the permission makes
 * reading the location fail as it would on a device.
 */
package info.parsec.mutuamontanesa;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Our phones, the centres by distance, the centre card and the map. */
public class CentrosTest extends PruebaMutua {

    /**
     * Grants fine location, then sets the last GPS location; calling it again replaces the
     * previous location.
     */
    static void ubicacion(double latitud, double longitud) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitud);
        l.setLongitude(longitud);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    static int filas(Activity a) {
        // Counts adapter rows, so after a search it gives the filtered count.
        return ((ListView) a.findViewById(R.id.lista)).getAdapter().getCount();
    }

    static void busca(Activity a, String texto) {
        ((EditText) a.findViewById(R.id.buscar)).setText(texto);
        // Idles the main looper so that whatever the text change posts runs before the next
        // assertion.
        idle();
    }

    @Test
    public void nuestrosTelefonosListaLosCentrosPropiosYFiltra() throws Exception {
        MainActivity main = arranca("es");
        // Path to the phones: "Atención al usuario", then the first row of the icon menu.
        toca(main, "Atención al usuario");
        MenuIconosActivity menu = abre(main);
        tocaFila(menu, 0);
        ActivityNuestrosTelefonos telefonos = abre(menu);
        // Only two centres appear here; the first shows both phones, with a trailing " /" removed
        // by trim.
        assertEquals(2, filas(telefonos));
        assertEquals("Centro Norte", texto(telefonos, 0, R.id.centro));
        assertEquals("942 001, 942 002 /", texto(telefonos, 0, R.id.telefono).trim());
        assertEquals("Santander", texto(telefonos, 0, R.id.poblacion));

        // The upper-case, accented query still leaves one row, and tapping it starts an activity
        // with that centre's recID, 2, as "recid".
        busca(telefonos, "MÁLAGA");
        assertEquals(1, filas(telefonos));
        tocaFila(telefonos, 0);
        assertEquals(2, shadowOf(telefonos).getNextStartedActivity().getIntExtra("recid", 0));
    }

    @Test
    public void losCentrosVanPorDistanciaConSuIconoYSeFiltran() throws Exception {
        // Close enough to Centro Norte that its distance prints as 0.0 and it comes first.
        ubicacion(43.4623, -3.8099);
        MainActivity main = arranca("es");
        toca(main, "Centros");
        CentrosActivity centros = abre(main);
        assertEquals(4, filas(centros));
        assertEquals("Centro Norte", texto(centros, 0, R.id.centro));
        assertEquals("0.0", texto(centros, 0, R.id.distancia));
        assertEquals("Asociado Sur", texto(centros, 1, R.id.centro));
        assertEquals("0.5", texto(centros, 1, R.id.distancia));
        ListView lista = centros.findViewById(R.id.lista);
        ImageView icono = lista.getAdapter().getView(1, null, lista).findViewById(R.id.icono);
        // The row icon is checked through the resource the drawable was created from.
        assertEquals(R.drawable.centros_suma, shadowOf(icono.getDrawable()).getCreatedFromResId());
        assertEquals("Más cercano: 0.0 km", ((TextView) centros.findViewById(R.id.estado)).getText().toString());

        // Lower-case "hospital" leaves one row, whose tap carries recid 4.
        busca(centros, "hospital");
        assertEquals(1, filas(centros));
        tocaFila(centros, 0);
        assertEquals(4, shadowOf(centros).getNextStartedActivity().getIntExtra("recid", 0));
    }

    /** The device's LocationManager, which refuses the last location without the permission. */
    @Implements(LocationManager.class)
    public static class LocationConPermiso extends ShadowLocationManager {
        @Implementation
        @Override
        protected Location getLastKnownLocation(String provider) {
            // Checked on each call, so denyPermissions later in the test takes effect at once; the
            // provider name becomes the exception message.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException(provider);
            }
            return super.getLastKnownLocation(provider);
        }
    }

    @Test
    @Config(shadows = LocationConPermiso.class)
    public void elOrdenPoneLosPropiosCercanosDelanteYElEstadoSigueAlPermiso() throws Exception {
        // Near Málaga the two Málaga centres come first, nearest at 3.0 km, and Centro Norte still
        // precedes Asociado Sur.
        ubicacion(36.70, -4.40);
        MainActivity main = arranca("es");
        toca(main, "Centros");
        CentrosActivity centros = abre(main);
        String[] orden = {"Clínica Málaga", "Hospital Sur", "Centro Norte", "Asociado Sur"};
        for (int i = 0; i < orden.length; i++) assertEquals(orden[i], texto(centros, i, R.id.centro));
        assertEquals("Más cercano: 3.0 km", ((TextView) centros.findViewById(R.id.estado)).getText().toString());

        // With the permission denied, a freshly opened list shows "Sin permiso", asks for
        // ACCESS_FINE_LOCATION, prints "?" as distance and puts Centro Norte first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        toca(main, "Centros");
        CentrosActivity sinPermiso = abre(main);
        assertEquals("Sin permiso", ((TextView) sinPermiso.findViewById(R.id.estado)).getText().toString());
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(sinPermiso).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("?", texto(sinPermiso, 0, R.id.distancia));
        assertEquals("Centro Norte", texto(sinPermiso, 0, R.id.centro));

        // ubicacion grants the permission again; setting the location to null then leaves no last
        // location, and the status shows "obteniendo_localizacion".
        ubicacion(0, 0);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        toca(main, "Centros");
        CentrosActivity esperando = abre(main);
        assertEquals("obteniendo_localizacion", ((TextView) esperando.findViewById(R.id.estado)).getText().toString());
    }

    @Test
    public void laFichaEnlazaCadaTelefonoYAbreElMapa() throws Exception {
        MainActivity main = arranca("es");
        // Built directly with recid 1, not reached from a list.
        MostrarCentro ficha = Robolectric.buildActivity(MostrarCentro.class,
                new Intent(main, MostrarCentro.class).putExtra("recid", 1)).setup().get();
        String html = html(ficha);
        assertTrue(html, html.contains("<a href='tel://942 001'>942 001</a> / <a href='tel://942 002'>942 002</a>"));
        assertTrue(html, html.contains("942 009") && html.contains("Rehabilitación"));
        assertEquals("Centro Norte", ((TextView) ficha.findViewById(R.id.titulo)).getText().toString());

        android.webkit.WebView web = ficha.findViewById(R.id.webview);
        // After responde(true) the started intent's data is "tel:942 002": the // of the link is
        // gone.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel://942 002");
        responde(true);
        assertEquals("tel:942 002", shadowOf(ficha).getNextStartedActivity().getDataString());
        // The map link starts an activity carrying the same recid, 1; the right-hand button starts
        // MapaActivity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/mapa");
        assertEquals(1, shadowOf(ficha).getNextStartedActivity().getIntExtra("recid", 0));
        ficha.findViewById(R.id.botonDerecho).performClick();
        assertEquals(MapaActivity.class.getName(), shadowOf(ficha).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void elMapaMarcaElCentroYLaRutaSaleDeLaUltimaUbicacion() throws Exception {
        MainActivity main = arranca("es");
        MostrarCentro ficha = Robolectric.buildActivity(MostrarCentro.class,
                new Intent(main, MostrarCentro.class).putExtra("recid", 3)).setup().get();
        ficha.findViewById(R.id.botonDerecho).performClick();
        MapaActivity mapa = abre(ficha);
        GoogleMap map = ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        Marker marcador = map.getMarkers().get(0);
        assertEquals("Asociado Sur", marcador.getTitle());
        assertEquals("Santander", marcador.getSnippet());
        assertEquals(43.4647, marcador.getPosition().latitude, 1e-9);
        assertTrue(marcador.isInfoWindowShown());
        // The marker shows its info window and the camera zoom is 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0f);

        // With no known location the route button shows an alert; once ubicacion gives one, the
        // route URL has saddr 43.0,-3.5 and daddr the centre's 43.4647,-3.8044.
        mapa.findViewById(R.id.botonDerecho).performClick();
        assertEquals("Aún no se ha podido obtener la localización.", shadowOf(alerta()).getMessage().toString());
        ubicacion(43.0, -3.5);
        mapa.findViewById(R.id.botonDerecho).performClick();
        assertEquals("http://maps.google.com/maps?saddr=43.0,-3.5&daddr=43.4647,-3.8044&sensor=true",
                shadowOf(mapa).getNextStartedActivity().getDataString());
    }

    @Test
    public void elBotonDeBusquedaSigueAlFocoYAlTexto() throws Exception {
        arranca("es");
        ActivityNuestrosTelefonos telefonos = Robolectric.buildActivity(ActivityNuestrosTelefonos.class).setup().get();
        EditText buscar = telefonos.findViewById(R.id.buscar);
        Button boton = telefonos.findViewById(R.id.botonCancelar);
        // The button is hidden until the box has focus, reads "cancelar" while the box is empty
        // and "buscar" once it has text.
        assertEquals(View.GONE, boton.getVisibility());
        buscar.requestFocus();
        assertEquals(View.VISIBLE, boton.getVisibility());
        assertEquals("cancelar", boton.getText().toString());
        busca(telefonos, "norte");
        assertEquals("buscar", boton.getText().toString());
        assertEquals(1, filas(telefonos));

        // The first click drops the focus and leaves "cancelar" showing; the second clears the
        // text, hides the button and brings back both rows.
        boton.performClick();
        assertFalse(buscar.hasFocus());
        assertEquals(View.VISIBLE, boton.getVisibility());
        assertEquals("cancelar", boton.getText().toString());
        boton.performClick();
        assertEquals("", buscar.getText().toString());
        assertEquals(View.GONE, boton.getVisibility());
        assertEquals(2, filas(telefonos));
    }

    @Test
    public void unSoloTelefonoVaSinSeparadorYLosServiciosSiguenALasPrefs() throws Exception {
        arranca("es");
        // recid 2 has one phone, so no " / " follows it, and its card has no fax entry; recid 3's
        // card has no "General".
        String propio = html(Robolectric.buildActivity(MostrarCentro.class, new Intent().putExtra("recid", 2)).setup().get());
        assertTrue(propio, propio.contains("<b>telefono:</b> <a href='tel://952 001'>952 001</a></p>"));
        assertFalse(propio, propio.contains("<b>fax:</b>"));
        assertTrue(propio, propio.contains("Trauma"));
        String asociado = html(Robolectric.buildActivity(MostrarCentro.class, new Intent().putExtra("recid", 3)).setup().get());
        assertFalse(asociado, asociado.contains("General"));
    }
}
