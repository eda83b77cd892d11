/*
 * Blurs an image with a normalised Gaussian kernel, either on the grey level held in the low byte
 * or on each colour channel separately. blurImage copies each row into an array and wraps it with
 * the shared kernel in a GaussianBlur task whose call runs blurChannels. It gathers the results
 * back into one pixel array, then repeats this with the columns of that array. Batching, outputs
 * and their reset come from GenericFunctionTools.
 */
package obfuscated;

import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.ImageColors;
import Commons.ImageSaver;
import Commons.MyBufferedImage;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.Callable;

// separable gaussian blur: rows are blurred first, then columns, each line being a parallel task
public class GaussianBlur extends GenericFunctionTools {

    /**
     * Each task holds its line, kernel and five flags in this order, and call reads them back by
     * position.
     */
    public GaussianBlur(Object... callableParameters) {
        this.callableParameters = callableParameters;
    }

    @Override
    public Object call() {
        if (callableParameters == null) {
            return null;
        } else if (callableParameters.length == 7) {
            // The flags arrive boxed and go through CommonUtils.String2Boolean; any parameter
            // count other than seven gives null.
            return blurChannels((int[]) callableParameters[0], (double[]) callableParameters[1], CommonUtils.String2Boolean(callableParameters[2]), CommonUtils.String2Boolean(callableParameters[3]), CommonUtils.String2Boolean(callableParameters[4]), CommonUtils.String2Boolean(callableParameters[5]), CommonUtils.String2Boolean(callableParameters[6]));
        }
        return null;
    }

    /**
     * Length is 2*ceil(sigma)+1, e.g. 7 for sigma 3, with the Gaussian width narrowed to sigma/3.
     */
    private double[] createKernel(double sigma) {
        double ceil = Math.ceil(sigma);
        int kernelSize = 2 * (int) ceil + 1;
        double[] kernel = new double[kernelSize];
        return fillKernel(kernel, sigma / 3, ((int) ceil) / 2);
    }

    /**
     * Length starts at 3*sigma with a floor of 3 before CommonUtils.optimalKernelSize adjusts it;
     * sigma 3 starts at 9, and a 9-tap kernel puts the mean at index 4, the middle tap.
     */
    private double[] createSizedKernel(double sigma) {
        double d = 3 * sigma;
        if (d < 3) {
            d = 3;
        }
        d = CommonUtils.optimalKernelSize((int) d);
        int kernelSize = (int) (d);
        double[] kernel = new double[kernelSize];
        return fillKernel(kernel, sigma, (int) (d / 2.0));// mean is in the center of kernel
    }

