/*
 * Shows UbicacionCercano entries as rows with a name, an id, a distance line and a navigation
 * arrow. Each call to getView inflates a row, binds one entry and loads the arrow drawable through
 * Picasso. The list given to the constructor is displayed as is, in its given order, with no
 * search and no Realm access, and positions serve as item ids.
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

import java.util.List;

import ixvilor.movil.simsorgonacional.Models.UbicacionCercano;
import ixvilor.movil.simsorgonacional.R;

public class UbicacionCercanaAdapter extends BaseAdapter {
    private Context context;
    private int layout;
    private List<UbicacionCercano> ubicaciones;

    public UbicacionCercanaAdapter(Context context, int layout, List<UbicacionCercano> ubicaciones) {
        this.context = context;
        this.layout = layout;
        this.ubicaciones = ubicaciones;
    }

    @Override
    public int getCount() {
        return ubicaciones.size();
    }

    @Override
    public Object getItem(int i) {
        return ubicaciones.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View vista, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(layout, null);
        ViewHolder vh = new ViewHolder();
        vh.tvListUbicacionName = (TextView) v.findViewById(R.id.tvListUbicacionName);
        vh.tvListUbicacionID = (TextView) v.findViewById(R.id.tvListUbicacionID);
        vh.tvListUbicacionDist = (TextView) v.findViewById(R.id.tvListUbicacionDist);
        vh.ivListUbicacion = (ImageView) v.findViewById(R.id.ivListUbicacion);

        UbicacionCercano uc = ubicaciones.get(i);

        vh.tvListUbicacionName.setText(uc.getNombre());
        // The distance is printed with two decimals in the device locale and followed by the
        // cardinal direction. A distance of 7.5 becomes "7.50 m. | Dir: " plus the cardinal text,
        // and in a locale that uses a decimal comma it reads "7,50".
        vh.tvListUbicacionDist.setText(String.format("%.2f", uc.getDistancia()) + " m. | Dir: " + uc.getCardinal());
        // fit() delays the load until the ImageView has a measured size, then scales the drawable
        // to that size.
        Picasso.with(viewGroup.getContext()).load(R.drawable.ic_siguiente).fit().into(vh.ivListUbicacion);
        // The id goes into its own TextView in the row, where code handling the row can read it
        // back.
        vh.tvListUbicacionID.setText(uc.getId());
        return v;
    }

    static class ViewHolder {
        private TextView tvListUbicacionName;
        private TextView tvListUbicacionID;
        private TextView tvListUbicacionDist;
        private ImageView ivListUbicacion;
    }
}
