package in.calvaza.pdfsignkit.sign;

import in.calvaza.pdfsignkit.model.TextLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.parser.MatchedPattern;
import org.openpdf.text.pdf.parser.PdfTextLocator;

/**
 * Finds where a text stands on a page.
 */
public final class TextLocator {

    /**
     * Static helpers only.
     */
    private TextLocator() {
    }

    /**
     * Finds every occurrence of {@code text} on a page.
     *
     * @param reader   the PDF
     * @param text     the text to find
     * @param page     1-based page number
     * @return the occurrences, top-left based like the placements
     */
    public static List<TextLocation> findText(PdfReader reader, String text, int page) throws IOException {
        Rectangle pageSize = reader.getPageSize(page);
        int rotation = reader.getPageRotation(page);
        // On a page turned 90 or 270 degrees, the displayed height is the media box width.
        float pageHeight = (rotation == 90 || rotation == 270) ? pageSize.getWidth() : pageSize.getHeight();
        List<TextLocation> locations = new ArrayList<>();
        for (MatchedPattern match : new PdfTextLocator(reader).searchPage(page, text)) {
            // coordinates: llx, lly, urx, ury in PDF user space
            float[] c = match.getCoordinates();
            // Flips y to top-left based using the lower edge, for example page height 842 and lly
            // 700 give y 142.
            locations.add(new TextLocation(c[0], pageHeight - c[1]));
        }
        return locations;
    }
}
