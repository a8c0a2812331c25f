/*
 * Lists Muestreo records, each row showing the field's name, the activity and a send status. The
 * constructor initialises Realm and opens a default instance, which getView then uses to look up
 * the Ubicacion whose id equals the record's campo_id. Activity and status are stored as code
 * strings and turned into Spanish labels here, and the status also sets the text color.
 */
package ixvilor.movil.simsorgonacional.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.realm.Realm;

import java.util.List;

import ixvilor.movil.simsorgonacional.Models.Muestreo;
import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.R;

public class RegistroAdapter extends BaseAdapter{
    private Context context;
    private int layout;
    private List<Muestreo> datos;
    /**
     * Opened once in the constructor and queried in every getView call, so it has to be open for
     * as long as the list is being drawn.
     */
    private Realm realm;

    public  RegistroAdapter(Context context, int layout, List<Muestreo> datos){
        this.context = context;
        this.layout = layout;
        this.datos = datos;

        Realm.init(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public int getCount() {
        return datos.size();
    }

    @Override
    public Object getItem(int i) {
        return datos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View vista, ViewGroup viewGroup) {
        final View v = LayoutInflater.from(context).inflate(layout, null);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.tvMueCampoName = (TextView) v.findViewById(R.id.tvMueCampoName);
        viewHolder.tvMueActividad = (TextView) v.findViewById(R.id.tvMueActividad);
        viewHolder.tvMueStatus = (TextView) v.findViewById(R.id.tvMueStatus);

        Muestreo m = datos.get(i);



        // get campo
        Ubicacion ubicacion = realm.where(Ubicacion.class).equalTo("id", m.getCampo_id()).findFirst();
        // findFirst returns null when no Ubicacion has the record's campo_id, which leads to the
        // fallback labels below.
        if (ubicacion != null) {
            viewHolder.tvMueCampoName.setText(ubicacion.getCampo());
        } else {
            // A campo_id of "-1" marks a field not in the Ubicacion table, shown with the record's
            // reference instead. For example, reference "A" gives "Campo nuevo: A". Any other
            // unmatched id shows "Campo no asignado".
            if (m.getCampo_id().equals("-1")) {
                viewHolder.tvMueCampoName.setText("Campo nuevo: " + m.getReferencia());
            } else {
                viewHolder.tvMueCampoName.setText("Campo no asignado");
            }

        }

        // get actividad
        String actividad = "";
        // Code "1" maps to "Exploración" and "2" to "Muestreo". Any other code leaves the view
        // showing an empty string.
        if (m.getActividad_id().equals("1")) {
            actividad = "Exploración";
        } else if (m.getActividad_id().equals("2")) {
            actividad = "Muestreo";
        }
        viewHolder.tvMueActividad.setText(actividad);


        // Each of the status codes "1", "2" and "3" sets a label and a color resource. Any other
        // code leaves the text and color the layout gave the view.
        if (m.getStatus().equals("1")) {
            viewHolder.tvMueStatus.setText("Enviado");
            viewHolder.tvMueStatus.setTextColor(context.getResources().getColor(R.color.negativo));
        } else if (m.getStatus().equals("2")) {
            viewHolder.tvMueStatus.setText("Pendiente");
            viewHolder.tvMueStatus.setTextColor(context.getResources().getColor(R.color.col_32));
        } else if (m.getStatus().equals("3")) {
            viewHolder.tvMueStatus.setText("Sin terminar");
            viewHolder.tvMueStatus.setTextColor(context.getResources().getColor(R.color.col_16));
        }



        return v;
    }

    static class ViewHolder{
        private TextView tvMueCampoName;
        private TextView tvMueActividad;
        private TextView tvMueStatus;
    }
}
