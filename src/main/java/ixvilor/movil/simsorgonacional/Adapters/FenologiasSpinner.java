/*
 * Supplies Fenologia records to an AdapterView such as a spinner, binding each record's id and
 * name into the two TextViews of a row inflated from the given layout. The constructor's list is
 * shown unchanged for the adapter's whole life, with positions used as item ids.
 */
package ixvilor.movil.simsorgonacional.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.R;

public class FenologiasSpinner extends BaseAdapter {
    private Context context;
    private int layout;
    private List<Fenologia> datos;

    public FenologiasSpinner(Context context, int layout, List<Fenologia> datos) {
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
        // These ids must exist in the layout passed to the constructor. If they don't,
        // findViewById returns null and the setText calls below throw.
        viewHolder.tvSfenoID = (TextView) v.findViewById(R.id.tvSfenoID);
        viewHolder.tvSfeno = (TextView) v.findViewById(R.id.tvSfeno);

        Fenologia fenologia = datos.get(i);

        viewHolder.tvSfenoID.setText(fenologia.getId());
        viewHolder.tvSfeno.setText(fenologia.getNombre());

        return v;
    }

    static class ViewHolder {
        private TextView tvSfenoID;
        private TextView tvSfeno;
    }
}
