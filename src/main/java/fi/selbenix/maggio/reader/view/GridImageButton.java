/*
 * Draws a button face as a translucent dark fill with a two-by-two grid of light squares centred
 * on it, sized from the shorter side of the view.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class GridImageButton extends AppCompatImageButton
{
    private final Paint mBackgroundColor = new Paint();
    private final Paint mSquareColor = new Paint();

    public GridImageButton(Context context)
    {
        super(context);
    }

    public GridImageButton(Context context,
        AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GridImageButton(Context context,
        AttributeSet attrs,
        int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * super.onDraw is not called, so the button's image drawable is not painted. The colours are
     * reset on each draw.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();

        mBackgroundColor.setColor(0x66000000);
        canvas.drawRect(0, 0, width, height, mBackgroundColor);

        int centerX = width / 2;
        int centerY = height / 2;
        // Each square is 17% and each gap 4% of the shorter side. For a 200x100 view the side is
        // 17 and the gap 4, so around centre 100,50 the top-left square spans 79,29 to 96,46.
        int squareSide = (int) (Math.min(width, height) * 0.17f);
        int squareGap = (int) (Math.min(width, height) * 0.04f);

        mSquareColor.setColor(0xAAEEEEEE);
        // The squares go top-left, top-right, bottom-left and bottom-right, with two gaps between
        // neighbours.
        canvas.drawRect(centerX - squareGap - squareSide, centerY - squareGap - squareSide, centerX - squareGap, centerY - squareGap, mSquareColor);
        canvas.drawRect(centerX + squareGap, centerY - squareGap - squareSide, centerX + squareGap + squareSide, centerY - squareGap, mSquareColor);
        canvas.drawRect(centerX - squareGap - squareSide, centerY + squareGap, centerX - squareGap, centerY + squareGap + squareSide, mSquareColor);
        canvas.drawRect(centerX + squareGap, centerY + squareGap, centerX + squareGap + squareSide, centerY + squareGap + squareSide, mSquareColor);
    }
}
