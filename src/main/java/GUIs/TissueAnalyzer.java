package GUIs;

import Commons.CommonClassesLight;
import Commons.CommonUtils;
import Commons.GenericFunctionTools;
import Commons.ImageLoader;
import Commons.ImageSaver;
import Commons.MyBufferedImage;
import Commons.MyWriter;
import Commons.PaintedButton;
import Dialogs.FileDropList;
import Dialogs.ImagePane;
import Tools.CorrectionValidator;
import Tools.DebounceTimer;
import Tools.MaskCorrectionTask;
import Tools.TextFileHelper;
import obfuscated.BitDepthConverter;
import obfuscated.CellColorCollector;
import obfuscated.HandCorrectionTask;
import obfuscated.HandCorrector;
import obfuscated.ImageCorrector;
import obfuscated.ImageMaskTask;
import obfuscated.MacroRunner;
import obfuscated.ParallelRegionScanner;
import obfuscated.SeededWatershedDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Timer;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;

/**
 * The main window: the image list, the Viewer with its editing tools, and the job buttons that run
 * the analysis classes on the list's images. Every image NAME.tif keeps its outputs in NAME/.
 */
public class TissueAnalyzer extends JFrame {

    public static final long serialVersionUID = 1L;
    public static final int CURRENT_YEAR = Calendar.getInstance().get(Calendar.YEAR);
    static boolean debugMode = false;
    static boolean alreadyExists = false;
    /** True when started by main: closing the window then ends the process. */
    static boolean standalone = false;
    static ImagePane IP;
    static FileDropList imgList;
    private static TissueAnalyzer instance;

    // the viewer and editing tasks, queued in order by run(Runnable)
    Runnable About, apply_small_cell_remover, save_current_wshed_msk, apply_drawing, undo_last,
            zoomplus, zoommoins, sendToClipboard, sendToIJ, two_clicks_watershed_line;
    volatile ProgressMonitor pr;
    int id;
    JTabbedPane tabbed_pane = new JTabbedPane();
    JComboBox combo = new JComboBox();
    Color color_picker_color = Color.BLACK;
    JLabel pixel_infos_label = new JLabel(" ");
    boolean view_running = false;
    File macroFile;
    JPanel jPanel11 = new JPanel(new BorderLayout());

    private final ImagePane myIP;
    private final FileDropList myList;
    private final JScrollPane viewerScroll;
    private final ArrayDeque<BufferedImage> undoStack = new ArrayDeque<BufferedImage>();
    private final HashMap<Object, Job> jobsBySource = new HashMap<Object, Job>();
    final LinkedHashMap<String, Job> jobsById = new LinkedHashMap<String, Job>();
    /** Spinners whose values are kept between sessions, by name. */
    private final LinkedHashMap<String, JSpinner> settings = new LinkedHashMap<String, JSpinner>();
    private final File settingsFile;
    private final DebounceTimer settingsSaver = new DebounceTimer(500) {
        @Override
        public void onTimeout() {
            saveSettings();
        }
    };
    private final Timer maskTimer = new Timer(true);
    private boolean updatingCombo = false;
    private boolean closing = false;
    /** True while a macro plays: dialogs are not shown and nothing is recorded. */
    private boolean playing = false;
    private int listeners = 0;
    /** The thread of the last job started by testTAsynchro. */
    Thread worker;

    // controls read by the viewer and editing tasks
    private final JSpinner penSize = spinner("pen size", 3, 1, 100, 1);
    private final JSpinner smallCellSize = spinner("small cell size", 10, 1, 100000, 1);
    private final JSpinner channel = spinner("channel", 1, 0, 3, 1);
    private final JSlider transparency = new JSlider(0, 100, 75);
    private final JLabel[] channelLabels = {new JLabel(" R "), new JLabel(" G "), new JLabel(" B ")};
    private final PaintedButton firstColor = new PaintedButton(), secondColor = new PaintedButton();
    private final JTextField searchedColor = new JTextField(8);
    private final JRadioButton searchCells = new JRadioButton("cells", true), searchBonds = new JRadioButton("bonds");
    private final JRadioButton pointMode = new JRadioButton("points", true), lineMode = new JRadioButton("lines");
    private final JTextArea macroText = new JTextArea(12, 30);
    private final JToggleButton recordMacro = new JToggleButton("Record");

    public static void main(String[] args) {
        standalone = true;
        EventQueue.invokeLater(new MainRunner(args));
    }

    public TissueAnalyzer() {
        super("Epithelia analyzer");
        myIP = new ColorPickerPane(this);
        myList = new FileDropList();
        IP = myIP;
        imgList = myList;
        if (instance == null || !instance.isDisplayable()) {
            instance = this;
            CommonClassesLight.GUI = this;
        }
        String userFolder = new CommonUtils().getUserFolder(TissueAnalyzer.class);
        settingsFile = new File(userFolder, "settings.txt");
        macroFile = new File(userFolder, "macro.txt");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowCloseListener(this));

