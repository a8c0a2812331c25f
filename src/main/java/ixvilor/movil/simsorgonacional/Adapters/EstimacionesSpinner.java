/*
 * Supplies Estimacion records to an AdapterView such as a spinner, binding each record's id and
 * range into two TextViews of a row inflated from the given layout. There is no search here. The
 * list passed to the constructor is the one shown for the adapter's whole life, and positions
 * double as item ids.
 */
package ixvilor.movil.simsorgonacional.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ixvilor.movil.simsorgonacional.Models.Estimacion;
import ixvilor.movil.simsorgonacional.R;

public class EstimacionesSpinner extends BaseAdapter {
    private Context context;
    private int layout;
    private List<Estimacion> datos;

    public EstimacionesSpinner(Context context, int layout, List<Estimacion> datos) {
        this.context = context;
        this.layout = layout;
        this.datos = datos;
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
        viewHolder.tvSEstID = (TextView) v.findViewById(R.id.tvSEstID);
        viewHolder.tvSEst = (TextView) v.findViewById(R.id.tvSEst);

        Estimacion estimacion = datos.get(i);

        viewHolder.tvSEstID.setText(estimacion.getId());
        // Only id and range are bound. The layout must contain TextViews with these two ids, or
        // findViewById returns null and setText throws.
        viewHolder.tvSEst.setText(estimacion.getRango());

        return v;
    }

    static class ViewHolder {
        private TextView tvSEstID;
        private TextView tvSEst;
    }
}
