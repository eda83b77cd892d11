package obfuscated;

import Commons.CommonUtils;
import Commons.FileLoader;
import Commons.GenericFunctionTools;

import MyShapes.Contourable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * this class collects image contour colors from rois files specified by their paths
 */

public class ContourColorCollector extends GenericFunctionTools {

    public ContourColorCollector(){}

    public ContourColorCollector(Object...parameters){
        setCallableParameters(parameters);
    }

    /**
     * With two parameters (directory path, ROI file name) it returns that directory's draw colors;
     * with none it returns null.
     */
    public Object call(){

        if (callableParameters==null) return null;
        if (callableParameters.length==2){
            return loadDrawColors(callableParameters[0].toString(), callableParameters[1].toString());
        }
        return super.call();
    }

    /**
     * collects drawn color from de rois file located by roisPath which is
     * localized within dirs specified by paths
     * @param paths
     * @param roisPath
     * @return
     */

    public ArrayList collectAll(ArrayList paths, String roisPath) {

        int nb_of_processors_to_use = CommonUtils.nb_of_processors_to_use;
        Callable[] callable_array = new Callable[nb_of_processors_to_use];

        // Every directory becomes a task, and results are collected as each batch of
        // nb_of_processors_to_use tasks finishes.
        for (int i = 0; i < paths.size(); i++) {
            //notify GUI
            fireProgress(i * 100 / paths.size());
            //end if cancel is hit
            if (cancel) return null;
            //build callable & execute
            callable_array = addCallableOrExecuteIfFullAndSaveOutput(callable_array, new ContourColorCollector(paths.get(i), roisPath));
        }

        //finalize and collect the outputs
        //wait for last iteration to complete
        finalizeAndGetOutPut(callable_array);

        // Outputs are null for directories whose loading failed; they are skipped below.
        ArrayList computedStuff = getCallableOutputs();

        // The set removes colors repeated across directories, so the returned list has each color
        // once, in no set order.
        HashSet set=new HashSet();

        for (int i=0;i<computedStuff.size();i++){
            Object o=computedStuff.get(i);
            if (o!=null){
                set.addAll((ArrayList)o);
            }
        }

        // Returns null on cancel, so callers must tell cancel apart from an empty result.
        return new ArrayList(set);
    }

    /**
     * collects the drawnColor flaged by image J within the roi located within dir path
     * @param path
     * @param roisPath
     * @return
     */

    private ArrayList loadDrawColors(String path, String roisPath) {

        try {

            ArrayList allColorCollected = new ArrayList();

            String resizedImageStorageFolder = CommonUtils.getName(path);
            String boundary_roi_path = resizedImageStorageFolder + "/" + roisPath;
            Object boundary_roi_object = new FileLoader().loadObject(boundary_roi_path);

            //return if we found nothing
            if (boundary_roi_object==null) return allColorCollected;

            //evaluate all old rois stored in the roi
            ArrayList boundaryRoiList=(ArrayList)boundary_roi_object;

            //collect the draw colors
            for (Contourable c:(ArrayList<Contourable>)boundaryRoiList){
                // Colors keep their full ARGB value, alpha byte included, unlike the 24-bit keys
                // used in ColoredImageBuilder.
                allColorCollected.add(c.getDrawColor());
            }

            return allColorCollected;

        } catch (Exception e){

            //my personal error handling method
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String errorInString = sw.toString();
            pw.close();

            fireError("\nError:\n" + errorInString);
        }
        return null;
    }

    /**
     * dummy test
     * @param args
     */

    public static void main(String[] args) {

        CommonUtils.setMaxNbOfProcessorsToMaxPossible();
        ArrayList paths = new ArrayList();
        paths.add(CommonUtils.getClassPath(ContourColorCollector.class));

        ContourColorCollector cm=new ContourColorCollector();
        System.out.println(cm.collectAll(paths, "ROIs_000.roi"));

    }

}