    private double[] fillKernel(double[] kernel, double sigma, int mean) {
        // For sigma 1, mean 1 and 3 taps the raw weights 0.607, 1, 0.607 sum to 2.213 and
        // normalise to about 0.274, 0.452, 0.274, so a flat line keeps its level.
        double two_sq_sigma = 2 * sigma * sigma;
        double sum1 = 0.0;
        for (int i = 0; i < kernel.length; i++) {
            double x = mean - i;
            kernel[i] = Math.exp(-(x * x) / two_sq_sigma);// is centered at mean
            sum1 += kernel[i];
        }
        // Normalize
        double sum2 = 1.0 / sum1;
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] *= sum2;// normalize so that sum of all = 1
        }
        return kernel;
    }

    // blur image (traditional result)
    public BufferedImage blur(BufferedImage pi, double sigma) {
        // Grey mode blurs only the low byte and writes it into all three channels, so colour is
        // lost.
        return blurImage(pi, sigma, false, false, false, false, true);
    }

    public BufferedImage blurByBitDepth(BufferedImage pi, double sigma) {
        // 16-bit images take the eightBitImage route, which needs pi to be a MyBufferedImage;
        // others blur R, G and B separately.
        if (CommonUtils.is16Bits(pi)) {
            return blurImage(pi, sigma, false, false, false, true, false);
        } else {
            return blurImage(pi, sigma, true, true, true, false, false);
        }
    }

    private BufferedImage blurImage(BufferedImage pi, double sigma, boolean blurRed, boolean blurGreen, boolean blurBlue, boolean eightBitImage, boolean blurGray) {
        // Zero sigma returns the input instance itself, not a new image.
        if (sigma == 0) {
            return pi;
        }
        int width = pi.getWidth();
        int height = pi.getHeight();
        int[] pixels;
        if (!eightBitImage) {
            pixels = pi.getRGB(0, 0, width, height, null, 0, width);
        } else {// deal with 8bits by repeating each pixel in R, G and B of pixels
            // A plain BufferedImage fails this cast with ClassCastException. After this block the
            // tasks always get eightBitImage false.
            BufferedImage eightBits = ((MyBufferedImage) pi).get8BitsImage();
            pixels = eightBits.getRGB(0, 0, width, height, null, 0, width);
            blurRed = true;
            blurGreen = true;
            blurBlue = true;
            eightBitImage = false;// now use this image as if it was a color image
        }
        // Sized for the longer side, so one array serves both the row pass and the column pass.
        Callable[] callables = new Callable[Math.max(width, height)];
        int[] outputPixels;
        double[] kernel = createSizedKernel(sigma);
        for (int y = 0; y < height; y++) {// blur x axis
            int nbPixels = width;
            int[] line = new int[nbPixels];
            int offSet = y * width;
            for (int i = 0; i < nbPixels; i++) {
                line[i] = pixels[i + offSet];
            }
            callables = addCallableOrExecuteIfFullAndSaveOutput(callables, new GaussianBlur(line, kernel, blurRed, blurGreen, blurBlue, eightBitImage, blurGray));
        }
        finalizeAndGetOutPut(callables);
        ArrayList outputs = getCallableOutputs();
        for (int y = 0; y < height; y++) {// blur x axis
            int offSet = y * width;
            // Outputs are read by position, so row y's result has to sit at index y.
            outputPixels = (int[]) outputs.get(y);
            System.arraycopy(outputPixels, 0, pixels, offSet, outputPixels.length);
        }
        // The column pass reads outputs by x from 0, which relies on this reset between the
        // passes.
        resetCallable(callables);
        // Columns are read from pixels after the row results were copied in, which turns the two
        // 1-D passes into a 2-D blur.
        for (int x = 0; x < width; x++) {// blur y axis after x been blurred
            int nbPixels = height;
            int[] line = new int[nbPixels];
            for (int i = 0; i < nbPixels; i++) {
                line[i] = pixels[i * width + x];
            }
            callables = addCallableOrExecuteIfFullAndSaveOutput(callables, new GaussianBlur(line, kernel, blurRed, blurGreen, blurBlue, eightBitImage, blurGray));
        }
        finalizeAndGetOutPut(callables);
        outputs = getCallableOutputs();
        for (int x = 0; x < width; x++) {// blur y axis after x been blurred
            outputPixels = (int[]) outputs.get(x);
            for (int y = 0; y < outputPixels.length; y++) {
                pixels[width * y + x] = outputPixels[y];
            }
        }
        // The result is always TYPE_INT_RGB, so any alpha in the input is dropped.
        BufferedImage ret_val = new MyBufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ret_val.setRGB(0, 0, width, height, pixels, 0, width);
        return ret_val;
    }

    /**
     * Taps past an edge are clamped to the first or last sample: with radius 4, x=0 and k=0 the
     * index -4 reads sample 0. Each sum is truncated, not rounded, and copied into all three
     * channel bytes, so 100 becomes 0x646464.
     */
    private int[] convolveRow(int[] line, double[] kernel, int[] cache, int radius, int imageWidth) {
        // Convolve line with a given kernel
        int nbPixels = imageWidth;
        for (int x = 0; x < nbPixels; x++) {
            double value = 0;
            for (int k = 0; k < kernel.length; k++) {
                int i = x + k - radius;
                i = i < 0 ? 0 : i;
                i = i < nbPixels ? i : nbPixels - 1;
                int pixel = line[i] & 0x00ffffff;
                value += pixel * kernel[k];
            }
            int channel = (int) value;
            cache[x] = (channel << 16) + (channel << 8) + channel;
        }
        return cache;
    }

    public int[] blurChannels(int[] line, double[] kernel, boolean blurRed, boolean blurGreen, boolean blurBlue, boolean eightBitImage, boolean blurGray) {
        // A 9-tap kernel gives radius 4, which centres tap 4 on x.
        int radius = kernel.length / 2;
        int[] cache = new int[line.length];
        int[] oCache;
        // In grey mode the line array itself is overwritten with the result, and the returned
        // cache holds the same values.
        if (blurGray) {
            // blur the blue channel and write the grey result back into the line
            int[] newLine = new int[line.length];
            for (int x = 0; x < newLine.length; x++) {
                newLine[x] = line[x] & 0x000000FF;
            }
            cache = convolveRow(newLine, kernel, cache, radius, line.length);
            System.arraycopy(cache, 0, line, 0, line.length);
        } else if (eightBitImage) {
            cache = convolveRow(line, kernel, cache, radius, line.length);
        } else {// image was really a color image
            if (!blurGray) {
                if (blurRed) {
                    int[] curCache = new int[line.length];
                    for (int x = 0; x < curCache.length; x++) {
                        curCache[x] = (line[x] >> 16) & 255;
                    }
                    oCache = convolveRow(curCache, kernel, cache, radius, line.length);
                    for (int x = 0; x < line.length; x++) {
                        // Keeps green and blue, clears alpha and the old red, and adds the low
                        // byte of the result, which is the blurred red because convolveRow repeats
                        // the value in every byte.
                        line[x] = (line[x] & 0x0000FFFF) + ((oCache[x] & 255) << 16);
                    }
                }

                if (blurGreen) {
                    int[] curCache = new int[line.length];
                    for (int x = 0; x < curCache.length; x++) {
                        curCache[x] = (line[x] >> 8) & 255;
                    }
                    oCache = convolveRow(curCache, kernel, cache, radius, line.length);
                    for (int x = 0; x < line.length; x++) {
                        // 0x00FF00FF keeps red and blue, so the red written just above survives.
                        line[x] = (line[x] & 0x00FF00FF) + ((oCache[x] & 255) << 8);
                    }
                }

                if (blurBlue) {
                    int[] curCache = new int[line.length];
                    for (int x = 0; x < curCache.length; x++) {
                        curCache[x] = (line[x]) & 255;
                    }
                    oCache = convolveRow(curCache, kernel, cache, radius, line.length);
                    for (int x = 0; x < line.length; x++) {
                        line[x] = (line[x] & 0x00FFFF00) + (oCache[x] & 255);
                    }
                }
                // The colour path returns the input line, changed in place; cache is only scratch
                // space that the three channel passes reuse.
                cache = line;
            }
        }

        return cache;

    }

    public static void main(String[] args) {

        BufferedImage test = CommonUtils.loadTestImage(GaussianBlur.class);
        float blur = 3;
        // Shows the ImageTransformer blur beside this class's result for the same sigma.
        ImageSaver.showComparison(new ImageTransformer().gaussianBlur(CommonUtils.loadTestImage(GaussianBlur.class), blur), new GaussianBlur().blurByBitDepth(CommonUtils.loadTestImage(GaussianBlur.class), blur), true);

        ImageSaver.popJ(new BufferedImage[]{new GaussianBlur().blur(ImageColors.makeWhite(ImageColors.RGB2R(test)), blur)});

        BufferedImage in = test;
        // A 4x enlarged copy makes the timed loops below run on a larger image.
        BufferedImage out = new BufferedImage(in.getWidth() * 4, in.getHeight() * 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = out.createGraphics();
        AffineTransform at = new AffineTransform();
        at.scale(4, 4);
        g2.drawImage(in, at, null);
        g2.dispose();

        test = out;


        long deb = System.currentTimeMillis();
        deb = System.currentTimeMillis();
        int nbTimes = 1;

        System.out.println("ellapsed time 1 --> " + (System.currentTimeMillis() - deb) / 1000. + "s");
        deb = System.currentTimeMillis();
        nbTimes = nbTimes * 30;
        // Times 30 calls of blurByBitDepth, then 30 calls of ImageTransformer.gaussianBlur on the
        // same image.
        for (int i = 0; i < nbTimes; i++) {
            BufferedImage gb = new GaussianBlur().blurByBitDepth(test, blur);
        }
        System.out.println("ellapsed time 2 threaded --> " + (System.currentTimeMillis() - deb) / 1000. + "s");

        deb = System.currentTimeMillis();
        for (int i = 0; i < nbTimes; i++) {
            BufferedImage fft2 = new ImageTransformer().gaussianBlur(test, blur);
        }
        System.out.println("ellapsed time 3 --> " + (System.currentTimeMillis() - deb) / 1000. + "s");
        ImageSaver.showComparison(new ImageTransformer().gaussianBlur(test, blur), new GaussianBlur().blurByBitDepth(test, blur), true);

        try {
            // Waits five seconds before ending the JVM.
            Thread.sleep(5000);
        } catch (Exception e) {
        }
        System.exit(0);
    }
}
