/*
 * A chart marker: each time an entry is highlighted, refreshContent writes the entry's y value and
 * the time string at index x into the two text views.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;
import java.util.Locale;

/**
 * Shows the touched entry's value (temperature or speed) and its time, times[x].
 */
public class MyMarkerView extends MarkerView {

    private final TextView tvContent, tvDate;
    private final List<String> times;
    private final boolean isTemp;

    public MyMarkerView(Context context, int layoutResource, List<String> times, boolean isTemp) {
        super(context, layoutResource);
        this.times = times;
        this.isTemp = isTemp;
        tvContent = findViewById(R.id.tvContent);
        tvDate = findViewById(R.id.tvDate);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (isTemp) {
            String unit = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pref_temp_unit", "℃");
            // One decimal plus the saved unit, ℃ by default, so -18.46 shows as "-18.5 ℃".
            tvContent.setText(String.format(Locale.ENGLISH, "%.1f", e.getY()) + " " + unit);
        } else {
            // The cast truncates, so 42.9 shows as "42 KM/H".
            tvContent.setText((int) e.getY() + " KM/H");
        }
        int x = (int) e.getX();
        // x is the entry's index into times; any x outside the list shows an empty time.
        tvDate.setText(x >= 0 && x < times.size() ? times.get(x) : "");
        super.refreshContent(e, highlight);
    }
}
