/*
 * Writes one list file and checks that three readers turn it into the same list of paths, and that
 * a missing list yields an empty list rather than an error.
 */
package Commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Blank lines are skipped, lines trimmed, separators made the system's, and relative entries
     * resolved against the folder of the list; the three readers agree.
     */
    @Test
    public void readsOnePathPerNonEmptyLine() throws Exception {
        File dir = tmp.newFolder("imgs");
        String abs = new File(dir, "a.tif").getAbsolutePath();
        String list = new File(dir, "list.lst").getPath();
        // The leading byte order mark, the CRLF endings, the blank lines and the padded entry must
        // all disappear from the result.
        new MyWriter().apply(list, "\uFEFF" + abs + "\r\n\r\n   sub\\b.tif  \n\nD:/data/c.png\n");

        char s = File.separatorChar;
        ArrayList<String> expected = new ArrayList<String>(Arrays.asList(abs,
                new File(dir, "sub" + s + "b.tif").getPath(), "D:" + s + "data" + s + "c.png"));
        assertEquals(expected, new ListFileReader().readList(list));
        assertEquals(expected, new ListReader().readList(list));
        assertEquals(expected, new ContentReader().read(list));
    }

    @Test
    public void missingListGivesEmptyList() {
        assertTrue(new ListReader().readList(new File(tmp.getRoot(), "none.lst").getPath()).isEmpty());
    }
}
