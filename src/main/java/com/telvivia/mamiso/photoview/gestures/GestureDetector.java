/*
 * Contract for a touch-event detector that reports to an OnGestureListener and tells whether
 * scaling is underway.
 */
package com.telvivia.mamiso.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	public boolean onTouchEvent(MotionEvent ev);

	public boolean isScaling();

	public void setOnGestureListener(OnGestureListener listener);

}
