/*
 * Copies each tissue's cells and bonds tables and its handCorrection.tif into a per-tissue folder
 * under an output directory. exportTissueFiles walks the list of tissue paths and calls
 * exportQueryToCsv once per table. That call opens the tissue's TA.db, writes the query result as
 * CSV and closes the database. Errors are printed or logged, and the loop goes on.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.ContentReader;
import DB.MySQLDatabseHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TissueCsvExporter {
    
    private static void exportQueryToCsv(String folder, String sqlQuery, String csvName) {
        // The CSV's folder is created even when TA.db is missing, so the tif copy later always has
        // a destination folder.
        new File(new File(csvName).getParent()).mkdirs();
        // Without TA.db nothing is written and nothing is reported.
        if (new File(folder + "/" + "TA.db").exists()) {
            MySQLDatabseHandler mysql = null;
            try {                
                mysql = new MySQLDatabseHandler(folder + "/" + "TA.db");
                mysql.exportSQLCommand2csv(sqlQuery, csvName, true, true);
            } catch (SQLException ex) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String stackTrace = sw.toString();
                pw.close();
                System.err.println(stackTrace);
            } finally {
                // mysql stays null when the constructor threw, so close is tried only on a handler
                // that was opened.
                if (mysql != null) {
                    try {
                        mysql.closeDb();// closes db
                    } catch (SQLException ex) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        ex.printStackTrace(pw);
                        String stackTrace = sw.toString();
                        pw.close();
                        System.err.println(stackTrace);
                    }
                }
            }
        }
    }
    
    public static void exportTissueFiles(ArrayList tissuesToExport, String outputDirectory) {
        new File(outputDirectory).mkdirs();
        // The raw list is cast element by element, so any non-String entry throws
        // ClassCastException and ends the whole export.
        for (String tissue : (ArrayList<String>) tissuesToExport) {
            System.out.println(tissue);
            // rootFolder is where TA.db and handCorrection.tif are looked up, while the output
            // subfolder is named from the tissue's file name through the same CommonUtils.getName.
            String rootFolder = CommonUtils.getName(tissue);
            String tissueName = new File(tissue).getName();
            String outputNameCsv = outputDirectory + "/" + CommonUtils.getName(tissueName);
            exportQueryToCsv(rootFolder, "SELECT * FROM cells;", outputNameCsv + "/cells.csv");
            exportQueryToCsv(rootFolder, "SELECT * FROM bonds;", outputNameCsv + "/bonds.csv");
            // copy handCorrection file as well
            Path destinationFile = Paths.get(outputNameCsv + "/handCorrection.tif");
            Path originalFile = Paths.get(rootFolder + "/handCorrection.tif");
            try {
                // An existing copy is replaced; a missing source is logged at SEVERE and the next
                // tissue still runs.
                Files.copy(originalFile, destinationFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                Logger.getLogger(TissueCsvExporter.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public static void main(String[] args) {
        
        // Runs the export for six fixed list files, each into its own output folder, then exits.
        exportTissueFiles(new ContentReader().readList("/media/labTeam/project_raw_data_paper/Fig 3/mel Ecad GFP/list_36.lst"), "/home/user/Bureau/forceInference/mel/36");
        exportTissueFiles(new ContentReader().readList("/media/labTeam/project_raw_data_paper/Fig 3/mel Ecad GFP/list_48.lst"), "/home/user/Bureau/forceInference/mel/48");
        exportTissueFiles(new ContentReader().readList("/media/labTeam/project_raw_data_paper/Fig 3/mel Ecad GFP/list_54.lst"), "/home/user/Bureau/forceInference/mel/54");
        
        exportTissueFiles(new ContentReader().readList("/media/labTeam/project_raw_data_paper/Fig 3/suz beta-catenin/list_36.lst"), "/home/user/Bureau/forceInference/suz/36");
        exportTissueFiles(new ContentReader().readList("/media/labTeam/project_raw_data_paper/Fig 3/suz beta-catenin/list_48.lst"), "/home/user/Bureau/forceInference/suz/48");
        exportTissueFiles(new ContentReader().readList("/media/labTeam/project_raw_data_paper/Fig 3/suz beta-catenin/list_54.lst"), "/home/user/Bureau/forceInference/suz/54");
        
        System.exit(0);
    }
    
}
