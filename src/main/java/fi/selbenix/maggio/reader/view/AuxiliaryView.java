package fi.selbenix.maggio.reader.view;

import android.view.View;

/**
 * A view that a {@link ZoomView} shows on top of its zoomed view and transforms along with it.
 * The original scale and position place the view over the unzoomed content; the zoom view
 * multiplies them by its current zoom.
 */
public class AuxiliaryView {
    private final View mView;
    /**
     * Until they are set, the scale is 1 and the position is 0,0. The position is always set as a
     * pair through setOriginalPosition.
     */
    private float mOriginalScale = 1.0f;
    private int mOriginalX;
    private int mOriginalY;

    public AuxiliaryView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public float getOriginalScale() {
        return mOriginalScale;
    }

    public void setOriginalScale(float originalScale) {
        mOriginalScale = originalScale;
    }

    public int getOriginalX() {
        return mOriginalX;
    }

    public int getOriginalY() {
        return mOriginalY;
    }

    public void setOriginalPosition(int x, int y) {
        mOriginalX = x;
        mOriginalY = y;
    }
}
