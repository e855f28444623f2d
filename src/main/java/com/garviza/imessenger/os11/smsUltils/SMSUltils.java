/*
 * Reads and changes the device's SMS and MMS store through Android content providers, and looks up
 * contact names and photos for the numbers it finds. The two list readers, readSMSThread for
 * conversations and readMessageContent for one conversation, first check READ_CONTACTS and
 * READ_SMS and throw NoPermissionException without them. They then run an AsyncTask on a new pool
 * from getExecutor and pass the result to a callback on the main thread. A conversation row
 * becomes numbers through the canonical-address table, and each number becomes a name and photo
 * through PhoneLookup. An MMS row gets its text, image or audio from the MMS part table. The other
 * helpers run on the caller's thread: they set read flags or types, delete conversations, keep SMS
 * drafts and ask to become the default SMS app.
 */
package com.garviza.imessenger.os11.smsUltils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.garviza.imessenger.os11.entity.ItemMessageEntity;
import com.garviza.imessenger.os11.entity.ItemThreadMessage;
import com.garviza.imessenger.os11.ultility.Ultility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static helpers and no per-instance state, so every method can be called without
 * creating an object.
 */
public class SMSUltils {
    /**
     * Columns for the mixed SMS/MMS conversation query; the code reads them back by name with
     * getColumnIndex, not by position, so the index notes only help a reader.
     */
    public static final String[] PROJECTION_CONTENT_MESSAGE = new String[]{
            "transport_type",//0
            "_id",//1 id sms
            "thread_id",//2
            "address",//3 phone Number
            "body",//4
            "date",//5
            "date_sent",//6
            "read",//7
            "type",
            "status",//9
            "locked",//10
            "error_code",//11
            "sub", //12
            "sub_cs",//13
            "date",//14//mms
            "date_sent",//15//mms
            "read",//16//mms
            "m_type",//17//mms
            "msg_box",//18//mms
            "d_rpt",//19
            "rr",//20
            "err_type",//21
            "locked",//22
            "st",//23
            "text_only",//24
    };

    /**
     * This one list is checked as a whole by hasReadPermission and requested by askReadPermission,
     * so adding an entry makes both the gate and the request include it.
     */
    public static String[] PERMISSION_READ = {
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_SMS,
    };
    /**
     * The result of requestPermissions comes back with this code in the activity's
     * onRequestPermissionsResult, which is how a caller tells this request apart from others.
     */
    public static int SMS_PERMISSION_REQUEST_CODE = 11234;

