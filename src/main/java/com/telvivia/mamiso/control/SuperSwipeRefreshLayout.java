/*
 * ViewGroup with a header view placed directly above the target, which is the first child that is
 * not the header. It watches touches to start a pull only while the target is at its top, moves
 * every child down by half the finger's travel, and keeps the shared offset in step with layout.
 * On release past refreshDistance it stays open and calls onRefresh; otherwise it animates back.
 * The caller ends a refresh with setRefreshing(false).
 */
package com.telvivia.mamiso.control;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull-to-refresh container around one scrolling child. When enabled and the child is at its top,
 * a downward drag moves the child down and reveals the header view above it; let go past the
 * refresh distance (the header's height) it stays and onRefresh runs, else it springs back.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    private View header;
    private OnPullRefreshListener listener;
    private final int touchSlop;
    private float downY;
    private int offset;
    /**
     * dragging is true only during a pull that has started; while refreshing is true, no new pull
     * can start.
     */
    private boolean dragging, refreshing;
    private ValueAnimator animator;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View view) {
        if (header != null) {
            removeView(header);
        }
        header = view;
        addView(view);
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        animateTo(refreshing ? refreshDistance() : 0);
    }

    private int refreshDistance() {
        int h = header != null ? header.getMeasuredHeight() : 0;
        // If there is no header or it has no measured height yet, the distance is 64 dp, for
        // example 192 px at density 3.
        return h > 0 ? h : (int) (64 * getResources().getDisplayMetrics().density);
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            // The target is the first child other than the header; with only a header there is
            // none, and pulls never start.
            if (getChildAt(i) != header) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The header gets its natural height; every other child fills the layout.
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), child == header
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The header sits just above the target, so at offset 0 it is hidden above the top
            // edge.
            int top = child == header ? offset - child.getMeasuredHeight() : offset;
            child.layout(0, top, r - l, top + child.getMeasuredHeight());
        }
    }

    /** Starts a pull once the finger has moved down past the touch slop from the list's top. */
    private boolean startPull(MotionEvent ev) {
        View target = target();
        // Starting requires that the target cannot scroll up any further, that no refresh is
        // running, and downward travel past the touch slop; a running spring-back is cancelled so
        // the finger takes over.
        if (!dragging && isEnabled() && !refreshing && target != null
                && !target.canScrollVertically(-1) && ev.getY() - downY > touchSlop) {
            dragging = true;
            if (animator != null) {
                animator.cancel();
            }
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The target keeps its touches until a pull starts, and then this layout's
                // onTouchEvent takes over.
                return startPull(ev);
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Claiming the down keeps the rest of the gesture coming here when no child took
                // it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startPull(ev)) {
                    // Half the finger's travel: 300 px down gives an offset of 150, and an upward
                    // move gives 0.
                    int distance = Math.max(0, (int) ((ev.getY() - downY) / 2));
                    moveTo(distance);
                    if (listener != null) {
                        listener.onPullDistance(distance);
                        // onPullEnable tells the listener whether releasing now would refresh.
                        listener.onPullEnable(distance >= refreshDistance());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (offset >= refreshDistance()) {
                        // Holds the header open at refreshDistance until the caller clears
                        // refreshing.
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        animateTo(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void moveTo(int newOffset) {
        int dy = newOffset - offset;
        // Children are shifted by the change alone; onLayout also uses offset, so a layout pass
        // keeps the same positions.
        offset = newOffset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(dy);
        }
        invalidate();
    }

    private void animateTo(int to) {
        if (animator != null) {
            animator.cancel();
        }
        // Each animation runs 200 ms from the current offset; cancelling the previous one keeps
        // two animations from fighting over the offset.
        animator = ValueAnimator.ofInt(offset, to).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
