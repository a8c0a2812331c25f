/*
 * Captures one field record for the location passed in the intent extras: either an exploración
 * (actividad "1") or a muestreo (actividad "2") of 25 plants, each with five leaves.
 * onLocationChanged keeps the latest fix, its accuracy and its distance to that location in fields
 * that llenaRegistro copies into the record. Plants are entered in a dialog whose leaf spinners
 * fill the hojas array; saving a plant writes the whole Muestreo to Realm in one transaction and
 * recomputes its summaries. The general save checks accuracy, reference, site type and plant
 * count, stores the record, and then either posts a detached copy through the Retrofit service or
 * returns to MainActivity with a local-save result. The fields muestreo, punto, planta, n_plantas
 * and n_hojas carry progress between the dialog and the main form.
 */
package ixvilor.movil.simsorgonacional.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ixvilor.movil.simsorgonacional.API.API;
import ixvilor.movil.simsorgonacional.API.APIServices.IxvilorService;
import ixvilor.movil.simsorgonacional.Adapters.EstimacionesSpinner;
import ixvilor.movil.simsorgonacional.Adapters.FenologiasSpinner;
import ixvilor.movil.simsorgonacional.Adapters.RowAdapter;
import ixvilor.movil.simsorgonacional.Adapters.TipoSpinner;
import ixvilor.movil.simsorgonacional.Models.Estimacion;
import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.Models.Hoja;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Notificacion;
import ixvilor.movil.simsorgonacional.Models.Planta;
import ixvilor.movil.simsorgonacional.Models.Punto;
import ixvilor.movil.simsorgonacional.Models.Row;
import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.R;
import ixvilor.movil.simsorgonacional.Util.Util;

/**
 * Captura de una exploración o un muestreo nuevo, o de un muestreo sin terminar (status "3") que
 * se continúa. Cada planta capturada guarda el registro como sin terminar; Guardar lo deja
 * pendiente (status "2") y, con red, lo envía.
 */
public class FormActivity extends AppCompatActivity implements LocationListener {

    private TextView tvCampo;
    private TextView tvDistancia;
    private TextView tvPosLon;
    private TextView tvPosLlat;
    private TextView tvPosAcc;

    private TextView lblFeno;
    private Spinner spFenologia;
    /**
     * Read from the extras. It stays null when the activity starts without extras, so the
     * continuation branch in onCreate is only reached when a bundle arrived.
     */
    private Integer muestreo_id;

    /*********************************************************************************/
    /**
     * Null until the first plant or the final save stores the record; after that it is the
     * instance Realm keeps.
     */
    private Muestreo muestreo;
    /**
     * As in HomeFragment, it starts high until the first fix arrives, so saving without a fix is
     * refused like saving with a poor one.
     */
    private double accuracyNetwork = 999.99;

    private TextView lblResultado;
    private Spinner spResultado;

    private TextView lblTipoSitio;
    private Spinner spTipoSitio;

    private TextView lblRefe;
    private EditText etReferencia;

    private Spinner spActividad;

    private ListView lvMuestreo;
    /**
     * Rebuilt from scratch by generaTabla after each stored plant, so it always mirrors the Realm
     * record rather than being updated row by row.
     */
    private RowAdapter adapaRow;
    private List<Row> renglones;

    private View DivTotales;
    private TextView tvPorInfes;

    /**
     * btnGuardar and btnAgregarPlanta come from the main layout once. btnGuardaPlanta and
     * btnEditarPlanta are reassigned by BuidUIDialog each time a capture dialog is inflated.
     */
    private Button btnGuardar, btnAgregarPlanta, btnGuardaPlanta, btnEditarPlanta;
    private IxvilorService service;

    private View DivEmcabezado;

    private Toolbar myToolbar;

    private SharedPreferences prefs;

    /**
     * imei and user_id are read from preferences in onCreate. accuracy is the two-decimal text of
     * the last fix and stays null until one arrives; llenaRegistro stores it as is.
     */
    private String imei;
    private String user_id;
    private String accuracy;
    private String ubicacion_name, ubicacion_id;

    private AlertDialog alertDialog;

    private Realm realm;

