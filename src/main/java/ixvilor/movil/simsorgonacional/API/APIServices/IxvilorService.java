/*
 * Declares the Retrofit endpoints of the remote service. Each path is relative to API.BASE_URL and
 * ends with the same nivel and api_key segments. Login and location requests send form fields, and
 * the three catalogue requests send no body. Muestreo records go as a Gson-serialised JSON body,
 * and both sampling calls are answered with a Notificacion.
 */
package ixvilor.movil.simsorgonacional.API.APIServices;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import ixvilor.movil.simsorgonacional.Models.Estimacion;
import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Notificacion;
import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.Models.User;

public interface IxvilorService {

    /**
     * Both values are compile-time constants, which annotation values must be. Changing either one
     * changes the path of every endpoint below.
     */
    public static final String nivel = "8";//Nivel de app.
    public static final String api_key = "YOUR_API_KEY";//Api key de la app.

    @FormUrlEncoded
    @POST("login/" + nivel + "/" + api_key)
    Call<User> login(@Field("user") String user, @Field("password") String password);

    @FormUrlEncoded
    @POST("getUbicaciones/" + nivel + "/" + api_key)
    Call<List<Ubicacion>> getUbicaciones(@Field("user_id") String user_id);

    @POST("getFenologias/" + nivel + "/" + api_key)
    Call<List<Fenologia>> getFenologias();

    @POST("getTipos/" + nivel + "/" + api_key)
    Call<List<Tipo>> getTipos();

    @POST("getEstimaciones/" + nivel + "/" + api_key)
    Call<List<Estimacion>> getEstimaciones();

    /**
     * Both calls send the same Muestreo body and differ only in the path segment.
     */
    @POST("guardaActividad/" + nivel + "/" + api_key)
    Call<Notificacion> sendMuestreo(@Body Muestreo muestreo);

    @POST("reenviarActividad/" + nivel + "/" + api_key)
    Call<Notificacion> reenviarActividad(@Body Muestreo muestreo);

}
