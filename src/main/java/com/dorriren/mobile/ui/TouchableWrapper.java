/*
 * Sits around the map view and sees every touch on its way down through dispatchTouchEvent. It
 * marks the gesture as a drag once any MOVE arrives and reports that flag on UP. The event always
 * continues to the children, so the map still handles it.
 */
package com.dorriren.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map and tells its listener, when a touch ends, whether that touch dragged the map.
 */
public class TouchableWrapper extends FrameLayout {

    public interface OnMapTouchEventListener {
        void onMapTouchEvent(boolean moved);
    }

    private OnMapTouchEventListener listener;
    private boolean moved = false;

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMapTouchEventListener(OnMapTouchEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Uses getAction, not getActionMasked, so pointer down and up events carry index bits,
        // match no case and are not tracked.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reset on every new gesture, so an earlier drag does not mark a later tap.
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Any MOVE counts, even small jitter inside the touch slop.
                moved = true;
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    // Only UP is reported; a CANCEL has no case, so an interrupted gesture never
                    // reaches the listener.
                    listener.onMapTouchEvent(moved);
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
