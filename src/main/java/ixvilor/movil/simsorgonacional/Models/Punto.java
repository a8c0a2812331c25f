/*
 * Holds one sampling point as a Realm object with the plants sampled there. obtenerPromInfestacion
 * turns the plants' sum_estimado values into an average per leaf and stores it in prom_infesta.
 * Muestreo then averages that value across points.
 */
package ixvilor.movil.simsorgonacional.Models;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Punto extends RealmObject {
    private Integer num_punto;
    /**
     * Written by obtenerPromInfestacion and read by Muestreo.obtenerPorceInfestacion.
     */
    private Double prom_infesta;
    private RealmList<Planta> plantas;
    private String created;
    private String modified;

    public Punto() {
    }

    public Punto(Integer num_punto, Double prom_infesta, RealmList<Planta> plantas, String created, String modified) {
        this.num_punto = num_punto;
        this.prom_infesta = prom_infesta;
        this.plantas = plantas;
        this.created = created;
        this.modified = modified;
    }

    public Integer getNum_punto() {
        return num_punto;
    }

    public void setNum_punto(Integer num_punto) {
        this.num_punto = num_punto;
    }

    public Double getProm_infesta() {
        return prom_infesta;
    }

    public void setProm_infesta(Double prom_infesta) {
        this.prom_infesta = prom_infesta;
    }

    public RealmList<Planta> getPlantas() {
        return plantas;
    }

    public void setPlantas(RealmList<Planta> plantas) {
        this.plantas = plantas;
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

    public void obtenerPromInfestacion(){
        Integer suma = 0;
        // plantas must not be null, because size() is called on it directly.
        Integer c = plantas.size();
        Integer z =0;
        if (c>0){
            for (int i = 0; i < c; i++) {
                // Plants without leaves are left out of both the sum and the count. Plants with
                // leaves need obtenerSumEstimado run first, since a null sum_estimado throws on
                // unboxing.
                if(plantas.get(i).getHojas().size()>0){
                    suma = suma+plantas.get(i).getSum_estimado();
                    z = z+1;
                }
            }
            // average per leaf, five leaves per plant with leaves
            z = z * 5;
            // Two leafed plants summing 12 and 8 give 20 / 10.0 = 2.0. If plants exist but none
            // has leaves, the average is 0.0, as with no plants.
            prom_infesta = z > 0 ? suma/Double.valueOf(z) : 0.00;

        }else{
            prom_infesta = 0.00;
        }

    }
}
