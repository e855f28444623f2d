// Stands in for the maker's ad and rate library (an ad service, not rebuilt): shows no ads.
package com.google.firebase.driver;

import android.app.Activity;

public class Phoenix {

    public static void Init(Activity activity) {
    }
}
