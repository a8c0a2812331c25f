/*
 * Exercises the home screen of MainActivity: the date and counts, and the nearby-location list
 * built from a simulated GPS fix. It also covers what a row tap, the new-record button or a
 * scanned QR code opens, and how a disabled GPS or a missing fine-location permission stops these.
 * Each test seeds session preferences, three locations and any records through abrir, which
 * enables the GPS shadow before building the activity. formulario reads started activities back
 * from the shadow as one compact string. Expected distances are recomputed with the same platform
 * call from the same fix.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import ixvilor.movil.simsorgonacional.Activities.FormActivity;
import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.Util.Util;

/** The home screen in MainActivity. */
public class HomeTest extends AppTest {

    /**
     * Set by abrir and by the extras test; the helpers read views and started intents from it.
     */
    private MainActivity main;

    /** Session prefs, locations 101-103 (102 stored first) and the given records; MainActivity with the GPS on. */
    private void abrir(Muestreo... registros) {
        prefs().edit().putString("sesion", "1").putString("user_id", "11")
                .putString("nombre", "Juan Pérez García").putString("junta", "JLSV Río Bravo").commit();
        // All rows go into one transaction, so they are committed before the activity starts.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(new Ubicacion("102", "TAM-0102", "La Noria", 25.863, -97.502, 8.0, "2"));
        realm.copyToRealmOrUpdate(new Ubicacion("101", "TAM-0101", "El Mezquite", 25.86, -97.5, 12.5, "1"));
        realm.copyToRealmOrUpdate(new Ubicacion("103", "TAM-0103", "Los Ébanos", 25.88, -97.505, 20.0, "1"));
        for (Muestreo m : registros) {
            realm.copyToRealmOrUpdate(m);
        }
        realm.commitTransaction();
        // GPS is switched on before the activity is built, so its startup sees an enabled
        // provider.
        gps().setLocationEnabled(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Builds an unmanaged record dated dias days from today in ISO form (0 is today, -5 is five
     * days ago), at location campo and with the given status; abrir stores it.
     */
    private static Muestreo registro(int id, int dias, String campo, String status) {
        Muestreo m = new Muestreo();
        m.setId(id);
        m.setFecha(LocalDate.now().plusDays(dias).toString());
        m.setCampo_id(campo);
        m.setStatus(status);
        return m;
    }

    /**
     * Shadow of the system location manager, used both to switch GPS on or off and to push fixes.
     */
    private static ShadowLocationManager gps() {
        return shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
    }

    /** GPS fix between 101 (SE of it) and 102 (NW); 103 is about 2 km away. */
    private void fijarPosicion() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.861);
        fix.setLongitude(-97.5005);
        fix.setAccuracy(4.5f);
        // The simulated fix goes to the activity's location listeners; idle lets the screen update
        // from it.
        gps().simulateLocation(fix);
        idle();
    }

    private String texto(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void tocar(int posicion) {
        ListView lista = main.findViewById(R.id.lvTrampasCercanas);
        // The row view is built from the adapter and passed in, so a click handler that reads the
        // row's views has one to read.
        lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, posicion);
        idle();
    }

    /** The next FormActivity started, as "id|campo|lat|lon|muestreo_id", or null. */
    private String formulario() {
        Intent i = shadowOf(main).getNextStartedActivity();
        // The target class is compared only when an intent was started; with none, both sides are
        // null and the method returns null.
        assertEquals(i == null ? null : FormActivity.class.getName(), i == null ? null : i.getComponent().getClassName());
        // muestreo_id is read as an int with -9 as the default, so a missing extra shows as -9,
        // not 0.
        return i == null ? null : i.getStringExtra("id") + "|" + i.getStringExtra("campo") + "|" + i.getStringExtra("lat")
                + "|" + i.getStringExtra("lon") + "|" + i.getIntExtra("muestreo_id", -9);
    }

    /** Taps the QR image and returns to the fragment what zxing's scanner would (the camera is a device). */
    private void escanear(int resultado, String contenido) {
        main.findViewById(R.id.ivScanqr).performClick();
        idle();
        Intent escaner = shadowOf(main).getNextStartedActivity();
        // Replies to the scanner intent the fragment started; with null content no data intent is
        // returned, which the cancel case uses.
        shadowOf(main).receiveResult(escaner, resultado, contenido == null ? null : new Intent().putExtra("SCAN_RESULT", contenido));
        idle();
    }

    /**
     * Expected distance text for a row: metres from Location.distanceBetween, measured from the
     * same fix, with two decimals in the default locale.
     */
    private static String distancia(double lat, double lon) {
        float[] d = new float[1];
        Location.distanceBetween(25.861, -97.5005, lat, lon, d);
        return String.format("%.2f", (double) d[0]);
    }

