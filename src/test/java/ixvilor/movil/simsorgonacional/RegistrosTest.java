/*
 * Drives MainActivity's records screen under Robolectric against the Realm store, and checks the
 * labels, list rows, dialogs, toasts, started intents and stored statuses that follow. guardar
 * seeds Muestreo rows, abrir opens the screen on its records item, and the tests then tap rows,
 * menu items and dialog buttons. tocar opens a row's detail dialog and also asserts which of its
 * four buttons show, so each call is an assertion too. Sends go to the AppTest server, and esperar
 * waits until their effect appears before the test reads the store or the screen.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import java.time.LocalDate;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixvilor.movil.simsorgonacional.Activities.EditActivity;
import ixvilor.movil.simsorgonacional.Activities.FormActivity;
import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;

/** The records kept on the phone. */
public class RegistrosTest extends AppTest {

    /** The server keeps what it is sent across tests: a fresh imei makes each test's records new to it. */
    private final String imei = UUID.randomUUID().toString();

    /**
     * Stores a Muestreo with this id, dated dias days from today, with the given status. Every
     * other field is fixed, and the imei is this test's own. Example: guardar(4, -1, "2") makes
     * record 4 a pending one dated yesterday. The today list leaves it out, but the pending count
     * still includes it.
     */
    private void guardar(int id, int dias, String status) {
        Muestreo m = new Muestreo();
        m.setId(id);
        // LocalDate.toString gives ISO yyyy-MM-dd text, the same form as the fixed date set in the
        // calendar test.
        m.setFecha(LocalDate.now().plusDays(dias).toString());
        m.setCampo_id("101");
        m.setLatitud(25.86);
        m.setLongitud(-97.5);
        m.setDistancia_qr("3");
        m.setUser_id("11");
        m.setImei(imei);
        m.setActividad_id("1");
        m.setResultado_id("1");
        m.setStatus(status);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(m);
        realm.commitTransaction();
    }

    /**
     * Looks up the stored record with that id; the history test expects null once it is deleted.
     */
    private static Muestreo registro(int id) {
        return Realm.getDefaultInstance().where(Muestreo.class).equalTo("id", id).findFirst();
    }

    /**
     * Static so a test can pause, stop and destroy the screen abrir opened, and then see answers
     * that arrive after it is gone.
     */
    private static ActivityController<MainActivity> controlador;

    /**
     * setup() creates and resumes the activity. Picking the records item of the navigation menu
     * then makes the records list the one shown. idle after each step runs posted work, so the
     * list and labels are filled before the test reads them.
     */
    private static MainActivity abrir() {
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controlador.get();
        idle();
        ((NavigationView) main.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.menu_reg, 0);
        idle();
        return main;
    }

