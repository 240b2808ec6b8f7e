/*
 * An EditText whose text size follows pinch gestures. Touch events feed a ScaleGestureDetector,
 * whose listener multiplies a stored scale factor, clamps it and sets the text size to base size
 * times factor. The factor is saved to and read back from SharedPreferences under a per-instance
 * key, and load reapplies the size at once.
 */
package de.solvovia.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.EditText;

public class ScalableEditText extends EditText {
    private static final String PREF_SCALE_FACTOR = "SCALE_";

    private ScaleGestureDetector mScaleDetector;
    /**
     * Multiplier on mDefaultTextSize; onScale keeps it within MIN_SCALE..MAX_SCALE, and 1 means
     * the base size.
     */
    private float mScaleFactor = 1.f;
    private float mDefaultTextSize = 16.f;
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 2.f;

    public ScalableEditText(Context context) {
        super(context);
        init(context);
    }

    public ScalableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScalableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setDefaultTextSize(float defaultTextSize) {
        mDefaultTextSize = defaultTextSize;
        setTextSize(mDefaultTextSize);
    }

    /**
     * Only writes into the editor; the caller must still commit or apply it.
     */
    public void save(SharedPreferences.Editor prefs, String instanceName) {
        prefs.putFloat(PREF_SCALE_FACTOR + instanceName, mScaleFactor);
    }

    public void load(SharedPreferences prefs, String instanceName) {
        // Falls back to 1, the base size, when nothing is stored under this name.
        mScaleFactor = prefs.getFloat(PREF_SCALE_FACTOR + instanceName, 1.f);
        updateTextSize();
    }

    private void updateTextSize() {
        float newTextSize = mDefaultTextSize * mScaleFactor;
        setTextSize(newTextSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, and passing it on to super keeps the normal
        // EditText touch handling working.
        mScaleDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            // Clamp to 0.5..2, e.g. 1.5 * 1.6 = 2.4 becomes 2.
            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));
            updateTextSize();
            return true;
        }
    }
}