    /**
     * Read from the same resource arrays the spinner adapters use, so a spinner position indexes
     * the matching text in the listeners.
     */
    private String[] actividades;
    private String[] resultados;
    /**
     * These defaults stand until the spinner listeners replace them. tipo_id starts empty so the
     * site type check can refuse a save with none chosen.
     */
    private String actividad_id = "1";
    private String resultado_id = "1";
    private String tipo_id = "";
    /**
     * The five leaves of the plant being captured, recreated each time the dialog opens. Index n
     * is leaf n+1, and spinnerFunc writes into it by that index.
     */
    private Hoja[] hojas;
    private TextView[] tvH;
    private TextView tvTo;
    /**
     * Estimado per leaf, used only for the running total in the dialog. A leaf whose spinner has
     * not reported a selection counts as 0.
     */
    private int[] estH;
    private Spinner[] spH;
    private ImageView ivCloseDialog;
    /**
     * Live query results shown by the adapters. The fenología and tipo listeners index them by
     * spinner position, and onCreate uses fenologias to find the stored fenología's position.
     */
    RealmResults<Fenologia> fenologias;
    RealmResults<Tipo> tipos;

    // TextView dialog
    private TextView tvTitlePosicion;
    //total de puntos de muestreo
    private Integer n_plantas = 0;
    /**
     * Copied from muestreo.getN_hojas() after obtenerResumen. Together with Util.obtenerNextPlant
     * it decides which point and plant come next.
     */
    private Integer n_hojas = 0;
    private double ubicacion_latitud, ubicacion_longitud;
    //punto y planta que siguen
    private Integer punto = 1;
    private Integer planta = 1;
    private ConstraintLayout DivLblPlanta;
    private ConstraintLayout DivLblPuntos;
    private TextView tvPunto, tvPlanta;

    //Location
    LocationManager locationManager;
    /**
     * Both stay 0.0 until the first fix. Every stored plant and the record itself take their
     * position from these two fields at save time.
     */
    private double latitudeNetwork, longitudeNetwork;
    /**
     * Distance in metres from the current fix to the location's coordinates, as returned by
     * Location.distanceTo.
     */
    double distance;
    /********************************************************************************/

    private String fenologia_id;

    /**
     * Shown during the general save and dismissed just before each navigation back to
     * MainActivity.
     */
    private ProgressDialog progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        BuidUI();

        //Iniciamos Base de datos
        Realm.init(this);
        // Opened before addItemsOnSpinner and before the continuation lookup, because both of them
        // query it. The same instance serves every transaction in this activity.
        realm = Realm.getDefaultInstance();
        prefs = this.getSharedPreferences("Preferences", MODE_PRIVATE);
        user_id = Util.getNameUserIDPrefs(prefs);
        imei = Util.getImeiPrefs(prefs);
        // Created once and reused for the single sendMuestreo call made by the general save.
        service = API.getApi().create(IxvilorService.class);

