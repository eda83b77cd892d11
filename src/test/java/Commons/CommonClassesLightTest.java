/*
 * Checks with JUnit assertions how the path and string-cutting helpers of CommonUtils, CommonTools
 * and Utils behave.
 */
package Commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonClassesLightTest {

    @Test
    public void getNameDropsOnlyTheExtensionOfTheLastComponent() {
        assertEquals("/x/img1", CommonUtils.getName("/x/img1.tif"));
        // A dot in a directory is no extension, so this path comes back unchanged.
        assertEquals("/x/run.2/img", CommonTools.getName("/x/run.2/img"));
        // Only the last extension goes, and backslash paths behave alike.
        assertEquals("C:\\d.v\\img.raw", Utils.getName("C:\\d.v\\img.raw.png"));
    }

    @Test
    public void strCutHelpersOnASearchResultAndAFileName() {
        String result = "Frame#: 5 Coords: 3;4";
        String left = CommonUtils.strCutLeftLast(result, "Coord");
        assertEquals("Frame#: 5 ", left);
        assertEquals("5", CommonUtils.strCutRightFisrt(left, "#:").trim());
        assertEquals("003", Utils.strCutRightLast("/d/tracked_clone_/tracked_clone_003", "tracked_clone_"));
        // Without the separator the whole string is returned.
        assertEquals("no separator", CommonUtils.strCutLeftLast("no separator", "."));
    }
}
