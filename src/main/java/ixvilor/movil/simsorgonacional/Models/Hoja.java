/*
 * Realm-stored record of one leaf, holding its number, a string estimation id, a decimal estimate
 * and creation and modification text. It declares no primary key, so Realm keeps duplicate rows.
 * Realm's copyToRealmOrUpdate cannot be used with this class.
 */
package ixvilor.movil.simsorgonacional.Models;

import io.realm.RealmObject;

public class Hoja extends RealmObject {

    /**
     * These fields carry no Gson annotations, so any JSON mapping uses the field names themselves
     * as keys, such as num_hoja.
     */
    private Integer num_hoja;
    private String estimacion_id;
    private Double estimacion;
    /**
     * Timestamps are kept as plain strings; nothing here parses or compares them as dates.
     */
    private String created;
    private String modified;

    /**
     * Realm needs this public no-argument constructor.
     */
    public Hoja(){}

    /**
     * All five values are stored as given, with no checks; boxed types allow nulls.
     */
    public Hoja(Integer num_hoja, String estimacion_id, Double estimacion, String created, String modified) {
        this.num_hoja = num_hoja;
        this.estimacion_id = estimacion_id;
        this.estimacion = estimacion;
        this.created = created;
        this.modified = modified;
    }

    public Integer getNum_hoja() {
        return num_hoja;
    }

    public void setNum_hoja(Integer num_hoja) {
        this.num_hoja = num_hoja;
    }

    public String getEstimacion_id() {
        return estimacion_id;
    }

    public void setEstimacion_id(String estimacion_id) {
        this.estimacion_id = estimacion_id;
    }

    public Double getEstimacion() {
        return estimacion;
    }

    public void setEstimacion(Double estimacion) {
        this.estimacion = estimacion;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }
}
