/*
 * Realm-stored record that Gson fills from the JSON keys id, rango and estimado. It holds a text
 * range and an integer estimate, keyed by a string id.
 */
package ixvilor.movil.simsorgonacional.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Estimacion extends RealmObject {
    /**
     * Realm keeps id unique in this table; inserting a second object with the same id fails unless
     * an update-style copy is used.
     */
    @PrimaryKey
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("rango")
    @Expose
    private String rango;
    @SerializedName("estimado")
    @Expose
    private Integer estimado;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public Estimacion(){}

    /**
     * The estimate is boxed, so it may be null when the JSON omits it.
     */
    public Estimacion(String id, String rango, Integer estimado){
        this.id = id;
        this.rango = rango;
        this.estimado = estimado;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRango() {
        return rango;
    }

    public void setRango(String rango) {
        this.rango = rango;
    }

    public Integer getEstimado() {
        return estimado;
    }

    public void setEstimado(Integer estimado) {
        this.estimado = estimado;
    }
}
