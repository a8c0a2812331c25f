/*
 * Lists Tipo records by id and name and narrows them with a name search, in the same way as the
 * other searchable adapters. datos holds the displayed list, and arraylist keeps the constructor's
 * list for an empty search. filter runs a case-insensitive "contains" query on nombre against the
 * default Realm and stores the result as datos. It then calls notifyDataSetChanged.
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

import ixvilor.movil.simsorgonacional.Models.Tipo;
import ixvilor.movil.simsorgonacional.R;

public class TipoAdapter extends BaseAdapter {
    private Context context;
    private int layout;
    private List<Tipo> datos;
    /**
     * Set once in the constructor and read only by filter when the search text is empty.
     */
    private List<Tipo> arraylist;

    public TipoAdapter(Context context, int layout, List<Tipo> datos) {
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
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup vg) {
        final View vista = LayoutInflater.from(context).inflate(layout, null);
        final ViewHolder vh = new ViewHolder();
        // The lookups use tvSEid and tvSFname, so the row layout passed in must provide TextViews
        // under those two ids.
        vh.tvSFid = (TextView) vista.findViewById(R.id.tvSEid);
        vh.tvSFname = (TextView) vista.findViewById(R.id.tvSFname);

        Tipo e = datos.get(i);
        vh.tvSFid.setText(e.getId());
        vh.tvSFname.setText(e.getNombre());

        return vista;
    }

    static class ViewHolder {
        private TextView tvSFid;
        private TextView tvSFname;
    }

    public void filter(String searchString) {
        Realm.init(context);
        Realm realm = Realm.getDefaultInstance();

        // The Realm match ignores case, so "ab" and "AB" find the same names.
        String query = searchString.toUpperCase(Locale.getDefault());
        // Only a zero-length string restores the starting list. A single space still runs a query.
        if (query.length() == 0) {
            datos = arraylist;
        } else {
            // findAll gives a Realm result rather than a copy, and the adapter reads from it until
            // the next filter call.
            datos = realm.where(Tipo.class).contains("nombre", query, Case.INSENSITIVE).findAll();
        }
        // The screen holds its own instance, so the results stay live after this one is closed.
        realm.close();
        notifyDataSetChanged();
    }
}
