/*
 * Shows the locally stored sampling records (Muestreo) for one day and lets the user inspect,
 * complete, edit, send or resend them, and clear old history. onCreateView binds the views, opens
 * the default Realm, and fills the pending counter and the day list; the date picker later changes
 * fechaInicio and reloads the list. Tapping a row opens a detail dialog whose buttons depend on
 * the record's status string: "1" sent, "2" pending, "3" unfinished. Sending and resending post
 * detached copies through the Retrofit service and refresh the counter and list when a reply
 * arrives. The options menu sends every pending record or deletes records outside the last seven
 * days.
 */
package ixvilor.movil.simsorgonacional.Fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ixvilor.movil.simsorgonacional.API.API;
import ixvilor.movil.simsorgonacional.API.APIServices.IxvilorService;
import ixvilor.movil.simsorgonacional.Activities.EditActivity;
import ixvilor.movil.simsorgonacional.Activities.FormActivity;
import ixvilor.movil.simsorgonacional.Adapters.RegistroAdapter;
import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Notificacion;
import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.R;
import ixvilor.movil.simsorgonacional.Util.Util;

/**
 * Fragment that keeps one Realm instance and the currently listed RealmResults for its lifetime.
 * The row listener, dialog buttons, network callbacks and menu all share these fields.
 */
public class RegistrosFragment extends Fragment {

    private Realm realm;
    private Context context;
    private TextView tvNumUbicacion, LabelInfoTotalRef;
    private EditText f_ini;
    private ImageButton getf_fin;
    private ListView lvRegistros;
    private SharedPreferences prefs;
    private RegistroAdapter adaptador;
    /**
     * registro is the row last tapped. The dialog buttons and the map callback read this field
     * when they run, not when they are created. muestreo is written on each pass of the send loop.
     */
    private Muestreo registro,muestreo;
    /**
     * Replaced with today's yyyy-MM-dd string in onCreateView before any query runs, so the
     * initial "0" is never used to filter.
     */
    private String fechaInicio = "0";
    private String tipo_fecha;
    /**
     * The list currently bound to lvRegistros. Row positions from the click listener index
     * straight into it, so it must always be the same results that were handed to creaTabla.
     */
    private RealmResults<Muestreo> registros;
    /**
     * Both are assigned inside enviarFaltantes.
     */
    private Integer enviado,muestreo_id;
    /**
     * progressEnvio is the non-cancelable "sending" dialog. It is shown by both send paths and
     * dismissed by their callbacks and by creaTabla.
     */
    private ProgressDialog progress,progressEnvio;
    private View rootView;
    private GoogleMap gMap;
    /**
     * Target for the detail dialog's map camera. It is set before the map is requested, and
     * onMapReady reads it later.
     */
    private LatLng positionRegistro;
    private IxvilorService service;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView             = inflater.inflate(R.layout.fragment_registros, container, false);
        context              = rootView.getContext();
        // Realm must be initialised with a context before getDefaultInstance can be called. The
        // instance opened here is used by every query in the fragment.
        Realm.init(context);
        realm                = Realm.getDefaultInstance();
        prefs                = getActivity().getApplicationContext().getSharedPreferences("Preferences",Context.MODE_PRIVATE);
        // One service proxy built from the shared Retrofit instance, used for both sendMuestreo
        // and reenviarActividad.
        service              = API.getApi().create(IxvilorService.class);
        progress             = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progressEnvio        = new ProgressDialog(context);
        // Not cancelable, so the back button cannot hide it while requests are still in flight.
        // Only the callbacks or creaTabla close it.
        progressEnvio.setCancelable(false);
        progressEnvio.setMessage("Enviando registros faltantes ... ");
        // Without this the fragment's onCreateOptionsMenu is never called, and the send and
        // clear-history items would not appear.
        this.setHasOptionsMenu(true);
        // Views must be bound before the lines below write to f_ini and before the queries update
        // the counter and the list.
        BuidUI(rootView);

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal               = Calendar.getInstance();
        // Uses the same yyyy-MM-dd shape that the date picker builds, so the fecha equality query
        // behaves the same for today and for a picked day.
        fechaInicio                = sdf.format(cal.getTime());

