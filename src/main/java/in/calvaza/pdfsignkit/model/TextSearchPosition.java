package in.calvaza.pdfsignkit.model;

/**
 * Where a text-anchored signature goes relative to the text found.
 */
public enum TextSearchPosition {
    ABOVE,
    BELOW
}
