/*
 * Runs the messenger's main screen: an inbox list in one container, with new-message, settings,
 * profile and message-detail fragments layered above it. Thread summaries live in arrConversation,
 * which the inbox fragment and bottom bar read. loadSomeSMSData fills it a page at a time from its
 * end, and updateSMSData re-reads the loaded range from the top and merges changes in place.
 * Fragment and SMS events arrive through EventBus on the main thread while the activity is
 * started, and toolbar and bottom-bar callbacks push or pop back-stack entries. Each change
 * between inbox and message detail goes through updateTabType, which cross-fades the two toolbars.
 */
package com.garviza.imessenger.os11.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.firebase.driver.Phoenix;
import com.google.firebase.driver.RateDialog;
import com.garviza.imessenger.os11.Config;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.custom.BottomInboxView;
import com.garviza.imessenger.os11.custom.MyInboxToolbar;
import com.garviza.imessenger.os11.custom.MyMessageDetailToolbar;
import com.garviza.imessenger.os11.entity.ItemThreadMessage;
import com.garviza.imessenger.os11.fragment.MessageDetailFragment;
import com.garviza.imessenger.os11.fragment.MyInboxFragment;
import com.garviza.imessenger.os11.fragment.MyProfileDetailFragment;
import com.garviza.imessenger.os11.fragment.NewSMSFragment;
import com.garviza.imessenger.os11.fragment.setting.BackgroundFragment;
import com.garviza.imessenger.os11.fragment.setting.BubbleColorFragment;
import com.garviza.imessenger.os11.fragment.setting.MySettingFragment;
import com.garviza.imessenger.os11.fragment.setting.MyThemeFragment;
import com.garviza.imessenger.os11.receiver.delivery.IncomingSmsReceiver;
import com.garviza.imessenger.os11.smsUltils.SMSUltils;
import com.garviza.imessenger.os11.ultility.Ultility;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Serves as the callback target for both toolbars and the bottom bar; onCreate registers this
 * instance with each of them.
 */
