/*
 * Plain in-memory holder, not a Realm object, that pairs a point number and a plant number with
 * that plant's sum_estimado, matching fields of Punto and Planta. It has no no-argument
 * constructor, so all three values are given at creation.
 */
package ixvilor.movil.simsorgonacional.Models;

public class Row {
    private Integer num_punto;
    private Integer num_planta;
    private Integer sum_estimado;

    public Row(Integer num_punto, Integer num_planta, Integer sum_estimado) {
        this.num_punto = num_punto;
        this.num_planta = num_planta;
        this.sum_estimado = sum_estimado;
    }

    public Integer getNum_punto() {
        return num_punto;
    }

    public void setNum_punto(Integer num_punto) {
        this.num_punto = num_punto;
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
}
