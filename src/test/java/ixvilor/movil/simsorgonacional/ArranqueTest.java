/*
 * Checks which screen the launcher's splash opens: with no "sesion" value in the "Preferences"
 * file it starts the login, and with "sesion" set to "1" it starts the main screen. arrancar
 * builds the splash, runs the main looper until the splash finishes after its delay, then reads
 * the intent it started.
 */
package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import ixvilor.movil.simsorgonacional.Activities.LogActivity;
import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.Splash.SplashActivity;

/** The launcher's splash goes on, after its delay, to the login or to the main screen. */
public class ArranqueTest extends AppTest {

    @Test
    public void sinSesionAbreElLogin() {
        assertEquals(LogActivity.class.getName(), arrancar().getComponent().getClassName());
    }

    @Test
    public void conSesionAbreLaPantallaPrincipal() {
        // commit rather than apply, so the value is written before the splash reads it.
        prefs().edit().putString("sesion", "1").commit();
        assertEquals(MainActivity.class.getName(), arrancar().getComponent().getClassName());
    }

    private Intent arrancar() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Polls isFinishing while idling the looper, so the splash's delayed step runs without
        // real waiting.
        esperar(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }
}