        // Obtiene día, mes y año actual
        int year  = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based: September is 8. It is shifted by one below.
        int month = cal.get(Calendar.MONTH);
        int day   = cal.get(Calendar.DAY_OF_MONTH);

        // Pads to two digits, e.g. month index 8 becomes 9 and then "09". Day 5 becomes "05".
        final String mes = (month + 1) < 10 ? "0" + (month + 1) : Integer.toString(month + 1);
        String dia       = (day < 10) ? "0" + day : Integer.toString(day);
        String label     = Util.obtenerLabelFecha(year,mes,dia);

        f_ini.setText(Html.fromHtml(label));
        // The counter is filled first, then today's records are loaded into the list, which also
        // dismisses progressEnvio through creaTabla.
        getRegistrosFaltantes();
        getRegistrosDeHoy();

        getf_fin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tipo_fecha is only written here.
                tipo_fecha = "1";
                showDatePickerDialogIni();
            }
        });

        //  Muestra dialog view detalle del muestreo
        lvRegistros.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?>parent, View view, int position, long id) {
                // The index is valid because registros is the very list the adapter was built from
                // in creaTabla.
                registro     = registros.get(position);

                // Latlon del registro, si el registro está sin terminar se usan las coordenadas 1, -1
                if (registro.getStatus().equals("3")){
                    // Unfinished records have no position of their own, so a fixed placeholder is
                    // used. For status "3" the map is hidden further down in any case.
                    positionRegistro = new LatLng(1, -1);
                }else{
                    positionRegistro = new LatLng(registro.getLatitud(), registro.getLongitud());
                }

                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.background_light);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                dialog.setContentView(R.layout.dialog_registro_view);
                // The dialog closes only through its buttons, each of which calls dismiss before
                // acting.
                dialog.setCancelable(false);

                // CArgando elementos UI del dialog
                MapView mMapView            = (MapView) dialog.findViewById(R.id.mapView);
                TextView valorDiv1          = (TextView) dialog.findViewById(R.id.valorDiv1);
                TextView valorDiv2          = (TextView) dialog.findViewById(R.id.valorDiv2);
                TextView valorDiv3          = (TextView) dialog.findViewById(R.id.valorDiv3);
                TextView valorDiv4          = (TextView) dialog.findViewById(R.id.valorDiv4);
                TextView valorDiv5          = (TextView) dialog.findViewById(R.id.valorDiv5);
                TextView valorDiv6          = (TextView) dialog.findViewById(R.id.valorDiv6);
                TextView valorDiv7          = (TextView) dialog.findViewById(R.id.valorDiv7);//created

                valorDiv1.setText(registro.getId().toString());
                valorDiv2.setText(registro.getFecha());

                // The campo_id "-1" marks a record taken on a new field. Any other id is looked up
                // as a Ubicacion, with a fallback text when no row matches.
                if (registro.getCampo_id().equals("-1")){
                    valorDiv3.setText("Campo nuevo");
                }else{
                    Ubicacion ubicacion = realm.where(Ubicacion.class).equalTo("id", registro.getCampo_id()).findFirst();
                    if(ubicacion != null){
                        valorDiv3.setText(ubicacion.getCampo());
                    }else{
                        valorDiv3.setText("Campo no asignado");
                    }
                }

                valorDiv4.setText(registro.getDistancia_qr()+" (m)");

                // Actividad, obtenemos la descripción
                if (registro.getActividad_id().equals("1")){
                    String actTxt = "Exploración";
                    valorDiv5.setText(actTxt);
                }else if (registro.getActividad_id().equals("2")){
                    String actTxt = "Muestreo";
                    valorDiv5.setText(actTxt);
                }

                // Estatus,
                if (registro.getStatus().equals("1")){
                    valorDiv6.setText("Enviado");
                    valorDiv6.setTextColor(context.getResources().getColor(R.color.negativo));
                }else if(registro.getStatus().equals("2")) {
                    valorDiv6.setText("Pendiente");
                    valorDiv6.setTextColor(context.getResources().getColor(R.color.col_32));
                }else if(registro.getStatus().equals("3")) {
                    valorDiv6.setText("Sin terminar");
                    valorDiv6.setTextColor(context.getResources().getColor(R.color.col_16));
                }

                // Fecha de Captura
                valorDiv7.setText(registro.getCreated());

                TextView labelDiv8 = (TextView) dialog.findViewById(R.id.labelDiv8);
                TextView labelDiv9  = (TextView) dialog.findViewById(R.id.labelDiv9);
                TextView labelDiv10 = (TextView) dialog.findViewById(R.id.labelDiv10);
                TextView labelDiv11 = (TextView) dialog.findViewById(R.id.labelDiv11);

                TextView valorDiv8 = (TextView) dialog.findViewById(R.id.valorDiv8);
                TextView valorDiv9 = (TextView) dialog.findViewById(R.id.valorDiv9);
                TextView valorDiv10 = (TextView) dialog.findViewById(R.id.valorDiv10);
                TextView valorDiv11 = (TextView) dialog.findViewById(R.id.valorDiv11);

                // Rows 8 to 11 are reused with different labels per activity. Exploration shows
                // the result, plus reference and site type only for a new field, and hides the
                // rest. Sampling fills all four rows.
                if(registro.getActividad_id().equals("1")) { // Exploración
                    labelDiv8.setText("Resultado");
                    // Only resultado_id "1" counts as positive. Every other value, including
                    // unknown ones, shows NEGATIVO.
                    valorDiv8.setText(registro.getResultado_id().equals("1") ? "POSITIVO" : "NEGATIVO");

                    if(registro.getCampo_id().equals("-1")) { // Campo nuevo
                        labelDiv9.setText("Referencia");
                        valorDiv9.setText(registro.getReferencia());

                        labelDiv10.setText("Tipo");
                        // The site type name comes from the local Tipo table. If no row matches,
                        // "Desconocido" is shown instead.
                        Tipo tipo = realm.where(Tipo.class).equalTo("id", registro.getTipo_sitio()).findFirst();
                        if(tipo != null){
                            valorDiv10.setText(tipo.getNombre());
                        }else{
                            valorDiv10.setText("Desconocido");
                        }
                        valorDiv10.setTextSize(14f);

                        labelDiv11.setVisibility(View.GONE);
                        valorDiv11.setVisibility(View.GONE);

                    }else{
                        labelDiv9.setVisibility(View.GONE);
                        valorDiv9.setVisibility(View.GONE);

                        labelDiv10.setVisibility(View.GONE);
                        valorDiv10.setVisibility(View.GONE);

                        labelDiv11.setVisibility(View.GONE);
                        valorDiv11.setVisibility(View.GONE);

                    }
                }else if (registro.getActividad_id().equals("2")) { // Muestreo
                    labelDiv8.setText("Fenología");
                    Fenologia fenologia = realm.where(Fenologia.class).equalTo("id", registro.getFenologia_id()).findFirst();
                    if(fenologia != null){
                        valorDiv8.setText(fenologia.getNombre());
                    }else{
                        valorDiv8.setText("Desconocida");
                    }
                    valorDiv8.setTextSize(14f);
                    labelDiv9.setText("Plantas pos.");
                    valorDiv9.setText(registro.getN_plantas_pos().toString());

                    labelDiv10.setText("Hojas pos.");
                    valorDiv10.setText(registro.getN_hojas_pos().toString());

                    labelDiv11.setText("% infes.");
                    // Four decimals in the default locale, e.g. 12.5 becomes "12.5000", or
                    // "12,5000" where a comma is the decimal mark.
                    valorDiv11.setText(String.format("%.4f", registro.getPor_infesta()));
                }

                // Botones del dialog
                ImageButton btnREnviar = (ImageButton) dialog.findViewById(R.id.btnReenviar);
                ImageButton btnEdit    = (ImageButton) dialog.findViewById(R.id.btnEdit);
                ImageButton btnEnviar  = (ImageButton) dialog.findViewById(R.id.btnEnviar);
                ImageButton btnCompletar  = (ImageButton) dialog.findViewById(R.id.btncompletar);
                Button btnCloseView    = (Button) dialog.findViewById(R.id.btncloseView);

                // Only the buttons matching the status are made visible: resend for sent, edit and
                // send for pending, complete for unfinished.
                if (registro.getStatus().equals("1")){
                    btnREnviar.setVisibility(View.VISIBLE);
                }else if (registro.getStatus().equals("2")){
                    btnEdit.setVisibility(View.VISIBLE);
                    btnEnviar.setVisibility(View.VISIBLE);
                }else if(registro.getStatus().equals("3")){
                    btnCompletar.setVisibility(View.VISIBLE);
                }



                if (registro.getStatus().equals("3")){
                    mMapView.setVisibility(View.GONE);
                }else{
                    // A MapView inside a dialog gets no lifecycle calls from an activity. So Maps
                    // is initialised here and onCreate and onResume are forwarded by hand before
                    // getMapAsync.
                    MapsInitializer.initialize(getActivity());
                    mMapView.onCreate(dialog.onSaveInstanceState());
                    mMapView.onResume();// needed to get the map to display immediately
                    mMapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // With gestures off and a hybrid view zoomed to 20, the map is a fixed
                            // preview of the spot. The marker is drawn from registro's own
                            // latitude and longitude.
                            gMap = googleMap;
                            gMap.getUiSettings().setAllGesturesEnabled(false);
                            gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            // Para obtener el valor máximo de un mapa utilizar gmap.getMaxZoomLevel()
                            // Crea la clase CameraPosition con el target (Latlng) y el zoom
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(positionRegistro).zoom(20).build();
                            gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition)); // Actualiza la posicion de la cámara
                            //  posiciona el marcador de la referencia
                            gMap.addMarker(new MarkerOptions().position(new LatLng(registro.getLatitud(), registro.getLongitud()))
                                    .title(registro.getId().toString())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador)));
                        }
                    });

                }

                // Opens FormActivity to finish an unfinished record. The field name and
                // coordinates come from Ubicacion when found. Otherwise they keep the defaults
                // "Campo no asignado" or "Campo Nuevo" with 1.0 and -1.0, sent as strings.
                btnCompletar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String campo       = "Campo no asignado";
                        Double lat = 1.0;
                        Double lon = -1.0;
                        if (registro.getCampo_id().equals("-1")){
                            campo = "Campo Nuevo";
                        }else{
                            Ubicacion ubicacion = realm.where(Ubicacion.class).equalTo("id",registro.getCampo_id()).findFirst();

                            if(ubicacion != null){
                                campo   = ubicacion.getCampo();
                                lat     = ubicacion.getLatitud();
                                lon     = ubicacion.getLongitud();
                            }
                        }

                        // The extras carry the field id, name and coordinates as strings, plus the
                        // record id so the form can load this Muestreo.
                        Intent intent      = new Intent(context.getApplicationContext(), FormActivity.class);
                        intent.putExtra("id",registro.getCampo_id());
                        intent.putExtra("campo",campo);
                        intent.putExtra("lat",String.valueOf(lat));
                        intent.putExtra("lon",String.valueOf(lon));
                        intent.putExtra("muestreo_id",registro.getId());
                        dialog.dismiss();
                        context.startActivity(intent);
                    }
                });

                // Llama la actividad Editar el registro
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String campo       = "Campo no asignado";
                        Double lat = 1.0;
                        Double lon = -1.0;
                        if (registro.getCampo_id().equals("-1")){
                            campo = "Campo Nuevo";
                        }else{
                            Ubicacion ubicacion = realm.where(Ubicacion.class).equalTo("id",registro.getCampo_id()).findFirst();

                            if(ubicacion != null){
                                campo   = ubicacion.getCampo();
                                lat     = ubicacion.getLatitud();
                                lon     = ubicacion.getLongitud();
                            }
                        }

                        Intent intent      = new Intent(context.getApplicationContext(), EditActivity.class);
                        intent.putExtra("id",registro.getCampo_id());
                        intent.putExtra("campo",campo);
                        intent.putExtra("lat",String.valueOf(lat));
                        intent.putExtra("lon",String.valueOf(lon));
                        intent.putExtra("muestreo_id",registro.getId());
                        dialog.dismiss();
                        context.startActivity(intent);
                    }
                });

                // Enviar el registro de muestreo seleccionado.
                btnEnviar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The query wraps the single record in RealmResults, so the same
                        // enviarFaltantes loop used by the menu can send it.
                        RealmResults<Muestreo> registrosFaltantes = realm.where(Muestreo.class)
                                .equalTo("id", registro.getId())
                                .findAll();
                        dialog.dismiss();
                        enviarFaltantes(registrosFaltantes);
                    }
                });

                // Reenviar el registro seleccionado
                btnREnviar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Resending goes through reenviarActividad rather than sendMuestreo.
                        reenviarReg(registro.getId());
                    }
                });

                // Cierra el dialog del muestreo seleccionado
                btnCloseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        return rootView;
    }

    /* Construye la interfaz de usuario */
    public void BuidUI(View rootView){
        tvNumUbicacion       = (TextView) rootView.findViewById(R.id.tvNumUbicacion);
        LabelInfoTotalRef    = (TextView) rootView.findViewById(R.id.LabelInfoTotalRef);
        f_ini                = (EditText) rootView.findViewById(R.id.f_ini);
        getf_fin             = (ImageButton) rootView.findViewById(R.id.getf_ini);
        lvRegistros          = (ListView) rootView.findViewById(R.id.lvRegistros);

        //  Imagenes
        Picasso.with(getActivity())
                .load(R.drawable.calendar)
                .resize(70, 70)
                .centerCrop()
                .into(getf_fin);
    }

    /**
     * Opens the date picker. On a choice, it stores the date as yyyy-MM-dd in fechaInicio, updates
     * the label and reloads the list.
     */
    private void showDatePickerDialogIni() {

        DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // DatePicker months are zero-based. Index 2 with day 5 becomes "-03-05" after the
                // year.
                month = month + 1;
                String mes = month < 10 ? "0" + month : Integer.toString(month);
                String dia = day < 10 ? "0" + day : Integer.toString(day);
                String selectedDate = year + "-" + mes + "-" + dia;
                // Must be set before getRegistrosDeHoy, which filters by fechaInicio.
                fechaInicio = selectedDate;

                f_ini.setText(Html.fromHtml(Util.obtenerLabelFecha(year,mes,dia)));
                getRegistrosDeHoy();
            }
        }).show(getActivity().getSupportFragmentManager(), "datePicker");

    }

    // Metodo que obtiene los numeros de registros faltantes
    public void getRegistrosFaltantes(){
        // Status "2" is pending. Only the count is shown, in tvNumUbicacion.
        RealmResults<Muestreo> registrosFaltantes = realm.where(Muestreo.class)
                .equalTo("status","2")
                .findAll();

        tvNumUbicacion.setText(""+registrosFaltantes.size());
    }

    public void getRegistrosDeHoy(){

        // Replaces the list field so later row taps index into these new results. The match is an
        // exact string comparison on fecha.
        registros = realm.where(Muestreo.class)
                .equalTo("fecha", fechaInicio)
                .findAll();

        LabelInfoTotalRef.setText("Hay un total de "+registros.size()+" registros capturados.");
        creaTabla(registros);
    }

    /**
     * A new adapter is built on every refresh. It also closes progressEnvio, so any reload after a
     * send hides the sending dialog.
     */
    public void creaTabla(List<Muestreo> registros){

        // Adapta la lista de registros a la tabla de muestreos con el adaptador
        adaptador = new RegistroAdapter(getActivity().getApplicationContext(), R.layout.list_muestreo,registros);
        lvRegistros.setAdapter(adaptador);
        progressEnvio.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_registros, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Enqueues one request per record without waiting, so replies can arrive in any order. Each
     * success marks its own record sent using the id echoed in the reply. The first reply or
     * failure to arrive dismisses progressEnvio, and onFailure shows an error toast.
     */
    public void enviarFaltantes(RealmResults<Muestreo> registrosFaltantes){
        enviado = 1;
        for (int i = 0; i < registrosFaltantes.size(); i++) {
            // Showing an already visible dialog again has no further effect, so one progress
            // dialog covers the whole batch.
            progressEnvio.show();
            muestreo_id = 0;
            muestreo = registrosFaltantes.get(i);

            // copyFromRealm gives an unmanaged object that Retrofit can serialize off the Realm
            // thread. Managed objects are bound to the thread that opened the Realm.
            Call<Notificacion> call = service.sendMuestreo(realm.copyFromRealm(muestreo));
            call.enqueue(new Callback<Notificacion>() {
                @Override
                public void onResponse(Call<Notificacion> call, Response<Notificacion> response) {
                    Notificacion respuesta = response.body();

                    // Any other status, or an error reply with no body, is a failed send.
                    if(respuesta != null && respuesta.getStatus().equals("1")){
                        // Retrofit delivers Android callbacks on the main thread, the same thread
                        // as this Realm, so writing here is allowed. The record is found by the
                        // phone-side id returned by the server, and its status is set to "1".
                        realm.beginTransaction();
                        Muestreo mueRealm = realm.where(Muestreo.class).equalTo("id", respuesta.getId_db_cel()).findFirst();
                        mueRealm.setStatus("1");
                        realm.copyToRealmOrUpdate(mueRealm);
                        realm.commitTransaction();

                        // The user may have left the screen while the request was in flight.
                        if (getActivity() == null) {
                            return;
                        }
                        // Refreshes the pending counter and the visible day so the row shows as
                        // sent. creaTabla also dismisses the dialog.
                        getRegistrosFaltantes();
                        getRegistrosDeHoy();
                        progressEnvio.dismiss();
                    }else{
                        // A null body or any status other than "1" goes through the same error
                        // path as a network failure, with a null throwable.
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<Notificacion> call, Throwable t) {
                    progressEnvio.dismiss();
                    // The catch swallows any exception raised while showing the toast, e.g. when
                    // getActivity() returns null after the fragment left the screen.
                    try {
                        Toast.makeText(getActivity(), "Error al enviar los registros.", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    // Reenviar registro seleccionado
    public void reenviarReg(Integer id){
        // Shown before the connectivity check and dismissed again in both branches.
        progressEnvio.show();
        Muestreo muestreo = realm.where(Muestreo.class).equalTo("id",id).findFirst();

        // The request is sent when either connectivity check reports true. A toast appears only
        // when both report false.
        if(!Util.isOnlineNet(getActivity().getApplicationContext()) && !Util.isOnlineNetM(getActivity().getApplicationContext())) {
            progressEnvio.dismiss();
            Toast.makeText(getActivity(), "Sin conexión a internet.", Toast.LENGTH_LONG).show();
        }else{

            Call<Notificacion> call = service.reenviarActividad(realm.copyFromRealm(muestreo));
            call.enqueue(new Callback<Notificacion>() {
                @Override
                public void onResponse(Call<Notificacion> call, Response<Notificacion> response) {
                    Notificacion respuesta = response.body();
                    // An empty body is treated as a failure, so the status checks below never see
                    // null.
                    if(respuesta == null){
                        onFailure(call, null);
                        return;
                    }
                    // The user may have left the screen while the request was in flight.
                    if (getActivity() == null) {
                        return;
                    }
                    // Refreshes first, so the list is current behind the result dialog.
                    getRegistrosFaltantes();
                    getRegistrosDeHoy();
                    progressEnvio.dismiss();

                    String titulo = "";
                    // Status "0" and "1" get their own titles. Any other status leaves the title
                    // empty but still shows the server message.
                    if(respuesta.getStatus().equals("0")){
                        titulo = "No se insertó el registro.";
                    }else if(respuesta.getStatus().equals("1")){
                        titulo = "Se insertó el registro.";
                    }

                    String msj = respuesta.getMsj();

                    new AlertDialog.Builder(getActivity())
                            .setTitle(titulo)
                            .setMessage(msj)
                            .setPositiveButton("Aceptar", null)
                            .show();
                }

                @Override
                public void onFailure(Call<Notificacion> call, Throwable t) {
                    progressEnvio.dismiss();
                    try {
                        Toast.makeText(getActivity(), "Error al enviar los registros.", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_reg_enviar:
                // Same rule as reenviarReg: sending goes ahead unless both connectivity checks
                // report false.
                if(!Util.isOnlineNet(getActivity().getApplicationContext()) && !Util.isOnlineNetM(getActivity().getApplicationContext())){
                    Toast.makeText(getActivity(), "Sin conexión a internet.", Toast.LENGTH_LONG).show();
                }else{
                    RealmResults<Muestreo> registrosFaltantes = realm.where(Muestreo.class)
                            .equalTo("status", "2")
                            .findAll();

                    // With nothing pending, a toast is shown instead of entering the send loop
                    // with an empty list.
                    if (registrosFaltantes.size() > 0) {
                        enviarFaltantes(registrosFaltantes);
                    }else{
                        Toast.makeText(getActivity(), "No faltan registros por enviar..", Toast.LENGTH_LONG).show();
                    }
                }
            return true;

            case R.id.menu_reg_reiniciar:
                RealmResults<Muestreo> registrosFaltantes = realm.where(Muestreo.class)
                                    .equalTo("status", "2")
                                    .findAll();

                    // Clearing history is refused while any record is still pending, so unsent
                    // records are never deleted.
                    if(registrosFaltantes.size() > 0){
                        new AlertDialog.Builder(context)
                            .setTitle("No se puede limpiar historial")
                            .setMessage("Cuenta con registros pendientes por enviar.")
                            .setPositiveButton("Ok", null)
                            .setIcon(getResources().getIdentifier("alerta", "drawable", context.getPackageName()))
                            .show();
                    }else{
                        new AlertDialog.Builder(context)
                            .setTitle("¿Limpiar historial?")
                            .setMessage("Los registros del móvil anteriores a 7 días serán eliminados, ¿Seguro que desea limpiar historial?")
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Historial de muestreos, antes de una semana
                                    final RealmResults<Muestreo> muestreos = realm.where(Muestreo.class)
                                            .beginGroup()
                                            .notEqualTo("fecha",Util.sumarRestarDiasFecha(0)).and()
                                            .notEqualTo("fecha",Util.sumarRestarDiasFecha(-1)).and()
                                            .notEqualTo("fecha",Util.sumarRestarDiasFecha(-2)).and()
                                            .notEqualTo("fecha",Util.sumarRestarDiasFecha(-3)).and()
                                            .notEqualTo("fecha",Util.sumarRestarDiasFecha(-4)).and()
                                            .notEqualTo("fecha",Util.sumarRestarDiasFecha(-5)).and()
                                            .notEqualTo("fecha",Util.sumarRestarDiasFecha(-6))
                                            .endGroup()
                                            .findAll();

                                    // executeTransaction commits the deletion as one unit, or
                                    // cancels it if the block throws.
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            muestreos.deleteAllFromRealm();
                                        }
                                    });

                                    // The counter and the list are reloaded so that deleted rows
                                    // no longer appear.
                                    getRegistrosFaltantes();
                                    getRegistrosDeHoy();
                                }
                            })
                            .setNegativeButton("Cancelar", null)
                            .setIcon(getResources().getIdentifier("regs", "drawable", context.getPackageName()))
                            .show();
                    }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clase DatePickerFragment
     */
    public static class DatePickerFragment extends DialogFragment{
        /**
         * The date callback is passed in through newInstance and is kept only in this field.
         */
        private DatePickerDialog.OnDateSetListener listener;

        /**
         * Creates the fragment and attaches the listener. show() must then be called with a
         * FragmentManager, as in showDatePickerDialogIni.
         */
        public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setListener(listener);
            return fragment;
        }

        public void setListener(DatePickerDialog.OnDateSetListener listener)
        {
            this.listener = listener;
        }

        /**
         * The picker always opens on the current day. The max date set below is this same moment,
         * so later days cannot be chosen.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Calendar calendar = Calendar.getInstance();
            int year   = calendar.get(Calendar.YEAR);
            int month  = calendar.get(Calendar.MONTH);
            int day    = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePicker = new DatePickerDialog(
                    getActivity(),
                    listener,
                    year, month, day
            );

            datePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis()); // Establecer fecha máxima que se puede selccionar como la actual.

            return datePicker;
        }
    }
}
