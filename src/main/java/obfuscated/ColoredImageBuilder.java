package obfuscated;

import Commons.CommonUtils;
import Commons.FileLoader;
import Commons.GenericFunctionTools;
import Commons.MyBufferedImage;

import MyShapes.Contourable;
import MyShapes.MyShapeTools;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * this class builds an image where all cells belonging to a certain annotation
 * are colored with a certain color (each color corresopnd to a certain phenotype)
 */

public class ColoredImageBuilder extends GenericFunctionTools {

    public ColoredImageBuilder(){}

    public ColoredImageBuilder(Object...parameters){
        setCallableParameters(parameters);
    }

    /**
     * Returns null when built without parameters; buildColoredImage is called directly and not
     * through this path.
     */
    public Object call(){
        if (callableParameters==null) return null;

        return super.call();
    }

    /**
     * build colored image
     * @param originalImgPath
     * @param roisPath
     * @param codes
     * @param defaultCode
     * @param timeFrameMin
     * @return
     */

    public BufferedImage buildColoredImage(String originalImgPath, String roisPath, HashMap codes, double defaultCode, int timeFrameMin) {

        // On any exception the error goes to fireError and the method returns null.
        try {

            //init object to fill an image
            ColorPainter fillOb = new ColorPainter();

            //get image
            String resizedImageStorageFolder = CommonUtils.getName(originalImgPath);
            BufferedImage origin = new FileLoader().load(originalImgPath);

            String boundary_roi_path = resizedImageStorageFolder + "/" + roisPath;
            Object boundary_roi_object = new FileLoader().loadObject(boundary_roi_path);

            //no rois found --> return the whole image encoded with the default code
            if (boundary_roi_object==null) return new ImageTransformer().transform(origin,defaultCode);

            //init list of codes associated to the rois
            ArrayList annotations = new ArrayList();

            //get the image size
            int width = origin.getWidth();
            int height = origin.getHeight();

            //evaluate all colors contained in the rois stored in the roi file
            ArrayList regions = (ArrayList) (boundary_roi_object);

            //collect the associated codes
            for (Contourable region : (ArrayList<Contourable>) regions) {
                // Masks off the alpha byte so lookups use 24-bit RGB keys; for example 0xFF92EA70
                // becomes 0x92EA70, which matches the keys in main.
                int annoIndex = region.getDrawColor() & 0xffffff;
                // Draw colors with no entry in codes are skipped. A code shared by several regions
                // is added more than once, but indexOf below always returns the first copy.
                if (codes.get(annoIndex)!=null) {
                    annotations.add(codes.get(annoIndex));
                }
            }

            //create composite image representation of all all rois
            BufferedImage roisCompositeImage = new MyBufferedImage(width, height);
            Graphics2D g2D = roisCompositeImage.createGraphics();

            //draw contour to a 32 bit bufferedimage
            MyShapeTools mst = new MyShapeTools();
            mst.drawShapes(regions, g2D);
            g2D.dispose();

            //one encoded image per collected code
            BufferedImage[] encoders = new BufferedImage[annotations.size()];

            if (!annotations.isEmpty()) {
                for (int i = 0; i < annotations.size(); i++){
                    double val=(double)(annotations.get(i));
                    // A code of 0 leaves the region as an unchanged copy of the original instead
                    // of encoding it with 0.
                    if (val!=0){
                        //encode region with different gray anotation values
                        encoders[i] = (new ImageTransformer().transform(origin, val));
                    } else {
                        encoders[i]=CommonUtils.copyImg(origin);
                    }
                }
            }

            //instantiate composite image which will combine everything
            BufferedImage composite = new MyBufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

            //start empty the composite
            BufferedImage scaledOriginalImage = (new ImageTransformer().transform(origin, defaultCode));

            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    int roisCompositePx = roisCompositeImage.getRGB(i, j);
                    // Transparent (0) or opaque black pixels lie outside every drawn ROI and get
                    // the default encoding; every other pixel is filled in the next pass.
                    if (roisCompositePx == 0xFF000000 || roisCompositePx == 0) {
                        composite.setRGB(i, j, scaledOriginalImage.getRGB(i, j));
                    }
                }
            }

            //fill the roi regions of the composite image with their encoding
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {

                    int roisCompositePx = roisCompositeImage.getRGB(i, j);

                    if (roisCompositePx != 0xFF000000 && roisCompositePx != 0) {

                        //detect first zone by floodfilling the region
                        fillOb.floodRegion(roisCompositeImage, i, j, 0);

                        //get annotation code
                        int annotationCode = roisCompositePx & 0xffffff;

                        //regions with an associated code are merged, the others get the default encoding
                        if (codes.get(annotationCode) != null) {
                            //merge image regions thread
                            fillOb.overlay(composite, encoders[annotations.indexOf(codes.get(annotationCode))]);
                        } else {
                            fillOb.overlay(composite, scaledOriginalImage);
                        }

                    }
                }
            }

            return composite;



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

        HashMap ref = new HashMap();
        ref.put(0x92ea70, 0.);
        ref.put(0x430ee9, 3.);
        ref.put(0xd29fc1, 6.);

        ColoredImageBuilder h = new ColoredImageBuilder();

    }

}
