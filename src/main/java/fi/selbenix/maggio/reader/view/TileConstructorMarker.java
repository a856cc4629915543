package fi.selbenix.maggio.reader.view;

/**
 * Marker type that selects the constructor of {@link TilingImageView.Tile} callable from outside the class.
 */
public abstract class TileConstructorMarker
{
}
