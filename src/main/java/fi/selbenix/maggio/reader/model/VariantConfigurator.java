/*
 * Turns the screen's portrait resolution into an ordered list of image-variant names to request.
 * The default configs list M-format variants first, only when eligible, followed by regular
 * variants from widest to narrowest. buildVariantList keeps the M-formats at the front and
 * reorders the rest around a primary variant chosen by getPrimaryVariantIndex. The names are then
 * extracted in that order.
 */
package fi.selbenix.maggio.reader.model;

import android.content.Context;

import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VariantConfigurator {
    private VariantConfigurator() {}

    /**
     * Measures the display in portrait and loads the native libraries; whether loading succeeds
     * decides if M-format variants are offered.
     */
    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        DisplayResolution resolution = new DisplayResolution(AndroidVersionUtils.display(context), context);
        boolean nativeLibrariesLoaded = IssueRenderingLifecycle.loadNativeLibraries();
    
        return buildPrioritizedSupportedVariantsList(resolution.portraitScreenWidth, resolution.portraitScreenHeight, nativeLibrariesLoaded);
    }

    private static List<VariantConfig> buildVariantList(int screenWidth, int screenHeight, List<VariantConfig> availableVariants) {
        List<VariantConfig> priority = new ArrayList<>();
        List<VariantConfig> regularVariants = new ArrayList<>();
    
        for (VariantConfig variant : availableVariants) {
            if (variant.name.equals("m2017") || variant.name.equals("m2021")) {
                priority.add(variant);  // Handle M-format separately
            } else {
                regularVariants.add(variant);
            }
        }
    
        // -1 means every regular variant is at least as large as the screen on both axes, with no
        // exact match; they are then listed smallest first.
        int primaryIndex = getPrimaryVariantIndex(screenWidth, screenHeight, regularVariants);
        if (primaryIndex == -1) {
            Collections.reverse(regularVariants);
            priority.addAll(regularVariants);
            return priority;
        }
        // Lists the primary variant and every smaller one in descending size, then the larger ones
        // from nearest to largest. For a 720x1280 screen the primary is the 1080 variant, giving
        // 1080, 800, 720, 600, 540, 480, 1200, 1600.
        priority.addAll(regularVariants.subList(primaryIndex, regularVariants.size()));
    
        if (primaryIndex > 0) {
            List<VariantConfig> higherResVariants = regularVariants.subList(0, primaryIndex);
            Collections.reverse(higherResVariants);
            priority.addAll(higherResVariants);
        }
        return priority;
    }

    private static List<VariantConfig> getDefaultVariantConfigs(boolean nativeLibrariesLoaded) {
        List<VariantConfig> variants = new ArrayList<>();
    
        if (isM2017Eligible(nativeLibrariesLoaded)) {
            // Prioritize M2021 first
            variants.add(new VariantConfig(1620, 2092, "m2021"));
            // Then M2017
            variants.add(new VariantConfig(1536, 2048, "m2017"));
        }
    
        // Regular android_webp variants follow
        variants.add(new VariantConfig(1600, 2390, "android_webp_1600"));
        variants.add(new VariantConfig(1200, 1654, "android_webp_1200"));
        variants.add(new VariantConfig(1080, 1665, "android_webp_1080"));
        variants.add(new VariantConfig(800, 1147, "android_webp_800"));
        variants.add(new VariantConfig(720, 1110, "android_webp_720"));
        variants.add(new VariantConfig(600, 891, "android_webp_600"));
        variants.add(new VariantConfig(540, 832, "android_webp_540"));
        variants.add(new VariantConfig(480, 672, "android_webp_480"));
    
        return variants;
    }

    /**
     * Scans from the largest variant and stops at the first one that either matches the screen
     * exactly or covers only one of its dimensions. It returns the variant before that one, which
     * is at least as large on both axes, so an exact 800x1147 screen picks the 1080 variant. A
     * variant smaller on both axes steps back two places instead: 500x700 stops at 480 and returns
     * 600. The result never drops below index 0.
     */
    private static int getPrimaryVariantIndex(int screenWidth, int screenHeight, List<VariantConfig> variants) {
        int variantCount = variants.size();
    
        for (int i = 0; i < variantCount; i++) {
            VariantConfig config = variants.get(i);
    
            boolean isExactMatch = (config.width == screenWidth && config.height == screenHeight);
            boolean isWidthMatch = (config.width >= screenWidth);
            boolean isHeightMatch = (config.height >= screenHeight);
            boolean isUndersized = (config.width < screenWidth && config.height < screenHeight);
    
            if (isExactMatch || (isWidthMatch ^ isHeightMatch)) {
                return (i > 0) ? i - 1 : i;
            }
            if (isUndersized) {
                // Step back from the first variant smaller than the screen in both dimensions
                int index = (i > 0) ? i - 1 : i;
                return (index > 0) ? index - 1 : index;
            }
        }
        return -1;
    }

    private static String[] getVariantNamesFromConfigs(List<VariantConfig> variants) {
        int n = variants.size();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = variants.get(i).name;
        }
        return names;
    }

    public static class VariantConfig {
        final int width;
        final int height;
        final String name;

        public VariantConfig(int w, int h, String s) {
            width = w;
            height = h;
            name = s;
        }
    }

    private static boolean isM2017Eligible(boolean nativeLibrariesLoaded) {
        // M-format variants need a canvas that accepts bitmaps of at least 4096 pixels and
        // successfully loaded native libraries.
        return (MaggioGlobals.CANVAS.getMaxBitmapSize() >= 4096) && nativeLibrariesLoaded;
    }

    public static String[] buildPrioritizedSupportedVariantsList(int screenWidth, int screenHeight, boolean nativeLibrariesLoaded) {
        List<VariantConfig> variants = getDefaultVariantConfigs(nativeLibrariesLoaded);
        List<VariantConfig> prioritizedVariants = buildVariantList(screenWidth, screenHeight, variants);
        return getVariantNamesFromConfigs(prioritizedVariants);
    }
}
