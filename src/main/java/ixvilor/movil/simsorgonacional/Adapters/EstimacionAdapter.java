/*
 * Backs a list of Estimacion records, showing each one's id, range and estimate in a row inflated
 * from the layout given to the constructor, and can narrow that list by a text search on the
 * range. The constructor stores the same list in two fields. getCount, getItem and getView read
 * datos, while arraylist keeps the starting list so an empty search can bring it back. filter
 * replaces datos with a Realm query result and then calls notifyDataSetChanged so the bound view
 * redraws.
 */
package ixvilor.movil.simsorgonacional.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.realm.Case;
import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import ixvilor.movil.simsorgonacional.Models.Estimacion;
import ixvilor.movil.simsorgonacional.R;

public class EstimacionAdapter extends BaseAdapter {
    private Context context;
    private int layout;
    private List<Estimacion> datos;
    /**
     * Holds the constructor's list and is never reassigned, so filter can fall back to it when the
     * search text is empty.
     */
    private List<Estimacion> arraylist;

    public EstimacionAdapter(Context context, int layout, List<Estimacion> datos) {
        this.context = context;
        this.layout = layout;
        this.datos = datos;
        this.arraylist = datos;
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
        // The position doubles as the id, so after filter swaps datos the same id can point to a
        // different record.
        return i;
    }

    @Override
    public View getView(int i, View vista, ViewGroup viewGroup) {
        final View view = LayoutInflater.from(context).inflate(layout, null);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.tvSEid = (TextView) view.findViewById(R.id.tvSEid);
        viewHolder.tvSErango = (TextView) view.findViewById(R.id.tvSErango);
        viewHolder.tvSEestimacion = (TextView) view.findViewById(R.id.tvSEestimacion);

        Estimacion estimacion = datos.get(i);

        viewHolder.tvSEid.setText(estimacion.getId());
        viewHolder.tvSErango.setText(estimacion.getRango());
        // The estimate is turned into text with toString, so a record whose estimate is null
        // cannot be drawn.
        viewHolder.tvSEestimacion.setText(estimacion.getEstimado().toString());

        return view;
    }

    static class ViewHolder {
        private TextView tvSEid;
        private TextView tvSErango;
        private TextView tvSEestimacion;
    }

    public void filter(String searchString) {
        Realm.init(context);
        Realm realm = Realm.getDefaultInstance();
        // The Realm match below ignores case, so a search for "ab" and one for "AB" both find a
        // range containing "Ab".
        String query = searchString.toUpperCase(Locale.getDefault());
        // Only a zero-length string restores the full list. Any other text, even a single space,
        // runs a query.
        if (query.length() == 0) {
            datos = arraylist;
        } else {
            datos = realm.where(Estimacion.class).contains("rango", query, Case.INSENSITIVE).findAll();
        }
        // The screen holds its own instance, so the results stay live after this one is closed.
        realm.close();
        notifyDataSetChanged();
    }
}
