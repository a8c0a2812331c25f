/*
 * Drives FormActivity under Robolectric: catalogos stores the session and catalog rows, sembrar
 * stores a prepared sampling, abrir opens the form, ubicar feeds a GPS fix and capturar fills one
 * plant through the plant dialog. The tests then check the counters and averages kept in Realm,
 * the toasts for rejected saves, the record the local test server received and the intent back to
 * MainActivity. Spinners report their selection only after pasar lets the main looper draw, so
 * each group of selections is followed by it.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.location.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.*;

import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixvilor.movil.simsorgonacional.Activities.FormActivity;
import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Models.*;

/** Capture of an exploration or a sampling in FormActivity. */
public class CapturaTest extends AppTest {

    @Test
    public void muestreoDe25PlantasQuedaSinTerminarYAlGuardarLlegaAlServidor() {
        Realm realm = catalogos();
        sembrar(realm, 41, "1", 25); // a record already there: the new one takes 42
        FormActivity form = abrir("101", 0);
        // Accuracy 5 passes the precision check that rejects 30 in the exploration test.
        ubicar(5f);
        ((Spinner) form.findViewById(R.id.spActividad)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spFeno)).setSelection(2);
        // Lets both spinner selections reach their listeners before the first plant is added.
        pasar();
        for (int p = 1; p <= 25; p++) {
            // plant 1: 3 + 35; plant 7 (point 2 / plant 2): 13 + 150; plant 25: 75; the rest 0
            capturar(form, p == 1 ? new int[]{1, 0, 3} : p == 7 ? new int[]{0, 2, 0, 0, 5} : p == 25 ? new int[]{0, 0, 0, 4} : new int[0]);
            if (p == 1) {
                Muestreo m = realm.where(Muestreo.class).equalTo("id", 42).findFirst();
                // Status 3, 1 point, 1 plant, 5 leaves, 1 positive plant and 2 positive leaves (3
                // and 35).
                assertEquals("3 1 1 5 1 2", resumen(m));
                assertEquals(38, (int) m.getPuntos().get(0).getPlantas().get(0).getSum_estimado());
                assertEquals("1/2", siguiente(form));
                form.findViewById(R.id.btnGuardar).performClick();
                // Saving with 1 of 25 plants only warns, and the loop goes on filling the same
                // record 42.
                assertEquals("Muestreo incompleto, lleva capturado 1 de 25 plantas necesarias.", ShadowToast.getTextOfLatestToast());
            }
            // After five plants point 1 is full, so the next slot rolls over to point 2, plant 1.
            if (p == 5) assertEquals("2/1", siguiente(form));
        }
        final Muestreo m = realm.where(Muestreo.class).equalTo("id", 42).findFirst();
        // Points are numbered 1 to 5 and plants 1 to 5 inside each point, in capture order.
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1, (int) m.getPuntos().get(i).getNum_punto());
            for (int j = 0; j < 5; j++) assertEquals(j + 1, (int) m.getPuntos().get(i).getPlantas().get(j).getNum_planta());
        }
        // Plant 7 is the second plant of point 2: leaves 2 and 5 at 13 and 150 give 163.
        Planta p7 = m.getPuntos().get(1).getPlantas().get(1);
        assertEquals(163, (int) p7.getSum_estimado());
        // Leaf 5 took spinner position 5, the sixth Estimacion row, whose id is "6".
        assertEquals("5 6", p7.getHojas().get(4).getNum_hoja() + " " + p7.getHojas().get(4).getEstimacion_id());
        assertEquals(6.52, m.getPuntos().get(1).getProm_infesta(), 1e-9); // 163 / 25
        // (38 + 163 + 75) / 25 leaves per point, over 5 points
        assertEquals(2.208, m.getPor_infesta(), 1e-9);
        // Point averages are 38, 163, 0, 0 and 75 over 25 leaves each, that is 1.52, 6.52, 0, 0
        // and 3.0, whose mean is 11.04 / 5 = 2.208; before saving the record stays at status 3,
        // with 3 positive plants and 2 + 2 + 1 = 5 positive leaves.
        assertEquals("3 5 25 125 3 5", resumen(m));
        // The screen shows the sampling average rounded to two decimals.
        assertEquals("2.21", texto(form, R.id.tvPorInfes));
        // One list row per captured plant.
        assertEquals(25, ((ListView) form.findViewById(R.id.lvMuestreo)).getAdapter().getCount());

        // With all 25 plants in, Guardar asks whether to send online; after confirming, the status
        // turns to 1 once the server's answer arrives.
        form.findViewById(R.id.btnGuardar).performClick();
        confirmar("¿Desea insertar el registro en linea?.");
        esperar(() -> "1".equals(m.getStatus()));
        // The posted JSON carries the same totals; fenologia_id 3 comes from spFeno position 2 and
        // campo_id 101 from the intent's id.
        JsonObject e = enviado(42);
        assertEquals(2.208, e.get("por_infesta").getAsDouble(), 1e-9);
        assertEquals("25 125 3 5 3 101", e.get("n_plantas") + " " + e.get("n_hojas") + " " + e.get("n_plantas_pos") + " "
                + e.get("n_hojas_pos") + " " + e.get("fenologia_id").getAsString() + " " + e.get("campo_id").getAsString());
        vuelveAMain(form, "1", "Guardado local e insertado línea.", "Se insertó el registro.");
    }

    @Test
    public void exploracionNuevaSeRechazaSinPrecisionOSinReferenciaYSinRedQuedaLocal() {
        Realm realm = catalogos();
        FormActivity form = abrir("-1", 0);
        pasar();
        // The position is checked before anything else: the save is refused with no fix and again
        // with accuracy 30.
        form.findViewById(R.id.btnGuardar).performClick(); // no fix yet
        assertEquals("Esperando menor precisión.", ShadowToast.getTextOfLatestToast());
        ubicar(30f);
        form.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Esperando menor precisión.", ShadowToast.getTextOfLatestToast());
        ubicar(8f);
        // Accuracy 8 passes, so the next check, the empty reference, is reached; nothing has been
        // stored yet.
        form.findViewById(R.id.btnGuardar).performClick();
        assertEquals("La referencia no debe ir vacia.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, realm.where(Muestreo.class).findAll().size());

        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both network types makes the app see no connection, so the save must stay on
        // the phone and the server's count must not grow.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        int antes = server.getActividades().size();
        ((EditText) form.findViewById(R.id.etReferencia)).setText("Junto al canal");
        ((Spinner) form.findViewById(R.id.spTipoSitio)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spResultado)).setSelection(1);
        pasar();
        form.findViewById(R.id.btnGuardar).performClick();
        // The local save completes on the looper without any request.
        idle();
        Muestreo m = realm.where(Muestreo.class).findFirst();
        assertEquals(1, (int) m.getId()); // first record of an empty table
        // Status 2 marks a record kept only on the phone; campo_id -1 comes from the intent,
        // spTipoSitio position 2 gives type 3, accuracy is formatted with two decimals and user 11
        // comes from the session preferences.
        assertEquals("2 1 -1 1 Junto al canal 3 8.00 11", m.getStatus() + " " + m.getActividad_id() + " " + m.getCampo_id() + " "
                + m.getResultado_id() + " " + m.getReferencia() + " " + m.getTipo_sitio() + " " + m.getAccuracy() + " " + m.getUser_id());
        assertEquals(antes, server.getActividades().size());
        vuelveAMain(form, "1", "Guardado local.", "Actividad guardada correctamente");
    }

    @Test
    public void muestreoSinTerminarSeRetomaConSusContadores() {
        Realm realm = catalogos();
        sembrar(realm, 5, "3", 6); // point 1 full, point 2 with its plant 1
        // A non-zero muestreo_id reopens that stored record instead of starting a new one.
        FormActivity form = abrir("101", 5);
        ubicar(5f);
        pasar();
        // Six stored plants put the next slot at point 2, plant 2, and the activity can no longer
        // be changed for a resumed record.
        assertEquals("2/2", siguiente(form));
        assertFalse(form.findViewById(R.id.spActividad).isEnabled());
        // Only point 1 has a positive leaf: 150 / 25 = 6.0 there and 0 in point 2, averaged to
        // 3.00.
        assertEquals("3.00", texto(form, R.id.tvPorInfes));
        capturar(form, 4); // 75 on leaf 1
        // Still a single record: the new plant went into sampling 5.
        assertEquals(1, realm.where(Muestreo.class).findAll().size());
        Muestreo m = realm.where(Muestreo.class).findFirst();
        // Now 7 plants, 35 leaves and 2 positive plants, each with one positive leaf.
        assertEquals("3 2 7 35 2 2", resumen(m));
        assertEquals(2, (int) m.getPuntos().get(1).getPlantas().get(1).getNum_planta());
        assertEquals(7.5, m.getPuntos().get(1).getProm_infesta(), 1e-9); // 75 / 10 leaves
        assertEquals(6.75, m.getPor_infesta(), 1e-9); // (6.0 + 7.5) / 2
        assertEquals("2/3", siguiente(form));
    }

    @Test
    public void unPuntoConPlantasSinHojasPromediaCero() {
        RealmList<Planta> plantas = new RealmList<>();
        plantas.add(new Planta(1, 0, new RealmList<Hoja>(), 25.86, -97.5, "", ""));
        Punto punto = new Punto(1, null, plantas, "", "");
        punto.obtenerPromInfestacion();
        assertEquals(0.0, punto.getProm_infesta(), 0);
    }

    static final String IMEI = "356938035643809";
    static final int[] HOJAS = {R.id.spH1, R.id.spH2, R.id.spH3, R.id.spH4, R.id.spH5};

    /** Catalogs as the login downloads them, and the session's user. */
    static Realm catalogos() {
        // commit writes at once, so the form finds the session and user 11 when it is created.
        prefs().edit().putString("sesion", "1").putString("user_id", "11").putString("imei", IMEI).commit();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Estimacion ids 1 to 6 follow the order of these values, so leaf spinner position i
        // stands for estimados[i], e.g. position 3 is 35.
        int[] estimados = {0, 3, 13, 35, 75, 150};
        for (int i = 0; i < 6; i++) realm.copyToRealmOrUpdate(new Estimacion("" + (i + 1), "r" + i, estimados[i]));
        for (int i = 1; i <= 5; i++) realm.copyToRealmOrUpdate(new Fenologia("" + i, "F" + i));
        for (int i = 1; i <= 3; i++) realm.copyToRealmOrUpdate(new Tipo("" + i, "T" + i));
        // The single location, id 101, is the field the forms here are opened for.
        realm.copyToRealmOrUpdate(new Ubicacion("101", "S101", "El Mezquite", 25.86, -97.5, 10.0, "1"));
        realm.commitTransaction();
        return realm;
    }

    /** A sampling of n plants of user 11 whose only positive leaf is plant 1's first (150); totals by hand. */
    static Muestreo sembrar(Realm realm, int id, String status, int n) {
        RealmList<Punto> puntos = new RealmList<>();
        // Points hold up to five plants: n = 6 gives point 1 with five plants and point 2 with
        // one.
        for (int p = 0; p * 5 < n; p++) {
            RealmList<Planta> plantas = new RealmList<>();
            for (int q = 0; q < 5 && p * 5 + q < n; q++) {
                RealmList<Hoja> hojas = new RealmList<>();
                // p + q + h equals 1 only for point 1, plant 1, leaf 1, the one leaf at 150 with
                // Estimacion id "6".
                for (int h = 1; h <= 5; h++) hojas.add(p + q + h == 1 ? new Hoja(h, "6", 150.0, "", "") : new Hoja(h, "1", 0.0, "", ""));
                plantas.add(new Planta(q + 1, p + q == 0 ? 150 : 0, hojas, 25.8601, -97.5, "", ""));
            }
            // Point 1 averages 150 over its leaves, e.g. 150 / 25 = 6.0; every later point is 0.
            puntos.add(new Punto(p + 1, p == 0 ? 150.0 / (plantas.size() * 5) : 0.0, plantas, "", ""));
        }
        // Totals are set by hand: n plants, 5n leaves, one positive plant and one positive leaf,
        // and the sampling average is point 1's average divided by the number of points, e.g. 6.0
        // / 2 = 3.0 for n = 6.
        Muestreo m = new Muestreo(id, "", "101", 25.8601, -97.5, "", "", "11", IMEI, "2", null, null, null, "3", puntos.size(),
                n, 5 * n, 1, 1, puntos.get(0).getProm_infesta() / puntos.size(), puntos, status, "", "");
        realm.beginTransaction();
        // Returns the managed object, so callers see the changes the app later makes to that
        // record.
        m = realm.copyToRealmOrUpdate(m);
        realm.commitTransaction();
        return m;
    }

    /** As HomeFragment.goToForm opens it. */
    private static FormActivity abrir(String id, int muestreoId) {
        // Boxing muestreoId makes putExtra pick its Serializable overload, so the extra travels as
        // an Integer object; 0 leads to a new record.
        Intent intent = new Intent(context(), FormActivity.class).putExtra("id", id).putExtra("campo", "El Mezquite")
                .putExtra("lat", "25.86").putExtra("lon", "-97.5").putExtra("muestreo_id", (Integer) muestreoId);
        return Robolectric.buildActivity(FormActivity.class, intent).setup().get();
    }

    private static void ubicar(float precision) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(25.8601);
        l.setLongitude(-97.5);
        l.setAccuracy(precision);
        // idle delivers the simulated fix to the app's location listener before the caller goes
        // on.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** One plant through dialog_form: positions in the estimaciones of leaves 1.., the rest stay at 0. */
    private static void capturar(FormActivity form, int... posiciones) {
        form.findViewById(R.id.btnAgregarPlanta).performClick();
        // The plant dialog is the latest one shown after the button press.
        Dialog d = ShadowDialog.getLatestDialog();
        hojas(d, posiciones);
        d.findViewById(R.id.btnGuardaPlanta).performClick();
        // Lets the save update the form's counters and list before the caller checks them.
        idle();
    }

    /** Not setSelection(int): Robolectric's shadow of it calls the listener at once with a null row
     *  view; setSelection(int, false) lays the spinner out and the listener gets the row, as on a device. */
    static void hojas(Dialog d, int... posiciones) {
        // Leaves past the given positions keep position 0, estimate 0.
        for (int i = 0; i < posiciones.length; i++) ((Spinner) d.findViewById(HOJAS[i])).setSelection(posiciones[i], false);
        pasar();
    }

    /** Lets the Choreographer draw, so spinners lay out and report their selection. */
    static void pasar() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** status, n_puntos, n_plantas, n_hojas, n_plantas_pos, n_hojas_pos */
    static String resumen(Muestreo m) {
        return m.getStatus() + " " + m.getN_puntos() + " " + m.getN_plantas() + " " + m.getN_hojas() + " "
                + m.getN_plantas_pos() + " " + m.getN_hojas_pos();
    }

    private static String siguiente(Activity a) {
        // The next slot to capture as point/plant, e.g. 1/2 after the first plant.
        return texto(a, R.id.tvPunto) + "/" + texto(a, R.id.tvPlanta);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void confirmar(String mensaje) {
        // Idles first so the dialog opened by the press is showing, then again after the positive
        // button so its action runs.
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mensaje, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static JsonObject enviado(int id) {
        // Matches on id and user 11 among the records the server received; null when none matches.
        for (JsonObject a : server.getActividades())
            if (a.get("id").getAsInt() == id && "11".equals(a.get("user_id").getAsString())) return a;
        return null;
    }

    static void vuelveAMain(Activity a, String extra1, String extra2, String extra3) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The three texts MainActivity receives to report the save are compared joined with "|".
        assertEquals(extra1 + "|" + extra2 + "|" + extra3,
                i.getStringExtra("extra1") + "|" + i.getStringExtra("extra2") + "|" + i.getStringExtra("extra3"));
    }
}
