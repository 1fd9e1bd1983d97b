package in.calvaza.pdfsignkit.model;

import java.util.List;

/**
 * Where a signature goes. Positions are top-left based, in points.
 */
public sealed interface SignaturePlacement {

    /** The same box on each of the given pages (empty: every page). */
    record CoordinatePlacement(List<Integer> pages, float x, float y, float width, float height)
            implements SignaturePlacement {
    }

    /** A box anchored to the last occurrence of a text on each of the given pages (empty: every page). */
    record TextPlacement(String searchText, List<Integer> pages, TextSearchPosition position,
                         float gap, float offsetX, float width, float height)
            implements SignaturePlacement {
    }

    /** An existing blank signature field. */
    record FieldPlacement(String fieldName) implements SignaturePlacement {
    }

    /** One signature shown at each of the given positions. */
    record PositionListPlacement(List<Position> positions) implements SignaturePlacement {

        /** One widget position; page is 1-based. */
        public record Position(int page, float x, float y, float width, float height) {
        }
    }
}
