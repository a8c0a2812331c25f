/*
 * Signs a user in against the remote service and fills the local Realm database before handing
 * over to MainActivity. The accept button checks the two fields and connectivity, shows a
 * non-cancelable progress dialog and calls login. A reply with status "1" is saved to the
 * "Preferences" file. Four catalogue requests are then enqueued and MainActivity is started as the
 * root of a cleared task. Every callback uses the realm, prefs and service fields opened in
 * onCreate, so onCreate must run before any request. Back asks for confirmation before finishing.
 */
package ixvilor.movil.simsorgonacional.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import io.realm.Realm;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ixvilor.movil.simsorgonacional.API.API;
import ixvilor.movil.simsorgonacional.API.APIServices.IxvilorService;
import ixvilor.movil.simsorgonacional.Models.Estimacion;
import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.Models.User;
import ixvilor.movil.simsorgonacional.R;
import ixvilor.movil.simsorgonacional.Util.Util;

public class LogActivity extends AppCompatActivity {

    private EditText etUsuario;
    private EditText etPassword;
    private Button btnAceptar;
    private ProgressDialog progress;
    private IxvilorService service;
    private Realm realm;
    private SharedPreferences prefs;
    /**
     * Holds the last parsed login reply; it is set in onResponse and is null when the reply had no
     * body.
     */
    private User usuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        // Realm.init must run before getDefaultInstance. MainActivity opens the same default
        // configuration, so both screens read and write one database.
        Realm.init(LogActivity.this);
        realm = Realm.getDefaultInstance();
        // MainActivity opens the same "Preferences" file to show the saved session, so the two
        // names must match.
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        progress = new ProgressDialog(LogActivity.this);
        progress.setTitle(R.string.titulo_login);
        progress.setMessage(getResources().getString(R.string.desc_login));
        // Non-cancelable, so the user cannot close it while a login call is in flight. It closes
        // only through dismissLoadingDialog, which both login callbacks call.
        progress.setCancelable(false);
        bindUI();
        // The request is not awaited: onCreate carries on while the system dialog is shown, so the
        // login flow can run before any grant, or without one.
        verifyPermission();
        // API.getApi() hands back one shared Retrofit, so this proxy and the one in MainActivity
        // use the same client and base URL.
        service = API.getApi().create(IxvilorService.class);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: empty user, then empty
                // password, then no connectivity. For example, with both fields empty only the
                // user message is shown.
                if(etUsuario.getText().toString().isEmpty()){
                    Toast.makeText(LogActivity.this, "Es obligatorio llenar el campo de usuario.", Toast.LENGTH_LONG).show();
                }
                else if(etPassword.getText().toString().isEmpty()){
                    Toast.makeText(LogActivity.this, "Es obligatorio llenar el campo de contraseña.", Toast.LENGTH_LONG).show();
                }
                else if(!(Util.isOnlineNet(LogActivity.this) || Util.isOnlineNetM(LogActivity.this))){
                    new AlertDialog.Builder(LogActivity.this)
                            .setTitle("¡Atención!")
                            .setMessage("No cuenta con conexión a Internet")
                            .setPositiveButton("Ok", null)
                            .setIcon(getResources().getIdentifier("alerta","drawable", getPackageName()))
                            .show();
                }
                else{
                    // The dialog is shown before the request is enqueued, so it is already up when
                    // a callback dismisses it.
                    showLoadingDialog();
                    login(etUsuario.getText().toString(), etPassword.getText().toString());
                }
            }
        });
    }

    /**
     * On API 23 and later, all six permissions are requested together with code 100 as soon as any
     * one is missing. Below API 23 nothing is checked, since those permissions are granted at
     * install.
     */
    private void verifyPermission(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){//para android 6.0 en adelante.
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
            int PermissionFineLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int PermissionCoarseLocation = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            int PermissionPhoneState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int PermissionMemory = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int PermissionWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int PermissionCamera = checkSelfPermission(Manifest.permission.CAMERA);
            if(PermissionCamera != PackageManager.PERMISSION_GRANTED || PermissionFineLocation != PackageManager.PERMISSION_GRANTED || PermissionCoarseLocation != PackageManager.PERMISSION_GRANTED || PermissionPhoneState != PackageManager.PERMISSION_GRANTED || PermissionMemory != PackageManager.PERMISSION_GRANTED || PermissionWrite != PackageManager.PERMISSION_GRANTED){
                requestPermissions(permissions,100);
            }
        }
    }

    private void bindUI(){
        etUsuario = (EditText) findViewById(R.id.etUsuario);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnAceptar = (Button) findViewById(R.id.btnAceptar);
    }

    public void showLoadingDialog(){
        progress.show();
    }

    public void dismissLoadingDialog(){
        progress.dismiss();
    }

    /**
     * Runs asynchronously. Retrofit on Android delivers onResponse and onFailure on the main
     * thread, the thread that opened realm and the one allowed to show Toasts and dialogs.
     */
    public void login(String user, String password){
        service.login(user,password).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                usuario = response.body();
                dismissLoadingDialog();
                // An error status leaves no body, and it is reported as a failed request. Status
                // "1" means accepted; any other value is shown as wrong credentials.
                if(usuario == null){
                    // Routing through onFailure gives both paths the same dismissal and error
                    // Toast. onFailure never reads t, so null is passed.
                    onFailure(call, null);
                }
                else if(usuario.getStatus().equals("1")){
                    // The session is saved first because getUbicaciones builds its user id
                    // argument from these preferences.
                    saveOnPreferences(usuario);
                    // The four requests are only enqueued, not awaited, and goToMain runs at once.
                    // MainActivity can therefore open before any catalogue is stored, and each
                    // catalogue that fails shows only its own Toast.
                    getFenologias();
                    getEstimaciones();
                    getTipos();
                    getUbicaciones();
                    goToMain();
                }
                else{
                    Toast.makeText(LogActivity.this, "Los datos ingresados son incorrectos.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                dismissLoadingDialog();
                Toast.makeText(LogActivity.this, "Hubo un error al verificar los datos ingresados.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fenologias, estimaciones, tipos and ubicaciones follow one pattern. Each item is upserted by
     * primary key in its own transaction, so a repeated key replaces the stored row, and a failure
     * midway keeps the items already committed. An empty list writes nothing; a reply with no
     * body (an error status) is reported as a failed request.
     */
    public void getFenologias(){
        service.getFenologias().enqueue(new Callback<List<Fenologia>>() {
            @Override
            public void onResponse(Call<List<Fenologia>> call, Response<List<Fenologia>> response) {
                List<Fenologia> fenologias = response.body();
                if(fenologias == null){
                    onFailure(call, null);
                }
                else if(!fenologias.isEmpty()){
                    for(int i = 0; i < fenologias.size(); i++){
                        Fenologia fenologia = fenologias.get(i);
                        realm.beginTransaction();
                        // copyToRealmOrUpdate requires the model class to declare a primary key;
                        // Realm throws for a class without one.
                        realm.copyToRealmOrUpdate(fenologia);
                        realm.commitTransaction();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Fenologia>> call, Throwable t) {
                Toast.makeText(LogActivity.this, "Hubo un error al obtener las fenologías.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as getFenologias, applied to the Estimacion catalogue.
     */
    public void getEstimaciones(){
        service.getEstimaciones().enqueue(new Callback<List<Estimacion>>() {
            @Override
            public void onResponse(Call<List<Estimacion>> call, Response<List<Estimacion>> response) {
                List<Estimacion> estimaciones = response.body();
                if(estimaciones == null){
                    onFailure(call, null);
                }
                else if(!estimaciones.isEmpty()){
                    for(int i = 0; i < estimaciones.size(); i++){
                        Estimacion estimacion = estimaciones.get(i);
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(estimacion);
                        realm.commitTransaction();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Estimacion>> call, Throwable t) {
                Toast.makeText(LogActivity.this, "Hubo un error al obtener las estimaciones.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as getFenologias, applied to the Tipo catalogue.
     */
    public void getTipos(){
        service.getTipos().enqueue(new Callback<List<Tipo>>() {
            @Override
            public void onResponse(Call<List<Tipo>> call, Response<List<Tipo>> response) {
                List<Tipo> tipos = response.body();
                if(tipos == null){
                    onFailure(call, null);
                }
                else if(!tipos.isEmpty()){
                    for(int i = 0; i < tipos.size(); i++){
                        Tipo tipo = tipos.get(i);
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(tipo);
                        realm.commitTransaction();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Tipo>> call, Throwable t) {
                Toast.makeText(LogActivity.this, "Hubo un error al obtener los tipos de sitios.", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void getUbicaciones(){
        // Unlike the other three catalogues, this request is per user: it posts a user id taken
        // from prefs, so it depends on saveOnPreferences having run first.
        service.getUbicaciones(Util.getNameUserIDPrefs(prefs)).enqueue(new Callback<List<Ubicacion>>() {
            @Override
            public void onResponse(Call<List<Ubicacion>> call, Response<List<Ubicacion>> response) {
                List<Ubicacion> ubicaciones = response.body();
                if(ubicaciones == null){
                    onFailure(call, null);
                }
                else if(!ubicaciones.isEmpty()){
                    for(int i = 0; i < ubicaciones.size(); i++){
                        Ubicacion ubicacion = ubicaciones.get(i);
                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(ubicacion);
                        realm.commitTransaction();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Ubicacion>> call, Throwable t) {
                Toast.makeText(LogActivity.this, "Hubo un error al obtener las ubicaciones asignadas.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void goToMain(){
        Intent intent =  new Intent(LogActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK finishes every activity in the task, this one
        // included. MainActivity becomes the root, and Back there cannot return to the login
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The device id needs READ_PHONE_STATE; without it "imei" is stored empty and the rest of the
     * session is stored all the same. The status value is stored under "sesion".
     */
    private void saveOnPreferences(User usuario){
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        if (ActivityCompat.checkSelfPermission(LogActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceId = tm.getDeviceId();
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Each getter result is stored as is. A null value acts like remove for that key, so a
        // later read returns the caller's default.
        editor.putString("user_id", usuario.getUser_id());
        editor.putString("username", usuario.getUsername());
        editor.putString("nombre", usuario.getNombre());
        editor.putString("junta_id", usuario.getJunta_id());
        editor.putString("junta", usuario.getJunta());
        editor.putString("sesion", usuario.getStatus());
        editor.putString("personal_id", usuario.getPersonal_id());
        editor.putString("email", usuario.getEmail());
        editor.putString("imei", deviceId);
        editor.putString("uuid", usuario.getUuid());
        editor.commit();
        editor.apply();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, and returning true stops the default handling, so the activity
        // finishes only through the "Si" button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The second setIcon call replaces the first, so the dialog shows the "question"
            // drawable.
            new AlertDialog.Builder(LogActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Salir")
                    .setMessage("¿Estás seguro de salir de la aplicación?")
                    .setNegativeButton("Cancelar", null)
                    .setIcon(getResources().getIdentifier("question","drawable", getPackageName()))
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                    }).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
