package in.calvaza.pdfsignkit.model;

/**
 * Where a piece of text stands on a page, top-left based like the placements.
 *
 * @param x left edge of the text, in points
 * @param y bottom edge of the text, in points from the top of the page
 */
public record TextLocation(float x, float y) {
}
