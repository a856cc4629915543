package fi.selbenix.maggio.reader.view;

/**
 * Empty marker type.
 */
public abstract class ReservedViewMarkerA
{
}
