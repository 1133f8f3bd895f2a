/*
 * Feeds every touch event of a view to both a pinch detector and a tap/scroll/fling detector. It
 * forwards their results to one listener with the MotionEvents reduced to plain numbers. A flag
 * shared by both detectors marks a touch sequence in which a pinch began. The flag is reset on
 * each ACTION_DOWN and set when a pinch starts or is in progress. While it is set, scrolls and
 * flings are dropped, so a two-finger zoom does not also pan or fling the image.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns the touch events of the photo viewer into taps, scrolls, flings and pinch zooms. Scrolls
 * and flings are not reported while a pinch is in progress, nor for the rest of that touch
 * sequence.
 */
public class VersionedGestureDetector {

    public interface OnGestureListener {
        boolean onSingleTapUp(MotionEvent e);

        void onScale(float scaleFactor, float focusX, float focusY);

        boolean onScroll(float distanceX, float distanceY);

        boolean onFling(float velocityX, float velocityY);

        void onScaleBegin(float scaleFactor, float focusX, float focusY);

        void onScaleEnd(float scaleFactor, float focusX, float focusY);
    }

    private final OnGestureListener mListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * True from the first pinch of a touch sequence until the next ACTION_DOWN; both inner
     * detectors read or write it.
     */
    private boolean mScaledInSequence = false;

    /**
     * Callers get instances only through this factory method; the constructor is private.
     */
    public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
        return new VersionedGestureDetector(context, listener);
    }

    private VersionedGestureDetector(Context context, OnGestureListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mListener.onSingleTapUp(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Returning false here reports the scroll as not handled, and the listener never
                // sees it.
                if (mScaledInSequence) {
                    return false;
                }
                return mListener.onScroll(distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mScaledInSequence) {
                    return false;
                }
                return mListener.onFling(velocityX, velocityY);
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Setting the flag as soon as a pinch starts blocks scrolls for the rest of this
                // sequence, even after one finger lifts.
                mScaledInSequence = true;
                mListener.onScaleBegin(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                // Returning true accepts the pinch, so the detector goes on to send onScale and
                // onScaleEnd.
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                // Returning true tells the detector the factor was used, so the next factor is
                // measured from this event.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mListener.onScaleEnd(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // A new first finger starts a fresh sequence, so an earlier pinch no longer blocks
        // scrolling.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mScaledInSequence = false;
        }
        // The pinch detector runs first so the flag is already set when the gesture detector
        // handles the same event.
        boolean handled = mScaleDetector.onTouchEvent(event);
        if (mScaleDetector.isInProgress()) {
            mScaledInSequence = true;
        }
        // The non-short-circuit |= sends every event to the gesture detector too, and the result
        // is true if either detector handled it.
        handled |= mGestureDetector.onTouchEvent(event);
        return handled;
    }

    /** Pinch zoom works on every supported API level, so the zoom buttons are never needed. */
    public boolean isScaleGestureAvailable() {
        return true;
    }
}
