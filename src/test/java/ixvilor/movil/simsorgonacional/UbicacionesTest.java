/*
 * Drives MainActivity's locations screen under Robolectric. abrirUbicaciones writes a session,
 * stores the given Ubicacion rows, opens the screen and picks the locations menu item. The tests
 * then read the rows through filas, download the list again from the test server, filter it with
 * the search box and open a row's detail. A successful download replaces the stored rows. A failed
 * one keeps them, even when its answer arrives after the screen is destroyed.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;

/** The list of assigned locations. */
public class UbicacionesTest extends AppTest {

    /**
     * Static so a test can destroy the screen and then check what a late answer does to the store.
     */
    private static ActivityController<MainActivity> controlador;

    private static MainActivity abrirUbicaciones(Ubicacion... guardadas) {
        // A session and a user id are written to preferences before the screen is built.
        prefs().edit().putString("sesion", "1").putString("user_id", "11").commit();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (Ubicacion u : guardadas) {
            realm.copyToRealmOrUpdate(u);
        }
        realm.commitTransaction();
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controlador.get();
        ((NavigationView) main.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.menu_ubicaciones, 0);
        // Moves the main looper 100 ms ahead, so posted and delayed work from the menu switch has
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }

    /** The campo of each row as the list shows it. */
    private static List<String> filas(MainActivity main) {
        ListView lista = main.findViewById(R.id.lvUbicaciones);
        List<String> campos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Rows are built from the adapter, not taken from the ListView's children, so every
            // filtered row counts even when none is laid out.
            campos.add(((TextView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.tvListUbicacionName)).getText().toString());
        }
        return campos;
    }

    private static String texto(Dialog dialogo, int id) {
        return ((TextView) dialogo.findViewById(id)).getText().toString();
    }

    @Test
    public void listaLasUbicacionesYLasDescargaDeNuevo() {
        MainActivity main = abrirUbicaciones(new Ubicacion("104", "TAM-0104", "San Fernando", 25.845, -97.485, 15.0, "1"));
        TextView contador = main.findViewById(R.id.tvNumUbicacion);
        // The counter shows the single stored location.
        assertEquals("1", contador.getText().toString());
        assertEquals(List.of("San Fernando"), filas(main));

        shadowOf(main).clickMenuItem(R.id.mubica_trampas);
        // The download is done once the counter reads 3 and the progress dialog has closed. The
        // stored San Fernando is then gone from the list.
        esperar(() -> "3".equals(contador.getText().toString()) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("El Mezquite", "La Noria", "Los Ébanos"), filas(main));
    }

    @Test
    public void unaDescargaFallidaConservaLasUbicacionesAunSiSeSalioDeLaPantalla() throws Exception {
        MainActivity main = abrirUbicaciones(new Ubicacion("104", "TAM-0104", "San Fernando", 25.845, -97.485, 15.0, "1"));
        conServidorEnError(() -> {
            shadowOf(main).clickMenuItem(R.id.mubica_trampas);
            esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Hubo un error al obtener las ubicaciones asignadas.", ShadowToast.getTextOfLatestToast());
            // After a failed download the list still shows the stored location.
            assertEquals(List.of("San Fernando"), filas(main));
            // the answer comes after the screen is gone
            shadowOf(main).clickMenuItem(R.id.mubica_trampas);
            controlador.pause().stop().destroy();
            esperarRespuestas();
        });
        // The late failed answer did not clear the stored location.
        assertEquals(1, Realm.getDefaultInstance().where(Ubicacion.class).findAll().size());
    }

    @Test
    public void buscarFiltraPorCampoYTocarMuestraElDetalleConSuMapa() {
        MainActivity main = abrirUbicaciones(new Ubicacion("101", "TAM-0101", "El Mezquite", 25.86, -97.5, 12.5, "1"),
                new Ubicacion("102", "TAM-0102", "La Noria", 25.863, -97.502, 8.0, "2"));
        EditText buscar = main.findViewById(R.id.etBuscar);
        // The filter ignores case, so "nORIA" still finds La Noria.
        buscar.setText("nORIA");
        assertEquals(List.of("La Noria"), filas(main));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf((ListView) main.findViewById(R.id.lvUbicaciones)).performItemClick(0);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals("La Noria", texto(dialogo, R.id.tvNameCampo));
        assertEquals("8.0", texto(dialogo, R.id.tvSuperficie));
        assertEquals("25.863", texto(dialogo, R.id.tvLat));
        assertEquals("-97.502", texto(dialogo, R.id.tvLon));
        assertEquals("TAM-0102", texto(dialogo, R.id.tvSiembraID));
        MapView mapa = dialogo.findViewById(R.id.mapView);
        // The map stub shows each marker as a TextView child, so the first child holds the
        // marker's title.
        assertEquals("La Noria", ((TextView) mapa.getChildAt(0)).getText().toString());
        dialogo.findViewById(R.id.btncloseView).performClick();

        buscar.setText("");
        // Clearing the search brings back every stored row.
        assertEquals(List.of("El Mezquite", "La Noria"), filas(main));
    }
}
