// Stand-in for the company's server (which can't be had), written from the client's calls only.
package companyserver;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A small page writer over PDFBox: text, wrapped text, tables that continue on new pages, images
 * (logo, signatures, a page background) and page numbers.
 */
final class Pdf {

    static final float MARGIN = 40;
    private static final Map<Integer, Boolean> ENCODABLE = new HashMap<>();

    final PDDocument doc = new PDDocument();
    final PDFont regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    final PDFont bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
    private final PDRectangle size;
    private PDPageContentStream cs;
    private byte[] background;
    private float backgroundAlpha = 1;
    /** The writing position, from the page bottom. */
    float y;

    Pdf(PDRectangle size) {
        this.size = size;
    }

    float width() {
        return size.getWidth();
    }

    float right() {
        return size.getWidth() - MARGIN;
    }

    /** A picture drawn under every page, with transparency in percent (100 = invisible). */
    void setBackground(byte[] image, Integer transparencyPercent) {
        background = image;
        backgroundAlpha = transparencyPercent == null ? 1 : Math.max(0, Math.min(1, 1 - transparencyPercent / 100f));
    }

    void newPage() {
        try {
            if (cs != null) cs.close();
            PDPage page = new PDPage(size);
            doc.addPage(page);
            cs = new PDPageContentStream(doc, page);
            if (background != null) {
                cs.saveGraphicsState();
                PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                gs.setNonStrokingAlphaConstant(backgroundAlpha);
                cs.setGraphicsStateParameters(gs);
                image(background, 0, 0, size.getWidth(), size.getHeight());
                cs.restoreGraphicsState();
            }
            y = size.getHeight() - MARGIN;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts a new page when less than the given height is left above the bottom margin. */
    void need(float height) {
        if (cs == null || y - height < MARGIN + 20) newPage();
    }

    void text(float x, float yPos, String s, float fontSize, boolean isBold) {
        if (s == null || s.isEmpty()) return;
        try {
            cs.beginText();
            cs.setFont(isBold ? bold : regular, fontSize);
            cs.newLineAtOffset(x, yPos);
            cs.showText(safe(s));
            cs.endText();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void textRight(float xRight, float yPos, String s, float fontSize, boolean isBold) {
        if (s == null) return;
        text(xRight - textWidth(s, fontSize, isBold), yPos, s, fontSize, isBold);
    }

    float textWidth(String s, float fontSize, boolean isBold) {
        try {
            return (isBold ? bold : regular).getStringWidth(safe(s)) / 1000 * fontSize;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a paragraph at the current position, wrapped to the given width. */
    void paragraph(float x, String s, float fontSize, boolean isBold, float maxWidth) {
        for (String line : wrap(s, fontSize, isBold, maxWidth)) {
            need(fontSize + 3);
            text(x, y, line, fontSize, isBold);
            y -= fontSize + 3;
        }
    }

    List<String> wrap(String s, float fontSize, boolean isBold, float maxWidth) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String para : s.replace("\r", "").split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (textWidth(candidate, fontSize, isBold) <= maxWidth || line.length() == 0) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
                while (textWidth(line.toString(), fontSize, isBold) > maxWidth && line.length() > 1) {
                    int cut = line.length() - 1;
                    while (cut > 1 && textWidth(line.substring(0, cut), fontSize, isBold) > maxWidth) cut--;
                    out.add(line.substring(0, cut));
                    line.delete(0, cut);
                }
            }
            out.add(line.toString());
        }
        return out;
    }

    void line(float x1, float y1, float x2, float y2) {
        try {
            cs.setLineWidth(0.5f);
            cs.moveTo(x1, y1);
            cs.lineTo(x2, y2);
            cs.stroke();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Draws a picture scaled to fit the box, keeping its proportions; unreadable data is skipped. */
    float[] image(byte[] bytes, float x, float yPos, float maxW, float maxH) {
        if (bytes == null || bytes.length == 0) return null;
        try {
            PDImageXObject img = PDImageXObject.createFromByteArray(doc, bytes, "image");
            float scale = Math.min(maxW / img.getWidth(), maxH / img.getHeight());
            float w = img.getWidth() * scale;
            float h = img.getHeight() * scale;
            cs.drawImage(img, x, yPos, w, h);
            return new float[] {w, h};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static byte[] decode(String base64) {
        if (base64 == null || base64.isBlank()) return null;
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A table over the full width: the first column takes the room the others leave and wraps;
     * columns after the first are right-aligned. Headers repeat on each new page; a row with one
     * cell more than the headers (any value) is printed bold.
     */
    void table(String[] headers, float[] widths, List<String[]> rows, float fontSize) {
        float x0 = MARGIN;
        float first = right() - x0;
        for (int i = 1; i < widths.length; i++) first -= widths[i];
        need(3 * (fontSize + 4));
        header(headers, widths, first, fontSize);
        for (String[] row : rows) {
            boolean strong = row.length > headers.length;
            List<String> lines = wrap(row[0], fontSize, strong, first - 6);
            float h = lines.size() * (fontSize + 3) + 3;
            if (cs == null || y - h < MARGIN + 20) {
                newPage();
                header(headers, widths, first, fontSize);
            }
            float ly = y;
            for (String l : lines) {
                text(x0, ly, l, fontSize, strong);
                ly -= fontSize + 3;
            }
            float x = x0 + first;
            for (int i = 1; i < headers.length; i++) {
                x += widths[i];
                textRight(x, y, row[i], fontSize, strong);
            }
            y -= h;
        }
        y -= 4;
    }

    private void header(String[] headers, float[] widths, float first, float fontSize) {
        text(MARGIN, y, headers[0], fontSize, true);
        float x = MARGIN + first;
        for (int i = 1; i < headers.length; i++) {
            x += widths[i];
            textRight(x, y, headers[i], fontSize, true);
        }
        line(MARGIN, y - 4, right(), y - 4);
        y -= fontSize + 8;
    }

    /** Adds "Page n of m" to every page and returns the PDF. */
    byte[] finish() {
        try {
            if (cs == null) newPage();
            cs.close();
            int n = doc.getNumberOfPages();
            for (int i = 0; i < n; i++) {
                cs = new PDPageContentStream(doc, doc.getPage(i), PDPageContentStream.AppendMode.APPEND, true, true);
                textRight(right(), MARGIN / 2, "Page " + (i + 1) + " of " + n, 8, false);
                cs.close();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            doc.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One JPEG per page of a PDF, base64 without line breaks. */
    static List<String> jpegPages(byte[] pdf) {
        List<String> out = new ArrayList<>();
        try (PDDocument d = Loader.loadPDF(pdf)) {
            PDFRenderer renderer = new PDFRenderer(d);
            for (int i = 0; i < d.getNumberOfPages(); i++) {
                BufferedImage img = renderer.renderImageWithDPI(i, 110, ImageType.RGB);
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", jpg);
                out.add(Base64.getEncoder().encodeToString(jpg.toByteArray()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** Replaces what the standard fonts cannot show (they use WinAnsi) with '?'. */
    private String safe(String s) {
        StringBuilder sb = new StringBuilder();
        s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').codePoints().forEach(cp -> {
            Boolean ok;
            synchronized (ENCODABLE) {
                ok = ENCODABLE.get(cp);
                if (ok == null) {
                    try {
                        regular.encode(new String(Character.toChars(cp)));
                        ok = true;
                    } catch (IOException | IllegalArgumentException e) {
                        ok = false;
                    }
                    ENCODABLE.put(cp, ok);
                }
            }
            sb.append(ok ? new String(Character.toChars(cp)) : "?");
        });
        return sb.toString();
    }
}
