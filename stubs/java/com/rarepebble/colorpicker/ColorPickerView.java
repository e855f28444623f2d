// Stands in for rarepebble's colour picker (not served): a hue strip that picks a colour by touch.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue runs left to right. From the top to the middle the saturation rises at full brightness,
 * from the middle to the bottom the brightness falls at full saturation. A ring marks the colour.
 */
public class ColorPickerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.BLACK;
    private Shader hueShader;
    private Shader lightShader;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        hueShader = new LinearGradient(0, 0, width, 0, hues, null, Shader.TileMode.CLAMP);
        lightShader = new LinearGradient(0, 0, 0, height, new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK},
                null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(hueShader);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(lightShader);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float y = (hsv[1] < 1f ? hsv[1] : 2f - hsv[2]) * getHeight() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(hsv[0] / 360f * getWidth(), y, 20, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float hue = Math.max(0f, Math.min(event.getX() / getWidth(), 1f)) * 360f;
        float fromTop = Math.max(0f, Math.min(event.getY() / getHeight(), 1f));
        setColor(Color.HSVToColor(new float[]{hue, Math.min(fromTop * 2f, 1f), Math.min(2f - fromTop * 2f, 1f)}));
        return true;
    }
}
