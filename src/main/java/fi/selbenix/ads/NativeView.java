/*
 * Builds a native ad view from a JSON list of layers, stacking color and image layers as full-size
 * children and keeping link layers as tap targets. Touches enter through onTouchEvent. An
 * intercept helper decides whether the scrolling parent may take the gesture, a scale detector
 * updates a shared zoom state, and a tap detector hands each tap to the first matching link, whose
 * URL goes to the listener. The zoom state (scale factor, focus and translation) is read by
 * layoutContentLayers to place each image layer, and the end of each pinch animates it back to
 * identity. dispose forwards to the content layers so they stop pending image loads.
 */
package fi.selbenix.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
class NativeView extends FrameLayout {

    /**
     * Listener class for clicks on the ad view.
     */
    public interface Listener {

        /**
         * Called when an ad link has been clicked.
         *
         * @param link ad link URL
         */
        void onLinkClicked(String link);
    }

    /**
     * Listener class for scale gestures in the ad view.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Focus where the current pinch began. onScale subtracts it from the live focus to get the
         * pan offset, and onScaleEnd clears it.
         */
        private float mInitialScaleFocusX;
        private float mInitialScaleFocusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous event, so it is multiplied into
            // the running factor and then clamped to [1, 5]. For example, 4.0 times 1.5 gives 6.0,
            // which is stored as 5.0.
            setScaleFactor(NativeView.this, getScaleFactor(NativeView.this) * detector.getScaleFactor());
            setScaleFactor(NativeView.this, Math.max(1.0f, Math.min(getScaleFactor(NativeView.this), 5.0f)));
            // Translation is the live focus minus the starting focus, so moving both fingers 30 px
            // right while pinching shifts the image layers 30 px right.
            setScaleTranslationX(NativeView.this, detector.getFocusX() - mInitialScaleFocusX);
            setScaleTranslationY(NativeView.this, detector.getFocusY() - mInitialScaleFocusY);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The focus is stored before the starting copy is taken, so both hold the same point.
            // layoutContentLayers scales around it.
            setScaleFocusX(NativeView.this, detector.getFocusX());
            setScaleFocusY(NativeView.this, detector.getFocusY());

            mInitialScaleFocusX = getScaleFocusX(NativeView.this);
            mInitialScaleFocusY = getScaleFocusY(NativeView.this);

            // The superclass returns true, which lets the detector go on to send onScale events.
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            mInitialScaleFocusX = 0.f;
            mInitialScaleFocusY = 0.f;

            // Animates the scale back to 1 and the translation back to 0 over 200 ms. The focus is
            // left unchanged, so the zoom-out shrinks toward the same point.
            PropertyValuesHolder scalePropertyHolder =
                PropertyValuesHolder.ofFloat("scaleFactor", getScaleFactor(NativeView.this), 1.f);
            PropertyValuesHolder translationXPropertyHolder = PropertyValuesHolder.ofFloat("translationX",
                getScaleTranslationX(NativeView.this), 0.f);
            PropertyValuesHolder translationYPropertyHolder = PropertyValuesHolder.ofFloat("translationY",
                getScaleTranslationY(NativeView.this), 0.f);
            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(scalePropertyHolder,
                translationXPropertyHolder, translationYPropertyHolder).setDuration(200);

