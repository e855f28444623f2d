/*
 * Shows a settings screen where the four chat bubble colours (left and right, background and text)
 * can be previewed, picked and reset. Colours live in fields of the ContextSessionData singleton;
 * this screen reads them into four preview views and writes picks back into them. onViewCreated
 * styles the screen from the theme JSON, wires the rows and then calls updateUI. A row tap opens a
 * colour-picker dialog whose Pick button stores the colour, calls overwritePrefData and refreshes
 * the previews. The back icon posts an event on the default EventBus rather than closing anything
 * itself.
 */
package com.garviza.imessenger.os11.fragment.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.fragment.base.BaseFragment;
import com.garviza.imessenger.os11.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleColorFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Colour swatches kept as fields because updateUI repaints them after onViewCreated; they are
     * assigned only in onViewCreated, so updateUI must not run before it.
     */
    View left_bubble_view;
    View left_bubble_text_view;
    View right_bubble_text_view;
    View right_bubble_view;



    public static final String CHANGE_BUBBLE_COLOR = "ChangeBubbleColorFragment";

    /**
     * Passes no arguments; everything shown comes from ContextSessionData when the view is built.
     */
    public static BubbleColorFragment newInstance() {

        BubbleColorFragment fragment = new BubbleColorFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the inherited field that onViewCreated reads every child view from.
        rootView = inflater.inflate(R.layout.fragment_change_bubble_color, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Consume touches so they don't reach the fragment underneath
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        ImageView imv_back = rootView.findViewById(R.id.imv_back);
        TextView tv_title = rootView.findViewById(R.id.tv_title);

        LinearLayout ll_left_bubble = rootView.findViewById(R.id.ll_left_bubble);
        TextView tv_left_bubble = rootView.findViewById(R.id.tv_left_bubble);
        left_bubble_view = rootView.findViewById(R.id.left_bubble_view);

        LinearLayout ll_left_bubble_text = rootView.findViewById(R.id.ll_left_bubble_text);
        TextView tv_left_bubble_text = rootView.findViewById(R.id.tv_left_bubble_text);
        left_bubble_text_view = rootView.findViewById(R.id.left_bubble_text_view);


        LinearLayout ll_right_bubble = rootView.findViewById(R.id.ll_right_bubble);
        TextView tv_right_bubble = rootView.findViewById(R.id.tv_right_bubble);
        right_bubble_view = rootView.findViewById(R.id.right_bubble_view);

        LinearLayout ll_right_bubble_text = rootView.findViewById(R.id.ll_right_bubble_text);
        TextView tv_right_bubble_text = rootView.findViewById(R.id.tv_right_bubble_text);
        right_bubble_text_view = rootView.findViewById(R.id.right_bubble_text_view);

        LinearLayout ll_reset_to_default = rootView.findViewById(R.id.ll_reset_to_default);
        TextView tv_reset_to_default = rootView.findViewById(R.id.tv_reset_to_default);

        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        View divider7 = rootView.findViewById(R.id.divider7);


        // Only JSONException is caught, so a missing key stops the styling at that line and leaves
        // later views unstyled. The click listeners are set after this block and are wired either
        // way. Color.parseColor raises IllegalArgumentException for a string it cannot read, and
        // this block does not catch that.
        try {
            // Keys come from the "fragment" then "bubble_fragment" objects of the loaded theme
            // file.
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("bubble_fragment");
            String theme_path = ContextSessionData.getInstance().theme_path;

            fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));
            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            // theme_path is joined straight onto the icon file name, so any path separator has to
            // be part of one of those two strings.
            Glide.with(getContext()).load("file:///android_asset/"+ theme_path + themeJson.getString("imv_back_icon")).into(imv_back);


            // One shared item_text_color string colours all five row labels, and
            // item_background_color below colours all five rows.
            tv_left_bubble.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_right_bubble.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_left_bubble_text.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_right_bubble_text.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_reset_to_default.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            ll_left_bubble.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_left_bubble_text.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_right_bubble.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_right_bubble_text.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_reset_to_default.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));

            divider1.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider6.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider7.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All five rows share this fragment's onClick, which tells them apart by view id.
        ll_left_bubble.setOnClickListener(this);
        ll_left_bubble_text.setOnClickListener(this);
        ll_right_bubble.setOnClickListener(this);
        ll_right_bubble_text.setOnClickListener(this);
        ll_reset_to_default.setOnClickListener(this);

        // The back tap only posts BubbleFragmentBackClickMessageEvent; whatever subscribes to the
        // default bus decides what back does.
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new BubbleFragmentBackClickMessageEvent());
            }
        });

        // Paints the swatches with the colours already stored, before any pick.
        updateUI();
    }

    /**
     * Repaints each swatch from its matching ContextSessionData field. It runs at the end of
     * onViewCreated, after a Pick and after a reset.
     */
    @Override
    public void updateUI() {
        right_bubble_text_view.setBackgroundColor(ContextSessionData.getInstance().bubble_right_text_color);
        left_bubble_view.setBackgroundColor(ContextSessionData.getInstance().bubble_left_bg_color);
        left_bubble_text_view.setBackgroundColor(ContextSessionData.getInstance().bubble_left_text_color);
        right_bubble_view.setBackgroundColor(ContextSessionData.getInstance().bubble_right_bg_color);
    }

    /**
     * Maps rows to colour-type codes: left bubble 2, left text 1, right bubble 4, right text 3.
     * For example, tapping ll_right_bubble calls openColorChooser(4), which reads and later writes
     * bubble_right_bg_color.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_left_bubble:
                openColorChooser(2);
                break;
            case R.id.ll_left_bubble_text:
                openColorChooser(1);
                break;
            case R.id.ll_right_bubble:
                openColorChooser(4);
                break;
            case R.id.ll_right_bubble_text:
                openColorChooser(3);
                break;
            case R.id.ll_reset_to_default:

                // Defaults are set in the session first and then saved, so overwritePrefData sees
                // the reset values; updateUI then shows them.
                ContextSessionData.getInstance().resetBubbleColorsToDefault();
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();

                Toast.makeText(getActivity(), "Reset to default successfully ..", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * type picks the session field to edit: 1 left text, 2 left background, 3 right text; any
     * other value, 4 included, means right background. The same if-chain appears twice, once to
     * read and once to write, so both must keep the same mapping.
     */
    private void openColorChooser(final int type) {
        Ultility.log("choose ...");

        // Seeds the picker with the stored colour so the wheel opens on the current value.
        int currentBackgroundColor;
        if (type == 1) {
            currentBackgroundColor = ContextSessionData.getInstance().bubble_left_text_color;
        } else if (type == 2) {
            currentBackgroundColor = ContextSessionData.getInstance().bubble_left_bg_color;
        } else if (type == 3) {
            currentBackgroundColor = ContextSessionData.getInstance().bubble_right_text_color;
        } else {
            currentBackgroundColor = ContextSessionData.getInstance().bubble_right_bg_color;
        }

        // Builds a flower-style wheel with density 12. The dialog returns the chosen int colour
        // only through the Pick callback.
        ColorPickerDialogBuilder
                .with(getContext())
                .setTitle("Choose color")
                .initialColor(currentBackgroundColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    // Live selection changes are ignored, so nothing is stored while the user is
                    // still dragging on the wheel.
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setPositiveButton("Pick", new ColorPickerClickListener() {
                    // Runs only on Pick. It writes the field, calls overwritePrefData and
                    // refreshes the swatches, in that order.
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {


                        // The final else catches every type other than 1–3, so an unexpected code
                        // edits the right bubble background.
                        if (type == 1) {
                            ContextSessionData.getInstance().bubble_left_text_color = selectedColor;
                        } else if (type == 2) {
                            ContextSessionData.getInstance().bubble_left_bg_color = selectedColor;
                        } else if (type == 3) {
                            ContextSessionData.getInstance().bubble_right_text_color = selectedColor;
                        } else {
                            ContextSessionData.getInstance().bubble_right_bg_color = selectedColor;
                        }

                        // Called after the field is set so the new colour is part of what
                        // overwritePrefData writes.
                        ContextSessionData.getInstance().overwritePrefData();
                        updateUI();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel does nothing, so the session colour set before the dialog stays in
                    // place.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .build()
                .show();
    }

    /**
     * Carries no data; posting an instance of this type is the whole signal that back was tapped.
     */
    public static class BubbleFragmentBackClickMessageEvent {

    }
}
