/*
 * Runs the home screen: it shows today's date, how many of today's Muestreo records have status 1
 * or 2, how many Ubicacion records are stored, and a live list of stored locations within a set
 * distance of the device. Each GPS fix stores the position, shows it, and rebuilds that list
 * through getUbicacionesCercanas. Tapping a listed location, scanning a QR code or pressing the
 * add button all end in goToForm, which opens FormActivity. Every query uses the one Realm
 * instance opened in onCreateView, and location updates last as long as the view, stopping in
 * onDestroyView.
 */
package ixvilor.movil.simsorgonacional.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import ixvilor.movil.simsorgonacional.Activities.FormActivity;
import ixvilor.movil.simsorgonacional.Adapters.UbicacionCercanaAdapter;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.Models.UbicacionCercano;
import ixvilor.movil.simsorgonacional.R;
import ixvilor.movil.simsorgonacional.Util.Util;

public class HomeFragment extends Fragment implements LocationListener {

    /**
     * Inflated layout; BuidUI and the list row lookups find their widgets on it.
     */
    private View rootView;
    private Realm realm;
    private Context context;
    private SharedPreferences prefs;

    TextView tvNameDay, tvCompleteDay, tvTotReg, tvTrampasAsig, tvPosLat, tvPosLon, tvPosPre;
    ImageView ivScanqr;
    Ubicacion ubicacion;
    Muestreo registro;

    /**
     * Locations currently shown in listView. It is null until the first fix, and each rebuild
     * replaces it with a new list rather than changing it.
     */
    private ArrayList<UbicacionCercano> ubicacionesCercanas;
    private ListView listView;
    FloatingActionButton fabNuevo;
    UbicacionCercanaAdapter adapter;
    LocationManager locationManager;
    /**
     * Last fix reported to onLocationChanged. Until the first fix arrives these start values
     * stand, and the add button passes them to the form unchanged.
     */
    private double longitudeNetwork = -1.0;
    private double latitudeNetwork = 1.0;
    private double accuracyNetwork = 999.99;

    IntentIntegrator integrator;


    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        context = rootView.getContext();
        // Built for this fragment, so the scan's result comes back to its onActivityResult.
        integrator = IntentIntegrator.forSupportFragment(this);
        // Realm.init has to run before getDefaultInstance, which fails on an uninitialised Realm.
        Realm.init(context);
        this.realm = Realm.getDefaultInstance();
        prefs = getActivity().getApplicationContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Inicia la variable locatiomManager para obtener los datos en tiempo real.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The GPS provider needs fine location. Without it, it is requested, and the updates
        // start the next time this view is created with it granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Start updates from the location manager
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        // Has to run before the three calls below and the listener setup, because they all write
        // to or attach to the widgets it binds.
        BuidUI(rootView);

        getDay();     // Obtiene el dia actual con formato
        getRegistrosDeHoy();    // Obtiene los registros hechos el dia de hoy.
        getUbicacionesAsignadas();  // Obtiene las ubicaciones asignadas al usuario.

