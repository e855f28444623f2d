// Stands in for flask's colour picker dialog (not served): a grid of round swatches, the initial
// colour first, then `density` colours around the hue circle. It has one look whatever the wheel type.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

public class ColorPickerView extends GridLayout {
    private final Integer[] allColors;
    private final int swatchSize;
    private int selectedColor;

    /**
     * Only FLOWER is declared here, while the library's wheel types also include CIRCLE.
     */
    public enum WHEEL_TYPE {
        FLOWER
    }

    public ColorPickerView(Context context, int initialColor, int density, final OnColorSelectedListener listener) {
        super(context);
        setColumnCount(5);
        swatchSize = (int) (40 * getResources().getDisplayMetrics().density);
        setPadding(swatchSize / 2, swatchSize / 2, swatchSize / 2, 0);
        allColors = new Integer[density + 1];
        allColors[0] = initialColor;
        for (int i = 1; i <= density; i++) {
            allColors[i] = Color.HSVToColor(new float[]{360f * (i - 1) / density, 1f, 1f});
        }
        for (int i = 0; i < allColors.length; i++) {
            final int index = i;
            View swatch = new View(context);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                    if (listener != null) {
                        listener.onColorSelected(selectedColor);
                    }
                }
            });
            LayoutParams params = new LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(swatchSize / 8, swatchSize / 8, swatchSize / 8, swatchSize / 8);
            addView(swatch, params);
        }
        select(0);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public Integer[] getAllColors() {
        return allColors;
    }

    /** Ringed swatch is the selected one. */
    private void select(int index) {
        selectedColor = allColors[index];
        for (int i = 0; i < allColors.length; i++) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(allColors[i]);
            if (i == index) {
                swatch.setStroke(swatchSize / 10, Color.DKGRAY);
            }
            getChildAt(i).setBackground(swatch);
        }
    }
}
