// Stands in for androidurlpreview (not served): what a page says of itself; "" where it says nothing.
package es.costular.androidurlpreview;

public class Web {
    private final String title;
    private final String description;
    private final String imageURL;

    public Web(String title, String description, String imageURL) {
        this.title = title;
        this.description = description;
        this.imageURL = imageURL;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageURL() {
        return imageURL;
    }
}
