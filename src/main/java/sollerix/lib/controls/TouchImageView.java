/*
 * An image view that fits its drawable into the view, then lets the user pinch-zoom between 1x and
 * a settable maximum and drag the zoomed image, and it reports double taps to a listener. All
 * changes go into one Matrix: onMeasure sets the fitted scale and offsets, the touch listener pans
 * it and ScaleListener scales it. After each change, fixTranslation clamps the offsets using the
 * fitted content size times the current zoom. mTouch is the shared gesture mode: 0 none, 1
 * dragging, 2 pinching.
 */
package sollerix.lib.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private ScaleGestureDetector mScaleDetector;
    /**
     * Gesture mode read by the move handler; only 1 allows panning.
     */
    private int mTouch = 0;
    private Matrix mMatrix;
    private PointF mLastDragPosition = new PointF();
    private PointF mFirstDragPosition = new PointF();

    private float mMinZoom = 1f;
    private float mMaxZoom = 3f;
    private float mCurrentZoom = 1f;

    private int mViewWidth;
    private int mViewHeight;

    /**
     * Drawable size at the fitted 1x scale, set in onMeasure and zero until then.
     */
    private float mContentWidth;
    private float mContentHeight;

    /**
     * Time of the last down that did not complete a double tap, or -1 right after one, so a third
     * quick tap starts a new pair.
     */
    private long mLastClickTime = -1;
    private static final int DOUBLE_TAP_SPEED = 250;
    private DoubleTapListener mDoubleTapListener;

    private int mLastHeight;

    private float[] mFloatMatrix;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        init(context);
    }

    private void notifyDoubleTap() {
        if (mDoubleTapListener == null) {
            return;
        }

        mDoubleTapListener.onDoubleTap();
    }

    private void init(Context context) {
        super.setClickable(true);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mMatrix = new Matrix();
        mFloatMatrix = new float[9];

        setImageMatrix(mMatrix);
        setScaleType(ScaleType.MATRIX);

        // super is called because this class overloads setOnTouchListener for the double-tap
        // callback.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent e) {

                // The scale detector sees every event first, so a pinch can switch the mode to 2
                // even during a drag.
                mScaleDetector.onTouchEvent(e);
                PointF current = new PointF(e.getX(), e.getY());


                switch (e.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        long thisTime = System.currentTimeMillis();

                        // Two downs less than 250 ms apart count as a double tap, and the second
                        // down does not start a drag.
                        if (thisTime - mLastClickTime < DOUBLE_TAP_SPEED) {
                            mLastClickTime = -1;

                            notifyDoubleTap();
                        } else {
                            mLastClickTime = thisTime;
                            mLastDragPosition.set(current);
                            mFirstDragPosition.set(mLastDragPosition);
                            mTouch = 1;
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mTouch == 1) {
                            // Deltas are measured from the previous move, not the first down, so
                            // each move adds only the new distance.
                            float dx = (current.x - mLastDragPosition.x);
                            float dy = (current.y - mLastDragPosition.y);
                            float translateX = sanitizeTranslation(dx, mViewWidth,
                                    mContentWidth * mCurrentZoom);
                            float translateY = sanitizeTranslation(dy, mViewHeight,
                                    mContentHeight * mCurrentZoom);

                            mMatrix.postTranslate(translateX, translateY);
                            // Clamping after every step keeps the image edges from moving inside
                            // the view.
                            fixTranslation();

                            mLastDragPosition.set(current.x, current.y);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        mTouch = 0;
                        int clickDeltaX = (int) Math.abs(current.x
                                - mFirstDragPosition.x);
                        int clickDeltaY = (int) Math.abs(current.y
                                - mFirstDragPosition.y);

                        // A release within 3 pixels of the first down on both axes counts as a
                        // click, even after a drag that returns to its start.
                        if (clickDeltaX < 3 && clickDeltaY < 3) {
                            performClick();
                        }

                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one finger of a pinch ends panning until a new first-finger
                        // down.
                        mTouch = 0;

                        break;
                }

                setImageMatrix(mMatrix);
                invalidate();

                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if ((mLastHeight != mViewWidth || mLastHeight != mViewHeight)
                && mViewWidth != 0 && mViewHeight != 0) {
            mLastHeight = mViewHeight;

            // The fit is rebuilt only at 1x zoom, so a remeasure while zoomed keeps the user's
            // zoom and pan.
            if (mCurrentZoom == 1f) {
                float dRatio;

                Drawable drawable = getDrawable();

                // With no drawable or a zero intrinsic size there is nothing to fit.
                if (drawable == null || drawable.getIntrinsicWidth() == 0
                        || drawable.getIntrinsicHeight() == 0) {
                    return;
                }

                int nDrawableWidth = drawable.getIntrinsicWidth();
                int nDrawableHeight = drawable.getIntrinsicHeight();
                float fScaleX = mViewWidth / (float) nDrawableWidth;
                float fScaleY = mViewHeight / (float) nDrawableHeight;

                // Worked example: a 1000x500 view and a 400x400 drawable give scales 2.5 and 1.25.
                // The smaller scale makes the image 500x500, centred with 250 pixels on each side,
                // so the content size is 500x500.
                dRatio = Math.min(fScaleX, fScaleY);

                mMatrix.setScale(dRatio, dRatio);

                float fEmptySpaceX = mViewWidth - (dRatio * nDrawableWidth);
                float fEmptySpaceY = mViewHeight - (dRatio * nDrawableHeight);
                float fTranslateX = fEmptySpaceX / 2;
                float fTranslateY = fEmptySpaceY / 2;

                mMatrix.postTranslate(fTranslateX, fTranslateY);

                mContentWidth = mViewWidth - (fTranslateX * 2);
                mContentHeight = mViewHeight - (fTranslateY * 2);

                setImageMatrix(mMatrix);
            }

            fixTranslation();
        }
    }

    void fixTranslation() {
        mMatrix.getValues(mFloatMatrix);

        float fTransX = mFloatMatrix[Matrix.MTRANS_X];
        float fTransY = mFloatMatrix[Matrix.MTRANS_Y];
        float fixTransX = getFixDelta(fTransX, mViewWidth, mContentWidth
                * mCurrentZoom);
        float fixTransY = getFixDelta(fTransY, mViewHeight, mContentHeight
                * mCurrentZoom);

        if (fixTransX != 0 || fixTransY != 0) {
            mMatrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * onScale caps the zoom at this value.
     */
    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    /**
     * Overloads View.setOnTouchListener rather than replacing it; it only stores the double-tap
     * callback.
     */
    public void setOnTouchListener(DoubleTapListener newDoubleTapListener) {
        mDoubleTapListener = newDoubleTapListener;
    }

    float sanitizeTranslation(float delta, float trackSize, float contentSize) {
        // Panning is blocked on any axis where the zoomed content fits in the view.
        if (contentSize <= trackSize) {
            return 0;
        }

        return delta;
    }

    public interface DoubleTapListener {
        void onDoubleTap();
    }

    float getFixDelta(float fTrans, float fScreenSize, float fContentSize) {
        float maxTrans, minTrans, fixTrans;
        float result = 0f;

        // Worked example: screen 1000 and content 1500 allow offsets from -500 to 0, so an offset
        // of -600 returns +100 and an offset of 20 returns -20.
        minTrans = fScreenSize - fContentSize;
        maxTrans = 0;

        // Content that fits stays fully inside the view: offsets run from 0 to the spare space.
        if (fContentSize <= fScreenSize) {
            minTrans = 0;
            maxTrans = fScreenSize - fContentSize;
        }

        if (fTrans < minTrans) {
            fixTrans = -fTrans + minTrans;
            result = fixTrans;
        } else if (fTrans > maxTrans) {
            fixTrans = -fTrans + maxTrans;
            result = fixTrans;
        }

        return result;
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Pinching suspends panning in the touch handler.
            mTouch = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float prevScale = mCurrentZoom;

            mCurrentZoom *= scaleFactor;

            // Worked example: zoom 2.8 times factor 1.2 gives 3.36, which is capped to 3. The
            // factor applied becomes 3 / 2.8, about 1.07, so the matrix lands exactly on the
            // limit.
            if (mCurrentZoom > mMaxZoom) {
                mCurrentZoom = mMaxZoom;
                scaleFactor = mMaxZoom / prevScale;
            } else if (mCurrentZoom < mMinZoom) {
                mCurrentZoom = mMinZoom;
                scaleFactor = mMinZoom / prevScale;
            }

            // While either zoomed dimension still fits the view, scaling pivots on the view
            // centre; once both overflow, it pivots on the fingers' focus point.
            if (mContentWidth * mCurrentZoom <= mViewWidth
                    || mContentHeight * mCurrentZoom <= mViewHeight) {
                mMatrix.postScale(scaleFactor, scaleFactor, mViewWidth / 2,
                        mViewHeight / 2);
            } else {
                mMatrix.postScale(scaleFactor, scaleFactor,
                        detector.getFocusX(), detector.getFocusY());
            }

            // Scaling about a pivot can push an edge inside the view, so the offsets are clamped
            // again.
            fixTranslation();
            return true;
        }
    }
}
