// Stands in for the maker's ad and rate library (an ad service, not rebuilt): shows no rate
// prompt, so showRate answers false and back takes its default action.
package com.google.firebase.driver;

import android.app.Activity;

public class RateDialog {

    public static RateDialog build(Activity activity) {
        return new RateDialog();
    }

    public boolean showRate() {
        return false;
    }
}
