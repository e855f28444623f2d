/*
 * Shows a link preview card. makePreview fetches page data for a URL with LinkPreviewTask and
 * shows a spinner while it loads. It then fills the image, title and description, or hides the
 * card, and notifies an optional callback. Only one fetch is kept per view: starting a new URL or
 * detaching the view cancels the one in flight. completeUrl remembers the last URL that loaded, so
 * repeat calls for it do nothing.
 */
package com.garviza.imessenger.os11.custom.message_item;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garviza.imessenger.os11.R;
import com.garviza.imessenger.os11.ultility.Ultility;

import es.costular.androidurlpreview.LinkListener;
import es.costular.androidurlpreview.LinkPreviewTask;
import es.costular.androidurlpreview.Web;

public class PreviewLinkView extends FrameLayout {
    /**
     * Set only in onWebLoaded, so a URL whose load failed is fetched again on the next call.
     */
    private String completeUrl="";
    private ProgressBar loading;
    private ImageView preview_image;
    private TextView preview_title;
    private TextView preview_description;
    private FrameLayout fl_content_container;
    private View rootView;
    /**
     * The fetch in flight, or null when none is running. It is cleared after a successful load and
     * whenever it is cancelled.
     */
    private AsyncTask<Void, Void, Web> previewAsyncTask = null;

    public PreviewLinkView(@NonNull Context context) {
        super(context);
        initView();
    }

    public PreviewLinkView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PreviewLinkView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.preview_link_layout,this,true);
        loading = rootView.findViewById(R.id.loading);
        preview_image = rootView.findViewById(R.id.preview_image);
        preview_title = rootView.findViewById(R.id.preview_title);
        preview_description = rootView.findViewById(R.id.preview_description);
        fl_content_container = rootView.findViewById(R.id.fl_content_container);
    }

    /**
     * Color.parseColor accepts strings such as #RRGGBB or #AARRGGBB and throws
     * IllegalArgumentException on anything it cannot parse.
     */
    public void setColor(String colorCode){
        preview_title.setTextColor(Color.parseColor(colorCode));
        preview_description.setTextColor(Color.parseColor(colorCode));
    }
    public interface OnPreviewLoadCompleteCallback{
        public void onPreviewCompleteListener();
    }

    public void makePreview(final String url, final OnPreviewLoadCompleteCallback onPreviewLoadCompleteCallback) {
        // Skipping the URL already shown avoids a second fetch and leaves the current card
        // untouched.
        if(!completeUrl.equals(url)){
            if (previewAsyncTask !=null){
                // The previous fetch is cancelled before a new one starts, so this view tracks
                // only one task.
                previewAsyncTask.cancel(true);
                previewAsyncTask = null;
            }
            // While loading, only the spinner is visible.
            loading.setVisibility(VISIBLE);
            preview_image.setVisibility(GONE);
            preview_description.setVisibility(GONE);
            preview_title.setVisibility(GONE);
            previewAsyncTask = new LinkPreviewTask(new LinkListener() {
                @Override
                public void onWebLoading() {

                }

                @Override
                public void onWebFinishedLoading() {
                    Ultility.log("onWebFinishedLoading ..");

                    try {
                        // Hides the whole card, not only its children. The callback runs inside
                        // the try, so it is skipped if a view call throws.
                        fl_content_container.setVisibility(GONE);
                        loading.setVisibility(GONE);
                        preview_image.setVisibility(GONE);
                        preview_description.setVisibility(GONE);
                        preview_title.setVisibility(GONE);
                        if(onPreviewLoadCompleteCallback!=null)onPreviewLoadCompleteCallback.onPreviewCompleteListener();
                    }catch (Exception e){

                    }
                }

                @Override
                public void onWebLoaded(Web web) {
                    try {
                        // The URL is recorded only here, on success.
                        completeUrl = url;
                        Ultility.log("onWebLoaded ..");
                        fl_content_container.setVisibility(VISIBLE);
                        loading.setVisibility(GONE);
                        preview_image.setVisibility(VISIBLE);
                        preview_description.setVisibility(VISIBLE);
                        preview_title.setVisibility(VISIBLE);

                        // Glide loads the image asynchronously into the view, center-cropped to
                        // fill it.
                        Glide.with(getContext()).load(web.getImageURL()).centerCrop().into(preview_image);
                        // An empty title or description hides its view instead of leaving text
                        // from an earlier preview in a reused view.
                        if(!web.getTitle().equals("")) {
                            preview_title.setText(web.getTitle());
                        }else {
                            preview_title.setVisibility(GONE);
                        }
                        if(!web.getDescription().equals("")) {
                            preview_description.setText(web.getDescription());
                        }else {
                            preview_description.setVisibility(GONE);
                        }
                    }catch (Exception e){

                    }
                    // Clearing the task after success stops a later makePreview or detach from
                    // cancelling a finished task. The callback sits outside the try, so it fires
                    // even if a view update threw.
                    previewAsyncTask = null;
                    if(onPreviewLoadCompleteCallback!=null)onPreviewLoadCompleteCallback.onPreviewCompleteListener();
                }

                @Override
                public void onWebError(String message) {

                    try{
                        // Errors hide the card, spinner and text. The image view keeps the GONE
                        // state set when loading began.
                        fl_content_container.setVisibility(GONE);
                        loading.setVisibility(GONE);
                        preview_description.setVisibility(GONE);
                        preview_title.setVisibility(GONE);
                    }catch (Exception e){

                    }
                    if(onPreviewLoadCompleteCallback!=null)onPreviewLoadCompleteCallback.onPreviewCompleteListener();
                }
            }, url);
            previewAsyncTask.execute();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops a late result from updating a view that has left the window.
        if (previewAsyncTask !=null){
            previewAsyncTask.cancel(true);
            previewAsyncTask = null;
        }
    }
}
