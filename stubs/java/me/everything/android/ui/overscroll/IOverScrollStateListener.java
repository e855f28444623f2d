// Stands in for overscroll-decor (served only for androidx): told of each over-scroll state change.
package me.everything.android.ui.overscroll;

public interface IOverScrollStateListener {
    void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState);
}
