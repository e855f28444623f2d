// Stands in for androidurlpreview (not served): fetches a page with jsoup and reads its preview.
package es.costular.androidurlpreview;

import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Open Graph's og:title, og:description and og:image win over the title element and description meta. */
public class LinkPreviewTask extends AsyncTask<Void, Void, Web> {
    private final LinkListener listener;
    private final String url;
    private String error;

    public LinkPreviewTask(LinkListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        listener.onWebLoading();
    }

    @Override
    protected Web doInBackground(Void... params) {
        try {
            Document document = Jsoup.connect(url).get();
            String title = document.select("meta[property=og:title]").attr("content");
            String description = document.select("meta[property=og:description]").attr("content");
            return new Web(title.isEmpty() ? document.title() : title,
                    description.isEmpty() ? document.select("meta[name=description]").attr("content") : description,
                    document.select("meta[property=og:image]").attr("abs:content"));
        } catch (Exception e) {
            // A malformed URL throws IllegalArgumentException, a failed fetch IOException.
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Web web) {
        if (web == null) {
            listener.onWebError(error);
        } else if (web.getTitle().isEmpty() && web.getDescription().isEmpty() && web.getImageURL().isEmpty()) {
            listener.onWebFinishedLoading();
        } else {
            listener.onWebLoaded(web);
        }
    }
}
