package ixvilor.movil.simsorgonacional.Models;

/**
 * A stored location near the GPS fix, with its distance in metres and its direction. Not stored
 * in Realm; sorted nearest first.
 */
public class UbicacionCercano implements Comparable<UbicacionCercano> {
    private String id;
    private String nombre;
    private Double distancia;
    private String cardinal;

    public UbicacionCercano(String id, String nombre, Double distancia, String cardinal) {
        this.id = id;
        this.nombre = nombre;
        this.distancia = distancia;
        this.cardinal = cardinal;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public Double getDistancia() {
        return distancia;
    }

    public String getCardinal() {
        return cardinal;
    }

    @Override
    public int compareTo(UbicacionCercano otra) {
        return distancia.compareTo(otra.distancia);
    }
}
