// Stands in for overscroll-decor (served only for androidx): vertical over-scroll with a bounce back.
package me.everything.android.ui.overscroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

/**
 * A drag past either end of the list moves the list with the finger at half speed and reports
 * the drag state; the release springs it back (bounce-back state), then reports idle.
 */
public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor, View.OnTouchListener {
    /**
     * The list moves half the finger's distance, where the library's default moves it a third of
     * the way on a forward drag and takes its ratios from the constructor.
     */
    private static final float DRAG_RATIO = 0.5f;
    private final RecyclerViewOverScrollDecorAdapter adapter;
    private IOverScrollStateListener stateListener;
    private int state = IOverScrollState.STATE_IDLE;
    private float lastY;
    private float dragStartY;
    private ObjectAnimator bounceBack;

    public VerticalOverScrollBounceEffectDecorator(RecyclerViewOverScrollDecorAdapter adapter) {
        this.adapter = adapter;
        adapter.getView().setOnTouchListener(this);
    }

    public void setOverScrollStateListener(IOverScrollStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float y = event.getRawY();
        boolean dragging = state == IOverScrollState.STATE_DRAG_START_SIDE || state == IOverScrollState.STATE_DRAG_END_SIDE;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    int side = y > lastY && adapter.isInAbsoluteStart() ? IOverScrollState.STATE_DRAG_START_SIDE
                            : y < lastY && adapter.isInAbsoluteEnd() ? IOverScrollState.STATE_DRAG_END_SIDE
                            : IOverScrollState.STATE_IDLE;
                    if (side == IOverScrollState.STATE_IDLE) {
                        lastY = y;
                        return false;
                    }
                    if (bounceBack != null) {
                        bounceBack.cancel();
                    }
                    // A drag caught during the bounce back goes on from where the list is.
                    dragStartY = lastY - view.getTranslationY() / DRAG_RATIO;
                    setState(side);
                }
                lastY = y;
                float offset = (y - dragStartY) * DRAG_RATIO;
                if (state == IOverScrollState.STATE_DRAG_START_SIDE ? offset <= 0 : offset >= 0) {
                    // Dragged back past the edge: the list scrolls normally again.
                    view.setTranslationY(0);
                    setState(IOverScrollState.STATE_IDLE);
                    return false;
                }
                view.setTranslationY(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                setState(IOverScrollState.STATE_BOUNCE_BACK);
                // The list returns to rest in a fixed 300 ms, where the library first slows the
                // list according to the release speed and then times the return by the distance
                // left.
                bounceBack = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f).setDuration(300);
                bounceBack.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bounceBack = null;
                        setState(IOverScrollState.STATE_IDLE);
                    }
                });
                bounceBack.start();
                return true;
            default:
                return false;
        }
    }

    private void setState(int newState) {
        int oldState = state;
        state = newState;
        if (stateListener != null) {
            stateListener.onOverScrollStateChange(this, oldState, newState);
        }
    }
}
