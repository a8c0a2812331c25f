/*
 * Loads one stored sampling record from Realm, using the key passed in the launching intent, and
 * lets the user edit it according to its activity code. Code "1" edits reference, site type and
 * result. Code "2" lists the record's plants and opens a dialog that rewrites one plant's five
 * leaf estimates. Plant edits are written to Realm at once, and the plant, point and record totals
 * are recalculated. The general save button checks the form, writes the remaining fields, and then
 * either sends a detached copy to the web service or keeps the change local. Spinner listeners
 * keep actividad_id, resultado_id, tipo_id and fenologia_id in step with the selections, and every
 * exit path reopens MainActivity in a cleared task.
 */
package ixvilor.movil.simsorgonacional.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
 * Screen state lives in fields shared by the listeners created in onCreate and by the helper
 * methods. The dialog view fields and the scratch leaf values are reassigned each time a plant
 * dialog opens.
 */
public class EditActivity extends AppCompatActivity {


    private TextView tvNombre;
    private TextView tvCampo;
    private TextView tvGeopos;
    private TextView tvDistancia;
    private TextView tvPosLon;
    private TextView tvPosLlat;
    private TextView tvPosAcc;


    private TextView lblFeno;
    private Spinner spFenologia;
    /**
     * Realm key of the record being edited, read as an int extra; onCreate looks up the Muestreo
     * with this id.
     */
    private Integer muestreo_id;


    /*********************************************************************************/
    private Muestreo muestreo;
    /**
     * Read only by the general save button, which refuses to save while this value is above 15.
     */
    private double accuracyNetwork;


    private TextView lblResultado;
    private Spinner spResultado;

    private TextView lblTipoSitio;
    private Spinner spTipoSitio;

    private TextView lblRefe;
    private EditText etReferencia;

    private Spinner spActividad;

    private ListView lvMuestreo;
    private RowAdapter adapaRow;
    /**
     * Rows backing lvMuestreo, rebuilt by generaTabla; the plant click handler reads the point and
     * plant numbers from the row at the clicked position.
     */
    private List<Row> renglones;

    private View DivTotales;
    private TextView tvPorInfes;

    private Button btnEditar, btnGuardaPlanta, btnEditarPlanta;
    /**
     * Retrofit service created in onCreate; it is called only when the user agrees to send the
     * edited record online.
     */
    private IxvilorService service;

    private View DivEmcabezado;

    private Toolbar myToolbar;

    private ImageButton btnView;

    private SharedPreferences prefs;

    private String id;
    private String imei;
    private String user_id;
    private String nombre_completo;
    private String accuracy;
    private Double latitud, longitud;
    private String ubicacion_name, ubicacion_id;

    private AlertDialog alertDialog;

    /**
     * Default Realm opened in onCreate; every write in this class runs between beginTransaction
     * and commitTransaction on this instance.
     */
    private Realm realm;

    /**
     * Loaded from the same array resources as the spinner adapters, so a selected position maps
     * back to its label text.
     */
    private String[] actividades;
    private String[] resultados;
    /**
     * Activity code, "1" or "2"; the activity spinner's selection callback replaces this default,
     * and the value drives both HabilitaForm and the save checks.
     */
    private String actividad_id = "1";
    private String resultado_id = "1";
    private String tipo_id;
    /**
     * Scratch leaves filled by the dialog's spinner listeners; only their estimate id and value
     * are copied into the plant's stored leaves when the edit button is pressed.
     */
    private Hoja H1, H2, H3, H4, H5;
    private TextView tvH1, tvH2, tvH3, tvH4, tvH5, tvTo;
    /**
     * Per-leaf estimate values and their sum; each is reset to 0 when a dialog opens, so the
     * running total never unboxes a null.
     */
    private Integer estH1, estH2, estH3, estH4, estH5, estTo;
    /**
     * Each flag is 1 when that leaf's estimate is above 0 and 0 otherwise; posTo counts the
     * positive leaves.
     */
    private Integer posH1, posH2, posH3, posH4, posH5, posTo;
    private Spinner spH1, spH2, spH3, spH4, spH5;
    private ImageView ivCloseDialog;
    /**
     * Kept as fields so the selection listeners and Util lookups use the same order the adapters
     * display.
     */
    RealmResults<Fenologia> fenologias;
    RealmResults<Tipo> tipos;
    private String fecha;

