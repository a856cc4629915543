/*
 * Overlays bitmap tiles on the view's base image. Each tile's rectangle is in full-image
 * coordinates, and onDraw scales it by the view size over the size given to setFullSize. A tile is
 * drawn only if its scaled rectangle meets the visible rectangle, which callers set in view
 * pixels. setFullSize must have been given a nonzero size before tiles are drawn.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import fi.selbenix.common.Log;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

/**
 * An ImageView capable of drawing "tiles" of bitmaps. 'Tiles' are created by specifying a
 * bitmap and an associated rectangle which represents the position and size of the tile within
 * the coordinate space of the image being viewed (which is assumed to have dimensions specified
 * by setFullSize()).
 *
 * Furthermore, tiles are only drawn when they are within the portion of the image currently visible
 * within the TilingImageView.
 */
public class TilingImageView extends AppCompatImageView
{
    /**
     * Reused for every tile in onDraw so that drawing allocates nothing; each sourceToViewRect
     * call overwrites it.
     */
    private final Rect mReusableRect = new Rect();
    private int mFullSizeHeight;
    private int mFullSizeWidth;
    private Paint mPaint;
    private Rect mViewRect = new Rect();
    private ArrayList<Tile> mTiles;
    /**
     * addTile turns tiles back on, even after setTilesEnabled(false).
     */
    private boolean mTilesEnabled = true; // enabled by default
    /**
     * Holds all zeros until setVisibleRect is called, so any tile whose scaled left or top is not
     * negative fails the intersection test and is skipped.
     */
    private final Rect mVisibleRect = new Rect();

    public TilingImageView(Context context)
    {
        super(context);

        init();
    }

    public TilingImageView(Context context,
        AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public TilingImageView(Context context,
        AttributeSet attrs,
        int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    private void init()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Keeps the system's force-dark mode from recolouring this view on Android 10 and
            // later.
            setForceDarkAllowed(false);
        }

        mPaint = new Paint();
        // Filtering smooths tiles that are scaled to a size different from their bitmap.
        mPaint.setFilterBitmap(true);
    }

    private Rect sourceToViewRect(Rect source,
        Rect reuse)
    {
        // With a 2000x1000 full size and a 1000x500 view, both scales are 0.5, so source
        // 400,200,800,600 maps to 200,100,400,300. The int casts truncate fractions.
        float scaleX = getWidth() / (float) mFullSizeWidth;
        float scaleY = getHeight() / (float) mFullSizeHeight;

        int left = source.left;
        int top = source.top;
        int right = source.right;
        int bottom = source.bottom;

        reuse.left = (int) (left * scaleX);
        reuse.top = (int) (top * scaleY);
        reuse.bottom = (int) (bottom * scaleY);
        reuse.right = (int) (right * scaleX);

        return reuse;
    }

    public void addTile(Rect tileRect,
        Bitmap tileBitmap)
    {
        Log.debug("adding tile, rect: " + tileRect);

        mTilesEnabled = true;

        if (mTiles == null)
        {
            mTiles = new ArrayList<Tile>();
        }

        // The null marker selects the public constructor. The rect is stored by reference, so
        // later changes to the caller's Rect move the tile.
        Tile tile = new Tile(null);
        Tile.setBitmap(tile, tileBitmap);
        Tile.setRect(tile, tileRect);
        mTiles.add(tile);
    }

    public void clearTiles(boolean invalidate)
    {
        // Invalidates only when tiles were actually removed and the caller asks for it.
        if ((mTiles != null) && (!mTiles.isEmpty()))
        {
            mTiles.clear();

            if (invalidate)
            {
                this.invalidate();
            }
        }
    }

    public boolean isTilesEnabled()
    {
        return mTilesEnabled;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The base image is drawn first so that the tiles cover it.
        super.onDraw(canvas);

        if (mTilesEnabled)
        {
            if ((mTiles != null) && (!mTiles.isEmpty()))
            {
                int count = 0;

                for (Tile tile : mTiles)
                {
                    Rect target = sourceToViewRect(Tile.getRect(tile), mReusableRect);

                    if (target.intersects(mVisibleRect.left, mVisibleRect.top, mVisibleRect.right, mVisibleRect.bottom))
                    {
                        // A null source rect draws the whole bitmap stretched into the target.
                        canvas.drawBitmap(Tile.getBitmap(tile), null, target, mPaint);
                        count++;
                    }
                }

                // Checking verbose first avoids building the message when it would not be logged.
                if (Log.isVerbose())
                {
                    Log.verbose("visible tile count: " + count);
                }
            }
        }
    }

    /**
     * Does not invalidate; the new scale takes effect on the next draw.
     */
    public void setFullSize(int width,
        int height)
    {
        mFullSizeWidth = width;
        mFullSizeHeight = height;
    }

    public void setTilesEnabled(boolean tilesEnabled)
    {
        if (tilesEnabled != mTilesEnabled)
        {
            mTilesEnabled = tilesEnabled;
            invalidate();
        }
    }

    public void setVisibleRect(int left, int top, int right, int bottom)
    {
        mVisibleRect.left = left;
        mVisibleRect.top = top;
        mVisibleRect.right = right;
        mVisibleRect.bottom = bottom;

        invalidate();
    }

    public static class Tile
    {
        private Bitmap bitmap;
        private Rect rect;

        /**
         * The marker argument is ignored, so null is enough.
         */
        public Tile(TileConstructorMarker marker)
        {
            this();
        }

        public static Bitmap getBitmap(Tile tile)
        {
            return tile.bitmap;
        }

        public static Rect getRect(Tile tile)
        {
            return tile.rect;
        }

        public static void setBitmap(Tile tile, Bitmap bitmap)
        {
            tile.bitmap = bitmap;
        }

        public static void setRect(Tile tile, Rect rect)
        {
            tile.rect = rect;
        }

        private Tile()
        {
        }
    }
}
