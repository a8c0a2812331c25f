package ixvilor.movil.simsorgonacional.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ixvilor.movil.simsorgonacional.Models.Estimacion;
import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;

public class Util {

    /**
     * Método que obtiene el siguiente id que se registra en la bd
     * @return id de la bd.
     */
    public static Integer getNetxID(){
        // The next id is the current highest Muestreo id plus one, e.g. a max of 41 gives 42. An
        // empty table gives 1.
        Realm realm = Realm.getDefaultInstance();
        // Realm returns null from max() when there are no Muestreo rows, hence the null branch
        // below.
        Number maxID = realm.where(Muestreo.class).max("id");
        realm.close();
        Integer number;
        if (maxID == null){
            number = 1;
        }else{
            number = maxID.intValue() + 1;
        }
        return number;
    }

    /*
    * Método que obtiene la fecha con formato yyyy-MM-dd
    */
    public static String getFechaSimpre(){
        Calendar calendar =  Calendar.getInstance();
        Date date =  calendar.getTime();
        // Formats with the device's current time zone and default locale.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /*
    * Método que obtiene la fecha y hora con formato yyyy-MM-dd HH:mm:ss
    */
    public static String getFechaHoraSimpre(){
        Calendar calendar =  Calendar.getInstance();
        Date date =  calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(date);
        return currentDateandTime;
    }

    public static String sumarRestarDiasFecha(int dias){
        Calendar calendar =  Calendar.getInstance();
        // A negative dias moves back. Adding to DAY_OF_YEAR carries into the month and year, so
        // the result can fall in another year.
        calendar.add(Calendar.DAY_OF_YEAR, dias);
        Date date =  calendar.getTime();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Obtiene el dato de sesion en la sesión.
     */
    public static String getSesionPrefs(SharedPreferences prefs){
        // Every preference getter below defaults to "", so an unset value reads as an empty
        // string, never null from the default.
        return prefs.getString("sesion", "");
    }

    /**
     * Obtiene el dato del nombre del usuario de las preferencias.
     */
    public static String getNameUserPrefs(SharedPreferences prefs){
        return prefs.getString("nombre", "");
    }

    /**
     * Obtiene el id de usuario del SIM.
     */
    public static String getNameUserIDPrefs(SharedPreferences prefs){
        return prefs.getString("user_id", "");
    }

    /**
     * Obtiene el nombre de la junta del usuario de las preferencias
     * Compartidas.
     */
    public static String getNameJuntaPrefs(SharedPreferences prefs){
        return prefs.getString("junta", "");
    }

    /**
     * Obtiene el juntaID del SIM.
     */
    public static String getNameJuntaIDPrefs(SharedPreferences prefs){
        return prefs.getString("junta_id", "");
    }

    /**
     * Obtiene el dato del imei.
     */
    public static String getImeiPrefs(SharedPreferences prefs){
        return prefs.getString("imei", "");
    }

    /**
     * Obtiene el dato del personal_id del usuario.
     */
    public static String getPersonalIDPrefs(SharedPreferences prefs){
        return prefs.getString("personal_id", "");
    }

    /**
     * Obtiene el email del usuario
     */
    public static String getEmailPrefs(SharedPreferences prefs){
        return prefs.getString("email", "");
    }

    /**
     * Obtiene el UUID del usuario
     */
    public static String getUuidPrefs(SharedPreferences prefs){
        return prefs.getString("uuid", "");
    }

    /**
     * Realiza un test de conexión a la red y se obtiene una respuesta
     * Booleana  dependiendo tu o no conexión.
     *
     * @return boolean (on or off)
     */
    public static Boolean isOnlineNet(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Checks only Wi-Fi, and only that it reports connected, not that the internet is
            // reachable. A missing ConnectivityManager also yields false.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    //Test de mobile
    public static Boolean isOnlineNetM(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Mobile counterpart of isOnlineNet. Callers wanting any connection must check both.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cambia a mayúscula la primera letra de una cadena
     * @return String
     */
    public static String ucFirst(String str) {
        String primera = "";
        // null and "" are returned unchanged. Only the first character is upper-cased with the
        // default locale, e.g. "campo" gives "Campo". The rest keeps its case.
        if (str != null && !str.isEmpty()){
            primera = str.substring(0, 1).toUpperCase() + str.substring(1);
        }else{
            primera = str;
        }
        return primera;
    }

    /**
     * Genera el mensaje que se muestra para un pin.
     */
    public static String creaMensajeUbicacion(Ubicacion ubicacion, String tipo){
        // Returns an HTML fragment. Null coordinates or superficie print as "null", and the Tipo
        // line shows the tipo name passed in, not tipo_id.
        String msgInfoUbicacion = "<b>Superficie:</b> "+ubicacion.getSuperficie()+"" +
                "<br><b>Latitud:</b> "+ubicacion.getLatitud()+"" +
                "<br><b>Longitud:</b> "+ubicacion.getLongitud()+"" +
                "<br><b>SiembraID:</b> "+ubicacion.getId_sicafi()+"" +
                "<br><b>Tipo:</b> "+tipo+"";

        return msgInfoUbicacion;
    }

    /**
     * Genera el texto que se mostrará en el mensaje para enviar los
     * registros por email.
     */
    public static String creaTextoEnviar(SharedPreferences pref){
        // HTML text built from preferences. Unset keys appear as empty text after their labels.
        String msgEnviar = "<br> ------------------------------- "+
                "<br>Datos del técnico "+
                "<br>------------------------------- "+
                "<br>Nombre: "+Util.getNameUserPrefs(pref)+""+
                "<br>Junta: "+Util.getNameJuntaPrefs(pref)+""+
                "<br>SIM ID: "+Util.getNameUserIDPrefs(pref)+""+
                "<br>PersonalID: "+Util.getPersonalIDPrefs(pref)+""+
                "<br>JuntaID (SIM): "+Util.getNameJuntaIDPrefs(pref);

        return msgEnviar;
    }

    /**
     * Obtieme la posición de  un elemento dentro de la lista
     */
    public static Integer getPositionEstimacion(RealmResults<Estimacion> datas, String id){
        // Returns the index of the first matching id. No match, or an empty list, also returns 0,
        // which cannot be told apart from a match at position 0.
        for (int i=0; i < datas.size(); i++) {
            if (datas.get(i).getId().equals(id)) {
               return i;
            }
        }
        return 0;
    }

    /**
     *  Obtiene el label que se mostrará al mostrar una fecha.
     */
    public static String obtenerLabelFecha(Integer anio, String mes, String dia){
        //17 de Enero de 2018
        return dia+" de "+Util.obtenerMesName(mes)+" de "+anio;
    }

    /**
     * Obtiene el nombre del mes con un numero como parametro.
     */
    public static String obtenerMesName(String mes){
        String mesNombre = "";
        // Expects a two-digit, zero-padded month. "1" or any other unlisted value gives "". A null
        // mes throws NullPointerException in a String switch.
        switch (mes){
            case "01":
                mesNombre = "Enero";
                break;
            case "02":
                mesNombre = "Febrero";
                break;
            case "03":
                mesNombre = "Marzo";
                break;
            case "04":
                mesNombre = "Abril";
                break;
            case "05":
                mesNombre = "Mayo";
                break;
            case "06":
                mesNombre =  "Junio";
                break;
            case "07":
                mesNombre = "Julio";
                break;
            case "08":
                mesNombre = "Agosto";
                break;
            case "09":
                mesNombre =  "Septiembre";
                break;
            case "10":
                mesNombre = "Octubre";
                break;
            case "11":
                mesNombre =  "Noviembre";
                break;
            case "12":
                mesNombre =  "Diciembre";
                break;
        }
        return  mesNombre;
    }

    /**
     * Obtiene el número de planta que sigue según el valor y la opción.
     */
    public static Integer obtenerNextPlant(Integer valor, Integer opt){
        // Both default to 1 for any valor not listed. Up to 120 the table follows n = valor / 5,
        // val1 = n % 5 + 1, val2 = n / 5 + 1, e.g. 35 gives n = 7, val1 3, val2 2. 125 breaks the
        // pattern with 6 and 5.
        Integer val1 = 1; //no
        Integer val2 = 1; //sí

        switch (valor){
            case 5:
                val1 = 2;
                val2 = 1;
                break;
            case 10:
                val1 = 3;
                val2 = 1;
                break;
            case 15:
                val1 = 4;
                val2 = 1;
                break;
            case 20:
                val1 = 5;
                val2 = 1;
                break;
            case 25:
                val1 = 1;
                val2 = 2;
                break;
            case 30:
                val1 = 2;
                val2 = 2;
                break;
            case 35:
                val1 = 3;
                val2 = 2;
                break;
            case 40:
                val1 = 4;
                val2 = 2;
                break;
            case 45:
                val1 = 5;
                val2 = 2;
                break;
            case 50:
                val1 = 1;
                val2 = 3;
                break;
            case 55:
                val1 = 2;
                val2 = 3;
                break;
            case 60:
                val1 = 3;
                val2 = 3;
                break;
            case 65:
                val1 = 4;
                val2 = 3;
                break;
            case 70:
                val1 = 5;
                val2 = 3;
                break;
            case 75:
                val1 = 1;
                val2 = 4;
                break;
            case 80:
                val1 = 2;
                val2 = 4;
                break;
            case 85:
                val1 = 3;
                val2 = 4;
                break;
            case 90:
                val1 = 4;
                val2 = 4;
                break;
            case 95:
                val1 = 5;
                val2 = 4;
                break;
            case 100:
                val1 = 1;
                val2 = 5;
                break;
            case 105:
                val1 = 2;
                val2 = 5;
                break;
            case 110:
                val1 = 3;
                val2 = 5;
                break;
            case 115:
                val1 = 4;
                val2 = 5;
                break;
            case 120:
                val1 = 5;
                val2 = 5;
                break;
            case 125:
                val1 = 6;
                val2 = 5;
                break;
        }

        // opt 1 returns val2. Any other opt returns val1. A null opt throws.
        if (opt.equals(1)){
            return val2;
        }

        return val1;
    }

    /**
     * Obtiene la posición de la fenología.
     */
    public static Integer obtenerIfenologias(RealmResults<Fenologia> datas, String fenologiaID){
        Integer pos = 0;
        // Same first-match rule as getPositionEstimacion: no match returns 0.
        for (int i=0; i < datas.size(); i++) {
            if (datas.get(i).getId().equals(fenologiaID)) {
                return i;
            }
        }
        return pos;
    }

    /**
     * Obtiene la posición del tipo campo.
     */
    public static Integer obtenerITipoCampo(RealmResults<Tipo> datas, String tipoID){
        Integer pos = 0;
        // Same first-match rule as getPositionEstimacion: no match returns 0.
        for (int i=0; i < datas.size(); i++) {
            if (datas.get(i).getId().equals(tipoID)) {
                return i;
            }
        }
        return pos;
    }

    public static double getDistancia(){
        //Variable que indica la distancia máxima entre pines.
        return 1000;
    }

    /**
     * Expects degrees in -180..180 with 0 as north. Each label covers a 45-degree sector whose
     * upper edge is inclusive, e.g. 22.5 gives "N", 30 gives "NE" and -100 gives "W". Values
     * outside the range give "".
     */
    public static String getOrien(float azimuth){
        String orien = "";
        if (azimuth > -22.5 && azimuth <= 0 || azimuth > 0 && azimuth <= 22.5) {
            orien = "N";
        }else if(azimuth > 22.5 && azimuth <= 67.5){
            orien = "NE";
        }else if(azimuth > 67.5 && azimuth <= 112.5){
            orien = "E";
        }else if(azimuth > 112.5 && azimuth <= 157.5){
            orien = "SE";
        }else if(azimuth > 157.5 && azimuth <= 180 || azimuth <= -157.5 && azimuth >= -180){
            orien = "S";
        }else if(azimuth > -157.5 && azimuth <= -112.5){
            orien = "SW";
        }else if(azimuth > -112.5 && azimuth <= -67.5){
            orien = "W";
        }else if(azimuth > -67.5 && azimuth <= -22.5){
            orien = "NW";
        }else{
            orien = "";
        }
        return orien;
    }
}
