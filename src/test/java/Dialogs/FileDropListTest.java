/*
 * Drives a FileDropList through drops, selection and mode changes, checking which paths it holds
 * and which it hands to jobs.
 */
package Dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Commons.MyWriter;

public class FileDropListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A dropped folder loads its list.lst; a dropped image waits for addAllToList; in selected mode
     * the jobs get only the selected paths.
     */
    @Test
    public void dropsLoadAndSelectionDecidesTheJobFiles() throws Exception {
        File dir = tmp.newFolder("movie");
        String a = new File(dir, "a.tif").getPath();
        String b = new File(dir, "b.tif").getPath();
        // The list file names its images relative to its own folder and has a blank line, which
        // must not become an entry.
        new MyWriter().apply(new File(dir, "list.lst").getPath(), "a.tif\n\nb.tif\n");
        File c = tmp.newFile("c.png");

        FileDropList list = new FileDropList();
        list.acceptdata(dir.getPath());
        assertEquals(Arrays.asList(a, b), list.getFullList());

        list.acceptdata(c.getPath());
        list.acceptdata(tmp.newFile("notes.doc").getPath());
        // Neither of the two drops has entered the list yet.
        assertEquals(2, list.getFullList().size());
        list.addAllToList();
        // Only the image is added, and the .doc file is never listed.
        assertEquals(Arrays.asList(a, b, c.getPath()), list.getFullList());

        assertNull(list.getSelectedValue());
        list.setSelectedIndex(2);
        assertEquals(c.getPath(), list.getSelectedValue());
        assertEquals(2, list.getFullIndex());
        // Adds the first row to the selection while row 2 stays selected.
        list.list.addSelectionInterval(0, 0);
        list.setMode(FileDropList.MODE_SELECTED);
        // Selected items come back in list order, not in the order they were selected.
        assertEquals(Arrays.asList(a, c.getPath()), list.getCurrentItems());
        list.setMode(FileDropList.MODE_ALL);
        assertEquals(3, list.getCurrentItems().size());
    }
}
