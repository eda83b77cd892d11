/*
 * Builds small result folders that each hold a hand-corrected bond image and a TA.db cells table.
 * It checks that CorrectionValidator flags a folder whose stored area disagrees with the image,
 * and that a query exports to CSV with a header. It also checks that column reads by condition
 * return typed lists.
 */
package DB;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Tools.CorrectionValidator;

import obfuscated.ColumnSpec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MySQLDatabseHandlerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Makes <name>.tif's folder with a 20x20 handCorrection.tif (a white bond at x=10 between a left
	 * cell of 200 px and a right cell of 180 px) and a TA.db whose cells table gives the right cell
	 * the area rightArea; the left cell is a border cell.
	 */
	String makeImage(String name, int rightArea) throws Exception
	{
		File folder = tmp.newFolder(name);
		BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		// One white column at x = 10 splits the black image into 10 * 20 = 200 pixels on the left
		// and 9 * 20 = 180 on the right.
		for (int y = 0; y < 20; y++) img.setRGB(10, y, 0xFFFFFF);
		new ij.io.FileSaver(new ij.ImagePlus("", img)).saveAsTiff(folder + "/handCorrection.tif");
		ArrayList rows = new ArrayList();
		rows.add("1\t0\t0\t200\ttrue\t0");
		// Each row is tab-separated, in the column order given to ColumnSpec.create below.
		rows.add("2\t15\t5\t" + rightArea + "\tfalse\t0");
		MySQLDatabseHandler db = new MySQLDatabseHandler(folder + "/TA.db");
		db.csv2sql("cells", ColumnSpec.create(new String[] { "local_id_cells", "first_pixel_x_cells", "first_pixel_y_cells", "area_cells", "is_border_cell", "frame_nb_cells" },
				new String[] { "INTEGER", "INTEGER", "INTEGER", "DOUBLE", "TEXT", "INTEGER" }, null), rows);
		db.closeDb();
		// Only the folder exists, and the returned .tif path names the image whose result folder
		// it is.
		return folder + ".tif";
	}

	@Test
	public void correctionValidatorChecksTheCellsTableAgainstTheImage() throws Exception
	{
		String good = makeImage("good", 180), stale = makeImage("stale", 181);
		Object[] result = new CorrectionValidator().loadCellMaps(new ArrayList(Arrays.asList(good, stale)));
		// Only the folder given area 181 disagrees with the 180 pixels in its image, so one file
		// is reported.
		assertEquals(1, result[0]);
		assertEquals("Files that need to be updated\n" + stale, result[1]);
	}

	@Test
	public void exportSQLCommand2csvWritesTheRows() throws Exception
	{
		String image = makeImage("img", 180);
		String csv = tmp.getRoot() + "/cells.csv";
		MySQLDatabseHandler db = new MySQLDatabseHandler(image.replace(".tif", "/TA.db"));
		db.exportSQLCommand2csv("SELECT * FROM cells;", csv, true, true);
		db.closeDb();
		assertEquals(Arrays.asList("local_id_cells,first_pixel_x_cells,first_pixel_y_cells,area_cells,is_border_cell,frame_nb_cells",
				"1,0,0,200.0,true,0", "2,15,5,180.0,false,0"), Files.readAllLines(new File(csv).toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void queryOnCellsFindsTheCellsTable() throws Exception
	{
		String image = makeImage("img", 180);
		MySQLDatabseHandler db = new MySQLDatabseHandler(image.replace(".tif", "/TA.db"));
		// The table was created as cells, so the lookup is expected to ignore case.
		assertTrue(db.containsTable("Cells"));
		ArrayList[] columns = db.getColumnsWhere("Cells", "is_border_cell == 'false'", "local_id_cells", "area_cells");
		// Column indexes follow the order of the names passed to getColumnsWhere: 0 is
		// local_id_cells and 1 is area_cells.
		assertArrayEquals(new Object[] { 2 }, db.toArrayListInteger(columns, 0).toArray());
		assertArrayEquals(new Object[] { 180.0 }, db.toArrayListDouble(columns, 1).toArray());
		db.closeDb();
		// A second close must not throw.
		db.closeDb();
	}
}
