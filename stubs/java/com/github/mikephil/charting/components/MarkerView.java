// Stand-in for MPAndroidChart's MarkerView: a layout the chart refreshes with the selected entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout {
    private LineChart chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(LineChart chart) { chartView = chart; }

    public LineChart getChartView() { return chartView; }

    /**
     * Does nothing here, whereas MPAndroidChart's MarkerView measures and lays itself out in this
     * call.
     */
    public void refreshContent(Entry e, Highlight highlight) {
    }
}
