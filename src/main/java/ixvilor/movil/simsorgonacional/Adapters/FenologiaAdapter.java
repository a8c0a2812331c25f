/*
 * Lists Fenologia records by id and name and filters them with a name search, following the same
 * scheme as the other searchable adapters. datos is what gets displayed, and arraylist keeps the
 * constructor's list so an empty search restores it. filter opens the default Realm and runs a
 * case-insensitive "contains" on the nombre field. It then stores the result as datos and calls
 * notifyDataSetChanged.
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

import ixvilor.movil.simsorgonacional.Models.Fenologia;
import ixvilor.movil.simsorgonacional.R;

public class FenologiaAdapter extends BaseAdapter {
    private Context context;
    private int layout;
    private List<Fenologia> datos;
    private List<Fenologia> arraylist;

    public FenologiaAdapter(Context context, int layout, List<Fenologia> datos) {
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

        final ViewHolder viewHolder = new ViewHolder();
        // The id view is looked up as tvSEid, so the row layout must define a TextView under that
        // id as well as tvSFname.
        viewHolder.tvSFid = (TextView) vista.findViewById(R.id.tvSEid);
        viewHolder.tvSFname = (TextView) vista.findViewById(R.id.tvSFname);

        Fenologia e = datos.get(i);

        viewHolder.tvSFid.setText(e.getId());
        viewHolder.tvSFname.setText(e.getNombre());

        return vista;
    }

    static class ViewHolder {
        private TextView tvSFid;
        private TextView tvSFname;
    }

    public void filter(String searchString) {
        Realm.init(context);
        Realm realm = Realm.getDefaultInstance();

        // The query ignores case, so "ab" matches a name containing "Ab" no matter how the text
        // was typed.
        String query = searchString.toUpperCase(Locale.getDefault());
        // A zero-length string brings back the original list. Any other text, including a space,
        // is sent to Realm.
        if (query.length() == 0) {
            datos = arraylist;
        } else {
            // findAll returns a Realm result rather than a copied list, and getCount and getView
            // read through it from here on.
            datos = realm.where(Fenologia.class).contains("nombre", query, Case.INSENSITIVE).findAll();
        }
        // The screen holds its own instance, so the results stay live after this one is closed.
        realm.close();
        notifyDataSetChanged();
    }
}