    // TextView dialog
    private TextView tvTitlePosicion;
    //total de puntos de muestreo
    private Integer n_puntos = 0;
    /**
     * Restored only for a sampling record; the save check requires n_plantas to be exactly 25 when
     * the activity is "2".
     */
    private Integer n_plantas = 0;
    private Integer n_plantas_pos = 0;
    private Integer n_hojas = 0;
    private Integer n_hojas_pos = 0;
    private double ubicacion_latitud, ubicacion_longitud;
    private Integer punto = 1;
    private Integer planta = 1;
    private ConstraintLayout DivLblPlanta;
    private ConstraintLayout DivLblPuntos;

    //Location
    LocationManager locationManager;
    private double latitudeNetwork, longitudeNetwork;
    double distance;
    /********************************************************************************/

    private String fenologia_id;

    /**
     * Loading dialog shown during the general save and dismissed on each save path just before
     * MainActivity starts.
     */
    private ProgressDialog progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        // Views have to be bound before addItemsOnSpinner and the extras handling, which set
        // adapters and selections on them.
        BuidUI();

        //Iniciamos Base de datos
        Realm.init(this);
        // The Realm instance must exist before addItemsOnSpinner, which queries Fenologia and Tipo
        // through it.
        realm = Realm.getDefaultInstance();
        prefs = this.getSharedPreferences("Preferences", MODE_PRIVATE);
        service = API.getApi().create(IxvilorService.class);

