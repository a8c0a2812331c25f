/*
 * Covers the profile fragment, reached from MainActivity's drawer, and its options menu. It checks
 * the user fields shown from preferences, re-downloading the assigned locations, sharing a screen
 * capture by e-mail, and logging out. abrirPerfil stores a full session and one location the
 * server does not assign. A successful download therefore shows as the count going from 1 to 3 and
 * that row disappearing, while failed or offline downloads keep it. The ActivityController is kept
 * in a field so a test can tear the activity down while a request is still open.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.TextView;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ixvilor.movil.simsorgonacional.Activities.LogActivity;
import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.Util.Util;

/** The profile screen and its menu. */
public class PerfilTest extends AppTest {

    /**
     * The default Realm the app also uses, used here to seed rows and to check what the screens
     * left in it.
     */
    private final Realm realm = Realm.getDefaultInstance();
    private ActivityController<MainActivity> controlador;

    /** tecnico1's session as the login stores it, one stale location, then the drawer's Perfil. */
    private MainActivity abrirPerfil() {
        prefs().edit().putString("sesion", "1").putString("user_id", "11").putString("nombre", "Juan").putString("junta", "JLSV")
                .putString("junta_id", "3").putString("personal_id", "101").putString("email", "t1@ejemplo.mx")
                .putString("imei", "3569").putString("uuid", "a1b2c3d4-0011").commit();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(new Ubicacion("104", "TAM-0104", "San Fernando", 25.845, -97.485, 15.0, "1"));
        realm.commitTransaction();
        // The controller is kept so a test can pause, stop and destroy the activity later.
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controlador.get();
        ((NavigationView) main.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.menu_perfil, 0);
        idle();
        return main;
    }

    private static String texto(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String mensaje() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void muestraLosDatosDelUsuarioYDescargaDeNuevoLasUbicaciones() {
        MainActivity main = abrirPerfil();
        // Parallel arrays: each view must show the preference at the same index.
        int[] vistas = {R.id.tvNombre, R.id.tvJunta, R.id.tvUUID, R.id.tvUserID, R.id.tvPersonalID, R.id.tvEmail, R.id.tvIMEI};
        String[] claves = {"nombre", "junta", "uuid", "user_id", "personal_id", "email", "imei"};
        for (int i = 0; i < vistas.length; i++) {
            assertEquals(prefs().getString(claves[i], null), texto(main, vistas[i]));
        }
        // Only location 104 is stored before the download.
        assertEquals("1", texto(main, R.id.tvNumUbicaciones));

        shadowOf(main).clickMenuItem(R.id.mp_trampas);
        // Waits for both the new count and the closed progress dialog, so the check after it sees
        // the finished replacement.
        esperar(() -> "3".equals(texto(main, R.id.tvNumUbicaciones)) && !ShadowDialog.getLatestDialog().isShowing());
        // 104 is gone, so the download replaces the stored set instead of adding to it.
        assertEquals(null, realm.where(Ubicacion.class).equalTo("id", "104").findFirst());
    }

    @Test
    public void compartirGuardaLaCapturaYLaOfreceDescargadaPorCorreo() throws Exception {
        MainActivity main = abrirPerfil();
        // Runs main-looper work due within the next 100 ms before sharing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // external storage with Downloads in it, as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Sharing saves a screen capture into Downloads and starts a chooser around a send intent.
        shadowOf(main).clickMenuItem(R.id.mp_compartir);

        Intent selector = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        assertArrayEquals(new String[] {"soporte@support.example"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Soporte SIMSORGO", correo.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the HTML that Util.creaTextoEnviar builds from the same preferences,
        // rendered to plain text.
        assertEquals(Html.fromHtml(Util.creaTextoEnviar(prefs())).toString(),
                correo.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        // The attachment is a content URI with read permission granted; its last path segment
        // names the file in Downloads.
        Uri uri = correo.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((correo.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File archivo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
        byte[] c = Files.readAllBytes(archivo.toPath());
        // JPEG (FF D8) or PNG (89 'P')
        assertTrue(c[0] == (byte) 0xFF && c[1] == (byte) 0xD8 || c[0] == (byte) 0x89 && c[1] == 'P');
    }

    @Test
    public void unaDescargaFallidaConservaLasUbicacionesAunSiSeSalioDeLaPantalla() throws Exception {
        MainActivity main = abrirPerfil();
        conServidorEnError(() -> {
            shadowOf(main).clickMenuItem(R.id.mp_trampas);
            // The failure shows a toast, closes the dialog and leaves the count at 1.
            esperar(() -> "Hubo un error al obtener las ubicaciones asignadas.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("1", texto(main, R.id.tvNumUbicaciones));
            // the answer comes after the screen is gone
            shadowOf(main).clickMenuItem(R.id.mp_trampas);
            // The second request is still open when the activity is destroyed, and
            // esperarRespuestas lets it finish afterwards.
            controlador.pause().stop().destroy();
            esperarRespuestas();
        });
        // Neither failure, before or after the activity was destroyed, removed the stored
        // location.
        assertEquals(1, realm.where(Ubicacion.class).findAll().size());
    }

    @Test
    public void sinConexionNoDescargaNiCierraSesion() {
        MainActivity main = abrirPerfil();
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network of either type, the download is refused at once with a toast and no
        // dialog.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(main).clickMenuItem(R.id.mp_trampas);
        assertEquals("Sin conexión a internet.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, realm.where(Ubicacion.class).findAll().size());

        // Logout without a connection is refused with a dialog.
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        assertEquals("Por seguridad se necesita contar con acceso a internet para cerrar sesión.", mensaje());
    }

    @Test
    public void cerrarSesionSeNiegaConPendientesYSiNoBorraTodoYVuelveAlLogin() {
        MainActivity main = abrirPerfil();
        Muestreo pendiente = new Muestreo();
        pendiente.setId(1);
        pendiente.setStatus("2");
        realm.beginTransaction();
        // The managed copy returned is kept, so later setStatus calls inside a transaction change
        // the stored row.
        pendiente = realm.copyToRealmOrUpdate(pendiente);
        realm.commitTransaction();
        // A record in status "2" blocks logout.
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        assertEquals("Cuenta con registros pendientes por enviar.", mensaje());

        realm.beginTransaction();
        // Once no record is in status "2", logout asks for confirmation.
        pendiente.setStatus("1");
        realm.commitTransaction();
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming deletes records and locations, clears every preference and returns to
        // LogActivity.
        assertTrue(realm.where(Muestreo.class).findAll().isEmpty());
        assertTrue(realm.where(Ubicacion.class).findAll().isEmpty());
        assertEquals("{}", prefs().getAll().toString());
        assertEquals(LogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