            animator.setInterpolator(new DecelerateInterpolator());
            // Each frame writes the animated values into the view and repositions the image
            // layers, since storing the values alone does not move any layer.
            animator.addUpdateListener(valueAnimator -> {
                float scaleFactor = (float) valueAnimator.getAnimatedValue("scaleFactor");
                float translationX = (float) valueAnimator.getAnimatedValue("translationX");
                float translationY = (float) valueAnimator.getAnimatedValue("translationY");

                setScaleFactor(NativeView.this, scaleFactor);
                setScaleTranslationX(NativeView.this, translationX);
                setScaleTranslationY(NativeView.this, translationY);
                layoutLayersOf(NativeView.this, getWidth(), getHeight());
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled animation takes the end path, so the state is reset either way.
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sets all zoom state, focus included, to its identity values so the next
                    // pinch starts from an unscaled layout.
                    setScaleFactor(NativeView.this, 1.f);
                    setScaleFocusX(NativeView.this, 0.f);
                    setScaleFocusY(NativeView.this, 0.f);
                    setScaleTranslationX(NativeView.this, 0.f);
                    setScaleTranslationY(NativeView.this, 0.f);
                    layoutLayersOf(NativeView.this, getWidth(), getHeight());
                }
            });

            animator.start();
        }
    }

    /**
     * Listener class for tap gestures on the ad view.
     */
    public class TapListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            // Every callback here other than onSingleTapUp reports the event as unhandled and does
            // nothing.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // Do nothing.
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            // Do nothing.
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            int x, y;
            // Coordinates are truncated to whole pixels for the link hit test.
            x = (int) event.getX();
            y = (int) event.getY();

            processTapOf(NativeView.this, new Point(x, y));

            // performClick lets click listeners and accessibility services see the tap, since
            // onTouchEvent never calls it directly.
            performClick();
            return true;
        }
    }

    /**
     * Helper class for determining if the parent scrollable view should intercept motion events.
     */
    public static class InterceptListener {

        /**
         * Half of the scaled paging touch slop is the distance a single finger may drift before
         * the parent is allowed to take over.
         */
        private final int mTouchSlop;
        /**
         * Where the current single-finger touch went down. It is null when no touch is tracked or
         * after the finger has drifted too far.
         */
        private Point mInitialTouch;

        public InterceptListener(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            mTouchSlop = configuration.getScaledPagingTouchSlop();
        }

        /**
         * Returns true to keep the parent from intercepting and false to let it. onTouchEvent
         * passes the result straight to requestDisallowInterceptTouchEvent on every event.
         */
        public boolean shouldDisallowTouchIntercept(MotionEvent event) {
            // If there is more than one pointer, always disallow parent view from intercepting these motion event.
            if (event.getPointerCount() > 1) {
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch always starts blocked, so a tap or pinch can begin before the
                    // parent reacts.
                    mInitialTouch = new Point((int) event.getX(), (int) event.getY());
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Once tracking has stopped, later moves keep returning false and the parent
                    // may take the gesture.
                    if (mInitialTouch == null) {
                        return false;
                    }

                    int touchMovementX = Math.abs((int) event.getX() - mInitialTouch.x);
                    int touchMovementY = Math.abs((int) event.getY() - mInitialTouch.y);

                    // If the motion movement is not too large, keep disallowing parent view from intercepting motion
                    // events.
                    if (touchMovementX > mTouchSlop / 2 || touchMovementY > mTouchSlop / 2) {
                        // Example: with a slop of 24 px the limit is 12, so a drift of 13 px on
                        // either axis stops tracking. With no break, control falls into the
                        // up/cancel branch, which returns false.
                        mInitialTouch = null;
                    } else {
                        return true;
                    }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mInitialTouch = null;
                    return false;

                default:
                    // Any other action keeps the parent blocked.
                    return true;
            }
        }
    }

    // Private parameters for managing scaling/translation of this view.
    private float mScaleFactor = 1.f;
    /**
     * Focus point, in view pixels, around which image layers are scaled. It is 0 when no pinch is
     * active.
     */
    private float mScaleFocusX = 0.f;
    private float mScaleFocusY = 0.f;
    /**
     * Pan offset added to each image layer's position. It comes from finger movement during a
     * pinch and from the reset animation.
     */
    private float mScaleTranslationX = 0.f;
    private float mScaleTranslationY = 0.f;

    // Private ad related parameters such as links and content layers.
    private final List<NativeLinkLayer> mLinks = new ArrayList<>();
    /**
     * Link layers are kept only in mLinks and never added as views. Content layers are held in
     * config order, which is also their drawing order as children, later ones on top.
     */
    private final List<NativeContentLayer> mContentLayers = new ArrayList<>();

    // Detectors for scaling/tap events.
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetectorCompat mGestureDetector;
    private final InterceptListener mInterceptListener;
    /**
     * Receives the URL of a tapped link, at most once per tap.
     */
    private final Listener mListener;

    public NativeView(Context context, Ad ad, JSONObject config, Listener listener, Executor executor) {
        super(context);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetectorCompat(context, new TapListener());
        mInterceptListener = new InterceptListener(context);

        mListener = listener;
        // Layers are built during construction, so image loads begin as soon as the view exists.
        setupLayers(ad, config, executor);
    }

    /**
     * These static accessors give the inner listeners and the animator access to the zoom state.
     * They store values as given, without clamping; onScale clamps the factor itself.
     */
    public static float getScaleFactor(NativeView nativeView) {
        return nativeView.mScaleFactor;
    }

    public static float getScaleFocusX(NativeView nativeView) {
        return nativeView.mScaleFocusX;
    }

    public static float getScaleFocusY(NativeView nativeView) {
        return nativeView.mScaleFocusY;
    }

    public static float getScaleTranslationX(NativeView nativeView) {
        return nativeView.mScaleTranslationX;
    }

    public static float getScaleTranslationY(NativeView nativeView) {
        return nativeView.mScaleTranslationY;
    }

    public static void setScaleFactor(NativeView nativeView, float scaleFactor) {
        nativeView.mScaleFactor = scaleFactor;
    }

    public static void setScaleFocusX(NativeView nativeView, float scaleFocusX) {
        nativeView.mScaleFocusX = scaleFocusX;
    }

    public static void setScaleFocusY(NativeView nativeView, float scaleFocusY) {
        nativeView.mScaleFocusY = scaleFocusY;
    }

    public static void setScaleTranslationX(NativeView nativeView, float scaleTranslationX) {
        nativeView.mScaleTranslationX = scaleTranslationX;
    }

    public static void setScaleTranslationY(NativeView nativeView, float scaleTranslationY) {
        nativeView.mScaleTranslationY = scaleTranslationY;
    }

    /**
     * Lets the tap listener reach the private processTap.
     */
    public static void processTapOf(NativeView nativeView, Point point) {
        nativeView.processTap(point);
    }

    /**
     * Lets the animator listeners reposition image layers with the current zoom state.
     */
    public static void layoutLayersOf(NativeView nativeView, float width, float height) {
        nativeView.layoutContentLayers(width, height);
    }

    private void addColorLayer(JSONObject layerConfig) {
        try {
            // Color-layer params.
            JSONObject colorConfig = layerConfig.getJSONObject("color");
            double red = colorConfig.getDouble("red");
            // An out-of-range component is only logged, and the value is still used below.
            if (red < 0 || red > 1) {
                Log.error("Invalid red value: " + red);
            }
            double green = colorConfig.getDouble("green");
            if (green < 0 || green > 1) {
                Log.error("Invalid green value: " + green);
            }
            double blue = colorConfig.getDouble("blue");
            if (blue < 0 || blue > 1) {
                Log.error("Invalid blue value: " + blue);
            }
            double alpha = layerConfig.getDouble("opacity");
            if (alpha < 0 || alpha > 1) {
                Log.error("Invalid opacity value: " + alpha);
            }

            // Converting from [0,1] to [0x00, 0xFF].
            int colorA = ((int) (alpha * 255.0)) << 24;
            // Each value is scaled to 0..255, truncated and shifted into its ARGB byte. For
            // example, opacity 0.5 gives 127 (0x7F000000) and red 1.0 gives 0x00FF0000.
            int colorR = ((int) (red * 255.0)) << 16;
            int colorG = ((int) (green * 255.0)) << 8;
            int colorB = ((int) (blue * 255.0));

            // Generating color.
            int color = colorA + colorR + colorG + colorB;
            // Adding the parts equals or-ing them while each value is within [0, 1], since each
            // part then fills only its own byte.
            addContentLayer(new NativeColorLayer(getContext(), color));
        } catch (JSONException e) {
            // A missing key or a non-number skips this layer only, and setupLayers goes on with
            // the rest.
            Log.error(e);
        }
    }

    private void addContentLayer(NativeContentLayer contentLayer) {
        // Only View layers are added. Each is sized to fill this view and appended, so it draws
        // above the layers before it. Other layer types are dropped with a warning.
        if (contentLayer instanceof View) {
            View view = (View) contentLayer;
            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(view);
            mContentLayers.add(contentLayer);
        } else {
            Log.warn("Only view content layers are supported.");
        }
    }

    private void addImageLayer(JSONObject layerConfig, Ad ad, Executor executor) {
        try {
            // Parsing scale-type parameter with a fall-back default value order (1 = aspect-fill, 0 = aspect-fit).
            int scaleType = 1;
            // A missing or unknown scaleType keeps the default of 1, aspect-fill; only aspect-fit
            // selects 0.
            if (layerConfig.has("scaleType")) {
                String scaleTypeRead = layerConfig.getString("scaleType");
                if ("aspect-fit".equals(scaleTypeRead)) {
                    scaleType = 0;
                } else if (!"aspect-fill".equals(scaleTypeRead)) {
                    Log.warn("Native image ad layer scale-type not supported - " + scaleTypeRead + ", using " +
                        "aspect-fill");
                }
            } else {
                Log.warn("Native image ad layer scale-type not found, using aspect-fill");
            }

            // Reading image path/name.
            String fileName = layerConfig.getString("image");
            // The image name is resolved against the ad's own directory. Whether the file exists
            // is only checked later, inside the image layer.
            File fullFileName = new File(ad.getDir(), fileName);
            String fullFileNameAbsolute = fullFileName.getAbsolutePath();

            // Required orientation: 0 = none, 1 = portrait, 2 = landscape.
            int requiredOrientation = 0;
            // A missing key leaves 0, so the layer is always visible. An unknown value also falls
            // back to 0.
            if (layerConfig.has("requiredOrientation")) {
                String orientation = layerConfig.getString("requiredOrientation");
                if ("landscape".equals(orientation)) {
                    requiredOrientation = 2;
                } else if ("portrait".equals(orientation)) {
                    requiredOrientation = 1;
                } else {
                    Log.warn("Unsupported required orientation type - " + orientation + ", using none as default");
                }
            }

            // Creating an image layer with the parameters also forcing it to fill its container.
            addContentLayer(
                new NativeImageLayer(getContext(), fullFileNameAbsolute, scaleType, requiredOrientation, executor));
        } catch (JSONException e) {
            // Any JSON error, such as a missing image key, drops this layer only.
            Log.error("Bad native image layer config, ignoring layer.");
        }
    }

    private void addLinkLayer(JSONObject layerConfig) {
        try {
            // The url key is required; without it this link is skipped.
            String link = layerConfig.getString("url");
            mLinks.add(new NativeLinkLayer(link));
        } catch (JSONException e) {
            Log.error("Bad native link layer config, ignoring layer.");
        }
    }

    /**
     * Only image layers are moved, and color layers keep the full-size placement from FrameLayout.
     * Each image is scaled around the focus and shifted by the translation. Example: focus x 100,
     * factor 2, translation 0 and width 400 give left -100 and right 700, so the point at x 100
     * stays at 100.
     */
    private void layoutContentLayers(float viewWidth, float viewHeight) {
        for (NativeContentLayer layer : mContentLayers) {
            if (layer instanceof NativeImageLayer) {
                NativeImageLayer imageLayer = (NativeImageLayer) layer;
                int left = (int) (-mScaleFocusX * (mScaleFactor - 1.f)) + (int) mScaleTranslationX;
                int top = (int) (-mScaleFocusY * (mScaleFactor - 1.f)) + (int) mScaleTranslationY;
                int right = left + (int) (viewWidth * mScaleFactor);
                int bottom = top + (int) (viewHeight * mScaleFactor);
                imageLayer.layout(left, top, right, bottom);
            }
        }
    }

    private void openURL(String url) {
        // Links are opened only through the listener; this view starts nothing itself.
        mListener.onLinkClicked(url);
    }

    private void processTap(Point point) {
        // Links are checked in config order and the first that contains the point wins, so
        // overlapping links never both fire.
        for (NativeLinkLayer layer : mLinks) {
            if (layer.pointIntersects(point)) {
                openURL(layer.getURL());
                break;
            }
        }
    }

    // Set up each ad layer as described in the config.
    private void setupLayers(Ad ad, JSONObject adConfig, Executor executor) {
        try {
            // A missing layers array, or a layer without a string type, ends parsing at that
            // point. Layers added before it stay.
            JSONArray array = adConfig.getJSONArray("layers");

            for (int layerIndex = 0; layerIndex < array.length(); layerIndex++) {
                JSONObject layerParams = array.getJSONObject(layerIndex);
                String layerType = layerParams.getString("type");
                switch (layerType) {
                    case "link":
                        addLinkLayer(layerParams);
                        break;
                    case "image":
                        addImageLayer(layerParams, ad, executor);
                        break;
                    case "color":
                        addColorLayer(layerParams);
                        break;
                    default:
                        Log.warn("Native ad layer type not supported - " + layerType);
                        break;
                }
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config");
        }

        // Layout is requested even when parsing failed, so whatever layers were added still get
        // placed.
        requestLayout();
    }

    public void dispose() {
        // Only content layers are disposed; link layers are not touched.
        for (NativeContentLayer layer : mContentLayers) {
            layer.dispose();
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // The superclass first lays every child out at full size. Image layers are then moved to
        // match the current zoom.
        super.onLayout(changed, l, t, r, b);
        // Uses the view's own width and height, derived from its edges in the parent.
        layoutContentLayers(r - l, b - t);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event, the first down included, updates whether the parent may intercept, so a
        // scrolling parent can still take a single-finger drag that goes past the slop.
        getParent().requestDisallowInterceptTouchEvent(mInterceptListener.shouldDisallowTouchIntercept(event));

        // Awareness of multi-touch events.
        mScaleDetector.onTouchEvent(event);

        if (mScaleDetector.isInProgress()) {
            // Lay out the layers immediately with the current scale/translation.
            layoutContentLayers(getWidth(), getHeight());
        }

        // Awareness of tap events.
        mGestureDetector.onTouchEvent(event);
        // Always consuming the event keeps the rest of the gesture coming to this view, which both
        // detectors need.
        return true;
    }
}
