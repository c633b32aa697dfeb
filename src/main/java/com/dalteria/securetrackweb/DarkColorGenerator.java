/*
 * Maps any key object to a color from a fixed palette by its hash code, so equal keys always get
 * the same color. MATERIAL is a ready-made generator over seventeen colors; create wraps any other
 * list.
 */
package com.dalteria.securetrackweb;

import java.util.Arrays;
import java.util.List;

public class DarkColorGenerator {

    public static DarkColorGenerator MATERIAL =
            DarkColorGenerator.create(
                    Arrays.asList(
                            0xFFF44336, 0xFFE91E63, 0xFFBA68C8, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
                            0xFF1976D2, 0xFF0288D1, 0xFF0097A7, 0xFF009688, 0xFF43A047, 0xFF558B2F,
                            0xFF827717, 0xFFF57F17, 0xFFE65100, 0xFFF4511E, 0xFF607D8B));
    private final List<Integer> mColors;

    private DarkColorGenerator(List<Integer> colors) {
        mColors = colors;
    }

    public static DarkColorGenerator create(List<Integer> colorList) {
        return new DarkColorGenerator(colorList);
    }

    public int getColor(Object key) {
        // The abs is taken after the modulo, so the index stays within 0 to size-1; a hash of -20
        // with 17 colors gives -3 and then index 3.
        return mColors.get(Math.abs(key.hashCode() % mColors.size()));
    }
}