    /**
     * Below API 23 permissions are granted at install, so it returns true. From API 23 it returns
     * true only when every entry of PERMISSION_READ is granted; for example, READ_SMS granted and
     * READ_CONTACTS denied puts one entry in the list and gives false.
     */
    public static boolean hasReadPermission(Context context) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsNeeded = new ArrayList<>();
            for (int i = 0; i < PERMISSION_READ.length; i++) {
                String des = PERMISSION_READ[i];
                if (ActivityCompat.checkSelfPermission(context, PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(des);
                }
            }
            if (permissionsNeeded.size() > 0) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * Asks only for the permissions not yet granted, all in one system dialog. Nothing happens
     * below API 23 or when everything is already granted. The answer arrives later through the
     * activity, so a read started right after this call still throws NoPermissionException.
     */
    public static void askReadPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsNeeded = new ArrayList<>();
            for (int i = 0; i < PERMISSION_READ.length; i++) {
                String des = PERMISSION_READ[i];
                if (ActivityCompat.checkSelfPermission(activity, PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(des);
                }
            }
            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(
                        activity,
                        permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        SMS_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Passing -1 and -1 selects the empty limit below, so every conversation is loaded.
     */
    public static AsyncTask<Void, Void, ArrayList<ItemThreadMessage>> readSMSThread(final Context mContext, OnReadThreadMessageCallback onReadThreadMessageCallback) throws NoPermissionException {
        return readSMSThread(mContext, -1, -1, onReadThreadMessageCallback);
    }

    /**
     * Starts the task at once and returns it, so a caller can cancel it. The permission check runs
     * on the calling thread before any task exists.
     */
    public static AsyncTask<Void, Void, ArrayList<ItemThreadMessage>> readSMSThread(final Context mContext, final int fromMessage, final int messageCount, OnReadThreadMessageCallback onReadThreadMessageCallback) throws NoPermissionException {
        if (!hasReadPermission(mContext)) {
            throw new NoPermissionException();
        }
        return new AsyncTask<Void, Void, ArrayList<ItemThreadMessage>>() {

            @Override
            protected ArrayList<ItemThreadMessage> doInBackground(Void... voids) {
                //trường hợp từ 1 đến hết thì không cần giới hạn
                String limit = "";
                // The limit is added to the sort-order string because this query overload has no
                // separate limit argument. For example, fromMessage 20 with messageCount 10 gives
                // "date DESC LIMIT 10 offset 20", and fromMessage 20 with messageCount 0 gives
                // "date DESC LIMIT 100000 offset 20".
                if (fromMessage < 0 && messageCount < 0) {
                    //không có giới hạn thì lấy hết
                    limit = "";
                } else if (fromMessage >= 0 && messageCount <= 0) {
                    //không có giới hạn thì lấy hết
                    limit = "LIMIT 100000 offset " + fromMessage;
                } else {
                    limit = "LIMIT " + messageCount + " offset " + fromMessage;
                }
                ArrayList<ItemThreadMessage> arr = new ArrayList<>();
                ItemThreadMessage messageItem;
                // Each row of this query is one conversation, and the loop reads its
                // recipient_ids, snippet, date, read and has_attachment columns by name.
                Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
                Cursor cursor = mContext.getApplicationContext().getContentResolver().
                        query(uri, null, null, null, "date DESC " + limit);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        //load 1 items
                        messageItem = new ItemThreadMessage();
                        // The ids point into the canonical-address table and are not phone numbers
                        // themselves. Each id is resolved on its own, so a group of three
                        // recipients costs three address queries and three contact lookups on this
                        // background thread.
                        String recipient_id = cursor.getString(cursor.getColumnIndex("recipient_ids"));
                        //trường hợp nhóm có nhiều người id viết cách nhau 1 dấu trống
                        String[] arrayIds = recipient_id == null || recipient_id.isEmpty() ? new String[0] : recipient_id.split(" ");
                        // The four arrays share one index, so numbers[i], names[i] and
                        // uriPhotos[i] all describe recipient_ids[i]; a row with no ids gives four
                        // empty arrays.
                        messageItem.recipient_ids = new long[arrayIds.length];
                        messageItem.numbers = new String[arrayIds.length];
                        messageItem.names = new String[arrayIds.length];
                        messageItem.uriPhotos = new String[arrayIds.length];
                        for (int i = 0; i < arrayIds.length; i++) {
                            messageItem.recipient_ids[i] = Long.parseLong(arrayIds[i]);
                            // The number comes back as "" when the address row is missing, and
                            // getNamePhoto then skips its lookup and returns two empty strings.
                            String number = getContactNumber(mContext, messageItem.recipient_ids[i]);
                            String[] namePhoto = getNamePhoto(mContext, number);
                            messageItem.numbers[i] = number;
                            messageItem.names[i] = namePhoto[0] == null ? "" : namePhoto[0];
                            messageItem.uriPhotos[i] = namePhoto[1] == null ? "" : namePhoto[1];
                        }
                        //_id
                        messageItem.threadId = cursor.getLong(cursor.getColumnIndex("_id"));
                        messageItem.body = cursor.getString(cursor.getColumnIndex("snippet"));//nội dung tin nhắn
                        if (messageItem.body == null) {
                            messageItem.body = "";
                        }
                        messageItem.date = cursor.getLong(cursor.getColumnIndex("date"));
                        messageItem.read = cursor.getInt(cursor.getColumnIndex("read"));
                        messageItem.hasAttach = cursor.getInt(cursor.getColumnIndex("has_attachment"));  // 0 hoặc 1
                        arr.add(messageItem);
                    }
                    cursor.close();
                }
                return arr;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemThreadMessage> threadMessages) {
                // onPostExecute runs on the main thread, so the callback can update views; with a
                // null callback the loaded list is dropped.
                super.onPostExecute(threadMessages);
                if (onReadThreadMessageCallback != null) {
                    onReadThreadMessageCallback.onReadThreadMessageComplete(threadMessages);
                }
            }
        }.executeOnExecutor(getExecutor());
    }

    /**
     * Gives the address text from column 0 of the canonical-address row for this id, or "" when
     * the cursor is null or has no row.
     */
    private static String getContactNumber(Context mContext, long recipientId) {
        String number = "";
        Cursor cursor = mContext.getContentResolver().query(ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), recipientId),
                null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                number = cursor.getString(0);
            }
            cursor.close();
        }
        return number;
    }

    /**
     * Always returns a two-item array with no null entries. An empty number skips the lookup,
     * which yields two empty strings. When several contacts match, the loop overwrites the pair
     * each time, so the last row wins, and a contact with no photo gives "" at index 1.
     */
    public static String[] getNamePhoto(Context mContext, String number) {
        String[] data = new String[2];// 0 = name, 1 = uri
        if (!number.isEmpty()) {
            // Uri.encode escapes characters such as '+' and spaces, so the whole number stays one
            // path segment of the filter URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] PHONE = {
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI
            };
            Cursor cursor = mContext.getContentResolver().query(uri, PHONE, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    data[0] = cursor.getString(0);
                    data[1] = cursor.getString(1);
                }
                cursor.close();
            }
        }
        if (data[0] == null) {
            data[0] = "";
        }
        if (data[1] == null) {
            data[1] = "";
        }
        return data;
    }

    /**
     * Loads one conversation's messages newest first, with SMS and MMS rows mixed in one cursor.
     * Unlike readSMSThread it returns nothing, so the started task cannot be cancelled from
     * outside.
     */
    public static void readMessageContent(final Context mContext, final long threadId, final boolean getOnce, OnReadContentMessageCallback onReadContentMessageCallback) throws NoPermissionException {
        if (!hasReadPermission(mContext)) {
            throw new NoPermissionException();
        }
        new AsyncTask<Void, Void, ArrayList<ItemMessageEntity>>() {
            @Override
            protected ArrayList<ItemMessageEntity> doInBackground(Void... voids) {
                ArrayList<ItemMessageEntity> arr = new ArrayList<>();
                Uri uri = Uri.parse("content://mms-sms/conversations/" + threadId);
                Cursor cursor = mContext.getContentResolver().
                        query(uri, PROJECTION_CONTENT_MESSAGE, null, null, "normalized_date DESC");
                //load 1 items
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // transport_type tells the two kinds of rows apart, and each kind reads
                        // its box and date from different columns.
                        boolean isSMS = cursor.getString(cursor.getColumnIndex("transport_type")).equals("sms");
                        if (isSMS) {
                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                            String body = cursor.getString(cursor.getColumnIndex("body"));
                            // For an SMS row, the type column value goes into both type and
                            // typeMMS.
                            int type = cursor.getInt(cursor.getColumnIndex("type"));
                            long date = cursor.getLong(cursor.getColumnIndex("date"));
                            int read = cursor.getInt(cursor.getColumnIndex("read"));
                            ItemMessageEntity itemMessage = new ItemMessageEntity();
                            itemMessage.body = body;
                            itemMessage.typeMMS = type;
                            itemMessage.date = date;
                            itemMessage.id = id;
                            itemMessage.threadId = threadId;
                            itemMessage.type = type;
                            itemMessage.read = read;
                            arr.add(itemMessage);
                        //mms
                        } else {
                            long id = cursor.getLong(cursor.getColumnIndex("_id"));
                            long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                            // msg_box stands in for the SMS type column, so type holds the message
                            // box value for both kinds of rows.
                            int type = cursor.getInt(cursor.getColumnIndex("msg_box"));
                            // MMS dates are stored in seconds and SMS dates in milliseconds, so
                            // multiplying by 1000 puts both on one scale; for example, 12 seconds
                            // becomes 12000.
                            long date = cursor.getLong(cursor.getColumnIndex("date")) * 1000;
                            int read = cursor.getInt(cursor.getColumnIndex("read"));
                            ItemMessageEntity itemMessage = new ItemMessageEntity();
                            // getMmsText returns "" when there is no plain-text part, so an MMS
                            // body is never null.
                            itemMessage.body = getMmsText(mContext, id);
                            itemMessage.date = date;
                            itemMessage.id = id;
                            itemMessage.threadId = threadId;
                            itemMessage.type = type;
                            itemMessage.read = read;
                            //bitmap
                            Bitmap bitmap = getMmsImg(mContext, id);
                            if (bitmap != null) {
                                itemMessage.typeMMS = ItemMessageEntity.IS_MMS_IMG;
                                itemMessage.dataMMS = UntilSoundAndImage.bitmapToByte(bitmap);
                            }
                            //ghi âm
                            else {
                                itemMessage.typeMMS = ItemMessageEntity.IS_MMS_AUDIO;
                                itemMessage.dataMMS = loadRaw(mContext, id);
                            }
                            arr.add(itemMessage);
                        }
                        // With getOnce set, only the first row is kept, which is the newest
                        // message because of the normalized_date DESC order, which puts MMS
                        // dates in milliseconds too.
                        if (getOnce) {
                            break;
                        }
                    }
                    cursor.close();
                }
                return arr;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemMessageEntity> itemMessages) {
                super.onPostExecute(itemMessages);
                if (onReadContentMessageCallback != null) {
                    onReadContentMessageCallback.onReadContentMessageComplete(itemMessages);
                }
            }
        }.executeOnExecutor(getExecutor());
    }

    /**
     * Reads a single SMS by id, only from the SMS table, on the calling thread. It returns null
     * when no row matches.
     */
    public static ItemMessageEntity readAMessageContent(Context mContext, long messageId) throws NoPermissionException {
        if (!hasReadPermission(mContext)) {
            throw new NoPermissionException();
        }
        ItemMessageEntity itemMessage = null;
        Uri uri = Uri.parse("content://sms/");
        Cursor cursor = mContext.getContentResolver().
                query(uri, null, "_id=?", new String[]{String.valueOf(messageId)}, "date DESC");
        //load 1 items
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
            String body = cursor.getString(cursor.getColumnIndex("body"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            int read = cursor.getInt(cursor.getColumnIndex("read"));
            itemMessage = new ItemMessageEntity();
            itemMessage.body = body;
            itemMessage.typeMMS = type;
            itemMessage.date = date;
            itemMessage.id = id;
            itemMessage.threadId = threadId;
            itemMessage.type = type;
            itemMessage.read = read;
        }
        cursor.close();
        return itemMessage;
    }

    /**
     * The update targets the inbox URI, so only an inbox message with this id is changed. The
     * logged result is the number of rows updated and is 0 when the id is not in the inbox.
     */
    public static void markMessageRead(Context context, long messageID) {
        ContentValues values = new ContentValues();
        values.put("read", true);
        int result = context.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + messageID, null);
        Ultility.log("message_sound read = " + result);
    }

    /**
     * Overwrites the type column of an inbox SMS. The logged count is 0 when the id is not an
     * inbox message.
     */
    public static void markMessageType(Context context, long messageID, int newType) {
        ContentValues values = new ContentValues();
        values.put("type", newType);
        int result = context.getContentResolver().update(
                Uri.parse("content://sms/inbox"),
                values, "_id=" + messageID, null);
        Ultility.log("markMessageType result = " + result);
    }

    public static void markThreadMessageRead(Context context, long threadID) {
        //get id message last in thread_id
        Uri uri = Uri.parse("content://mms-sms/conversations/" + threadID);
        // The " LIMIT 1" added to the sort order narrows the cursor to the newest message of the
        // thread.
        Cursor cursor = context.getContentResolver().
                query(uri, PROJECTION_CONTENT_MESSAGE, null, null, "normalized_date DESC" + " LIMIT 1");
        if (cursor != null) {
            // Only the newest message of the thread is marked, and only if it is in the SMS or MMS
            // inbox.
            while (cursor.moveToNext()) {
                long messageID = cursor.getLong(cursor.getColumnIndex("_id"));
                ContentValues values = new ContentValues();
                values.put("read", true);
                // The update URI follows the row's transport, so the _id is matched in the table
                // it came from, either SMS or MMS.
                String inbox = cursor.getString(cursor.getColumnIndex("transport_type")).equals("sms") ? "content://sms/inbox" : "content://mms/inbox";
                int result = context.getContentResolver().update(Uri.parse(inbox), values, "_id=" + messageID, null);
                Ultility.log("markThreadMessageRead " + result);
            }
        }
        cursor.close();
    }

    /**
     * With deleteAll set, every conversation is removed in one call and threadIds is not read.
     * Otherwise each thread gets its own delete call, and each count is logged separately.
     */
    public static void startDelete(Context context, boolean deleteAll, ArrayList<Long> threadIds) {
        if (deleteAll) {
            Uri uri = Uri.parse("content://mms-sms/conversations/");
            int result = context.getContentResolver().delete(uri, null, null);
            Ultility.log("delete complete, " + result + " columns has been deleted ... ");
        } else {
            for (int i = 0; i < threadIds.size(); i++) {
                Ultility.log("Starting delete thread " + threadIds.get(i));
                Uri uri = Uri.parse("content://mms-sms/conversations/" + String.valueOf(threadIds.get(i)));
                int result = context.getContentResolver().delete(uri, null, null);
                Ultility.log(result + " threads deleted ...");
            }
        }
    }
    //reading MMS Message


    private static byte[] loadRaw(Context mContext, long id) {
        // Looks through all parts of MMS id, keeps the last part whose content type starts with
        // "audio", and reads that part's bytes into memory. It returns null when no such part
        // exists or when opening or reading fails.
        Uri uri = Uri.parse("content://mms/part/");
        Uri uriAudio = null;
        String where = "mid=" + id;
        Cursor cPart = mContext.getContentResolver().query(uri, null, where, null, null);
        if (cPart != null) {
            if (cPart.moveToFirst()) {
                do {
                    String partId = cPart.getString(cPart.getColumnIndex("_id"));
                    String ct = cPart.getString(cPart.getColumnIndex("ct"));
                    // The first five characters are compared, so "audio/amr" and "audio/mpeg" both
                    // match.
                    if (ct.substring(0, 5).equals("audio")) {
                        uriAudio = Uri.parse("content://mms/part/" + partId);
                    }
                } while (cPart.moveToNext());
            }
            cPart.close();
        }
        if (uriAudio != null) {
            InputStream is = null;
            byte[] ret = null;
            try {
                is = mContext.getContentResolver().openInputStream(uriAudio);
                if (is != null) {
                    ret = inputStreamToByteArray(is);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, so it is released whether reading succeeds or
                // throws.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Copies the stream in 16 KB chunks until read returns -1, then returns everything as one
     * array; a stream that ends at once gives an empty array.
     */
    private static byte[] inputStreamToByteArray(InputStream is) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }

    /**
     * Returns the text of the first text/plain part whose text column is not null, or "" when
     * there is none.
     */
    private static String getMmsText(Context context, long id) {
        String selectionPart = "mid=" + id;
        Uri uri = Uri.parse("content://mms/part");
        Cursor cursor = context.getContentResolver().query(uri, null,
                selectionPart, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor.getColumnIndex("ct"));
                if ("text/plain".equals(type)) {
                    String data = cursor.getString(cursor.getColumnIndex("text"));
                    if (data != null) {
                        // The cursor is closed before this early return, since returning skips the
                        // close further down.
                        cursor.close();
                        return data;
                    }
                }
            }
            cursor.close();
        }
        return "";
    }

    /**
     * Keeps the last part with one of the listed image types and decodes it. inSampleSize 2 halves
     * each side, so a 1600x1200 image becomes 800x600, a quarter of the pixels. It returns null
     * when there is no such part or decoding fails.
     */
    private static Bitmap getMmsImg(Context mContext, long id) {
        Uri uri = Uri.parse("content://mms/part/");
        Uri uriImage = null;
        String where = "mid=" + id;
        Cursor cPart = mContext.getContentResolver().query(uri, null, where, null, null);
        if (cPart != null) {
            if (cPart.moveToFirst()) {
                do {
                    String partId = cPart.getString(cPart.getColumnIndex("_id"));
                    String type = cPart.getString(cPart.getColumnIndex("ct"));
                    if ("image/jpeg".equals(type) || "image/bmp".equals(type) ||
                            "image/gif".equals(type) || "image/jpg".equals(type) ||
                            "image/png".equals(type)) {
                        uriImage = Uri.parse("content://mms/part/" + partId);
                    }
                } while (cPart.moveToNext());
            }
            cPart.close();
        }
        if (uriImage != null) {
            Bitmap bitmap = null;
            try {
                // Every exception is caught, so a missing part or a bad stream gives null, and
                // readMessageContent then takes the audio branch.
                InputStream in = mContext.getContentResolver().openInputStream(uriImage);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(in, null, options);
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Compares this app's package with the system default SMS package. getDefaultSmsPackage gives
     * null when no default is set, and equals then returns false.
     */
    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Opens the system dialog to make this app the default SMS app, only when it is not already
     * the default. The user's choice comes back in onActivityResult with requestCode.
     */
    public static void askForDefaultSmsApp(Activity activity, int requestCode) {
        if (!isDefaultSmsApp(activity)) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Same request, started from the fragment so the result reaches the fragment's own
     * onActivityResult.
     */
    public static void askForDefaultSmsApp(Fragment fragment, int requestCode) {
        if (!isDefaultSmsApp(fragment.getContext())) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, fragment.getContext().getPackageName());
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Returns the body of the first draft row for the thread. Any exception is printed, and the
     * method then returns whatever draft held at that point.
     */
    public static String getDraft(Context context, long threadId) {
        String draft = "";
        try {
            Cursor cursor = context.getContentResolver()
                    .query(Uri.parse("content://sms/draft"),
                            null,
                            "thread_id" + "=" + threadId,
                            null,
                            null);
            // When no draft row exists, it returns "".
            if (cursor.moveToFirst()) {
                draft = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return draft;
    }

    public static void clearDrafts(Context context, long threadId) {
        try {
            Cursor cursor = context.getContentResolver()
                    .query(Uri.parse("content://sms/draft"),
                            null,
                            "thread_id" + "=" + threadId,
                            null,
                            null);
            if (cursor.moveToFirst()) {
                do {
                    // Each draft row is deleted by its own _id, so the thread's other messages
                    // stay untouched.
                    long lThreadId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    Uri uri = Uri.parse("content://sms/" + lThreadId);
                    context.getContentResolver().delete(uri, null, null);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveDraft(Context context, String draft, long threadID, long[] recipient_ids) {
        if (draft.length() > 0) {
            ContentResolver cResolver = context.getContentResolver();
            ContentValues cv = new ContentValues();
            Uri contentUri = Uri.parse("content://sms/draft");
            Uri.Builder builder = contentUri.buildUpon();
            for (long recipient : recipient_ids) {
                builder.appendQueryParameter("recipient", "" + recipient);
            }
            contentUri = builder.build();
            Ultility.log("contentUri" + contentUri.toString());
            cv.put("body", draft);
            if (threadID != -1) {
                cv.put("thread_id", threadID);
            }
            cResolver.insert(contentUri, cv);
        } else {
            clearDrafts(context, threadID);
        }
    }

    //this is excutor for AsyncTask
    private static Executor getExecutor() {
        // Every call builds a new pool, so these limits apply per call. The queue holds 80 tasks,
        // so threads beyond the 60 core threads start only once the queue is full. The 10 s
        // keep-alive applies to every thread, so an idle pool ends its threads.
        int CORE_POOL_SIZE = 60;
        int MAX_POOL_SIZE = 80;
        int KEEP_ALIVE_TIME = 10;
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(MAX_POOL_SIZE);
        // readSMSThread and readMessageContent each put a single task on the new pool they get
        // here, so that task starts at once on a core thread.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, workQueue);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }


    /**
     * Thrown by the read methods before any query when hasReadPermission returns false; it carries
     * no message.
     */
    public static class NoPermissionException extends Exception {

    }

    /**
     * Called on the main thread with the list built in doInBackground, which may be empty but is
     * never null.
     */
    public interface OnReadThreadMessageCallback {

        void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> threadMessages);
    }

    /**
     * Called on the main thread with the messages newest first; the list holds at most one item
     * when getOnce was set.
     */
    public interface OnReadContentMessageCallback {

        void onReadContentMessageComplete(ArrayList<ItemMessageEntity> itemMessages);
    }
}
