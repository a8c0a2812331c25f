/*
 * Holds one field sampling record as a Realm object: location, identifiers, counts and a list of
 * sampling points, where each point holds plants and each plant holds leaves. Two methods derive
 * summary values from that tree and write them into the record's own fields. Their inputs come
 * from the nested objects, so each Planta's obtenerSumEstimado and each Punto's
 * obtenerPromInfestacion need to have run first. obtenerPorceInfestacion reads every point's
 * prom_infesta, and obtenerResumen reads every plant's sum_estimado and leaf estimates. The counts
 * n_puntos and n_plantas are never computed here and must be supplied through the constructor or
 * setters.
 */
package ixvilor.movil.simsorgonacional.Models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Muestreo extends RealmObject {
    /**
     * Realm keys stored records by id, so each stored record needs its own value.
     */
    @PrimaryKey
    private Integer id;
    private String fecha;
    private String campo_id;
    private Double latitud;
    private Double longitud;
    private String accuracy;
    private String distancia_qr;
    private String user_id;
    private String imei;
    private String actividad_id;
    private String resultado_id;
    private String referencia;
    private String tipo_sitio;
    private String fenologia_id;
    /**
     * n_puntos is only read here as the divisor in obtenerPorceInfestacion, so it must be non-null
     * and non-zero before that call whenever points exist.
     */
    private Integer n_puntos;
    private Integer n_plantas;
    /**
     * n_hojas, n_hojas_pos and n_plantas_pos are overwritten by obtenerResumen, so any value set
     * through the constructor or setters is replaced on the next call.
     */
    private Integer n_hojas;
    private Integer n_plantas_pos;
    private Integer n_hojas_pos;
    /**
     * Average infestation across points, written by obtenerPorceInfestacion.
     */
    private Double por_infesta;
    /**
     * Both derived-value methods call size() on this list directly, so it must not be null when
     * they run.
     */
    private RealmList<Punto> puntos;
    private String status;
    private String created;
    private String modified;

    /**
     * Realm needs this no-argument constructor; id starts at 0, so a distinct id must be set
     * before a second record is stored.
     */
    public Muestreo() {
        this.id = 0;
    }

    public Muestreo(Integer id, String fecha, String campo_id, Double latitud, Double longitud, String accuracy, String distancia_qr, String user_id, String imei, String actividad_id, String resultado_id, String referencia, String tipo_sitio, String fenologia_id, Integer n_puntos, Integer n_plantas, Integer n_hojas, Integer n_plantas_pos, Integer n_hojas_pos, Double por_infesta, RealmList<Punto> puntos, String status, String created, String modified) {
        this.id = id;
        this.fecha = fecha;
        this.campo_id = campo_id;
        this.latitud = latitud;
        this.longitud = longitud;
        this.accuracy = accuracy;
        this.distancia_qr = distancia_qr;
        this.user_id = user_id;
        this.imei = imei;
        this.actividad_id = actividad_id;
        this.resultado_id = resultado_id;
        this.referencia = referencia;
        this.tipo_sitio = tipo_sitio;
        this.fenologia_id = fenologia_id;
        this.n_puntos = n_puntos;
        this.n_plantas = n_plantas;
        this.n_hojas = n_hojas;
        this.n_plantas_pos = n_plantas_pos;
        this.n_hojas_pos = n_hojas_pos;
        this.por_infesta = por_infesta;
        this.puntos = puntos;
        this.status = status;
        this.created = created;
        this.modified = modified;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getCampo_id() {
        return campo_id;
    }

    public void setCampo_id(String campo_id) {
        this.campo_id = campo_id;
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

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getDistancia_qr() {
        return distancia_qr;
    }

    public void setDistancia_qr(String distancia_qr) {
        this.distancia_qr = distancia_qr;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getActividad_id() {
        return actividad_id;
    }

    public void setActividad_id(String actividad_id) {
        this.actividad_id = actividad_id;
    }

    public String getResultado_id() {
        return resultado_id;
    }

    public void setResultado_id(String resultado_id) {
        this.resultado_id = resultado_id;
    }

    public String getFenologia_id() {
        return fenologia_id;
    }

    public void setFenologia_id(String fenologia_id) {
        this.fenologia_id = fenologia_id;
    }

    public Integer getN_puntos() {
        return n_puntos;
    }

    public void setN_puntos(Integer n_puntos) {
        this.n_puntos = n_puntos;
    }

    public Integer getN_plantas() {
        return n_plantas;
    }

    public void setN_plantas(Integer n_plantas) {
        this.n_plantas = n_plantas;
    }

    public Integer getN_hojas() {
        return n_hojas;
    }

    public void setN_hojas(Integer n_hojas) {
        this.n_hojas = n_hojas;
    }

    public Integer getN_plantas_pos() {
        return n_plantas_pos;
    }

    public void setN_plantas_pos(Integer n_plantas_pos) {
        this.n_plantas_pos = n_plantas_pos;
    }

    public Integer getN_hojas_pos() {
        return n_hojas_pos;
    }

    public void setN_hojas_pos(Integer n_hojas_pos) {
        this.n_hojas_pos = n_hojas_pos;
    }

    public Double getPor_infesta() {
        return por_infesta;
    }

    public void setPor_infesta(Double por_infesta) {
        this.por_infesta = por_infesta;
    }

    public RealmList<Punto> getPuntos() {
        return puntos;
    }

    public void setPuntos(RealmList<Punto> puntos) {
        this.puntos = puntos;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getTipo_sitio() {
        return tipo_sitio;
    }

    public void setTipo_sitio(String tipo_sitio) {
        this.tipo_sitio = tipo_sitio;
    }

    /**
     * Sums prom_infesta over all points and divides by n_puntos rather than by the list size. For
     * example, points averaging 2.0 and 1.0 give 1.5 with n_puntos 2, and 1.0 with n_puntos 3.
     * With no points the result is 0.0 and n_puntos is not read.
     */
    public void obtenerPorceInfestacion(){
        double suma = 0.0;
        Integer c = puntos.size();

        if (c >0){
            for (int i = 0; i < c; i++) {
                // Unboxes each point's prom_infesta, so obtenerPromInfestacion must have run on
                // every point; a null value throws here.
                suma+=puntos.get(i).getProm_infesta();
            }
            por_infesta = suma/n_puntos;
        }else{
            por_infesta = suma;
        }
    }

    /**
     * Recounts leaves, positive leaves and positive plants across every point. For example, one
     * point holding a plant whose three leaves estimate 2, 0 and 1 (sum 3) and a plant with no
     * leaves gives n_hojas 5, n_hojas_pos 2 and n_plantas_pos 1.
     */
    public void obtenerResumen(){
        Integer c = puntos.size();
        Integer p_hojas=0;
        Integer t_hojas=0;
        Integer p_plantas=0;
        for (int i = 0; i < c; i++) {
            RealmList<Planta> pl = puntos.get(i).getPlantas();
            for (int j = 0; j < pl.size(); j++) {
                // A plant counts as positive when its stored sum_estimado is above zero, so
                // obtenerSumEstimado must have run on it first; a null sum throws on unboxing.
                if(pl.get(j).getSum_estimado()>0){
                    p_plantas = p_plantas+1;
                }
                RealmList<Hoja> ho = pl.get(j).getHojas();
                // every plant with leaves counts as five sampled leaves
                if(ho.size()>0){
                    t_hojas = t_hojas+5;
                    for (int k = 0; k < ho.size(); k++) {
                        // positive leaves across all points; the total becomes n_hojas_pos
                        if(ho.get(k).getEstimacion()>0.000){
                            p_hojas = p_hojas+1;
                        }
                    }
                }
            }
        }
        // The totals are assigned only after the full walk, so an exception partway through leaves
        // the previous values in place.
        n_hojas = t_hojas;
        n_hojas_pos = p_hojas;
        n_plantas_pos=p_plantas;
    }
}
