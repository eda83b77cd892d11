/*
 * Turns each settings string into an AVI movie built from a list of image folders. analyzeFiles
 * parses one string at a time into the instance fields. It then either writes a plain movie
 * straight from the pairs or, when any correction, scaling or display option is set, passes the
 * job to TrackedStackExporter; both get the same progress monitor. Any exception ends the whole
 * run and is reported once through fireError.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;

import GUIs.TissueAnalyzer;
import Tools.AviMovieWriter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.ProgressMonitor;

public class AnalysisRunner extends GenericFunctionTools {

    /**
     * These defaults are the values under which the plain movie path is chosen.
     */
    String imageName = "";
    String correctionMode = "No";
    int radiusCorrection;
    double scale = 1;
    boolean white;
    boolean bothSides;
    int nbPixels;
    boolean inv;
    boolean overWrite;
    int nbFrames = 5;

    public void analyzeFiles(ArrayList pairs, ArrayList settings, ProgressMonitor prog, TissueAnalyzer source) {
        try {
            // A null or empty list writes nothing and reports no error.
            if (settings == null || settings.isEmpty()) {
                return;
            }
            for (int i = 0; i < settings.size(); i++) {
                parseSettings((String) settings.get(i));
                // The movie goes in the parent folder of the first pair; an empty pairs list
                // throws here and lands in the catch.
                String filmName = new File((String) pairs.get(0)).getParent() + "/" + CommonUtils.getName(imageName) + ".avi";
                // inv and overWrite only steer this choice; neither writer receives them.
                if (correctionMode.equals("No") && scale == 1 && radiusCorrection == 0 && !white && !inv && !overWrite && !bothSides) {
                    AviMovieWriter aviMW = new AviMovieWriter();
                    aviMW.addAvancementListener(prog);
                    ArrayList imageNames = new ArrayList();
                    for (int j = 0; j < pairs.size(); j++) {
                        // Each frame path is the pair path as cut by CommonUtils.strCutLeftLast at
                        // ".", then a file separator and imageName.
                        imageNames.add(CommonUtils.strCutLeftLast((String) pairs.get(j), ".") + System.getProperty("file.separator") + imageName);// put image names here
                    }
                    aviMW.writeMovieFromPairs(pairs, imageNames, filmName, nbFrames, "PackingAnalyzer 2007-2009 Created by J. Doe contact: jdoe@mail.example");
                } else {
                    TrackedStackExporter tse = new TrackedStackExporter();
                    tse.addAvancementListener(prog);
                    tse.saveStack(pairs, correctionMode, radiusCorrection, imageName, scale, nbFrames, filmName, white, bothSides, nbPixels);
                }
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String stackTrace = sw.toString();
            pw.close();
            fireError("\nError:\n" + stackTrace);
        }
    }

    /**
     * Only 8 or 10 tokens are accepted; any other count leaves every field as it was.
     * StringTokenizer drops empty tokens, so an empty field lowers the count and the whole string
     * is ignored.
     */
    private void parseSettings(String st) {// type	inversion	centering	save	CorrectionMode	Correction	Scaling	nbFrames
        String[] stArray;
        int cnt = 0;
        StringTokenizer st1 = new StringTokenizer(st, ";");
        if (st1.countTokens() == 8) {
            stArray = new String[st1.countTokens()];
            while (st1.hasMoreTokens()) {
                stArray[cnt++] = st1.nextToken();
            }
            // bothSides and nbPixels are not set in this layout and keep their earlier values.
            imageName = stArray[0];
            correctionMode = stArray[4];
            radiusCorrection = CommonUtils.String2Int(stArray[5]);
            scale = CommonUtils.String2Double(stArray[6]);
            nbFrames = CommonUtils.String2Int(stArray[7]);
            white = CommonUtils.String2Boolean(stArray[2]);
            inv = CommonUtils.String2Boolean(stArray[1]);
            overWrite = CommonUtils.String2Boolean(stArray[3]);

        } else if (st1.countTokens() == 10) {
            stArray = new String[st1.countTokens()];
            while (st1.hasMoreTokens()) {
                stArray[cnt++] = st1.nextToken();
            }
            // The ten-token layout inserts bothSides and nbPixels after white, which moves
            // overwrite to index 5 and the last four fields to indexes 6 to 9.
            imageName = stArray[0];
            correctionMode = stArray[6];
            radiusCorrection = CommonUtils.String2Int(stArray[7]);
            scale = CommonUtils.String2Double(stArray[8]);
            nbFrames = CommonUtils.String2Int(stArray[9]);
            white = CommonUtils.String2Boolean(stArray[2]);
            bothSides = CommonUtils.String2Boolean(stArray[3]);
            nbPixels = CommonUtils.String2Int(stArray[4]);
            inv = CommonUtils.String2Boolean(stArray[1]);
            overWrite = CommonUtils.String2Boolean(stArray[5]);

        }
    }

    public static void main(String[] args) {
        // This string has 8 tokens: imageName handCorrection.tif, inv, white and overWrite true,
        // mode "Vertically + Horizontally" with its spaces kept, radius 15, scale 1.0 and 5
        // frames.
        new AnalysisRunner().parseSettings("handCorrection.tif;true;true;true;Vertically + Horizontally;15;1.0;5");
        System.exit(0);
    }
}
