/*
 * Shows a searchable list of centres from the local centros table, each with its distance from the
 * device and a type icon, and opens a detail screen for the tapped one. One listener takes fixes
 * from the network and GPS providers. It is registered in onCreate and onResume and removed in
 * onPause, and each fix reaches recalculaLista with esLocation true. recalculaLista also runs on
 * search edits: it refills the adapter, computes distances from the fix the list is built on,
 * sorts the rows and refreshes the status line. The fields location, ultimoLocationLista,
 * ultimaBusqueda and distanciaMinima carry state between these calls.
 */
package info.parsec.mutuamontanesa;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.parsec.rutinas.ParsecRecordSet;
import info.parsec.rutinas.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;

public class CentrosActivity extends ActivityBuscar implements AdapterView.OnItemClickListener {

    CentrosAdapter adaptadorLista;
    ListView lista;
    /**
     * Latest fix, from the last-known lookup or the listener; null until one arrives or when
     * reading it throws SecurityException.
     */
    Location location = null;
    /**
     * Fix the current rows' distances were computed from; new fixes are compared with it to decide
     * whether to rebuild.
     */
    Location ultimoLocationLista = null;
    LocationListener locationListener = null;
    LocationManager locationManager = null;
    TextView estado = null;
    /**
     * Smallest distance in metres over the listed centres, or -1 when no centre got a distance.
     */
    float distanciaMinima = 0;
    /**
     * Set false only when reading the last known location throws SecurityException, and true again
     * on a grant; it picks the status text while location is null.
     */
    boolean tengoPermisoLoc = true;

    public class DatosCentro {
        /**
         * distancia is in metres from ultimoLocationLista, or -1 without a fix; tipo is 1 for
         * 'Propio', 2 for 'SUMA' and 3 for any other type.
         */
        double latitud;
        double longitud;
        String centro;
        String telefono;
        String poblacion;
        float distancia;
        int recID;
        int tipo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Manager and listener must exist before iniciaLocalizacion, because startTrackingLocation
        // returns without registering when either is null.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                location = loc;
                haCambiadoLocalizacion(loc);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Util.depurar("Status change " + status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Util.depurar("onProviderEnabled " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                String s = "onProviderDisabled  " + provider;
                Util.depurar(s);
            }
        };
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_centros);
        // Prints kilometres with one decimal, e.g. 1234 m gives 1.234, shown as 1.2.
        formateador = new DecimalFormat("###,##0.0");
        setTitulo("Centros");
        lista = (ListView)findViewById(R.id.lista);
        adaptadorLista = new CentrosAdapter(this);
        estado = (TextView)findViewById(R.id.estado);
        // Seeding location first lets the first recalculaLista show distances; permission is
        // requested last, and a grant restarts tracking in onRequestPermissionsResult.
        iniciaLocalizacion();
        recalculaLista();
        lista.setAdapter(adaptadorLista);
        lista.setOnItemClickListener(this);

        preparaBuscar();

