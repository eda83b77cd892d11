package Commons;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.batik.dom.util.DOMUtilities;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/** SVG documents (through Batik) and raster images (same as ImageSaver.save). */
public class FileSaver {

    /** Sets width, height and viewBox of the root svg element. */
    public static void setSize(SVGDocument doc, int width, int height) {
        Element root = doc.getDocumentElement();
        // No unit is written, so the sizes are in user units, one per pixel.
        root.setAttributeNS(null, "width", String.valueOf(width));
        root.setAttributeNS(null, "height", String.valueOf(height));
        // A viewBox equal to the size keeps drawn coordinates unscaled.
        root.setAttributeNS(null, "viewBox", "0 0 " + width + " " + height);
    }

    /** Writes the document as a UTF-8 SVG file; errors are logged. */
    public static void saveAsSVG(SVGDocument doc, String path) {
        File f = ImageSaver.withParentFolder(path);
        // try-with-resources closes the file even when writing fails. The explicit UTF-8 makes the
        // platform encoding irrelevant.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            DOMUtilities.writeDocument(doc, out);
        } catch (Exception e) {
            System.err.println("could not save svg: " + path + " (" + e + ")");
        }
    }

    public static void save(BufferedImage img, String path) {
        ImageSaver.save(img, path);
    }
}
