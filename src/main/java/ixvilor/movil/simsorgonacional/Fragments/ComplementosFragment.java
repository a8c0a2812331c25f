/*
 * Shows one of three locally stored catalogues (fenologías, estimaciones, tipos de sitio) in a
 * single list and refreshes all three from the web service. The spinner sets complemento_id, loads
 * that catalogue from Realm and builds its adapter; the search box then filters whichever adapter
 * matches complemento_id. The refresh menu item shows a blocking dialog and starts a chain of
 * requests, fenologías then estimaciones then tipos. Each step clears its Realm table, stores the
 * response and starts the next step from its success callback. The dialog is dismissed after the
 * last step or at the first failure.
 */
package ixvilor.movil.simsorgonacional.Fragments;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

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
import ixvilor.movil.simsorgonacional.Adapters.EstimacionAdapter;
import ixvilor.movil.simsorgonacional.Adapters.FenologiaAdapter;
import ixvilor.movil.simsorgonacional.Adapters.TipoAdapter;
import ixvilor.movil.simsorgonacional.Models.Estimacion;
import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.R;

public class ComplementosFragment extends Fragment {

    //VARIABLES
    private String[] complementos;
    /**
     * Holds the label of the catalogue on screen. Both listeners compare it with the exact
     * literals "Fenologías", "Estimaciones" and "Tipos de sitio", so the entries of
     * R.array.complementos must match them character for character or nothing loads or filters.
     */
    private String complemento_id = "Fenologías";
    /**
     * Each of these three holds the Realm query result last shown for its catalogue. Each is
     * reassigned on every spinner selection.
     */
    private RealmResults<Fenologia> all_fenologias;
    private RealmResults<Estimacion> all_estimaciones;
    private RealmResults<Tipo> all_tipos;

    private Context context;
    private View rootView;
    private Realm realm;
    private SharedPreferences prefs;
    private IxvilorService service;

    //UI
    private Spinner spCatalogos;
    private ImageView ivBuscar;
    private EditText etBuscar;
    private ListView lvGenerico;

    //ADAPTADORES
    private FenologiaAdapter adaptador1;
    private EstimacionAdapter adaptador2;
    private TipoAdapter adaptador3;

    //DIALOGOS
    private ProgressDialog progress;

    public ComplementosFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflar la vista para el fragmento
        rootView = inflater.inflate(R.layout.fragment_complementos, container, false);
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

        BuidUI(rootView);

