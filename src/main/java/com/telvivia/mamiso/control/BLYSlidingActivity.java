package com.telvivia.mamiso.control;

import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

import com.telvivia.mamiso.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * Base activity whose screen closes with a swipe from the left edge. The swipe layout is attached
 * when the subclass sets its content in onCreate.
 */
public class BLYSlidingActivity extends AppCompatActivity {

    private SwipeBackLayout swipeBackLayout;

    /** Wraps the content as soon as it is set: moving it later would take the focus from a view the subclass focused. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        swipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(
                R.layout.swipeback_layout, null);
        swipeBackLayout.attachToActivity(this);
        swipeBackLayout.setEnableGesture(true);
        swipeBackLayout.setSwipeMode(1);
        swipeBackLayout.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    /**
     * A finish from a completed swipe (the content is slid aside) leaves with the same slide as
     * the back buttons; other finishes are unchanged.
     */
    @Override
    public void finish() {
        super.finish();
        if (swipeBackLayout != null && swipeBackLayout.getChildAt(0).getLeft() > 0) {
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }
}
