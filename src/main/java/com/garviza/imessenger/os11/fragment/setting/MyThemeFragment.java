/*
 * Shows the available themes as a two-column grid of thumbnails, marks the one in use, and
 * switches theme after the user confirms in a dialog. onViewCreated colours the toolbar, content
 * area, title, label and divider, and loads the back icon, from the "theme_fragment" section of
 * the session's current theme JSON. Confirming a choice stores the picked folder in
 * ContextSessionData, saves preferences, starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and
 * finishes the current activity. The back button only posts a ThemeFragmentBackClickMessageEvent
 * on the EventBus, so the subscriber decides what going back means.
 */
package com.garviza.imessenger.os11.fragment.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.activity.MainActivity;
import com.garviza.imessenger.os11.fragment.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyThemeFragment extends BaseFragment {
    public static final String THEME_FRAGMENT = "ThemeFragment";
    /**
     * Array order sets the grid positions, and each entry must match ContextSessionData.theme_path
     * exactly, trailing slash included. The entry is also prefixed to asset file names, so the
     * checkmark comparison and the asset paths both depend on it.
     */
    public static final String[] FOLDER_NAME = new String[]{"theme/default/", "theme/black/", "theme/white/"};

    public static MyThemeFragment newInstance() {
        MyThemeFragment fragment = new MyThemeFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is the field inherited from BaseFragment, and onViewCreated reads its child
        // views from it.
        rootView = inflater.inflate(R.layout.fragment_theme, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View divider = rootView.findViewById(R.id.divider);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        LinearLayout ll_content_container = rootView.findViewById(R.id.ll_content_container);
        ImageView imv_back = rootView.findViewById(R.id.imv_back);
        TextView tv_title = rootView.findViewById(R.id.tv_title);
        TextView tv_choose_theme = rootView.findViewById(R.id.tv_choose_theme);

        RecyclerView rv_theme = rootView.findViewById(R.id.rv_theme);
        // Two columns, so the three entries fill one full row plus a second row holding a single
        // cell.
        rv_theme.setLayoutManager(new GridLayoutManager(getContext(), 2));
        rv_theme.setAdapter(new ThemeAdapter());

        // Returning true consumes every touch that reaches the root, so taps on empty areas are
        // not passed on to views behind this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new ThemeFragmentBackClickMessageEvent());
            }
        });
        // A missing key throws JSONException and skips the remaining styling steps, while the
        // steps already applied stay.
        try{
            JSONObject themeJson = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("theme_fragment");
            String themePath = ContextSessionData.getInstance().theme_path;
            fl_toolbar.setBackgroundColor(Color.parseColor(themeJson.getString("fl_toolbar_background")));
            ll_content_container.setBackgroundColor(Color.parseColor(themeJson.getString("background_color")));
            tv_title.setTextColor(Color.parseColor(themeJson.getString("tv_title_text_color")));
            Glide.with(getContext()).load("file:///android_asset/" + themePath + themeJson.getString("imv_back_icon")).into(imv_back);
            tv_choose_theme.setTextColor(Color.parseColor(themeJson.getString("tv_choose_theme_text_color")));
            divider.setBackgroundColor(Color.parseColor(themeJson.getString("divider_background_color")));
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Nothing to refresh here, because the view is styled only once in onViewCreated.
     */
    @Override
    public void updateUI() {

    }

    /**
     * One adapter instance is the click listener for every cell, and it finds the clicked cell's
     * holder through the item view's tag.
     */
    private class ThemeAdapter extends RecyclerView.Adapter<ThemeVH> implements View.OnClickListener {

        @Override
        public ThemeVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThemeVH(LayoutInflater.from(getContext()).inflate(R.layout.item_theme_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(ThemeVH holder, int position) {
            // The tag is set again on each bind because holders are recycled, and onClick reads
            // the holder back from it.
            holder.itemView.setTag(holder);
            holder.itemView.setOnClickListener(this);
            Glide.with(getContext()).load("file:///android_asset/" + FOLDER_NAME[position] + "thumb.png").into(holder.imv_theme);
            // Only the cell whose folder equals the current theme_path gets the checked icon, e.g.
            // theme_path "theme/white/" checks position 2.
            if (ContextSessionData.getInstance().theme_path.equals(FOLDER_NAME[position])) {
                holder.imv_checked.setImageResource(R.drawable.ic_checked);
            } else {
                holder.imv_checked.setImageResource(R.drawable.ic_unchecked);
            }
        }

        @Override
        public int getItemCount() {
            // The count follows FOLDER_NAME, so each added folder adds a cell and needs its own
            // thumb.png.
            return FOLDER_NAME.length;
        }

        @Override
        public void onClick(final View view) {

            new AlertDialog.Builder(getContext())
                    .setTitle("Are you sure")
                    .setPositiveButton("Change Theme", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ThemeVH themeVH = (ThemeVH) view.getTag();
                            // The position is read when the user confirms rather than when the
                            // cell was bound, so it reflects the holder's current place in the
                            // adapter.
                            final int position = themeVH.getAdapterPosition();
                            ContextSessionData.getInstance().changeTheme(FOLDER_NAME[position]);
                            // changeTheme runs first so that the saved preferences contain the new
                            // theme before the activity restarts.
                            ContextSessionData.getInstance().overwritePrefData();
                            Intent mIntent = new Intent(getActivity(), MainActivity.class);
                            // CLEAR_TOP removes activities above an existing MainActivity, and
                            // finishing this activity afterwards leaves none of the old themed
                            // screens running.
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mIntent);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    private class ThemeVH extends RecyclerView.ViewHolder {
        ImageView imv_theme, imv_checked;

        public ThemeVH(View itemView) {
            super(itemView);
            imv_theme = itemView.findViewById(R.id.imv_theme);
            imv_checked = itemView.findViewById(R.id.imv_checked);
        }
    }

    /**
     * A marker event with no fields; only its type tells subscribers that back was pressed.
     */
    public static class ThemeFragmentBackClickMessageEvent {
    }
}
