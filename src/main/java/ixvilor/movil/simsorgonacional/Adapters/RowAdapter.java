/*
 * Shows Row records as a line of three values: point number, plant number and summed estimate. The
 * summed estimate also picks the color of its own text, marking rows whose total is above zero.
 * There is no search and no Realm access here. The list given to the constructor is displayed as
 * is, with positions used as item ids.
 */
package ixvilor.movil.simsorgonacional.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ixvilor.movil.simsorgonacional.Models.Row;
import ixvilor.movil.simsorgonacional.R;

public class RowAdapter extends BaseAdapter{
    private Context context;
    private int layout;
    private List<Row> datos;

    public  RowAdapter(Context context, int layout, List<Row> datos){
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
        viewHolder.tvPuntoLabel = (TextView) v.findViewById(R.id.tvPuntoLabel);
        viewHolder.tvPlantaLabel = (TextView) v.findViewById(R.id.tvPlantaLabel);
        viewHolder.tvSumEstimaLabel = (TextView) v.findViewById(R.id.tvSumEstimaLabel);

        Row row = datos.get(i);

        // All three values are turned into text with toString, so each getter must return a
        // non-null value for the row to render.
        viewHolder.tvPuntoLabel.setText(row.getNum_punto().toString());
        viewHolder.tvPlantaLabel.setText(row.getNum_planta().toString());
        viewHolder.tvSumEstimaLabel.setText(row.getSum_estimado().toString());

        // Only totals above zero get the positivo color. Zero and negative totals use negativo, so
        // 3 shows as positive and 0 as negative. The test uses intValue, so any fractional part is
        // dropped before the comparison.
        if (row.getSum_estimado().intValue() > 0) {
            viewHolder.tvSumEstimaLabel.setTextColor(context.getResources().getColor(R.color.positivo));
        } else {
            viewHolder.tvSumEstimaLabel.setTextColor(context.getResources().getColor(R.color.negativo));
        }

        return v;
    }

    static class ViewHolder{
        private TextView tvPuntoLabel;
        private TextView tvPlantaLabel;
        private TextView tvSumEstimaLabel;

    }
}
