package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

/**
 * Native ad layer that fills its area with one ARGB colour.
 */
@SuppressLint("ViewConstructor")
class NativeColorLayer extends View implements NativeContentLayer {
    public NativeColorLayer(Context context, int color) {
        super(context);
        setBackgroundColor(color);
    }

    @Override
    public void dispose() {
        // Only the background drawable is dropped; the view is not removed from its parent.
        setBackground(null);
    }
}
