/*
 * Hosts the navigation drawer and swaps fragments into one content frame. onCreate puts the saved
 * user and junta names from the "Preferences" file into the drawer header. It keeps three optional
 * string extras from the launching intent and opens HomeFragment with them as arguments. Later
 * drawer picks go through changeFragment, which replaces the fragment and updates the checked item
 * and toolbar title. The toolbar home button opens the drawer, the info item shows an about
 * dialog, and Back asks before finishing.
 */
package ixvilor.movil.simsorgonacional.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.realm.Realm;

import ixvilor.movil.simsorgonacional.API.API;
import ixvilor.movil.simsorgonacional.API.APIServices.IxvilorService;
import ixvilor.movil.simsorgonacional.Fragments.ComplementosFragment;
import ixvilor.movil.simsorgonacional.Fragments.DistribucionFragment;
import ixvilor.movil.simsorgonacional.Fragments.HomeFragment;
import ixvilor.movil.simsorgonacional.Fragments.PerfilFragment;
import ixvilor.movil.simsorgonacional.Fragments.RegistrosFragment;
import ixvilor.movil.simsorgonacional.Fragments.UbicacionesFragment;
import ixvilor.movil.simsorgonacional.R;
import ixvilor.movil.simsorgonacional.Util.Util;

public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * 1 while the intent extras still have to reach the first HomeFragment, 0 otherwise;
     * setFregmentDefault resets it after use.
     */
    private Integer enviar_extras;
    private String extra1;
    private String extra2;
    private String extra3;
    private SharedPreferences prefs;
    private String usuario;
    private String junta;
    private IxvilorService service;
    private ProgressDialog progress;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Realm.init must come before getDefaultInstance in this activity too.
        Realm.init(MainActivity.this);
        realm = Realm.getDefaultInstance();
        service = API.getApi().create(IxvilorService.class);
        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        //Configuramos la Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navView);
        // Read once here, so the header keeps these names until the activity is recreated.
        usuario = Util.getNameUserPrefs(prefs);
        junta = Util.getNameJuntaPrefs(prefs);
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.tvUsuario)).setText(usuario);
        ((TextView) header.findViewById(R.id.tvJunta)).setText(junta);

        enviar_extras = 0;
        Bundle datos = this.getIntent().getExtras();
        // Any extras bundle sets the flag, even one without these keys. A missing key leaves its
        // field null, and HomeFragment then gets a null argument.
        if(datos!=null) {
            enviar_extras=1;
            extra1 = datos.getString("extra1");
            extra2 = datos.getString("extra2");
            extra3 = datos.getString("extra3");
        }
        // Repeats LogActivity's permission request, again without waiting for the result.
        verifyPermission();
        // Must run after the extras are read and after navigationView is bound, because it uses
        // both.
        setFregmentDefault();
        //Quitar transparencia a iconos (quitar color gris).
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // An id with no case leaves fragment null and fragmentTransaction false,
                        // so nothing happens and the drawer stays open.
                        Fragment fragment = null;
                        boolean fragmentTransaction = false;
                        switch (menuItem.getItemId()){
                            case R.id.menu_home:{
                                fragment = new HomeFragment();
                                fragmentTransaction = true;
                                break;
                            }
                            case R.id.menu_perfil:{
                                fragment = new PerfilFragment();
                                fragmentTransaction = true;
                                break;
                            }
                            case R.id.menu_ubicaciones:{
                                fragment = new UbicacionesFragment();
                                fragmentTransaction = true;
                                break;
                            }
                            case R.id.menu_comple:{
                                fragment = new ComplementosFragment();
                                fragmentTransaction = true;
                                break;
                            }
                            case R.id.menu_dist:{
                                fragment = new DistribucionFragment();
                                fragmentTransaction = true;
                                break;
                            }
                            case R.id.menu_reg:{
                                fragment = new RegistrosFragment();
                                fragmentTransaction = true;
                                break;
                            }
                            // The info item shows a dialog only: no fragment, checked item or
                            // title changes.
                            case R.id.menu_info:{
                                infoVersion();
                                fragmentTransaction = false;
                                drawerLayout.closeDrawers();
                                break;
                            }
                        }
                        if(fragmentTransaction){
                            changeFragment(fragment, menuItem);
                            drawerLayout.closeDrawers();
                        }
                        // Returning false tells NavigationView not to mark the item itself.
                        // changeFragment has already called setChecked, so the chosen entry still
                        // shows as checked.
                        return false;
                    }
                }
        );
    }

    /**
     * Builds the about text from two format strings: app_descrip filled with the app name, and
     * app_credits filled with the app name and the version text. The two are joined by a single
     * space.
     */
    private void infoVersion(){
        String app_name= getString(R.string.app_name);
        String desc= getString(R.string.app_descrip, app_name);
        String version= getString(R.string.app_credits, app_name, "1.2.0");
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(app_name)
                .setMessage(desc+" "+version)
                .setPositiveButton("Ok", null)
                .setIcon(getResources().getIdentifier("logo","drawable", getPackageName()))
                .show();
    }

    /**
     * Always marks menu item 0 as current, so the first drawer entry must be the home entry for
     * the check and title to match.
     */
    private void setFregmentDefault(){
        Fragment fragment = new HomeFragment();
        // Arguments are attached only on the first call after an intent with extras. Because the
        // flag is reset, a later call would open HomeFragment without them.
        if(enviar_extras.equals(1)){
            Bundle bundle = new Bundle();
            bundle.putString("status", extra1);
            bundle.putString("titulo", extra2);
            bundle.putString("msj", extra3);
            fragment.setArguments(bundle);
            enviar_extras = 0;
        }
        changeFragment(fragment, navigationView.getMenu().getItem(0));
    }

    /**
     * replace drops whatever fragment is in content_frame, and commit only schedules the change.
     * The check and title below update at once, before the new fragment is attached.
     */
    private void changeFragment(Fragment fragment, MenuItem item){
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        //Seleccionamos ese ítem.
        item.setChecked(true);
        //Actualizamos el título.
        getSupportActionBar().setTitle(item.getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // android.R.id.home is the toolbar button given the menu icon in onCreate; it opens
            // the drawer from the start edge.
            case android.R.id.home:{
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, and returning true stops the default handling, so only "Si" finishes;
        // the later setIcon call sets the dialog's icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(MainActivity.this)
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

    /**
     * Same check as in LogActivity: on API 23 and later, all six permissions are requested
     * together with code 100 as soon as any one is missing.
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

}
