/*
 * Runs LogActivity against the test server. One test is a full start from SplashActivity through
 * login to MainActivity; the others cover refused, empty, offline and failing cases. A successful
 * login stores the session fields in preferences and downloads four catalogs into Realm, then
 * starts MainActivity. Each failing case is checked by the sesion preference staying empty or by
 * no activity being started. Server failures come either from stopping the server or from running
 * the steps inside conServidorEnError.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixvilor.movil.simsorgonacional.Activities.LogActivity;
import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Models.Estimacion;
import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.Splash.SplashActivity;

/** Logging in against the server stand-in. */
public class LoginTest extends AppTest {

    /**
     * Builds and resumes a LogActivity on its own, without the splash.
     */
    private LogActivity abrir() {
        return Robolectric.buildActivity(LogActivity.class).setup().get();
    }

    /**
     * Fills both fields and presses accept without waiting, so callers idle or wait for the
     * outcome.
     */
    private void ingresar(LogActivity log, String usuario, String password) {
        ((EditText) log.findViewById(R.id.etUsuario)).setText(usuario);
        ((EditText) log.findViewById(R.id.etPassword)).setText(password);
        log.findViewById(R.id.btnAceptar).performClick();
    }

    /** The app as a user starts it: launcher, login, main screen. */
    @Test
    public void desdeElLanzadorElLoginGuardaLaSesionYDescargaLosCatalogos() {
        // The device id set here must come back as the stored imei.
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes by itself; its next started intent is the login screen.
        esperar(splash::isFinishing);
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ingresar(log, "tecnico1", "sorgo123");
        final Realm realm = Realm.getDefaultInstance();
        // Waits until all four catalogs hold this user's rows: 3 locations, 6 estimations, 5
        // phenologies and 3 types.
        esperar(() -> realm.where(Ubicacion.class).findAll().size() == 3
                && realm.where(Estimacion.class).findAll().size() == 6
                && realm.where(Fenologia.class).findAll().size() == 5
                && realm.where(Tipo.class).findAll().size() == 3);
        assertEquals("1", prefs().getString("sesion", ""));
        assertEquals("11", prefs().getString("user_id", ""));
        assertEquals("Juan Pérez García", prefs().getString("nombre", ""));
        assertEquals("JLSV Río Bravo", prefs().getString("junta", ""));
        assertEquals("356938035643809", prefs().getString("imei", ""));
        assertEquals("a1b2c3d4-0001-4000-8000-000000000011", prefs().getString("uuid", ""));
        // only the user's own locations: 104 and 105 belong to tecnico2
        assertNull(realm.where(Ubicacion.class).equalTo("id", "104").findFirst());
        // MainActivity is started by the login itself, and its drawer header shows the stored
        // name.
        Intent siguiente = shadowOf(log).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
        TextView usuario = ((NavigationView) main.findViewById(R.id.navView)).getHeaderView(0).findViewById(R.id.tvUsuario);
        assertEquals("Juan Pérez García", usuario.getText().toString());
    }

    @Test
    public void credencialesIncorrectasNoAbrenNada() {
        LogActivity log = abrir();
        ingresar(log, "tecnico1", "otra");
        // The refusal arrives as a toast after the request, and sesion stays empty.
        esperar(() -> "Los datos ingresados son incorrectos.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs().getString("sesion", ""));
        assertNull(shadowOf(log).getNextStartedActivity());
    }

    @Test
    public void camposVaciosOSinConexionNoEnvianNada() {
        LogActivity log = abrir();
        // The empty-field toasts are checked right after the click with no wait, so this check
        // runs before any request.
        ingresar(log, "", "sorgo123");
        assertEquals("Es obligatorio llenar el campo de usuario.", ShadowToast.getTextOfLatestToast());
        ingresar(log, "tecnico1", "");
        assertEquals("Es obligatorio llenar el campo de contraseña.", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both network types cleared the app sees no connection; the message then comes in a
        // dialog, not a toast.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        ingresar(log, "tecnico1", "sorgo123");
        idle();
        TextView mensaje = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No cuenta con conexión a Internet", mensaje.getText().toString());
        assertEquals("", prefs().getString("sesion", ""));
        assertNull(shadowOf(log).getNextStartedActivity());
    }

    @Test
    public void servidorCaidoAvisaDelError() throws Exception {
        LogActivity log = abrir();
        // The port is kept so that finally restarts the server on the same address, even if the
        // wait fails.
        int puerto = server.getPort();
        server.stop();
        try {
            ingresar(log, "tecnico1", "sorgo123");
            esperar(() -> "Hubo un error al verificar los datos ingresados.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            arrancarServidor(puerto);
        }
        // Reset so that the earlier identical toast cannot satisfy the next wait.
        ShadowToast.reset();
        conServidorEnError(() -> {
            ingresar(log, "tecnico1", "sorgo123");
            esperar(() -> "Hubo un error al verificar los datos ingresados.".equals(ShadowToast.getTextOfLatestToast()));
            // the catalogs as they are asked for after a login
            log.getFenologias();
            log.getEstimaciones();
            log.getTipos();
            log.getUbicaciones();
            // showedToast looks at every toast shown, not just the latest, since the four requests
            // may fail in any order.
            esperar(() -> ShadowToast.showedToast("Hubo un error al obtener las fenologías.")
                    && ShadowToast.showedToast("Hubo un error al obtener las estimaciones.")
                    && ShadowToast.showedToast("Hubo un error al obtener los tipos de sitios.")
                    && ShadowToast.showedToast("Hubo un error al obtener las ubicaciones asignadas."));
        });
        // No request in this test opened the main screen.
        assertNull(shadowOf(log).getNextStartedActivity());
    }

    @Test
    public void sinPermisoDelTelefonoLaSesionSeGuardaSinImei() {
        shadowOf(context()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LogActivity log = abrir();
        ingresar(log, "tecnico1", "sorgo123");
        final Realm realm = Realm.getDefaultInstance();
        esperar(() -> realm.where(Ubicacion.class).findAll().size() == 3);
        // With a null default an absent imei would print as null; the trailing empty text means it
        // was stored as an empty string.
        assertEquals("1|11|", prefs().getString("sesion", "") + "|" + prefs().getString("user_id", "") + "|" + prefs().getString("imei", null));
        assertEquals(MainActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
    }
}
