/*
 * A mutable width-and-height pair of ints that can be passed in a Parcel. Its value equality and
 * hashCode let instances be compared or used as keys. A static helper scales one size down to fit
 * inside another while keeping the aspect ratio.
 */
package fi.selbenix.common;

import android.os.Parcel;
import android.os.Parcelable;

public class IntSize implements Parcelable
{
    /**
     * Shrinks the size first to fit the width, then the height, and never enlarges it: 400x200
     * fitted into 100x100 gives 100x50. outSize may be the same object as either input, because
     * all values are read before setSize. height * maxSize.width is multiplied as an int before
     * the float cast.
     */
    public static void scaleSizeToMaxSize(IntSize originalSize, IntSize maxSize, IntSize outSize)
    {
        int width = originalSize.width;
        int height = originalSize.height;
        if (width > maxSize.width)
        {
            height = (int)((float)(height * maxSize.width) / width);
            width = maxSize.width;
        }
        if (height > maxSize.height)
        {
            width = (int)((float)(width * maxSize.height) / height);
            height = maxSize.height;
        }
        outSize.setSize(width, height);
    }

    public IntSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public IntSize copy()
    {
        return new IntSize(width, height);
    }

    public boolean equals(int width, int height)
    {
        return this.width == width && this.height == height;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        IntSize intSize = (IntSize)o;

        if (width != intSize.width)
        {
            return false;
        }
        return height == intSize.height;

    }

    @Override
    public int hashCode()
    {
        // Equal sizes give equal hashes, which keeps hashCode consistent with equals(Object).
        // Because width and height are public and mutable, changing them after a size is used as a
        // hash key changes its hash.
        return width * 100000 + height;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString()
    {
        return "IntSize{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<IntSize> CREATOR = new Parcelable.Creator<IntSize>()
    {
        @Override
        public IntSize createFromParcel(Parcel in)
        {
            return new IntSize(in);
        }

        @Override
        public IntSize[] newArray(int size)
        {
            return new IntSize[size];
        }
    };

    public int width;
    public int height;

    /**
     * Reads the fields in the same order writeToParcel writes them, width then height.
     */
    public IntSize(Parcel in)
    {
        width = in.readInt();
        height = in.readInt();
    }
}
