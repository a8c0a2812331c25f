/*
 * Checks MainActivity's navigation drawer. Its header shows the stored nombre and junta
 * preferences. Each menu entry puts its fragment in the content frame and its title on the
 * toolbar. The info entry shows a dialog without changing the fragment, and back asks before
 * finishing. Menu actions are fired through performIdentifierAction, and actual reads back the
 * result.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Fragments.ComplementosFragment;
import ixvilor.movil.simsorgonacional.Fragments.DistribucionFragment;
import ixvilor.movil.simsorgonacional.Fragments.HomeFragment;
import ixvilor.movil.simsorgonacional.Fragments.PerfilFragment;
import ixvilor.movil.simsorgonacional.Fragments.RegistrosFragment;
import ixvilor.movil.simsorgonacional.Fragments.UbicacionesFragment;

/** The drawer of the main screen. */
public class NavegacionTest extends AppTest {

    @Test
    public void cadaOpcionDelMenuCambiaElFragmentoYElTitulo() {
        // Only the header fields are stored; no user id or locations are needed here.
        prefs().edit().putString("sesion", "1").putString("nombre", "Juan Pérez García")
                .putString("junta", "JLSV Río Bravo").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView nav = main.findViewById(R.id.navView);
        assertEquals("Juan Pérez García", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvUsuario)).getText().toString());
        assertEquals("JLSV Río Bravo", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvJunta)).getText().toString());
        assertTrue(actual(main) instanceof HomeFragment);

        // Parallel arrays, so entry i must show fragment i; menu_home comes last, so the info
        // check below starts from home.
        int[] opciones = {R.id.menu_perfil, R.id.menu_ubicaciones, R.id.menu_comple, R.id.menu_dist, R.id.menu_reg, R.id.menu_home};
        Class<?>[] fragmentos = {PerfilFragment.class, UbicacionesFragment.class, ComplementosFragment.class,
                DistribucionFragment.class, RegistrosFragment.class, HomeFragment.class};
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < opciones.length; i++) {
            nav.getMenu().performIdentifierAction(opciones[i], 0);
            idle();
            assertEquals(fragmentos[i], actual(main).getClass());
            // The toolbar title must equal the menu item's own title.
            assertEquals(nav.getMenu().findItem(opciones[i]).getTitle().toString(), toolbar.getTitle().toString());
        }

        nav.getMenu().performIdentifierAction(R.id.menu_info, 0);
        idle();
        String mensaje = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        String nombre = main.getString(R.string.app_name);
        // The message joins app_descrip and app_credits with a space; both are formatted with the
        // app name, and the credits also take the version string.
        assertEquals(main.getString(R.string.app_descrip, nombre) + " " + main.getString(R.string.app_credits, nombre, "1.2.0"), mensaje);
        assertTrue(actual(main) instanceof HomeFragment);
    }

    @Test
    public void atrasPreguntaAntesDeSalir() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // onKeyDown is called directly with a back key-down event.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Estás seguro de salir de la aplicación?",
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming finishes the activity.
        assertTrue(main.isFinishing());
    }

    /**
     * The fragment now shown in content_frame.
     */
    private static Fragment actual(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
