/*
 * Packs an image's intended size (normal or thumbnail) and target (grid or page) into one int bit
 * mask. The setters keep at most one flag in each group, and toString gives a readable form for
 * logs.
 */
package fi.selbenix.maggio.reader.util;

public class ImagePurpose
{
    public static final int FLAG_SIZE_NORMAL = 0x2000;
    public static final int FLAG_SIZE_THUMBNAIL = 0x1000;
    public static final int FLAG_TARGET_GRID = 0x0001;
    public static final int FLAG_TARGET_PAGE = 0x0002;

    public static boolean isSizeNormal(int mask)
    {
        return hasSize(mask, FLAG_SIZE_NORMAL);
    }

    public static boolean isSizeThumbnail(int mask)
    {
        return hasSize(mask, FLAG_SIZE_THUMBNAIL);
    }

    public static boolean isTargetGrid(int mask)
    {
        return hasTarget(mask, FLAG_TARGET_GRID);
    }

    public static boolean isTargetPage(int mask)
    {
        return hasTarget(mask, FLAG_TARGET_PAGE);
    }

    /**
     * A page flag wins over grid, and thumbnail wins over normal, when both are set. With no flag
     * in a group that value is left empty, so mask 0 gives "{target: , size: }" and 0x1002 gives
     * "{target: page, size: thumbnail}".
     */
    public static String toString(int mask)
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("{target: ");
        if (isTargetPage(mask))
        {
            stringBuilder.append("page");
        }
        else if (isTargetGrid(mask))
        {
            stringBuilder.append("grid");
        }

        stringBuilder.append(", size: ");
        if (isSizeThumbnail(mask))
        {
            stringBuilder.append("thumbnail");
        }
        else if (isSizeNormal(mask))
        {
            stringBuilder.append("normal");
        }

        stringBuilder.append("}");

        return stringBuilder.toString();
    }

    public static boolean hasSize(int mask,
        int flag)
    {
        // True only when every bit of flag is set in mask. hasTarget tests the same way.
        return (mask & flag) == flag;
    }

    public static boolean hasTarget(int mask,
        int flag)
    {
        return (mask & flag) == flag;
    }

    public static int withSizeNormal(int mask)
    {
        return (mask | FLAG_SIZE_NORMAL) & ~FLAG_SIZE_THUMBNAIL;
    }

    public static int withSizeThumbnail(int mask)
    {
        // Sets thumbnail and clears normal, so withSizeThumbnail(0x2002) gives 0x3002 & ~0x2000 =
        // 0x1002, which keeps the page target.
        return (mask | FLAG_SIZE_THUMBNAIL) & ~FLAG_SIZE_NORMAL;
    }

    public static int withTargetGrid(int mask)
    {
        return (mask | FLAG_TARGET_GRID) & ~FLAG_TARGET_PAGE;
    }

    public static int withTargetPage(int mask)
    {
        return (mask | FLAG_TARGET_PAGE) & ~FLAG_TARGET_GRID;
    }
}
