/*
 * Fills list rows from a PvList of EcuDataItems in one of three layouts: text only, text with a
 * progress bar, or text with a history chart. setList copies the PvList's values into the
 * ArrayAdapter's own item list. Once the items are copied, adding or removing entries in the
 * PvList needs another setList. setList and setLayout both end in notifyDataSetChanged, which has
 * the ListView call getView again for the visible rows. getView reuses or inflates a row, fills
 * its text through format, and shows the bar or the chart only in its own layout. Both are scaled
 * between the item's min and max by barPosition or ChartDrawable.
 */
package com.auto.serviceman.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.auto.serviceman.R;
import com.auto.serviceman.util.ColorPalette;
import com.connector.ecu.EcuDataItem;
import com.connector.pvs.PvList;

/**
 * Shows the entries of a PvList of EcuDataItems. Each row reads its item again on every redraw, so
 * invalidating the list shows the latest values.
 */
public class PidAdapter extends ArrayAdapter<Object> {

    /**
     * NONLINEAR is the default and shows text only, since getView shows the bar only for LINEAR
     * and the chart only for CHART.
     */
    public enum Layout { LINEAR, NONLINEAR, CHART }

    /**
     * Bar resolution: the bar's max is set to this, so a value halfway between min and max gives
     * progress 500.
     */
    private static final int BAR_STEPS = 1000;

    /**
     * getView reads the adapter's copied items, not this field.
     */
    public PvList list;
    protected final int resource;
    private Layout layout = Layout.NONLINEAR;

    public PidAdapter(Context context, int resource, PvList list) {
        super(context, resource);
        this.resource = resource;
        setList(list);
    }

    public void setList(PvList list) {
        this.list = list;
        // One notification for the whole swap instead of one per call.
        setNotifyOnChange(false);
        // clear and addAll replace the rows with the PvList's values in the order values()
        // iterates them. ArrayAdapter's notifyDataSetChanged also turns automatic notification
        // back on.
        clear();
        addAll(list.values());
        notifyDataSetChanged();
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
        notifyDataSetChanged();
    }

    /**
     * Every row inflated from resource must hold name, value, units, bar and chart views, because
     * this class and TroubleCodeAdapter look all of them up.
     */
    protected View rowView(View convertView, ViewGroup parent) {
        return convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = rowView(convertView, parent);
        // The cast expects each item to be an EcuDataItem, as setList fills the list from the
        // PvList; any other object throws ClassCastException here.
        EcuDataItem item = (EcuDataItem) getItem(position);
        TextView name = row.findViewById(R.id.name);
        TextView value = row.findViewById(R.id.value);
        TextView units = row.findViewById(R.id.units);
        ProgressBar bar = row.findViewById(R.id.bar);
        View chart = row.findViewById(R.id.chart);

        name.setText(item.getName());
        value.setText(format(item.getValue()));
        units.setText(item.getUnits());

        // Rows are recycled across layouts, so visibility is set on every call, not only when the
        // bar is shown.
        bar.setVisibility(layout == Layout.LINEAR ? View.VISIBLE : View.GONE);
        if (layout == Layout.LINEAR) {
            bar.setMax(BAR_STEPS);
            // Example: value 75 with min 50 and max 150 gives fraction 0.25 and progress 250 of
            // 1000.
            bar.setProgress(barPosition(item.getValue(), item.getMin(), item.getMax()));
        }

        chart.setVisibility(layout == Layout.CHART ? View.VISIBLE : View.GONE);
        if (layout == Layout.CHART) {
            // A new drawable is made on each redraw, so the chart follows the history array as it
            // is at that moment. The colour is chosen by row position.
            chart.setBackground(new ChartDrawable(item.getHistory(), item.getMin(), item.getMax(),
                    ColorPalette.getColor(position)));
        }
        return row;
    }

    private static int barPosition(float value, float min, float max) {
        // An empty or inverted range, or a NaN value, gives an empty bar instead of a division by
        // zero or a NaN progress.
        if (max <= min || Float.isNaN(value)) {
            return 0;
        }
        // The clamp pins values outside min..max to empty or full. Example: 200 in the range
        // 50..150 gives 1.5, clamped to 1, so progress is 1000.
        float fraction = Math.max(0f, Math.min(1f, (value - min) / (max - min)));
        return Math.round(fraction * BAR_STEPS);
    }

    /**
     * Whole values without decimals, others with one.
     */
    private static String format(float value) {
        if (Float.isNaN(value)) {
            return "-";
        }
        // The 1e9 bound limits the long cast to values below 1e9 in magnitude; larger whole values
        // take the one-decimal form. Example: 12.0 prints 12, -3.0 prints -3, and 12.34 prints
        // 12.3 with the default locale's decimal separator.
        if (value == Math.rint(value) && Math.abs(value) < 1e9f) {
            return String.valueOf((long) value);
        }
        return String.format("%.1f", value);
    }

    /**
     * Polyline of the history, oldest at the left, scaled between min and max.
     */
    private static class ChartDrawable extends Drawable {
        private final float[] history;
        private final float min;
        private final float max;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ChartDrawable(float[] history, float min, float max, int color) {
            this.history = history;
            this.min = min;
            this.max = max;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            // Nothing is drawn for a null or empty history, or for empty bounds.
            if (history == null || history.length == 0 || b.isEmpty()) {
                return;
            }
            // A single value still draws as a flat line across the row.
            float step = history.length > 1 ? (float) b.width() / (history.length - 1) : b.width();
            // rewind clears the shared Path for each draw while keeping its storage.
            path.rewind();
            path.moveTo(b.left, y(history[0], b));
            for (int i = 1; i < history.length; i++) {
                path.lineTo(b.left + i * step, y(history[i], b));
            }
            if (history.length == 1) {
                path.lineTo(b.right, y(history[0], b));
            }
            canvas.drawPath(path, paint);
        }

        private float y(float value, Rect b) {
            // When max is not above min, the range falls back to 1 so the division stays finite,
            // and the clamp keeps the result between bottom and top.
            float range = max > min ? max - min : 1f;
            float fraction = Math.max(0f, Math.min(1f, (value - min) / range));
            // Inset by half the stroke so lines at min or max stay inside the bounds.
            float inset = paint.getStrokeWidth() / 2;
            // Example: bounds from top 0 to bottom 100 with stroke 3 give an inset of 1.5. min
            // maps to y 98.5, max to 1.5 and the midpoint to 50.
            return b.bottom - inset - fraction * (b.height() - 2 * inset);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT, because the line covers only part of the bounds.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
