/*
 * Holds one sampled plant as a Realm object with its leaves, position and timestamps.
 * obtenerSumEstimado folds the leaves' estimates into sum_estimado, which Punto and Muestreo read
 * afterwards.
 */
package ixvilor.movil.simsorgonacional.Models;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Planta extends RealmObject {
    private Integer num_planta;
    /**
     * sum_estimado is derived from hojas by obtenerSumEstimado. Punto averages it over leafed
     * plants, and Muestreo tests whether it is above zero.
     */
    private Integer sum_estimado;
    private RealmList<Hoja> hojas;
    private Double latitud;
    private Double longitud;
    private String created;
    private String modified;

    public Planta() {
    }

    public Planta(Integer num_planta, Integer sum_estimado, RealmList<Hoja> hojas, Double latitud, Double longitud, String created, String modified) {
        this.num_planta = num_planta;
        this.sum_estimado = sum_estimado;
        this.hojas = hojas;
        this.latitud = latitud;
        this.longitud = longitud;
        this.created = created;
        this.modified = modified;
    }

    public Integer getNum_planta() {
        return num_planta;
    }

    public void setNum_planta(Integer num_planta) {
        this.num_planta = num_planta;
    }

    public Integer getSum_estimado() {
        return sum_estimado;
    }

    public void setSum_estimado(Integer sum_estimado) {
        this.sum_estimado = sum_estimado;
    }

    public RealmList<Hoja> getHojas() {
        return hojas;
    }

    public void setHojas(RealmList<Hoja> hojas) {
        this.hojas = hojas;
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

    /**
     * Each leaf's estimate is truncated with intValue before it is added, so leaves of 2.7 and 3.9
     * give 2 + 3 = 5, not 6. An empty list sets 0. A null hojas list or a null estimate throws
     * instead.
     */
    public void obtenerSumEstimado(){
        Integer suma = 0;
        Integer c = hojas.size();
        if (c>0){
            for (int i = 0; i < c; i++) {
                suma = suma+hojas.get(i).getEstimacion().intValue();
            }
            sum_estimado = suma;
        }else{
            sum_estimado = suma;
        }

    }
}
