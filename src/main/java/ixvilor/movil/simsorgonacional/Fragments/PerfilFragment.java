/*
 * Shows the profile screen: the number of stored Ubicacion records and user details read from
 * SharedPreferences through Util. Its options menu offers three actions: share a JPEG capture of
 * the profile layout with support text, download the assigned locations to replace the stored
 * ones, or log out. Log out is refused when offline or while any Muestreo has status "2".
 * Otherwise it wipes Realm and the preferences and restarts at LogActivity. The download shows the
 * progress dialog, calls the service, rewrites the Ubicacion table, and then refreshes the screen
 * through StartValues.
 */
package ixvilor.movil.simsorgonacional.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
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

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ixvilor.movil.simsorgonacional.API.API;
import ixvilor.movil.simsorgonacional.API.APIServices.IxvilorService;
import ixvilor.movil.simsorgonacional.Activities.LogActivity;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.R;
import ixvilor.movil.simsorgonacional.Util.Util;

public class PerfilFragment extends Fragment {

    private View rootView;
    private Realm realm;
    private IxvilorService service;
    private ProgressDialog progress;
    private Context context;
    private SharedPreferences prefs;
    private TextView tvNumUbicaciones, tvNombre, tvJunta, tvIMEI, tvUserID, tvPersonalID, tvEmail, tvUUID;
    /**
     * Live Realm results, re-read by StartValues after each download.
     */
    RealmResults<Ubicacion> ubicaciones;