public class MainActivity extends AppCompatActivity implements MyMessageDetailToolbar.OnMessageDetailClickCallback,
        MyInboxToolbar.OnInboxToolbarClickListener, BottomInboxView.OnBottomInboxClick {
    /**
     * Used both as the fragment tag and as the back-stack name, so a back-stack entry's name can
     * be passed to findFragmentByTag to get its fragment.
     */
    public static final String MESSAGE_DETAIL_FRAGMENT = "MessageDetailFragment";
    private MyInboxToolbar inbox_toolbar;
    private MyMessageDetailToolbar message_detail_toolbar;
    /**
     * Holds the toolbar currently shown; updateTabType compares against it so a request for the
     * same type starts no new animation.
     */
    private Config.MAIN_TOOLBAR_TYPE mainToolbarType;
    public BottomInboxView bottom_view;
    /**
     * Set by onEditClick and cleared by onFinishEditClick.
     */
    public boolean isEditing = false;
    /**
     * Holds one entry per conversation thread, in the order readSMSThread returns them. Inbox
     * notifications pass positions into this list, so every add or remove here must be followed by
     * the matching notify call to keep rows aligned.
     */
    public ArrayList<ItemThreadMessage> arrConversation = new ArrayList<>();
    private MyInboxFragment inboxFragment;
    public MessageDetailFragment messageDetailFragment;
    public NewSMSFragment newMessageFragment;
    /**
     * Holds the running toolbar fade so it can be cancelled before a new one starts.
     */
    ViewAnimator currentToolbarAnimator;
    /**
     * Each is non-null only while its read is in flight. A non-null loader blocks further page
     * loads, and callbacks set these back to null when they finish.
     */
    public AsyncTask currentSMSLoader, currentSMSUpdater;
    /**
     * Set once a page returns any count other than LOAD_MESSAGE_COUNT, which stops paging until a
     * fresh load resets it.
     */
    public boolean isLoadAllSMS = false;
    public static final int LOAD_MESSAGE_COUNT = 10;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so views inflated by this activity use its font
        // handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Phoenix.Init(this);
        Ultility.startService(getBaseContext());

        // Listeners are attached before any fragment or load is started, so callbacks from them
        // reach this activity.
        inbox_toolbar = findViewById(R.id.inbox_toolbar);
        inbox_toolbar.setOnInboxToolbarClickListener(this);
        message_detail_toolbar = findViewById(R.id.message_detail_toolbar);
        message_detail_toolbar.setOnMessageDetailClickCallback(this);
        bottom_view = findViewById(R.id.bottom_view);
        bottom_view.setOnBottomInboxClick(this);
        newMessageFragment = NewSMSFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_new_message, newMessageFragment).commit();
        // Runs before inboxFragment is assigned, so the null checks inside loadSomeSMSData skip
        // inbox notifications for this first call.
        loadSomeSMSData(false);
        inboxFragment = MyInboxFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_hover, inboxFragment).commit();
        mainToolbarType = Config.MAIN_TOOLBAR_TYPE.INBOX;
        SMSUltils.askForDefaultSmsApp(this, -1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events are only delivered while
        // the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IncomingSmsReceiver.IncomingSmsMessageEvent event) {
        // A new incoming SMS re-reads the loaded range so changed threads move or update.
        updateSMSData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyProfileDetailFragment.ProfileDetailDoneClickMessageEvent event) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
            updateSMSData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentDoneClickMessageEvent event) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
            updateSMSData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyThemeFragment.ThemeFragmentBackClickMessageEvent event) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BubbleColorFragment.BubbleFragmentBackClickMessageEvent event) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * The theme screen is added over fl_new_message rather than replacing it. It sits on the back
     * stack, and the last two animations play in reverse when it is popped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentChooseThemeMessageEvent event) {
        MyThemeFragment themeFragment = MyThemeFragment.newInstance();
        getSupportFragmentManager().beginTransaction().setCustomAnimations
                (R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .add(R.id.fl_new_message, themeFragment, "ThemeFragment")
                .addToBackStack("ThemeFragment").commit();
    }

    /**
     * Same pattern as the theme screen: a slide-in add over fl_new_message, stacked for back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentBubbleColorMessageEvent event) {
        BubbleColorFragment bubbleColorFragment = BubbleColorFragment.newInstance();
        getSupportFragmentManager().beginTransaction().setCustomAnimations
                (R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .add(R.id.fl_new_message, bubbleColorFragment, "ChangeBubbleColorFragment")
                .addToBackStack("ChangeBubbleColorFragment").commit();
    }

    /**
     * Opens the background screen with the same slide-in add, stacked under the name
     * "BackgroundFragment".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MySettingFragment.SettingFragmentChangeBackgroundMessageEvent event) {
        BackgroundFragment backgroundFragment = BackgroundFragment.newInstance();
        getSupportFragmentManager().beginTransaction().setCustomAnimations
                (R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .add(R.id.fl_new_message, backgroundFragment, "ChangeBubbleColorFragment")
                .addToBackStack("BackgroundFragment").commit();
    }

    /**
     * Opens a conversation from an inbox tap. The click position indexes arrConversation and must
     * be in range.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyInboxFragment.OpenMessageDetailMessageEvent event) {
        Ultility.log("request addToBackStack MessageDetail");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // If the top entry is already a message detail, the tap is ignored, so quick repeated taps
        // cannot stack two detail screens.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            String backStackName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (fragmentManager.findFragmentByTag(backStackName) instanceof MessageDetailFragment)
                return;
        }
        // The detail toolbar gets its data before the fragment is added and the toolbar fade
        // begins.
        message_detail_toolbar.setData(arrConversation.get(event.getClickPosition()));
        messageDetailFragment = MessageDetailFragment.newInstance(event.getClickPosition());
        // Added over the inbox in fl_hover, so the inbox stays underneath and shows again when
        // this entry is popped.
        getSupportFragmentManager().beginTransaction().setCustomAnimations
                (R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .add(R.id.fl_hover, messageDetailFragment, MESSAGE_DETAIL_FRAGMENT)
                .addToBackStack(MESSAGE_DETAIL_FRAGMENT).commit();
        updateTabType(Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL);
        Ultility.log("addToBackStack MessageDetail");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MyInboxFragment.LoadMoreDataMessageEvent event) {
        // Appends the next page; loadSomeSMSData ignores it while a load is running or once all
        // threads are loaded.
        loadSomeSMSData(true);
    }

    @Override
    public void onBackPressed() {
        // The new-message overlay is not on the back stack, so it is closed first, before any pop.
        if (newMessageFragment != null && newMessageFragment.isShow())
            newMessageFragment.hideView();
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() == 0) {
                // With nothing stacked, RateDialog gets the first chance; only when showRate
                // returns false does the default back run.
                if (!RateDialog.build(this).showRate())
                    super.onBackPressed();
            } else {
                // The toolbar is chosen for the entry that will be on top after the pop. For
                // example, with [MessageDetail, ProfileDetail] the count is 2, index 0 names
                // MessageDetail, and the detail toolbar stays.
                if (fragmentManager.getBackStackEntryCount() >= 2) {
                    String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName();
                    updateTabType(getMainToolbarType(fragmentManager.findFragmentByTag(fragmentName)));
                } else {
                    // need back to inbox
                    if (messageDetailFragment != null) {
                        // With a single entry, the pop reveals the inbox; an open detail saves its
                        // draft and the reference is dropped.
                        messageDetailFragment.saveDraft();
                        messageDetailFragment = null;
                    }
                    updateTabType(Config.MAIN_TOOLBAR_TYPE.INBOX);
                }
                // popBackStack is asynchronous, so the counts read above still describe the stack
                // before this pop.
                fragmentManager.popBackStack();
                updateSMSData();
            }
        }
    }

    /**
     * Cancels any running fade first, then animates only when the type actually changes. Each fade
     * starts from the toolbar's current alpha, so a fade cut off midway carries on from where it
     * stopped. The incoming toolbar is made visible when its fade starts, and the outgoing one is
     * set to GONE when its fade ends, so it takes no space or touches.
     */
    private void updateTabType(Config.MAIN_TOOLBAR_TYPE mainToolbarType) {
        if (currentToolbarAnimator != null) {
            currentToolbarAnimator.cancel();
            currentToolbarAnimator = null;
        }
        if (this.mainToolbarType != mainToolbarType) {
            this.mainToolbarType = mainToolbarType;
            switch (mainToolbarType) {
                case INBOX:
                    currentToolbarAnimator = ViewAnimator.animate(inbox_toolbar).alpha(inbox_toolbar.getAlpha(), 1f).duration(500)
                            .onStart(new AnimationListener.Start() {
                                @Override
                                public void onStart() {
                                    inbox_toolbar.setVisibility(View.VISIBLE);
                                }
                            })
                            .andAnimate(message_detail_toolbar).alpha(message_detail_toolbar.getAlpha(), 0f).duration(500)
                            .onStop(new AnimationListener.Stop() {
                                @Override
                                public void onStop() {
                                    message_detail_toolbar.setVisibility(View.GONE);
                                    currentToolbarAnimator = null;
                                }
                            }).start();
                    break;
                case MESSAGE_DETAIL:
                    currentToolbarAnimator = ViewAnimator.animate(inbox_toolbar).alpha(inbox_toolbar.getAlpha(), 0f).duration(500)
                            .onStop(new AnimationListener.Stop() {
                                @Override
                                public void onStop() {
                                    inbox_toolbar.setVisibility(View.GONE);
                                }
                            })
                            .andAnimate(message_detail_toolbar).alpha(message_detail_toolbar.getAlpha(), 1f).duration(500)
                            .onStart(new AnimationListener.Start() {
                                @Override
                                public void onStart() {
                                    message_detail_toolbar.setVisibility(View.VISIBLE);
                                    currentToolbarAnimator = null;
                                }
                            }).start();
                    break;
            }
        }
    }

    /**
     * Lets onBackPressed pick the toolbar type for the fragment that will be on top after a pop.
     */
    private Config.MAIN_TOOLBAR_TYPE getMainToolbarType(Fragment fragment) {
        // MyInboxFragment and the settings opened over it map to INBOX. Every other fragment,
        // including null when no fragment has the tag, maps to MESSAGE_DETAIL.
        return fragment instanceof MyInboxFragment || fragment instanceof MySettingFragment ? Config.MAIN_TOOLBAR_TYPE.INBOX :
                fragment instanceof MessageDetailFragment ? Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL :
                        Config.MAIN_TOOLBAR_TYPE.MESSAGE_DETAIL;
    }

    /**
     * The profile screen slides up over fl_new_message and is stacked for back; the toolbar type
     * is left unchanged.
     */
    @Override
    public void onImvInfoClick(ItemThreadMessage itemThreadMessage) {
        MyProfileDetailFragment profileDetailFragment = MyProfileDetailFragment.newInstance(itemThreadMessage);
        getSupportFragmentManager().beginTransaction().setCustomAnimations
                (R.anim.enter_from_bottom, R.anim.exit_to_bottom, R.anim.enter_from_bottom, R.anim.exit_to_bottom)
                .add(R.id.fl_new_message, profileDetailFragment, "ProfileDetailFragment")
                .addToBackStack("ProfileDetailFragment").commit();
    }

    /**
     * Toolbar back button. It pops only when something is stacked. When the top is a message
     * detail, it saves the draft and switches to the inbox toolbar first. It then hides the soft
     * keyboard through the detail toolbar's window and re-reads the threads.
     */
    @Override
    public void onBackClick() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() != 0) {
            String fragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (fragmentManager.findFragmentByTag(fragmentName) instanceof MessageDetailFragment) {
                if (messageDetailFragment != null) {
                    messageDetailFragment.saveDraft();
                    messageDetailFragment = null;
                }
                updateTabType(Config.MAIN_TOOLBAR_TYPE.INBOX);
            }
            fragmentManager.popBackStack();
            Ultility.hideKeyboard(this, message_detail_toolbar);
            updateSMSData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes whatever is already loaded when the activity comes back; with an empty list,
        // updateSMSData does nothing.
        updateSMSData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the SMS permission request is handled here; once read access is granted, loading
        // restarts from the first page.
        if (requestCode == SMSUltils.SMS_PERMISSION_REQUEST_CODE) {
            if (SMSUltils.hasReadPermission(getBaseContext())) {
                loadSomeSMSData(false);
            }
        }
    }


    /**
     * With loadNext false, it cancels any running load, empties the list and resets paging before
     * reading from offset zero. It then requests LOAD_MESSAGE_COUNT threads starting at the
     * current list size. For example, with 20 loaded and loadNext true, it reads offset 20, count
     * 10; if 7 come back, isLoadAllSMS becomes true, the row at 20 is changed, and 7 rows are
     * inserted from 20.
     */
    private void loadSomeSMSData(final boolean loadNext) {
        Ultility.log("request load more ... " + loadNext);
        if (!loadNext) {
            if (currentSMSLoader != null) {
                currentSMSLoader.cancel(true);
                currentSMSLoader = null;
            }
            isLoadAllSMS = false;
            arrConversation.clear();
            if (inboxFragment != null)
                inboxFragment.notifyDataSetChange();
        }

        // At most one page load runs at a time, and none runs once every thread is loaded.
        if (!isLoadAllSMS && currentSMSLoader == null) {
            try {
                currentSMSLoader = SMSUltils.readSMSThread(getBaseContext(), arrConversation.size(), LOAD_MESSAGE_COUNT, new SMSUltils.OnReadThreadMessageCallback() {
                    @Override
                    public void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> data) {
                        Ultility.log("loadSomeSMSData size = " + data.size());
                        // Taken before appending, so the insert notification starts at the first
                        // new row.
                        int lastSize = arrConversation.size();
                        // An empty page means the end was reached; the inbox only refreshes its
                        // UI.
                        if (data.size() == 0) {
                            isLoadAllSMS = true;
                        } else {
                            // Any count other than the page size ends paging.
                            if (data.size() < LOAD_MESSAGE_COUNT || data.size() > LOAD_MESSAGE_COUNT)
                                isLoadAllSMS = true;
                            for (int i = 0; i < data.size(); i++)
                                arrConversation.add(data.get(i));
                        }

                        if (inboxFragment != null) {
                            if (data.size() == 0)
                                inboxFragment.updateUI();
                            else {
                                if (loadNext) {
                                    inboxFragment.notifyItemChange(lastSize, 1);
                                    inboxFragment.notifyItemAddWithRange(lastSize, data.size());
                                } else {
                                    // A first-page load rebinds the whole list, because the list
                                    // was cleared and notified above.
                                    inboxFragment.notifyDataSetChange();
                                }
                            }
                        }

                        // Clearing this lets the next load-more request start.
                        currentSMSLoader = null;
                    }
                });
            } catch (SMSUltils.NoPermissionException e) {
                // Without read permission, no load is pending. The permission answer arrives in
                // onRequestPermissionsResult, which restarts the load when access is granted.
                currentSMSLoader = null;
                // Asked first: from the loading row's bind, updateUI throws inside the list's layout.
                SMSUltils.askReadPermission(this);
                if (inboxFragment != null)
                    inboxFragment.updateUI();
            }
        }
    }

    /**
     * Re-reads the first N threads, where N is the current list size, and merges them by threadId.
     * Any earlier update still running is cancelled first. Entries missing from the fresh read are
     * left in place.
     */
    public void updateSMSData() {
        if (currentSMSUpdater != null) {
            currentSMSUpdater.cancel(true);
            currentSMSUpdater = null;
        }
        if (currentSMSUpdater == null) {
            int queryCount = arrConversation.size();
            if (queryCount != 0) {
                try {
                    currentSMSUpdater = SMSUltils.readSMSThread(getBaseContext(), 0, queryCount,
                            new SMSUltils.OnReadThreadMessageCallback() {
                                @Override
                                public void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> data) {
                                    Ultility.log("data size = " + data.size());
                                    // For each fresh thread at position i, the code looks for the
                                    // same threadId. When found and the date, read flag or body
                                    // (compared ignoring case) differ, it is replaced in place or
                                    // moved to i. When not found, it is inserted at the top. For
                                    // example, [A,B,C] read back as [B',A,C]: i=0 finds B at 1
                                    // with a new date, removes it and inserts B' at 0, giving
                                    // [B',A,C]; i=1 finds A unchanged.
                                    for (int i = 0; i < data.size(); i++) {
                                        int duplicateIndex = -1;
                                        for (int j = 0; j < arrConversation.size(); j++) {
                                            if (data.get(i).threadId == arrConversation.get(j).threadId) {
                                                duplicateIndex = j;
                                                break;
                                            }
                                        }
                                        if (duplicateIndex >= 0) {
                                            if (data.get(i).date != arrConversation.get(duplicateIndex).date ||
                                                    data.get(i).read != arrConversation.get(duplicateIndex).read ||
                                                    !data.get(i).body.equalsIgnoreCase(arrConversation.get(duplicateIndex).body)) {
                                                if (duplicateIndex == i) {
                                                    arrConversation.remove(duplicateIndex);
                                                    arrConversation.add(i, data.get(i));
                                                    if (inboxFragment != null)
                                                        inboxFragment.notifyItemChange(i, 1);
                                                } else {
                                                    // Removal is notified before the insert, so the
                                                    // adapter sees the same intermediate list as
                                                    // arrConversation.
                                                    arrConversation.remove(duplicateIndex);
                                                    if (inboxFragment != null)
                                                        inboxFragment.notifyDataRemove(duplicateIndex, 1);
                                                    arrConversation.add(i, data.get(i));
                                                    if (inboxFragment != null)
                                                        inboxFragment.notifyItemAddWithRange(i, 1);
                                                }
                                                Ultility.log("update lai ...");
                                            }
                                        } else {
                                            arrConversation.add(0, data.get(i));
                                            if (inboxFragment != null)
                                                inboxFragment.notifyItemAddWithRange(0, 1);
                                            Ultility.log("add item when update");
                                        }
                                    }

                                    // Cleared here so the next updateSMSData call does not cancel
                                    // a finished task.
                                    currentSMSUpdater = null;
                                }
                            });
                } catch (SMSUltils.NoPermissionException e) {
                    // On missing permission, the inbox refreshes its UI before the permission
                    // prompt.
                    currentSMSUpdater = null;
                    if (inboxFragment != null)
                        inboxFragment.updateUI();
                    SMSUltils.askReadPermission(this);
                }
            }
        }
    }

    @Override
    public void onEditClick() {
        // Turns the inbox to edit mode and gives the bottom bar the list and current selection.
        // The bottom bar is shown even when the inbox fragment is null.
        isEditing = true;
        if (inboxFragment != null) {
            inboxFragment.requestEditModeStateChange(isEditing);
            bottom_view.updateUI(arrConversation, inboxFragment.arrThreadIdMarkToDelete);
        }
        bottom_view.showView();
    }

    @Override
    public void onFinishEditClick() {
        // Leaves edit mode and hides the bottom bar.
        isEditing = false;
        if (inboxFragment != null)
            inboxFragment.requestEditModeStateChange(isEditing);
        bottom_view.hideView();
    }

    @Override
    public void onNewMessageClick() {
        // Shows the new-message overlay, which onBackPressed closes before touching the back
        // stack.
        if (newMessageFragment != null)
            newMessageFragment.showView();
    }

    @Override
    public void onSettingClick() {
        // Settings slide up over fl_new_message and are stacked for back; their done event pops
        // them and re-reads the threads.
        MySettingFragment settingFragment = MySettingFragment.newInstance();
        getSupportFragmentManager().beginTransaction().setCustomAnimations
                (R.anim.enter_from_bottom, R.anim.exit_to_bottom, R.anim.enter_from_bottom, R.anim.exit_to_bottom)
                .add(R.id.fl_new_message, settingFragment, "SettingFragment")
                .addToBackStack("SettingFragment").commit();
    }

    /**
     * Marks threads as read behind a non-cancellable progress dialog. An empty selection marks
     * every loaded thread; otherwise only loaded threads whose id is selected. Each marked index
     * is published so its row is rebound on the main thread.
     */
    @Override
    public void onReadClick() {
        if (inboxFragment != null) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Processing ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        if (inboxFragment.arrThreadIdMarkToDelete.size() == 0) {
                            // mark read all
                            for (int i = 0; i < arrConversation.size(); i++) {
                                SMSUltils.markThreadMessageRead(getBaseContext(), arrConversation.get(i).threadId);
                                arrConversation.get(i).read = 1;
                                publishProgress(i);
                            }
                        } else {
                            // mark read some
                            for (int i = 0; i < arrConversation.size(); i++) {
                                for (int j = 0; j < inboxFragment.arrThreadIdMarkToDelete.size(); j++) {
                                    if (arrConversation.get(i).threadId == inboxFragment.arrThreadIdMarkToDelete.get(j)) {
                                        SMSUltils.markThreadMessageRead(getBaseContext(), arrConversation.get(i).threadId);
                                        arrConversation.get(i).read = 1;
                                        publishProgress(i);
                                        break;
                                    }
                                }
                            }


                        }
                    } catch (Exception ignored) {
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                    if (inboxFragment != null)
                        inboxFragment.notifyItemChange(values[0], 1);
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (inbox_toolbar != null)
                        inbox_toolbar.performEditDoneClick();
                    progressDialog.dismiss();
                }
            }.execute();
        }
    }

    @Override
    public void onDeleteClick() {
        if (inboxFragment != null) {
            // The selection is consumed from its head. Each id found in the list is deleted and
            // its row is removed; an id no longer in the list is only dropped from the selection.
            while (inboxFragment.arrThreadIdMarkToDelete.size() > 0) {
                for (int i = 0; i < arrConversation.size(); i++) {
                    if (inboxFragment.arrThreadIdMarkToDelete.get(0) == arrConversation.get(i).threadId) {
                        // Each matching thread is deleted on its own, with a one-element id list.
                        SMSUltils.startDelete(getBaseContext(),false, new ArrayList<>(Arrays.asList(new Long[]{arrConversation.get(i).threadId})));
                        // The row is removed and notified at the same index, so list and adapter
                        // stay in step; break ends the scan once the id is found.
                        arrConversation.remove(i);
                        inboxFragment.notifyDataRemove(i, 1);
                        break;
                    }
                }
                // The head is dropped whether or not it matched, so the loop always ends, with an
                // empty selection.
                inboxFragment.arrThreadIdMarkToDelete.remove(0);
            }
            // The bottom bar is refreshed with the shortened list and the now empty selection.
            if (bottom_view != null)
                bottom_view.updateUI(arrConversation, inboxFragment.arrThreadIdMarkToDelete);
        }
    }
}
