package ixvilor.movil.simsorgonacional;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ixvilor.movil.simsorgonacional.API.API;
import stubserver.StubServer;

/**
 * Base of the app's tests: the server stand-in runs on this machine and the app points at it
 * through the simsorgo.base_url setting; Realm's store is emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @Before
    public void prepararEntorno() throws Exception {
        if (server == null) {
            arrancarServidor(0);
            System.setProperty("simsorgo.base_url", server.getBaseUrl());
        }
        // the permissions that the app asks for at its start, as a user grants them
        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        Realm.init(context());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds: Retrofit answers arrive there. */
    protected static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean() && System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no llegó a tiempo", condicion.getAsBoolean());
    }

    /** Starts the server stand-in on puerto, 0 for a free one, with its data file. */
    protected static void arrancarServidor(int puerto) throws IOException {
        server = StubServer.start(puerto, System.getProperty("stub.data", "stubs/server/data.json"));
    }

    /** Runs paso while the server's port answers every request with an error status and no body. */
    protected static void conServidorEnError(Runnable paso) throws IOException {
        int puerto = server.getPort();
        server.stop();
        HttpServer error = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        error.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        error.start();
        try {
            paso.run();
        } finally {
            error.stop(0);
            arrancarServidor(puerto);
        }
    }

    /** Waits until no request is in flight, then delivers the answers waiting on the main looper. */
    protected static void esperarRespuestas() {
        OkHttpClient cliente = (OkHttpClient) API.getApi().callFactory();
        esperar(() -> cliente.dispatcher().runningCallsCount() == 0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