    private static String texto(Object origen, int id) {
        // Dialog, View and the activity each have their own findViewById. Anything that is not a
        // Dialog or View is cast to MainActivity, and a wrong type fails there.
        View v = origen instanceof Dialog ? ((Dialog) origen).findViewById(id)
                : origen instanceof View ? ((View) origen).findViewById(id) : ((MainActivity) origen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Taps the row and returns the detail dialog with the visibility of its four buttons. */
    private static Dialog tocar(MainActivity main, int fila, String botones) {
        ListView lista = main.findViewById(R.id.lvRegistros);
        lista.performItemClick(null, fila, fila);
        idle();
        // The newest dialog is the detail that the click just opened.
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder visibles = new StringBuilder();
        // This order fixes the flag string as reenviar, edit, enviar, completar. So "0110" means
        // only edit and enviar show, and "1000" means only reenviar.
        for (int id : new int[] {R.id.btnReenviar, R.id.btnEdit, R.id.btnEnviar, R.id.btncompletar}) {
            visibles.append(d.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
        }
        assertEquals(botones, visibles.toString());
        return d;
    }

    private static Intent iniciada(MainActivity main) {
        Intent i = shadowOf(main).getNextStartedActivity();
        // Skips permission-request intents, so the first real screen started, such as EditActivity
        // or FormActivity, is returned. Gives null if none was started.
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            i = shadowOf(main).getNextStartedActivity();
        }
        return i;
    }

    @Test
    public void cuentaPendientesListaLosDeHoyYEnviaUnoPendiente() {
        guardar(1, 0, "1");
        guardar(2, 0, "2");
        guardar(3, 0, "3");
        guardar(4, -1, "2");
        MainActivity main = abrir();
        // The pending count is 2 because records 2 and 4 have status "2"; record 4 counts although
        // it is from yesterday.
        assertEquals("2", texto(main, R.id.tvNumUbicacion));
        // Only today's three records are listed and counted.
        assertEquals("Hay un total de 3 registros capturados.", texto(main, R.id.LabelInfoTotalRef));
        ListView lista = main.findViewById(R.id.lvRegistros);
        assertEquals("Pendiente", texto(lista.getAdapter().getView(1, null, lista), R.id.tvMueStatus));

        // A pending row shows edit and enviar; valorDiv1 holds the record's id.
        Dialog d = tocar(main, 1, "0110");
        assertEquals("2", texto(d, R.id.valorDiv1));
        d.findViewById(R.id.btnEnviar).performClick();
        // Sending finishes later, so the test waits for record 2 to turn to status "1". The count
        // then drops to 1, which is record 4 alone.
        esperar(() -> "1".equals(registro(2).getStatus()));
        assertEquals("1", texto(main, R.id.tvNumUbicacion));
        assertTrue(server.getActividades().stream().anyMatch(a -> imei.equals(a.get("imei").getAsString())));
    }

    @Test
    public void elCalendarioCambiaLaFechaListada() {
        guardar(1, 0, "1");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Moves record 1 to a fixed past date so that it differs from today's record 2.
        registro(1).setFecha("2024-03-05");
        realm.commitTransaction();
        guardar(2, 0, "1");
        MainActivity main = abrir();
        main.findViewById(R.id.getf_ini).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March, matching the stored date.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05 de Marzo de 2024", texto(main, R.id.f_ini));
        // Only record 1 matches the chosen date, so the total is 1. Its status "1" row shows only
        // reenviar.
        assertEquals("Hay un total de 1 registros capturados.", texto(main, R.id.LabelInfoTotalRef));
        tocar(main, 0, "1000");
        assertEquals("1", texto(ShadowDialog.getLatestDialog(), R.id.valorDiv1));
    }

    @Test
    public void losBotonesDelDetalleAbrenLaEdicionOLaCaptura() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Campo id "101" is the one guardar puts on every record. This Ubicacion therefore
        // supplies the campo name that the edit intent carries.
        realm.copyToRealmOrUpdate(new Ubicacion("101", "TAM-0101", "El Mezquite", 25.86, -97.5, 12.5, "1"));
        realm.commitTransaction();
        guardar(7, 0, "2");
        guardar(8, 0, "3");
        MainActivity main = abrir();

        // Row 0 is record 7, which is pending. Its edit intent carries the campo id and name, and
        // the record's latitude and longitude as text.
        tocar(main, 0, "0110").findViewById(R.id.btnEdit).performClick();
        Intent edicion = iniciada(main);
        assertEquals(EditActivity.class.getName(), edicion.getComponent().getClassName());
        assertEquals("101", edicion.getStringExtra("id"));
        assertEquals("El Mezquite", edicion.getStringExtra("campo"));
        assertEquals("25.86", edicion.getStringExtra("lat"));
        assertEquals("-97.5", edicion.getStringExtra("lon"));
        assertEquals(7, edicion.getIntExtra("muestreo_id", 0));

        // Record 8, with status "3", shows only completar, and its detail hides the map.
        Dialog d = tocar(main, 1, "0001");
        assertEquals(View.GONE, d.findViewById(R.id.mapView).getVisibility());
        d.findViewById(R.id.btncompletar).performClick();
        Intent captura = iniciada(main);
        assertEquals(FormActivity.class.getName(), captura.getComponent().getClassName());
        assertEquals(8, captura.getIntExtra("muestreo_id", 0));
    }

    @Test
    public void reenviarMuestraLaRespuestaDelServidor() {
        guardar(5, 0, "1");
        MainActivity main = abrir();
        // The first resend is accepted. The second is refused because the server already holds
        // that record. Titles and messages are paired by round.
        String[] titulos = {"Se insertó el registro.", "No se insertó el registro."};
        String[] mensajes = {"Se insertó el registro.", "El registro ya existe en el servidor."};
        for (int i = 0; i < 2; i++) {
            tocar(main, 0, "1000").findViewById(R.id.btnReenviar).performClick();
            // Copied to a local because the lambda cannot capture i, which the loop changes.
            String titulo = titulos[i];
            esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && titulo.equals(texto(ShadowDialog.getLatestDialog(), R.id.alertTitle)));
            assertEquals(mensajes[i], texto(ShadowDialog.getLatestDialog(), android.R.id.message));
            // Dismissed so the next round waits for a new answer dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void unaRespuestaDeErrorAvisaYLaQueLlegaTardeSeGuarda() throws Exception {
        guardar(1, 0, "1");
        guardar(2, 0, "2");
        MainActivity main = abrir();
        // While the server errs, both the menu send and a single resend end in the same error
        // toast.
        conServidorEnError(() -> {
            shadowOf(main).clickMenuItem(R.id.menu_reg_enviar);
            esperar(() -> "Error al enviar los registros.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Reset so that the second wait needs a new toast rather than the first one.
            ShadowToast.reset();
            tocar(main, 0, "1000").findViewById(R.id.btnReenviar).performClick();
            esperar(() -> "Error al enviar los registros.".equals(ShadowToast.getTextOfLatestToast()));
        });
        // The failed send leaves record 2 pending.
        assertEquals("2", registro(2).getStatus());
        // the answer comes after the screen is gone
        shadowOf(main).clickMenuItem(R.id.menu_reg_enviar);
        // The screen is destroyed before the answer lands. Record 2 still ends up sent, so the
        // store update does not depend on the screen living.
        controlador.pause().stop().destroy();
        esperarRespuestas();
        assertEquals("1", registro(2).getStatus());
    }

    @Test
    public void enviarPendientesMarcaCadaUnoPorSuRespuesta() {
        guardar(1, 0, "1");
        MainActivity main = abrir();
        shadowOf(main).clickMenuItem(R.id.menu_reg_enviar);
        // Record 1 is already sent, so there is nothing pending and only a toast shows.
        assertEquals("No faltan registros por enviar..", ShadowToast.getTextOfLatestToast());

        // Records 2 and 3 are pending, one from yesterday, so the send is not limited to today's
        // records.
        guardar(2, -1, "2");
        guardar(3, 0, "2");
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo movil = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Removing both networks makes the device offline. The mobile info is kept in movil to
        // restore later.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(main).clickMenuItem(R.id.menu_reg_enviar);
        assertEquals("Sin conexión a internet.", ShadowToast.getTextOfLatestToast());
        // While offline nothing is sent, and record 2 stays pending.
        assertEquals("2", registro(2).getStatus());

        // Restoring the mobile network alone is enough to send again.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, movil);
        shadowOf(main).clickMenuItem(R.id.menu_reg_enviar);
        esperar(() -> "1".equals(registro(2).getStatus()) && "1".equals(registro(3).getStatus()));
        // Both records are sent, so the pending count reads 0.
        assertEquals("0", texto(main, R.id.tvNumUbicacion));
    }

    @Test
    public void limpiarHistorialSeNiegaConPendientesYBorraLosDeMasDeSieteDias() {
        // The records are 30, 8, 6 and 0 days old, and today's record 4 is pending.
        guardar(1, -30, "1");
        guardar(2, -8, "3");
        guardar(3, -6, "1");
        guardar(4, 0, "2");
        MainActivity main = abrir();
        shadowOf(main).clickMenuItem(R.id.menu_reg_reiniciar);
        idle();
        // A pending record blocks clearing, so all four records stay.
        assertEquals("No se puede limpiar historial", texto(ShadowDialog.getLatestDialog(), R.id.alertTitle));
        assertEquals(4, Realm.getDefaultInstance().where(Muestreo.class).findAll().size());

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // With nothing pending, the confirmation dialog appears instead.
        registro(4).setStatus("1");
        realm.commitTransaction();
        shadowOf(main).clickMenuItem(R.id.menu_reg_reiniciar);
        idle();
        AlertDialog pregunta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Limpiar historial?", texto(pregunta, R.id.alertTitle));
        pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Records older than seven days are deleted whatever their status; here that is the ones
        // 30 and 8 days old.
        assertNull(registro(1));
        assertNull(registro(2));
        // Record 3, at 6 days old, is kept. The list still counts only today's record 4.
        assertEquals("1", registro(3).getStatus());
        assertEquals("Hay un total de 1 registros capturados.", texto(main, R.id.LabelInfoTotalRef));
    }
}
