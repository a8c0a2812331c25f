/*
 * Supplies Tipo records to an AdapterView such as a spinner, binding each record's id and name
 * into two TextViews of a row inflated from the given layout. There is no search. The
 * constructor's list is shown for the adapter's whole life, and positions serve as item ids.
 */
package ixvilor.movil.simsorgonacional.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.R;

public class TipoSpinner extends BaseAdapter {
    private Context context;
    private int layout;
    private List<Tipo> datos;
    private List<Tipo> arraylist;

    public TipoSpinner(Context context, int layout, List<Tipo> datos) {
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
    public View getView(int i, View v, ViewGroup vg) {
        final View vista = LayoutInflater.from(context).inflate(layout, null);
        final ViewHolder vh = new ViewHolder();
        // These ids must exist in the layout passed to the constructor, or findViewById returns
        // null and setText throws.
        vh.tvSfenoID = (TextView) vista.findViewById(R.id.tvSfenoID);
        vh.tvSfeno = (TextView) vista.findViewById(R.id.tvSfeno);

        Tipo e = datos.get(i);
        vh.tvSfenoID.setText(e.getId());
        vh.tvSfeno.setText(e.getNombre());

        return vista;
    }

    static class ViewHolder {
        private TextView tvSfenoID;
        private TextView tvSfeno;
    }
}
