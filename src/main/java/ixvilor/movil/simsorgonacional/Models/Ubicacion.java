/*
 * Holds one sorghum field location as a Realm-stored object, with Gson filling each field from the
 * JSON key named in its annotation. Realm builds instances through the empty constructor, and the
 * seven-argument constructor builds them in code. Util.creaMensajeUbicacion reads superficie, the
 * coordinates and id_sicafi from it to build a pin's HTML text.
 */
package ixvilor.movil.simsorgonacional.Models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 *
 * Esta clase representa a un campo de sorgo
 */
public class Ubicacion  extends RealmObject {

    //Identificador de la ubicación.
    @PrimaryKey
    @SerializedName("id")
    private String id;

    //Identificador de la ubicación con respecto al SICAFI.
    @SerializedName("id_sicafi")
    private String id_sicafi;

    //Nombre del campo.
    @SerializedName("campo")
    private String campo;

    //Latitud del pin.
    @SerializedName("latitud")
    private Double latitud;

    //Longitud del pin
    @SerializedName("longitud")
    private Double longitud;

    //Superficie a muestrear
    @SerializedName("superficie")
    private Double superficie;

    //Id del tipo de muestreo
    @SerializedName("tipo_id")
    private String tipo_id;

    /**
     * Constructor
     */
    public Ubicacion(){
    }

    //Constructor con parámetros.
    public Ubicacion(String id, String id_sicafi, String campo, Double latitud, Double longitud, Double superficie,String tipo_id) {
        // All seven values are stored as given, without checks. The Double fields are boxed, so a
        // null coordinate or superficie stays null rather than becoming 0.
        this.id= id;
        this.id_sicafi = id_sicafi;
        this.campo = campo;
        this.latitud = latitud;
        this.longitud = longitud;
        this.superficie =  superficie;
        this.tipo_id = tipo_id;
    }

    public String getId() {return id;}

    /**
     * id is the Realm primary key, so it must be unique among stored Ubicacion records.
     */
    public void setId(String id) {  this.id = id;  }

    public String getId_sicafi() {
        return id_sicafi;
    }

    public void setId_sicafi(String id_sicafi) {
        this.id_sicafi = id_sicafi;
    }

    public String getCampo() {
        return campo;
    }

    public void setCampo(String campo) {
        this.campo = campo;
    }

    public Double getLatitud() {
        return latitud;
    }

    public void setLatitud(Double latitud) {
        this.latitud = latitud;
    }

    public Double getLongitud() {
        return longitud;
    }

    public void setLongitud(Double longitud) {
        this.longitud = longitud;
    }

    public Double getSuperficie() {
        return superficie;
    }

    public void setSuperficie(Double superficie) {
        this.superficie = superficie;
    }

    /**
     * Only this id is kept here; the readable tipo name shown in a pin's message is passed to Util
     * separately.
     */
    public String getTipo_id() {
        return tipo_id;
    }

    public void setTipo_id(String tipo_id) {
        this.tipo_id = tipo_id;
    }
}
