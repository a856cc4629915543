/*
 * Pans and scales one child view (the zoomed view) and a set of auxiliary views inside an abstract
 * ViewGroup, by giving them a zero pivot and then setting their scale and translation. Touches go
 * through an OnTouchListener into a ScaleGestureDetector for pinches and a GestureDetector for
 * taps, double taps, long presses and flings. Drags, pinches, flings and animated zooms all write
 * the shared mCurrentScale and mCurrentTranslateX/Y fields. updateContentTransform then applies
 * those fields to the views, usually after clamping them with constrainTranslation so the content
 * rect stays in view. mState, mFling and mZoom keep the running animation single: each Fling or
 * Zoom re-posts itself per animation frame and stops once it is no longer the current instance.
 * Lifecycle events go both to overridable hook methods and to a weakly held ZoomViewListener.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.OverScroller;

import fi.selbenix.common.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Zoom/panning view used for viewing a larger {@link View} and its {@link AuxiliaryView}s.
 * <p>
 * Set content rect by {@link #setContentRect(Rect)} and the ZoomView will attempt to keep the
 * content rect in view when showing a zoomed view.
 * <p>
 * The {@link #setMaxZoom(float) max} and {@link #setMinZoom(float) min} zoom bound user zooming.
 * <p>
 * When the ZoomView is zoomed, the {@link #setZoomedView(View) zoomed view} and all
 * {@link AuxiliaryView}s are translated and scaled. When a zoom animation ends at scale 1 or
 * below, the ZoomView is un-zoomed.
 */
public abstract class ZoomView extends ViewGroup {

    /**
     * Callbacks for zoom and pan lifecycle events, held only through a WeakReference, so the view
     * does not keep the listener alive.
     */
    public interface ZoomViewListener {

        /**
         * Queried by canBeZoomed on each touch and each double tap. Returning false keeps pinches
         * out of the scale detector and makes the touch listener skip dragging, but taps still
         * reach the gesture detector.
         */
        boolean canBeginZooming(ZoomView view);

        /**
         * Reached through notifyListenerOnPan, which only runs while zoomed: on drag moves after
         * zooming-began was sent, at the end of a fling, and at the end of a zoom animation whose
         * scale stays above 1.
         */
        void onPan(ZoomView view);

        /**
         * Receives mCurrentScale when a zoom animation finishes, or when a pinch ends without
         * needing an animation.
         */
        void onZoomed(ZoomView view, double currentZoom);

        /**
         * Sent when a pinch that started from the unzoomed state ends above min zoom, when a
         * double tap zooms in from unzoomed, and from setZoom with a scale other than 1.
         */
        void onZoomingBegan(ZoomView view);

        /**
         * Sent only if zooming-began was sent earlier: by resetZoom, or when a zoom animation ends
         * at scale 1 or below.
         */
        void onZoomingEnded(ZoomView view);

        /**
         * Sent before an animation back to min zoom starts, from either a pinch end or a double
         * tap.
         */
        void onZoomingWillEnd(ZoomView view);

    }

    /**
     * The touch listener handles dragging only in NONE, DRAG or FLING. ZOOM is set by a pinch, and
     * ANIMATE_ZOOM lasts while a Zoom is in flight; a Zoom stops early when mState leaves
     * ANIMATE_ZOOM.
     */
    public enum State {
        NONE,
        DRAG,
        ZOOM,
        FLING,
        ANIMATE_ZOOM
    }

    /**
     * Runnable that re-posts itself on each animation frame while an OverScroller fling runs,
     * adding each frame's scroller movement to the current translation.
     */
    public class Fling implements Runnable {

        OverScroller scroller;
        /**
         * Last scroller position, so each frame adds only the change since the previous frame
         * rather than overwriting the translation.
         */
        int currX;
        int currY;

        public Fling(int velocityX, int velocityY) {
            setState(State.FLING);
            scroller = new OverScroller(mContext);
            // Velocities are clamped to the range -8000..8000 px/s before flinging.
            velocityX = Math.max(velocityX, -8000);
            velocityX = Math.min(velocityX, 8000);
            velocityY = Math.max(velocityY, -8000);
            velocityY = Math.min(velocityY, 8000);

            // Starts from the translation actually applied to the zoomed view, which is already
            // constrained, rather than mCurrentTranslateX/Y, which may lie out of bounds after a
            // drag.
            int startX = (int) mZoomedView.getTranslationX();
            int startY = (int) mZoomedView.getTranslationY();
            // Passing ±Integer.MAX_VALUE through constrainTranslation gives the two extreme
            // allowed translations. For content larger than the view that is left edge at 0 and
            // right edge at the view edge. For content that fits, both calls return the same
            // centred value, so the fling cannot move along that axis.
            int minX = (int) constrainTranslation(mCurrentScale,
                    -Integer.MAX_VALUE, mContentOriginX, mContentWidth, mViewWidth);
            int maxX = (int) constrainTranslation(mCurrentScale,
                    Integer.MAX_VALUE, mContentOriginX, mContentWidth, mViewWidth);
            int minY = (int) constrainTranslation(mCurrentScale,
                    -Integer.MAX_VALUE, mContentOriginY, mContentHeight, mViewHeight);
            int maxY = (int) constrainTranslation(mCurrentScale,
                    Integer.MAX_VALUE, mContentOriginY, mContentHeight, mViewHeight);
            // No overscroll distance is given, so the scroller stops at the computed bounds.
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
            currX = startX;
            currY = startY;
        }

        /**
         * scroller is nulled once the fling finishes, so cancelling a completed fling does
         * nothing. mFling is cleared only if it still points at this instance.
         */
        public void cancel() {
            if (scroller == null) {
                return;
            }

            if (mFling == this) {
                mFling = null;
            }

            setState(State.NONE);
            scroller.forceFinished(true);
        }

