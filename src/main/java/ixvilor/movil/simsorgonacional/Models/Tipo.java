/*
 * Realm object for an id and name pair keyed by the string id; @Expose marks both fields for Gson
 * when Gson is set to handle only exposed fields.
 */
package ixvilor.movil.simsorgonacional.Models;

import com.google.gson.annotations.Expose;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Tipo extends RealmObject {
    @PrimaryKey
    @Expose
    private String id;
    @Expose
    private String nombre;

    public Tipo() {
    }

    public Tipo(String id, String nombre) {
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
