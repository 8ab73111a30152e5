/*
 * Shows one medical centre on a Google Map and can hand a route from the user's position to the
 * Maps app. It extends FragmentActivity, not ActivityMutua, so it calls ActivityMutua's static
 * onCreate and setTitulo with itself as the argument. onCreate loads the centre by the "recid"
 * extra and stores its coordinates in loc. botonDerecho reads loc later, so it relies on onCreate
 * having reached that point.
 */
package info.parsec.mutuamontanesa;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.parsec.rutinas.ParsecRecordSet;
import info.parsec.rutinas.Util;

public class MapaActivity extends FragmentActivity {

    private GoogleMap theMap;
    private Marker centroMarker;


    /**
     * Set once in onCreate from the centre's row; botonDerecho uses it as the route destination.
     */
    private LatLng loc = null ;


    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        ActivityMutua.onCreate(this);

        setContentView(R.layout.activity_mapa);


        Intent intent = getIntent();
        int recId = intent.getIntExtra("recid", 0) ;

        String stSQL = "select * from centros where recID=?" ;
        ParsecRecordSet rs = Globales.db().sqlSelect(stSQL,""+recId) ;
        // A missing extra gives recId 0, which normally matches no row, so the activity closes
        // just as it does for an unknown id.
        if (!rs.next()) {
            rs.close();
            finish() ;
            return ;
        }

        String stCentro ;

        stCentro = rs.getString("centro") ;
        double dLongitud = rs.getDouble("longitud") ;
        double dLatitud = rs.getDouble("latitud") ;
        String stLocalidad = rs.getString("localidad") ;

        rs.close();

        // LatLng takes latitude first, while the row is read longitude first; swapping these would
        // misplace the marker.
        loc = new LatLng(dLatitud, dLongitud);
        MarkerOptions centroMarkerOptions = new MarkerOptions();
        centroMarkerOptions.position(loc);
        centroMarkerOptions.title(stCentro);
        centroMarkerOptions.snippet(stLocalidad);
        centroMarkerOptions.visible(true);

        ActivityMutua.setTitulo(this,stCentro,"Volver","Ruta");

        TextView t = (TextView) findViewById(R.id.titulo) ;
        t.setText(stCentro) ;


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        theMap = mapFragment.getMap();

        theMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        centroMarker = theMap.addMarker(centroMarkerOptions);


        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(loc)
                .zoom(15)
                .bearing(0)
                .build();

        // Opens the marker's title (centre name) and snippet (locality) right away, so they show
        // without a tap.
        centroMarker.showInfoWindow();
        theMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(cameraPosition));

    }



    public void botonVolver(View v) {
        finish() ;
    }

    public void botonDerecho(View v) {

        LatLng userLoc = null;

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;
        try {
            // Last known fixes need no active request: GPS is tried first, then network; either
            // may be null when no fix is cached.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {}
        if (location != null) {
            userLoc = new LatLng(location.getLatitude(), location.getLongitude());
        }

        if (userLoc==null) {

            Util.alerta(this,"Aún no se ha podido obtener la localización.");

            return ;
        }

        // saddr is the user's position and daddr the centre, giving a route such as
        // saddr=43.46,-3.80&daddr=43.47,-3.81.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + userLoc.latitude + "," + userLoc.longitude + "&daddr=" + loc.latitude + "," + loc.longitude + "&sensor=true"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Sends the intent explicitly to the Google Maps app's activity instead of letting the
        // system pick a handler for the URL.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);

    }


}
