// Stand-in for MPAndroidChart's LineChart (not served): keeps its data, axes, description, legend and marker, and hands a tap on an entry to its listener; draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.IHighlighter;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private float offsetLeft, offsetRight;
    private LineData data;
    private MarkerView marker;
    private Highlight highlighted;
    private OnChartValueSelectedListener listener;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Top and bottom are dropped here; the library keeps all four insets.
     */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetRight = right;
    }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public YAxis getAxis(YAxis.AxisDependency axis) { return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight; }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public void setMarker(MarkerView marker) { this.marker = marker; }

    public MarkerView getMarker() { return marker; }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
    }

    public LineData getData() { return data; }

    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /**
     * Empty body; the library animates both axes over these times.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { this.listener = listener; }

    public Highlight getHighlighted() { return highlighted; }

    /** Maps a touch x across the content width (between the view-port offsets) to the nearest entry. */
    public IHighlighter getHighlighter() {
        // y is ignored here, while the library converts the touch to chart values and compares
        // distance in pixels on both axes.
        return (x, y) -> {
            if (data == null) return null;
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (LineDataSet set : data.getDataSets())
                for (Entry e : set.getEntries()) {
                    min = Math.min(min, e.getX());
                    max = Math.max(max, e.getX());
                }
            float width = getWidth() - offsetLeft - offsetRight;
            float target = min + (max - min) * Math.max(0, Math.min(1, width > 0 ? (x - offsetLeft) / width : 1));
            Highlight nearest = null;
            for (int i = 0; i < data.getDataSets().size(); i++)
                for (Entry e : data.getDataSets().get(i).getEntries())
                    if (nearest == null || Math.abs(e.getX() - target) < Math.abs(nearest.getX() - target))
                        nearest = new Highlight(e.getX(), i);
            return nearest;
        };
    }

    public void highlightValue(Highlight highlight) {
        highlightValue(highlight, false);
    }

    /** Selects the entry under the highlight (none for null) and fills the marker; a tap also tells the listener. */
    public void highlightValue(Highlight highlight, boolean callListener) {
        Entry entry = null;
        if (highlight != null && data != null && highlight.getDataSetIndex() < data.getDataSets().size())
            for (Entry e : data.getDataSets().get(highlight.getDataSetIndex()).getEntries())
                if (e.getX() == highlight.getX()) entry = e;
        highlighted = entry == null ? null : highlight;
        // The marker is filled on selection here; the library refreshes it while drawing.
        if (entry != null && marker != null) marker.refreshContent(entry, highlight);
        if (callListener && listener != null) {
            if (entry == null) listener.onNothingSelected();
            else listener.onValueSelected(entry, highlight);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any ACTION_UP acts as a tap here, without the library's drag, zoom and gesture handling.
        if (event.getAction() == MotionEvent.ACTION_UP) highlightValue(getHighlighter().getHighlight(event.getX(), event.getY()), true);
        return true;
    }
}
