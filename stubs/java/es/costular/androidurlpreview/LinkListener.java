// Stands in for androidurlpreview (not served): told how a page preview is loading.
package es.costular.androidurlpreview;

public interface LinkListener {
    void onWebLoading();

    /** The page gave a title, description or image. */
    void onWebLoaded(Web web);

    /** The page gave none of them. */
    void onWebFinishedLoading();

    void onWebError(String message);
}