    public PerfilFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_perfil, container, false);
        context = rootView.getContext();
        Realm.init(context);
        this.realm = Realm.getDefaultInstance();
        prefs = getActivity().getApplicationContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // Retrofit-backed service; its calls run asynchronously through enqueue.
        service = API.getApi().create(IxvilorService.class);
        // Not cancelable, so the user cannot dismiss it mid-download. Every path of
        // getUbicacionesAsig dismisses it while the screen is still there.
        progress = new ProgressDialog(getActivity());
        progress.setTitle("Descargando...");
        progress.setMessage("Obteniendo los datos solicitados.");
        progress.setCancelable(false);
        // Without this, onCreateOptionsMenu is not called and the profile menu does not appear.
        setHasOptionsMenu(true);

        BuidUI(rootView);

        // Runs after BuidUI, because it writes into the text views that BuidUI binds.
        StartValues();
        return rootView;
    }

    private void BuidUI(View rootView) {
        tvNumUbicaciones = (TextView)rootView.findViewById(R.id.tvNumUbicaciones);
        tvNombre = (TextView)rootView.findViewById(R.id.tvNombre);
        tvJunta = (TextView)rootView.findViewById(R.id.tvJunta);
        tvIMEI = (TextView)rootView.findViewById(R.id.tvIMEI);
        tvUserID = (TextView)rootView.findViewById(R.id.tvUserID);
        tvPersonalID = (TextView)rootView.findViewById(R.id.tvPersonalID);
        tvEmail = (TextView)rootView.findViewById(R.id.tvEmail);
        tvUUID = (TextView)rootView.findViewById(R.id.tvUUID);
    }

    private void StartValues() {
        ubicaciones = getUbicaciones();
        // Counts every stored location. After a download replaces the table, calling this again
        // shows the new count.
        tvNumUbicaciones.setText(""+ubicaciones.size());
        tvNombre.setText(Util.getNameUserPrefs(prefs));
        tvJunta.setText(Util.getNameJuntaPrefs(prefs));
        tvIMEI.setText(Util.getImeiPrefs(prefs));
        tvUserID.setText(Util.getNameUserIDPrefs(prefs));
        tvPersonalID.setText(Util.getPersonalIDPrefs(prefs));
        tvEmail.setText(Util.getEmailPrefs(prefs));
        tvUUID.setText(Util.getUuidPrefs(prefs));
    }

    private RealmResults<Ubicacion> getUbicaciones() {
        return realm.where(Ubicacion.class).findAll();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the profile items: logout, share and locations.
        inflater.inflate(R.menu.menu_perfil,menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_logout:
                // showInfoAlert decides whether logging out is allowed, so this only opens the
                // dialog.
                showInfoAlert();
                return true;
            case R.id.mp_compartir:

                Calendar c = Calendar.getInstance();
                // Fields are not zero-padded, so the name length varies; for example, month 3 and
                // day 7 appear as "37" in the middle of the name.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMdHms");
                String nombre_archivo = "/export_" + dateformat.format(c.getTime()) + ".jpg";
                // Get the root view here
                final ConstraintLayout finalConst = (ConstraintLayout) getActivity().findViewById(R.id.DivProfile);
                // 1. Create the bitmap of the view
                finalConst.setDrawingCacheEnabled(true);
                // The layout is found by id in the activity's hierarchy, so DivProfile has to be
                // on screen. The drawing cache then holds a bitmap of what it currently shows.
                finalConst.buildDrawingCache();
                // 2. Get the Bitmap from the drawing cache
                Bitmap bitmapView = finalConst.getDrawingCache();

                // 3. Save the bitmap to a file & send it
                String file_path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getPath().concat(nombre_archivo)).toString();
                try {
                    // Writes the capture into the public Downloads folder under the timestamped
                    // name.
                    FileOutputStream outputStream = new FileOutputStream(file_path);
                    // JPEG at quality 100, the highest setting.
                    bitmapView.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                    // Other apps read the file through the app's FileProvider (see the manifest).
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(file_path));

                    // EXTRA_EMAIL takes an array of recipient addresses.
                    String TO[] = { "soporte@support.example" };

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Soporte SIMSORGO");
                    // creaTextoEnviar builds HTML from the stored user data, and Html.fromHtml
                    // turns it into styled text for the mail body.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Util.creaTextoEnviar(prefs)));

                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the receiving app open the content URI, which it has no other
                    // permission for.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Shows a chooser so the user picks the app that sends it.
                    startActivity(Intent.createChooser(sendIntent, "Enviar vía:"));

                } catch (IOException e) {
                    e.printStackTrace();
                    // On a write failure nothing is sent; the user only sees this toast.
                    Toast.makeText(context, "No se pudo guardar la captura.", Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.mp_trampas:
                // Shown before the request; getUbicacionesAsig dismisses it on every path while
                // the screen is still there.
                showLoadingDialog();
                // Runs asynchronously; the menu returns before the download ends.
                getUbicacionesAsig();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void getUbicacionesAsig() {
        // Counts as offline only when both Util checks fail.
        if (!Util.isOnlineNet(getActivity().getApplicationContext()) && !Util.isOnlineNetM(getActivity().getApplicationContext())) {
            Toast toast = Toast.makeText(getActivity(), "Sin conexión a internet.", Toast.LENGTH_LONG);
            toast.show();
            dismissLoadingDialog();
        } else {
            // Retrofit on Android runs these callbacks on the main thread, the thread that owns
            // this fragment's Realm instance and views.
            service.getUbicaciones(Util.getNameUserIDPrefs(prefs)).enqueue(new Callback<List<Ubicacion>>() {
                @Override
                public void onResponse(Call<List<Ubicacion>> call, Response<List<Ubicacion>> response) {
                    // An empty list leaves the table empty, and StartValues then shows 0. An error
                    // status leaves no body: a failed request, which keeps the stored locations.
                    List<Ubicacion> ubicaciones = response.body();
                    if (ubicaciones == null) {
                        // Sends the missing body through onFailure with no throwable, so the user
                        // sees the same toast and the dialog closes.
                        onFailure(call, null);
                        return;
                    }
                    // Elimina las ubicaciones que fueron asignadas previamente.
                    deleteUbicaciones();
                    if (!ubicaciones.isEmpty()) {
                        for (int i = 0; i < ubicaciones.size(); i++) {
                            Ubicacion ubic = ubicaciones.get(i);
                            //Insertando datos
                            realm.beginTransaction();
                            realm.copyToRealmOrUpdate(ubic);
                            realm.commitTransaction();
                        }
                    }
                    // The user may have left the screen while the request was in flight.
                    if (getActivity() == null) {
                        return;
                    }
                    // Re-reads the count and preference fields now that the table has changed.
                    StartValues();
                    dismissLoadingDialog();
                }

                @Override
                public void onFailure(Call<List<Ubicacion>> call, Throwable t) {
                    if (getActivity() == null) {
                        return;
                    }
                    Toast toast = Toast.makeText(getActivity(), "Hubo un error al obtener las ubicaciones asignadas.", Toast.LENGTH_LONG);
                    toast.show();
                    dismissLoadingDialog();
                }
            });
        }
    }

    /**
     * Queries all locations, then deletes them inside executeTransaction, which commits when
     * execute returns and cancels the transaction if it throws.
     */
    public void deleteUbicaciones(){
        final RealmResults<Ubicacion> results = realm.where(Ubicacion.class).findAll();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                results.deleteAllFromRealm();
            }
        });
    }

    public void showLoadingDialog() {
        // Not cancelable (set in onCreateView), so it stays on screen until dismissLoadingDialog
        // runs.
        progress.show();
    }

    public void dismissLoadingDialog() {
        progress.dismiss();
    }

    /**
     * Checks in order: no connection, then pending records, then asks for confirmation. Only the
     * last case can wipe the data, and only when the user answers "Si".
     */
    private void showInfoAlert() {
        // Status "2" counts as pending here; any such record blocks logout.
        final RealmResults<Muestreo> motReal = realm.where(Muestreo.class).equalTo("status","2").findAll();
        if (!Util.isOnlineNet(getActivity().getApplicationContext()) && !Util.isOnlineNetM(getActivity().getApplicationContext())){
            new AlertDialog.Builder(context)
                    .setTitle("No se puede cerrar sesión")
                    .setMessage("Por seguridad se necesita contar con acceso a internet para cerrar sesión.")
                    .setPositiveButton("Ok", null)
                    .setIcon(getResources().getIdentifier("alerta", "drawable", context.getPackageName()))
                    .show();
        }else if(motReal.size() > 0){
            new AlertDialog.Builder(context)
                    .setTitle("No se puede cerrar sesión")
                    .setMessage("Cuenta con registros pendientes por enviar.")
                    .setPositiveButton("Ok", null)
                    .setIcon(getResources().getIdentifier("alerta", "drawable", context.getPackageName()))
                    .show();
        }else {
            new AlertDialog.Builder(context)
                    .setTitle("Cerrar sesión")
                    .setMessage("Los registros del móvil serán eliminados al cerrar sesión, ¿Seguro que desea cerrar sesión?")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // deleteAll removes every object of every Realm class, samplings
                            // included, not only locations.
                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.deleteAll();
                            realm.commitTransaction();

                            // Clears every stored preference, user fields included; apply writes
                            // them in the background.
                            prefs.edit().clear().apply();

                            Intent intento = new Intent(context,LogActivity.class);
                            // set the new task and clear flags
                            intento.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // NEW_TASK together with CLEAR_TASK ends the existing activities, so
                            // Back cannot return to this screen after logout.
                            startActivity(intento);
                        }
                    })
                    .setNegativeButton("Cancelar", null)
                    .setIcon(getResources().getIdentifier("logout", "drawable", context.getPackageName()))
                    .show();
        }
    }
}
