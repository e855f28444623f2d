/*
 * Lets the user draw on a canvas view in one of seven swatch colors and returns the drawing as a
 * PNG file path in the activity result. onCreate builds the swatches from a hex color list, sizes
 * the drawing area from the screen width, and shows the clear and send icons when the canvas
 * signals a touch start. Long-pressing a swatch opens a color picker overlay whose confirm button
 * recolors that swatch, and the pen too when it is the selected one. Sending renders the canvas
 * view to a bitmap and saves it under the app's files directory; im_paint_done and back return
 * RESULT_CANCELED.
 */
package com.garviza.imessenger.os11.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.custom.handwriting.MyHandWritingCanvas;
import com.rarepebble.colorpicker.ColorPickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HandWritingActivity extends AppCompatActivity implements View.OnClickListener,View.OnLongClickListener {
    public static long NO_PERSEN = -1;

    /**
     * paint
     */
    private ArrayList<String> arrColorDefault;
    /**
     * imColor, idImage and arrColorDefault are indexed together, so all three hold seven entries
     * in the same swatch order.
     */
    private ImageView[] imColor = new ImageView[7];
    private int[] idImage = new int[]{R.id.im_color_1, R.id.im_color_2, R.id.im_color_3, R.id.im_color_4, R.id.im_color_5, R.id.im_color_6, R.id.im_color_7};
    /**
     * Index of the selected swatch, whose color the pen uses; it is drawn outlined rather than
     * filled.
     */
    private int choose;
    private MyHandWritingCanvas myPaint;
    private ImageView imClearPaint, imDone;


    /**
     * color picker
     */
    private int chooseLong;
    /**
     * Overlay holding the picker; chooseLong records which swatch index was long-pressed, so its
     * confirm button knows what to recolor.
     */
    private RelativeLayout rlPickColor;
    private ColorPickerView pickerView;

    private long threadId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_writing);

        arrColorDefault = new ArrayList<>();
        arrColorDefault.add("#ed1b24");
        arrColorDefault.add("#01bafd");
        arrColorDefault.add("#ff7e00");
        arrColorDefault.add("#0bff01");
        arrColorDefault.add("#fffc00");
        arrColorDefault.add("#ff00fc");
        arrColorDefault.add("#ffffff");

        choose = 0;

        RelativeLayout rlPaint = findViewById(R.id.rl_big_paint);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlPaint.getLayoutParams();
        // Height equals screen width minus the _40dp dimension; e.g. at 1080 px wide with that
        // dimension at 120 px, the area is 960 px tall.
        params.height = (int) (getResources().getDisplayMetrics().widthPixels - getResources().getDimension(R.dimen._40dp));
        rlPaint.setLayoutParams(params);

        myPaint = findViewById(R.id.view_big_paint);
        myPaint.setColor(Color.parseColor(arrColorDefault.get(choose)));
        for (int i = 0; i < idImage.length; i++) {
            imColor[i] = findViewById(idImage[i]);
            imColor[i].setOnLongClickListener(this);
            // Only the selected swatch gets the outlined drawable.
            imColor[i].setImageDrawable(choose == i ? drawableChoose(arrColorDefault.get(i)) : drawableDefault(arrColorDefault.get(i)));
        }
        imClearPaint = findViewById(R.id.im_clear_paint);
        imDone = findViewById(R.id.im_paint_sent);
        rlPickColor = findViewById(R.id.rl_pick_color);
        pickerView = findViewById(R.id.color_picker_view);
        for (int id : new int[]{R.id.im_paint_done, R.id.im_clear_paint, R.id.im_paint_sent, R.id.tv_cancel, R.id.tv_done}) {
            findViewById(id).setOnClickListener(this);
        }
        // Clearing hides these icons again, so they reappear only after a new touch.
        myPaint.startTouch = new MyHandWritingCanvas.StartTouch() {
            @Override
            public void startTouch() {
                imClearPaint.setVisibility(View.VISIBLE);
                imDone.setVisibility(View.VISIBLE);
            }
        };
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_paint_done:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.im_clear_paint:
                myPaint.setBackground(0);
                myPaint.clearPaint();
                myPaint.setArrPointPaint(null);
                // GONE takes the clear icon out of the layout, while INVISIBLE keeps the space of
                // the send icon.
                imClearPaint.setVisibility(View.GONE);
                imDone.setVisibility(View.INVISIBLE);
                break;
            case R.id.im_paint_sent:

                // Every file already in the app's own Pictures folder is deleted before saving, so
                // only the new image remains there.
                String path = getFilesDir() + File.separator + "Pictures";
                // The name is the current time in milliseconds, so each send writes a new file
                // name under files/Pictures.
                String pathImage = path + "/" + System.currentTimeMillis() + ".png";
                File data = new File(path);
                if (!data.exists()) {
                    data.mkdirs();
                } else {
                    for (String aChildren : data.list()) {
                        new File(data, aChildren).delete();
                    }
                }
                // saved becomes true only when compress reports success; an exception from opening
                // or writing the stream leaves it false.
                boolean saved = false;
                try {
                    FileOutputStream output = new FileOutputStream(pathImage);
                    Bitmap bitmap = viewToBitmap(myPaint);
                    saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A file that could not be written returns no image.
                Intent intent = new Intent();
                intent.putExtra("data", pathImage);
                // The path extra is attached for both result codes; only the code tells whether
                // the save succeeded.
                setResult(saved ? RESULT_OK : RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.tv_cancel:
                rlPickColor.setVisibility(View.GONE);
                break;
            case R.id.tv_done:
                // When the edited swatch is the selected one, it stays outlined and the pen takes
                // the new color; otherwise only its fill changes and the pen keeps its color.
                if (chooseLong != choose) {
                    imColor[chooseLong].setImageDrawable(drawableDefault(pickerView.getColor()));
                } else {
                    imColor[chooseLong].setImageDrawable(drawableChoose(pickerView.getColor()));
                    myPaint.setColor(pickerView.getColor());
                }
                setColor(pickerView.getColor());
                rlPickColor.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        for (int i = 0; i < idImage.length; i++) {
            if (idImage[i] == v.getId()) {
                chooseLong = i;
                // The picker opens at the swatch's entry in arrColorDefault, which confirming a
                // picked color does not change.
                pickerView.setColor(Color.parseColor(arrColorDefault.get(i)));
                rlPickColor.setVisibility(View.VISIBLE);
                break;
            }
        }
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    private void setColor(int color) {

    }

    private GradientDrawable drawableDefault(String color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // set the solid color
        gd.setColor(Color.parseColor(color));
        // set the size of the shape

        gd.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return gd;
    }

    /**
     * The int overloads serve picker results, which arrive as color ints rather than hex strings.
     */
    private GradientDrawable drawableDefault(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // set the solid color
        gd.setColor(color);
        // set the size of the shape

        gd.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return gd;
    }

    private GradientDrawable drawableChoose(String color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // set the stroke color
        gd.setStroke(10, Color.parseColor(color));
        // set the size of the shape

        gd.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return gd;
    }

    private GradientDrawable drawableChoose(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        // set the stroke color
        gd.setStroke(10, color);
        // set the size of the shape

        gd.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return gd;
    }

    public Bitmap viewToBitmap(View view) {
        // ARGB_8888 costs 4 bytes per pixel, e.g. 1080 x 960 takes 4,147,200 bytes; the view must
        // already have a non-zero size or createBitmap throws.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);
        return b;
    }

    @Override
    public void onBackPressed() {
        // Back behaves like im_paint_done and returns no image.
        setResult(RESULT_CANCELED);
        finish();
    }
}
