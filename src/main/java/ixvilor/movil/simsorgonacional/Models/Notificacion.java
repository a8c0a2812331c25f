package ixvilor.movil.simsorgonacional.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the server to a sent record: status "1" stored, "0" not stored; id_db_cel is the id
 * of the record on the phone, so the answer can be matched to its Muestreo.
 */
public class Notificacion {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("msj")
    @Expose
    private String msj;
    @SerializedName("id_db_cel")
    @Expose
    private Integer id_db_cel;

    public String getStatus() {
        return status;
    }

    public String getMsj() {
        return msj;
    }

    public Integer getId_db_cel() {
        return id_db_cel;
    }
}
