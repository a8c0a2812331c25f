/*
 * Realm-stored id-and-name record that Gson fills from the JSON keys id and nombre, with id as the
 * primary key.
 */
package ixvilor.movil.simsorgonacional.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Fenologia extends RealmObject{
    @PrimaryKey
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("nombre")
    private String nombre;

    /**
     * Required by Realm, which builds managed objects through a public no-argument constructor.
     */
    public  Fenologia(){

    }

    public Fenologia(String id, String nombre){
        this.id = id;
        this.nombre = nombre;

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
