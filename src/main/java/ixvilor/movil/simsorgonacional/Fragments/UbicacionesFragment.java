/*
 * Shows the locations stored in Realm as a searchable list, with their count. Tapping a row opens
 * a dialog with that location's details and a small static satellite map centred on it. The
 * options menu downloads the user's assigned locations through Retrofit. The download replaces the
 * stored rows and rebuilds the list adapter. All of these share one Realm instance, one progress
 * dialog and the current adapter. Each method reaches those through the fields set in
 * onCreateView, so onCreateView must run first.
 */
package ixvilor.movil.simsorgonacional.Fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ixvilor.movil.simsorgonacional.API.API;
import ixvilor.movil.simsorgonacional.API.APIServices.IxvilorService;
import ixvilor.movil.simsorgonacional.Adapters.UbicacionAdapter;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.R;
import ixvilor.movil.simsorgonacional.Util.Util;

public class UbicacionesFragment extends Fragment {
    /**
     * Inflated layout; onCreateView also takes the fragment's context from it.
     */
    private View rootView;
    /**
     * Opened once in onCreateView and used both for the initial query and inside the download
     * callbacks, which Retrofit delivers on the main thread that owns this instance.
     */
    private Realm realm;
    /**
     * Every stored location; reassigned after each successful download.
     */
    private RealmResults<Ubicacion> all_ubicaciones;
    /**
     * Set by a list tap and read again later by the map callback, which fires after onItemClick
     * has returned.
     */
    private Ubicacion ubicacion;
    private ProgressDialog progress;
    /**
     * Supplies the user id sent with the download request.
     */
    private SharedPreferences prefs;
    private IxvilorService service;
    //UI
    private EditText etBuscar;
    private ListView lvUbicaciones;
    private TextView tvNumUbicacion;
    private UbicacionAdapter adaptador;
    private ImageView ivBuscar;
    /**
     * Map most recently delivered to a detail dialog.
     */
    private GoogleMap gMap;
    /**
     * Camera target for the map callback, built from the tapped location's coordinates.
     */
    private LatLng positionUbication;
    private Context context;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_ubicaciones, container, false);
        context = rootView.getContext();
        // Realm.init has to run before getDefaultInstance, or there is no default configuration to
        // open.
        Realm.init(context);
        realm = Realm.getDefaultInstance();
        prefs = getActivity().getApplicationContext().getSharedPreferences("Preferences",Context.MODE_PRIVATE);
        service      = API.getApi().create(IxvilorService.class);
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Descargando...");
        progress.setMessage("Obteniendo los datos solicitados.");
        // The dialog can't be cancelled, so every path of getUbicacionesAsig has to call
        // dismissLoadingDialog while the screen is still there.
        progress.setCancelable(false);
        setHasOptionsMenu(true);
        BuidUI(rootView);
        // The list starts from whatever was stored by an earlier download, possibly nothing, so
        // the count can be 0.
        all_ubicaciones = realm.where(Ubicacion.class).findAll();
        // Concatenating with "" passes a String; setText(int) would treat the count as a resource
        // id.
        tvNumUbicacion.setText(all_ubicaciones.size()+"");
        creaTabla(all_ubicaciones);

        etBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The query is lower-cased with the device locale; the adapter does the matching.
                String text = etBuscar.getText().toString().toLowerCase(Locale.getDefault());
                adaptador.filter(text);
            }
        });

        lvUbicaciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // The item is read from the adapter, the same source the list is drawing.
                ubicacion = (Ubicacion) adaptador.getItem(i);
                positionUbication = new LatLng(ubicacion.getLatitud(), ubicacion.getLongitud());
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.background_light);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dialog.setContentView(R.layout.dialog_ubicacion_view);
                // Back and outside taps are ignored, so the close button is the only way out.
                dialog.setCancelable(false);
                MapView mapView      = (MapView)dialog.findViewById(R.id.mapView);
                TextView tvNameCampo = (TextView)dialog.findViewById(R.id.tvNameCampo);
                TextView tvSuperficie= (TextView)dialog.findViewById(R.id.tvSuperficie);
                TextView tvLat       = (TextView)dialog.findViewById(R.id.tvLat);
                TextView tvLon       = (TextView)dialog.findViewById(R.id.tvLon);
                TextView tvSiembraID = (TextView)dialog.findViewById(R.id.tvSiembraID);
                Button btn_cancelar  =(Button)dialog.findViewById(R.id.btncloseView);

                tvNameCampo.setText(ubicacion.getCampo());
                tvSuperficie.setText(ubicacion.getSuperficie().toString());
                tvLat.setText(ubicacion.getLatitud().toString());
                tvLon.setText(ubicacion.getLongitud().toString());
                tvSiembraID.setText(ubicacion.getId_sicafi());

                // Maps must be initialised before BitmapDescriptorFactory is used for the marker
                // icon below.
                MapsInitializer.initialize(getActivity());
                // A MapView outside a map fragment gets no lifecycle calls of its own, so onCreate
                // and onResume are driven by hand; without onResume the map does not render.
                mapView.onCreate(dialog.onSaveInstanceState());
                mapView.onResume();
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        gMap = googleMap;
                        // With gestures off, the map is a fixed picture; zoom 20 is a very close
                        // view of the point.
                        gMap.getUiSettings().setAllGesturesEnabled(false);
                        gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(positionUbication)
                                .zoom(20)
                                .build();
                        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        // The marker uses the same coordinates as positionUbication, so it sits at
                        // the camera centre.
                        gMap.addMarker(new MarkerOptions()
                                .position(new LatLng(ubicacion.getLatitud(), ubicacion.getLongitud()))
                                .title(ubicacion.getCampo())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador))
                        );
                    }
                });

                btn_cancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
        return rootView;
    }

    public void BuidUI(View view){
        tvNumUbicacion   = (TextView)  view.findViewById(R.id.tvNumUbicacion);
        ivBuscar         = (ImageView) view.findViewById(R.id.ivBuscar);
        etBuscar         = (EditText)  view.findViewById(R.id.etBuscar);
        lvUbicaciones    = (ListView)  view.findViewById(R.id.lvUbicaciones);
        // fit() waits until the ImageView is measured and then scales the search icon to its size.
        Picasso.with(getActivity()).load(R.drawable.buscar).fit().into(ivBuscar);


    }

    public void creaTabla(List<Ubicacion> ubicaciones){
        // A new adapter is built on every call, replacing the list's previous one; it holds the
        // application context rather than the activity.
        adaptador = new UbicacionAdapter(getActivity().getApplicationContext(), R.layout.list_cercanas, ubicaciones);
        lvUbicaciones.setAdapter(adaptador);
    }
    //revisar este metodo
    public void getUbicacionesAsig(){
        // Either of the two Util checks reporting a connection is enough to try the request.
        if(Util.isOnlineNet(getActivity().getApplicationContext()) || Util.isOnlineNetM(getActivity().getApplicationContext()))
        {
            // Stored rows are replaced only when the new list arrives. If the request fails, the
            // table keeps them.
            Call<List<Ubicacion>> call = service.getUbicaciones(Util.getNameUserIDPrefs(prefs));
            call.enqueue(new Callback<List<Ubicacion>>() {
                @Override
                public void onResponse(Call<List<Ubicacion>> call, Response<List<Ubicacion>> response) {
                    List<Ubicacion> ubicaciones = response.body();
                    Ubicacion asignacion = null;
                    // A null body, which Retrofit returns for a non-2xx status, is a failed request.
                    if(ubicaciones == null){
                        onFailure(call, null);
                        return;
                    }
                    deleteUbicaciones();
                    if(!ubicaciones.isEmpty()){
                        // Each location is written in its own transaction; copyToRealmOrUpdate
                        // overwrites a stored object with the same primary key instead of adding a
                        // duplicate.
                        for (int i=0; i<ubicaciones.size(); i++){
                            asignacion =ubicaciones.get(i);
                            realm.beginTransaction();
                            realm.copyToRealmOrUpdate(asignacion);
                            realm.commitTransaction();
                        }
                    }
                    // The user may have left the screen while the request was in flight.
                    if(getActivity() == null){
                        return;
                    }
                    // The list is re-queried from Realm rather than taken from the response, so it
                    // shows exactly what was stored.
                    all_ubicaciones = realm.where(Ubicacion.class).findAll();
                    tvNumUbicacion.setText(all_ubicaciones.size()+"");
                    creaTabla(all_ubicaciones);
                    dismissLoadingDialog();
                }

                @Override
                public void onFailure(Call<List<Ubicacion>> call, Throwable t) {
                    if(getActivity() == null){
                        return;
                    }
                    Toast.makeText(getActivity(), "Hubo un error al obtener las ubicaciones asignadas.", Toast.LENGTH_LONG).show();
                    dismissLoadingDialog();
                }
            });
        }
        else {
            // Offline: no request is made and the stored rows stay as they are.
            Toast.makeText(getActivity(), "Sin conexión a internet.", Toast.LENGTH_LONG).show();
            dismissLoadingDialog();
        }
    }

    public void deleteUbicaciones(){
        // The query runs outside the transaction; executeTransaction commits the deletion, or
        // cancels it if execute throws.
        final RealmResults<Ubicacion> result = realm.where(Ubicacion.class).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                result.deleteAllFromRealm();
            }
        });
    }

    //Loading
    public void showLoadingDialog() {
        // Must be called before getUbicacionesAsig, whose outcomes each dismiss it.
        progress.show();
    }

    public void dismissLoadingDialog() {
        progress.dismiss();
    }

    //Menu de opciones
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ubicaciones, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Download item: show the blocking dialog, then start the request.
            case R.id.mubica_trampas:
                // The loading dialog is shown first because getUbicacionesAsig dismisses it on
                // every outcome while the screen is still there.
                showLoadingDialog();
                getUbicacionesAsig();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
