/*
 * Extension functions that set or clear a single-color tint on a TextView's compound drawables or
 * an ImageView's image; passing null removes any tint instead of applying one.
 */
package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import androidx.core.widget.TextViewCompat

fun TextView.setDrawableTintColorFromInt(color: Int?) {
    if (color != null) {
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color))
    } else {
        TextViewCompat.setCompoundDrawableTintList(this, null)
    }
}

fun ImageView.setTintColorFromInt(color: Int?) {
    if (color != null) {
        imageTintList = ColorStateList.valueOf(color)
    } else {
        imageTintList = null;
    }
}

/**
 * The id is a color resource, resolved against the view's own context with ContextCompat.getColor
 * before being wrapped as a tint.
 */
fun ImageView.setTintColorFromResource(id: Int?) {
    if (id != null) {
        imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, id).toInt())
    } else {
        imageTintList = null;
    }
}