        // Cuando se seleccione la imagen de scanqr
        ivScanqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inicializa el proceso de scanner.
                integrator.setOrientationLocked(false);
                // Opens the scanner; its result comes back later through onActivityResult, not as
                // a return value here.
                integrator.initiateScan();
            }
        });

        // Cuando se seleccione un elemento del list view de radio...
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // When location is off, isGpsIsEnabled has already shown a toast, and the tap does
                // nothing more.
                if (isGpsIsEnabled()){
                    // Reads the id from the row's own text view rather than from the adapter
                    // position, so the row layout has to contain tvListUbicacionID.
                    String campoId = ((TextView) view.findViewById(R.id.tvListUbicacionID)).getText().toString();
                    // Stored in a field because the dialog's "Si" listener reads it later, after
                    // this method has returned.
                    ubicacion = realm.where(Ubicacion.class).equalTo("id", campoId).findFirst();
                    // Revisa si existe un registro de hoy o de los dos dias anteriores.
                    // The group keeps the three ORed dates together, so campo_id is ANDed with all
                    // of them rather than only with the last one.
                    final RealmResults<Muestreo> motReal = realm.where(Muestreo.class)
                                    .beginGroup()
                                    .equalTo("fecha", Util.sumarRestarDiasFecha(0))
                                    .or()
                                    .equalTo("fecha", Util.sumarRestarDiasFecha(-1))
                                    .or()
                                    .equalTo("fecha", Util.sumarRestarDiasFecha(-2))
                                    .endGroup()
                                    .equalTo("campo_id",campoId)
                                    .findAll();
                    // Any record for this location dated today, yesterday or the day before counts
                    // as recent.
                    if (motReal.size() > 0){
                        // Ya existe un registro reciente
                        registro = realm.where(Muestreo.class)
                                        .beginGroup()
                                        .equalTo("fecha", Util.sumarRestarDiasFecha(0))
                                        .or()
                                        .equalTo("fecha", Util.sumarRestarDiasFecha(-1))
                                        .or()
                                        .equalTo("fecha", Util.sumarRestarDiasFecha(-2))
                                        .endGroup()
                                        .equalTo("campo_id",campoId)
                                        .findFirst();

                        // Status "3" reopens that same record by passing its id. Any other status
                        // asks for confirmation and then starts a new record with id 0.
                        if (registro.getStatus().equals("3")){
                            goToForm(ubicacion.getId(),ubicacion.getCampo(), String.valueOf(ubicacion.getLatitud()), String.valueOf(ubicacion.getLongitud()),registro.getId());
                        }else{
                            new AlertDialog.Builder(context)
                                    .setTitle("¡Atención!")
                                    .setMessage("Ya existe un registro capturado el día de hoy, ¿Desea continuar ?")
                                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Passing 0 as the sampling id starts a new record
                                            // even though a recent one exists.
                                            goToForm(ubicacion.getId(),ubicacion.getCampo(), String.valueOf(ubicacion.getLatitud()), String.valueOf(ubicacion.getLongitud()),0);
                                        }
                                    })
                                    .setNegativeButton("No", null)
                                    .setIcon(getResources().getIdentifier("regs", "drawable", context.getPackageName()))
                                    .show();
                        }

                    }else{
                        // No record in the three-day window, so the form opens for a new record.
                        goToForm(ubicacion.getId(),ubicacion.getCampo(), String.valueOf(ubicacion.getLatitud()), String.valueOf(ubicacion.getLongitud()),0);
                    }
                }
            }
        });

        // Cuando se activa el boton flotante para la ubicacion nueva.
        fabNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGpsIsEnabled()) {
                    // The id "-1" and the name "Nuevo" stand for a location that is not stored.
                    // The coordinates are the last fix, or the start values if no fix has come
                    // yet.
                    goToForm("-1", "Nuevo", String.valueOf(latitudeNetwork), String.valueOf(longitudeNetwork),0);
                }
            }
        });

        // Esto es si se envia desde el activity home las variables
        Bundle bundle = getArguments();
        // Fragment arguments persist across view re-creation, so this dialog shows each time the
        // view is rebuilt, not only the first time. Only titulo and msj reach the dialog.
        if (bundle != null) {
            String status = bundle.getString("status");
            String titulo = bundle.getString("titulo");
            String msj = bundle.getString("msj");

            new AlertDialog.Builder(getActivity())
                    .setTitle(titulo)
                    .setMessage(msj)
                    .setPositiveButton("Aceptar", null)
                    .show();
        }

        return rootView;
    }

    /**
     * Binds every widget by id on rootView; all later text updates and listeners rely on these
     * fields being set.
     */
    private void BuidUI(View view) {
        tvNameDay = (TextView) rootView.findViewById(R.id.tvNameDay);
        tvCompleteDay = (TextView) rootView.findViewById(R.id.tvCompleteDay);
        tvTotReg = (TextView) rootView.findViewById(R.id.tvTotReg);
        tvTrampasAsig = (TextView) rootView.findViewById(R.id.tvTrampasAsig);
        listView = (ListView) rootView.findViewById(R.id.lvTrampasCercanas);
        ivScanqr = (ImageView) rootView.findViewById(R.id.ivScanqr);
        fabNuevo = (FloatingActionButton) rootView.findViewById(R.id.fabNuevo);
        tvPosLat = (TextView) rootView.findViewById(R.id.tvPosLat);
        tvPosLon = (TextView) rootView.findViewById(R.id.tvPosLon);
        tvPosPre = (TextView) rootView.findViewById(R.id.tvPosPre);
    }

    /**
     * Packs the location and sampling id into extras for FormActivity. Within this screen a
     * muestreo_id of 0 means a new record, and any other value comes from an existing Muestreo.
     */
    public void goToForm(String id, String campo, String latitud, String longuitud, Integer muestreo_id) {
        Intent intent = new Intent(context.getApplicationContext(), FormActivity.class);
        intent.putExtra("id",id);
        intent.putExtra("campo",campo);
        intent.putExtra("lat",latitud);
        intent.putExtra("lon",longuitud);
        intent.putExtra("muestreo_id",muestreo_id);
        // The context comes from the inflated view, so the form starts from the hosting activity.
        context.startActivity(intent);
    }

    public void getDay(){
        // Uses the es-MX locale so the weekday and month names come out in Spanish.
        Locale spanishLocale = new Locale("es", "MX");
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE",spanishLocale);
        // ucFirst raises the first letter of the weekday name, which the locale gives in lower
        // case, and a comma is added after it. The second line then reads like "dd de <month name>
        // de yyyy".
        tvNameDay.setText(Util.ucFirst(simpleDateformat.format(date))+",");
        tvCompleteDay.setText(new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", spanishLocale).format(date));
    }

    public void getUbicacionesAsignadas() {
        // Counts every stored location, with no per-user filter.
        RealmResults<Ubicacion> ubieRealm = realm.where(Ubicacion.class).findAll();
        Resources res = getActivity().getResources();
        String mystring = res.getString(R.string.ini_lbl_ubi_asig);
        tvTrampasAsig.setText(ubieRealm.size()+" "+mystring);
    }

    public void getRegistrosDeHoy() {
        String fecha = Util.getFechaSimpre();
        // fecha is ANDed with the grouped OR, so only records dated today with status "1" or "2"
        // are counted.
        RealmResults<Muestreo> registrosRealm = realm.where(Muestreo.class)
                .equalTo("fecha", fecha)
                .beginGroup()
                    .equalTo("status", "1")
                    .or()
                    .equalTo("status", "2")
                .endGroup()
                .findAll();
        tvTotReg.setText(""+registrosRealm.size());
    }

    /**
     * Runs on every GPS fix. It measures the distance from the fix to each stored location and
     * keeps those within Util.getDistancia() metres, together with a direction text. It shows the
     * result in listView, and any exception during the rebuild leaves the list empty.
     */
    public void getUbicacionesCercanas(Double lati, Double longui) {
        try{
            if (ubicacionesCercanas == null) {
                ubicacionesCercanas = new ArrayList<UbicacionCercano>();
            }
            ArrayList<UbicacionCercano> aux = new ArrayList<>();
            // The provider string only labels the Location objects; only the coordinates set on
            // them are used.
            Location pos1 = new Location("localizacion 1");
            pos1.setLatitude(lati);
            pos1.setLongitude(longui);
            RealmResults<Ubicacion> ubieRealm = realm.where(Ubicacion.class).findAll();

            for (int i = 0;i<ubieRealm.size();i++){
                Ubicacion elemento = ubieRealm.get(i);

                Location pos2 = new Location("localizacion 2");
                pos2.setLatitude(elemento.getLatitud());
                pos2.setLongitude(elemento.getLongitud());

                // distanceTo gives metres, and bearingTo gives degrees east of true north from
                // -180 to 180, which getOrien turns into the direction text.
                double distancia = pos1.distanceTo(pos2);

                float bearing = pos1.bearingTo(pos2);
                String orientacion = Util.getOrien(bearing);

                if (distancia <= Util.getDistancia()){
                    aux.add(new UbicacionCercano(elemento.getId(), elemento.getCampo(), distancia, orientacion));
                    // Sorting after each add keeps aux ordered at every step, in the order
                    // UbicacionCercano defines.
                    Collections.sort(aux);
                }

                // ArrayList.equals compares element by element through UbicacionCercano.equals, so
                // a new adapter is only made here when the content differs.
                if (!ubicacionesCercanas.equals(aux)) {
                    ubicacionesCercanas = aux;
                    adapter = new UbicacionCercanaAdapter(context, R.layout.list_cercanas, ubicacionesCercanas);
                    listView.setAdapter(adapter);
                }

            }
            // After the loop the final list is always attached again. With no stored locations the
            // loop does not run, and whatever list was shown before is shown again.
            adapter = new UbicacionCercanaAdapter(context, R.layout.list_cercanas, ubicacionesCercanas);
            listView.setAdapter(adapter);

        }catch(Exception ex){
            // Any failure while measuring replaces the list with an empty one rather than keeping
            // stale entries.
            ubicacionesCercanas = new ArrayList<UbicacionCercano>();
            adapter = new UbicacionCercanaAdapter(context, R.layout.list_cercanas, ubicacionesCercanas);
            listView.setAdapter(adapter);
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // Kept in fields so the add button can pass the latest position to the form.
        longitudeNetwork = location.getLongitude();
        latitudeNetwork = location.getLatitude();
        accuracyNetwork = location.getAccuracy();
        // String.format without a locale uses the device's decimal separator. Six decimals are
        // shown for coordinates and two for accuracy in metres.
        tvPosLon.setText(""+String.format("%.6f",longitudeNetwork));
        tvPosLat.setText(""+String.format("%.6f",latitudeNetwork));
        tvPosPre.setText(""+String.format("%.2f",accuracyNetwork));

        // Rebuilds the nearby list from the new position on every fix.
        getUbicacionesCercanas(latitudeNetwork, longitudeNetwork);
    }

    @Override
    public void onDestroyView() {
        // Updates were requested with this view, so they stop with it.
        locationManager.removeUpdates(this);
        super.onDestroyView();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        // Toast only; updates registered on the GPS provider are not restarted or changed here.
        Toast.makeText(getActivity(),"GPS activo.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProviderDisabled(String s) {
        Toast.makeText(getActivity(),"GPS inactivo.", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the scanner's, which
        // sends those results to super below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
            // A scan that returns no contents counts as cancelled.
            if(result.getContents() == null) {
                Toast.makeText(getActivity(),"Leer Qr cancelado.", Toast.LENGTH_LONG).show();
            } else {
                // Existe algo en los datos leidos.
                String datos_qr = result.getContents();
                // 0=$id&1=$nombre_unico&2=$campo&3=$latitud&4=$longitud&5=$localidad&6=$municipio
                String[] tr_qr = datos_qr.split("&");
                // At least seven fields are needed, and any extra ones are ignored. String.split
                // drops trailing empty strings, so "a&b&c&d&e&f&" gives six parts and is rejected.
                // Only the id, name, latitude and longitude reach the form, as unparsed text.
                if(tr_qr.length>=7){
                    String id = tr_qr[0];
                    String nombre_unico = tr_qr[1];
                    String campo = tr_qr[2];
                    String latitud = tr_qr[3];
                    String longuitud = tr_qr[4];
                    String localidad = tr_qr[5];
                    String municipio = tr_qr[6];
                    // Carga la info a los valores.
                    goToForm(id,campo,latitud,longuitud,0);
                }else{
                    Toast.makeText(getActivity(),"Formato de QR invalido.", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // El resultado no proviene del escaner
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * A missing setting is treated as off as well, and both cases show the toast and return false.
     */
    private boolean isGpsIsEnabled(){
        try {
            // Reads the system location mode. Any mode other than off counts as enabled, even one
            // without GPS.
            int status = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (status == Settings.Secure.LOCATION_MODE_OFF) {
                Toast.makeText(getActivity(),"GPS inactivo.", Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            // Falls through to the toast and false below.
            e.printStackTrace();
        }
        Toast.makeText(getActivity(),"GPS inactivo.", Toast.LENGTH_LONG).show();
        return false;
    }

}
