package ixvilor.movil.simsorgonacional.API;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Shared Retrofit instance for every service call; built on the first getApi call and reused
 * afterwards.
 */
public class API {

    /**
     * Must end with "/" so the relative paths in IxvilorService are appended to it.
     * Read once from the system property "simsorgo.base_url"; without it, the address below.
     */
    public static final String BASE_URL = System.getProperty("simsorgo.base_url", "https://www.sanidad-vegetal.example/simsorgo2.php/aplicacion/");
    private static Retrofit retrofit = null;

    public static Retrofit getApi() {
        if(retrofit == null) {

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();// interceptor para logs.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // A timeout of 0 disables the limit, so calls wait until the server answers or the
            // connection drops.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .addInterceptor(logging)
                    .connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            return retrofit;
        }
        return retrofit;
    }

}
