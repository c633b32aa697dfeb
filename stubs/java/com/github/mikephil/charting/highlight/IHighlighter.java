// Stand-in for MPAndroidChart's IHighlighter: finds the entry at a touch point.
package com.github.mikephil.charting.highlight;

public interface IHighlighter {
    Highlight getHighlight(float x, float y);
}