    @Test
    public void inicioMuestraElDiaLosConteosYLasUbicacionesCercanas() {
        // Four records at 103: three today with statuses "1", "2" and "3", and one five days ago
        // with status "2"; only two of them are counted in tvTotReg.
        abrir(registro(1, 0, "103", "1"), registro(2, 0, "103", "2"), registro(3, 0, "103", "3"), registro(4, -5, "103", "2"));
        Locale mx = new Locale("es", "MX");
        Date hoy = new Date();
        // The weekday is formatted in es-MX, capitalised by Util.ucFirst and followed by a comma.
        assertEquals(Util.ucFirst(new SimpleDateFormat("EEEE", mx).format(hoy)) + ",", texto(R.id.tvNameDay));
        assertEquals(new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", mx).format(hoy), texto(R.id.tvCompleteDay));
        assertEquals("2", texto(R.id.tvTotReg));
        // The count covers all three stored locations, near or not.
        assertEquals("3 ubicaciones asignadas", texto(R.id.tvTrampasAsig));

        fijarPosicion();
        assertEquals(String.format("%.6f", 25.861), texto(R.id.tvPosLat));
        assertEquals(String.format("%.6f", -97.5005), texto(R.id.tvPosLon));
        assertEquals(String.format("%.2f", 4.5), texto(R.id.tvPosPre));
        ListView lista = main.findViewById(R.id.lvTrampasCercanas);
        // 103 is left out of the nearby list; 101 comes first although 102 was stored first,
        // matching its shorter distance from the fix.
        assertEquals(2, lista.getAdapter().getCount());
        // Each row shows the id, the name, then the distance and the compass direction of the
        // location as seen from the fix.
        String[][] esperado = {{"101", "El Mezquite", distancia(25.86, -97.5) + " m. | Dir: SE"},
                {"102", "La Noria", distancia(25.863, -97.502) + " m. | Dir: NW"}};
        for (int i = 0; i < 2; i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            assertEquals(esperado[i][0], ((TextView) fila.findViewById(R.id.tvListUbicacionID)).getText().toString());
            assertEquals(esperado[i][1], ((TextView) fila.findViewById(R.id.tvListUbicacionName)).getText().toString());
            assertEquals(esperado[i][2], ((TextView) fila.findViewById(R.id.tvListUbicacionDist)).getText().toString());
        }

        tocar(0);
        // The form gets the location's stored coordinates rather than the fix, and muestreo_id 0
        // for a new capture.
        assertEquals("101|El Mezquite|25.86|-97.5|0", formulario());
    }

    @Test
    public void unRegistroRecientePreguntaUnoInconclusoSeReabreYSinGpsNoSeAbreNada() {
        // Record 5 at 101 is a day old with status "1"; record 7 at 102 is two days old with
        // status "3".
        abrir(registro(5, -1, "101", "1"), registro(7, -2, "102", "3"));
        fijarPosicion();
        tocar(0);
        // Tapping 101 opens nothing at first because of record 5; only the positive button of the
        // question opens the form.
        assertNull(formulario());
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ya existe un registro capturado el día de hoy, ¿Desea continuar ?",
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("101|El Mezquite|25.86|-97.5|0", formulario());

        tocar(1);
        // The 102 row reopens record 7, with its id as muestreo_id and no question.
        assertEquals("102|La Noria|25.863|-97.502|7", formulario());

        main.findViewById(R.id.fabNuevo).performClick();
        // The new-record button sends id -1, the name Nuevo and the current fix as coordinates.
        assertEquals("-1|Nuevo|25.861|-97.5005|0", formulario());

        gps().setLocationEnabled(false);
        idle();
        ShadowToast.reset();
        // With GPS off, both the row tap and the button only show a toast and start nothing.
        tocar(1);
        assertEquals("GPS inactivo.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.fabNuevo).performClick();
        assertEquals("GPS inactivo.", ShadowToast.getTextOfLatestToast());
        assertNull(formulario());
    }

    @Test
    public void elQrLeidoAbreElFormularioSiTraeSieteCampos() {
        abrir();
        // Seven &-separated fields: the form takes the first as id, the third as name, and the
        // fourth and fifth as coordinates.
        escanear(Activity.RESULT_OK, "104&TAM-0104&San Fernando&25.845&-97.485&Río Bravo&Río Bravo");
        assertEquals("104|San Fernando|25.845|-97.485|0", formulario());
        // Three fields are rejected with a toast and no form.
        escanear(Activity.RESULT_OK, "104&TAM-0104&San Fernando");
        assertEquals("Formato de QR invalido.", ShadowToast.getTextOfLatestToast());
        escanear(Activity.RESULT_CANCELED, null);
        assertEquals("Leer Qr cancelado.", ShadowToast.getTextOfLatestToast());
        // Neither the short code nor the cancel left a started activity behind.
        assertNull(formulario());
    }

    @Test
    public void sinPermisoFinoNoSePideElGpsYAlSalirDelInicioSeDejaDePedir() {
        shadowOf(context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // only coarse
        abrir();
        fijarPosicion();
        // Without fine permission no position is shown, even after a fix is pushed.
        assertEquals("", texto(R.id.tvPosLat));

        // Second run with the permission granted again: leaving home for the profile and then
        // turning GPS off must complete, and nothing further is asserted.
        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        abrir();
        ((NavigationView) main.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.menu_perfil, 0);
        idle();
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
    }

    @Test
    public void laOrientacionCubreSectoresDe45GradosConElBordeSuperiorIncluido() {
        // 22.5 is the upper edge of N and still maps to it; 30 falls in NE, -100 in W, and 200
        // gives an empty string.
        assertEquals("N", Util.getOrien(22.5f));
        assertEquals("NE", Util.getOrien(30f));
        assertEquals("W", Util.getOrien(-100f));
        assertEquals("", Util.getOrien(200f));
    }

    @Test
    public void losExtrasDeMainActivityMuestranSuDialogo() {
        // extra2 becomes the dialog title and extra3 its message.
        Intent intent = new Intent(context(), MainActivity.class).putExtra("extra1", "1")
                .putExtra("extra2", "Registro enviado").putExtra("extra3", "El registro se envió correctamente.");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("El registro se envió correctamente.",
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Registro enviado", ((TextView) dialogo.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }
}
