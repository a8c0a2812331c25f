package ixvilor.movil.simsorgonacional.Splash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

import ixvilor.movil.simsorgonacional.Activities.LogActivity;
import ixvilor.movil.simsorgonacional.Activities.MainActivity;
import ixvilor.movil.simsorgonacional.R;
import ixvilor.movil.simsorgonacional.Util.Util;

public class SplashActivity extends AppCompatActivity{
    //Define la duración del splash
    private final static long SPLASH_SCREEN_DELAY = 2000;
    private SharedPreferences prefs;
    private Timer timer;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Read once here on the main thread. The timer task reads the session from this same
        // instance later, on its own thread.
        prefs = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        //Establece la vista en modo vertical.
        setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        //Oculta toolbar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Muestra la vista del Splash.
        setContentView(R.layout.activity_splash);

        // Runs on the Timer's background thread, not the UI thread. startActivity and finish are
        // called from there.
        TimerTask tarea = new TimerTask() {
            @Override
            public void run() {
                Intent intentLog = new Intent().setClass(
                        SplashActivity.this, LogActivity.class);

                Intent intentMain = new Intent().setClass(
                        SplashActivity.this, MainActivity.class);

                // getSesionPrefs returns "" for a missing key, so no stored session leads to
                // LogActivity. Any non-empty value goes straight to MainActivity.
                if (!TextUtils.isEmpty(Util.getSesionPrefs(prefs))){
                    //Lanzamos la actividad principal
                    startActivity(intentMain);
                }else{
                    //Lanzamos la actividad de Log
                    startActivity(intentLog);
                }

                //cerramos la actividad
                finish();
            }
        };

        //Lanza la tarea despues de cierto tiempo
        timer = new Timer();
        // One-shot run about 2000 ms after onCreate. onDestroy cancels it if the screen is left
        // first.
        timer.schedule(tarea, SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
