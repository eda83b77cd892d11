package Commons;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;

/**
 * Shared settings and helpers: thread count, parameter conversion, per-image file names, channel
 * tables, image copies, label colours and the hand-off to ImageJ.
 */
public class CommonUtils extends CommonClassesLight {

    /** Batch size and pool size of GenericFunctionTools; always at least 1. */
    public static int nb_of_processors_to_use = Runtime.getRuntime().availableProcessors();

    /** Label colours come from a fixed seed so that runs are reproducible. */
    private static final long COLOR_SEED = 1L;
    /**
     * Shared by all callers. Every new_unique_random_color call advances it, so the colours depend
     * on the call order since the last reinitRandom.
     */
    private static Random random = new Random(COLOR_SEED);

    /** Black, white, the temporary fill colour 0xEFFFFF and the pure primaries are never labels. */
    private static final int[] FORBIDDEN_COLORS = {0, 0xFFFFFF, 0xEFFFFF, 0xFF0000, 0x00FF00, 0x0000FF};

    /** Image file names by GUI index. */
    private static final String[] IMAGE_FILES = {"handCorrection.tif", "tracked_cells_resized.tif", "tracked_bd.tif",
        "boundaryPlotter.tif", "cell_identity.tif", "bd_fate.tif", "vertices.tif"};

    public CommonUtils() {
    }

    public static void setMaxNbOfProcessorsToMaxPossible() {
        nb_of_processors_to_use = Runtime.getRuntime().availableProcessors();
    }

    /** Parallel code is allowed when the machine has more than one processor. */
    public static boolean isMultiThreadable() {
        return Runtime.getRuntime().availableProcessors() > 1;
    }

    /** A Number gives its value, anything else is parsed from its text (NumberFormatException on bad text). */
    public static int String2Int(Object o) {
        // intValue truncates toward zero, so 2.9 gives 2, while the text "2.9" throws.
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
    }

    public static boolean String2Boolean(Object o) {
        // Any text other than "true" (in any case) gives false and never an error.
        return o instanceof Boolean ? (Boolean) o : Boolean.parseBoolean(o.toString().trim());
    }

