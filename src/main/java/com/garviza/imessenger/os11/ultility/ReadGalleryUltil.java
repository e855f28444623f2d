/*
 * Checks external storage permissions and loads the path of every image in the external media
 * store on a background task, then passes the list to a callback on the main thread. Both
 * readImageFromGallery overloads verify permissions first and throw NoPermissionException when any
 * is missing. Otherwise they start one of two AsyncTask subclasses. One returns one entry per
 * image. The other packs paths two per grid item and puts a null entry first. askReadPermission
 * lets a fragment request whatever is missing, with the outcome reported under
 * PERMISSION_REQUEST_CODE.
 */
package com.garviza.imessenger.os11.ultility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.garviza.imessenger.os11.entity.ItemGridViewGallery;
import com.garviza.imessenger.os11.entity.SingleItemGallery;

import java.util.ArrayList;
import java.util.List;

public class ReadGalleryUltil {

    /**
     * The fragment's permission result callback must compare against this value to recognise the
     * request made by askReadPermission.
     */
    public static int PERMISSION_REQUEST_CODE = 11134;

    /**
     * Both read and write storage are required, so missing either one makes hasReadPermission
     * return false.
     */
    public static String[] PERMISSION_READ = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Below API 23 permissions are granted at install time, so it returns true. From API 23 it
     * collects every entry of PERMISSION_READ that is not granted.
     */
    public static boolean hasReadPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();

            for (int p = 0; p < PERMISSION_READ.length; p++) {
                final String perm = PERMISSION_READ[p];
                if (ActivityCompat.checkSelfPermission(context, PERMISSION_READ[p]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }

            // For example, read granted and write denied leaves one entry in the list, so the
            // result is false.
            return permissionsNeeded.size() > 0 ? false : true;
        }
        return true;
    }

    /**
     * Requests only the permissions still missing, through the fragment, so the answer goes to
     * that fragment's result callback. Nothing is requested below API 23 or when everything is
     * already granted.
     */
    public static void askReadPermission(Fragment fm) {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsNeeded = new ArrayList<String>();

            for (int p = 0; p < PERMISSION_READ.length; p++) {
                final String perm = PERMISSION_READ[p];
                if (ActivityCompat.checkSelfPermission(fm.getContext(), PERMISSION_READ[p]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }
            if (permissionsNeeded.size() > 0) {
                // Add request permission nhưng của Fragment
                fm.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * On missing permission it throws before any task starts, so the callback never runs.
     * Otherwise it returns at once and the callback fires later.
     */
    public static void readImageFromGallery(Context context, ReadGalleryComplete readGalleryComplete) throws NoPermissionException {

        // STEP1 : check read permission
        if (!hasReadPermission(context)) {
            throw new NoPermissionException();
        }

        // STEP 2: read image from gallery
        AsyncTackReadGallery asyncTackReadGallery = new AsyncTackReadGallery(context, readGalleryComplete);
        // AsyncTask expects execute on the main thread, and each task instance can run only once,
        // hence a new task per call.
        asyncTackReadGallery.execute();
    }

    /**
     * Same flow as the grid overload, but the callback receives a flat list with no leading null
     * entry.
     */
    public static void readImageFromGallery(Context context, ReadGalleryIntoSingleArrayComplete readGalleryIntoSingleArrayComplete) throws NoPermissionException {

        // STEP1 : check read permission
        if (!hasReadPermission(context)) {
            throw new NoPermissionException();
        }

        // STEP 2: read image from gallery
        AsyncTackReadGalleryInToSingleArray asyncTackReadGallery = new AsyncTackReadGalleryInToSingleArray(context, readGalleryIntoSingleArrayComplete);
        asyncTackReadGallery.execute();
    }

    public interface ReadGalleryComplete {
        void loadComplete(ArrayList<ItemGridViewGallery> arrUri);
    }

    public interface ReadGalleryIntoSingleArrayComplete {
        void loadComplete(ArrayList<SingleItemGallery> arrUri);
    }

    public static class NoPermissionException extends Exception {

    }

    /**
     * Queries only the DATA column of external images, with no filter and the provider's default
     * sort order.
     */
    static class AsyncTackReadGalleryInToSingleArray extends AsyncTask<Void, Void, ArrayList<SingleItemGallery>> {
        private final String[] COLUMN = new String[]{MediaStore.Images.Media.DATA};
        private Context context;
        private ReadGalleryIntoSingleArrayComplete readGalleryComplete;

        public AsyncTackReadGalleryInToSingleArray(Context context, ReadGalleryIntoSingleArrayComplete readGalleryComplete) {
            this.context = context;
            this.readGalleryComplete = readGalleryComplete;
        }

        @Override
        protected ArrayList<SingleItemGallery> doInBackground(Void... voids) {
            ArrayList<SingleItemGallery> arrUri = new ArrayList<>();
            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMN, null, null, null);

            if (cursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop is
                // skipped and the list stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Column 0 is DATA, the only projected column.
                    String uri = cursor.getString(0);
                    SingleItemGallery itemGridViewGallery = new SingleItemGallery();
                    itemGridViewGallery.imageUri = uri;
                    arrUri.add(itemGridViewGallery);
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // A null cursor also yields an empty list rather than null.
            return arrUri;
        }

        @Override
        protected void onPostExecute(ArrayList<SingleItemGallery> uris) {
            super.onPostExecute(uris);
            // A null callback is allowed, and the result is then dropped.
            if (readGalleryComplete != null) {
                readGalleryComplete.loadComplete(uris);
            }
        }
    }

    /**
     * Groups image paths in pairs, top then bottom, one pair per grid item.
     */
    static class AsyncTackReadGallery extends AsyncTask<Void, Void, ArrayList<ItemGridViewGallery>> {
        private final String[] COLUMN = new String[]{MediaStore.Images.Media.DATA};
        private Context context;
        private ReadGalleryComplete readGalleryComplete;

        public AsyncTackReadGallery(Context context, ReadGalleryComplete readGalleryComplete) {
            this.context = context;
            this.readGalleryComplete = readGalleryComplete;
        }

        @Override
        protected ArrayList<ItemGridViewGallery> doInBackground(Void... params) {
            ArrayList<ItemGridViewGallery> arrUri = new ArrayList<>();
            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMN, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String uri = cursor.getString(0);
                    // A path fills the bottom of the last item if that slot is free, and otherwise
                    // opens a new item. For paths a, b, c this gives {a,b} then {c,null}.
                    if (arrUri.size() > 0) {
                        if (arrUri.get(arrUri.size() - 1).uriBottom == null) {
                            arrUri.get(arrUri.size() - 1).uriBottom = uri;
                        } else {
                            ItemGridViewGallery itemGridViewGallery = new ItemGridViewGallery();
                            itemGridViewGallery.uriTop = uri;
                            arrUri.add(itemGridViewGallery);
                        }
                    } else {
                        // The first path always opens the first item, since there is no last item
                        // to fill.
                        ItemGridViewGallery itemGridViewGallery = new ItemGridViewGallery();
                        itemGridViewGallery.uriTop = uri;
                        arrUri.add(itemGridViewGallery);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // thêm phần tử null ở vị trí đầu tiên
            arrUri.add(0, null);
            return arrUri;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemGridViewGallery> uris) {
            super.onPostExecute(uris);
            if (readGalleryComplete != null) {
                readGalleryComplete.loadComplete(uris);
            }
        }
    }
}
