package Commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Writes text files (UTF-8). Parent folders are created; errors are logged, never thrown.
 */
public class MyWriter {

    public MyWriter() {
    }

    /**
     * Overwrites the file with one line per element (its toString followed by "\n").
     */
    public void apply(String path, ArrayList lines) {
        apply(path, lines, false);
    }

    public void apply(String path, ArrayList lines, boolean append) {
        StringBuilder text = new StringBuilder();
        for (Object line : lines) {
            // Every element is followed by "\n", the last one too. A null element is written as
            // "null".
            text.append(line).append('\n');
        }
        apply(path, text.toString(), append);
    }

    /**
     * Overwrites the file with the text exactly as given (no newline added).
     */
    public void apply(String path, String text) {
        apply(path, text, false);
    }

    public void apply(String path, String text, boolean append) {
        // getAbsoluteFile gives a bare file name a parent folder to create.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Writer out = null;
        try {
            // When append is false the file is truncated first.
            out = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8);
            out.write(text);
        } catch (IOException e) {
            // The error is printed, not thrown, and a partly written file may remain.
            System.err.println("could not write " + path + ": " + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // Closing flushes the writer, so a write error may only show up here.
                System.err.println("could not write " + path + ": " + e);
            }
        }
    }
}