        permiso();
    }

    /**
     * Registers for updates, then takes the last GPS fix, falling back to the network one; a
     * SecurityException marks the permission as missing for the status line.
     */
    private void iniciaLocalizacion() {
        startTrackingLocation();
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        Util.depurar("Location = " + location);
        } catch (SecurityException se) {
            location = null;
            tengoPermisoLoc = false;
        }
    }

    DecimalFormat formateador = null;

    /**
     * Without a fix, shows a waiting or no-permission message; otherwise shows distanciaMinima in
     * km in green, e.g. 850 m as 0.8.
     */
    private void actualizaEstado() {
        if (location == null) {
            if (tengoPermisoLoc) {
                estado.setText(getTextoDesdeClave("obteniendo_localizacion"));
            } else {
                estado.setText("Sin permiso");
            }
        } else {
            // With no centre listed, distanciaMinima is -1 and shows as "?", as in the rows.
            String formateado = distanciaMinima == -1 ? "?" : formateador.format(distanciaMinima / 1000);
            String s = getTextoDesdeClave("centro_cercano")
                    + ": <font color='green'>" + formateado + "</font> " + getTextoDesdeClave("km");
            estado.setText(Html.fromHtml(s));

        }
    }

    private void startTrackingLocation() {
        if (locationManager == null) {
            return;
        }
        if (locationListener == null) {
            return;
        }
        // Removing first means each call (onCreate, onResume, a grant) starts from a fresh
        // registration.
        locationManager.removeUpdates(locationListener);
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Network updates come at most every 5000 ms and after 125 m of movement, GPS
                // after 50 m; only enabled providers are requested.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        5000,
                        125, locationListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        5000,
                        50,
                        locationListener);
            }
        } catch (SecurityException se) {
        }
    }

    /**
     * Asks for fine location with request code 1 when not granted; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void permiso() {
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Util.depurar("CentrosActivity - NO TENGO PERMISO");
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, 1);
        } else {
            Util.depurar("CentrosActivity - SI ** TENGO PERMISO");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, as one permission is requested; a grant re-runs
        // iniciaLocalizacion to register updates and read the last fix.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            tengoPermisoLoc = true;
            iniciaLocalizacion();

        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops fixes while the screen is hidden; onResume registers them again.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        startTrackingLocation(); // reanuda el guardar posicion
    }

    /**
     * Passes esLocation true so recalculaLista can skip rebuilds for small moves.
     */
    private void haCambiadoLocalizacion(Location loc) {
        Util.depurar("haCambiadoLocalizacion");
        location = loc;
        Util.depurar("loc = " + loc.toString());
        recalculaLista(true);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, MostrarCentro.class);
        // The row's recID reaches MostrarCentro as the recid extra.
        DatosCentro datos = adaptadorLista.getItem(position);
        intent.putExtra("recid", datos.recID);
        startActivity(intent);
    }

    public class CentrosAdapter extends ArrayAdapter<DatosCentro>  {
        Context context;

        public CentrosAdapter(Activity context) {
            super(context, R.layout.activity_centros_row, new ArrayList<DatosCentro>());
            this.context = context;
        }

        /**
         * A recycled convertView brings its Holder in the tag, so child views are looked up only
         * when a row is first inflated.
         */
        public View getView(int position, View convertView, final ViewGroup parent) {
            View rowView = convertView;
            Holder holder;
            DatosCentro item = getItem(position);
            if (rowView == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                rowView = inflater.inflate(R.layout.activity_centros_row, parent, false);
                holder = new Holder();
                holder.centro = (TextView)rowView.findViewById(R.id.centro);
                holder.poblacion = (TextView)rowView.findViewById(R.id.poblacion);
                holder.icono = (ImageView) rowView.findViewById(R.id.icono);
                holder.distancia = (TextView) rowView.findViewById(R.id.distancia);
                holder.km = (TextView) rowView.findViewById(R.id.km);
                rowView.setTag(holder);
            } else {
                holder = (Holder)rowView.getTag();
            }
            holder.centro.setText(item.centro);
            holder.km.setText(getTextoDesdeClave("km").toLowerCase());
            holder.poblacion.setText(item.poblacion);
            if (item.distancia == -1) {
                holder.distancia.setText("?");
            } else {
                String dist = formateador.format(item.distancia / 1000);
                holder.distancia.setText(dist);
            }
            // tipo comes from tiponum: 1 and 2 get their own icons, anything else a blank image.
            if (item.tipo == 1) {
                holder.icono.setImageResource(R.drawable.centros_mutua);
            } else if (item.tipo == 2) {
                holder.icono.setImageResource(R.drawable.centros_suma);
            } else {
                holder.icono.setImageResource(R.drawable.blanco);
            }
            return rowView;
        }
        class Holder {
            TextView centro;
            TextView poblacion;
            TextView distancia;
            TextView km;
            ImageView icono;
        }
    }


    @Override
    public void buscarModificado(String valor) {
        recalculaLista();
    }

    public void recalculaLista() {
        recalculaLista(false);
    }

    private String ultimaBusqueda = null;

    /**
     * For a new fix, first decides whether anything changed: nothing while there is still no fix,
     * a rebuild when a fix appears or disappears, otherwise a rebuild only after a move of over
     * 100 m. For search edits it instead returns when the text equals ultimaBusqueda.
     */
    public void recalculaLista(boolean esLocation) {
        if (esLocation) {
            boolean recalcular = false;
            if ((location == null) && (ultimoLocationLista == null) ) {
                // sigo sin localizacion
                Util.depurar("RecalculaLista loc=null ultimoLoc=null");
                actualizaEstado();
                return;
            } else if (((location == null) && (ultimoLocationLista != null))  || ((location != null) && (ultimoLocationLista == null))) {
                recalcular = true;
            } else {
                float dist = location.distanceTo(ultimoLocationLista);
                Util.depurar("RecalculaLista dist = " + dist);
                // E.g. a fix 80 m from the list's fix only refreshes the status; one 150 m away
                // rebuilds the list.
                recalcular = dist > 100; // distancia en metros
            }
            if (! recalcular) {
                Util.depurar("RecalculaLista NO ACTUALIZO!!!");
                actualizaEstado();
                return;
            }
        }
        ultimoLocationLista = location;
        String busca = getTextoBuscar(); // lo que hay en el edittext
        // Location-driven calls skip this check so distances refresh for unchanged search text.
        if (ultimaBusqueda != null && ultimaBusqueda.equals(busca) && (! esLocation) ) {
            return; // no hay cambios en la busqueda
        }
        ultimaBusqueda = busca;
        String where = "";
        // Empty text lists every centre; otherwise the text, lowercased without accents, is
        // matched with LIKE against the buscar column.
        boolean hayFiltro = ! busca.equals("");
        String buscarStr = Util.quitaAcentosTodoMinusculas(busca);
        if (hayFiltro) {
            where = " where buscar like " + Util.sqlStrLike(buscarStr);
        }
        adaptadorLista.clear();
        Location locCentro = null;
        // One copy of the fix is moved to each centre's coordinates in turn and measured back to
        // ultimoLocationLista.
        if (ultimoLocationLista != null) {
            locCentro = new Location(ultimoLocationLista);
        }
        // The SQL order is replaced by the sort below.
        ParsecRecordSet rsCentros = base().sqlSelect("select recID,centro,telefono, localidad,latitud, longitud," +
                "case (tipo) when 'Propio' then 1 when 'SUMA' then 2 else 3 end as tiponum " +
                "from centros " + where + " order by tiponum, centro");
        // Reset so the first measured centre becomes the minimum; stays -1 with no rows or no fix.
        distanciaMinima = -1;
        while(rsCentros.next()){
            DatosCentro datos = new DatosCentro();
            datos.centro = rsCentros.getString("centro");
            datos.poblacion = rsCentros.getString("localidad");
            datos.telefono = rsCentros.getString("telefono");
            datos.recID = rsCentros.getInt("recID");
            datos.longitud = rsCentros.getDouble("longitud");
            datos.latitud = rsCentros.getDouble("latitud");
            datos.tipo = rsCentros.getInt("tiponum");
            adaptadorLista.add(datos);
            // location and ultimoLocationLista are the same object here, so locCentro exists
            // whenever location is non-null.
            if (location == null) {
                datos.distancia = -1;
            } else {
                locCentro.setLongitude(datos.longitud);
                locCentro.setLatitude(datos.latitud);
                datos.distancia = locCentro.distanceTo(ultimoLocationLista);
                if ((datos.distancia < distanciaMinima) || distanciaMinima == -1) {
                    distanciaMinima = datos.distancia;
                }
            }
        }
        // Own centres (tipo 1) under 20000 m come first, everything else after; within each group
        // by ascending distance, ties by name. ln and rn come from the opposite sides, hence the
        // swapped returns. E.g. a tipo 1 centre at 5000 m precedes a tipo 2 one at 1000 m. Without
        // a fix every distance is -1, so all tipo 1 centres lead, ordered by name.
        adaptadorLista.sort(new Comparator<DatosCentro>() {
            public int compare(DatosCentro lhs, DatosCentro rhs) {
                int ln = (rhs.distancia < 20000 && rhs.tipo == 1) ? 1 : 2;
                int rn = (lhs.distancia < 20000 && lhs.tipo == 1) ? 1 : 2;
                if (ln < rn) {
                    return 1; // al reves
                } else if (ln > rn) {
                    return -1; // al reves
                } else if (lhs.distancia < rhs.distancia) {
                    return -1;
                } else if (lhs.distancia > rhs.distancia) {
                    return 1;
                } else {
                    return lhs.centro.compareTo(rhs.centro);
                }
            }
        });
        adaptadorLista.notifyDataSetChanged();
        rsCentros.close();
        // Runs last so the status shows this build's distanciaMinima.
        actualizaEstado();

    }

}
