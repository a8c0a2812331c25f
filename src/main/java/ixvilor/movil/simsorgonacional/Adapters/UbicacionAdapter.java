/*
 * Lists Ubicacion records by field name and id, with a navigation arrow on each row, and filters
 * them by a search on the campo field. datos is what is displayed. arraylist keeps the
 * constructor's list so that an empty search restores it. filter queries the default Realm
 * case-insensitively, stores the result as datos and calls notifyDataSetChanged so the list
 * redraws.
 */
package ixvilor.movil.simsorgonacional.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.realm.Case;
import io.realm.Realm;

import java.util.List;
import java.util.Locale;

import ixvilor.movil.simsorgonacional.Models.Ubicacion;
import ixvilor.movil.simsorgonacional.R;

public class UbicacionAdapter extends BaseAdapter{
    private Context context;
    private int layout;
    private List<Ubicacion> datos;
    /**
     * Assigned only in the constructor and used by filter to restore the full list when the search
     * text is empty.
     */
    private List<Ubicacion> arraylist;

    public  UbicacionAdapter(Context context, int layout, List<Ubicacion> datos){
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
    public View getView(int i, View vista, ViewGroup viewGroup) {
        final View v = LayoutInflater.from(context).inflate(layout, null);
        final ViewHolder vh = new ViewHolder();
        vh.tvListUbicacionName = (TextView) v.findViewById(R.id.tvListUbicacionName);
        vh.tvListUbicacionID = (TextView) v.findViewById(R.id.tvListUbicacionID);
        vh.ivListUbicacion = (ImageView) v.findViewById(R.id.ivListUbicacion);

        Ubicacion e = datos.get(i);

        vh.tvListUbicacionName.setText(e.getCampo());
        // Picasso loads the ic_siguiente drawable into the arrow image. fit() waits until the
        // ImageView is measured and scales the image to that size.
        Picasso.with(viewGroup.getContext()).load(R.drawable.ic_siguiente).fit().into(vh.ivListUbicacion);

        // The id is written into its own TextView in the row, where code handling the row can read
        // it back.
        vh.tvListUbicacionID.setText(e.getId());
        return v;
    }



    static class ViewHolder{
        private TextView tvListUbicacionName;
        private TextView tvListUbicacionID;
        private ImageView ivListUbicacion;
    }

    public void filter(String searchString) {
        Realm.init(context);
        Realm realm = Realm.getDefaultInstance();

        // Because the query below ignores case, "ab" and "AB" both match a field name containing
        // "Ab".
        String query = searchString.toUpperCase(Locale.getDefault());
        // Only a zero-length string brings back the full list. Any other text, even a space, is
        // run as a query.
        if (query.length() == 0) {
            datos = arraylist;
        } else {
            // findAll returns a Realm result that the adapter reads from directly until the next
            // filter call.
            datos = realm.where(Ubicacion.class).contains("campo", query, Case.INSENSITIVE).findAll();
        }
        // The screen holds its own instance, so the results stay live after this one is closed.
        realm.close();
        notifyDataSetChanged();
    }
}