        /**
         * Each frame either stops (replaced, zoom running, or finished) or applies the scroller's
         * delta and posts itself again.
         */
        @Override
        public void run() {
            // A fling replaced by a newer one stops here and stops re-posting.
            if (mFling != this) {
                // No longer the current fling, don't do anything
                return;
            }

            if (mZoom != null) {
                // a zoom animation takes precedence
                mFling = null;
                return;
            }

            // Finish order: notify pan, call the onPanEnded hook, set state NONE, then
            // fixTranslation writes the clamped translation back into mCurrentTranslateX/Y.
            if (scroller.isFinished()) {
                if (mFling == this) {
                    mFling = null;
                }

                notifyListenerOnPan();
                onPanEnded();
                scroller = null;
                setState(State.NONE);
                fixTranslation();
                return;
            }

            // Example: scroller x moving from 100 to 140 adds 40 to mCurrentTranslateX. The
            // constrained transform is applied before the next frame is posted.
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                int transX = newX - currX;
                int transY = newY - currY;

                currX = newX;
                currY = newY;
                mCurrentTranslateX = mCurrentTranslateX + transX;
                mCurrentTranslateY = mCurrentTranslateY + transY;
                updateContentTransform();
                compatPostOnAnimation(this);

                // Passes the constrained translation to the onPan hook only; listeners are
                // notified when the fling ends.
                onPanWithConstrainedTranslation();
            }
        }

    }

    /**
     * Sends double taps, flings, long presses and confirmed single taps from the GestureDetector
     * into ZoomView behaviour.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private GestureListener() {}

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return ZoomView.this.onDoubleTap(e);
        }

        /**
         * Replaces any running fling with a new one, unless a zoom animation is active. The Fling
         * constructor sets state FLING.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mFling != null) {
                mFling.cancel();
                mFling = null;
            }

            if (mZoom != null) {
                // wait for zoom
                return false;
            }

            mFling = new Fling((int) velocityX, (int) velocityY);
            ZoomView.this.compatPostOnAnimation(mFling);
            // SimpleOnGestureListener's default onFling returns false.
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ZoomView.this.performLongClick();
        }

        /**
         * For each auxiliary view, maps the tap into that view's local coordinates, ignoring its
         * own scroll. It then dispatches a copy of the event followed by an ACTION_UP copy, so
         * each auxiliary view receives a tap even though this view intercepts touches while
         * zoomed.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
                float[] result = new float[2];
                convertFromParentViewToChild(ZoomView.this, auxiliaryView.getView(),
                        e.getX(), e.getY(), result, true);

                MotionEvent event = MotionEvent.obtain(e);
                event.setLocation(result[0], result[1]);
                auxiliaryView.getView().dispatchTouchEvent(event);

                event = MotionEvent.obtain(event);
                event.setAction(MotionEvent.ACTION_UP);
                auxiliaryView.getView().dispatchTouchEvent(event);
            }

            return ZoomView.this.performClick();
        }

    }

    /**
     * Runnable animation that blends scale and translation linearly in eased time, from their
     * values at start to a target over ZOOM_TIME milliseconds. It re-posts itself each frame.
     */
    public class Zoom implements Runnable {

        private static final float ZOOM_TIME = 300f;

        private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        private long startTime;
        private float startZoom;
        private float targetZoom;
        private PointF startTranslate;
        private PointF endTranslate;
        private boolean cancelled;

        /**
         * focusX/Y are in this view's coordinates. They are mapped into content coordinates
         * through the inverse of the applied transform and clamped into the content rect. The end
         * translation then puts that content point at the view centre at targetZoom, and
         * constrainTranslation pulls it back so the content stays in view.
         */
        public Zoom(float targetZoom, float focusX, float focusY) {
            setState(State.ANIMATE_ZOOM);
            startTime = System.currentTimeMillis();
            startZoom = mCurrentScale;
            this.targetZoom = targetZoom;
            // Example: scale 1, translation 0, origin 0, focus x 300, view width 1000, target 2
            // gives contentX 300 and afterScaleX -600+500 = -100. With content width 1000 (2000
            // once scaled), -100 lies within the allowed range [-1000, 0] and stays.
            float contentX = (focusX - mZoomedView.getTranslationX()) / mCurrentScale
                    - mContentOriginX;
            float contentY = (focusY - mZoomedView.getTranslationY()) / mCurrentScale
                    - mContentOriginY;
            contentX = Math.max(0, Math.min(contentX, mContentWidth));
            contentY = Math.max(0, Math.min(contentY, mContentHeight));
            float afterScaleX = -(contentX + mContentOriginX) * targetZoom + mViewWidth / 2f;
            float afterScaleY =
                    -(contentY + mContentOriginY) * targetZoom + mViewHeight / 2f;
            float endX = constrainTranslation(targetZoom, afterScaleX, mContentOriginX,
                    mContentWidth, mViewWidth);
            float endY = constrainTranslation(targetZoom, afterScaleY, mContentOriginY,
                    mContentHeight, mViewHeight);

            // The animation starts from the applied (constrained) translation.
            startTranslate = new PointF(mZoomedView.getTranslationX(), mZoomedView
                    .getTranslationY());
            endTranslate = new PointF(endX, endY);
        }

        /**
         * Fraction of ZOOM_TIME elapsed, capped at 1 and eased by
         * AccelerateDecelerateInterpolator. Example: 150 ms gives 0.5, which the symmetric curve
         * maps to 0.5.
         */
        private float interpolate() {
            long currentTime = System.currentTimeMillis();
            float elapsed = (currentTime - startTime) / ZOOM_TIME;
            float t = Math.min(1f, elapsed);
            return interpolator.getInterpolation(t);
        }

        /**
         * Only sets a flag: an already posted run returns on its next frame without re-posting.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            float t = interpolate();
            float scaleRatioDiff = Math.min(t, 1f);
            // A Zoom that is no longer mZoom stops, for example the placeholder that onDoubleTap
            // and onScaleEnd store before posting the real animation.
            if (mZoom != this) {
                Log.error("Invalid instance running.");
                return;
            }

            if (!mZoomed) {
                Log.error("Changing mCurrentScale while not zoomed.");
                return;
            }

            mCurrentScale = startZoom + (targetZoom - startZoom) * scaleRatioDiff;
            mCurrentTranslateX = startTranslate.x + (endTranslate.x - startTranslate.x)
                    * scaleRatioDiff;
            mCurrentTranslateY = startTranslate.y + (endTranslate.y - startTranslate.y)
                    * scaleRatioDiff;
            // Intermediate frames are applied unconstrained so the blended path is not clamped
            // mid-way. The end translation was already constrained when it was computed.
            updateContentTransform(false);

            // Continues while time remains and no other code has changed mState. Otherwise it
            // jumps straight to the end values below.
            if (t < 1f && mState == State.ANIMATE_ZOOM) {
                compatPostOnAnimation(this);
                return;
            }

            // finished animating
            setState(State.NONE);
            mZoom = null;
            // Snaps to the exact targets so float blending leaves no residue, then fixTranslation
            // clamps the stored translation.
            mCurrentScale = targetZoom;
            mCurrentTranslateX = endTranslate.x;
            mCurrentTranslateY = endTranslate.y;
            fixTranslation();

            updateContentTransform(true);

            notifyZoomed();

            // Still zoomed in: it stays zoomed and reports the final pan position.
            if (mCurrentScale > 1) {
                notifyListenerOnPan();
                return;
            }

            if (mScaleDetector.isInProgress()) {
                Log.error("Shouldn't be running animation and ending zooming while scale detector "
                        + "is in progress.");
                return;
            }

            Log.debug("Zoom finished '" + ZoomView.this + "'.");

            // Marks this instance cancelled so any run still queued returns at once.
            cancel();
            // Clearing mZoomed makes updateContentTransform take the unzoomed path, restoring the
            // identity transform on the zoomed view.
            mZoomed = false;

            // reset values
            mCurrentScale = 1f;
            mCurrentTranslateX = 0f;
            mCurrentTranslateY = 0f;

            updateContentTransform(true);

            // Sends zooming-ended only when zooming-began was sent, keeping the two callbacks
            // paired.
            if (mHasNotifiedZoomingBegan) {
                notifyZoomingEnded();
            }
        }

        /**
         * Called from onLayout while an animation runs. It restarts the timing from the current
         * values and clamps the end translation again against the current view and content sizes.
         */
        public void updateTranslation() {
            startTime = System.currentTimeMillis();
            startZoom = mCurrentScale;
            startTranslate.x = mCurrentTranslateX;
            startTranslate.y = mCurrentTranslateY;
            endTranslate.x = constrainTranslation(targetZoom, endTranslate.x, mContentOriginX,
                    mContentWidth, mViewWidth);
            endTranslate.y = constrainTranslation(targetZoom, endTranslate.y, mContentOriginY,
                    mContentHeight, mViewHeight);
        }

    }

    /**
     * Feeds each touch to both detectors and turns single-finger drags into translation changes
     * when in an idle, dragging or flinging state.
     */
    public class ZoomViewOnTouchListener implements View.OnTouchListener {

        /**
         * Position of the previous touch event, used to compute per-event drag deltas.
         */
        private PointF last = new PointF();

        private ZoomViewOnTouchListener() {}

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pinches reach the scale detector only when zooming is allowed and no zoom animation
            // runs. ACTION_CANCEL is always forwarded so the detector can end a gesture in
            // progress.
            boolean onScaleCalled = false;
            if (canBeZoomed() && mZoom == null) {
                onScaleCalled = true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                onScaleCalled = true;
            }

            if (onScaleCalled) {
                mScaleDetector.onTouchEvent(event);
            }

            // The gesture detector always gets the event, so taps, double taps and long presses
            // still work when zooming is not allowed.
            mGestureDetector.onTouchEvent(event);

            PointF curr = new PointF(event.getX(), event.getY());

            // When zooming is not allowed, the event is consumed and the transform refreshed,
            // without any drag handling.
            if (!canBeZoomed()) {
                updateContentTransform();
                return true;
            }

            // During a pinch (ZOOM) or a zoom animation the switch is skipped, but the transform
            // is still applied below.
            if (mState == State.NONE || mState == State.DRAG
                    || mState == State.FLING) {
                switch (event.getAction()) {
                    // first finger down, only do something if we're not zooming or in the
                    // middle of a gesture
                    case MotionEvent.ACTION_DOWN:
                        // Remembers the touch point and stops a running fling (its cancel sets
                        // NONE) before entering DRAG.
                        last.set(curr);
                        if (mFling != null) {
                            mFling.cancel();
                        }

                        setState(State.DRAG);
                        break;

                    // first finger lifted
                    case MotionEvent.ACTION_UP:
                        // Only a real drag ends a pan. fixTranslation then pulls a translation
                        // dragged past the bounds back into range.
                        if (mState == State.DRAG) {
                            onPanEnded();
                        }

                        fixTranslation();
                        setState(State.NONE);

                        break;

                    // second finger lifted
                    case MotionEvent.ACTION_POINTER_UP:
                        setState(State.NONE);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mState == State.DRAG) {
                            // Example: last (100,200), current (130,190) adds +30 and -10 to the
                            // translation. The sum may leave the bounds; only the applied
                            // transform is clamped until the finger lifts.
                            float fDeltaX = curr.x - last.x;
                            float fDeltaY = curr.y - last.y;

                            last.set(curr.x, curr.y);
                            mCurrentTranslateX = mCurrentTranslateX + fDeltaX;
                            mCurrentTranslateY = mCurrentTranslateY + fDeltaY;

                            // Notify pan listeners once zooming has begun.
                            if (mHasNotifiedZoomingBegan) {
                                notifyListenerOnPan();
                            }
                        }

                        break;
                }
            }

            // Applies the resulting constrained transform on every event, including ones the
            // switch ignored.
            updateContentTransform();

            return true;
        }

    }

    /**
     * Turns ScaleGestureDetector callbacks into scale and pan changes. When the pinch ends it
     * decides whether to animate back into the zoom limits.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * True when this pinch moved the view from unzoomed to zoomed, so onScaleEnd sends
         * zooming-began.
         */
        boolean mStartedZooming;
        /**
         * Snapshot of mZoomGeneration at pinch start. resetZoom increments the generation, so a
         * pinch that spans a reset is ignored from then on.
         */
        int mScaleGeneration;
        /**
         * Focus from the previous scale event; its change is applied as a pan during the pinch.
         */
        float mPrevFocusX;
        float mPrevFocusY;

        private ScaleListener() {}

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!mZoomed) {
                Log.error("onScale even tough mZoomed == false");
                return false;
            }

            if (mScaleGeneration < mZoomGeneration) {
                Log.debug("onScale while ZoomView generation increased, not scaling further");
                return false;
            }

            // Scales about the focus, then adds focus movement as a pan. Example: scale 1,
            // translation 0, factor 1.1 at focus x 500 gives 1.1*(0-500)+500 = -50. A focus move
            // of +10 then makes it -40.
            float scaleFactor = detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            // local focus changes (pan while pinch zooming)
            float dX = focusX - mPrevFocusX;
            float dY = focusY - mPrevFocusY;

            // Scaling may be rejected outside the super bounds, but the pan delta below is still
            // applied.
            scaleWithFocus(scaleFactor, focusX, focusY);

            float newTranslateX = mCurrentTranslateX + dX;
            float newTranslateY = mCurrentTranslateY + dY;

            mCurrentTranslateX = newTranslateX;
            mCurrentTranslateY = newTranslateY;

            mPrevFocusX = focusX;
            mPrevFocusY = focusY;

            // Only the onPan hook is called here; the listener is not notified during a pinch.
            onPanWithConstrainedTranslation();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(State.ZOOM);
            // mZoomed is set at pinch start so onScale can change the scale. mStartedZooming
            // records whether this pinch is what zoomed the view.
            mStartedZooming = !mZoomed;
            mZoomed = true;

            mPrevFocusX = detector.getFocusX();
            mPrevFocusY = detector.getFocusY();

            mScaleGeneration = mZoomGeneration;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mScaleGeneration < mZoomGeneration) {
                Log.warn("onScaleEnd while ZoomView reset, not scaling further");
                return;
            }

            if (!mZoomed) {
                Log.error("onScaleEnd even though mZoomed == false");
                return;
            }

            super.onScaleEnd(detector);
            setState(State.NONE);

            // During a pinch the scale may reach 0.75×min or 1.25×max. At the end it is animated
            // back into [min, max].
            float targetZoom = mCurrentScale;
            boolean animateToZoom = false;
            boolean stretchImageToSuper = false;
            if (mCurrentScale > mMaxScale) {
                targetZoom = mMaxScale;
                animateToZoom = true;
            } else if (mCurrentScale < mMinScale) {
                targetZoom = mMinScale;
                animateToZoom = true;
            }

            // A scale within 0.05 of 1 snaps to exactly 1, for example 1.04 becomes 1. With the
            // default min of 1 that ends zooming.
            if (Math.abs(targetZoom - 1f) < .05f) {
                targetZoom = 1f;
                animateToZoom = true;
            }

            // A target at or below min zoom leads Zoom.run to unzoom when the target is at most 1,
            // so zooming-began is skipped for it.
            final boolean nearReset = targetZoom <= getMinZoom();
            float[] axis = new float[2];
            View v = null;
            // The last focus is mapped into the deepest child under it and then up to the
            // hierarchy root. After the delayed post it is mapped from the root back into this
            // view, which picks up any change to this view's place or transform within the root in
            // the meantime.
            if (mStartedZooming && !nearReset) {
                mStartedZooming = false;

                final float focusX = mPrevFocusX;
                final float focusY = mPrevFocusY;
                v = findDeepestChild(ZoomView.this, focusX, focusY);
                convertFromParentViewToChild(ZoomView.this, v, focusX, focusY, axis, false);
                v = convertPointFromChildView(v, axis[0], axis[1], axis);
                // Zooming-began is sent at the end of the first pinch, not when it starts.
                notifyZoomingBegan();
                stretchImageToSuper = true;
            }

            if (animateToZoom) {
                if (mZoom != null) {
                    mZoom.cancel();
                }

                if (!mZoomed) {
                    Log.error("Starting zoom while not zoomed.");
                    return;
                }

                // Warns listeners before animating back to min zoom, but only if zooming-began was
                // sent.
                if (nearReset && mHasNotifiedZoomingBegan) {
                    notifyZoomingWillEnd();
                }

                // A Zoom(1, 0, 0) is stored in mZoom but not posted. It makes the touch listener
                // bypass the scale detector and onFling wait until the runnable below replaces it
                // 16 ms later.
                if (stretchImageToSuper && v != null) {
                    mZoom = new Zoom(1.0f, 0, 0);
                    final View finalV = v;
                    final float finalTargetZoom = targetZoom;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to the view centre if this view cannot be reached under
                            // the stored root.
                            float x = mViewWidth / 2;
                            float y = mViewHeight / 2;
                            if (convertFromParentViewToChild(finalV, ZoomView.this,
                                    axis[0], axis[1], axis, false)) {
                                x = axis[0];
                                y = axis[1];
                            }

                            mZoom = new Zoom(finalTargetZoom, x, y);
                            compatPostOnAnimation(mZoom);
                        }
                    }, 16);
                } else {
                    // Without a new focus, the content point at the view centre stays centred
                    // while animating.
                    mZoom = new Zoom(targetZoom, mViewWidth / 2, mViewHeight / 2);
                    compatPostOnAnimation(mZoom);
                }
            } else {
                // Scale already within limits: apply the constrained transform and report the
                // zoom, with no animation.
                updateContentTransform();
                notifyZoomed();
            }
        }

    }

    /**
     * Maps an event from an auxiliary view's local coordinates to this view's unzoomed coordinates
     * as local × originalScale + originalX/Y. Example: x 10, scale 2, originalX 100 gives 120.
     * Unregistered views get the same event back; registered ones get a new single-pointer event.
     */
    public MotionEvent convertAuxiliaryViewEventCoordinatesToZoomView(
            View auxiliaryView, MotionEvent event) {
        final AuxiliaryView av = getAuxiliaryView(auxiliaryView);
        if (av == null) {
            return event;
        }

        float x = event.getX()
                * av.getOriginalScale()
                + av.getOriginalX();

        float y = event.getY()
                * av.getOriginalScale()
                + av.getOriginalY();

        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                event.getAction(), x, y, event.getMetaState());
    }

    /**
     * Pinch overshoot factors: with the default zoom limits of 1 and 3, a pinch may range from
     * 0.75 to 3.75.
     */
    private static final float SUPER_MIN_MULTIPLIER = 0.75f;
    private static final float SUPER_MAX_MULTIPLIER = 1.25f;

    private Context mContext;

    /**
     * Each entry is also a child of this view; the add and remove methods keep the list and the
     * children in step.
     */
    private ArrayList<AuxiliaryView> mAuxiliaryViews;

    private WeakReference<ZoomViewListener> mZoomViewListener;

    /**
     * Content rect in the zoomed view's local coordinates; constrainTranslation keeps this rect
     * covering, or centred in, the view.
     */
    private int mContentOriginX;
    private int mContentOriginY;
    private int mContentWidth;
    private int mContentHeight;
    private View mZoomedView;
    private boolean mNeedsZoomedViewLayout;

    /**
     * Chooses between the zoomed and unzoomed transform paths. Most notify methods ignore calls
     * while it is false.
     */
    private boolean mZoomed;
    /**
     * Set by notifyZoomingBegan and cleared by notifyZoomingEnded, so ended and will-end are sent
     * only after began.
     */
    private boolean mHasNotifiedZoomingBegan;
    /**
     * With pivot 0, a zoomed-view point at local x appears at mCurrentTranslateX + x ×
     * mCurrentScale. The translation may be out of bounds until it is clamped.
     */
    private float mCurrentScale = 1f;
    private float mCurrentTranslateX = 0f;
    private float mCurrentTranslateY = 0f;
    /**
     * Content point to centre at the next onLayout, requested by panContentPointToCenter.
     */
    private boolean mHasPendingTranslate;
    private float mPendingTranslateX = 0f;
    private float mPendingTranslateY = 0f;
    private State mState;
    private float mMinScale;
    private float mMaxScale;
    /**
     * Limits for a pinch in progress, derived from the min and max scales by the SUPER
     * multipliers.
     */
    private float mSuperMinScale;
    private float mSuperMaxScale;

    /**
     * The current animations. Each Fling and Zoom compares itself against these to detect that it
     * was replaced.
     */
    private Fling mFling;
    private Zoom mZoom;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    /**
     * Sizes taken from the measure specs in onMeasure, used as the viewport by all constraint
     * math.
     */
    private int mViewWidth;
    private int mViewHeight;
    private int mPrevViewWidth;
    private int mPrevViewHeight;
    /**
     * Incremented by resetZoom to invalidate a pinch in progress.
     */
    private int mZoomGeneration = 0;

    public ZoomView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    /**
     * Registers the wrapper and adds its view as a child. Its transform is applied on the next
     * updateContentTransform.
     */
    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        mAuxiliaryViews.add(auxiliaryView);
        addView(auxiliaryView.getView());
    }

    /**
     * Returns true when no listener is set, or when a weakly held listener has been collected.
     */
    public boolean canBeZoomed() {
        ZoomViewListener listener = getZoomViewListener();
        return listener == null || listener.canBeginZooming(ZoomView.this);
    }

    /**
     * Lets parents asking canScrollHorizontally know whether this view can still pan horizontally
     * in the given direction.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (mZoomedView == null || !mZoomed) {
            return false;
        }

        // While a zoom animation is running, always report as scrollable.
        if (mZoom != null) {
            return true;
        }

        // Screen x of the content's left edge. Example: scale 2, origin 50, translation -300 gives
        // -200. With content 800 wide (1600 scaled) and view 1000, both directions report true,
        // since 200+1000+1 < 1600.
        float translationX = mZoomedView.getTranslationX() + mContentOriginX * mCurrentScale;
        if (getCurrentContentWidth() < mViewWidth) {
            return false;
        }

        // Negative direction: false once the content's left edge is within 1 px of the view's left
        // edge.
        if (direction < 0 && translationX >= -1f) {
            return false;
        }

        // 1f is a one-pixel tolerance at the edge
        if (direction > 0 && Math.abs(translationX) + mViewWidth + 1f >= getCurrentContentWidth()) {
            return false;
        }

        return true;
    }

    public void debugPrintStuff() {
        Log.debug(this + " zoomedView " + mZoomedView + ", current scale " + mCurrentScale
                + ", current translate (" + mCurrentTranslateX + ", " + mCurrentTranslateY + ")");
    }

    /**
     * Linear search by view identity; returns null when the view is not registered.
     */
    public AuxiliaryView getAuxiliaryView(View view) {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            if (auxiliaryView.getView() == view) {
                return auxiliaryView;
            }
        }

        return null;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public int getContentOriginX() {
        return mContentOriginX;
    }

    public int getContentOriginY() {
        return mContentOriginY;
    }

    /**
     * Converts a point in this view to the zoomed view's local coordinates, using the constrained
     * translation that is actually applied. Example: scale 2, translation -200, screen x 300 gives
     * (300+200)/2 = 250.
     */
    public PointF getContentPoint(float screenX, float screenY) {
        if (!mZoomed) {
            // Unzoomed, screen and content coordinates are the same.
            return new PointF(screenX, screenY);
        }

        // While a centring request is pending the translation is not yet valid, so the input is
        // returned unchanged.
        if (mHasPendingTranslate) {
            Log.error("Pending translation not handled");
            return new PointF(screenX, screenY);
        }

        float translationX = constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX,
                mContentWidth, mViewWidth);
        float translationY = constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY,
                mContentHeight, mViewHeight);

        // Convert screen coordinates (x,y) to content-space coordinates.
        screenX = (screenX + -translationX) / mCurrentScale;
        screenY = (screenY + -translationY) / mCurrentScale;
        return new PointF(screenX, screenY);
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    /**
     * Content height at the current scale, in view pixels.
     */
    public float getCurrentContentHeight() {
        return mContentHeight * mCurrentScale;
    }

    public float getCurrentContentWidth() {
        return mContentWidth * mCurrentScale;
    }

    public float getCurrentScale() {
        return mCurrentScale;
    }

    public float getCurrentTranslateX() {
        return mCurrentTranslateX;
    }

    public float getCurrentTranslateY() {
        return mCurrentTranslateY;
    }

    public float getCurrentZoom() {
        return mCurrentScale;
    }

    public float getMaxZoom() {
        return mMaxScale;
    }

    public float getMinZoom() {
        return mMinScale;
    }

    public boolean isZoomed() {
        return mZoomed;
    }

    /**
     * Records the current size as the previous one before the new configuration is measured.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        savePreviousImageValues();
    }

    /**
     * Toggles zoom: at or below min it zooms to max, otherwise to min. With the defaults, scale 1
     * goes to 3 and scale 2 goes to 1. It works only when idle, with no fling or zoom running, and
     * when zooming is allowed.
     */
    public boolean onDoubleTap(MotionEvent e) {
        if (mState != State.NONE || mFling != null || mZoom != null || !canBeZoomed()) {
            return false;
        }

        float targetZoom = (mCurrentScale <= getMinZoom()) ? getMaxZoom() : getMinZoom();
        // Nothing to animate, for example when min and max are equal.
        if (mCurrentScale == targetZoom) {
            return false;
        }

        final float focusX = e.getX();
        final float focusY = e.getY();
        final float axis[] = new float[2];
        // The tap point is mapped through the deepest child and up to the root, as onScaleEnd
        // does, so it can be mapped back into this view after the delay.
        final View targetView = findDeepestChild(ZoomView.this, focusX, focusY);
        convertFromParentViewToChild(ZoomView.this, targetView, focusX, focusY, axis, false);

        final float finalFocusX = axis[0];
        final float finalFocusY = axis[1];
        final View finalTargetView = convertPointFromChildView(targetView, finalFocusX,
                finalFocusY, axis);

        // mZoomed is set before notifying, since notifyZoomingBegan ignores calls while unzoomed.
        if (targetZoom > getMinZoom()) {
            boolean started = !mZoomed;
            mZoomed = true;

            if (started) {
                notifyZoomingBegan();
            }
        } else if (targetZoom <= getMinZoom()) {
            notifyZoomingWillEnd();
        }

        // Reached when a zoom-out is requested while unzoomed, for example with a min zoom below
        // 1.
        if (!mZoomed) {
            Log.warn("Starting zoom while not zoomed.");
            return false;
        }

        if (mScaleDetector.isInProgress()) {
            Log.warn("Shouldn't start "
                    + "animating while being scaled by gesture.");
            return false;
        }

        // Placeholder that blocks pinches and flings until the delayed runnable stores the real
        // animation; it is not posted.
        mZoom = new Zoom(1f, 0, 0);

        // Start the zoom after a short delay, with the focus point mapped back into this view.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the mapping back fails, the tap point in the target child's local coordinates
                // is used as the focus.
                float finalX = finalFocusX;
                float finalY = finalFocusY;
                if (convertFromParentViewToChild(finalTargetView, ZoomView.this,
                        axis[0], axis[1], axis, false)) {
                    finalX = axis[0];
                    finalY = axis[1];
                }

                mZoom = new Zoom(targetZoom, finalX, finalY);
                compatPostOnAnimation(mZoom);
            }
        }, 16);

        // Consumes the double tap.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // intercept multi-touch gestures, and all touches while zoomed
        return ev.getPointerCount() > 1 || mZoomed;
    }

    /**
     * Applies a pending centring request and, if an animation runs, restarts it from the current
     * values against the new size.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mHasPendingTranslate) {
            mHasPendingTranslate = false;

            // Places the requested content point at the view centre. Example: view width 1000,
            // scale 2, content x 400 gives 500-800 = -300.
            mCurrentTranslateX = mViewWidth / 2f - mPendingTranslateX * mCurrentScale;
            mCurrentTranslateY =
                    mViewHeight / 2f - mPendingTranslateY * mCurrentScale;

            // During an animation the raw value is kept so updateTranslation restarts from it;
            // clamping is left to the animation's end.
            if (mState != State.ANIMATE_ZOOM) {
                fixTranslation();
            }

            updateContentTransform();
        }

        if (mZoom != null) {
            mZoom.updateTranslation();
        }
    }

    /**
     * Takes the spec sizes whatever their mode and applies the transform for the new viewport.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mViewWidth, mViewHeight);

        mNeedsZoomedViewLayout = false;
        updateContentTransform();
    }

    /**
     * Restores the values written by onSaveInstanceState under the same keys. Zoomed state is
     * inferred from a scale other than 1, and no listener callbacks are sent.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            mCurrentScale = bundle.getFloat("saveScale");
            mZoomed = mCurrentScale != 1f;
            mCurrentTranslateX = bundle.getFloat("translateX");
            mCurrentTranslateY = bundle.getFloat("translateY");
            mPrevViewHeight = bundle.getInt("viewHeight");
            mPrevViewWidth = bundle.getInt("viewWidth");
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Wraps the superclass state in a Bundle together with scale, translation and view size.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("saveScale", mCurrentScale);
        bundle.putFloat("translateX", mCurrentTranslateX);
        bundle.putFloat("translateY", mCurrentTranslateY);
        bundle.putInt("viewWidth", mViewWidth);
        bundle.putInt("viewHeight", mViewHeight);
        return bundle;
    }

    /**
     * Empty hooks for subclasses; onPan receives the constrained translation.
     */
    public void onPan(float x, float y) {}

    public void onPanEnded() {}

    public void onZoomed() {}

    public void onZoomingBegan() {}

    public void onZoomingEnded() {}

    public void onZoomingWillEnd() {}

    /**
     * Only takes effect while zoomed. The point is in the zoomed view's local coordinates and is
     * applied in onLayout after requestLayout; a later call replaces an earlier pending one.
     */
    public void panContentPointToCenter(float contentX, float contentY) {
        if (mZoomed) {
            mHasPendingTranslate = true;
            mPendingTranslateX = contentX;
            mPendingTranslateY = contentY;

            requestLayout();
        }
    }

    /**
     * Removes every registered view from the children, then empties the list.
     */
    public void removeAllAuxiliaryViews() {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            removeView(auxiliaryView.getView());
        }

        mAuxiliaryViews.clear();
    }

    /**
     * Removes both the child and its registration; unknown views are only logged.
     */
    public void removeAuxiliaryView(View view) {
        AuxiliaryView av = getAuxiliaryView(view);
        if (av == null) {
            Log.warn("Auxiliary view not found.");
            return;
        }

        removeView(view);
        mAuxiliaryViews.remove(av);
    }

    /**
     * Returns to the identity transform at once, without animation. It also cancels running
     * animations and bumps the generation so a pinch in progress stops scaling.
     */
    public void resetZoom() {
        mZoomGeneration++;

        // Captured before mZoomed is cleared, so zooming-ended is sent only if the view was
        // zoomed.
        boolean changed = isZoomed();
        if (mScaleDetector.isInProgress()) {
            Log.debug("resetZoom invoked while ScaleDetector already in progress, scale will be ignored");
        }
        mCurrentScale = 1f;
        mCurrentTranslateX = 0f;
        mCurrentTranslateY = 0f;
        mZoomed = false;
        mState = State.NONE;
        mHasPendingTranslate = false;
        if (mZoom != null) {
            mZoom.cancel();
            mZoom = null;
        }

        if (mFling != null) {
            mFling.cancel();
            mFling = null;
        }

        updateContentTransform();

        if (changed && mHasNotifiedZoomingBegan) {
            notifyZoomingEnded();
        }
    }

    /**
     * Touch handling depends on clickability: false removes the listener, which disables panning
     * and zooming entirely.
     */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        if (isClickable()) {
            setOnTouchListener(new ZoomViewOnTouchListener());
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Only stores the rect; it takes effect on the next transform update.
     */
    public void setContentRect(Rect contentRect) {
        mContentOriginX = contentRect.left;
        mContentOriginY = contentRect.top;
        mContentWidth = contentRect.width();
        mContentHeight = contentRect.height();

        mNeedsZoomedViewLayout = true;
    }

    /**
     * Also moves the pinch overshoot bound, for example max 4 gives 5.
     */
    public void setMaxZoom(float maxZoom) {
        mMaxScale = maxZoom;
        mSuperMaxScale = SUPER_MAX_MULTIPLIER * mMaxScale;
    }

    /**
     * Also moves the lower overshoot bound, for example min 0.8 gives 0.6.
     */
    public void setMinZoom(float minZoom) {
        mMinScale = minZoom;
        mSuperMinScale = SUPER_MIN_MULTIPLIER * mMinScale;
    }

    /**
     * Uses the middle of the content size as the focus.
     */
    public void setZoom(float scale) {
        setZoom(scale, mContentWidth / 2f, mContentHeight / 2f);
    }

    /**
     * Set zoom with a focus point based on content coordinates
     *
     * @param scale  The target zoom value
     * @param focusX X coordinate of focus in content coordinates
     * @param focusY Y coordinate of focus in content coordinates
     */
    public void setZoom(float scale, float focusX, float focusY) {
        // Inclusive range checks; out-of-range values throw instead of being clamped.
        if (scale < mMinScale || scale > mMaxScale) {
            throw new UnsupportedOperationException("Scale must be greater than mMinScale and " +
                    "less than mMaxScale");
        } else if (focusX < 0 ||
                focusX > mContentWidth ||
                focusY < 0 ||
                focusY > mContentHeight) {
            throw new UnsupportedOperationException("focusX and focusY must range in value between" +
                    " 0 and mContent(Width|Height)");
        }

        // Starting from the reset state makes scale / mCurrentScale equal to scale. A
        // zoomed-to-zoomed call therefore sends zooming-ended and then zooming-began again.
        resetZoom();

        boolean curr = mZoomed;
        if (scale != 1f) {
            mZoomed = true;
        }

        if (scale != 1f && !curr) {
            notifyZoomingBegan();
        }

        // With translation 0, this leaves the focus point fixed on screen. Example: scale 2, focus
        // 300 gives translation 300 × (1-2) = -300. For scale 1 scaleWithFocus refuses while
        // unzoomed and the reset state stays.
        scaleWithFocus(scale / mCurrentScale, focusX, focusY);
        mCurrentScale = scale;

        updateContentTransform();
    }

    /**
     * Null clears the listener; any other value is held only weakly.
     */
    public void setZoomViewListener(ZoomViewListener listener) {
        if (listener != null) {
            mZoomViewListener = new WeakReference<>(listener);
        } else {
            mZoomViewListener = null;
        }

    }

    /**
     * Throws unless the view is already a child; the transform is applied on the next update.
     */
    public void setZoomedView(View view) {
        if (indexOfChild(view) == -1) {
            throw new UnsupportedOperationException("ZoomedView must be a child view of ZoomView");
        }

        mZoomedView = view;
        mNeedsZoomedViewLayout = true;
    }

    @Override
    public String toString() {
        return "ZoomView{" +
                "mContentOriginX=" + mContentOriginX +
                ", mContentOriginY=" + mContentOriginY +
                ", mContentWidth=" + mContentWidth +
                ", mContentHeight=" + mContentHeight +
                ", mZoomedView=" + mZoomedView +
                ", mNeedsZoomedViewLayout=" + mNeedsZoomedViewLayout +
                ", mZoomed=" + mZoomed +
                ", mHasNotifiedZoomingBegan=" + mHasNotifiedZoomingBegan +
                ", mCurrentScale=" + mCurrentScale +
                ", mCurrentTranslateX=" + mCurrentTranslateX +
                ", mCurrentTranslateY=" + mCurrentTranslateY +
                ", mHasPendingTranslate=" + mHasPendingTranslate +
                ", mPendingTranslateX=" + mPendingTranslateX +
                ", mPendingTranslateY=" + mPendingTranslateY +
                ", mState=" + mState +
                ", mMinScale=" + mMinScale +
                ", mMaxScale=" + mMaxScale +
                ", mSuperMinScale=" + mSuperMinScale +
                ", mSuperMaxScale=" + mSuperMaxScale +
                ", mFling=" + mFling +
                ", mZoom=" + mZoom +
                ", mViewWidth=" + mViewWidth +
                ", mViewHeight=" + mViewHeight +
                ", mPrevViewWidth=" + mPrevViewWidth +
                ", mPrevViewHeight=" + mPrevViewHeight +
                '}';
    }

    /**
     * Public entry point; always applies the clamped translation.
     */
    public void updateContentTransform() {
        updateContentTransform(true);
    }

    /**
     * Unconstrained updates are used only by intermediate animation frames.
     */
    private void updateContentTransform(boolean constrain) {
        if (isZoomed()) {
            updateContentTransformForZoomedState(constrain);
            return;
        }

        updateContentTransformForUnzoomedState();
    }

    private void compatPostOnAnimation(Runnable runnable) {
        postOnAnimation(runnable);
    }

    /**
     * Returns the translation for the zoomed view so that the content rect stays in view. Content
     * larger than the view is clamped edge to edge; content that fits ignores the requested
     * translation and is placed by its centre.
     */
    private static float constrainTranslation(float scale, float translation, float
            contentOrigin, float contentSize, float viewSize) {
        float scaledContentSize = contentSize * scale;

        if (scaledContentSize <= viewSize) {
            // content smaller than view, so prevent content from being translated too far in either
            // direction
            float contentCenter = contentOrigin + contentSize / 2;
            float contentHalf = scaledContentSize / 2;
            float contentLeft = contentCenter - contentHalf;
            float contentRight = contentCenter + contentHalf;

            // Keeps the content centre at its unscaled screen position, then shifts it back inside
            // the view. Example: origin 0, width 1000, view 1000, scale 0.8: centre 500,
            // correction -(400-500) = 100, so the content spans 100..900.
            float correction = -(scale * contentCenter - contentCenter);
            if (viewSize - contentRight < 0) {
                correction += viewSize - contentRight;
            }

            if (contentLeft < 0) {
                correction -= contentLeft;
            }

            return correction;
        }

        // clamp so that the content edges stay within the view
        float newTranslation = translation + contentOrigin * scale;
        if (newTranslation > 0) {
            newTranslation = 0;
        }

        float minTranslation = viewSize - scaledContentSize;
        if (newTranslation < minTranslation) {
            newTranslation = minTranslation;
        }

        newTranslation += -contentOrigin * scale;
        return newTranslation;
    }

    /**
     * Walks from a view up to the hierarchy root, applying each view's matrix and then its
     * left/top minus scroll. It writes the point in root coordinates to out and returns the root,
     * which is the first view whose parent is not a View.
     */
    public static View convertPointFromChildView(View from, float fromX, float fromY,
            float[] out) {
        float x = fromX;
        float y = fromY;
        View v = from;
        while (true) {
            ViewParent p = v.getParent();
            if (p == null || !(p instanceof View)) {
                break;
            }

            Matrix m = v.getMatrix();
            float temp[] = new float[]{x, y};
            m.mapPoints(temp);

            x = temp[0] + v.getLeft() - v.getScrollX();
            y = temp[1] + v.getTop() - v.getScrollY();
            v = (View) p;
        }

        // Account for scrolling of the correct top level item
        x -= v.getScrollX();
        y -= v.getScrollY();
        out[0] = x;
        out[1] = y;
        return v;
    }

    /**
     * Maps a point from fromView down to toView, which must be a strict descendant. Otherwise it
     * logs and returns false. The path is collected bottom-up, then applied top-down: each level
     * subtracts left/top, adds scroll (skipped for the target when ignoreTargetScroll is set) and
     * applies the inverse matrix.
     */
    public static boolean convertFromParentViewToChild(View fromView, View toView, float fromX,
            float fromY, float[] out, boolean ignoreTargetScroll) {
        ArrayList<View> viewStack = new ArrayList<>();
        View v = toView;
        while (true) {
            viewStack.add(v);

            ViewParent p = v.getParent();
            if (p == null || !(p instanceof View)) {
                Log.error("Given treeRootView '" + fromView + "' not in view hierarchy '"
                        + viewStack + "'.");
                return false;
            }

            if (p == fromView) {
                break;
            }

            v = (View) p;
        }

        float x = fromX;
        float y = fromY;

        // Account for scrolling of the parent view.
        x += fromView.getScrollX();
        y += fromView.getScrollY();

        Matrix temp = new Matrix();
        // Example: one child at left 100 scaled by 2 with pivot 0: a point at 300 becomes 200,
        // then 100 after the inverse scale.
        for (int i = viewStack.size() - 1; i >= 0; i--) {
            v = viewStack.get(i);

            float scrollX = v.getScrollX();
            float scrollY = v.getScrollY();
            if (v == toView && ignoreTargetScroll) {
                scrollX = 0;
                scrollY = 0;
            }

            x = x - v.getLeft() + scrollX;
            y = y - v.getTop() + scrollY;

            Matrix m = v.getMatrix();
            if (!m.isIdentity()) {
                if (m.invert(temp)) {
                    float point[] = new float[]{x, y};
                    temp.mapPoints(point);
                    x = point[0];
                    y = point[1];
                } else {
                    // A matrix that cannot be inverted is skipped, and the point continues
                    // untransformed.
                    Log.error("Cannot invert matrix '" + m + "' for view '" + fromView + "'.");
                }
            }
        }

        out[0] = x;
        out[1] = y;
        return true;
    }

    /**
     * Hit test that descends into the topmost child containing the point and returns the deepest
     * view found. It returns the group itself when no child contains the point.
     */
    public static View findDeepestChild(ViewGroup parent, float x, float y) {
        Rect r = new Rect();
        float xy[] = new float[2];
        Matrix temp = new Matrix();
        return findDeepestChildRecursive(parent, x, y, r, xy, temp);
    }

    public static View findDeepestChildRecursive(ViewGroup parent, float x, float y, Rect r
            , float[] xy, Matrix temp) {
        // Account for scroll offset
        x += parent.getScrollX();
        y += parent.getScrollY();

        // Children are checked from last to first, so the one drawn on top wins.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);

            // Ignore views not visible.
            if (child.getVisibility() != VISIBLE && child.getAnimation() == null) {
                continue;
            }

            child.getHitRect(r);
            // The point is truncated to whole pixels for the hit rect test.
            if (r.contains((int) x, (int) y)) {
                if (child instanceof ViewGroup) {
                    // dig deeper
                    float pX = x - child.getLeft();
                    float pY = y - child.getTop();

                    // Account for any transform on the child.
                    Matrix m = child.getMatrix();
                    if (!m.isIdentity()) {
                        if (m.invert(temp)) {
                            xy[0] = pX;
                            xy[1] = pY;
                            temp.mapPoints(xy);
                            pX = xy[0];
                            pY = xy[1];
                        } else {
                            Log.error("Cannot invert matrix '" + m + "' for view '" + child + "'.");
                        }
                    }

                    return findDeepestChild((ViewGroup) child, pX, pY);
                }

                return child;
            }
        }

        return parent;
    }

    /**
     * Writes the clamped translation back into the stored state, or zero while unzoomed, so later
     * deltas start from a position in range.
     */
    private void fixTranslation() {
        if (mZoomed) {
            mCurrentTranslateX = constrainTranslation(mCurrentScale, mCurrentTranslateX,
                    mContentOriginX, mContentWidth, mViewWidth);
            mCurrentTranslateY = constrainTranslation(mCurrentScale, mCurrentTranslateY,
                    mContentOriginY, mContentHeight, mViewHeight);
        } else {
            // lock the view into place at 0,0
            mCurrentTranslateX = 0;
            mCurrentTranslateY = 0;
        }
    }

    /**
     * Null when no listener is set or the referent has been collected.
     */
    private ZoomViewListener getZoomViewListener() {
        if (mZoomViewListener == null) {
            return null;
        }

        return mZoomViewListener.get();
    }

    /**
     * Calls the onPan hook with constrained values first, then the listener.
     */
    private void notifyListenerOnPan() {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onPanWithConstrainedTranslation();

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onPan(ZoomView.this);
    }

    /**
     * Ignored while unzoomed; hook first, then listener with the current scale.
     */
    private void notifyZoomed() {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomed();

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onZoomed(ZoomView.this, getCurrentZoom());
    }

    /**
     * Sets the began flag even without a listener. Repeated calls send the event again.
     */
    private void notifyZoomingBegan() {
        Log.debug("notifyZoomingBegan, mHasNotifiedZoomingBegan: " + mHasNotifiedZoomingBegan);
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomingBegan();

        mHasNotifiedZoomingBegan = true;

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onZoomingBegan(ZoomView.this);
    }

    /**
     * Does not check mZoomed, since callers invoke it after unzooming; it clears the began flag.
     */
    private void notifyZoomingEnded() {
        Log.debug("notifyZoomingEnded, mHasNotifiedZoomingBegan: "
                + mHasNotifiedZoomingBegan);
        onZoomingEnded();

        mHasNotifiedZoomingBegan = false;

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onZoomingEnded(ZoomView.this);
    }

    /**
     * Ignored while unzoomed; hook first, then listener.
     */
    private void notifyZoomingWillEnd() {
        if (!mZoomed) {
            Log.debug("Not zoomed, ignoring.");
            return;
        }

        onZoomingWillEnd();

        ZoomViewListener listener = getZoomViewListener();
        if (listener == null) {
            return;
        }

        listener.onZoomingWillEnd(ZoomView.this);
    }

    /**
     * Hook-only pan report using the translation that is actually applied.
     */
    private void onPanWithConstrainedTranslation() {
        onPan(
                constrainTranslation(mCurrentScale, mCurrentTranslateX, mContentOriginX
                        , mContentWidth, mViewWidth),
                constrainTranslation(mCurrentScale, mCurrentTranslateY, mContentOriginY
                        , mContentHeight, mViewHeight));
    }

    private void savePreviousImageValues() {
        mPrevViewHeight = mViewHeight;
        mPrevViewWidth = mViewWidth;
    }

    /**
     * Multiplies the scale by a factor about a focus in this view's coordinates, keeping the
     * content under the focus fixed. Example: scale 2, translation -100, factor 1.5, focus 400
     * gives translation 1.5×(-500)+400 = -350 and scale 3.
     */
    private void scaleWithFocus(float scale, float focusX, float focusY) {
            if (!mZoomed) {
                Log.error("Changing mCurrentScale while not zoomed.");
                return;
            }

            float targetZoom = mCurrentScale * scale;
            // Steps that would leave the super bounds are dropped, not clamped. Example: super max
            // 3.75, scale 3.5 × 1.1 = 3.85 is rejected and the scale stays 3.5.
            if (targetZoom < mSuperMinScale || targetZoom > mSuperMaxScale) {
                return;
            }

            mCurrentScale = targetZoom;
            mCurrentTranslateX = scale * (mCurrentTranslateX - focusX) + focusX;
            mCurrentTranslateY = scale * (mCurrentTranslateY - focusY) + focusY;

    }

    private void setState(State state) {
        mState = state;
    }

    /**
     * Pivot 0 makes a local point x land at translateX + x × scale. A transform containing NaN is
     * rejected, leaving the previous one in place.
     */
    private void setViewTransform(View view, float scale, float scaleY
            , float translateX, float translateY) {
        if (Float.isNaN(scale) || Float.isNaN(scaleY) || Float.isNaN(translateX)
                || Float.isNaN(translateY)) {
            Log.error("Incoming transform contains NaN");
            return;
        }

        view.setPivotX(0f);
        view.setPivotY(0f);
        view.setScaleX(scale);
        view.setScaleY(scaleY);
        view.setTranslationX(translateX);
        view.setTranslationY(translateY);
    }

    private void sharedConstructing(Context context) {
        // Calls the superclass directly so the overridden setClickable does not install a
        // listener; the listener is set at the end instead.
        super.setClickable(true);
        this.mContext = context;

        mAuxiliaryViews = new ArrayList<>();

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Quick scale (double-tap-and-drag) is off, so double taps go only to onDoubleTap.
        mScaleDetector.setQuickScaleEnabled(false);

        mGestureDetector = new GestureDetector(context, new GestureListener());
        // Default zoom limits 1..3, with pinch overshoot limits 0.75..3.75.
        mMinScale = 1f;
        mMaxScale = 3f;
        mSuperMinScale = SUPER_MIN_MULTIPLIER * mMinScale;
        mSuperMaxScale = SUPER_MAX_MULTIPLIER * mMaxScale;
        setState(State.NONE);

        setOnTouchListener(new ZoomViewOnTouchListener());
    }


    /**
     * Zoomed view back at identity; auxiliary views keep their original scale at zero translation.
     */
    private void updateContentTransformForUnzoomedState() {
        setViewTransform(mZoomedView, 1f, 1f
                , 0f, 0f);
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            setViewTransform(auxiliaryView.getView(), auxiliaryView.getOriginalScale(),
                    auxiliaryView.getOriginalScale(), 0f, 0f);
        }
    }

    /**
     * The zoomed view gets the current scale and translation, clamped unless constrain is false.
     * Auxiliary views follow it scaled on top of their original scale.
     */
    private void updateContentTransformForZoomedState(boolean constrain) {
        float scale = mCurrentScale;
        float translateX = mCurrentTranslateX;
        float translateY = mCurrentTranslateY;

        if (constrain) {
            translateX = constrainTranslation(scale, translateX, mContentOriginX,
                    mContentWidth, mViewWidth);
            translateY = constrainTranslation(scale, translateY, mContentOriginY,
                    mContentHeight, mViewHeight);
        }

        setViewTransform(mZoomedView, scale, scale, translateX, translateY);
        // Transform the auxiliary views based on the zoomed view transform.
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            View view = auxiliaryView.getView();
            float aScale = auxiliaryView.getOriginalScale() * scale;
            float aScaleY = auxiliaryView.getOriginalScale() * scale;
            // Example: originalX 100, scale 2, zoom translation -50 gives 50. A view laid out at
            // originalX then lands at translation + originalX × scale, where the zoomed view's
            // point originalX appears.
            float aTranslateX = translateX + ((auxiliaryView.getOriginalX()
                    * (scale - 1))
                    );
            float aTranslateY = translateY + ((auxiliaryView.getOriginalY()
                    * (scale - 1))
                    );
            setViewTransform(view, aScale, aScaleY, aTranslateX, aTranslateY);
        }
    }

}
