/*
 * Stamps a text label onto a bitmap for debugging, and logs a drawing failure instead of throwing
 * it.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import fi.selbenix.common.Log;

public class DebugUtils
{
    private DebugUtils()
    {
    }

    @SuppressWarnings("unused")
    public static void writeBitmap(Bitmap bitmap, String text)
    {
        try
        {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            paint.setTextSize(100);
            // The text starts at the centre point, which is also its baseline, so it runs right
            // and up from there. An immutable bitmap makes new Canvas throw, and that exception is
            // logged.
            canvas.drawText(text, bitmap.getWidth() / 2, bitmap.getHeight() / 2, paint);
        }
        catch (Exception ex)
        {
            Log.error("write bitmap failed: " + ex);
        }
    }
}
