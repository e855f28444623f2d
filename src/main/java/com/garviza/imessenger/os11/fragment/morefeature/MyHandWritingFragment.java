/*
 * Gives a small drawing canvas with seven color swatches, plus buttons to send, clear, or open a
 * full-screen drawing activity. Picking a swatch unhighlights the old one, highlights the new one
 * with an outline-only square, and sets the canvas pen color. The canvas's first touch swaps the
 * large paint button for the send and clear buttons, and sending or clearing swaps them back.
 * Sending hands the canvas points and background id to sendHandWritingListener; the full-screen
 * activity returns a file path, which is forwarded as a file Uri.
 */
package com.garviza.imessenger.os11.fragment.morefeature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.activity.HandWritingActivity;
import com.garviza.imessenger.os11.custom.handwriting.MyHandWritingCanvas;
import com.garviza.imessenger.os11.custom.handwriting.PointPaint;
import com.garviza.imessenger.os11.fragment.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;

public class MyHandWritingFragment extends BaseFragment implements View.OnClickListener {
    public static final int KEY_BIG_PAINT = 1;
    /**
     * Sized to match idRadioButton, whose order also matches the colors added in updateArrColor.
     */
    private ImageView imageColor[] = new ImageView[7];
    /**
     * Index of the selected swatch, shared by imageColor, idRadioButton and arrColorDefault.
     */
    private int choose;
    private int[] idRadioButton = {R.id.rb_red, R.id.rb_blue, R.id.rb_orange, R.id.rb_green, R.id.rb_yellow, R.id.rb_pink, R.id.rb_white};
    private MyHandWritingCanvas handWritingCanvas;
    private ImageView imBigPaint, imSentTabMedia, imClearPaint;
    private ArrayList<String> arrColorDefault;
    public SendHandWritingListener sendHandWritingListener;
    /**
     * Passed to HandWritingActivity as the "thread_id" extra.
     */
    public long threadId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arrColorDefault = new ArrayList<>();
    }

    public static MyHandWritingFragment newInstance() {
        MyHandWritingFragment fragment = new MyHandWritingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hand_writing, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handWritingCanvas = view.findViewById(R.id.hand_writing_canvas);
        for (int i = 0; i < idRadioButton.length; i++) {
            imageColor[i] = view.findViewById(idRadioButton[i]);
            imageColor[i].setOnClickListener(this);
        }
        // Must run after imageColor is filled, because it redraws every swatch and resets the
        // selection to index 0.
        updateArrColor();
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose != i) {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            }
        }

        // The callback reads the three button fields only when a touch happens, so they can be
        // assigned after this.
        handWritingCanvas.startTouch = new MyHandWritingCanvas.StartTouch() {
            @Override
            public void startTouch() {
                imSentTabMedia.setVisibility(View.VISIBLE);
                imClearPaint.setVisibility(View.VISIBLE);
                imBigPaint.setVisibility(View.GONE);
            }
        };
        imBigPaint = view.findViewById(R.id.im_paint_top);
        imBigPaint.setOnClickListener(this);
        imSentTabMedia = view.findViewById(R.id.im_paint_sent);
        imSentTabMedia.setOnClickListener(this);
        imClearPaint = view.findViewById(R.id.im_clear_paint);
        imClearPaint.setOnClickListener(this);
    }

    @Override
    public void updateUI() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null)
                if (requestCode == KEY_BIG_PAINT) {
                    // The "data" extra holds a file path, sent on as a file Uri.
                    String uri = data.getStringExtra("data");
                    if (sendHandWritingListener != null){
                        sendHandWritingListener.sentImage(Uri.fromFile(new File(uri)));
                    }
                }
        }
        // Runs after every result, including canceled ones, and selects the first color again.
        updateArrColor();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_clear_paint:
                // Clears strokes, background and stored points, then restores the idle button
                // layout.
                handWritingCanvas.clearPaint();
                handWritingCanvas.setBackground(0);
                handWritingCanvas.setArrPointPaint(null);
                imClearPaint.setVisibility(View.GONE);
                imSentTabMedia.setVisibility(View.GONE);
                imBigPaint.setVisibility(View.VISIBLE);
                break;
            case R.id.im_paint_sent:
                if (sendHandWritingListener != null) {
                    // The points and image id are handed over before removeImage, which must come
                    // after the hand-off.
                    sendHandWritingListener.sentMedia(handWritingCanvas.arrPointPaint, handWritingCanvas.idImage);
                }
                handWritingCanvas.removeImage();
                imBigPaint.setVisibility(View.VISIBLE);
                imSentTabMedia.setVisibility(View.GONE);
                imClearPaint.setVisibility(View.GONE);
                break;
            case R.id.im_paint_top: {
                Intent intent = new Intent(getActivity(), HandWritingActivity.class);
                intent.putExtra("thread_id", threadId);
                startActivityForResult(intent, KEY_BIG_PAINT);
                break;
            }
            default:
                // Swatch taps: the old swatch is redrawn filled, then the tapped one is found by
                // id. For example, tapping rb_green sets choose to 3, outlines "#0bff01" and sets
                // the canvas pen to that color.
                imageColor[choose].setImageDrawable(drawableDefault(arrColorDefault.get(choose)));
                for (int i = 0; i < idRadioButton.length; i++) {
                    if (v.getId() == idRadioButton[i]) {
                        choose = i;
                        imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
                        handWritingCanvas.setColor(Color.parseColor(arrColorDefault.get(i)));
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Loads the swatch colors in idRadioButton order, selects index 0, sends that color to the
     * canvas and redraws all swatches.
     */
    private void updateArrColor() {
        arrColorDefault.add("#ed1b24");
        arrColorDefault.add("#01bafd");
        arrColorDefault.add("#ff7e00");
        arrColorDefault.add("#0bff01");
        arrColorDefault.add("#fffc00");
        arrColorDefault.add("#ff00fc");
        arrColorDefault.add("#ffffff");

        //pick color default
        choose = 0;
        handWritingCanvas.setColor(Color.parseColor(arrColorDefault.get(choose)));
        for (int i = 0; i < idRadioButton.length; i++) {
            if (choose == i) {
                imageColor[i].setImageDrawable(drawableChoose(arrColorDefault.get(i)));
            } else {
                imageColor[i].setImageDrawable(drawableDefault(arrColorDefault.get(i)));
            }
        }
    }

    /**
     * Unselected swatch: a filled square whose sides both come from the size_pick_paint dimension.
     */
    private GradientDrawable drawableDefault(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor(color));
        drawable.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return drawable;
    }

    private GradientDrawable drawableChoose(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Selected swatch: a 10 px outline in the color with no fill, so it reads as a hollow
        // square.
        drawable.setStroke(10, Color.parseColor(color));
        drawable.setSize((int) getResources().getDimension(R.dimen.size_pick_paint), (int) getResources().getDimension(R.dimen.size_pick_paint));
        return drawable;
    }

    /**
     * Implemented by the host. sentImage takes the file from the full-screen editor, and sentMedia
     * takes the inline canvas points and background id.
     */
    public interface SendHandWritingListener {

        void sentImage(Uri uri);

        void sentMedia(ArrayList<PointPaint> arr, int idBackground);
    }
}