        // the list, on the left
        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        listButtons.add(new JButton(new LoadButtonAction(this, "Load")));
        JButton copy = new JButton("Copy"), paste = new JButton("Paste");
        copy.addActionListener(new CopyListListener(this));
        paste.addActionListener(new PasteListListener(this));
        listButtons.add(copy);
        listButtons.add(paste);
        JRadioButton all = new JRadioButton("all images", true), selected = new JRadioButton("selected images");
        group(all, selected);
        all.setActionCommand("all");
        selected.setActionCommand("selected");
        all.addActionListener(new ProcessingModeListener(this));
        selected.addActionListener(new ProcessingModeListener2(this));
        JCheckBox asSingle = new JCheckBox("several folders as one series");
        asSingle.addActionListener(new MultipleAsSingleListener(this));
        JPanel listOptions = column(row(new JButton(new FileRenameAction(this, "Rename"))), row(all, selected), row(asSingle));
        myList.list.addListSelectionListener(new ImageListSelectionListener(this));
        jPanel11.add(listButtons, BorderLayout.NORTH);
        jPanel11.add(myList, BorderLayout.CENTER);
        jPanel11.add(listOptions, BorderLayout.SOUTH);
        jPanel11.setBorder(BorderFactory.createTitledBorder("Images"));
        new DropTarget(this, new ImageDropHandler(this));
        new DropTarget(myList.list, new ImageDropHandler(this));

