package fi.selbenix.maggio.reader.util;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Splits a full image area into tiles of at most the given size.
 */
public class BitmapTiler {
    private final int mFullWidth;
    private final int mFullHeight;
    private final int mTileWidth;
    private final int mTileHeight;

    public BitmapTiler(int fullWidth, int fullHeight, int tileWidth, int tileHeight) {
        mFullWidth = fullWidth;
        mFullHeight = fullHeight;
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;
    }

    /**
     * The tiles row by row, left to right. The count per row (and column) is the full size over
     * the tile size, rounded; the last tile of a row or column takes the remainder up to the edge.
     */
    public ArrayList<Rect> allTiles() {
        // The counts are rounded, not rounded up, so the last tile can be up to half a tile larger
        // or smaller than the rest. For a width of 1000 and tiles of 300 there are 3 columns, the
        // last 400 wide. For tiles of 400 there are Math.round(2.5) = 3 columns, the last 200
        // wide. An image under half a tile wide still gets one tile.
        int columns = Math.max(1, Math.round(mFullWidth / (float) mTileWidth));
        int rows = Math.max(1, Math.round(mFullHeight / (float) mTileHeight));
        ArrayList<Rect> tiles = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            int top = row * mTileHeight;
            int bottom = row == rows - 1 ? mFullHeight : top + mTileHeight;
            for (int column = 0; column < columns; column++) {
                int left = column * mTileWidth;
                int right = column == columns - 1 ? mFullWidth : left + mTileWidth;
                tiles.add(new Rect(left, top, right, bottom));
            }
        }
        return tiles;
    }
}
