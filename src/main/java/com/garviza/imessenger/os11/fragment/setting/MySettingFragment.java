/*
 * Shows the main settings screen and routes each row either to another screen or to a change in
 * ContextSessionData. Theme, background, bubble colours and Done post empty marker events on the
 * default EventBus for a subscriber to act on. The sound and vibrate rows flip flags, and reset
 * restores defaults. The sound-type row opens a single-choice dialog that previews each tone with
 * a MediaPlayer and stores the chosen index only on "Set Sound". Every stored change is followed
 * by overwritePrefData, and updateUI redraws the two switches and the current sound label from the
 * session.
 */
package com.garviza.imessenger.os11.fragment.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.fragment.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MySettingFragment extends BaseFragment implements View.OnClickListener {

    public static final String SETTING_FRAGMENT = "SettingFragment";

    /**
     * Kept as fields because updateUI redraws them after onViewCreated, and the dialog callback
     * calls updateUI later.
     */
    private TextView tv_current_sound;
    /**
     * Holds the preview player that is playing now, or null once it has finished and been
     * released, so the next dialog tap knows whether to stop it.
     */
    private MediaPlayer mediaPlayer;
    private ImageView imv_sound;
    private ImageView imv_vibrate;

    /**
     * Raw sound resources whose positions match SOUND_NAME, 26 entries each.
     * ContextSessionData.soundIndex indexes both arrays, so valid values run 0–25; for example
     * index 10 is "Imessage" paired with R.raw.imessage_sound. Adding or reordering a tone means
     * changing both arrays in the same way.
     */
    public final static int[] SOUND_TYPE = {
            R.raw.bang,
            R.raw.bird_bird,
            R.raw.blut,
            R.raw.chic_chic_chic_choet,
            R.raw.crank_sound,
            R.raw.discreet_tone_sound,
            R.raw.excelet_tone_sound,
            R.raw.fiyya_sound,
            R.raw.fly_fly_fly,
            R.raw.ice_cream_sound,
            R.raw.imessage_sound,
            R.raw.iphone_new_sound,
            R.raw.ken_sound,
            R.raw.message_sound,
            R.raw.messenger_sound,
            R.raw.number_one_sound,
            R.raw.old_nokia_sound,
            R.raw.one_piece_sound,
            R.raw.ping_ping_ping,
            R.raw.pop_pop_pop,
            R.raw.ring_sound,
            R.raw.samsung_tone_sound,
            R.raw.sound_sound,
            R.raw.spectrum_iphone_sound,
            R.raw.text_message_effect,
            R.raw.windows_sound,
    };

    // Same order as SOUND_TYPE
    public final static String SOUND_NAME[] = {
            "Bang Bang",
            "Bird",
            "Blut Blut",
            "Chic Chic Chic",
            "Crank",
            "Discreet tone",
            "Excelet tone",
            "Fiyya",
            "Fly Fly",
            "Ice Cream",
            "Imessage",
            "Iphone new",
            "Ken",
            "Message",
            "Messenger",
            "Number one",
            "Old Nokia",
            "One Piece",
            "Ping Ping",
            "Pop Pop",
            "Ring",
            "Samsung tone",
            "Sound",
            "Spectrum Iphone",
            "Text Message",
            "Windows"
    };


    /**
     * Passes no arguments; the screen's values are read from ContextSessionData when the view is
     * built.
     */
    public static MySettingFragment newInstance() {
        MySettingFragment fragment = new MySettingFragment();
        return fragment;
    }

    public MySettingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the inherited field that onViewCreated reads every child view from.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);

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


        // Done only posts SettingFragmentDoneClickMessageEvent; closing the screen is left to the
        // bus subscriber.
        TextView tv_done = rootView.findViewById(R.id.tv_done);

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new SettingFragmentDoneClickMessageEvent());
            }
        });


        LinearLayout ll_theme = rootView.findViewById(R.id.ll_theme);
        LinearLayout ll_background = rootView.findViewById(R.id.ll_background);
        LinearLayout ll_sound_type = rootView.findViewById(R.id.ll_sound_type);
        LinearLayout ll_sound = rootView.findViewById(R.id.ll_sound);
        // The switch icons and the current sound label are kept in fields, while the other lookups
        // are locals used only for wiring and theming.
        imv_sound = rootView.findViewById(R.id.imv_sound);
        LinearLayout ll_vibrate = rootView.findViewById(R.id.ll_vibrate);
        imv_vibrate = rootView.findViewById(R.id.imv_vibrate);
        LinearLayout ll_reset_to_default = rootView.findViewById(R.id.ll_reset_to_default);

        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        TextView tv_title = rootView.findViewById(R.id.tv_title);

        LinearLayout ll_bubble = rootView.findViewById(R.id.ll_bubble);

        TextView tv_theme = rootView.findViewById(R.id.tv_theme);
        TextView tv_background = rootView.findViewById(R.id.tv_background);
        TextView tv_sound_type = rootView.findViewById(R.id.tv_sound_type);
        tv_current_sound = rootView.findViewById(R.id.tv_current_sound);
        TextView tv_sound = rootView.findViewById(R.id.tv_sound);
        TextView tv_vibrate = rootView.findViewById(R.id.tv_vibrate);
        TextView tv_reset_to_default = rootView.findViewById(R.id.tv_reset_to_default);
        TextView tv_bubble = rootView.findViewById(R.id.tv_bubble);


        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);
        View divider7 = rootView.findViewById(R.id.divider7);
        View divider8 = rootView.findViewById(R.id.divider8);
        View divider9 = rootView.findViewById(R.id.divider9);
        View divider10 = rootView.findViewById(R.id.divider10);


        // Listeners are set before the theme block, so the rows respond even if a missing theme
        // key stops the styling.
        ll_theme.setOnClickListener(this);
        ll_background.setOnClickListener(this);
        ll_sound_type.setOnClickListener(this);
        ll_sound.setOnClickListener(this);
        ll_vibrate.setOnClickListener(this);
        ll_reset_to_default.setOnClickListener(this);
        ll_bubble.setOnClickListener(this);


        // Reads "fragment" then "setting_fragment" from the theme file. Only JSONException is
        // caught, so a missing key leaves the views after it unstyled. A colour string that
        // Color.parseColor cannot read raises IllegalArgumentException, which is not caught here.
        try {
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("setting_fragment");

            fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));

            tv_done.setTextColor(Color.parseColor(themeJson.getString("tv_done_text_color")));
            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));

            // One item_text_color string colours every row label and the current sound label, and
            // item_background_color colours every row.
            tv_theme.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_background.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_sound_type.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_sound.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_vibrate.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_reset_to_default.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));
            tv_bubble.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            ll_theme.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_background.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_sound_type.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_sound.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_vibrate.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_reset_to_default.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            ll_bubble.setBackgroundColor(Color.parseColor(themeJson.getString("item_background_color")));
            tv_current_sound.setTextColor(Color.parseColor(themeJson.getString("item_text_color")));

            fl_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));

            divider1.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider6.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider7.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider8.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider9.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
            divider10.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Shows the stored switch states and sound name before any interaction.
        updateUI();

    }

    /**
     * Reads soundOn, vibrateOn and soundIndex from the session each time, so it reflects changes
     * made here or anywhere else. soundIndex must lie within SOUND_NAME.
     */
    @Override
    public void updateUI() {

        imv_sound.setImageResource(ContextSessionData.getInstance().soundOn ? R.drawable.switch_on : R.drawable.switch_off);
        imv_vibrate.setImageResource(ContextSessionData.getInstance().vibrateOn ? R.drawable.switch_on : R.drawable.switch_off);

        // The label shows the name at soundIndex; for example, soundIndex 0 shows "Bang Bang".
        tv_current_sound.setText("" + SOUND_NAME[ContextSessionData.getInstance().soundIndex]);

    }

    @Override
    public void onClick(View view) {
        // Theme, background and bubble rows only post marker events. The remaining rows change
        // session state.
        switch (view.getId()) {

            case R.id.ll_theme:
                EventBus.getDefault().post(new SettingFragmentChooseThemeMessageEvent());
                break;
            case R.id.ll_background:
                EventBus.getDefault().post(new SettingFragmentChangeBackgroundMessageEvent());
                break;

            case R.id.ll_bubble:
                EventBus.getDefault().post(new SettingFragmentBubbleColorMessageEvent());
                break;
            case R.id.ll_sound_type:
                showAlertWithRadioButtons();
                break;
            case R.id.ll_sound:
                // The toggle changes the session flag and saves it. The switch image changes only
                // through the updateUI call after the switch.
                ContextSessionData.getInstance().soundOn = !ContextSessionData.getInstance().soundOn;
                ContextSessionData.getInstance().overwritePrefData();
                break;
            case R.id.ll_vibrate:
                ContextSessionData.getInstance().vibrateOn = !ContextSessionData.getInstance().vibrateOn;
                ContextSessionData.getInstance().overwritePrefData();
                break;

            case R.id.ll_reset_to_default:
                // Reset sets the session defaults before saving, so overwritePrefData stores the
                // reset values.
                ContextSessionData.getInstance().resetToDefault();
                ContextSessionData.getInstance().overwritePrefData();
                updateUI();
                Toast.makeText(getActivity(), "Reset to default successfully ..", Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
        // Runs after every branch, which is how the sound and vibrate switch icons show their new
        // state.
        updateUI();
    }

    /**
     * The radio list starts checked at the stored soundIndex. Tapping an item only previews it.
     * The index is stored only when "Set Sound" reads the checked position, so closing the dialog
     * any other way leaves the stored sound as it was.
     */
    private void showAlertWithRadioButtons() {

        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Notification Sound");
        //list of items
        builder.setSingleChoiceItems(SOUND_NAME, ContextSessionData.getInstance().soundIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Releases a preview that is still playing before the next one starts, so two
                // tones do not overlap. A finished preview has already been released and set to
                // null by its completion listener.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }

                // item is the tapped position and indexes SOUND_TYPE directly, which relies on the
                // two arrays sharing their order.
                mediaPlayer = MediaPlayer.create(getContext(), SOUND_TYPE[item]);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Setting the field to null is what makes the next tap skip the isPlaying
                        // check on a released player. A tap may already have put a newer preview
                        // in the field, so this releases only the player that finished.
                        mediaPlayer.release();
                        if (MySettingFragment.this.mediaPlayer == mediaPlayer)
                            MySettingFragment.this.mediaPlayer = null;
                    }
                });
                // The player from create is started right away, so the completion listener above
                // is what eventually releases it.
                mediaPlayer.start();
            }
        });
        // add the Set Sound button
        builder.setPositiveButton("Set Sound", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // user clicked Set Sound

                ListView lw = ((AlertDialog) dialog).getListView();
                // Reads the selection from the dialog's own ListView, because tapping an item
                // writes nothing to the session.
                int selectedPosition = lw.getCheckedItemPosition();

                // Stored before overwritePrefData so the new index is saved, then updateUI
                // refreshes the sound label.
                ContextSessionData.getInstance().soundIndex = selectedPosition;
                ContextSessionData.getInstance().overwritePrefData();

                updateUI();
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Marker event with no fields, posted when Done is tapped.
     */
    public static class SettingFragmentDoneClickMessageEvent {

    }

    /**
     * Marker event posted when the background row is tapped.
     */
    public static class SettingFragmentChangeBackgroundMessageEvent {

    }

    /**
     * Marker event posted when the bubble colour row is tapped.
     */
    public static class SettingFragmentBubbleColorMessageEvent {

    }

    /**
     * Marker event posted when the theme row is tapped.
     */
    public static class SettingFragmentChooseThemeMessageEvent{

    }
}
