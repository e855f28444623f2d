/*
 * Shows the conversation list in a RecyclerView whose rows come from MainActivity's
 * arrConversation, the same list object and not a copy, so both sides see every insert and
 * removal. The activity changes that list and then calls the notify methods here, which do nothing
 * until onViewCreated has built the adapter. While not all messages are loaded, an extra spinner
 * row at the end posts LoadMoreDataMessageEvent, and a normal tap posts
 * OpenMessageDetailMessageEvent, both on EventBus. In edit mode taps toggle thread ids in
 * arrThreadIdMarkToDelete, and a swipe-revealed clear button deletes one thread. Colors and icons
 * come from the JSON theme in ContextSessionData.
 */
package com.garviza.imessenger.os11.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daimajia.swipe.SwipeLayout;
import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.activity.MainActivity;
import com.garviza.imessenger.os11.entity.ItemThreadMessage;
import com.garviza.imessenger.os11.fragment.base.BaseFragment;
import com.garviza.imessenger.os11.smsUltils.SMSUltils;
import com.garviza.imessenger.os11.ultility.Ultility;

import java.util.ArrayList;
import java.util.Arrays;

import jp.wasabeef.blurry.Blurry;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInboxFragment extends BaseFragment {
    public static final boolean IS_FAKE = false;
    private RecyclerView rv_sms;
    private FrameLayout fl_content_container;
    /**
     * Thread ids ticked in edit mode. An id is added on one tap and removed on the next, so it
     * appears at most once. Leaving edit mode clears it, and it is null until onViewCreated runs.
     */
    public ArrayList<Long> arrThreadIdMarkToDelete;
    /**
     * Shares MainActivity's list, so removing a row here also removes it from the activity's data.
     */
    private ArrayList<ItemThreadMessage> arrConversation;
    private LinearLayoutManager layoutManager;
    private ImageView imv_overlay;
    /**
     * Stays null until onViewCreated, which is why each public notify method checks it first.
     */
    public SMSAdapter adapter;
    String[] names = new String[]{"Mara Quill", "Tess Orwin", "Dane Holt", "Yvon Pell",
            "Family", "Gus Trent", "Nell Brody", "Newton", "UMass",
            "Ramires", "Silva", "Kaly"};
    String[] message = {"At 8h45 pm, play football in the marica stadium", "Hehe",
            "I have a song for you, its called want u back", "From totally awesome teeth, Hi, we have an opening at 2:00",
            "Thank so much", "Your mom is hk people", "You are currently in 'dogfood' as 'ak'",
            "Hey, Sexy!!!", "The Early English Text Society, present, past and future", "Am here, it's rainy", "Open the package", "Was sunny in los gatos"};

    public static MyInboxFragment newInstance() {
        MyInboxFragment fragment = new MyInboxFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rv_sms = rootView.findViewById(R.id.rv_sms);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
        imv_overlay = rootView.findViewById(R.id.imv_overlay);

        arrThreadIdMarkToDelete = new ArrayList<>();

        // Assumes the host is MainActivity; any other activity makes this cast throw.
        arrConversation = ((MainActivity) getActivity()).arrConversation;
        adapter = new SMSAdapter();
        layoutManager = new LinearLayoutManager(getContext());
        rv_sms.setLayoutManager(layoutManager);
        rv_sms.setAdapter(adapter);

        // A blurred background is loaded only when a custom image is set and switched on. The uri
        // is called with equals, so it must not be null.
        if (!ContextSessionData.getInstance().backgroundImageUri.equals("") && ContextSessionData.getInstance().customBackgroundOn) {
            Glide.with(getContext()).load(ContextSessionData.getInstance().backgroundImageUri).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    try {
                        // The image is scaled to screen height keeping its aspect ratio. A
                        // 1000x500 image on a 2000-pixel-high screen gives a factor of 4 and a
                        // 4000x2000 bitmap, with the width cut to an int.
                        int newHeight = Ultility.getScreenHeight(getContext());
                        int newWidth = (int) (((float) newHeight / resource.getHeight()) * resource.getWidth());
                        Bitmap convertedBitmap = Bitmap.createScaledBitmap(resource, newWidth, newHeight, true);
                        // Blurry blurs asynchronously into imv_overlay. Any exception on the way
                        // is swallowed, leaving the overlay as it was.
                        Blurry.with(getContext()).radius(ContextSessionData.getInstance().blurRadius).async().from(convertedBitmap).into(imv_overlay);
                    } catch (Exception e) {
                    }
                }
            });
        }
        try {
            // Reads fragment.inbox_fragment.background_color. If any of those keys is missing, the
            // JSONException is logged and the container keeps its layout background.
            JSONObject inboxFragmentObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment");
            fl_content_container.setBackgroundColor(Color.parseColor(inboxFragmentObject.getString("background_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds every row, so edit mode, read state and the loading row are all redrawn.
     */
    @Override
    public void updateUI() {
        Ultility.log("update UI ...");
        adapter.notifyDataSetChanged();
    }


    /**
     * Acts as both the adapter and the click and swipe listener for every row, so the swipe state
     * below is shared across rows and at most one row is tracked as open.
     */
    private class SMSAdapter extends RecyclerView.Adapter<SMSVH> implements View.OnClickListener, SwipeLayout.SwipeListener {
        /**
         * The row that is open or opening, or null when none is. onClick closes it before a thread
         * can be opened.
         */
        private SwipeLayout currentOpenSwipeLayout = null;
        /**
         * Set whenever a row starts to open. The next row tap only clears it, so that tap neither
         * closes the row nor opens a thread.
         */
        private boolean shouldDismissNextTouch = false;

        @Override
        public SMSVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SMSVH(LayoutInflater.from(getContext()).inflate(R.layout.item_sms_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(final SMSVH holder, int pos) {
            // Positions below the list size are conversations. The one at size exists only while
            // getItemCount adds the loading row.
            if (pos < arrConversation.size()) {
                // If reaching MainActivity fails, the exception is ignored and a recycled holder
                // keeps the checker and swipe state of its last bind.
                try {
                    if (((MainActivity) getActivity()).isEditing) {
                        //đang ở editmode
                        holder.showChecker();
                        holder.swipe_layout.setRightSwipeEnabled(false);
                        boolean isMark = false;
                        // Linear scan of the marked ids to pick the tick icon. The Long is unboxed
                        // against a long, so ids compare by value.
                        for (int i = 0; i < arrThreadIdMarkToDelete.size(); i ++) {
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(pos).threadId) {
                                isMark = true;
                                break;
                            }
                        }
                        holder.imv_checked.setImageResource(isMark ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                    } else {
                        //ko ở editmode
                        holder.swipe_layout.setRightSwipeEnabled(true);
                        holder.hideChecker();
                    }
                } catch (Exception e) {

                }

                //set dữ liệu
                holder.itemView.setTag(holder);
                // Row taps go to the adapter's onClick, which gets the holder back from the tag
                // set just above.
                holder.itemView.setOnClickListener(this);
                // A rebound holder already has this listener, so it is taken off before it is
                // added.
                holder.swipe_layout.removeSwipeListener(this);
                holder.swipe_layout.addSwipeListener(this);
                final ItemThreadMessage smsEntity = arrConversation.get(pos);

                holder.tv_clear.setTag(holder);
                holder.tv_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, not taken from the bound pos,
                        // because earlier removals shift rows. It is still the old position here,
                        // since notifyItemRemoved has not run yet. A second quick tap on a row
                        // already removed finds no position and does nothing.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        long threadId = arrConversation.get(holder.getAdapterPosition()).threadId;
                        // Deletes only this thread through SMSUltils. The row is then taken out of
                        // the shared list, which also changes MainActivity's data.
                        SMSUltils.startDelete(getContext(), false, new ArrayList<>(Arrays.asList(new Long[]{threadId})));
                        arrConversation.remove(holder.getAdapterPosition());
                        adapter.notifyItemRemoved(holder.getAdapterPosition());
                    }
                });

                // A read value of 0 means unread and gets bold text and the theme's unread colors;
                // any other value gets normal text and read colors. A JSON error leaves whatever
                // colors the recycled holder already had.
                if (smsEntity.read == 0) {
                    holder.tv_receive_time.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.tv_message_content.setTypeface(Typeface.DEFAULT_BOLD);
                    try {
                        JSONObject SMSVHObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment").getJSONObject("SMSVH");

                        //tv_receive_time
                        holder.tv_receive_time.setTextColor(Color.parseColor(SMSVHObject.getString("tv_receive_time_text_color_unread")));
                        //tv_message_content
                        holder.tv_message_content.setTextColor(Color.parseColor(SMSVHObject.getString("tv_message_content_text_color_unread")));
                    } catch (JSONException e) {

                    }

                } else {
                    // Setting NORMAL explicitly undoes the bold left on a holder last bound to an
                    // unread row.
                    holder.tv_receive_time.setTypeface(null, Typeface.NORMAL);
                    holder.tv_message_content.setTypeface(null, Typeface.NORMAL);

                    try {
                        JSONObject SMSVHObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment").getJSONObject("SMSVH");

                        //tv_receive_time
                        holder.tv_receive_time.setTextColor(Color.parseColor(SMSVHObject.getString("tv_message_content_text_color_read")));
                        //tv_message_content
                        holder.tv_message_content.setTextColor(Color.parseColor(SMSVHObject.getString("tv_message_content_text_color_read")));
                    } catch (JSONException e) {

                    }
                }
                // The title uses each recipient's name, else number, else a placeholder. One
                // recipient gives plain Anonymous. Several are joined with " & ", and placeholders
                // get a 1-based index: names {"", ""} with numbers {"", "123"} give "Anonymous1 &
                // 123". No recipients give an empty title. names and numbers must be at least as
                // long as recipient_ids.
                String name = "";
                if (smsEntity.recipient_ids.length == 1) {
                    if (!smsEntity.names[0].equals(""))
                        name = name + smsEntity.names[0];
                    else if (!smsEntity.numbers[0].equals(""))
                        name = name + smsEntity.numbers[0];
                    else
                        name = name + "Anonymous";
                } else if (smsEntity.recipient_ids.length > 1) {
                    for (int i = 0; i < smsEntity.recipient_ids.length; i++) {
                        if (!smsEntity.names[i].equals(""))
                            name = name +  (i == 0 ? ("" + smsEntity.names[i]) : (" & " + smsEntity.names[i]));
                        else if (!smsEntity.numbers[i].equals(""))
                            name = name +  (i == 0 ? ("" + smsEntity.numbers[i]) : (" & " + smsEntity.numbers[i]));
                        else
                            name = name +  (i == 0 ? ("" + ("Anonymous" + (i + 1))) : (" & " + ("Anonymous" + (i + 1))));
                    }
                }

                holder.tv_sender.setText(name);
                holder.tv_message_content.setText("" + smsEntity.body);
                holder.tv_receive_time.setText(Ultility.getTimeAgo(smsEntity.date));

                // Only the first recipient's photo is used. If it is missing or empty, the generic
                // icon is shown. Both loads are bound to imv_avatar, so each one cancels the
                // holder's earlier one and a late load cannot show another thread's photo.
                if (smsEntity.uriPhotos.length != 0 && !smsEntity.uriPhotos[0].equals(""))
                    Glide.with(getContext()).load(smsEntity.uriPhotos[0]).asBitmap().into(new BitmapImageViewTarget(holder.imv_avatar) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            holder.imv_avatar.setImageBitmap(resource);
                        }
                    });
                else
                    Glide.with(getContext()).load("file:///android_asset/" + ContextSessionData.getInstance().theme_path + "ic_contact.png").into(holder.imv_avatar);

                // A data row hides the spinner and shows its content, undoing a holder last used
                // as the loading row.
                holder.progress_bar.setVisibility(View.GONE);
                holder.ll_conversation_container.setVisibility(View.VISIBLE);
            } else {
                //is loading
                holder.swipe_layout.setRightSwipeEnabled(false);
                holder.swipe_layout.removeSwipeListener(this);
                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(null);
                holder.progress_bar.setVisibility(View.VISIBLE);
                holder.ll_conversation_container.setVisibility(View.GONE);

                //yêu cầu load thêm tin nhắn từ mainactivity khi constraint được thỏa mãn => chỉ gửi 1 lần duy nhất
                MainActivity mainActivity = ((MainActivity) getActivity());
                // Both checks read MainActivity state, so repeated binds of this row post nothing
                // while a load is running or after everything is loaded.
                if (mainActivity.currentSMSLoader == null && !mainActivity.isLoadAllSMS) {
                    EventBus.getDefault().post(new LoadMoreDataMessageEvent());
                }
            }
        }

        @Override
        public int getItemCount() {
            MainActivity mainActivity = (MainActivity) getActivity();
            // While more messages remain, one extra row is counted for the spinner: 20
            // conversations give 21 rows, with position 20 as the loading row. Once all are
            // loaded, the count is exactly the list size.
            return mainActivity.isLoadAllSMS ? arrConversation.size() : arrConversation.size() + 1;
        }

        @Override
        public void onClick(View view) {
            try {
                // Edit mode toggles the row's mark. Otherwise a tap has three outcomes in order:
                // right after a swipe opened a row it only clears the flag, the next tap closes
                // the open row, and only with nothing open does it open a thread.
                if (((MainActivity) getActivity()).isEditing) {
                    //đang ở editmode

                    RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag();
                    // pos is -1 for a row being removed. The list lookup then throws and the outer
                    // catch ignores the tap.
                    int pos = holder.getAdapterPosition();
                    // Finds the id's index in the marked list, then adds an absent id or removes a
                    // present one by index. containInDeleteArray is an int, so remove(int) is
                    // chosen rather than remove(Object).
                    int containInDeleteArray = -1;
                    for (int i =0; i < arrThreadIdMarkToDelete.size(); i ++) {
                        if (arrConversation.get(pos).threadId == arrThreadIdMarkToDelete.get(i)) {
                            containInDeleteArray = i;
                            break;
                        }
                    }
                    if (containInDeleteArray < 0) arrThreadIdMarkToDelete.add(arrConversation.get(pos).threadId);
                    else arrThreadIdMarkToDelete.remove(containInDeleteArray);
                    // The tick is set directly on this holder instead of rebinding it. Then the
                    // activity's bottom view gets both lists after every toggle.
                    if (holder instanceof SMSVH) {
                        boolean isMark = false;
                        for (int i = 0; i < arrThreadIdMarkToDelete.size(); i ++) {
                            if (arrThreadIdMarkToDelete.get(i) == arrConversation.get(pos).threadId) {
                                isMark = true;
                                break;
                            }
                        }
                        ((SMSVH) holder).imv_checked.setImageResource(isMark ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                    }
                    ((MainActivity) getActivity()).bottom_view.updateUI(arrConversation, arrThreadIdMarkToDelete);
                } else {
                    //ko ở editmode
                    if (shouldDismissNextTouch) {
                        shouldDismissNextTouch = false;
                    } else if (currentOpenSwipeLayout != null) {
                        closeAndReleasecurrentOpenSwipeLayoutIffPossible();
                    } else {
                        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag();
                        int pos = holder.getAdapterPosition();

                        //để tối ưu logic code, view click event được xử lý bên mainactivity //==> bắn eventbus
                        //mainactivity subscriber sự kiện này
                        OpenMessageDetailMessageEvent event = new OpenMessageDetailMessageEvent(pos);
                        // pos is an adapter position, which equals the index in arrConversation
                        // because data rows come first.
                        EventBus.getDefault().post(event);
                    }
                    return;
                }
            } catch (Exception e) {

            }
        }

        /**
         * Opening a second row closes the one tracked before, which keeps at most one open. It
         * also arms the flag that swallows the next tap.
         */
        @Override
        public void onStartOpen(SwipeLayout swipeLayout) {
            if (currentOpenSwipeLayout != swipeLayout && currentOpenSwipeLayout != null)
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            currentOpenSwipeLayout = swipeLayout;
            shouldDismissNextTouch = true;
        }

        /**
         * Same bookkeeping when the open finishes. For a layout already tracked, it only re-arms
         * the flag.
         */
        @Override
        public void onOpen(SwipeLayout swipeLayout) {
            if (currentOpenSwipeLayout != swipeLayout && currentOpenSwipeLayout != null)
                closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            currentOpenSwipeLayout = swipeLayout;
            shouldDismissNextTouch = true;
        }

        /**
         * Only the tracked row is forgotten. shouldDismissNextTouch is left as it is, so after a
         * row is swiped shut the next tap is still swallowed if the flag was set.
         */
        @Override
        public void onStartClose(SwipeLayout swipeLayout) {
            if (currentOpenSwipeLayout == swipeLayout)
                currentOpenSwipeLayout = null;
        }

        @Override
        public void onClose(SwipeLayout swipeLayout) {
            if (currentOpenSwipeLayout == swipeLayout) currentOpenSwipeLayout = null;
        }

        @Override
        public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {

        }

        @Override
        public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {

        }

        /**
         * Closes the tracked row and forgets it, returning true only if one was open. Callers here
         * ignore the result.
         */
        private boolean closeAndReleasecurrentOpenSwipeLayoutIffPossible() {
            boolean released = false;
            if (currentOpenSwipeLayout != null) {
                currentOpenSwipeLayout.close();
                currentOpenSwipeLayout = null;
                released = true;
            }
            return released;
        }
    }

    /**
     * Holds one row's views. The constructor runs once per holder to apply the theme and initial
     * checker state; everything that depends on row data is set again on each bind.
     */
    private class SMSVH extends RecyclerView.ViewHolder {
        ImageView imv_avatar;
        TextView tv_sender;
        TextView tv_receive_time;
        TextView tv_message_content;
        ProgressBar progress_bar;
        LinearLayout ll_conversation_container;
        ImageView imv_right_arrow;
        SwipeLayout swipe_layout;
        TextView tv_clear;
        View divider;
        ImageView imv_checked;

        public SMSVH(View itemView) {
            super(itemView);

            imv_avatar = itemView.findViewById(R.id.imv_avatar);
            tv_sender = itemView.findViewById(R.id.tv_sender);
            tv_receive_time = itemView.findViewById(R.id.tv_receive_time);
            tv_message_content = itemView.findViewById(R.id.tv_message_content);
            progress_bar = itemView.findViewById(R.id.progress_bar);
            ll_conversation_container = itemView.findViewById(R.id.ll_conversation_container);
            imv_right_arrow = itemView.findViewById(R.id.imv_right_arrow);
            swipe_layout = itemView.findViewById(R.id.swipe_layout);
            swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);
            tv_clear = itemView.findViewById(R.id.tv_clear);
            divider = itemView.findViewById(R.id.divider);
            imv_checked = itemView.findViewById(R.id.imv_checked);

            // Failures reaching MainActivity are ignored here; onBindViewHolder sets the checker
            // again anyway.
            try {
                //Nếu đang ở editMode, show checker cho view item khởi tạo
                if (((MainActivity) getActivity()).isEditing) showChecker();
                else hideChecker();
            } catch (Exception e) {

            }

            /*
            implement theme
             */
            try {
                // Theme values are applied in order. A missing key throws at that point, so every
                // setting after it in this block is skipped.
                JSONObject SMSVHObject = ContextSessionData.getInstance().jsonThemeFile.getJSONObject("fragment").getJSONObject("inbox_fragment").getJSONObject("SMSVH");
                String theme_path = ContextSessionData.getInstance().theme_path;
                //tv_clear
                tv_clear.setBackgroundColor(Color.parseColor(SMSVHObject.getString("tv_clear_background_color")));
                tv_clear.setTextColor(Color.parseColor(SMSVHObject.getString("tv_clear_color")));
                //imv_checked
                Glide.with(getContext()).load("file:///android_asset/" + theme_path + SMSVHObject.getString("imv_checked_icon")).into(imv_checked);
                //tv_sender
                tv_sender.setTextColor(Color.parseColor(SMSVHObject.getString("tv_sender_text_color")));
                //imv_right_arrow
                Glide.with(getContext()).load("file:///android_asset/" + theme_path + SMSVHObject.getString("imv_right_arrow_icon")).into(imv_right_arrow);
                //divider
                divider.setBackgroundColor(Color.parseColor(SMSVHObject.getString("divider_background_color")));
                //imv_avatar
                Glide.with(getContext()).load("file:///android_asset/" + theme_path + "ic_contact.png").into(imv_avatar);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            /*
            end implement theme
             */
        }

        void showChecker() {
            imv_checked.setVisibility(View.VISIBLE);
        }

        void hideChecker() {
            imv_checked.setVisibility(View.GONE);
        }
    }

    /**
     * Carries no data and only signals the activity to load more conversations.
     */
    public static class LoadMoreDataMessageEvent {};

    /**
     * Carries the adapter position of the tapped row.
     */
    public static class OpenMessageDetailMessageEvent {
        int clickPosition;

        public OpenMessageDetailMessageEvent(int clickPosition) {
            this.clickPosition = clickPosition;
        }

        public int getClickPosition() {
            return clickPosition;
        }
    }

    /**
     * Reports range new rows starting at positionStart; arrConversation must already hold them
     * when this is called.
     */
    public void notifyItemAddWithRange(int positionStart, int range) {
        if (adapter != null) {

            //Cập nhật trước khi notify
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();


            if (range == 1) adapter.notifyItemInserted(positionStart);
            else adapter.notifyItemRangeInserted(positionStart, range);
            // Scrolls only for an insert at position 0 while row 0 was fully visible. With the
            // user at the top and 3 rows inserted at 0, scrolling to 0 keeps the new rows on
            // screen. An insert further down, or while the user is scrolled away, leaves the
            // scroll alone.
            if (positionStart >= firstVisibleItemPosition && positionStart <= lastVisibleItemPosition) {
                //vị trí hiện được đang hiển thị
                //scroll đến vị trí này, ko thay đổi vị trí hiện tại của user
                if (positionStart == 0) layoutManager.scrollToPositionWithOffset(positionStart, 0);
            }
        }
    }

    /**
     * Reports changed rows, as one item when range is 1 and as a range otherwise.
     */
    public void notifyItemChange(int positionStart, int range) {
        if (adapter != null) {
            if (range == 1) adapter.notifyItemChanged(positionStart);
            else adapter.notifyItemRangeChanged(positionStart, range);
        }
    }

    public void notifyDataSetChange() {
        if (adapter !=  null) adapter.notifyDataSetChanged();
    }

    public void notifyDataRemove(int positionStart, int range) {
        if (adapter != null) {
            if (range == 1) adapter.notifyItemRemoved(positionStart);
            else adapter.notifyItemRangeRemoved(positionStart, range);
        }
    }

    /**
     * Call this after MainActivity.isEditing holds the new value, because the rebind reads it.
     * Entering edit mode closes any swiped-open row, leaving it clears the marks, and both rebind
     * every row.
     */
    public void requestEditModeStateChange(boolean isEditing) {
        if (adapter != null) {
            if (isEditing) adapter.closeAndReleasecurrentOpenSwipeLayoutIffPossible();
            else arrThreadIdMarkToDelete.clear();
            adapter.notifyDataSetChanged();
        }
    }
}
