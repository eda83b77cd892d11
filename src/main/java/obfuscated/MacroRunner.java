/*
 * Runs an ImageJ macro in batch mode on one image and returns the result as a BufferedImage. It
 * prints a message to standard error and returns null when the input is not a BufferedImage or the
 * macro yields no image.
 */
package obfuscated;

import Commons.CommonTools;
import Commons.ImageLoader;
import Commons.MyBufferedImage;

import ij.ImagePlus;
import ij.macro.Interpreter;

import java.awt.image.BufferedImage;

public class MacroRunner {
    
    public BufferedImage runMacro(Object input, String myMacro){
        //first get proper input
        ImagePlus imp = null;
        // For a MyBufferedImage, its own stack is used first, then a 16-bit conversion when
        // is16Bits is true; otherwise the image is wrapped as it is.
        if(input instanceof MyBufferedImage){
            imp = ((MyBufferedImage)input).getStack();
            if(imp == null){
                if(((MyBufferedImage)input).is16Bits()){
                    imp = new ImagePlus(null, CommonTools.convert16Bits((BufferedImage)input));
                }
            }
            if(imp == null){
                imp = new ImagePlus(null, (BufferedImage)input);
            }
        } else if(input instanceof BufferedImage){
            imp = new ImagePlus(null, (BufferedImage)input);
        }
        if(imp == null){
            System.err.println("invalid/null input image");
            return null;
        }
        
        Interpreter i = new Interpreter();
        ImagePlus res = i.runBatchMacro(myMacro, imp);
        // The input is removed from the interpreter's batch-mode images whether or not the macro
        // succeeded.
        i.removeBatchModeImage(imp);
        if(res == null){
            System.err.println("IJ macro error: "+myMacro);
            imp.close();
            return null;
        }
        // The pixels are taken through copyImg before res and imp are closed.
        BufferedImage output = CommonTools.copyImg(res.getBufferedImage());
        imp.close();
        res.close();
        return output;
    }
    
    public static void main(String[] args){
        CommonTools.openImageJ();
        
        ImagePlus myP = new ImagePlus(null, new MacroRunner().runMacro(new ImageLoader().load("/home/user/Bureau/C40089Sample_shrunk.tif"), "run(\"Make Binary\");run(\"Invert\");run(\"Invert\");run(\"Gaussian Blur...\", \"sigma=2\");"));
        myP.show();
    }
}
