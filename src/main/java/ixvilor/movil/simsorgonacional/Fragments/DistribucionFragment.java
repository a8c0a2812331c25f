/*
 * Shows the locations stored in Realm as markers on a hybrid map, together with their count. When
 * location permission and a last known position exist, it adds a 50 m circle around the device.
 * The MapView lifecycle is driven by hand from onViewCreated and onDestroyView. gMap stays null
 * until onMapReady, which sets the initial camera and then draws through camposAsignadas. One menu
 * item replaces the stored locations with those the service returns for the user id in
 * preferences, then redraws. Another lists the current locations and centres the map on the one
 * chosen.
 */
package ixvilor.movil.simsorgonacional.Fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ixvilor.movil.simsorgonacional.API.API;
import ixvilor.movil.simsorgonacional.API.APIServices.IxvilorService;
import ixvilor.movil.simsorgonacional.Adapters.UbicacionAdapter;
import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.R;
import ixvilor.movil.simsorgonacional.Util.Util;

public class DistribucionFragment extends Fragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private Context context;
    private View rootView;
    private Realm realm;
    private SharedPreferences prefs;
    private IxvilorService service;

    private RealmResults<Ubicacion> ubicaciones;

    private TextView tvNumUbicacion;

    private GoogleMap gMap;
    LocationManager locationManager;
    Location currentLocation;
    private Circle circle;
    private MapView mapView;
    /**
     * These two are set only when a last known position is found, and they keep their values
     * across redraws.
     */
    private double longitudeNetwork;
    private double latitudeNetwork;
    /**
     * Fixed starting target for the camera, used at zoom 5 before any device position is known.
     */
    LatLng sonora = new LatLng(29.378781, -110.612014);

    //DIALOGOS
    private ProgressDialog progress;

    public DistribucionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_distribucion, container, false);
        context = rootView.getContext();
        //BASE DE DATOS
        Realm.init(context);
        realm = Realm.getDefaultInstance();
        //PREFERENCIAS
        prefs = getActivity().getApplicationContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        //API DE SERVICIOS
        service = API.getApi().create(IxvilorService.class);
        //DIALOGOS
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Descargando...");
        progress.setMessage("Obteniendo los datos solicitados.");
        progress.setCancelable(false);
        //AGREGAR EL MENU A LA ACTIVIDAD
        setHasOptionsMenu(true);
        //GPS
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        BuidUI(rootView);
        return rootView;
    }

    /*
        //INICIALIZA LOS ELEMENTOS UI
    */
    private void BuidUI(View view){
        tvNumUbicacion = (TextView) view.findViewById(R.id.tvNumUbicacion);
    }

    /*
        //METODOS PARA LAS UBICACIONES ASNGADAS AL USUARIO
    */
    private void camposAsignadas(){
        // Clearing removes the previous circle as well as the markers, so each call redraws
        // everything from scratch.
        gMap.clear(); //limpiamos los marcadores del mapa
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without either location permission there is no position and no circle; the counter
        // and the markers need no location.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Se usa la ultima posicion del GPS y, si no hay, la de la red
            Location lastLocation = location.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation == null) {
                lastLocation = location.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            this.currentLocation = lastLocation;
            if (this.currentLocation != null){
                longitudeNetwork = lastLocation.getLongitude();
                latitudeNetwork = lastLocation.getLatitude();
                LatLng posicion = new LatLng(latitudeNetwork,longitudeNetwork);
                CameraPosition camPos = new CameraPosition.Builder()
                        .target(posicion)   //Centramos el mapa en la posicion actual
                        .zoom(19)         //Establecemos el zoom en 19
                        .build();
                // The CircleOptions radius is in metres. The fill alpha of 20 out of 255 keeps the
                // red tint faint.
                circle = gMap.addCircle(new CircleOptions()
                        .center(posicion)
                        .radius(50)
                        .strokeWidth(5)
                        .strokeColor(Color.RED)
                        .fillColor(Color.argb(20, 255, 0, 0))
                        .clickable(false));
                // When a position is found, this camera move follows the zoom-5 move begun in
                // onMapReady and ends up zoomed in on the device.
                gMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(camPos));
            }
        }

        // This field is also the data source of the search dialog. Because both use the same
        // results, a dialog position maps straight to the matching location.
        ubicaciones = realm.where(Ubicacion.class).findAll();
        // Concatenating with "" passes a String. setText(int) would treat the count as a string
        // resource id.
        tvNumUbicacion.setText("" + ubicaciones.size());
        pintapuntos(ubicaciones);
    }

    private void pintapuntos(List<Ubicacion> asignadas){
        // With an empty list nothing is drawn, and the counter shows 0.
        if(!asignadas.isEmpty()) {
            for (int i = 0; i < asignadas.size(); i++) {
                Ubicacion ubicacion = asignadas.get(i);
                Marker mMarker = gMap.addMarker(new MarkerOptions()
                        .position(new LatLng(ubicacion.getLatitud(), ubicacion.getLongitud()))
                        .title(ubicacion.getCampo())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador)));
                // The tag carries the model object so that onMarkerClick can read it back without
                // a lookup.
                mMarker.setTag(ubicacion);
            }
        }
    }

    /*
        //INICIALIZAR EL MAPA
    */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The view is looked up on rootView. That is the same view onViewCreated receives, since
        // onCreateView returned it.
        mapView = (MapView) rootView.findViewById(R.id.map);
        if (mapView != null) {
            // The MapView gets no saved state and is resumed straight away. getMapAsync later
            // calls onMapReady on the main thread.
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onDestroyView() {
        // The map view gets its destroy by hand too, as it got its create.
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroyView();
    }

    /*
        //LISTENER DEL BOTON EN LOS PUNTOS
    */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // The cast holds because pintapuntos is the only place that adds markers, and it tags
        // every one with a Ubicacion.
        Ubicacion ubicacion = (Ubicacion)marker.getTag();
        //ALERT
        showInfoAlert(ubicacion);
        // Returning false keeps the map's default behaviour as well: it centres on the marker and
        // shows its title window.
        return false;
    }
    /*
        //ALERTA PARA MOSTRAR LA INFORMACION DEL CAMPO
    */
    private void showInfoAlert(Ubicacion ubicacion){
        // The type name comes from the Tipo catalogue stored locally. If no row has that id, "N/A"
        // is shown.
        Tipo tipo = realm.where(Tipo.class).equalTo("id", ubicacion.getTipo_id()).findFirst();
        String tipoNombre = "N/A";
        if(tipo!=null)
            tipoNombre = tipo.getNombre();
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(ubicacion.getCampo())
                .setMessage(Html.fromHtml(Util.creaMensajeUbicacion(ubicacion, tipoNombre)))
                .setPositiveButton("OK", null)
                .show();
    }

    /*
        //MAPA CARGADO Y POSICION INICIAL
    */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Store the map before anything else, because camposAsignadas and the menu handlers use
        // gMap.
        MapsInitializer.initialize(context);
        gMap = googleMap;
        gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        //Establecemos la camara con los valores indicados
        CameraPosition camPos = new CameraPosition.Builder()
                .target(sonora)   //Centramos el mapa
                .zoom(5)         //Establecemos el zoom
                .build();
        gMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(camPos));
        gMap.setOnMarkerClickListener(this);
        // Drawing starts only here, since it needs gMap.
        camposAsignadas();
    }

    /*
        //SINCRONIZAR LAS UBICACIONES ASIGNADAS A ESTE USUARIO
    */
    public void getUbicaciones(){
        // The request is sent only when at least one of the two Util checks reports a connection.
        // Otherwise the dialog opened by the menu is closed at once.
        if(!Util.isOnlineNet(getActivity().getApplicationContext()) && !Util.isOnlineNetM(getActivity().getApplicationContext())){
            Toast.makeText(getActivity(), "Sin conexión a internet.", Toast.LENGTH_LONG).show();
            dismissLoadingDialog();
        }else {
            // The stored list is replaced only when the new one arrives. If the request fails, or
            // the server answers an error status with no body, the stored list stays.
            Call<List<Ubicacion>> call = service.getUbicaciones(Util.getNameUserIDPrefs(prefs));
            call.enqueue(new Callback<List<Ubicacion>>() {
                @Override
                public void onResponse(Call<List<Ubicacion>> call, Response<List<Ubicacion>> response) {
                    List<Ubicacion> ubicaciones = response.body();
                    if (ubicaciones == null) {
                        // A null body reuses the failure path for the toast and the dialog
                        // dismissal. The null throwable is never read there.
                        onFailure(call, null);
                        return;
                    }
                    // The old rows are deleted in one transaction, and each new row is then
                    // written in its own transaction, replacing by primary key.
                    deleteUbicaciones();
                    if (!ubicaciones.isEmpty()) {
                        for (int i = 0; i < ubicaciones.size(); i++) {
                            Ubicacion ubicacion = ubicaciones.get(i);
                            realm.beginTransaction();
                            realm.copyToRealmOrUpdate(ubicacion);
                            realm.commitTransaction();
                        }
                    }
                    // The user may have left the screen while the request was in flight.
                    if (getActivity() == null) {
                        return;
                    }
                    // Redrawing reloads the counter, the markers and the search source from the
                    // table that was just written.
                    camposAsignadas();
                    dismissLoadingDialog();
                }

                @Override
                public void onFailure(Call<List<Ubicacion>> call, Throwable t) {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), "Hubo un error al obtener las ubicaciones asignadas.", Toast.LENGTH_LONG).show();
                    dismissLoadingDialog();
                }
            });
        }
    }

    /*
        //ELIMINA LAS UBICACIONES PARA NO DUPLICAR DATOS
    */
    public void deleteUbicaciones(){
        final RealmResults results = realm.where(Ubicacion.class).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
    }

    /*
        //DIALOG DE CARGA
    */
    public void showLoadingDialog(){
        progress.show();
    }
    public void dismissLoadingDialog(){
        progress.dismiss();
    }

    /*
        //HABILITAR MENU
    */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_dist, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // The dialog shown here is closed by every branch of getUbicaciones, except when
        // onResponse or onFailure returns early because the activity is gone.
        if(id == R.id.mp_ubicaciones){
            showLoadingDialog();
            getUbicaciones();
            return true;
        }else if(id == R.id.mp_buscar && gMap != null){
            // Until the map is ready there is neither a list nor a map to centre.
            // Lista de ubicaciones para centrar el mapa en la elegida
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Buscar...");
            // The adapter and the click handler share the same ubicaciones results, so the clicked
            // position indexes the same list the dialog shows.
            final UbicacionAdapter adapter = new UbicacionAdapter(context, R.layout.list_cercanas, ubicaciones);
            builder.setNegativeButton("Cancelar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    ;
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    Ubicacion unaUbicacion = ubicaciones.get(position);
                    LatLng posicion = new LatLng(unaUbicacion.getLatitud(),unaUbicacion.getLongitud());
                    CameraPosition camPos = new CameraPosition.Builder()
                            .target(posicion)   //Centramos el mapa en la ubicacion elegida
                            .zoom(19)         //Establecemos el zoom en 19
                            .build();
                    // Moves to zoom 19 on the chosen location, the same zoom used for the device
                    // position.
                    gMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(camPos));
                }
            });
            builder.show();
            return true;
        }

        // Any other item, including mp_buscar before the map is ready, falls through to the
        // default handling.
        return super.onOptionsItemSelected(item);
    }
}
