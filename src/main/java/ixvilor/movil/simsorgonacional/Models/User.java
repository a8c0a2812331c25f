/*
 * Gson fills these private fields from the login answer's JSON keys named in each @SerializedName,
 * and @Expose marks every one for Gson when exposure filtering is on. There are no setters, so
 * values come only from parsing and are read through the getters; a key missing from the answer
 * leaves its field null.
 */
package ixvilor.movil.simsorgonacional.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the login call. status "1" means the credentials were accepted; the other fields
 * are stored in the "Preferences" file by LogActivity.
 */
public class User {
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * All identifiers here (user_id, junta_id, personal_id) are kept as strings, so anything
     * comparing or storing them works on text.
     */
    @SerializedName("user_id")
    @Expose
    private String user_id;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("nombre")
    @Expose
    private String nombre;
    @SerializedName("junta_id")
    @Expose
    private String junta_id;
    @SerializedName("junta")
    @Expose
    private String junta;
    @SerializedName("personal_id")
    @Expose
    private String personal_id;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("uuid")
    @Expose
    private String uuid;

    public String getStatus() {
        return status;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }

    public String getNombre() {
        return nombre;
    }

    public String getJunta_id() {
        return junta_id;
    }

    public String getJunta() {
        return junta;
    }

    public String getPersonal_id() {
        return personal_id;
    }

    public String getEmail() {
        return email;
    }

    public String getUuid() {
        return uuid;
    }
}
