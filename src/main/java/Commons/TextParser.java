package Commons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads text files (UTF-8, the encoding MyWriter writes).
 */
public class TextParser {

    public TextParser() {
    }

    /**
     * The whole file, line ends included, so that writing it back gives the same file. null on
     * error.
     */
    public static String getTextAsString(String path) {
        try {
            // The whole file is held in memory. Bytes that are not valid UTF-8 become replacement
            // characters; they do not raise an error.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("could not read " + path + ": " + e);
            return null;
        }
    }

    /**
     * Every line of the file without its line end, empty lines included. Empty list on error.
     */
    public ArrayList<String> OnlyGetText(String path) {
        ArrayList<String> lines = OnlyGetTextNoEscape(path);
        return lines == null ? new ArrayList<String>() : lines;
    }

    /**
     * The lines as written, like OnlyGetText, but null on error.
     */
    public ArrayList<String> OnlyGetTextNoEscape(String path) {
        String text = getTextAsString(path);
        if (text == null) {
            return null;
        }
        // "\r?\n" also splits Windows line ends. The -1 limit keeps trailing empty strings, so
        // "a\n\nb\n" gives a, "", b, "". Only the last "" is dropped below. An empty file ends as
        // an empty list.
        ArrayList<String> lines = new ArrayList<String>(Arrays.asList(text.split("\r?\n", -1)));
        // a final line end does not start another line
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /**
     * A numeric table read by column: get(c).get(r) is the value in column c of the r-th numeric
     * row. Cells are split on tabs, commas or semicolons; a row with any non-numeric cell (a
     * header) is skipped. Empty table on error.
     */
    public ArrayList<ArrayList<Double>> apply(String path) {
        ArrayList<ArrayList<Double>> columns = new ArrayList<ArrayList<Double>>();
        for (String line : OnlyGetText(path)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // An empty cell, as in "1,,2", fails to parse and skips the whole row. Trailing
            // separators give no cells, so "1,2," has two cells.
            String[] cells = line.split("[\t,;]");
            double[] values = new double[cells.length];
            try {
                for (int i = 0; i < cells.length; i++) {
                    values[i] = Double.parseDouble(cells[i].trim());
                }
            } catch (NumberFormatException e) {
                continue;
            }
            // A column only grows when a row reaches it, so rows of unequal length leave the
            // columns with unequal sizes.
            for (int i = 0; i < values.length; i++) {
                if (columns.size() <= i) {
                    columns.add(new ArrayList<Double>());
                }
                columns.get(i).add(values[i]);
            }
        }
        return columns;
    }
}
