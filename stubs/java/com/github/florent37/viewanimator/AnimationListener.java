// Stands in for florent37's ViewAnimator (not served): the listeners of one animation step.
package com.github.florent37.viewanimator;

public interface AnimationListener {

    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