        //iniciando loading dialog de insertar registros
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.msj_tit_insert);
        progress.setMessage(getResources().getString(R.string.msj_insert));
        // Cannot be cancelled, so the user cannot return to the form while a request or navigation
        // is still pending.
        progress.setCancelable(false);

        //cargando spinners (fenología, resultado, actividad y tipo de sitio)
        addItemsOnSpinner();

        //Recibimos parametros y mostramos información
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Callers put muestreo_id as an Integer; 0 means a new record.
            muestreo_id = bundle.getInt("muestreo_id");
            ubicacion_id = bundle.getString("id");
            ubicacion_name = bundle.getString("campo");
            // Double.valueOf throws when the extra is missing or is not a number, so callers must
            // pass both coordinates as numeric strings.
            ubicacion_latitud = Double.valueOf(bundle.getString("lat"));
            ubicacion_longitud = Double.valueOf(bundle.getString("lon"));

            myToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);
            // getSupportActionBar only returns the toolbar after setSupportActionBar has been
            // called.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Captura");

            tvCampo.setText(ubicacion_name);

            /*********** Continúa un muestreo sin terminar ***********************/
            if (muestreo_id != 0) {
                // Returns a managed Realm object, so any later change to muestreo has to happen
                // inside a transaction.
                muestreo = realm.where(Muestreo.class).equalTo("id", muestreo_id).findFirst();
                // actividad_id is set directly because the actividad listener is only attached
                // further down. Index 1 of the actividades array is taken to be the muestreo
                // entry.
                actividad_id = "2";
                spActividad.setSelection(1);
                spActividad.setEnabled(false);
                n_plantas = muestreo.getN_plantas();
                n_hojas = muestreo.getN_hojas();
                // Selector 1 yields the next point and selector 2 the next plant, both derived
                // from the leaves already stored.
                punto = Util.obtenerNextPlant(n_hojas, 1);
                planta = Util.obtenerNextPlant(n_hojas, 2);
                muestraResumen();
                // Maps the stored fenología id back to its position in the fenologias results, so
                // the spinner shows the saved value.
                spFenologia.setSelection(Util.obtenerIfenologias(fenologias, muestreo.getFenologia_id()));
            }
            tvPunto.setText(String.valueOf(punto));
            tvPlanta.setText(String.valueOf(planta));
            // Needs ubicacion_id from the extras, since HabilitaForm calls equals on it.
            HabilitaForm();
        } else {
            // Without extras none of the location fields are set, and the form keeps its layout
            // defaults.
            Toast.makeText(this, "Bundle vacio", Toast.LENGTH_SHORT).show();
        }

        // Inicia la variable locatiomManager para obtener los datos en tiempo real.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asks for fine location only when neither fine nor coarse is granted. The answer arrives
        // later, after the update request below has already been made.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        // With a minimum time of 0 ms and a minimum distance of 0 m, every GPS fix reaches
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);


        //Seleccionar fenologia
        spFenologia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Until this listener reports a selection, fenologia_id stays null, and llenaRegistro
            // stores that value for a muestreo.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Fenologia fenologia = fenologias.get(position);
                fenologia_id = fenologia.getId();
                Toast.makeText(FormActivity.this, "Fenología: " + fenologia.getNombre(), Toast.LENGTH_SHORT).show();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Seleccionar tipos
        spTipoSitio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // tipo_id only changes here, so the site type check in the general save passes
                // once any tipo has been reported.
                Tipo tipo = tipos.get(position);
                tipo_id = tipo.getId();
                Toast.makeText(FormActivity.this, "Tipo sitio: " + tipo.getNombre(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Seleccionar resultado
        spResultado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compares the displayed text. Any text other than the two known values leaves
                // resultado_id as it was.
                String resultado = resultados[position];
                if (resultado.equals("POSITIVO")) {
                    resultado_id = "1";
                } else if (resultado.equals("NEGATIVO")) {
                    resultado_id = "2";
                }
                Toast.makeText(FormActivity.this, "Resultado: " + resultados[position], Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spActividad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-runs HabilitaForm so the visible fields match the newly chosen activity.
                String actividad = actividades[position];
                if (actividad.equals("EXPLORACIÓN")) {
                    actividad_id = "1";
                } else if (actividad.equals("MUESTREO")) {
                    actividad_id = "2";
                }
                Toast.makeText(FormActivity.this, "Actividad: " + actividades[position], Toast.LENGTH_SHORT).show();
                HabilitaForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        //Captura de planta
        btnAgregarPlanta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The plant count is checked before any dialog is built, so a full muestreo of 25
                // plants never opens another capture dialog.
                if (n_plantas >= 25) {
                    Toast.makeText(FormActivity.this, "Muestreo completo, ya se capturaron las 25 plantas.", Toast.LENGTH_LONG).show();
                    return;
                }

                // New arrays for each dialog, so the leaves of an earlier plant, now held by
                // Realm, are never edited again from here.
                estH = new int[5];
                hojas = new Hoja[]{new Hoja(), new Hoja(), new Hoja(), new Hoja(), new Hoja()};

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FormActivity.this);

                View Vista = getLayoutInflater().inflate(R.layout.dialog_form, null);
                // Must run before the spinners, title and buttons below are used, because it
                // assigns those fields from the new view.
                BuidUIDialog(Vista);

                alertDialogBuilder.setView(Vista);
                alertDialog = alertDialogBuilder
                        .setCancelable(false)
                        .create();

                // All five leaf spinners share these results, but each spinner gets its own
                // adapter.
                RealmResults<Estimacion> estimaciones = realm.where(Estimacion.class).findAll();

                for (Spinner sp : spH) {
                    sp.setAdapter(new EstimacionesSpinner(FormActivity.this, R.layout.list_spinnerestimacion, estimaciones));
                }

                tvTitlePosicion.setText("Punto " + punto + " / Planta " + planta);

                // In capture mode only btnGuardaPlanta is offered.
                btnEditarPlanta.setVisibility(View.GONE);

                // Attaches the leaf listeners. It has to follow BuidUIDialog and the creation of
                // estH and hojas, because the listeners write into those arrays.
                spinnerFunc();

                ivCloseDialog.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Closing discards the leaves chosen in this dialog. Nothing is written to
                        // Realm and the counters stay as they were.
                        alertDialog.dismiss();
                    }
                });

                btnGuardaPlanta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One timestamp is shared by the leaves, the Punto, the Planta and the
                        // record, so all levels touched by this save carry the same time.
                        String fecha = Util.getFechaHoraSimpre();
                        RealmList<Hoja> lista = new RealmList<>();
                        for (Hoja hoja : hojas) {
                            hoja.setCreated(fecha);
                            hoja.setModified(fecha);
                            lista.add(hoja);
                        }

                        // The transaction opens before llenaRegistro because that method may
                        // create the record and always writes fields on it.
                        realm.beginTransaction();
                        // Each stored plant also refreshes the record's position, accuracy,
                        // distance and fenología to the current values.
                        llenaRegistro("3");

                        // A new Punto every 5 plants: point n sits at index n-1.
                        if (muestreo.getPuntos().size() < punto) {
                            // Example: with punto 2 and only one Punto in the list, size 1 is less
                            // than 2, so a Punto numbered 2 is appended and then read at index 1.
                            muestreo.getPuntos().add(new Punto(punto, 0.0, new RealmList<Planta>(), fecha, fecha));
                        }
                        Punto pun = muestreo.getPuntos().get(punto - 1);
                        // The plant starts with a sum of 0 and is placed at the current fix.
                        // obtenerSumEstimado computes its real sum below.
                        pun.getPlantas().add(new Planta(planta, 0, lista, latitudeNetwork, longitudeNetwork, fecha, fecha));
                        pun.setModified(fecha);
                        // n_plantas is kept in the field as well as in the record, because the
                        // 25-plant checks read the field.
                        n_plantas = n_plantas + 1;
                        muestreo.setN_puntos(muestreo.getPuntos().size());
                        muestreo.setN_plantas(n_plantas);

                        // From the plant up to the muestreo, so each level reads the level below.
                        pun.getPlantas().get(pun.getPlantas().size() - 1).obtenerSumEstimado();
                        pun.obtenerPromInfestacion();
                        muestreo.obtenerPorceInfestacion();
                        muestreo.obtenerResumen();
                        n_hojas = muestreo.getN_hojas();

                        // On the first plant this turns the unmanaged record into a managed one.
                        // Reassigning keeps muestreo pointing at Realm's instance for later
                        // transactions.
                        muestreo = realm.copyToRealmOrUpdate(muestreo);
                        realm.commitTransaction();

                        Toast.makeText(FormActivity.this, "Se guardó el punto " + punto + " / planta " + planta, Toast.LENGTH_SHORT).show();

                        // Once a plant is stored the record stays a muestreo.
                        spActividad.setEnabled(false);
                        // Computed from n_hojas as updated by obtenerResumen, so the labels show
                        // the position the next dialog will use.
                        punto = Util.obtenerNextPlant(n_hojas, 1);
                        planta = Util.obtenerNextPlant(n_hojas, 2);
                        tvPunto.setText(String.valueOf(punto));
                        tvPlanta.setText(String.valueOf(planta));
                        // Runs after the commit, so the table and percentage read the stored
                        // record.
                        muestraResumen();
                        alertDialog.dismiss();
                    }
                });

                // show it
                alertDialog.show();
            }
        });

        //Botón de guardado general
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the soft keyboard, which may still be open from the reference field,
                // before any message or dialog appears.
                EditActivity.hideKeyboard(FormActivity.this);
                // Example: a fix with 12.3 m accuracy passes; 15.01 m, or the starting 999.99
                // before any fix, is refused.
                if (accuracyNetwork > 15) {
                    Toast.makeText(FormActivity.this, "Esperando menor precisión.", Toast.LENGTH_LONG).show();
                } else if (actividad_id.equals("1") && ubicacion_id.equals("-1") && etReferencia.getText().toString().equals("")) {
                    Toast.makeText(FormActivity.this, "La referencia no debe ir vacia.", Toast.LENGTH_LONG).show();
                } else if (actividad_id.equals("1") && ubicacion_id.equals("-1") && tipo_id.equals("")) {
                    Toast.makeText(FormActivity.this, "Se debe seleccionar un tipo de sitio.", Toast.LENGTH_LONG).show();
                } else if (!(actividad_id.equals("1")) && !(actividad_id.equals("2") && n_plantas.equals(25))) {
                    Toast.makeText(FormActivity.this, "Muestreo incompleto, lleva capturado " + String.valueOf(n_plantas) + " de 25 plantas necesarias.", Toast.LENGTH_LONG).show();
                } else {
                    // Shown before the local write, and it stays up until the navigation back to
                    // MainActivity.
                    showLoadingDialog();

                    realm.beginTransaction();   // inicia guardado local del muestreo
                    llenaRegistro("2");
                    // For an exploración this is where the record is first created and stored,
                    // because llenaRegistro just made it.
                    muestreo = realm.copyToRealmOrUpdate(muestreo);
                    // Retrofit serializes on a background thread, so the request gets a detached
                    // copy.
                    final Muestreo tem_muestreo = realm.copyFromRealm(muestreo);
                    realm.commitTransaction();

                    // Either connectivity check is enough to offer the online insert. Otherwise
                    // the record is only kept locally.
                    if (Util.isOnlineNet(FormActivity.this) || Util.isOnlineNetM(FormActivity.this)) {
                        new android.support.v7.app.AlertDialog.Builder(FormActivity.this)
                                .setTitle("¡Atención!")
                                .setCancelable(false)
                                .setMessage(Html.fromHtml("¿Desea insertar el registro en linea?."))
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Retrofit runs the request in the background and, on
                                        // Android, delivers these callbacks on the main thread,
                                        // where the Realm instance was opened.
                                        service.sendMuestreo(tem_muestreo).enqueue(new Callback<Notificacion>() {
                                            @Override
                                            public void onResponse(Call<Notificacion> call, Response<Notificacion> response) {
                                                Notificacion notificacion = response.body();
                                                Intent intent = new Intent(FormActivity.this, MainActivity.class);
                                                // MainActivity receives extra1 as the status, extra2
                                                // as the local-save text and extra3 as the server
                                                // message.
                                                intent.putExtra("extra1", notificacion.getStatus());
                                                intent.putExtra("extra3", notificacion.getMsj());
                                                // Only status "1" marks the stored record as sent.
                                                // Any other status leaves it at "2" locally.
                                                if (notificacion.getStatus().equals("1")) {
                                                    realm.beginTransaction();
                                                    muestreo.setStatus("1");
                                                    realm.copyToRealmOrUpdate(muestreo);
                                                    realm.commitTransaction();
                                                    intent.putExtra("extra2", "Guardado local e insertado línea.");
                                                } else if (notificacion.getStatus().equals("0")) {
                                                    intent.putExtra("extra2", "Guardado local.");
                                                }
                                                // Clearing the task means MainActivity starts fresh,
                                                // and back does not return to this form.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                dismissLoadingDialog();
                                                FormActivity.this.startActivity(intent);
                                            }

                                            @Override
                                            public void onFailure(Call<Notificacion> call, Throwable t) {
                                                // On failure the record stays stored with status
                                                // "2", and MainActivity is told that only the local
                                                // save happened.
                                                Intent intent = new Intent(FormActivity.this, MainActivity.class);
                                                intent.putExtra("extra1", "0");
                                                intent.putExtra("extra3", "Error al enviar insertar en linea");
                                                intent.putExtra("extra2", "Guardado local.");
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                dismissLoadingDialog();
                                                FormActivity.this.startActivity(intent);
                                            }
                                        });

                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Declining keeps the record stored with status "2",
                                        // exactly as when there is no connection.
                                        vaGuardadoLocal();
                                    }
                                })
                                .setIcon(getResources().getIdentifier("alerta", "drawable", getPackageName()))
                                .show();

                    } else {
                        vaGuardadoLocal();
                    }
                }
            }
        });

    }

    /**
     * Creates the record the first time (id from Util.getNetxID()) and fills it with what is known
     * now. Must run inside a transaction.
     */
    private void llenaRegistro(String status) {
        String fecha = Util.getFechaHoraSimpre();
        // The record is created only on the first call; later calls overwrite the fields of the
        // existing instance.
        if (muestreo == null) {
            muestreo = new Muestreo();
            muestreo.setId(Util.getNetxID());
            muestreo.setPuntos(new RealmList<Punto>());
            muestreo.setCreated(fecha);
        }
        // Only the date goes into fecha, while created and modified carry the full date and time
        // from getFechaHoraSimpre.
        muestreo.setFecha(Util.getFechaSimpre());
        muestreo.setCampo_id(ubicacion_id);
        muestreo.setLatitud(latitudeNetwork);
        muestreo.setLongitud(longitudeNetwork);
        muestreo.setAccuracy(accuracy);
        // Formatted with two decimals using the default locale, from the distance of the last fix
        // (0.0 if none has arrived yet).
        muestreo.setDistancia_qr(String.format("%.2f", distance));
        muestreo.setUser_id(user_id);
        muestreo.setImei(imei);
        muestreo.setActividad_id(actividad_id);
        // Only the fields of the chosen activity are written. For example, a muestreo never sets
        // resultado, referencia or tipo_sitio here.
        if (actividad_id.equals("1")) {
            muestreo.setResultado_id(resultado_id);
            muestreo.setReferencia(etReferencia.getText().toString());
            // A registered location stores site type "0" instead of the spinner's choice.
            muestreo.setTipo_sitio(ubicacion_id.equals("-1") ? tipo_id : "0");
        } else if (actividad_id.equals("2")) {
            muestreo.setFenologia_id(fenologia_id);
        }
        muestreo.setModified(fecha);
        muestreo.setStatus(status);
    }

    //Regresa a MainActivity con el resultado del guardado local
    private void vaGuardadoLocal() {
        Intent intent = new Intent(FormActivity.this, MainActivity.class);
        // extra1 "1" reports a successful local save, in the same extras layout the online path
        // uses.
        intent.putExtra("extra1", "1");
        intent.putExtra("extra3", "Actividad guardada correctamente");
        intent.putExtra("extra2", "Guardado local.");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dismissLoadingDialog();
        FormActivity.this.startActivity(intent);
    }

    //Muestra % de infestación y la tabla de plantas
    private void muestraResumen() {
        // Example: a por_infesta of 0 prints "0.00" in the negativo colour; any value above 0 uses
        // the positivo colour.
        tvPorInfes.setText(String.format("%1.2f", muestreo.getPor_infesta()));
        if (muestreo.getPor_infesta() > 0) {
            tvPorInfes.setTextColor(getResources().getColor(R.color.positivo));
        } else {
            tvPorInfes.setTextColor(getResources().getColor(R.color.negativo));
        }
        generaTabla();
    }

    /**
     * Shows the fields for the current actividad_id. Reference and site type appear only for an
     * exploración at location "-1".
     */
    public void HabilitaForm() {
        // Both branches set the same group of views, so switching between activities never leaves
        // views from the other branch visible. An id other than "1" or "2" changes nothing.
        if (actividad_id.equals("1")) {
            if (ubicacion_id.equals("-1")) {
                lblRefe.setVisibility(View.VISIBLE);
                etReferencia.setVisibility(View.VISIBLE);
                lblTipoSitio.setVisibility(View.VISIBLE);
                spTipoSitio.setVisibility(View.VISIBLE);
            } else {
                lblRefe.setVisibility(View.GONE);
                etReferencia.setVisibility(View.GONE);
                lblTipoSitio.setVisibility(View.GONE);
                spTipoSitio.setVisibility(View.GONE);
            }
            lblResultado.setVisibility(View.VISIBLE);
            spResultado.setVisibility(View.VISIBLE);
            lblFeno.setVisibility(View.GONE);
            spFenologia.setVisibility(View.GONE);
            DivLblPuntos.setVisibility(View.GONE);
            DivLblPlanta.setVisibility(View.GONE);
            btnAgregarPlanta.setVisibility(View.GONE);
            lvMuestreo.setVisibility(View.GONE);
            DivEmcabezado.setVisibility(View.GONE);
            DivTotales.setVisibility(View.GONE);

        } else if (actividad_id.equals("2")) {
            lblRefe.setVisibility(View.GONE);
            etReferencia.setVisibility(View.GONE);
            lblResultado.setVisibility(View.GONE);
            spResultado.setVisibility(View.GONE);
            lblTipoSitio.setVisibility(View.GONE);
            spTipoSitio.setVisibility(View.GONE);
            lblFeno.setVisibility(View.VISIBLE);
            spFenologia.setVisibility(View.VISIBLE);
            DivLblPuntos.setVisibility(View.VISIBLE);
            DivLblPlanta.setVisibility(View.VISIBLE);
            btnAgregarPlanta.setVisibility(View.VISIBLE);
            lvMuestreo.setVisibility(View.VISIBLE);
            DivEmcabezado.setVisibility(View.VISIBLE);
            DivTotales.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Must run after setContentView, or every findViewById returns null.
     */
    public void BuidUI() {
        tvCampo = (TextView) findViewById(R.id.tvCampo);
        tvDistancia = (TextView) findViewById(R.id.tvDistancia);
        tvPosLon = (TextView) findViewById(R.id.tvPosLon);
        tvPosLlat = (TextView) findViewById(R.id.tvPosLlat);
        tvPosAcc = (TextView) findViewById(R.id.tvPosAcc);

        lblResultado = (TextView) findViewById(R.id.lblResultado);
        spResultado = (Spinner) findViewById(R.id.spResultado);

        lblTipoSitio = (TextView) findViewById(R.id.lblTipoSitio);
        spTipoSitio = (Spinner) findViewById(R.id.spTipoSitio);

        lblFeno = (TextView) findViewById(R.id.lblFeno);
        spFenologia = (Spinner) findViewById(R.id.spFeno);

        lblRefe = (TextView) findViewById(R.id.lblRefe);
        etReferencia = (EditText) findViewById(R.id.etReferencia);
        spActividad = (Spinner) findViewById(R.id.spActividad);

        DivLblPuntos = (ConstraintLayout) findViewById(R.id.DivLblPuntos);
        DivLblPlanta = (ConstraintLayout) findViewById(R.id.DivLblPlanta);
        tvPunto = (TextView) findViewById(R.id.tvPunto);
        tvPlanta = (TextView) findViewById(R.id.tvPlanta);
        btnAgregarPlanta = (Button) findViewById(R.id.btnAgregarPlanta);

        lvMuestreo = (ListView) findViewById(R.id.lvMuestreo);

        // Looked up as plain Views because only their visibility is changed.
        DivEmcabezado = findViewById(R.id.DivEmcabezado);
        DivTotales = findViewById(R.id.DivTotales);

        tvPorInfes = (TextView) findViewById(R.id.tvPorInfes);
        btnGuardar = (Button) findViewById(R.id.btnGuardar);
    }

    /**
     * Runs for each dialog, so the H spinners, labels and buttons always point at the dialog
     * currently being built.
     */
    public void BuidUIDialog(View Vista) {
        // The order of each array matches the leaf number, so index n in spH, tvH, estH and hojas
        // refers to the same leaf.
        spH = new Spinner[]{(Spinner) Vista.findViewById(R.id.spH1), (Spinner) Vista.findViewById(R.id.spH2),
                (Spinner) Vista.findViewById(R.id.spH3), (Spinner) Vista.findViewById(R.id.spH4),
                (Spinner) Vista.findViewById(R.id.spH5)};
        tvH = new TextView[]{(TextView) Vista.findViewById(R.id.tvEstH1), (TextView) Vista.findViewById(R.id.tvEstH2),
                (TextView) Vista.findViewById(R.id.tvEstH3), (TextView) Vista.findViewById(R.id.tvEstH4),
                (TextView) Vista.findViewById(R.id.tvEstH5)};
        tvTo = (TextView) Vista.findViewById(R.id.tvEstTotal);
        ivCloseDialog = (ImageView) Vista.findViewById(R.id.ivCloseDialog);
        btnGuardaPlanta = (Button) Vista.findViewById(R.id.btnGuardaPlanta);
        btnEditarPlanta = (Button) Vista.findViewById(R.id.btnEditarPlanta);
        tvTitlePosicion = (TextView) Vista.findViewById(R.id.tvTitlePosicion);
    }

    private void addItemsOnSpinner() {
        // Each string array is read once for the listeners and once more by its adapter, so both
        // use the same order.
        actividades = getResources().getStringArray(R.array.actividades);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.actividades, R.layout.my_spinner);
        spActividad.setAdapter(adapter);
        resultados = getResources().getStringArray(R.array.resultados);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.resultados, R.layout.my_spinner);
        spResultado.setAdapter(adapter1);
        // Needs the Realm instance opened in onCreate before this call. Both queries return live
        // results that the adapters display.
        fenologias = realm.where(Fenologia.class).findAll();
        spFenologia.setAdapter(new FenologiasSpinner(this, R.layout.list_spinnerfenologia, fenologias));
        tipos = realm.where(Tipo.class).findAll();
        spTipoSitio.setAdapter(new TipoSpinner(this, R.layout.list_spinnerfenologia, tipos));
    }

    /**
     * Builds one row per plant that has hojas, in point then plant order, and scrolls to the last.
     */
    public void generaTabla() {

        // Starts a new list on each call instead of appending, so a repeated call does not
        // duplicate rows.
        renglones = new ArrayList<>();
        RealmList<Punto> puntos = muestreo.getPuntos();
        for (int i = 0; i < puntos.size(); i++) {
            Punto punto = puntos.get(i);

            RealmList<Planta> plantas = punto.getPlantas();
            for (int j = 0; j < plantas.size(); j++) {
                Planta planta = plantas.get(j);

                // Plants without leaves are left out of the table.
                if (planta.getHojas().size() > 0)
                    renglones.add(new Row(punto.getNum_punto(), planta.getNum_planta(), planta.getSum_estimado()));
            }
        }

        adapaRow = new RowAdapter(this, R.layout.list_rows, renglones);
        lvMuestreo.setAdapter(adapaRow);
        // Scrolls to the newest row, which is the last plant stored.
        lvMuestreo.setSelection(adapaRow.getCount() - 1);
    }

    /**
     * The Estimacion comes from the adapter by position, so a selection reported without a row
     * view (view null) still fills the leaf.
     */
    public void spinnerFunc() {
        for (int i = 0; i < spH.length; i++) {
            // A final copy of the loop index is needed so each anonymous listener keeps its own
            // leaf index.
            final int n = i;
            spH[n].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Estimacion estimacion = (Estimacion) parent.getItemAtPosition(position);
                    estH[n] = estimacion.getEstimado();
                    hojas[n].setNum_hoja(n + 1);
                    hojas[n].setEstimacion_id(estimacion.getId());
                    hojas[n].setEstimacion((double) estH[n]);
                    // The total is recomputed over all five leaves on every selection. Example:
                    // estimados 1, 0, 2, 0, 0 give 3.
                    int estTo = 0;
                    for (int est : estH) estTo += est;

                    tvH[n].setText(String.valueOf(estH[n]));
                    tvTo.setText(String.valueOf(estTo));
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Shows the fix, its accuracy and its distance to the location; the distance is what the
     * record keeps as distancia_qr.
     */
    @Override
    public void onLocationChanged(Location location) {
        longitudeNetwork = location.getLongitude();
        latitudeNetwork = location.getLatitude();
        // Location.getAccuracy is in metres. The general save compares this value against 15.
        accuracyNetwork = location.getAccuracy();
        accuracy = String.format("%.2f", accuracyNetwork);
        // A Location built from the coordinates in the extras, used only as the target of
        // distanceTo.
        Location ubicacion = new Location("ubicacion");
        ubicacion.setLatitude(ubicacion_latitud);
        ubicacion.setLongitude(ubicacion_longitud);
        distance = location.distanceTo(ubicacion);

        tvPosLon.setText("" + String.format("%.6f", longitudeNetwork));
        tvPosLlat.setText("" + String.format("%.6f", latitudeNetwork));
        tvPosAcc.setText(accuracy);
        tvDistancia.setText(String.format("%.2f", distance));
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        Toast.makeText(this, "GPS activo.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProviderDisabled(String s) {
        Toast.makeText(this, "GPS inactivo.", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Removes this activity as a listener so fixes stop arriving after it is destroyed.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    //Muestra loading de insertando registros
    public void showLoadingDialog() {

        progress.show();
    }

    //Oculta loading de insertando registros
    public void dismissLoadingDialog() {

        progress.dismiss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        preguntaSalir();
        // The exit decision is left to preguntaSalir's dialog, so no default up navigation happens
        // here.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the default back action doesn't run alongside the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            preguntaSalir();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Always asks: plants already captured stay stored as an unfinished record.
     */
    private void preguntaSalir() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("¡Atención!")
                .setCancelable(false)
                .setMessage(Html.fromHtml("¿Desea salir de la captura del registro?."))
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears the task on exit, so back from MainActivity cannot reopen this
                        // form.
                        Intent intent = new Intent(FormActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        FormActivity.this.startActivity(intent);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .setIcon(getResources().getIdentifier("alerta", "drawable", getPackageName()))
                .show();
    }
}
