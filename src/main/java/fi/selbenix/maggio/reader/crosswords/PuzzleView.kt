/*
 * Draws the crossword grid from a PuzzleViewModel and turns touches and typing into listener
 * callbacks. A tap is matched to a box rectangle and reported as boxTapped, then the soft keyboard
 * is raised on a hidden one-pixel text field. Typed characters pass through PuzzleViewTextWatcher
 * and are reported as charChanged for the focused box. update takes a new model, syncs the field's
 * text with the focused box and redraws.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility", "ViewConstructor")
class PuzzleView(context: Context, private var viewModel: PuzzleViewModel) : ViewGroup(context) {

    var isFlashing = false
    /**
     * Held weakly, so the view does not keep the listener alive; the caller must keep its own
     * reference or callbacks stop.
     */
    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
    private val paint: Paint = Paint()
    private val textBoxBounds = Rect()
    private val typeFace: Typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(Typeface.DEFAULT, 500, false)
    } else {
        Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    private val editText: PuzzleBoxTextView
    private val textWatcher: PuzzleViewTextWatcher

    init {
        setBackgroundColor(viewModel.backgroundColor)

        editText = PuzzleBoxTextView(context, object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
            override fun goBack() {
                puzzleViewListener?.get()?.goBack()
            }

            override fun switchOrientation() {
                puzzleViewListener?.get()?.switchOrientation()
            }

        }).also {
            it.background = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }

            // LengthFilter(2) lets the field hold the existing character plus one typed character,
            // and the text watcher keeps only the newest: "A" then B gives "AB", trimmed to "B".
            it.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(2), AlphaNumericInputFilter())
            it.setTextColor(Color.BLACK)
            it.isFocusable = true
            it.setPadding(0, 0, 0, 0)
        }

        // With no focused box, the change is dropped.
        textWatcher = PuzzleViewTextWatcher(editText) { newText ->
            this@PuzzleView.viewModel.activeBoxView?.id?.let { uniqueBoxId ->
                puzzleViewListener?.get()?.charChanged(uniqueBoxId, newText)
            }
        }

        editText.addTextChangedListener(textWatcher)

        addView(editText)

        // Box rectangles are in the parent's coordinates, so the touch point is shifted by this
        // view's left and top: with left 100, a tap at x 30 tests x 130. Only the first matching
        // box is handled, and returning true consumes every event so ACTION_UP arrives.
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                for (boxViewModel in this@PuzzleView.viewModel.boxViewModels.values) {
                    if (boxViewModel.rect.contains((event.x + left).toInt(), (event.y + top).toInt())) {
                        puzzleViewListener?.get()?.apply {
                            boxTapped(boxViewModel.id)
                        }
                        showKeyboard()

                        break
                    }
                }
            }

            true
        }
    }

    @Suppress("DEPRECATION")
    private fun showKeyboard() {
        editText.requestFocus()
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    fun flash() {
        isFlashing = true

        // After 300ms, fade the view in and back out once
        AndroidVersionUtils.currentLooperHandler().postDelayed({
            val blink = AlphaAnimation(0f, 1f)
            blink.duration = 300
            blink.repeatMode = AlphaAnimation.REVERSE
            blink.repeatCount = 1
            blink.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    // Clearing the flag and redrawing restores each box's own color after the fade
                    // has run in and back out.
                    isFlashing = false
                    invalidate()
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
            startAnimation(blink)
        }, 300)
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Each box is filled after shifting its rectangle from parent to view coordinates. While
        // flashing, every box gets the same color. The character is then drawn in black at 70% of
        // the box height.
        for (boxViewModel in viewModel.boxViewModels.values) {
            if (isFlashing) {
                paint.color = 0x80FFFF00.toInt()
            } else {
                paint.color = boxViewModel.backgroundColor
            }
            val rect = boxViewModel.rect

            val left = (rect.left - this.left).toFloat()
            val top = (rect.top - this.top).toFloat()
            val right = (rect.right - this.left).toFloat()
            val bottom = (rect.bottom - this.top).toFloat()

            canvas.drawRect(left, top, right, bottom, paint)

            val width = rect.right - rect.left
            val height = rect.bottom - rect.top

            paint.color = Color.BLACK
            paint.textSize = height * 0.7f
            paint.typeface = typeFace

            paint.getTextBounds(boxViewModel.char, 0, boxViewModel.char.length, textBoxBounds)
            val boxCharWidth = textBoxBounds.width()
            val boxCharHeight = textBoxBounds.height()

            // Centers the glyph using its measured bounds: in a 40-pixel box with a 20-pixel
            // glyph, dy is 10 and the baseline sits 30 pixels below the box top.
            val dx = (width - boxCharWidth) / 2.0
            val dy = (height - boxCharHeight) / 2.0

            canvas.drawText(
                boxViewModel.char,
                (rect.left - this.left + dx).toFloat(),
                (rect.top - this.top + height - dy).toFloat(),
                paint
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The text field only collects keyboard input, so it gets a one-pixel frame in the corner.
        editText.layout(0, 0, 1, 1)
    }

    fun setListener(listener: PuzzleViewListener) {
        this.puzzleViewListener = WeakReference(listener)
    }

    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel

        // Detaching the watcher keeps this setText from echoing back as charChanged. Moving the
        // cursor to the end makes the next keystroke append, and the watcher then trims to that
        // keystroke.
        viewModel.activeBoxView?.let { boxViewModel ->
            editText.removeTextChangedListener(textWatcher)
            editText.setText(boxViewModel.char)
            editText.addTextChangedListener(textWatcher)
            showKeyboard()
            editText.setSelection(editText.text.toString().length)
        }

        invalidate()
    }
}
