/*
 * Base fragment that keeps its inflated root view and requires subclasses to supply a UI refresh
 * hook.
 */
package com.garviza.imessenger.os11.fragment.base;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    public View rootView;

    public abstract void updateUI();
}
