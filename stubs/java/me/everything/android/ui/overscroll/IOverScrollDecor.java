// Stands in for overscroll-decor (served only for androidx): a decorator handed to state listeners.
package me.everything.android.ui.overscroll;

public interface IOverScrollDecor {
}