        // the viewer, shown in whichever tab is selected
        myIP.setDrawable(true);
        myIP.configure(firstColor, secondColor);
        myIP.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // the stroke that starts here can be undone
                rememberMask();
            }
        });
        viewerScroll = new JScrollPane(myIP);
        initTasks();
        buildViewerTab();
        buildSegmentationTab();
        buildCorrectionTab();
        buildTrackingCorrectionTab();
        buildTrackingTab();
        buildClonesAndFlowsTab();
        buildMeasuresTab();
        buildExportTab();
        buildMacroTab();
        buildDatabaseTab();
        tabbed_pane.addChangeListener(e -> showViewerInSelectedTab());
        showViewerInSelectedTab();

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(pixel_infos_label, BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPanel11, tabbed_pane);
        split.setDividerLocation(260);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setJMenuBar(buildMenus());
        bindKeys();
        loadSettings();
        setSize(1280, 800);
    }

    // ------------------------------------------------------------------ start and close

    /** The ImageJ plug-in entry: shows the single window of this program. */
    public void run(String arg) {
        if (instance != null && instance != this && instance.isDisplayable()) {
            // a window is already open: this one gives the shared list and viewer back and goes
            IP = instance.myIP;
            imgList = instance.myList;
            dispose();
        } else {
            instance = this;
        }
        SwingUtilities.invokeLater(new InstanceStartupTask(this));
    }

    static TissueAnalyzer getInstance() {
        alreadyExists = instance.isShowing();
        return instance;
    }

    void onClose(WindowEvent e) {
        if (closing) return;
        closing = true;
        saveSettings();
        maskTimer.cancel();
        if (instance == this) instance = null;
        dispose();
        if (standalone) System.exit(0);
    }

    /** Flashes the component a few times to draw the eye to it. */
    static void blinkAnything(final JComponent c) {
        final Color original = c.getBackground();
        final javax.swing.Timer t = new javax.swing.Timer(150, null);
        t.addActionListener(new ActionListener() {
            int n = 0;

            public void actionPerformed(ActionEvent e) {
                c.setBackground(n % 2 == 0 ? Color.ORANGE : original);
                if (++n >= 6) {
                    c.setBackground(original);
                    t.stop();
                }
            }
        });
        t.start();
    }

    /** Queues a viewer or editing task; tasks run one after the other, in the order given. */
    void run(Runnable task) {
        if (task != null) EventQueue.invokeLater(task);
    }

    /** A message box while the window shows, the console in batch mode. */
    void say(String message) {
        if (isShowing()) CommonUtils.Warning(message);
        else System.out.println(message);
    }

    // ------------------------------------------------------------------ the image list

    void load_buttonActionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        for (File f : fc.getSelectedFiles()) myList.acceptdata(f.getPath());
        myList.addAllToList();
    }

    void copyListActionPerformed(ActionEvent e) {
        myList.copySelectedToClipboard();
    }

    void PasteListActionPerformed(ActionEvent e) {
        myList.processDrop(null);
    }

    void PA_processing_mode(ActionEvent e) {
        myList.setMode("selected".equals(e.getActionCommand()) ? FileDropList.MODE_SELECTED : FileDropList.MODE_ALL);
    }

    /** Several folders make one series: the list's order is then the frame order, whatever the folders. */
    void multipleAsSingle(ActionEvent e) {
        if (((AbstractButton) e.getSource()).isSelected() && myList.hasMultipleDirectories()) {
            say("The images come from several folders; they are processed as one series in the list's order.");
        }
    }

    void movnext_actionPerformed(ActionEvent e) {
        move(1);
    }

    void movprev_actionPerformed(ActionEvent e) {
        move(-1);
    }

    private void move(int step) {
        int n = myList.getFullList().size();
        if (n == 0) return;
        int i = myList.list.getSelectedIndex();
        myList.setSelectedIndex(Math.max(0, Math.min(n - 1, i < 0 ? 0 : i + step)));
    }

    void img_list_valueChanged(ListSelectionEvent e) {
        if (e != null && e.getValueIsAdjusting()) return;
        String path = myList.getSelectedValue();
        if (path == null) return;
        BufferedImage img = new ImageLoader().load(path);
        if (img == null) return;
        myIP.setImage(img);
        BufferedImage mask = new ImageLoader().load(folder() + "/handCorrection.tif");
        if (mask != null) myIP.setMask(mask, true, true);
        else myIP.resetMask();
        undoStack.clear();
        combo.setSelectedIndex(-1);
        SwingUtilities.invokeLater(new UpdateComboTask(this));
        viewerScroll.revalidate();
        myIP.repaint();
    }

    /** The result folder of the selected image, or null. */
    String folder() {
        String path = myList.getSelectedValue();
        return path == null ? null : CommonUtils.getName(path);
    }

    // ------------------------------------------------------------------ the viewer

    /** Fills c with the selected image and the image files of its result folder. */
    void updateCombo(JComboBox c) throws Exception {
        String path = myList.getSelectedValue();
        Object shown = c.getSelectedItem();
        updatingCombo = true;
        try {
            c.removeAllItems();
            if (path == null) return;
            c.addItem(new File(path).getName());
            for (Object f : CommonUtils.list_whatever_full_path(folder(), false, new String[]{".tif", ".tiff", ".png", ".jpg", ".bmp", ".gif"})) {
                c.addItem(new File((String) f).getName());
            }
            c.setSelectedItem(shown == null ? c.getItemAt(0) : shown);
        } finally {
            updatingCombo = false;
        }
    }

    void comboActionPerformed(ActionEvent e) {
        if (!updatingCombo) update_gui(null);
    }

    /** Shows again, from disk, the image chosen in the combo: the list's image or one of its outputs. */
    void update_gui(ActionEvent e) {
        String path = myList.getSelectedValue();
        if (path == null) return;
        int i = combo.getSelectedIndex();
        BufferedImage img = new ImageLoader().load(i <= 0 ? path : folder() + "/" + combo.getSelectedItem());
        if (img != null) myIP.setImage(img);
        viewerScroll.revalidate();
        myIP.repaint();
    }

    void mousePressedOnChannel(MouseEvent e) {
        for (JLabel l : channelLabels) {
            if (l == e.getSource()) l.setEnabled(!l.isEnabled());
        }
        myIP.setColorModel(channelLabels[0].isEnabled(), channelLabels[1].isEnabled(), channelLabels[2].isEnabled(), true);
        update_gui(null);
    }

    void change_transparency(ChangeEvent e) {
        myIP.setMaskTransparency(transparency.getValue() / 100f);
        myIP.repaint();
    }

    /** Hides the mask for a moment; MaskPanelResetTask shows it again. */
    void peekUnderMask() {
        if (view_running) return;
        view_running = true;
        myIP.setMaskPanelVisible(false);
        maskTimer.schedule(new MaskPanelResetTask(this), 1500);
    }

    void strokeSizeStateChanged(ChangeEvent e) {
        myIP.setStroke(((Number) penSize.getValue()).floatValue());
    }

    void mode_changed(ActionEvent e) {
        myIP.setShapeToDraw(lineMode.isSelected() ? ImagePane.LINE : ImagePane.POINT);
    }

    /** Keeps a copy of the mask so that the next edit can be undone. */
    private void rememberMask() {
        BufferedImage m = myIP.getMask();
        if (m == null) return;
        undoStack.push(m);
        while (undoStack.size() > 20) undoStack.removeLast();
    }

    private void initTasks() {
        zoomplus = () -> zoom(1.5);
        zoommoins = () -> zoom(1 / 1.5);
        sendToClipboard = () -> myIP.sendImageToClipboard();
        sendToIJ = () -> myIP.sendImageToImageJ();
        undo_last = () -> {
            if (!undoStack.isEmpty()) myIP.setMask(undoStack.pop(), true, true);
        };
        two_clicks_watershed_line = () -> {
            if (!myIP.getLastClicks().hasAtLeastTwoPoints()) {
                say("Click twice on the image first: the line joins the last two clicks");
                return;
            }
            ArrayList points = myIP.getLastClicks().getPoints();
            Point a = (Point) points.get(points.size() - 2), b = (Point) points.get(points.size() - 1);
            rememberMask();
            BufferedImage mask = myIP.getMask();
            Graphics2D g = mask.createGraphics();
            g.setColor(Color.WHITE);
            g.drawLine(a.x, a.y, b.x, b.y);
            g.dispose();
            myIP.setMask(mask, true, true);
            myIP.resetLastClicks();
        };
        apply_small_cell_remover = () -> {
            BufferedImage mask = myIP.getMask();
            if (mask == null) return;
            rememberMask();
            myIP.setMask(new ImageCorrector().correct(mask, ((Number) smallCellSize.getValue()).intValue()), true, true);
        };
        // the drawn mask seeds a watershed of the image, so the drawn bonds follow the membranes
        apply_drawing = () -> {
            BufferedImage mask = myIP.getMask();
            String path = myList.getSelectedValue();
            if (mask == null || path == null) return;
            rememberMask();
            BufferedImage img = new ImageLoader().load(path);
            myIP.setMask(new BitDepthConverter().segmentWithMask(img, mask, ((Number) channel.getValue()).intValue(), 1.7, 0), true, true);
        };
        save_current_wshed_msk = () -> {
            if (folder() == null || myIP.getMask() == null) {
                say("Please select an image first");
                return;
            }
            ImageSaver.save(myIP.getMask(), folder() + "/handCorrection.tif");
            SwingUtilities.invokeLater(new UpdateComboTask(this));
        };
        About = () -> JOptionPane.showMessageDialog(this, aboutText(), "About", JOptionPane.INFORMATION_MESSAGE);
    }

    private void zoom(double factor) {
        myIP.setZoom(ImagePane.zoom_factor * factor);
        viewerScroll.revalidate();
        myIP.repaint();
    }

    private void showViewerInSelectedTab() {
        Component c = tabbed_pane.getSelectedComponent();
        if (c instanceof JPanel && viewerScroll.getParent() != c) {
            ((JPanel) c).add(viewerScroll, BorderLayout.CENTER);
            ((JPanel) c).revalidate();
            c.repaint();
        }
    }

    private void buildViewerTab() {
        combo.addActionListener(new ComboListener(this));
        transparency.addChangeListener(new TransparencyChangeListener(this));
        JPanel channels = row(new JLabel("channels:"));
        for (JLabel l : channelLabels) {
            l.addMouseListener(new ChannelMouseAdapter(this));
            channels.add(l);
        }
        JButton peek = new JButton("Peek under the mask");
        peek.addActionListener(e -> peekUnderMask());
        addTab("Viewer",
                row(new JLabel("show:"), combo),
                row(new JButton(new ZoomPlusAction(this, "Zoom +")), new JButton(new ZoomMinusAction(this, "Zoom -"))),
                channels,
                row(new JLabel("mask transparency"), transparency),
                row(new JButton(new MaskPanelToggleAction(this, "Mask on/off")), peek),
                row(new JButton(new SendToIJAction(this, "To ImageJ")), new JButton(new SendToClipboardAction(this, "To clipboard"))),
                row(new JButton(new OpenImageJAction(this, "Open ImageJ with it"))));
    }

    private void buildCorrectionTab() {
        group(pointMode, lineMode);
        pointMode.addActionListener(new ModeChangedListener1(this));
        lineMode.addActionListener(new ModeChangedListener2(this));
        penSize.addChangeListener(new StrokeSizeChangeListener(this));
        strokeSizeStateChanged(null);
        JPanel tools = column(
                row(new JLabel("draw"), pointMode, lineMode, new JLabel("pen size"), penSize),
                row(new JButton(new ApplyDrawingAction(this, "Apply drawing")), new JButton(new UndoAction(this, "Undo"))),
                row(new JButton(new WatershedLineAction(this, "Bond between the last two clicks"))),
                row(new JButton(new ApplySmallCellRemoverAction(this, "Remove cells under")), smallCellSize, new JLabel("px")),
                row(new JButton(new SaveWatershedMaskAction(this, "Save")), new JButton(new ApplyAndSaveAction(this, "Remove small cells and save"))));
        tools.setBorder(BorderFactory.createTitledBorder("Edit the mask of the current image (right click erases)"));
        JPanel jobs = column();
        jobs.setBorder(BorderFactory.createTitledBorder("Images of the list"));
        addJob(jobs, "cleanJunctions", "Clean junction patterns", (files, p) -> {
            track(new HandCorrectionTask()).correctAll(files);
            return null;
        });
        addJob(jobs, "removeWeakBonds", "Remove weak bonds", (files, p) -> {
            track(new HandCorrector()).correctAll(files, p.i(0), p.d(1), p.i(2), p.i(3), p.i(4), p.d(5));
            return null;
        }, "channel", spinner("weak bond channel", 1, 0, 3, 1), "threshold", spinner("weak bond threshold", 0.35, 0, 1, 0.05),
                "neighbours", spinner("weak bond neighbours", 3, 1, 20, 1), "mode (0 median, 1 mean, 2 rank)", spinner("weak bond mode", HandCorrector.MODE_MEDIAN, 0, 2, 1),
                "passes", spinner("weak bond passes", 3, 1, 50, 1), "increase per pass", spinner("weak bond increase", 0.05, 0, 1, 0.01));
        addJob(jobs, "compareMasks", "Which outputs are out of date", (files, p) -> {
            Object[] out = track(new CorrectionValidator()).compareMasksBatch(files, p.s(0), p.s(1), p.i(2));
            if (out == null) return null;
            return out[0] + " of " + files.size() + " images are up to date" + (out[1] == null ? "" : "\n" + out[1]);
        }, "mask", new JTextField("handCorrection.tif", 12), "compared with", new JTextField("tracked_cells_resized.tif", 12),
                "mode (0 plain, 1 overlap, 3 inverted)", spinner("compare mode", CorrectionValidator.MODE_OVERLAP, 0, 3, 1));
        addTab("Manual correction", tools, jobs);
    }

    private void buildSegmentationTab() {
        JPanel p = column(row(new JLabel("channel (0 red, 1 green, 2 blue, 3 grey)"), channel));
        addJob(p, "watershed", "Watershed segmentation", (files, q) -> {
            track(new BitDepthConverter()).processFolder(files, channelIndex(), q.d(0), q.d(1), q.i(2), q.i(3), q.i(4), q.b(5));
            return null;
        }, "blur from", spinner("watershed blur start", 2.5, 0, 50, 0.1), "to", spinner("watershed blur end", 1.0, 0, 50, 0.1),
                "seed snapping", spinner("watershed seed snapping", 0, 0, 50, 1), "refinement steps", spinner("watershed steps", 30, 0, 500, 1),
                "low resolution factor", spinner("watershed resize", 12, 1, 100, 1), "shuffle flat areas", new JCheckBox("", true));
        asynchronous("watershed");
        addJob(p, "watershedThreshold", "Watershed with threshold", (files, q) -> {
            track(new BitDepthConverter()).processFolderWithThreshold(files, channelIndex(), q.d(0), q.d(1), q.i(2), false, q.d(3));
            return null;
        }, "blur from", spinner("threshold blur start", 1.2, 0, 50, 0.1), "to", spinner("threshold blur end", 0.6, 0, 50, 0.1),
                "steps", spinner("threshold steps", 20, 0, 500, 1), "ratio", spinner("threshold ratio", 0.3, 0, 1, 0.05));
        Job seeded = addJob(p, "seededWatershed", "Seeded watershed from the mask", (files, q) -> {
            BitDepthConverter b = track(new BitDepthConverter());
            for (int i = 0; i < files.size() && !GenericFunctionTools.cancel; i++) {
                String f = CommonUtils.getName(files.get(i));
                BufferedImage img = new ImageLoader().load(files.get(i)), mask = new ImageLoader().load(f + "/handCorrection.tif");
                if (img == null || mask == null) continue;
                if (q.b(2)) mask = invert(mask);
                if (q.i(1) > 0) mask = new ImageCorrector().correct(mask, q.i(1));
                ImageSaver.save(b.segmentWithMask(img, mask, channelIndex(), q.d(0), 0), f + "/handCorrection.tif");
            }
            return null;
        }, "blur", hidden(spinner("seeded blur", 1.7, 0, 50, 0.01)), "ignore seeds under", hidden(spinner("seeded cut off", -1, -1, 100000, 1)),
                "seed is white", hidden(new JCheckBox()));
        seeded.dialog = q -> {
            SeededWatershedDialog d = new SeededWatershedDialog();
            if (JOptionPane.showOptionDialog(this, new Object[]{d}, "Seeded watershed", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) != 0) return false;
            q.set(0, d.getBlur());
            q.set(1, d.getCutOff());
            q.set(2, d.isSeedWhite());
            return true;
        };
        addJob(p, "thresholdMask", "Threshold into mask.tif", (files, q) -> {
            int c = channelIndex();
            track(new ImageMaskTask()).runBatchOnFiles(files, q.i(0), CommonUtils.getChannelShift(c), c == 3 ? 0xFFFFFF : 0xFF, q.b(1), "mask.tif", q.i(2));
            return null;
        }, "threshold", spinner("mask threshold", 30, 0, 65535, 1), "fill holes", new JCheckBox(),
                "remove objects under (px)", spinner("mask min size", 0, 0, 1000000, 1));
        addJob(p, "rebuildMasks", "Rebuild the masks", (files, q) -> {
            track(new ImageMaskTask()).buildMasksForFolder(files, q.i(0), q.i(1));
            return null;
        }, "count up to", spinner("mask erosion", 1000, 0, 1000000, 1), "remove regions under", spinner("mask dilation", 100, 0, 1000000, 1));
        final JTextArea ijMacro = new JTextArea("run(\"Gaussian Blur...\", \"sigma=2\");", 3, 24);
        addJob(p, "imagejMacro", "ImageJ macro on the current image", (files, q) -> {
            String path = myList.getSelectedValue();
            if (path == null) return "Please select an image first";
            BufferedImage out = new MacroRunner().runMacro(new ImageLoader().load(path), q.s(0));
            if (out == null) return "The ImageJ macro failed";
            SwingUtilities.invokeLater(() -> myIP.setImage(out));
            return null;
        }, "macro", ijMacro);
        addTab("Segmentation", p);
    }

    private static BufferedImage invert(BufferedImage img) {
        BufferedImage out = CommonUtils.copyImg(img);
        for (int x = 0; x < out.getWidth(); x++)
            for (int y = 0; y < out.getHeight(); y++)
                out.setRGB(x, y, (out.getRGB(x, y) & 0xFFFFFF) == 0 ? 0xFFFFFF : 0);
        return out;
    }

    private int channelIndex() {
        return ((Number) channel.getValue()).intValue();
    }

    // ------------------------------------------------------------------ fixing tracked cells

    private void buildTrackingCorrectionTab() {
        group(searchCells, searchBonds);
        JButton search = new JButton("Search");
        search.addActionListener(new SearchCellsOrBondsListener(this));
        firstColor.setColor(0);
        secondColor.setColor(0);
        firstColor.addActionListener(e -> color_picker_color = new Color(firstColor.getColor()));
        secondColor.addActionListener(e -> color_picker_color = new Color(secondColor.getColor()));
        JButton later = new JButton("Recolour it in this and later frames");
        later.addActionListener(e -> recolorInLaterFrames());
        JButton unique = new JButton("Pick a colour no frame uses");
        unique.addActionListener(e -> pickUniqueColor());
        JPanel p = column(
                row(new JLabel("find the colour"), searchedColor, searchCells, searchBonds, search),
                row(new JLabel("picked colours (click to use one):"), firstColor, secondColor),
                row(new JButton(new RecolorCellAction(this, "Recolour the clicked cell")), later),
                row(unique));
        addJob(p, "carryColours", "Carry the tracking colours onto the edited masks", (files, q) -> {
            track(new MaskCorrectionTask()).processFileList(files, "tracked_cells_resized.tif", true);
            return null;
        });
        addTab("Tracking correction", p);
    }

    void searchCellsOrBondsActionPerformed(ActionEvent e) {
        try {
            String s = searchedColor.getText().trim();
            id = s.startsWith("#") || s.startsWith("0x") ? Integer.parseInt(s.replace("#", "").replace("0x", ""), 16) : Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            say("Please type the colour to find, as a number or as #RRGGBB");
            return;
        }
        new Thread(searchBonds.isSelected() ? new BondSearchTask(this, this) : new CellSearchTask(this, this)).start();
    }

    private void recolorInLaterFrames() {
        Point p = myIP.getClickCoords();
        int frame = myList.getFullIndex();
        if (p == null || frame < 0) {
            say("Please click on a cell to recolor first");
            return;
        }
        if (!new ParallelRegionScanner().scanParallel(myList.getFullList(), frame, p, color_picker_color.getRGB() & 0xFFFFFF)) {
            say("There is no cell at the clicked point");
        }
        update_gui(null);
    }

    private void pickUniqueColor() {
        int c = track(new CellColorCollector()).pickUniqueColor(myList.getFullList());
        color_picker_color = new Color(c);
        firstColor.setColor(c);
    }

    // ------------------------------------------------------------------ the analysis jobs of the other tabs

    private void buildTrackingTab() {
        JPanel p = column();
        addTab("Tracking", p);
    }

    private void buildClonesAndFlowsTab() {
        JPanel p = column();
        addTab("Clones and flows", p);
    }

    private void buildMeasuresTab() {
        JPanel p = column();
        addTab("Measures", p);
    }

    void polarityRadioactioperf(ActionEvent e) {
    }

    private void buildExportTab() {
        JPanel p = column();
        addTab("ROIs and export", p);
    }

    void sendToIJRoiManager(ActionEvent e) {
    }

    void import_ROI_from_imageJActionPerformed(ActionEvent e) {
    }

    private void buildDatabaseTab() {
        JPanel p = column();
        addTab("Database", p);
    }

    void testImportInTADB(ActionEvent e) {
    }

    void Export_Table_2_CSV_FileActionPerformed(ActionEvent e) {
    }

    void reset_tableActionPerformed(ActionEvent e) {
    }

    void LoadNextTip(ActionEvent e) {
    }

    private String aboutText() {
        return "Epithelia analyzer " + CURRENT_YEAR;
    }

    // ------------------------------------------------------------------ job buttons and their dispatch

    /** The work of a job on the list's current images; a returned text is shown to the user. */
    interface Work {
        String run(ArrayList<String> files, Job job) throws Exception;
    }

    /** Asks for a job's parameters in its dialog and puts them into the job's controls; false cancels. */
    interface Dialog {
        boolean ask(Job job);
    }

    /** A job button with the controls that hold its parameters, which macros record with it. */
    final class Job {
        final String id;
        final JButton button;
        final JComponent[] params;
        final Work work;
        Dialog dialog;

        Job(String id, JButton button, JComponent[] params, Work work) {
            this.id = id;
            this.button = button;
            this.params = params;
            this.work = work;
        }

        String s(int i) {
            JComponent c = params[i];
            if (c instanceof JSpinner) return ((JSpinner) c).getValue().toString();
            if (c instanceof AbstractButton) return Boolean.toString(((AbstractButton) c).isSelected());
            if (c instanceof JComboBox) return String.valueOf(((JComboBox) c).getSelectedItem());
            return ((javax.swing.text.JTextComponent) c).getText();
        }

        int i(int i) {
            return (int) Math.round(d(i));
        }

        double d(int i) {
            return Double.parseDouble(s(i));
        }

        boolean b(int i) {
            return Boolean.parseBoolean(s(i));
        }

        /** Sets a parameter from its value or from its recorded text. */
        void set(int i, Object v) {
            JComponent c = params[i];
            String t = String.valueOf(v);
            if (c instanceof JSpinner) {
                Object old = ((JSpinner) c).getValue();
                ((JSpinner) c).setValue(old instanceof Integer ? (Object) (int) Math.round(Double.parseDouble(t)) : (Object) Double.parseDouble(t));
            } else if (c instanceof AbstractButton) ((AbstractButton) c).setSelected(Boolean.parseBoolean(t));
            else if (c instanceof JComboBox) ((JComboBox) c).setSelectedItem(t);
            else ((javax.swing.text.JTextComponent) c).setText(t.replace("\\n", "\n"));
        }
    }

    /**
     * Adds a job button to the panel, followed by its parameters given as label, control pairs.
     * Each button gets its own one of the identical TestButtonListener classes.
     */
    Job addJob(JPanel panel, String id, String label, Work work, Object... labelsAndControls) {
        JButton button = new JButton(label);
        button.setName(id);
        JComponent[] params = new JComponent[labelsAndControls.length / 2];
        JPanel r = row(button);
        for (int i = 0; i < params.length; i++) {
            params[i] = (JComponent) labelsAndControls[2 * i + 1];
            params[i].setName(id + "." + i);
            if (params[i].isVisible()) {
                r.add(new JLabel((String) labelsAndControls[2 * i]));
                r.add(params[i] instanceof JTextArea ? new JScrollPane(params[i]) : params[i]);
            }
        }
        panel.add(r);
        Job job = new Job(id, button, params, work);
        button.addActionListener(testButtonListener(listeners++));
        jobsBySource.put(button, job);
        jobsById.put(id, job);
        return job;
    }

    /** The job's button runs it off the event thread, through testTAsynchro. */
    void asynchronous(String jobId) {
        JButton b = jobsById.get(jobId).button;
        for (ActionListener l : b.getActionListeners()) b.removeActionListener(l);
        int n = listeners++ % 3;
        b.addActionListener(n == 0 ? new TAsynchroListener(this) : n == 1 ? new TaSynchroTestListener(this) : new TestAsynchroListener(this));
    }

    /** The dispatcher of every job button: runs the job of the event's source on the list's current images. */
    void test_button_action_performed(ActionEvent evt) {
        Job job = jobsBySource.get(evt.getSource());
        if (job == null) return;
        ArrayList<String> files = new ArrayList<String>();
        for (Object o : myList.getCurrentItems()) files.add(o.toString());
        if (files.isEmpty()) {
            blinkAnything(jPanel11);
            say("Please add images to the list first");
            return;
        }
        if (!playing && job.dialog != null && isShowing() && !job.dialog.ask(job)) return;
        if (recordMacro.isSelected() && !playing) record(job);
        GenericFunctionTools.cancel = false;
        pr = isShowing() ? new ProgressMonitor(this, "Please wait...", job.button.getText(), 0, 100) : null;
        String message;
        try {
            message = job.work.run(files, job);
        } catch (Exception e) {
            e.printStackTrace();
            message = job.button.getText() + " failed: " + e;
        } finally {
            if (pr != null) pr.close();
            pr = null;
        }
        if (message != null) say(message);
        SwingUtilities.invokeLater(() -> {
            update_gui(null);
            new UpdateComboTask(this).run();
        });
    }

    /** Runs the job of the event's source on its own thread, so that the window stays live. */
    void testTAsynchro(final ActionEvent evt) {
        worker = new Thread(() -> test_button_action_performed(evt));
        worker.start();
    }

    /** Gives the task the window's progress monitor, through which the user can also cancel it. */
    <T extends GenericFunctionTools> T track(T task) {
        ProgressMonitor p = pr;
        if (p != null) task.addAvancementListener(p);
        return task;
    }

    private ActionListener testButtonListener(int n) {
        switch (n % 12) {
            case 0: return new TestButtonListener(this);
            case 1: return new TestButtonListener1(this);
            case 2: return new TestButtonListener2(this);
            case 3: return new TestButtonListener3(this);
            case 4: return new TestButtonListener4(this);
            case 5: return new TestButtonListener5(this);
            case 6: return new TestButtonListener6(this);
            case 7: return new TestButtonListener7(this);
            case 8: return new TestButtonListener8(this);
            case 9: return new TestButtonListener9(this);
            case 10: return new TestButtonListener10(this);
            default: return new TestButtonListener11(this);
        }
    }

    // ------------------------------------------------------------------ macros

    private void record(Job job) {
        TextFileHelper t = new TextFileHelper();
        t.appendLine(macroFile, "Jbutton" + job.id);
        for (int i = 0; i < job.params.length; i++) t.appendToLastLine(macroFile, job.s(i).replace("\n", "\\n"));
        reload_macroActionPerformed(null);
    }

    /** Plays macroFile: each Jbutton line restores its parameters and runs its job to the end. */
    void macroActionPerformed(ActionEvent e) {
        ArrayList lines = macroFile.exists() ? new TextFileHelper().readLines(macroFile) : new ArrayList();
        playing = true;
        try {
            for (Object o : lines) {
                String line = (String) o;
                if (!line.startsWith("Jbutton")) continue;
                String[] parts = line.split("\t", -1);
                Job job = jobsById.get(parts[0].substring("Jbutton".length()));
                if (job == null) {
                    System.err.println("unknown job in the macro: " + parts[0]);
                    continue;
                }
                for (int i = 1; i < parts.length && i <= job.params.length; i++) job.set(i - 1, parts[i]);
                test_button_action_performed(new ActionEvent(job.button, ActionEvent.ACTION_PERFORMED, job.id));
            }
        } finally {
            playing = false;
        }
    }

    void reload_macroActionPerformed(ActionEvent e) {
        StringBuilder sb = new StringBuilder();
        if (macroFile.exists()) for (Object l : new TextFileHelper().readLines(macroFile)) sb.append(l).append('\n');
        macroText.setText(sb.toString());
    }

    void save_macro_asActionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser(macroFile.getParentFile());
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        macroFile = fc.getSelectedFile();
        new MyWriter().apply(macroFile.getPath(), macroText.getText());
    }

    private void buildMacroTab() {
        JButton reload = new JButton("Reload"), saveAs = new JButton("Save as...");
        reload.addActionListener(new ReloadMacroListener(this));
        saveAs.addActionListener(new SaveMacroAsListener(this));
        JButton clear = new JButton("New");
        clear.addActionListener(e -> {
            new MyWriter().apply(macroFile.getPath(), "");
            reload_macroActionPerformed(null);
        });
        JPanel p = column(row(recordMacro, clear, reload, saveAs), row(new JScrollPane(macroText)));
        addJob(p, "playMacro", "Play the macro", (files, q) -> {
            macroActionPerformed(null);
            return null;
        });
        asynchronous("playMacro");
        reload_macroActionPerformed(null);
        addTab("Macro", p);
    }

    // ------------------------------------------------------------------ settings, keys, menus, layout helpers

    void AnySpinnerStateChangedHandler(ChangeEvent e) {
        settingsSaver.onChange(e);
    }

    private void saveSettings() {
        Properties p = new Properties();
        for (String k : settings.keySet()) p.setProperty(k, settings.get(k).getValue().toString());
        new MyWriter().apply(settingsFile.getPath(), new TextFileHelper().propertiesToLines(p));
    }

    private void loadSettings() {
        if (!settingsFile.exists()) return;
        for (Object o : new TextFileHelper().readLines(settingsFile)) {
            String[] kv = ((String) o).split("\t");
            JSpinner s = kv.length == 2 ? settings.get(kv[0]) : null;
            if (s == null) continue;
            try {
                s.setValue(s.getValue() instanceof Integer ? (Object) Integer.valueOf(kv[1]) : (Object) Double.valueOf(kv[1]));
            } catch (Exception ex) {
                // a value that no longer fits keeps the default
            }
        }
    }

    /** A parameter spinner whose value is kept between sessions under the given name. */
    JSpinner spinner(String name, double value, double min, double max, double step) {
        boolean integer = value == Math.rint(value) && step == Math.rint(step);
        JSpinner s = new JSpinner(integer ? new SpinnerNumberModel((int) value, (int) min, (int) max, (int) step)
                : new SpinnerNumberModel(value, min, max, step));
        settings.put(name, s);
        s.addChangeListener(new SpinnerChangeListener(this));
        return s;
    }

    private static JComponent hidden(JComponent c) {
        c.setVisible(false);
        return c;
    }

    static JPanel row(Component... cs) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        for (Component c : cs) p.add(c);
        p.setAlignmentX(0);
        return p;
    }

    static JPanel column(Component... cs) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        for (Component c : cs) p.add(c);
        return p;
    }

    private static void group(AbstractButton... buttons) {
        ButtonGroup g = new ButtonGroup();
        for (AbstractButton b : buttons) g.add(b);
    }

    /** A tab with its controls on the left and the viewer beside them. */
    private void addTab(String title, Component... parts) {
        JPanel controls = new JPanel(new BorderLayout());
        controls.add(column(parts), BorderLayout.NORTH);
        JPanel tab = new JPanel(new BorderLayout());
        tab.add(new JScrollPane(controls), BorderLayout.WEST);
        tabbed_pane.addTab(title, tab);
    }

    private javax.swing.JMenuBar buildMenus() {
        javax.swing.JMenuBar bar = new javax.swing.JMenuBar();
        javax.swing.JMenu file = new javax.swing.JMenu("File"), help = new javax.swing.JMenu("Help");
        file.add(new LoadButtonAction(this, "Load images..."));
        file.add(new CloseAction(this, "Close"));
        help.add(new AboutAction(this, "About"));
        bar.add(file);
        bar.add(help);
        return bar;
    }

    private void bindKeys() {
        bind("ctrl Z", new UndoAction(this, "undo"));
        bind("meta Z", new UndoAction2(this, "undo"));
        bind("ctrl ENTER", new ApplyDrawingAction(this, "apply"));
        bind("ctrl shift ENTER", new ApplyAndSaveAction(this, "apply and save"));
        bind("ctrl S", new SaveWatershedMaskAction(this, "save"));
        bind("ctrl L", new WatershedLineAction(this, "line"));
        bind("ctrl shift L", new WatershedLineActionTwo(this, "line"));
        bind("PAGE_DOWN", new MoveNextAction(this, "next"));
        bind("alt RIGHT", new MoveNextAction2(this, "next"));
        bind("PAGE_UP", new MovePrevAction1(this, "previous"));
        bind("alt LEFT", new MovePrevAction2(this, "previous"));
        bind("ctrl EQUALS", new ZoomPlusAction(this, "zoom in"));
        bind("ctrl MINUS", new ZoomMinusAction(this, "zoom out"));
        bind("ctrl M", new MaskPanelToggleAction(this, "mask"));
        bind("ctrl W", new CloseAction2(this, "close"));
        bind("F2", new FileRenameAction(this, "rename"));
        bind("ctrl R", new RecolorCellAction(this, "recolor"));
    }

    private void bind(String key, AbstractAction action) {
        JComponent root = getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), key);
        root.getActionMap().put(key, action);
    }
}
