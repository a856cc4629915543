/*
 * Builds and converts 32-bit ARGB colour ints. It parses six-digit hex strings, packs colours from
 * 0–1 components, swaps red and blue, and computes a weighted brightness.
 */
package fi.selbenix.common.utils;

import fi.selbenix.common.Log;

public class ColorUtils {
    public static int colorFromRGBHexString(String hex) {
        // Input of the wrong length or with non-hex characters returns 0 instead of throwing.
        if (hex.length() != 6) {
            Log.warn("Hex string is not 6 characters.");
            return 0;
        }
        int argb;
        try {
            argb = Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            Log.warn(e);
            return 0;
        }
        argb |= 0xFF000000; // Add alpha
        return argb;
    }

    public static int argb2abgr(int argb) {
        // Swaps red and blue and keeps alpha and green, so 0xFF112233 becomes 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
    }

    public static int colorFromRGBA(double red, double green, double blue, double alpha) {
        // Components are expected from 0 to 1; the cast truncates, so 0.5 gives 127.
        int r = (int) (red * 255);
        int g = (int) (green * 255);
        int b = (int) (blue * 255);
        int a = (int) (alpha * 255);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static int colorFromWhite(double white, double alpha) {
        int w = (int) (white * 255);
        int a = (int) (alpha * 255);

        // Replicates the white level into the red, green and blue channels
        return (a << 24) | (w * 0x010101);
    }


    public static double perceivedBrightness(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        // Alpha is ignored; pure white gives 1.0 because the three weights add up to 1.
        return ((double) r / 255.0) * 0.2126 + ((double) g / 255.0) * 0.7152 + ((double) b / 255.0) * 0.0722;
    }
}