        //iniciando loading dialog de insertar registros
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.msj_tit_insert);
        progress.setMessage(getResources().getString(R.string.msj_insert));
        progress.setCancelable(false);


        //cargando spinners (fenología, resultado, actividad y tipo de sitio)
        addItemsOnSpinner();

        //Recibimos parametros y mostramos información
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The record key arrives as an int extra; the coordinates arrive as strings and go
            // through Double.valueOf, so they must hold numeric text.
            muestreo_id = bundle.getInt("muestreo_id");
            ubicacion_id = bundle.getString("id");
            ubicacion_name = bundle.getString("campo");
            ubicacion_latitud = Double.valueOf(bundle.getString("lat"));
            ubicacion_longitud = Double.valueOf(bundle.getString("lon"));

            // The toolbar and its up button are set up only when extras are present.
            myToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Edición");

            /*********** Muestra datos del Muestreo***********************/
            muestreo = realm.where(Muestreo.class).equalTo("id", muestreo_id).findFirst();
            // The lookup just above must find a Muestreo with this id, because the lines below
            // read from it directly.
            tvCampo.setText(ubicacion_name);
            tvPosLon.setText(String.format("%.6f", muestreo.getLongitud()));
            tvPosLlat.setText(String.format("%.6f", muestreo.getLatitud()));
            // tvPosAcc receives the stored distance, tvGeopos the record date and tvDistancia the
            // modified stamp.
            tvPosAcc.setText(muestreo.getDistancia_qr());
            tvGeopos.setText(muestreo.getFecha());
            tvDistancia.setText(muestreo.getModified());

            // Sampling record: locks the activity spinner on index 1, restores the counters the
            // save check needs, shows the infestation percentage coloured by whether it is above
            // zero, and builds the plant table.
            if (muestreo.getActividad_id().equals("2")) {
                spActividad.setSelection(1);
                spActividad.setEnabled(false);
                n_puntos = muestreo.getN_puntos();
                n_plantas = muestreo.getN_plantas();
                n_plantas_pos = muestreo.getN_plantas_pos();
                n_hojas = muestreo.getN_hojas();
                n_hojas_pos = muestreo.getN_hojas_pos();
                // Two decimals in the default locale, so for example 7.5 is shown as "7.50".
                tvPorInfes.setText(String.format("%1.2f", muestreo.getPor_infesta()));
                if (muestreo.getPor_infesta() > 0) {
                    tvPorInfes.setTextColor(getResources().getColor(R.color.positivo));
                } else {
                    tvPorInfes.setTextColor(getResources().getColor(R.color.negativo));
                }
                generaTabla();
                // Util matches the stored phenology id against the same results the spinner
                // adapter shows, which makes the returned index line up with the displayed item.
                spFenologia.setSelection(Util.obtenerIfenologias(fenologias, muestreo.getFenologia_id()));

            } else if (muestreo.getActividad_id().equals("1")) {

                // Exploration record: the activity spinner keeps its initial item and is locked,
                // and the reference, site type and result are restored from the record.
                spActividad.setEnabled(false);
                etReferencia.setText(muestreo.getReferencia());
                spTipoSitio.setSelection(Util.obtenerITipoCampo(tipos, muestreo.getTipo_sitio()));
                // Result id "1" selects index 1 of the result spinner; any other id leaves index
                // 0.
                if (muestreo.getResultado_id().equals("1")) {
                    spResultado.setSelection(1);
                }
            }
        } else {
            // Without extras no record is loaded and muestreo stays null, so the back handlers
            // later leave without asking.
            Toast.makeText(this, "Bundle vacio", Toast.LENGTH_SHORT).show();
        }


        //Seleccionar fenologia
        spFenologia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Android also calls this for the spinner's initial selection once it is laid out, so
            // fenologia_id is filled from the restored selection even if the user never touches
            // it.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Fenologia fenologia = fenologias.get(position);
                fenologia_id = fenologia.getId();
                Toast.makeText(EditActivity.this, "Fenología: " + fenologia.getNombre(), Toast.LENGTH_SHORT).show();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Seleccionar tipos
        spTipoSitio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The same initial callback sets tipo_id, which the exploration save check reads
                // when ubicacion_id is "-1".
                Tipo tipo = tipos.get(position);
                tipo_id = tipo.getId();
                Toast.makeText(EditActivity.this, "Tipo sitio: " + tipo.getNombre(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Seleccionar resultado
        spResultado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The code comes from the label text, not the position: "POSITIVO" gives "1",
                // "NEGATIVO" gives "2", and any other label leaves resultado_id unchanged.
                String resultado = resultados[position];
                if (resultado.equals("POSITIVO")) {
                    resultado_id = "1";
                } else if (resultado.equals("NEGATIVO")) {
                    resultado_id = "2";
                }
                Toast.makeText(EditActivity.this, "Resultado: " + resultados[position], Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spActividad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback fires for the initial or restored selection, and it is what
                // sets actividad_id and calls HabilitaForm to show the fields for that activity.
                String actividad = actividades[position];
                if (actividad.equals("EXPLORACIÓN")) {
                    actividad_id = "1";
                } else if (actividad.equals("MUESTREO")) {
                    actividad_id = "2";
                }
                Toast.makeText(EditActivity.this, "Actividad: " + actividades[position], Toast.LENGTH_SHORT).show();
                HabilitaForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        //Edición de planta
        lvMuestreo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The table skips plants without leaves, so a list position is not a plant index.
                // Instead, the stored 1-based point and plant numbers become 0-based list indexes:
                // point 3, plant 2 gives indexes 2 and 1. This relies on both lists being ordered
                // by those numbers.
                final Integer ind_pun = renglones.get(position).getNum_punto() - 1;
                final Integer ind_pla = renglones.get(position).getNum_planta() - 1;
                Planta planta = muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla);

                // Clears the previous dialog's values, so the running total starts from zero and
                // no Integer is null when a listener adds them up.
                estH1 = 0;
                estH2 = 0;
                estH3 = 0;
                estH4 = 0;
                estH5 = 0;
                estTo = 0;
                posH1 = 0;
                posH2 = 0;
                posH3 = 0;
                posH4 = 0;
                posH5 = 0;
                posTo = 0;
                // New scratch leaves for this dialog; the listeners fill them from the selections.
                H1 = new Hoja();
                H2 = new Hoja();
                H3 = new Hoja();
                H4 = new Hoja();
                H5 = new Hoja();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditActivity.this);

                // The dialog layout is inflated anew on every click, and BuidUIDialog points the
                // shared fields at its views.
                View Vista = getLayoutInflater().inflate(R.layout.dialog_form, null);
                BuidUIDialog(Vista);

                alertDialogBuilder.setView(Vista);
                alertDialog = alertDialogBuilder
                        .setCancelable(false)
                        .create();

                RealmResults<Estimacion> estimaciones = realm.where(Estimacion.class).findAll();

                spH1.setAdapter(new EstimacionesSpinner(EditActivity.this, R.layout.list_spinnerestimacion, estimaciones));
                spH2.setAdapter(new EstimacionesSpinner(EditActivity.this, R.layout.list_spinnerestimacion, estimaciones));
                spH3.setAdapter(new EstimacionesSpinner(EditActivity.this, R.layout.list_spinnerestimacion, estimaciones));
                spH4.setAdapter(new EstimacionesSpinner(EditActivity.this, R.layout.list_spinnerestimacion, estimaciones));
                spH5.setAdapter(new EstimacionesSpinner(EditActivity.this, R.layout.list_spinnerestimacion, estimaciones));

                // Preselects each spinner with the plant's stored leaf estimate; this reads leaves
                // 0 to 4, so the plant must have at least five.
                spH1.setSelection(Util.getPositionEstimacion(estimaciones, planta.getHojas().get(0).getEstimacion_id()));
                spH2.setSelection(Util.getPositionEstimacion(estimaciones, planta.getHojas().get(1).getEstimacion_id()));
                spH3.setSelection(Util.getPositionEstimacion(estimaciones, planta.getHojas().get(2).getEstimacion_id()));
                spH4.setSelection(Util.getPositionEstimacion(estimaciones, planta.getHojas().get(3).getEstimacion_id()));
                spH5.setSelection(Util.getPositionEstimacion(estimaciones, planta.getHojas().get(4).getEstimacion_id()));

                tvTitlePosicion.setText("Punto " + renglones.get(position).getNum_punto() + " / Planta " + renglones.get(position).getNum_planta());

                // This screen hides btnGuardaPlanta; saving from the dialog goes through
                // btnEditarPlanta.
                btnGuardaPlanta.setVisibility(View.GONE);

                // Listeners are attached after the preselection. Their first callbacks, once the
                // dialog is shown and laid out, load H1 to H5 with the stored values, so pressing
                // edit without changes writes the same values back.
                spinnerFunc();

                ivCloseDialog.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                btnEditarPlanta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One timestamp is shared by all five leaves.
                        String fecha = Util.getFechaHoraSimpre();
                        realm.beginTransaction();

                        // Uses the indexes captured when the row was clicked: leaf 0 takes H1's
                        // estimate id and value, leaf 1 takes H2's, and so on up to leaf 4 and H5.
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(0).setEstimacion_id(H1.getEstimacion_id());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(0).setEstimacion(H1.getEstimacion());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(0).setModified(fecha);

                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(1).setEstimacion_id(H2.getEstimacion_id());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(1).setEstimacion(H2.getEstimacion());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(1).setModified(fecha);

                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(2).setEstimacion_id(H3.getEstimacion_id());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(2).setEstimacion(H3.getEstimacion());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(2).setModified(fecha);

                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(3).setEstimacion_id(H4.getEstimacion_id());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(3).setEstimacion(H4.getEstimacion());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(3).setModified(fecha);

                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(4).setEstimacion_id(H5.getEstimacion_id());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(4).setEstimacion(H5.getEstimacion());
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).getHojas().get(4).setModified(fecha);

                        // Recalculation runs upward, plant, then point, then the whole record, so
                        // each level can read totals already refreshed below it.
                        muestreo.getPuntos().get(ind_pun).getPlantas().get(ind_pla).obtenerSumEstimado();
                        muestreo.getPuntos().get(ind_pun).obtenerPromInfestacion();
                        muestreo.obtenerPorceInfestacion();
                        muestreo.obtenerResumen();

                        //Guardando cambios
                        muestreo.setModified(Util.getFechaHoraSimpre());
                        // The leaf edits, the recalculated totals and the modified stamp are
                        // committed together in this one transaction.
                        realm.copyToRealmOrUpdate(muestreo);
                        realm.commitTransaction();

                        // Refreshes the percentage label and rebuilds the table so the edited row
                        // shows the new plant sum.
                        tvPorInfes.setText(String.format("%1.2f", muestreo.getPor_infesta()));

                        if (muestreo.getPor_infesta() > 0) {
                            tvPorInfes.setTextColor(getResources().getColor(R.color.positivo));
                        } else {
                            tvPorInfes.setTextColor(getResources().getColor(R.color.negativo));
                        }

                        generaTabla();

                        // renglones is the rebuilt list here; position still names the same plant,
                        // because the row set depends only on which plants have leaves, and
                        // editing estimates does not change that.
                        Toast.makeText(EditActivity.this, "Se editó el punto " + renglones.get(position).getNum_punto() + " / planta " + renglones.get(position).getNum_planta(), Toast.LENGTH_SHORT).show();
                        alertDialog.dismiss();


                    }
                });


                // show it
                alertDialog.show();

            }
        });

        //Botón de guardado general
        btnEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard(EditActivity.this);
                // Checks run in order and stop at the first failure: accuracy above 15, then an
                // empty reference and then an empty site type for an exploration at ubicacion_id
                // "-1", then a record whose code is not "1" and that is not a sampling with
                // exactly 25 plants.
                if (accuracyNetwork > 15) {
                    Toast.makeText(EditActivity.this, "Esperando menor precisión.", Toast.LENGTH_LONG).show();
                } else if (actividad_id.equals("1") && ubicacion_id.equals("-1") && etReferencia.getText().toString().equals("")) {
                    Toast.makeText(EditActivity.this, "La referencia no debe ir vacia.", Toast.LENGTH_LONG).show();
                } else if (actividad_id.equals("1") && ubicacion_id.equals("-1") && tipo_id.equals("")) {
                    Toast.makeText(EditActivity.this, "Se debe seleccionar un tipo de sitio.", Toast.LENGTH_LONG).show();
                } else if (!(actividad_id.equals("1")) && !(actividad_id.equals("2") && n_plantas.equals(25))) {
                    Toast.makeText(EditActivity.this, "Muestreo incompleto, lleva capturado " + String.valueOf(n_plantas) + " de 25 plantas necesarias.", Toast.LENGTH_LONG).show();
                } else {
                    showLoadingDialog();

                    // The local save always happens before the online question, so every later
                    // path already has the edit stored.
                    realm.beginTransaction();   // inicia guardado local del muestreo


                    // Exploration writes result, reference and site type; the site type is the
                    // chosen tipo_id only when ubicacion_id is "-1" and "0" otherwise. Sampling
                    // writes only the phenology id, because plant edits were already saved from
                    // the dialog.
                    if (actividad_id.equals("1")) {
                        muestreo.setResultado_id(resultado_id);
                        muestreo.setReferencia(etReferencia.getText().toString());
                        muestreo.setTipo_sitio(ubicacion_id.equals("-1") ? tipo_id : "0");
                    } else if (actividad_id.equals("2")) {
                        muestreo.setFenologia_id(fenologia_id);
                    }

                    muestreo.setModified(Util.getFechaHoraSimpre());
                    realm.copyToRealmOrUpdate(muestreo);
                    // The request is sent with this standalone copy from copyFromRealm, not with
                    // the live managed record.
                    final Muestreo tem_muestreo = realm.copyFromRealm(muestreo);
                    realm.commitTransaction();


                    // If either connectivity check passes, the user is offered the online send;
                    // with neither, the edit stays local and MainActivity opens at once.
                    if (Util.isOnlineNet(EditActivity.this) || Util.isOnlineNetM(EditActivity.this)) {
                        new android.support.v7.app.AlertDialog.Builder(EditActivity.this)
                                .setTitle("¡Atención!")
                                .setCancelable(false)
                                .setMessage(Html.fromHtml("¿Desea insertar el registro en linea?."))
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The payload is the detached copy taken before the
                                        // commit, so it reflects the fields written in that
                                        // transaction.
                                        service.sendMuestreo(tem_muestreo).enqueue(new Callback<Notificacion>() {
                                            @Override
                                            public void onResponse(Call<Notificacion> call, Response<Notificacion> response) {
                                                Notificacion notificacion = response.body();
                                                // An error status leaves no body: it is a failed send.
                                                if (notificacion == null) {
                                                    onFailure(call, null);
                                                    return;
                                                }
                                                Intent intent = new Intent(EditActivity.this, MainActivity.class);
                                                intent.putExtra("extra1", notificacion.getStatus());
                                                intent.putExtra("extra3", notificacion.getMsj());
                                                // Status "1" marks the local record as sent in its
                                                // own transaction; status "0" keeps it local. Any
                                                // other status still returns to MainActivity, but
                                                // without extra2.
                                                if (notificacion.getStatus().equals("1")) {
                                                    realm.beginTransaction();
                                                    muestreo.setStatus("1");
                                                    realm.copyToRealmOrUpdate(muestreo);
                                                    realm.commitTransaction();
                                                    intent.putExtra("extra2", "Editado local e insertado línea.");
                                                } else if (notificacion.getStatus().equals("0")) {
                                                    intent.putExtra("extra2", "Editado local.");
                                                }
                                                // The cleared task means the back button cannot
                                                // return to this screen after the save.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                dismissLoadingDialog();
                                                EditActivity.this.startActivity(intent);
                                            }

                                            @Override
                                            public void onFailure(Call<Notificacion> call, Throwable t) {
                                                Intent intent = new Intent(EditActivity.this, MainActivity.class);
                                                intent.putExtra("extra1", 0);
                                                intent.putExtra("extra3", "Error al enviar insertar en linea");
                                                intent.putExtra("extra2", "Editado local.");
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                dismissLoadingDialog();
                                                EditActivity.this.startActivity(intent);
                                            }
                                        });

                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    // Declining the upload still reports success, because the
                                    // local commit has already happened.
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent(EditActivity.this, MainActivity.class);
                                        intent.putExtra("extra1", 1);
                                        intent.putExtra("extra3", "Actividad editada correctamente");
                                        intent.putExtra("extra2", "Editado local.");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        dismissLoadingDialog();
                                        EditActivity.this.startActivity(intent);

                                    }
                                })
                                .setIcon(getResources().getIdentifier("alerta", "drawable", getPackageName()))
                                .show();

                    } else {
                        // Offline path: same result as declining the upload.
                        Intent intent = new Intent(EditActivity.this, MainActivity.class);
                        intent.putExtra("extra1", 1);
                        intent.putExtra("extra3", "Actividad editada correctamente");
                        intent.putExtra("extra2", "Editado local.");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        dismissLoadingDialog();
                        EditActivity.this.startActivity(intent);
                    }

                }

            }


        });

    }


    /**
     * Shows only the inputs for the current actividad_id; for an exploration, the reference and
     * site type fields appear only when ubicacion_id is "-1". Any other code leaves visibility
     * untouched.
     */
    public void HabilitaForm() {
        if (actividad_id.equals("1")) {
            if (ubicacion_id.equals("-1")) {
                lblRefe.setVisibility(View.VISIBLE);
                etReferencia.setVisibility(View.VISIBLE);
            } else {
                lblRefe.setVisibility(View.GONE);
                etReferencia.setVisibility(View.GONE);
            }
            if (ubicacion_id.equals("-1")) {
                lblTipoSitio.setVisibility(View.VISIBLE);
                spTipoSitio.setVisibility(View.VISIBLE);
            } else {
                lblTipoSitio.setVisibility(View.GONE);
                spTipoSitio.setVisibility(View.GONE);
            }
            lblResultado.setVisibility(View.VISIBLE);
            spResultado.setVisibility(View.VISIBLE);
            lblFeno.setVisibility(View.GONE);
            spFenologia.setVisibility(View.GONE);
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
            lvMuestreo.setVisibility(View.VISIBLE);
            DivEmcabezado.setVisibility(View.VISIBLE);
            DivTotales.setVisibility(View.VISIBLE);


        }
    }


    /**
     * Binds only activity-level views. The dialog views are bound in BuidUIDialog, because they
     * live in a layout inflated for each dialog.
     */
    public void BuidUI() {
        tvNombre = (TextView) findViewById(R.id.tvNombre);
        tvCampo = (TextView) findViewById(R.id.tvCampo);
        tvGeopos = (TextView) findViewById(R.id.tvGeopos);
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

        lvMuestreo = (ListView) findViewById(R.id.lvMuestreo);


        DivEmcabezado = findViewById(R.id.DivEmcabezado);
        DivTotales = findViewById(R.id.DivTotales);

        tvPorInfes = (TextView) findViewById(R.id.tvPorInfes);
        btnEditar = (Button) findViewById(R.id.btnEditar);

    }

    /**
     * Overwrites the shared dialog fields on every call, so after a new dialog opens they no
     * longer refer to the previous dialog's views.
     */
    public void BuidUIDialog(View Vista) {
        spH1 = (Spinner) Vista.findViewById(R.id.spH1);
        spH2 = (Spinner) Vista.findViewById(R.id.spH2);
        spH3 = (Spinner) Vista.findViewById(R.id.spH3);
        spH4 = (Spinner) Vista.findViewById(R.id.spH4);
        spH5 = (Spinner) Vista.findViewById(R.id.spH5);
        tvH1 = (TextView) Vista.findViewById(R.id.tvEstH1);
        tvH2 = (TextView) Vista.findViewById(R.id.tvEstH2);
        tvH3 = (TextView) Vista.findViewById(R.id.tvEstH3);
        tvH4 = (TextView) Vista.findViewById(R.id.tvEstH4);
        tvH5 = (TextView) Vista.findViewById(R.id.tvEstH5);
        tvTo = (TextView) Vista.findViewById(R.id.tvEstTotal);
        ivCloseDialog = (ImageView) Vista.findViewById(R.id.ivCloseDialog);
        btnGuardaPlanta = (Button) Vista.findViewById(R.id.btnGuardaPlanta);
        btnEditarPlanta = (Button) Vista.findViewById(R.id.btnEditarPlanta);
        tvTitlePosicion = (TextView) Vista.findViewById(R.id.tvTitlePosicion);
    }

    /**
     * Needs realm and the spinner fields already set. The label arrays and Realm results are kept
     * as fields for the selection listeners; the site type spinner reuses the phenology row
     * layout.
     */
    private void addItemsOnSpinner() {
        actividades = getResources().getStringArray(R.array.actividades);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.actividades, R.layout.my_spinner);
        spActividad.setAdapter(adapter);
        resultados = getResources().getStringArray(R.array.resultados);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.resultados, R.layout.my_spinner);
        spResultado.setAdapter(adapter1);
        fenologias = realm.where(Fenologia.class).findAll();
        spFenologia.setAdapter(new FenologiasSpinner(this, R.layout.list_spinnerfenologia, fenologias));
        tipos = realm.where(Tipo.class).findAll();
        spTipoSitio.setAdapter(new TipoSpinner(this, R.layout.list_spinnerfenologia, tipos));
    }

    /**
     * Walks points and then their plants in list order and adds a row for each plant with at least
     * one leaf. A new adapter replaces the old one on every call. Selecting the last index scrolls
     * the list to the final row; with no rows the index passed is -1.
     */
    public void generaTabla() {

        renglones = new ArrayList<>();
        RealmList<Punto> puntos = muestreo.getPuntos();
        for (int i = 0; i < puntos.size(); i++) {
            Punto punto = puntos.get(i);

            RealmList<Planta> plantas = punto.getPlantas();
            for (int j = 0; j < plantas.size(); j++) {
                Planta planta = plantas.get(j);

                if (planta.getHojas().size() > 0)
                    renglones.add(new Row(punto.getNum_punto(), planta.getNum_planta(), planta.getSum_estimado()));
            }
        }

        adapaRow = new RowAdapter(this, R.layout.list_rows, renglones);
        lvMuestreo.setAdapter(adapaRow);
        lvMuestreo.setSelection(adapaRow.getCount() - 1);
    }

    /**
     * All five listeners repeat the same steps for their own leaf. Each reads the estimate id from
     * the selected row, loads that Estimacion, stores its value and positive flag in the scratch
     * leaf, and recomputes both totals. For values 0, 5, 10, 0, 0 this gives estTo 15 and posTo 2;
     * only estTo is displayed.
     */
    public void spinnerFunc() {

        spH1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the row view's text rather than the adapter position, so the
                // spinner row layout must contain tvSEstID.
                String estimado_id = ((TextView) view.findViewById(R.id.tvSEstID)).getText().toString();
                Estimacion estimacion = realm.where(Estimacion.class).equalTo("id", estimado_id).findFirst();
                estH1 = estimacion.getEstimado();
                // Every scratch leaf is numbered 1 here; the plant edit copies only estimate id
                // and value to storage, so stored leaf numbers are unaffected.
                H1.setNum_hoja(1);
                H1.setEstimacion_id(estimacion.getId());
                H1.setEstimacion(estH1.doubleValue());
                // A positive flag needs an estimate strictly above 0; 0 counts as negative.
                if (estH1 > 0) posH1 = 1;
                else posH1 = 0;
                // Sums all five fields, so a leaf not yet reported still counts as the 0 set when
                // the dialog opened.
                estTo = estH1 + estH2 + estH3 + estH4 + estH5;
                posTo = posH1 + posH2 + posH3 + posH4 + posH5;

                tvH1.setText("" + String.valueOf(estH1));
                tvTo.setText("" + String.valueOf(estTo));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spH2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String estimado_id = ((TextView) view.findViewById(R.id.tvSEstID)).getText().toString();
                Estimacion estimacion = realm.where(Estimacion.class).equalTo("id", estimado_id).findFirst();
                estH2 = estimacion.getEstimado();
                H2.setNum_hoja(1);
                H2.setEstimacion_id(estimacion.getId());
                H2.setEstimacion(estH2.doubleValue());
                if (estH2 > 0) posH2 = 1;
                else posH2 = 0;
                estTo = estH1 + estH2 + estH3 + estH4 + estH5;
                posTo = posH1 + posH2 + posH3 + posH4 + posH5;

                tvH2.setText("" + String.valueOf(estH2));
                tvTo.setText("" + String.valueOf(estTo));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spH3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String estimado_id = ((TextView) view.findViewById(R.id.tvSEstID)).getText().toString();
                Estimacion estimacion = realm.where(Estimacion.class).equalTo("id", estimado_id).findFirst();
                estH3 = estimacion.getEstimado();
                H3.setNum_hoja(1);
                H3.setEstimacion_id(estimacion.getId());
                H3.setEstimacion(estH3.doubleValue());
                if (estH3 > 0) posH3 = 1;
                else posH3 = 0;
                estTo = estH1 + estH2 + estH3 + estH4 + estH5;
                posTo = posH1 + posH2 + posH3 + posH4 + posH5;

                tvH3.setText("" + String.valueOf(estH3));
                tvTo.setText("" + String.valueOf(estTo));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spH4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String estimado_id = ((TextView) view.findViewById(R.id.tvSEstID)).getText().toString();
                Estimacion estimacion = realm.where(Estimacion.class).equalTo("id", estimado_id).findFirst();
                estH4 = estimacion.getEstimado();
                H4.setNum_hoja(1);
                H4.setEstimacion_id(estimacion.getId());
                H4.setEstimacion(estH4.doubleValue());
                if (estH4 > 0) posH4 = 1;
                else posH4 = 0;
                estTo = estH1 + estH2 + estH3 + estH4 + estH5;
                posTo = posH1 + posH2 + posH3 + posH4 + posH5;

                tvH4.setText("" + String.valueOf(estH4));
                tvTo.setText("" + String.valueOf(estTo));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spH5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String estimado_id = ((TextView) view.findViewById(R.id.tvSEstID)).getText().toString();
                Estimacion estimacion = realm.where(Estimacion.class).equalTo("id", estimado_id).findFirst();
                estH5 = estimacion.getEstimado();
                H5.setNum_hoja(1);
                H5.setEstimacion_id(estimacion.getId());
                H5.setEstimacion(estH5.doubleValue());
                if (estH5 > 0) posH5 = 1;
                else posH5 = 0;
                estTo = estH1 + estH2 + estH3 + estH4 + estH5;
                posTo = posH1 + posH2 + posH3 + posH4 + posH5;

                tvH5.setText("" + String.valueOf(estH5));
                tvTo.setText("" + String.valueOf(estTo));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    //Muestra loading de insertando registros
    public void showLoadingDialog() {

        // The dialog was built non-cancelable, so back cannot dismiss it while a save is running.
        progress.show();
    }

    //Oculta loading de insertando registros
    public void dismissLoadingDialog() {

        // Called on each save path right before MainActivity starts.
        progress.dismiss();
    }

    /**
     * Falls back to a new, unattached View when nothing has focus, so there is always a view to
     * take the window token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With no record loaded, the usual back navigation runs. Otherwise the user must confirm,
        // and confirming restarts MainActivity in a cleared task; "Cancelar" has no listener and
        // only closes the dialog.
        if (muestreo == null)
            onBackPressed();
        else {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("¡Atención!")
                    .setCancelable(false)
                    .setMessage(Html.fromHtml("¿Desea salir de la edición del registro?."))
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(EditActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            EditActivity.this.startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .setIcon(getResources().getIdentifier("alerta", "drawable", getPackageName()))
                    .show();
        }
        // Returns false in both branches; leaving happens through onBackPressed or the confirm
        // dialog.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the system does not finish the screen before the
        // user confirms.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (muestreo == null)
                onBackPressed();
            else {
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("¡Atención!")
                        .setCancelable(false)
                        .setMessage(Html.fromHtml("¿Desea salir de la edición del registro?."))
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(EditActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                EditActivity.this.startActivity(intent);
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .setIcon(getResources().getIdentifier("alerta", "drawable", getPackageName()))
                        .show();

            }
            return true;
        } else {
            // Every other key keeps its default handling.
            return super.onKeyDown(keyCode, event);
        }
    }
}
