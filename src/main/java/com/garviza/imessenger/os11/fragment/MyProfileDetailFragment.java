/*
 * Shows a profile screen for one message thread, with an avatar, the combined recipient name, a
 * call button, a contact info row, dimmed location entries and a Do Not Disturb switch.
 * newInstance stores the thread, and onViewCreated reads it to fill the views and wire every click
 * handler. Do Not Disturb state lives in Realm as ContactEntity rows matched on the thread's first
 * phone number. The contacts field holds that query and is run again after each change, while the
 * realm field stays open until onDestroyView. Colors and icons come from the theme JSON and asset
 * path in ContextSessionData.
 */
package com.garviza.imessenger.os11.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.garviza.imessenger.os11.ContextSessionData;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.entity.ContactEntity;
import com.garviza.imessenger.os11.entity.ItemThreadMessage;
import com.garviza.imessenger.os11.fragment.base.BaseFragment;
import com.garviza.imessenger.os11.smsUltils.PhoneCallUltils;

import io.realm.Realm;
import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileDetailFragment extends BaseFragment {
    public static final String PROFILE_DETAIL_FRAGMENT = "ProfileDetailFragment";
    /**
     * onViewCreated reads this thread directly, so it must be set through newInstance before the
     * view is created.
     */
    public ItemThreadMessage itemThreadMessage;
    /**
     * Realm rows whose phoneNumber equals numbers[0] of the thread; it stays null when the thread
     * has no numbers, and the Do Not Disturb handler then does nothing.
     */
    private RealmResults<ContactEntity> contacts;
    private Realm realm;

    public static MyProfileDetailFragment newInstance(ItemThreadMessage itemThreadMessage) {
        MyProfileDetailFragment fragment = new MyProfileDetailFragment();
        fragment.itemThreadMessage = itemThreadMessage;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**
         * Inflate the layout for this fragment
         * */
        rootView = inflater.inflate(R.layout.fragment_profile_detail, container, false);

        // The inflated view is also kept in the inherited rootView field, which onViewCreated uses
        // instead of its own view parameter.
        return rootView;
    }

    /**
     * Nothing is refreshed here; all views are filled once in onViewCreated.
     */
    @Override
    public void updateUI() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes touches that reach the root, so taps on empty parts of this
        // screen are not handled further.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ImageView imv_done = rootView.findViewById(R.id.imv_done);
        ImageView imv_avatar = rootView.findViewById(R.id.imv_avatar);
        TextView tv_name = rootView.findViewById(R.id.tv_name);
        ImageView imv_call = rootView.findViewById(R.id.imv_call);
        LinearLayout ll_info = rootView.findViewById(R.id.ll_info);
        TextView tv_send_current_location = rootView.findViewById(R.id.tv_send_current_location);
        TextView tv_share_my_location = rootView.findViewById(R.id.tv_share_my_location);
        LinearLayout ll_do_not_disturb = rootView.findViewById(R.id.ll_do_not_disturb);
        ImageView imv_do_not_disturb = rootView.findViewById(R.id.imv_do_not_disturb);
        FrameLayout fl_toolbar = rootView.findViewById(R.id.fl_toolbar);
        TextView tv_title = rootView.findViewById(R.id.tv_title);
        ImageView imv_brown_arrow = rootView.findViewById(R.id.imv_brown_arrow);
        FrameLayout fl_content_container = rootView.findViewById(R.id.fl_content_container);
        TextView tv_dnd = rootView.findViewById(R.id.tv_dnd);
        View divider1 = rootView.findViewById(R.id.divider1);
        View divider2 = rootView.findViewById(R.id.divider2);
        View divider3 = rootView.findViewById(R.id.divider3);
        View divider4 = rootView.findViewById(R.id.divider4);
        View divider5 = rootView.findViewById(R.id.divider5);
        View divider6 = rootView.findViewById(R.id.divider6);

        // The same Realm instance is used later by the Do Not Disturb click handler, so it is
        // kept until onDestroyView closes it.
        realm = Realm.getDefaultInstance();
        // Without a number there is nothing to match, so the switch keeps the image set in the
        // layout.
        if (itemThreadMessage.numbers.length > 0) {
            contacts = realm.where(ContactEntity.class)
                    .equalTo("phoneNumber", itemThreadMessage.numbers[0])
                    .findAll();

            if (contacts.size() > 0) {
                // Only the first matching row decides which switch image is shown.
                imv_do_not_disturb.setImageResource(contacts.get(0).isDND ? R.drawable.switch_on : R.drawable.switch_off);
            }
        }

        imv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen does not close itself; whichever EventBus subscriber receives this
                // event decides what Done does.
                EventBus.getDefault().post(new ProfileDetailDoneClickMessageEvent());
            }
        });

        // The photo is loaded as a bitmap and set on the avatar when it arrives; an empty entry is
        // covered by the generic icon in the theme block below.
        Glide.with(getContext()).load(itemThreadMessage.uriPhotos[0]).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                imv_avatar.setImageBitmap(resource);
            }
        });
        // Each recipient shows its name, else its number, else Anonymous followed by its 1-based
        // position, joined with " & ". For example names ["Ann", ""], numbers ["111", "222"] and
        // two recipient ids give "Ann & 222". A single recipient with neither name nor number gets
        // plain "Anonymous", and no recipient ids leave the name empty. names and numbers are
        // indexed by recipient position.
        String name = "";
        if (itemThreadMessage.recipient_ids.length == 1) {
            if (!itemThreadMessage.names[0].equals("")) {
                name = name + itemThreadMessage.names[0];
            } else if (!itemThreadMessage.numbers[0].equals("")) {
                name = name + itemThreadMessage.numbers[0];
            } else {
                name = name + "Anonymous";
            }
        } else if (itemThreadMessage.recipient_ids.length > 1) {
            for (int i = 0; i < itemThreadMessage.recipient_ids.length; i++) {
                if (!itemThreadMessage.names[i].equals("")) {
                    name = name + ((i == 0) ? ("" + itemThreadMessage.names[i]) : (" & " + itemThreadMessage.names[i]));
                } else if (!itemThreadMessage.numbers[i].equals("")) {
                    name = name + ((i == 0) ? ("" + itemThreadMessage.numbers[i]) : (" & " + itemThreadMessage.numbers[i]));
                } else {
                    name = name + ((i == 0) ? ("" + "Anonymous" + (i + 1)) : (" & " + "Anonymous" + (i + 1)));
                }
            }
        }
        tv_name.setText(name);

        imv_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first number is called. When PhoneCallUltils reports missing
                // permission, the handler asks for it and places no call, so the user must tap
                // again.
                if (itemThreadMessage.numbers.length != 0)

                    try {
                        PhoneCallUltils.makePhoneCall(getContext(), itemThreadMessage.numbers[0]);
                    } catch (PhoneCallUltils.NoPhoneCallPermissionException e) {
                        e.printStackTrace();
                        PhoneCallUltils.askPhoneCallPermission(getActivity());
                    }

            }
        });

        ll_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A named recipient is looked up in the system contacts and opened for editing. A
                // recipient with an empty name goes to the show-or-create contact screen for its
                // number.
                if (itemThreadMessage.names.length != 0 && itemThreadMessage.numbers.length != 0) {
                    if (!itemThreadMessage.names[0].isEmpty()) {
                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(itemThreadMessage.numbers[0]));
                        Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);

                        // No row means the contact is gone, and the tap does nothing.
                        if (cursor != null && cursor.moveToFirst()) {
                            // PhoneLookup rows expose the contact's _ID and LOOKUP_KEY, which
                            // together build a stable contact URI.
                            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                            cursor.close();

                            final Intent editIntent = new Intent(Intent.ACTION_EDIT);
                            Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                            editIntent.setDataAndType(lookupUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                            // This extra asks the contacts editor to close after saving, which
                            // returns the user to this screen.
                            editIntent.putExtra("finishActivityOnSaveCompleted", true);
                            getContext().startActivity(editIntent);
                        } else if (cursor != null) {
                            cursor.close();
                        }
                    } else {
                        // FORCE_CREATE opens the screen for a new contact with the number filled
                        // in, not a search for an existing one.
                        Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + itemThreadMessage.numbers[0]));
                        intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                        intent.putExtra("finishActivityOnSaveCompleted", true);
                        getContext().startActivity(intent);
                    }
                }
            }
        });

        // Both location entries are dimmed to half opacity and disabled, and no click handler is
        // attached to them.
        tv_send_current_location.setAlpha(0.5f);
        tv_send_current_location.setEnabled(false);
        tv_share_my_location.setAlpha(0.5f);
        tv_share_my_location.setEnabled(false);

        // The switch works on the rows for numbers[0]. If rows exist, it flips the first row's
        // flag. If there are no rows yet, it creates them with the flag on, and the images always
        // follow the stored state.
        ll_do_not_disturb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contacts != null && contacts.size() > 0) {

                    // isOn is the state after this tap, the opposite of the first row's current
                    // flag.
                    boolean isOn = !contacts.get(0).isDND;

                    // Turning the switch off deletes every matching row instead of storing false,
                    // so the next tap finds no rows and takes the create branch. The loop runs
                    // from the last index down so the indexes still to be visited stay valid if
                    // the results shrink as rows are deleted.
                    if (!isOn) {
                        realm.beginTransaction();
                        for (int i = contacts.size() - 1; i >= 0; i--) {
                            contacts.get(i).deleteFromRealm();
                        }
                        realm.commitTransaction();
                    } else {
                        // Turning the switch on sets the flag on every row that matches the
                        // number, not only the first.
                        realm.beginTransaction();
                        for (int i = 0; i < contacts.size(); i++)
                            contacts.get(i).isDND = true;
                        realm.commitTransaction();
                    }

                    // The results are queried again after the write, so the next tap works on the
                    // current rows.
                    if (itemThreadMessage.numbers.length > 0)
                        contacts = realm.where(ContactEntity.class)
                                .equalTo("phoneNumber", itemThreadMessage.numbers[0])
                                .findAll();

                    imv_do_not_disturb.setImageResource(isOn ? R.drawable.switch_on : R.drawable.switch_off);
                } else if (contacts != null && contacts.size() == 0) {
                    if (itemThreadMessage.numbers.length > 0) {
                        if (itemThreadMessage.names.length > 0) {
                            realm.beginTransaction();

                            for (int i = 0; i < itemThreadMessage.numbers.length; i++) {
                                ContactEntity contact = realm.createObject(ContactEntity.class);
                                contact.phoneName = itemThreadMessage.names[i];
                                contact.phoneNumber = itemThreadMessage.numbers[i];
                                contact.isDND = true;
                            }

                            realm.commitTransaction();

                            // Querying again right after the commit picks up the new rows, so the
                            // switch image matches what was stored.
                            if (itemThreadMessage.numbers.length > 0) {
                                contacts = realm.where(ContactEntity.class)
                                        .equalTo("phoneNumber", itemThreadMessage.numbers[0])
                                        .findAll();

                                if (contacts.size() > 0) {
                                    imv_do_not_disturb.setImageResource(contacts.get(0).isDND ? R.drawable.switch_on : R.drawable.switch_off);
                                }
                            }
                        }
                    }
                }
            }
        });

        // Styling reads fragment.profile_detail_fragment from the theme JSON. Each color value
        // must be a string that Color.parseColor accepts, such as #RRGGBB.
        JSONObject jsonObject, fragmentConf, conf;
        try {
            jsonObject = ContextSessionData.getInstance().jsonThemeFile;

            fragmentConf = jsonObject.getJSONObject("fragment");

            conf = fragmentConf.getJSONObject("profile_detail_fragment");

            String pathName = ContextSessionData.getInstance().theme_path;

            fl_toolbar.setBackgroundColor(Color.parseColor(conf.getString("fl_toolbar_background")));
            tv_title.setTextColor(Color.parseColor(conf.getString("tv_title_text_color")));

            ll_info.setBackgroundColor(Color.parseColor(conf.getString("ll_info_background_color")));
            tv_name.setTextColor(Color.parseColor(conf.getString("tv_name_text_color")));
            // pathName is joined directly to the icon file name, so the theme path must end with
            // its own separator.
            Glide.with(getContext()).load("file:///android_asset/" + pathName + conf.getString("imv_call_icon")).into(imv_call);
            Glide.with(getContext()).load("file:///android_asset/" + pathName + conf.getString("imv_brown_arrow_icon")).into(imv_brown_arrow);

            fl_toolbar.setBackgroundColor(Color.parseColor(conf.getString("fl_toolbar_background")));
            tv_send_current_location.setTextColor(Color.parseColor(conf.getString("tv_send_current_location_text_color")));
            tv_share_my_location.setTextColor(Color.parseColor(conf.getString("tv_share_my_location_text_color")));
            ll_do_not_disturb.setBackgroundColor(Color.parseColor(conf.getString("ll_do_not_disturb_background_color")));
            tv_send_current_location.setBackgroundColor(Color.parseColor(conf.getString("tv_send_current_location_background_color")));
            tv_share_my_location.setBackgroundColor(Color.parseColor(conf.getString("tv_share_my_location_text_color_background_color")));
            tv_dnd.setTextColor(Color.parseColor(conf.getString("tv_dnd_text_color")));
            fl_content_container.setBackgroundColor(Color.parseColor(conf.getString("background_color")));

            // All six dividers take one shared color key.
            divider1.setBackgroundColor(Color.parseColor(conf.getString("divider_background_color")));
            divider2.setBackgroundColor(Color.parseColor(conf.getString("divider_background_color")));
            divider3.setBackgroundColor(Color.parseColor(conf.getString("divider_background_color")));
            divider4.setBackgroundColor(Color.parseColor(conf.getString("divider_background_color")));
            divider5.setBackgroundColor(Color.parseColor(conf.getString("divider_background_color")));
            divider6.setBackgroundColor(Color.parseColor(conf.getString("divider_background_color")));

            // The generic icon only stands in for a missing photo, so it cannot overwrite one.
            if (itemThreadMessage.uriPhotos[0].isEmpty())
                Glide.with(getContext()).load("file:///android_asset/" + pathName + "ic_contact.png").into(imv_avatar);
            // The Done icon uses a fixed file name inside the theme folder rather than a JSON key.
            Glide.with(getContext()).load("file:///android_asset/" + pathName + "ic_done.png").into(imv_done);
        } catch (JSONException e) {
            // A missing key stops styling at that point: views styled before it keep their theme
            // values, and the rest keep the layout defaults.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handlers that write through this Realm belong to the destroyed view, so closing it
        // here matches the opening in onViewCreated.
        realm.close();
    }

    /**
     * The event carries no data; subscribers recognize the Done tap by this type alone.
     */
    public static class ProfileDetailDoneClickMessageEvent {
        public ProfileDetailDoneClickMessageEvent() {
        }
    }
}