        //COMPLEMENTOS
        complementos = getResources().getStringArray(R.array.complementos);
        // Android also reports the initial selection at position 0, so the first catalogue is
        // normally loaded without the user touching the spinner.
        spCatalogos.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.select_dialog_item, complementos));
        spCatalogos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same array that backs the spinner, so the label and the
                // row always agree.
                complemento_id = complementos[position];
                Toast.makeText(getActivity(), complementos[position], Toast.LENGTH_SHORT).show();
                // A label that matches none of the three branches leaves the list showing the
                // previous catalogue.
                if(complemento_id.equals("Fenologías")) {
                    all_fenologias = realm.where(Fenologia.class).findAll();
                    creaTablaFeno(all_fenologias);
                }else if(complemento_id.equals("Estimaciones")){
                    all_estimaciones = realm.where(Estimacion.class).findAll();
                    creaTablaEsti(all_estimaciones);
                }else if(complemento_id.equals("Tipos de sitio")){
                    all_tipos = realm.where(Tipo.class).findAll();
                    creaTablaTipo(all_tipos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        etBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is lowercased with the device locale before it reaches the adapter.
                // What the adapter compares it against is decided inside the adapter.
                String text = etBuscar.getText().toString().toLowerCase(Locale.getDefault());
                // Only the adapter of the catalogue on screen is filtered. The other adapters keep
                // their last filter state.
                if(complemento_id.equals("Fenologías")) {
                    adaptador1.filter(text);
                }else if(complemento_id.equals("Estimaciones")){
                    adaptador2.filter(text);
                }else if(complemento_id.equals("Tipos de sitio")){
                    adaptador3.filter(text);
                }
            }
        });

        return rootView;
    }

    public void BuidUI(View view){
        spCatalogos = (Spinner)view.findViewById(R.id.spCatalogos);
        ivBuscar = (ImageView)view.findViewById(R.id.ivBuscar);
        etBuscar = (EditText)view.findViewById(R.id.etBuscarG);
        lvGenerico = (ListView)view.findViewById(R.id.lvGenerico);

        // With fit(), Picasso waits until the ImageView has been measured and then scales the
        // drawable to its size.
        Picasso.with(getActivity()).load(R.drawable.buscar).fit().into(ivBuscar);
    }

    /*
        //CREA EL ADAPTADOR DEL CATALOGO Y LO ASIGNA A LA LISTA
    */
    public void creaTablaFeno(List<Fenologia> fenologias){
        // All three builders use the application context and replace the list's adapter, so only
        // one catalogue is on screen at a time.
        adaptador1 = new FenologiaAdapter(getActivity().getApplicationContext(), R.layout.spinnerfeno, fenologias);
        lvGenerico.setAdapter(adaptador1);
    }
    public void creaTablaEsti(List<Estimacion> estimaciones){
        adaptador2 = new EstimacionAdapter(getActivity().getApplicationContext(), R.layout.spinnerestima, estimaciones);
        lvGenerico.setAdapter(adaptador2);
    }
    public void creaTablaTipo(List<Tipo> tipos){
        // Tipos reuse the same row layout as fenologías.
        adaptador3 = new TipoAdapter(getActivity().getApplicationContext(), R.layout.spinnerfeno, tipos);
        lvGenerico.setAdapter(adaptador3);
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
        inflater.inflate(R.menu.menu_complementos, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // The dialog is not cancelable. It stays up until the chain reaches its end or any step
        // fails.
        if(id == R.id.mc_actuaizar){
            showLoadingDialog();
            getActualizaTablas();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Only the first request is started here. Each later one starts from the previous success
     * callback, so the three run one after another and never in parallel.
     */
    public void getActualizaTablas(){
        getFenologias();
    }

    /*
        //METODOS PARA EL CATALOGO DE FENOLOGIAS
    */
    public void getFenologias(){
        // The local table is emptied in its own transaction before the request is sent.
        deleteFenologias();
        Call<List<Fenologia>> call = service.getFenologias();
        call.enqueue(new Callback<List<Fenologia>>() {
            @Override
            public void onResponse(Call<List<Fenologia>> call, Response<List<Fenologia>> response) {
                // Retrofit gives a null body for a non-success status. In that case nothing is
                // stored and the chain still moves on to the next catalogue.
                List<Fenologia> fenologias = response.body();
                if (fenologias != null && !fenologias.isEmpty()) {
                    for (int i=0; i<fenologias.size(); i++){
                        Fenologia fenologia = fenologias.get(i);
                        // Each record gets its own transaction. copyToRealmOrUpdate needs the
                        // model to have a primary key and overwrites by that key, so a duplicated
                        // id in the response leaves only its last copy.
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(fenologia);
                        realm.commitTransaction();
                    }
                }
                // Returns the spinner to the first catalogue. The selection listener runs again
                // only if the position actually changes.
                spCatalogos.setSelection(0);
                getEstimaciones();
            }

            @Override
            public void onFailure(Call<List<Fenologia>> call, Throwable t) {
                // A failure ends the chain here, so the later catalogues are not requested.
                Toast.makeText(getActivity(), "Hubo un error al obtener las fenologías.", Toast.LENGTH_LONG).show();
                spCatalogos.setSelection(0);
                dismissLoadingDialog();
            }
        });
    }

    /*
        //METODOS PARA EL CATALOGO DE ESTIMACIONES
    */
    public void getEstimaciones(){
        deleteEstimaciones();
        Call<List<Estimacion>> call = service.getEstimaciones();
        call.enqueue(new Callback<List<Estimacion>>() {
            @Override
            public void onResponse(Call<List<Estimacion>> call, Response<List<Estimacion>> response) {
                List<Estimacion> estimaciones = response.body();
                if (estimaciones != null && !estimaciones.isEmpty()) {
                    for (int i=0; i<estimaciones.size(); i++){
                        Estimacion estimacion = estimaciones.get(i);
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(estimacion);
                        realm.commitTransaction();
                    }
                }
                // Tipos are requested only after every estimación of this response has been
                // written.
                getTipos();
            }

            @Override
            public void onFailure(Call<List<Estimacion>> call, Throwable t) {
                Toast.makeText(getActivity(), "Hubo un error al obtener las estimaciones.", Toast.LENGTH_LONG).show();
                spCatalogos.setSelection(0);
                dismissLoadingDialog();
            }
        });
    }

    /*
        //METODOS PARA EL CATALOGO DE TIPOS DE SITIOS
    */
    public void getTipos(){
        deleteTipos();
        Call<List<Tipo>> call = service.getTipos();
        call.enqueue(new Callback<List<Tipo>>() {
            @Override
            public void onResponse(Call<List<Tipo>> call, Response<List<Tipo>> response) {
                List<Tipo> tipos = response.body();
                if (tipos != null && !tipos.isEmpty()) {
                    for (int i=0; i<tipos.size(); i++){
                        Tipo tipo = tipos.get(i);
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(tipo);
                        realm.commitTransaction();
                    }
                }
                // This is the end of a successful chain. No spinner reset happens on this path.
                dismissLoadingDialog();
            }

            @Override
            public void onFailure(Call<List<Tipo>> call, Throwable t) {
                Toast.makeText(getActivity(), "Hubo un error al obtener los tipos de sitios.", Toast.LENGTH_LONG).show();
                spCatalogos.setSelection(0);
                dismissLoadingDialog();
            }
        });
    }

    /*
        //ELIMINA LOS REGISTROS DE CADA CATALOGO
    */
    public void deleteFenologias(){
        // The query runs outside the transaction. executeTransaction commits the deletion, or
        // cancels it if the block throws.
        final RealmResults results = realm.where(Fenologia.class).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
    }
    public void deleteEstimaciones(){
        final RealmResults results = realm.where(Estimacion.class).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
    }
    public void deleteTipos(){
        final RealmResults results = realm.where(Tipo.class).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
    }

}
