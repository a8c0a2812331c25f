/*
 * Checks the catalogs screen reached from MainActivity's drawer: stored Fenologia, Estimacion and
 * Tipo rows are listed in lvGenerico, the spinner chooses which catalog is shown, the search box
 * filters it, and the update menu item reloads all three from the server behind a progress dialog.
 * filas reads the list by building each adapter row and taking the text of one view id, so it sees
 * the adapter's data rather than what is on screen.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Models.Estimacion;
import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.Models.Tipo;

/** The catalogs screen. */
public class ComplementosTest extends AppTest {

    /** Stores the given catalog rows and opens Catálogos from the drawer. */
    private static MainActivity abrirCatalogos(Object... guardados) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (Object o : guardados) {
            // Rows are written before the activity is built, so the screen finds them when it
            // opens.
            realm.copyToRealmOrUpdate(o);
        }
        realm.commitTransaction();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.menu_comple, 0);
        // Lets the list and spinner lay out after the menu action.
        dibujar();
        return main;
    }

    private static void dibujar() {
        // 100 ms of main looper time lets spinner selections and list changes reach the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The text of view idTexto in each row of the shown catalog. */
    private static List<String> filas(MainActivity main, int idTexto) {
        ListView lista = main.findViewById(R.id.lvGenerico);
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // getView with no recycled view inflates a fresh row, so every row is read even if it
            // would not fit on screen.
            textos.add(((TextView) lista.getAdapter().getView(i, null, lista).findViewById(idTexto)).getText().toString());
        }
        return textos;
    }

    @Test
    public void actualizarReemplazaLosTresCatalogosEnCadena() {
        MainActivity main = abrirCatalogos(new Fenologia("9", "Vieja"), new Estimacion("9", "Vieja", 1), new Tipo("9", "Vieja"));
        // Before the update only the stored fenologia "Vieja" is listed.
        assertEquals(List.of("Vieja"), filas(main, R.id.tvSFname));

        shadowOf(main).clickMenuItem(R.id.mc_actuaizar);
        Dialog progreso = ShadowDialog.getLatestDialog();
        assertTrue(progreso.isShowing());
        // The progress dialog closes when the update ends, so waiting on it covers all three
        // catalogs.
        esperar(() -> !progreso.isShowing());
        Realm realm = Realm.getDefaultInstance();
        // The exact counts and the listed names show that the rows stored beforehand are not kept
        // after the update.
        assertEquals(6, realm.where(Estimacion.class).findAll().size());
        assertEquals(3, realm.where(Tipo.class).findAll().size());
        assertEquals(List.of("Plántula", "Desarrollo vegetativo", "Embuche", "Floración", "Llenado de grano"),
                filas(main, R.id.tvSFname));
    }

    @Test
    public void elSpinnerCambiaDeCatalogoYLaBusquedaFiltraElMostrado() {
        MainActivity main = abrirCatalogos(new Fenologia("1", "Plántula"), new Fenologia("4", "Floración"),
                new Estimacion("1", "0", 0), new Estimacion("6", "Más de 100", 150),
                new Tipo("1", "Comercial"), new Tipo("3", "Maleza"));
        Spinner catalogos = main.findViewById(R.id.spCatalogos);
        EditText buscar = main.findViewById(R.id.etBuscarG);
        assertEquals(List.of("Plántula", "Floración"), filas(main, R.id.tvSFname));
        // The search ignores case, so "FLOR" finds "Floración".
        buscar.setText("FLOR");
        assertEquals(List.of("Floración"), filas(main, R.id.tvSFname));
        // Clearing the search before switching lets the next catalog appear unfiltered.
        buscar.setText("");

        catalogos.setSelection(1);
        dibujar();
        assertEquals("Estimaciones", ShadowToast.getTextOfLatestToast());
        // Estimaciones show their range text in tvSErango; lower-case "más" matches "Más de 100".
        assertEquals(List.of("0", "Más de 100"), filas(main, R.id.tvSErango));
        buscar.setText("más");
        assertEquals(List.of("Más de 100"), filas(main, R.id.tvSErango));
        buscar.setText("");

        catalogos.setSelection(2);
        dibujar();
        // Tipos use the same tvSFname row view as fenologías.
        assertEquals(List.of("Comercial", "Maleza"), filas(main, R.id.tvSFname));
        buscar.setText("male");
        assertEquals(List.of("Maleza"), filas(main, R.id.tvSFname));
    }
}
