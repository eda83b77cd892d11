package Commons;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads a .lst/.txt image list: one path per line. This is the one parser behind ListReader and
 * ContentReader.
 */
public class ListFileReader {

    public ListFileReader() {
    }

    /**
     * Returns one path per non-empty line, trimmed, with '/' and '\' turned into the system
     * separator. A relative entry is taken relative to the folder of the list file; an entry
     * starting with a separator or a drive letter ("D:/...") is kept as it is. A missing or
     * unreadable list gives an empty list, never null.
     */
    public ArrayList<String> readList(String listFile) {
        ArrayList<String> paths = new ArrayList<String>();
        // An absolute parent lets a list given by a bare name resolve its entries against the
        // working folder.
        File parent = new File(listFile).getAbsoluteFile().getParentFile();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(listFile), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                // A byte order mark is removed wherever it appears in the line.
                line = line.replace("\uFEFF", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Both separators are normalised, so a list written on one system reads on
                // another.
                line = line.replace('\\', File.separatorChar).replace('/', File.separatorChar);
                boolean absolute = new File(line).isAbsolute() || line.charAt(0) == File.separatorChar
                        || line.matches("^[A-Za-z]:.*");
                paths.add(absolute || parent == null ? line : new File(parent, line).getPath());
            }
        } catch (IOException e) {
            // Lines read before the error are kept in the result.
            System.err.println("could not read the list " + listFile + ": " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return paths;
    }

    /**
     * Same as readList.
     */
    public ArrayList<String> read(String listFile) {
        return readList(listFile);
    }
}
