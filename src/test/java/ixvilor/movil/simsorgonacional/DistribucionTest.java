/*
 * Checks the map screen of MainActivity: each stored Ubicacion gets a marker, seen here as a
 * labelled child view of the MapView, and the counter shows how many there are. When a last known
 * GPS fix exists and location is allowed, a 50 m circle is drawn there and the camera is centred
 * on it. Tapping a marker opens a dialog whose text Util.creaMensajeUbicacion builds from the
 * location and its Tipo name. The menu syncs locations from the server and searches them: a sync
 * replaces the stored set, the stored set stays when the sync fails, and the answer is stored even
 * after the screen is gone.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.Util.Util;

/** The map of the stored locations. */
public class DistribucionTest extends AppTest {

    private static Ubicacion guardar(String id, String campo, double lat, double lon, String tipo) {
        Ubicacion u = new Ubicacion(id, "TAM-0" + id, campo, lat, lon, 8.0, tipo);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(u);
        // Tipo 2 "Traspatio" is stored with every location, while type 1 gets no Tipo row and so
        // no name.
        realm.copyToRealmOrUpdate(new Tipo("2", "Traspatio"));
        realm.commitTransaction();
        return u;
    }

    /**
     * Kept so a test can pause, stop and destroy the activity while a request is still in flight.
     */
    private static ActivityController<MainActivity> controlador;

    private static MainActivity abrir() {
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controlador.get();
        // Lets the activity finish setting up before the drawer opens the map screen.
        idle();
        ((NavigationView) main.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.menu_dist, 0);
        idle();
        return main;
    }

    private static GoogleMap mapa(MainActivity main) {
        GoogleMap[] mapa = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map)).getMapAsync(g -> mapa[0] = g);
        return mapa[0];
    }

    /** Taps the marker labelled campo and returns the message of the dialog it opens. */
    private static String tocar(MainActivity main, String campo) {
        ViewGroup vista = main.findViewById(R.id.map);
        for (int i = 0; i < vista.getChildCount(); i++) {
            // Every child of the map view is read as a TextView labelled with a field name, and
            // each child with the wanted label is clicked.
            if (((TextView) vista.getChildAt(i)).getText().toString().equals(campo)) {
                vista.getChildAt(i).performClick();
            }
        }
        idle();
        // The dialog's message as rendered text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void posicion(double lat, double lon, LatLng p) {
        // Delta 0: the coordinates must match exactly.
        assertEquals(lat, p.latitude, 0);
        assertEquals(lon, p.longitude, 0);
    }

    private static String contador(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvNumUbicacion)).getText().toString();
    }

    @Test
    public void marcaCadaUbicacionConCirculoEnLaPosicionYMuestraSuDialogo() {
        guardar("101", "El Mezquite", 25.86, -97.5, "1");
        Ubicacion noria = guardar("102", "La Noria", 25.863, -97.502, "2");
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(25.861);
        gps.setLongitude(-97.501);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        MainActivity main = abrir();

        // Two locations give counter 2 and one marker view each.
        assertEquals("2", contador(main));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.map)).getChildCount());
        GoogleMap mapa = mapa(main);
        assertEquals(1, mapa.getCircles().size());
        posicion(25.861, -97.501, mapa.getCircles().get(0).getCenter());
        // Radius 50, in metres as GoogleMap circles use.
        assertEquals(50, mapa.getCircles().get(0).getRadius(), 0);
        posicion(25.861, -97.501, mapa.getCameraPosition().target);
        // La Noria has type 2, so its dialog names Traspatio.
        assertEquals(Html.fromHtml(Util.creaMensajeUbicacion(noria, "Traspatio")).toString(), tocar(main, "La Noria"));
    }

    @Test
    public void sinPosicionNoHayCirculoYUnTipoDesconocidoSaleNA() {
        Ubicacion mezquite = guardar("101", "El Mezquite", 25.86, -97.5, "1");
        MainActivity main = abrir();
        // No last known fix is set here, and type 1 has no stored Tipo, so the dialog gets "N/A".
        assertTrue(mapa(main).getCircles().isEmpty());
        assertEquals(Html.fromHtml(Util.creaMensajeUbicacion(mezquite, "N/A")).toString(), tocar(main, "El Mezquite"));
    }

    @Test
    public void sinPermisoDeUbicacionMarcaYBuscaLasUbicacionesSinCirculo() {
        // Without either location permission the markers, the counter and the search still work;
        // only the circle is missing.
        shadowOf(context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        guardar("101", "El Mezquite", 25.86, -97.5, "1");
        MainActivity main = abrir();
        assertEquals("1", contador(main));
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.map)).getChildCount());
        assertTrue(mapa(main).getCircles().isEmpty());
        shadowOf(main).clickMenuItem(R.id.mp_buscar);
        idle();
        // The search dialog lists each stored location.
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void unaSincronizacionFallidaConservaLasUbicacionesYLaQueLlegaTardeSeGuarda() throws Exception {
        // The sync needs a user id from the preferences.
        prefs().edit().putString("user_id", "11").commit();
        guardar("104", "San Fernando", 25.845, -97.485, "1");
        MainActivity main = abrir();
        // While every request gets status 500, the sync shows an error toast and the one stored
        // location stays.
        conServidorEnError(() -> {
            shadowOf(main).clickMenuItem(R.id.mp_ubicaciones);
            esperar(() -> "Hubo un error al obtener las ubicaciones asignadas.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("1", contador(main));
        });
        // the answer comes after the screen is gone
        shadowOf(main).clickMenuItem(R.id.mp_ubicaciones);
        // The screen is destroyed before the second answer arrives; waiting for the call then
        // shows the answer is still written to Realm.
        controlador.pause().stop().destroy();
        esperarRespuestas();
        // Three rows: the server's set replaced the local location 104.
        assertEquals(3, Realm.getDefaultInstance().where(Ubicacion.class).findAll().size());
    }

    @Test
    public void elMenuSincronizaLasUbicacionesYCentraElMapaEnLaElegida() {
        prefs().edit().putString("user_id", "11").commit();
        guardar("104", "San Fernando", 25.845, -97.485, "1");
        MainActivity main = abrir();
        assertEquals("1", contador(main));

        shadowOf(main).clickMenuItem(R.id.mp_ubicaciones);
        // The counter reaches 3 once the sync answer is stored.
        esperar(() -> "3".equals(contador(main)));
        ViewGroup vista = main.findViewById(R.id.map);
        assertEquals(3, vista.getChildCount());
        assertEquals("El Mezquite", ((TextView) vista.getChildAt(0)).getText().toString());
        // Location 104 is not in the server's set, so the sync removed it.
        assertEquals(0, Realm.getDefaultInstance().where(Ubicacion.class).equalTo("id", "104").findAll().size());

        shadowOf(main).clickMenuItem(R.id.mp_buscar);
        idle();
        AlertDialog lista = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = lista.getListView().getAdapter();
        assertEquals(3, adapter.getCount());
        // The adapter's items are Ubicacion objects, so the picked row can be cast and its field
        // read.
        assertEquals("Los Ébanos", ((Ubicacion) adapter.getItem(2)).getCampo());
        // Picking row 2 moves the camera to that location's coordinates.
        lista.getListView().performItemClick(null, 2, 2);
        idle();
        posicion(25.88, -97.505, mapa(main).getCameraPosition().target);
    }
}
