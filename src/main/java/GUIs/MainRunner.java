/*
 * Start-up logic that picks a way to run from the command-line arguments. With none it opens a
 * visible TissueAnalyzer window. With any it switches AWT to headless mode and uses all
 * processors, then either runs the size filter on one image and exits, or, given exactly two
 * arguments, loads an image list and a macro file into a hidden window, runs the macro and exits.
 * An argument containing "debug" also sets debug mode and opens a window.
 */
package GUIs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import Commons.CommonUtils;
import Commons.ContentReader;
import Commons.ImageLoader;
import Commons.ImageSaver;
import obfuscated.ImageCorrector;

final class MainRunner implements Runnable {
       final String args[];
       MainRunner (final String args[]) {
           this.args=args;
       }
       public void run() {
            // make it headless on just one condition
            if ( (args!=null) && (args.length!=0) ){
                System.setProperty("java.awt.headless", "true");
                // default number of processors set to max processors of the machine
                CommonUtils.setMaxNbOfProcessorsToMaxPossible();
            }

            //process arguments
            if ((args != null) && (args.length != 0)) {

              // Each argument is checked case-insensitively, so "DEBUG" or "--debug" match too,
              // and every match opens one more window.
              for ( final String param : args ) {
                if ( param!=null && param.toLowerCase().contains("debug")) {
                   TissueAnalyzer.debugMode=true;
                   final TissueAnalyzer newWindow=new TissueAnalyzer();
                   newWindow.setVisible(true);
                }
              }



                // size filter mode
                if (args[0].equals("Remove small cells and apply correction")) {
                    int status = 0;
                    // Exactly four arguments are accepted: mode, size, input path and output path,
                    // e.g. 200, input.tif, output.tif.
                    if (args.length != 4) {
                        System.err.println("Please provide at least 4 arguments:");
                    } else {
                        try {
                            // Parsing, loading, correcting and saving share one try, so an
                            // exception from any of them sets status 1.
                            final int size = CommonUtils.String2Int(args[1]);
                            final ImageLoader loader = new ImageLoader();
                            final BufferedImage input = loader.load(args[2]);
                            final ImageCorrector corrector = new ImageCorrector();
                            final BufferedImage output   =  corrector.correct(input, size);
                            ImageSaver.save(output, args[3]);
                       } catch (final Exception ex) {
                            // The full stack trace goes to standard error ahead of the usage
                            // example.
                            final StringWriter sw = new StringWriter();
                            final PrintWriter pw = new PrintWriter(sw);
                            ex.printStackTrace(pw);
                            final String exceptionAsString = sw.toString();
                            pw.close();
                            System.err.println(exceptionAsString);
                            status = 1;
                       }
                   }
                   // The usage example is printed in every case of this mode; the process exits with
                   // status 1 when loading or correcting failed, else with status 0.
                   System.err.println("Example: java -jar \"/path/to/TissueAnalyzer.jar\" \"Remove small cells and apply correction\" 200 \"/path/to/input/input.tif\" \"/path/to/output/output.tif\"");
                   // Exits here, so the two-argument batch mode below never runs when args[0] is
                   // the mode phrase.
                   System.exit(status);
                }


                // Two arguments mean batch mode: args[0] is read as the image list content and
                // args[1] is the macro file.
                if (args.length == 2) {
                    final TissueAnalyzer batchWindow = new TissueAnalyzer();
                    // The window stays hidden; the static imgList is filled before the macro runs.
                    batchWindow.setVisible(false);
                    TissueAnalyzer.imgList.setContent((new ContentReader()) .read(args[0]));
                    batchWindow.macroFile = new File(args[1]);
                    // The macro is run directly with no event, and the process exits with status 0
                    // once it returns.
                    batchWindow.macroActionPerformed(null);
                    System.exit(0);
                }
            } else {
                // normal (no argument version)
                final TissueAnalyzer initial_tissue_analyzer = new TissueAnalyzer();
                initial_tissue_analyzer.setVisible(true);
            }
        }
    }