    public static double String2Double(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().trim());
    }

    public static Float String2Float(Object o) {
        return o instanceof Number ? ((Number) o).floatValue() : Float.valueOf(o.toString().trim());
    }

    public static String String2String(Object o) {
        return o == null ? null : o.toString();
    }

    /** A String[] is returned as is, a collection or array as the texts of its elements. */
    public static String[] toStringArray(Object o) {
        if (o == null) return new String[0];
        if (o instanceof String[]) return (String[]) o;
        // A primitive array is not an Object[], so it becomes one element holding the array's
        // text.
        Object[] a = o instanceof Collection ? ((Collection) o).toArray() : o instanceof Object[] ? (Object[]) o : new Object[]{o};
        String[] s = new String[a.length];
        for (int i = 0; i < a.length; i++) s[i] = String.valueOf(a[i]);
        return s;
    }

    /** Zero-padded to nbOfDigits: (2,3) gives "002"; longer numbers are not cut. */
    public static String create_number_of_the_appropriate_size(int nb, int nbOfDigits) {
        StringBuilder s = new StringBuilder(Integer.toString(nb));
        while (s.length() < nbOfDigits) s.insert(0, '0');
        return s.toString();
    }

    /** ROI file name of a number, e.g. "ROIs_002.roi". */
    public static String formatRoiNb(int roiNb) {
        return "ROIs_" + create_number_of_the_appropriate_size(roiNb, 3) + ".roi";
    }

    /** True when an element, or the last path component of an element, equals name. */
    public static boolean containsName(Collection list, String name) {
        for (Object o : list) {
            // Comparing texts lets any element type match, and the name test matches "a/b/x.tif"
            // against "x.tif".
            if (o != null && (o.toString().equals(name) || new File(o.toString()).getName().equals(name))) return true;
        }
        return false;
    }

    /** The results folder of an image path, i.e. getName(path). */
    public static String getFolder(String path) {
        return getName(path);
    }

    /** Sorted names (not paths) of the regular files of folder. */
    public static ArrayList getFileNames(String folder) {
        ArrayList<String> names = new ArrayList<String>();
        File[] files = new File(folder).listFiles();
        if (files == null) return names;
        for (File f : files) {
            if (f.isFile()) names.add(f.getName());
        }
        // listFiles has no fixed order; sorting keeps name indexes repeatable.
        Collections.sort(names);
        return names;
    }

    /** The folder holding the code of c: the jar's folder, or the classes folder. */
    public static String getApplicationFolder(Class c) {
        try {
            // The code source is the jar file when packaged and the classes folder otherwise,
            // which is why the parent is taken only for a file.
            File f = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (f.isFile() ? f.getParentFile() : f).getPath();
        } catch (Exception e) {
            return System.getProperty("user.dir");
        }
    }

    public static String getClassPath(Class c) {
        return getApplicationFolder(c);
    }

    /** A writable per-user folder named after c (location is a choice), created if missing. */
    public String getUserFolder(Class c) {
        File f = new File(System.getProperty("user.home"), "." + c.getSimpleName());
        f.mkdirs();
        return f.getPath();
    }

    /** A new temporary file, deleted on exit; only its unique name is used. */
    public File CreateTempFile(String extension) {
        try {
            File f = File.createTempFile("TA_", extension);
            f.deleteOnExit();
            return f;
        } catch (IOException e) {
            // The fallback name is made unique by the clock. That file is not created here and not
            // marked for deletion on exit.
            return new File(System.getProperty("java.io.tmpdir"), "TA" + System.nanoTime() + extension);
        }
    }

    /** Messages shown by the GUI are also logged here. */
    public static void handleMessage(String message) {
        System.out.println(message);
    }

    /** Clone image: "tracked_clone.tif" for 0 or less, else "tracked_clone_NNN.tif". */
    public static String binaryImageName(int nb) {
        // For example, 7 gives "tracked_clone_007.tif".
        return nb <= 0 ? "tracked_clone.tif" : "tracked_clone_" + create_number_of_the_appropriate_size(nb, 3) + ".tif";
    }

    /** Segmentation image of a channel: "handCorrection.tif" for 0 or less, else "handCorrection_NNN.tif". */
    public static String getChannelName(int channel) {
        return channel <= 0 ? "handCorrection.tif" : "handCorrection_" + create_number_of_the_appropriate_size(channel, 3) + ".tif";
    }

    public static String getImageFileName(int channel) {
        return getChannelName(channel);
    }

    /** File name of an image type index; unknown indexes give handCorrection.tif. */
    public static String indexToFileName(int index) {
        // Negative or too large indexes fall back to index 0, so a bad index never throws.
        return index >= 0 && index < IMAGE_FILES.length ? IMAGE_FILES[index] : IMAGE_FILES[0];
    }

    public static String getImageName(int nb) {
        return indexToFileName(nb);
    }

    public static String getSeriesName(int index) {
        return indexToFileName(index);
    }

    /** "ch1"/"red" 0, "ch2"/"green" 1, "ch3"/"blue" 2, anything else (grey, 16 bits) 3. */
    public static int getChannelIndex(String channel) {
        // Case and surrounding spaces are ignored, so " Red " gives 0.
        String c = channel.trim().toLowerCase();
        if (c.equals("ch1") || c.equals("red")) return 0;
        if (c.equals("ch2") || c.equals("green")) return 1;
        if (c.equals("ch3") || c.equals("blue")) return 2;
        return 3;
    }

    /** Right shift of a channel in a 24-bit pixel: red 16, green 8, blue and grey/16 bits 0. */
    public static int getChannelShift(int channel) {
        // Shift first, then mask with 0xFF. For green, 0x123456 >> 8 & 0xFF is 0x34.
        return channel == 0 ? 16 : channel == 1 ? 8 : 0;
    }

    public static int getShift(int channel) {
        return getChannelShift(channel);
    }

    /** 0xFF for every channel: 16-bit input is read through its 8-bit view here. */
    public static int getChannelMask(int channel) {
        return 0xFF;
    }

    /** 0xFF for red, green, blue; 0xFFFF for a raw 16-bit value. */
    public static int getMask(int channel) {
        return channelMask(channel, 0xFFFF);
    }

    static int channelMask(int channel, int wideMask) {
        // Only 0 to 2 are colour channels; 3 and every other value, negatives included, get
        // wideMask.
        return channel >= 0 && channel <= 2 ? 0xFF : wideMask;
    }

    /** An independent MyBufferedImage copy (a 16-bit image stays 16-bit with its raw values); null gives null. */
    public static BufferedImage copyImg(BufferedImage img) {
        if (img == null) return null;
        int w = img.getWidth();
        int h = img.getHeight();
        MyBufferedImage copy = new MyBufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // One bulk getRGB/setRGB pass copies every pixel into a new raster, so later edits to
        // either image stay separate.
        copy.setRGB(0, 0, w, h, img.getRGB(0, 0, w, h, null, 0, w), 0, w);
        copy.bits16 = is16Bits(img);
        return copy;
    }

    public static boolean is16Bits(BufferedImage img) {
        return img instanceof MyBufferedImage && ((MyBufferedImage) img).is16Bits();
    }

    /** A new RGB copy; 16-bit input gives its 8-bit view. The int options are not used. */
    public static BufferedImage convertImage(BufferedImage img, int firstOption) {
        return copyImg(is16Bits(img) ? ((MyBufferedImage) img).get8BitsImage() : img);
    }

    public static BufferedImage convertImage(BufferedImage img, int firstOption, int secondOption) {
        return convertImage(img, firstOption);
    }

    /** Pixels whose low byte is at least value become fg, the others 0. */
    public static BufferedImage toMask(BufferedImage img, int value, int fg) {
        BufferedImage mask = new MyBufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // Only the low byte is tested. With value 128, the pixel 0x0000FF passes and
                // 0xFF0000 gives 0.
                mask.setRGB(x, y, (img.getRGB(x, y) & 0xFF) >= value ? fg : 0);
            }
        }
        return mask;
    }

    /** A coarse version of img at the same size: shrunk by reductionPercent, then back up. */
    public BufferedImage rescale(BufferedImage img, int reductionPercent) {
        int w = img.getWidth();
        int h = img.getHeight();
        // A reduction of 0 or less keeps the full size, so a plain copy is returned.
        if (reductionPercent <= 0) return copyImg(img);
        // Each side keeps at least 1 pixel. A 10-pixel side reduced by 30% gives 10*70/100 = 7,
        // and 100% would give 0, which is raised to 1.
        BufferedImage small = new MyBufferedImage(Math.max(1, w * (100 - reductionPercent) / 100), Math.max(1, h * (100 - reductionPercent) / 100), BufferedImage.TYPE_INT_RGB);
        BufferedImage out = new MyBufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        draw(img, small);
        draw(small, out);
        return out;
    }

    private static void draw(Image src, BufferedImage dest) {
        Graphics2D g = dest.createGraphics();
        // Bilinear interpolation in both passes makes the result smooth rather than blocky.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, dest.getWidth(), dest.getHeight(), null);
        // Graphics contexts hold native resources, so this one is released right away.
        g.dispose();
    }

    /** The 3x3 values around (x,y), row by row, each anded with bitMask. */
    public static int[] get3x3Neighborhood(BufferedImage img, int x, int y, int bitMask) {
        int[] values = new int[9];
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                // The index is (dy+1)*3+(dx+1): 0 is top-left, 4 the centre and 8 bottom-right.
                // (x,y) must be at least one pixel in from every edge.
                values[(dy + 1) * 3 + dx + 1] = img.getRGB(x + dx, y + dy) & bitMask;
            }
        }
        return values;
    }

    /** Writes pattern (same order as get3x3Neighborhood) around (x,y), in place. */
    public static BufferedImage apply3x3Pattern(BufferedImage img, int x, int y, int[] pattern) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                // pattern needs at least 9 entries, and the same border rule as get3x3Neighborhood
                // applies.
                img.setRGB(x + dx, y + dy, pattern[(dy + 1) * 3 + dx + 1]);
            }
        }
        return img;
    }

    /** A new list of the reserved colours, in 24-bit and opaque ARGB forms. */
    public static ArrayList<Integer> createArrayListWithForbiddenColors() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int c : FORBIDDEN_COLORS) {
            list.add(c);
            // Both forms are listed because callers may hold getRGB values with alpha 0xFF or
            // plain 24-bit values.
            list.add(c | 0xFF000000);
        }
        return list;
    }

    /** A random 24-bit colour that is neither reserved nor in existing (which may be null); callers add it themselves. */
    public static int new_unique_random_color(Collection existing) {
        ArrayList<Integer> forbidden = createArrayListWithForbiddenColors();
        while (true) {
            // The bound 0x1000000 keeps the draw between 0 and 0xFFFFFF.
            int c = random.nextInt(0x1000000);
            if (forbidden.contains(c)) continue;
            // The loop only ends once a free colour is drawn, so it slows down as the free colours
            // run out.
            if (existing != null && (existing.contains(c) || existing.contains(c | 0xFF000000))) continue;
            return c;
        }
    }

    /** Restarts the colour sequence from its fixed seed. */
    public static void reinitRandom() {
        random = new Random(COLOR_SEED);
    }

    /** Kernel length: odd, so the peak sits at length/2. */
    public static int optimalKernelSize(int size) {
        // 4 gives 5, while 5 stays 5.
        return size % 2 == 0 ? size + 1 : size;
    }

    public static int return_next_multiple_of_8(int n) {
        // Rounds up: 9 gives 16, 16 stays 16 and 0 stays 0.
        return ((n + 7) / 8) * 8;
    }

    /** Duplicates removed, first occurrences kept in order. */
    public static <T> ArrayList<T> uniqueElements(ArrayList<T> list) {
        // LinkedHashSet keeps insertion order, so the first occurrence of each value wins.
        return new ArrayList<T>(new LinkedHashSet<T>(list));
    }

    /** The entries ordered by value, ascending unless descending. */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map, final boolean descending) {
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        // Collections.sort is stable, so entries with equal values keep the map's iteration order.
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                int r = a.getValue().compareTo(b.getValue());
                return descending ? -r : r;
            }
        });
        // LinkedHashMap keeps the sorted order; a HashMap would lose it.
        Map<K, V> sorted = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> e : entries) sorted.put(e.getKey(), e.getValue());
        return sorted;
    }

    /** Starts ImageJ unless it runs already; nothing when headless. */
    public static void openImageJ() {
        // IJ.getInstance is null until an ImageJ window exists, so repeated calls reuse the one
        // that is open.
        if (!GraphicsEnvironment.isHeadless() && IJ.getInstance() == null) new ImageJ();
    }

    /** Shows img, or the stack it was loaded from, in ImageJ; 16-bit images keep their depth. Nothing when headless. */
    public static void showInImageJ(BufferedImage img) {
        if (img == null || GraphicsEnvironment.isHeadless()) return;
        ImagePlus stack = img instanceof MyBufferedImage ? ((MyBufferedImage) img).getStack() : null;
        (stack != null ? stack : ImageSaver.toImagePlus(img, "image")).show();
    }

    public static void copyToClipboard(final BufferedImage img) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            // flavor is not checked because imageFlavor is the only flavour offered.
            public Object getTransferData(DataFlavor flavor) {
                return img;
            }
        }, null);
    }

    /**
     * Demo image for the main methods. No image resource ships with the program, so it is drawn:
     * white 1-pixel membranes around 32x32 cells on a grey gradient.
     */
    public static BufferedImage getTestImage(Class c) {
        BufferedImage img = new MyBufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                // (x+y)/4 runs from 0 to (255+255)/4 = 127, so the background never reaches the
                // white of the membranes.
                int grey = (x + y) / 4;
                // The lines fall at 0, 32, ... 224, leaving 31-pixel cell interiors. No line
                // closes the right and bottom edges.
                img.setRGB(x, y, x % 32 == 0 || y % 32 == 0 ? 0xFFFFFF : (grey << 16) | (grey << 8) | grey);
            }
        }
        return img;
    }

    public static BufferedImage loadTestImage(Class c) {
        return getTestImage(c);
    }

    public static BufferedImage loadDefaultImage(Class c) {
        return getTestImage(c);
    }
}
