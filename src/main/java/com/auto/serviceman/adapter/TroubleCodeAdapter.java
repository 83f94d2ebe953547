/*
 * Reuses PidAdapter's row layout and item filling but shows each item as text only. getView uses
 * String.valueOf, so the items need not be EcuDataItems. It clears or hides every other view
 * because a recycled row may still hold another row's content.
 */
package com.auto.serviceman.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.auto.serviceman.R;
import com.connector.pvs.PvList;

/**
 * One row per trouble code: the code String in the name view, the other views empty or hidden.
 */
public class TroubleCodeAdapter extends PidAdapter {

    public TroubleCodeAdapter(Context context, int resource, PvList list) {
        super(context, resource, list);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = rowView(convertView, parent);
        ((TextView) row.findViewById(R.id.name)).setText(String.valueOf(getItem(position)));
        ((TextView) row.findViewById(R.id.value)).setText("");
        ((TextView) row.findViewById(R.id.units)).setText("");
        row.findViewById(R.id.bar).setVisibility(View.GONE);
        row.findViewById(R.id.chart).setVisibility(View.GONE);
        return row;
    }
}
