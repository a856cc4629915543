/*
 * Loads a page image from disk as a reduced-size bitmap. getBitmap joins the issue's base
 * directory with the page's file reference, decodes that file at half resolution in RGB_565, and
 * returns null when the file is missing or cannot be decoded. getScaledSize hands back the base
 * size unchanged.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PageBitmapProvider implements BitmapProvider
{
    private final PageOrientation mPageOrientation;

    public PageBitmapProvider(PageOrientation pageOrientation)
    {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap()
    {
        // The full path is the absolute issue base path, the platform separator, and then the
        // page's relative file path.
        String basePath = mPageOrientation.getPage().getIssue().getIssueBasePath().getAbsolutePath();
        String imageRef = mPageOrientation.getPageFileReference().getFilePath();
        String imagePath = basePath + File.separator + imageRef;

        Bitmap result = null;

        Log.info("Getting bitmap for '" + imagePath + "'.");

        InputStream inputStream = null;
        FileInputStream fileInputStream = null;

        try
        {
            fileInputStream = new FileInputStream(imagePath);
            inputStream = new BufferedInputStream(fileInputStream);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, so a 2000x3000 image decodes to about
            // 1000x1500, a quarter of the pixels. RGB_565 uses 2 bytes per pixel and drops alpha.
            // decodeStream returns null for data it cannot decode.
            options.inSampleSize = 2;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            result = BitmapFactory.decodeStream(inputStream, null, options);
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            Log.error(fileNotFoundException);
        }
        finally
        {
            try
            {
                if (inputStream != null)
                {
                    // Closing the buffered stream also closes the file stream beneath it, so the
                    // second close then has no effect.
                    inputStream.close();
                }

                if (fileInputStream != null)
                {
                    fileInputStream.close();
                }
            }
            catch (IOException ioException)
            {
                Log.error(ioException);
            }
        }

        return result;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size baseSize)
    {
        return baseSize;
    }
}
