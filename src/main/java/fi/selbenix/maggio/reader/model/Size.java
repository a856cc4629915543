/*
 * Holds a float width and height and supplies the sizing math the reader's layout code uses:
 * aspect-preserving fitting, uniform scaling, conversion to int sizes, and JSON round-tripping
 * through the BaseModel key hooks. copy, scale and scaleToFitInSize return new instances and leave
 * the receiver unchanged, but the public fields can be changed directly by callers.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Size extends BaseModel {
    public float width = 0f;
    public float height = 0f;

    public Size() {
    }

    /**
     * With acceptIfSmaller true, reports whether a and b differ by at most tol; with false,
     * whether they differ by more than tol. For example, (999, 1000, 1, true) gives true because
     * the difference of 1 is within the tolerance.
     */
    public static boolean doubleCompare(double a, double b, double tol, boolean acceptIfSmaller) {
        double diff = Math.abs(a - b);
        return (acceptIfSmaller) ? (diff <= tol) : (diff > tol);
    }

    public static Size sizeFromRect(Rect r) {
        return new Size(r.width(), r.height());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new Size(this.width, this.height);
    }

    public Size copy() {
        return new Size(this.width, this.height);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size s = (Size) o;
        return s.width == width && s.height == height;
    }

    public boolean equals(int w, int h) {
        return width == w && height == h;
    }

    public IntSize getIntSize() {
        return new IntSize((int) width, (int) height);
    }

    @Override
    public int hashCode() {
        // Truncates both dimensions to int and ORs them, so sizes that are equal under equals
        // always produce the same hash.
        return (int) width | (int) height;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("width", this.width);
        json.put("height", this.height);
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredKeys = super.requiredJSONKeys();
        requiredKeys.add("width");
        requiredKeys.add("height");
        return requiredKeys;
    }

    public Size scale(float s) {
        return new Size(width * s, height * s);
    }

    public Size scaleToFitInSize(Size destSize) {
        return scaleToFitInSize(destSize.width, destSize.height);
    }

    @Override
    public String toString() {
        return "{ " + this.width + ", " + this.height + " }";
    }

    /**
     * Fits this size inside the destination and keeps its aspect ratio. The axis with the smaller
     * scale factor is pinned to the destination, and the other axis is scaled, rounded to a whole
     * number and capped at the destination. For example, 1000x500 into 400x400 gives scaleX 0.4 <
     * scaleY 0.8, so the width is 400 and the height is round(0.4*500) = 200.
     */
    public Size scaleToFitInSize(double destWidth, double destHeight) {
        double scaleX = destWidth / width;
        double scaleY = destHeight / height;
        double scale = Math.min(scaleX, scaleY);
        Size newSize = new Size();

        if (scaleX < scaleY) {
            newSize.width = (float) destWidth;
            newSize.height = (int) Math.min(Math.round(scale * height), destHeight);
        } else {
            newSize.width = (int) Math.min(Math.round(scale * width), destWidth);
            newSize.height = (float) destHeight;
        }

        double newAspectRatio = (double) newSize.height / newSize.width;
        double destAspectRatio = destHeight / destWidth;
        double originalAspectRatio = (double) height / width;
        double destAspectRatioDelta = Math.abs(destAspectRatio - originalAspectRatio);
        double newAspectRatioDelta = Math.abs(newAspectRatio - originalAspectRatio);

        // If rounding leaves the result within 1 unit of the destination on both axes, and the
        // destination's aspect ratio is closer to the original than the rounded result's, the
        // exact destination size is returned instead.
        if (doubleCompare(newSize.height, destHeight, 1, true) &&
                doubleCompare(newSize.width, destWidth, 1, true) &&
                (destAspectRatioDelta < newAspectRatioDelta)) {
            return new Size((float) destWidth, (float) destHeight);
        } else {
            return newSize;
        }
    }

    public Size(Size size) {
        width = size.width;
        height = size.height;
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        this.width = json.getInt("width");
        this.height = json.getInt("height");
    }

}
