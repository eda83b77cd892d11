/*
 * Runs the main window of an epithelium image analysis program: an image list on the left and a
 * tabbed pane on the right. Each tab keeps its controls on the left, and the single viewer scroll
 * pane is moved into whichever tab is selected. Nearly every analysis button is made by addJob,
 * which pairs the button with a Job holding its parameter controls and a Work lambda. All those
 * buttons lead to test_button_action_performed, either directly or through a worker thread. The
 * dispatcher collects the list's current images, may ask the job's dialog, may record the job as a
 * macro line, runs the work under a progress monitor, and then refreshes the viewer on the event
 * thread. Spinner values are saved to a settings file after a debounce. Macros replay recorded job
 * lines, setting each parameter before the job runs.
 */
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
import obfuscated.WatershedSegmenter;
import obfuscated.CellColorCollector;
import obfuscated.HandCorrectionTask;
import obfuscated.HandCorrector;
import obfuscated.ImageCorrector;
import obfuscated.ImageMaskTask;
import obfuscated.MacroRunner;
import obfuscated.TrackRecolorer;
import obfuscated.SeededWatershedDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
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
    /**
     * Read once, when the class loads. It is used only as the last line of the About text.
     */
    public static final int CURRENT_YEAR = Calendar.getInstance().get(Calendar.YEAR);
    static boolean debugMode = false;
    /**
     * Set by getInstance to whether the current instance was on screen at the moment it was
     * fetched.
     */
    static boolean alreadyExists = false;
    /** True when started by main: closing the window then ends the process. */
    static boolean standalone = false;
    /**
     * Each new window points this static field at its own pane. run(String) points it back at the
     * open window's pane when a second window gives way.
     */
    static ImagePane IP;
    /**
     * Like IP, this static field points at the newest window's list, or back to the open window's
     * list after run(String).
     */
    static FileDropList imgList;
    /**
     * The window that counts as the program's single one. The constructor takes over this field
     * only when it is null or its window is no longer displayable. onClose clears it.
     */
    private static TissueAnalyzer instance;

    // the viewer and editing tasks, queued in order by run(Runnable)
    Runnable about, apply_small_cell_remover, save_current_wshed_msk, apply_drawing, undo_last,
            zoomplus, zoomminus, sendToClipboard, sendToIJ, two_clicks_watershed_line;
    /**
     * A fresh monitor is created for each job and cleared when the job ends. It is null when the
     * window is not showing, as in batch runs. It is volatile because track may read it on a
     * worker thread.
     */
    volatile ProgressMonitor pr;
    /** The colour the cell and bond search look for. */
    int colourToFind;
    JTabbedPane tabbed_pane = new JTabbedPane();
    /**
     * Index 0 holds the selected image itself and the later items hold image files of its result
     * folder. comboActionPerformed ignores the events fired while updateCombo refills it.
     */
    JComboBox combo = new JComboBox();
    /**
     * The colour used for recolouring tracks, set from a picked-colour button or by
     * pickUniqueColor. The ids dialog also reads it as a picked colour.
     */
    Color color_picker_color = Color.BLACK;
    JLabel pixel_infos_label = new JLabel(" ");
    /**
     * peekUnderMask sets this and returns at once while it is true, so a second press cannot
     * schedule another timer while the mask is hidden.
     */
    boolean view_running = false;
    /**
     * The file that record appends to and that play reads. Save as points it elsewhere, and New
     * resets it to ownMacroFile.
     */
    File macroFile;
    /** The window's own macro file, which New empties; Save as points macroFile at another one. */
    private File ownMacroFile;
    /**
     * Besides laying out the list, this panel is what blinkAnything flashes when a job or action
     * needs an image first.
     */
    JPanel listPanel = new JPanel(new BorderLayout());

    /**
     * This window's own pane and list, kept apart from the static IP and imgList, which another
     * window can repoint.
     */
    private final ImagePane myIP;
    private final FileDropList myList;
    /**
     * The one scroll pane around the viewer. A Swing component has only one parent, so adding it
     * to a tab removes it from the tab it was in.
     */
    private final JScrollPane viewerScroll;
    /**
     * Mask snapshots taken before each edit, newest first. rememberMask caps it at 20 and
     * img_list_valueChanged clears it, because a snapshot belongs to one image.
     */
    private final ArrayDeque<BufferedImage> undoStack = new ArrayDeque<BufferedImage>();
    /**
     * Maps each job button to its Job, so the dispatcher can find the job from an event's source.
     */
    private final HashMap<Object, Job> jobsBySource = new HashMap<Object, Job>();
    /**
     * Job ids in creation order. asynchronous, polarityRadioactioperf and macro play find jobs
     * here, and a recorded macro line names a job by this id.
     */
    final LinkedHashMap<String, Job> jobsById = new LinkedHashMap<String, Job>();
    /** Spinners whose values are kept between sessions, by name. */
    private final LinkedHashMap<String, JSpinner> settings = new LinkedHashMap<String, JSpinner>();
    private final File settingsFile;
    /**
     * Every spinner change is handed to onChange through AnySpinnerStateChangedHandler. onTimeout
     * then writes all settings at once, with a delay of 500.
     */
    private final DebounceTimer settingsSaver = new DebounceTimer(500) {
        @Override
        public void onTimeout() {
            saveSettings();
        }
    };
    /**
     * A daemon Timer, so a pending peek cannot keep the JVM alive. onClose cancels it, and its
     * tasks run on the timer's own thread, not the event thread.
     */
    private final Timer maskTimer = new Timer(true);
    /**
     * True while updateCombo empties and refills the combo, whose add and remove calls fire action
     * events.
     */
    private boolean updatingCombo = false;
    /**
     * Makes onClose run its steps once, even when it is reached both from a close action and from
     * the window event.
     */
    private boolean closing = false;
    /** True while a macro plays: dialogs are not shown and nothing is recorded. */
    private boolean playing = false;
    /**
     * A counter shared by addJob and asynchronous. Each new button listener takes the next value,
     * so the listener classes are handed out in turn.
     */
    private int listeners = 0;
    /** The image the running job shows in the Viewer, or null. */
    private volatile BufferedImage shown;
    /** The thread of the last job started by runJobInBackground. */
    Thread worker;

    // controls read by the viewer and editing tasks
    private final JSpinner penSize = spinner("pen size", 3, 1, 100, 1);
    /**
     * Read as the size limit by the small-cell remover, both alone and in Remove small cells and
     * save.
     */
    private final JSpinner smallCellSize = spinner("small cell size", 10, 1, 100000, 1);
    /**
     * Ranges over 0 to 3. The segmentation tab's label reads 0 red, 1 green, 2 blue and 3 grey,
     * and apply_drawing and the segmentation jobs read it.
     */
    private final JSpinner channel = spinner("channel", 1, 0, 3, 1);
    /**
     * The slider runs from 0 to 100 and starts at 75. change_transparency divides the value by 100
     * before giving it to the pane, so 75 becomes 0.75.
     */
    private final JSlider transparency = new JSlider(0, 100, 75);
    /**
     * Clicking a label toggles its enabled state. The three states, in R, G, B order, become the
     * viewer's colour model.
     */
    private final JLabel[] channelLabels = {new JLabel(" R "), new JLabel(" G "), new JLabel(" B ")};
    /**
     * configure hands both buttons to the pane. pickUniqueColor fills the first one, and the clone
     * and ids jobs read both as picked colours.
     */
    private final PaintedButton firstColor = new PaintedButton(), secondColor = new PaintedButton();
    /**
     * Holds the colour typed for a search. Only the first colour that colours() reads from it is
     * used.
     */
    private final JTextField searchedColor = new JTextField(8);
    /**
     * Chooses between BondSearchTask and CellSearchTask when Search is pressed.
     */
    private final JRadioButton searchCells = new JRadioButton("cells", true), searchBonds = new JRadioButton("bonds");
    /**
     * Chooses the shape the pen draws, through mode_changed.
     */
    private final JRadioButton pointMode = new JRadioButton("points", true), lineMode = new JRadioButton("lines");
    private final JTextArea macroText = new JTextArea(12, 30);
    /**
     * While selected, and while no macro is playing, each dispatched job is appended to macroFile
     * before it runs.
     */
    private final JToggleButton recordMacro = new JToggleButton("Record");

    /**
     * Marks the run as standalone, so closing the window ends the process. The window itself is
     * built later, on the event thread, by MainRunner.
     */
    public static void main(String[] args) {
        standalone = true;
        EventQueue.invokeLater(new MainRunner(args));
    }

    public TissueAnalyzer() {
        super("Epithelia analyzer");
        // The pane is built with a reference to this window, which pickUniqueColor relies on when
        // it casts myIP to ColorPickerPane.
        myIP = new ColorPickerPane(this);
        myList = new FileDropList();
        IP = myIP;
        imgList = myList;
        // A window built while another is still displayable does not take over instance.
        // run(String) then disposes of the newer one.
        if (instance == null || !instance.isDisplayable()) {
            instance = this;
            CommonClassesLight.GUI = this;
        }
        // Settings and the default macro share the per-user folder that CommonUtils gives for this
        // class.
        String userFolder = new CommonUtils().getUserFolder(TissueAnalyzer.class);
        settingsFile = new File(userFolder, "settings.txt");
        // Both fields start at the same file. New later resets macroFile to ownMacroFile, even
        // after Save as has moved it.
        macroFile = ownMacroFile = new File(userFolder, "macro.txt");
        // Only disposes this window. Ending the process is left to onClose, which calls
        // System.exit when the program was started by main.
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
        // The action commands are what processingModeChanged compares, so "selected" must stay the
        // command of the second button.
        JRadioButton all = new JRadioButton("all images", true), selected = new JRadioButton("selected images");
        group(all, selected);
        all.setActionCommand("all");
        selected.setActionCommand("selected");
        all.addActionListener(new ProcessingModeListener(this));
        selected.addActionListener(new ProcessingModeListener2(this));
        JCheckBox asSingle = new JCheckBox("several folders as one series");
        asSingle.addActionListener(new MultipleAsSingleListener(this));
        // The Rename button sits in the list's lower options, and F2 is bound to the same action
        // in bindKeys.
        JPanel listOptions = column(row(new JButton(new FileRenameAction(this, "Rename"))), row(all, selected), row(asSingle));
        myList.list.addListSelectionListener(new ImageListSelectionListener(this));
        listPanel.add(listButtons, BorderLayout.NORTH);
        listPanel.add(myList, BorderLayout.CENTER);
        listPanel.add(listOptions, BorderLayout.SOUTH);
        listPanel.setBorder(BorderFactory.createTitledBorder("Images"));
        // Both the frame and the list take drops, so images can be dropped anywhere in the window.
        new DropTarget(this, new ImageDropHandler(this));
        new DropTarget(myList.list, new ImageDropHandler(this));

        // the viewer, shown in whichever tab is selected
        myIP.setDrawable(true);
        // a visible ROI layer blocks drawing and the pixel read-out; it is shown only while ROIs are
        myIP.setROIPaneVisible(false);
        myIP.configure(firstColor, secondColor);
        // The pane's own drawing listeners are not shown here. This one only takes a snapshot when
        // the button goes down, before the stroke changes the mask.
        myIP.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // the stroke that starts here can be undone
                rememberMask();
            }
        });
        viewerScroll = new JScrollPane(myIP);
        // Builds the viewer and editing tasks as lambdas. The tab buttons and key bindings reach
        // them through action objects that hold this window.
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
        // Runs on every tab switch, moving the shared viewer into the newly selected tab.
        tabbed_pane.addChangeListener(e -> showViewerInSelectedTab());
        // The listener was added after the tabs, so no change event fired for the first tab. This
        // call puts the viewer into it now.
        showViewerInSelectedTab();

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(pixel_infos_label, BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, tabbed_pane);
        // Leaves 260 pixels for the image list on the left.
        split.setDividerLocation(260);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setJMenuBar(buildMenus());
        bindKeys();
        // Runs after every tab is built, so every spinner created by the tab builders is in
        // settings before saved values are applied.
        loadSettings();
        setSize(1280, 800);
    }

    // ------------------------------------------------------------------ start and close

    /** The ImageJ plug-in entry: shows the single window of this program. */
    public void run(String arg) {
        // Only a window other than this one that is still displayable counts. In that case this
        // window gives the statics back to it and closes.
        if (instance != null && instance != this && instance.isDisplayable()) {
            // a window is already open: this one gives the shared list and viewer back and goes
            IP = instance.myIP;
            imgList = instance.myList;
            dispose();
        } else {
            instance = this;
        }
        // Both branches queue the startup task. The task is handed this window, even when it was
        // just disposed.
        SwingUtilities.invokeLater(new InstanceStartupTask(this));
    }

    /**
     * Needs instance to be set. It records whether that window is on screen so that callers can
     * tell a fresh window from one already shown.
     */
    static TissueAnalyzer getInstance() {
        alreadyExists = instance.isShowing();
        return instance;
    }

    /**
     * The order matters. Settings are saved while the spinners still exist, the timer stops so no
     * peek fires later, and the global key dispatcher is removed so it no longer holds this
     * window. The static instance is freed before dispose, and a standalone run then exits.
     */
    void onClose(WindowEvent e) {
        if (closing) return;
        closing = true;
        saveSettings();
        maskTimer.cancel();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(pageKeys);
        // Only the registered window clears instance, so closing a second, unregistered window
        // leaves the first one registered.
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

    /**
     * Only the command "selected" chooses MODE_SELECTED. Any other command falls back to MODE_ALL.
     */
    void processingModeChanged(ActionEvent e) {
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

    /**
     * Clamps the new index to 0 through n-1. With 5 images, index 4 and step 1, the selection
     * stays at 4. With nothing selected (-1), both directions go to 0.
     */
    private void move(int step) {
        int n = myList.getFullList().size();
        if (n == 0) return;
        int i = myList.list.getSelectedIndex();
        myList.setSelectedIndex(Math.max(0, Math.min(n - 1, i < 0 ? 0 : i + step)));
    }

    /**
     * Ignores events that are still adjusting. If the image fails to load, the viewer keeps the
     * previous image and mask untouched.
     */
    void img_list_valueChanged(ListSelectionEvent e) {
        if (e != null && e.getValueIsAdjusting()) return;
        String path = myList.getSelectedValue();
        if (path == null) return;
        BufferedImage img = new ImageLoader().load(path);
        if (img == null) return;
        myIP.setImage(img);
        // The result folder's handCorrection.tif becomes the editable mask. An image without one
        // gets a reset mask.
        BufferedImage mask = new ImageLoader().load(folder() + "/handCorrection.tif");
        if (mask != null) myIP.setMask(mask, true, true);
        else myIP.resetMask();
        // The snapshots belong to the image that was shown before, so undo must not bring them
        // back onto the new image.
        undoStack.clear();
        // Clearing the selection makes updateCombo find no item to restore, so it falls back to
        // item 0, which is the image itself.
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
            // The false argument and the extension list come from list_whatever_full_path's
            // contract. Only the file names are kept, since update_gui joins them back onto
            // folder().
            for (Object f : CommonUtils.list_whatever_full_path(folder(), false, new String[]{".tif", ".tiff", ".png", ".jpg", ".bmp", ".gif"})) {
                c.addItem(new File((String) f).getName());
            }
            c.setSelectedItem(shown == null ? c.getItemAt(0) : shown);
        } finally {
            updatingCombo = false;
        }
    }

    /**
     * Skips events caused by updateCombo's own refill, which would otherwise reload the image
     * several times.
     */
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

    /**
     * Only the clicked label flips. The three enabled states then go to the pane, and the image is
     * reloaded from disk so the new colour model applies to it.
     */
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
        // Each press multiplies the current zoom by 1.5 or divides it by 1.5. For example, 1.0
        // becomes 1.5, then 2.25, and one Zoom - goes back to 1.5.
        zoomplus = () -> zoom(1.5);
        zoomminus = () -> zoom(1 / 1.5);
        sendToClipboard = () -> myIP.sendImageToClipboard();
        sendToIJ = () -> myIP.sendImageToImageJ();
        undo_last = () -> {
            // Pops the newest snapshot, so presses walk back through at most 20 edits.
            if (!undoStack.isEmpty()) myIP.setMask(undoStack.pop(), true, true);
        };
        // Uses the last two clicked points, in click order. The snapshot is taken before the white
        // line is drawn, so undo removes the new bond.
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
        // Snapshots the mask, then hands it to ImageCorrector with the small cell size spinner's
        // value, for example 10.
        apply_small_cell_remover = () -> {
            BufferedImage mask = myIP.getMask();
            if (mask == null) return;
            rememberMask();
            myIP.setMask(new ImageCorrector().correct(mask, ((Number) smallCellSize.getValue()).intValue()), true, true);
        };
        // the drawn mask seeds a watershed of the image, so the drawn bonds follow the membranes
        apply_drawing = () -> {
            // The mask is the seed, the list image is loaded again from disk as the source, and
            // the channel spinner picks the colour plane. The 1.7 matches the seeded job's default
            // blur.
            BufferedImage mask = myIP.getMask();
            String path = myList.getSelectedValue();
            if (mask == null || path == null) return;
            rememberMask();
            BufferedImage img = new ImageLoader().load(path);
            myIP.setMask(new WatershedSegmenter().segmentWithMask(img, mask, ((Number) channel.getValue()).intValue(), 1.7, 0), true, true);
        };
        // Writes the mask as handCorrection.tif in the result folder, then refreshes the combo,
        // where the saved file may be new.
        save_current_wshed_msk = () -> {
            if (folder() == null || myIP.getMask() == null) {
                say("Please select an image first");
                return;
            }
            ImageSaver.save(myIP.getMask(), folder() + "/handCorrection.tif");
            SwingUtilities.invokeLater(new UpdateComboTask(this));
        };
        about = () -> JOptionPane.showMessageDialog(this, aboutText(), "About", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reads the current zoom from ImagePane.zoom_factor and multiplies it. The scroll pane is then
     * revalidated, because the pane's size changes.
     */
    private void zoom(double factor) {
        myIP.setZoom(ImagePane.zoom_factor * factor);
        viewerScroll.revalidate();
        myIP.repaint();
    }

    /**
     * Does nothing when the viewer is already in the selected tab. Every tab made by addTab is a
     * BorderLayout JPanel with its controls in WEST, so the casts hold for those tabs.
     */
    private void showViewerInSelectedTab() {
        Component c = tabbed_pane.getSelectedComponent();
        if (c instanceof JPanel && viewerScroll.getParent() != c) {
            // wide rows of job parameters scroll sideways rather than push the viewer out of the tab
            Component west = ((BorderLayout) ((JPanel) c).getLayout()).getLayoutComponent(BorderLayout.WEST);
            // Only a WEST part wider than 480 is capped. A height of 0 still works, because
            // BorderLayout stretches WEST to the full height and uses only the preferred width.
            if (west != null && west.getPreferredSize().width > 480) west.setPreferredSize(new java.awt.Dimension(480, 0));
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

    /**
     * The correction tools act on the mask shown in the viewer. The jobs in this tab act on files
     * of the list.
     */
    private void buildCorrectionTab() {
        group(pointMode, lineMode);
        pointMode.addActionListener(new ModeChangedListener1(this));
        lineMode.addActionListener(new ModeChangedListener2(this));
        penSize.addChangeListener(new StrokeSizeChangeListener(this));
        // Called once by hand so that the pane starts with the spinner's initial pen size of 3.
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
            // Parameters are read by their position among the label and control pairs: 0 channel,
            // 1 threshold, 2 neighbours, 3 mode, 4 passes, 5 increase per pass.
            track(new HandCorrector()).correctAll(files, p.i(0), p.d(1), p.i(2), p.i(3), p.i(4), p.d(5));
            return null;
        }, "channel", spinner("weak bond channel", 1, 0, 3, 1), "threshold", spinner("weak bond threshold", 0.35, 0, 1, 0.05),
                "neighbours", spinner("weak bond neighbours", 3, 1, 20, 1), "mode (0 median, 1 mean, 2 rank)", spinner("weak bond mode", HandCorrector.MODE_MEDIAN, 0, 2, 1),
                "passes", spinner("weak bond passes", 3, 1, 50, 1), "increase per pass", spinner("weak bond increase", 0.05, 0, 1, 0.01));
        addJob(jobs, "compareMasks", "Which outputs are out of date", (files, p) -> {
            // A null result shows no message. Otherwise the first element is the count of
            // up-to-date images, and the second, when present, is added on a new line.
            Object[] out = track(new CorrectionValidator()).compareMasksBatch(files, p.s(0), p.s(1), p.i(2));
            if (out == null) return null;
            return out[0] + " of " + files.size() + " images are up to date" + (out[1] == null ? "" : "\n" + out[1]);
        }, "mask", new JTextField("handCorrection.tif", 12), "compared with", new JTextField("tracked_cells_resized.tif", 12),
                "mode (0 plain, 1 overlap, 3 inverted)", spinner("compare mode", CorrectionValidator.MODE_PLAIN, 0, 3, 1));
        addTab("Manual correction", tools, jobs);
    }

    private void buildSegmentationTab() {
        JPanel p = column(row(new JLabel("channel (0 red, 1 green, 2 blue, 3 grey)"), channel));
        addJob(p, "watershed", "Watershed segmentation", (files, q) -> {
            // The channel is read from the shared channel spinner, not from a job parameter. So a
            // recorded macro line does not carry it, and the spinner's current value is used when
            // the line plays.
            track(new WatershedSegmenter()).processFolder(files, channelIndex(), q.d(0), q.d(1), q.i(2), q.i(3), q.i(4), q.b(5));
            return null;
        }, "blur from", spinner("watershed blur start", 2.5, 0, 50, 0.1), "to", spinner("watershed blur end", 1.0, 0, 50, 0.1),
                "seed snapping", spinner("watershed seed snapping", 0, 0, 50, 1), "refinement steps", spinner("watershed steps", 30, 0, 500, 1),
                "low resolution factor", spinner("watershed resize", 12, 1, 100, 1), "shuffle flat areas", new JCheckBox("", true));
        // Moves the button off the event thread, so the window stays live during this job.
        asynchronous("watershed");
        addJob(p, "watershedThreshold", "Watershed with threshold", (files, q) -> {
            track(new WatershedSegmenter()).processFolderWithThreshold(files, channelIndex(), q.d(0), q.d(1), q.i(2), false, q.d(3));
            return null;
        }, "blur from", spinner("threshold blur start", 1.2, 0, 50, 0.1), "to", spinner("threshold blur end", 0.6, 0, 50, 0.1),
                "steps", spinner("threshold steps", 20, 0, 500, 1), "ratio", spinner("threshold ratio", 0.3, 0, 1, 0.05));
        // All three parameters are hidden and filled by the dialog below. When a macro plays, no
        // dialog is shown, so the recorded values are used as they are.
        Job seeded = addJob(p, "seededWatershed", "Seeded watershed from the mask", (files, q) -> {
            WatershedSegmenter b = track(new WatershedSegmenter());
            // Frames that lack the image or handCorrection.tif are skipped. The loop stops early
            // once the shared cancel flag is set.
            for (int i = 0; i < files.size() && !GenericFunctionTools.cancel; i++) {
                String f = CommonUtils.getName(files.get(i));
                BufferedImage img = new ImageLoader().load(files.get(i)), mask = new ImageLoader().load(f + "/handCorrection.tif");
                if (img == null || mask == null) continue;
                // The seed is inverted first, then small regions are removed only when the cut off
                // is above 0. The default of -1 therefore skips the removal.
                if (q.b(2)) mask = invert(mask);
                if (q.i(1) > 0) mask = new ImageCorrector().correct(mask, q.i(1));
                ImageSaver.save(b.segmentWithMask(img, mask, channelIndex(), q.d(0), 0), f + "/handCorrection.tif");
            }
            return null;
        }, "blur", hidden(spinner("seeded blur", 1.7, 0, 50, 0.01)), "ignore seeds under", hidden(spinner("seeded cut off", -1, -1, 100000, 1)),
                "seed is white", hidden(new JCheckBox()));
        // Cancelling the dialog returns false, and the dispatcher then stops before the job runs.
        seeded.dialog = q -> {
            SeededWatershedDialog d = new SeededWatershedDialog();
            if (JOptionPane.showOptionDialog(this, new Object[]{d}, "Seeded watershed", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) != JOptionPane.OK_OPTION) return false;
            q.set(0, d.getBlur());
            q.set(1, d.getCutOff());
            q.set(2, d.isSeedWhite());
            return true;
        };
        addJob(p, "thresholdMask", "Threshold into mask.tif", (files, q) -> {
            int c = channelIndex();
            // Channel 3, grey, uses the mask 0xFFFFFF over the whole pixel. The other channels use
            // 0xFF together with the channel's shift from CommonUtils.
            track(new ImageMaskTask()).runBatchOnFiles(files, q.i(0), CommonUtils.getChannelShift(c), c == 3 ? 0xFFFFFF : 0xFF, q.b(1), "mask.tif", q.i(2));
            return null;
        }, "threshold", spinner("mask threshold", 30, 0, 65535, 1), "fill holes", new JCheckBox(),
                "remove objects under (px)", spinner("mask min size", 0, 0, 1000000, 1));
        addJob(p, "rebuildMasks", "Rebuild the masks", (files, q) -> {
            track(new ImageMaskTask()).buildMasksForFolder(files, q.i(0), q.i(1));
            return null;
        }, "count up to", spinner("mask erosion", 1000, 0, 1000000, 1), "remove regions under", spinner("mask dilation", 100, 0, 1000000, 1));
        final JTextArea ijMacro = new JTextArea("run(\"Make Binary\");run(\"Invert\");run(\"Invert\");run(\"Gaussian Blur...\", \"sigma=2\");", 3, 24);
        // Works only on the selected image, whatever the list's mode. The result goes to the
        // viewer through show, and no file is written.
        addJob(p, "imagejMacro", "ImageJ macro on the current image", (files, q) -> {
            String path = myList.getSelectedValue();
            if (path == null) return "Please select an image first";
            BufferedImage out = new MacroRunner().runMacro(new ImageLoader().load(path), q.s(0));
            if (out == null) return "The ImageJ macro failed";
            show(out);
            return null;
        }, "macro", ijMacro);
        addTab("Segmentation", p);
    }

    /**
     * Pure black becomes white, and any other colour becomes black. For example, 0x000000 becomes
     * 0xFFFFFF and 0x123456 becomes 0. The input stays unchanged because a copy is changed.
     */
    private static BufferedImage invert(BufferedImage img) {
        BufferedImage out = CommonUtils.copyImg(img);
        for (int x = 0; x < out.getWidth(); x++)
            for (int y = 0; y < out.getHeight(); y++)
                out.setRGB(x, y, (out.getRGB(x, y) & 0xFFFFFF) == 0 ? 0xFFFFFF : 0);
        return out;
    }

    /**
     * Reads the spinner at the moment of the call, so background jobs see any change made while
     * they run.
     */
    private int channelIndex() {
        return ((Number) channel.getValue()).intValue();
    }

    // ------------------------------------------------------------------ fixing tracked cells

    private void buildTrackingCorrectionTab() {
        group(searchCells, searchBonds);
        JButton search = new JButton("Search");
        search.addActionListener(new SearchCellsOrBondsListener(this));
        // Both buttons start at colour 0, which addPickedColours and the ids dialog skip as no
        // pick.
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

    /**
     * An empty field makes colours() return an empty list, so get(0) throws an
     * IndexOutOfBoundsException. A bad number throws a NumberFormatException. Both are
     * RuntimeExceptions and end in the message.
     */
    void searchCellsOrBondsActionPerformed(ActionEvent e) {
        try {
            colourToFind = colours(searchedColor.getText()).get(0);
        } catch (RuntimeException ex) {
            say("Please type the colour to find, as a number or as #RRGGBB");
            return;
        }
        // The search runs on a new thread, not through the job dispatcher, so it gets no progress
        // monitor and is not recorded in macros.
        new Thread(searchBonds.isSelected() ? new BondSearchTask(this, this) : new CellSearchTask(this, this)).start();
    }

    /**
     * Needs a clicked point and a position in the full list. Only the RGB bits of the chosen
     * colour are passed, and the viewer is reloaded afterwards.
     */
    private void recolorInLaterFrames() {
        Point p = myIP.getClickCoords();
        int frame = myList.getFullIndex();
        if (p == null || frame < 0) {
            say("Please click on a cell to recolor first");
            return;
        }
        if (!new TrackRecolorer().recolorTrack(myList.getFullList(), frame, p, color_picker_color.getRGB() & 0xFFFFFF)) {
            say("There is no cell at the clicked point");
        }
        update_gui(null);
    }

    /**
     * Collects over the full list, whatever the processing mode, and shows the result in the first
     * picked-colour button.
     */
    private void pickUniqueColor() {
        int c = track(new CellColorCollector()).pickUniqueColor(myList.getFullList());
        color_picker_color = new Color(c);
        firstColor.setColor(c);
        // the next colour picked in the viewer goes to the second button, so this one stays shown
        ((ColorPickerPane) myIP).pickCount = 1;
    }

    // ------------------------------------------------------------------ the analysis jobs of the other tabs

    private void buildTrackingTab() {
        JPanel p = column();
        // These jobs all take the list's current images in order as the frames of one sequence.
        addJob(p, "trackBonds", "Track bonds (tracked_bd.tif)", (files, q) -> {
            track(new obfuscated.DivisionTracker()).assignBoundaryColors(files);
            return null;
        });
        addJob(p, "detectDivisions", "Divisions from the cell tracks", (files, q) -> {
            track(new obfuscated.DivisionTracker()).trackSequence(files);
            return null;
        });
        addJob(p, "divisionsFromIdentities", "Divisions from cell identities", (files, q) -> {
            track(new obfuscated.CellDivisionMasker()).processAll(files, q.i(0));
            return null;
        }, "undivided in nb", spinner("division segmentation", 2, 0, 999, 1));
        addJob(p, "bondFates", "Bond fates (bd_fate.tif)", (files, q) -> {
            track(new obfuscated.DivisionTracker()).computeDivisions(files);
            return null;
        });
        addJob(p, "divisionLineages", "Division lineages into the fates", (files, q) -> {
            obfuscated.DivisionTracker t = track(new obfuscated.DivisionTracker());
            t.findDividingLineages(files);
            // Lineages are linked only if the first step was not cancelled.
            if (!GenericFunctionTools.cancel) t.linkDivisions(files);
            return null;
        });
        addJob(p, "correctFates", "Fate of the bonds drawn over", (files, q) -> {
            // The selected frame must be among the images the job runs on. Its position is passed
            // on as the frame the drawn fate edit starts from.
            int pos = files.indexOf(myList.getSelectedValue());
            BufferedImage fate = pos < 0 ? null : new ImageLoader().load(folder() + "/bd_fate.tif");
            if (fate == null) return "Please select a frame whose bond fates are computed";
            BufferedImage drawn = drawnStrokes();
            if (drawn == null) return "Please draw over the bonds to correct first";
            // q.s(0) is the combo's selected fate, and FATES and FATE_COLORS are parallel arrays.
            // So "appearing", at index 1, paints 0x00FF33.
            int c = FATE_COLORS[java.util.Arrays.asList(FATES).indexOf(q.s(0))];
            // the edited fate image: the frame's bd_fate.tif with the strokes, and the bond pixels they touch, in the fate's colour
            BufferedImage edited = CommonUtils.copyImg(fate);
            for (int x = 0; x < fate.getWidth(); x++)
                for (int y = 0; y < fate.getHeight(); y++)
                    if (drawn.getRGB(x, y) != 0 || (fate.getRGB(x, y) & 0xFFFFFF) != 0 && drawnAround(drawn, x, y)) edited.setRGB(x, y, c);
            track(new obfuscated.FateTrackingTask()).trackFates(files, edited, pos);
            return null;
        }, "fate", new JComboBox(FATES)).button.setToolTipText("Draw with the pen over bonds of the selected frame (its bd_fate.tif can be shown), then press");
        addJob(p, "markApoptotic", "Apoptotic or not: cells drawn on", (files, q) -> {
            int pos = files.indexOf(myList.getSelectedValue());
            BufferedImage drawn = pos < 0 ? null : drawnStrokes();
            if (drawn == null) return "Please select a frame and draw on the cells to mark first";
            // a frame without apoptotic_cells.tif starts with no apoptotic cell: its segmentation, cells 0
            for (String f : files) {
                String d = CommonUtils.getName(f);
                if (!new File(d + "/apoptotic_cells.tif").exists()) ImageSaver.save(new ImageLoader().load(d + "/handCorrection.tif"), d + "/apoptotic_cells.tif");
            }
            track(new obfuscated.ApoptoticCellMarker()).markApoptotic(files, drawn, pos);
            return null;
        }).button.setToolTipText("Draw with the pen inside cells of the selected frame, then press: each becomes apoptotic, or no longer");
        addJob(p, "divisionsToDb", "Division data into TA.db", (files, q) -> {
            // The two arrays run in parallel, each column name with its SQL type at the same
            // index. The checkbox decides the first flag.
            track(new obfuscated.DivisionDataExporter()).exportToDatabase(files, q.b(0),
                    new String[]{"daughter1_track_id", "daughter2_track_id", "division_center_x", "division_center_y", "division_bond_track_id"},
                    new String[]{"INTEGER", "INTEGER", "DOUBLE", "DOUBLE", "INTEGER"});
            return null;
        }, "keep unmatched", new JCheckBox());
        addJob(p, "dividingCellsClone", "Dividing cells as a clone", (files, q) -> {
            track(new obfuscated.DivisionDataExporter()).processDivisions(files, q.i(0));
            return null;
        }, "clone nb", spinner("dividing cells clone", 1, 0, 999, 1));
        addJob(p, "t1s", "T1 transitions", (files, q) -> {
            track(new obfuscated.T1Tracker()).matchBoundaryPairs(files, q.i(0));
            return null;
        }, "blank cells of segmentation nb", spinner("T1 segmentation", -1, -1, 999, 1));
        addJob(p, "t1sAndBonds", "T1s + bond changes", (files, q) -> {
            track(new obfuscated.T1Tracker()).processFrameSequence(files, q.i(0), q.i(1), q.b(2), q.i(3));
            return null;
        }, "window", spinner("T1 window", 1, 1, 99, 1), "nb", spinner("T1 bonds segmentation", -1, -1, 999, 1),
                "fates", new JCheckBox(), "min len", spinner("T1 min bond length", -1, -1, 9999, 1));
        addJob(p, "t1sByReplacement", "T1s by bond replacement", (files, q) -> {
            track(new obfuscated.T1Tracker()).linkStablePairs(files, q.i(0));
            return null;
        }, "segmentation nb", spinner("T1 replacement segmentation", -1, -1, 999, 1));
        addJob(p, "stableT1s", "Stable T1s", (files, q) -> {
            track(new obfuscated.T1Tracker()).computeStableT1s(files);
            return null;
        });
        addJob(p, "drift", "Drift between frames", (files, q) -> {
            ArrayList shifts = track(new obfuscated.ImageAlignTask()).computeShifts(files, q.i(0));
            StringBuilder sb = new StringBuilder("Shift (x;y) of each frame from the one before:");
            // Starts at 1, because the first frame has no frame before it. Each line names the
            // later frame and its shift, for example "b.tif: 3;-2".
            for (int i = 1; i < shifts.size(); i++) {
                Point s = (Point) shifts.get(i);
                sb.append('\n').append(new File(files.get(i)).getName()).append(": ").append(s.x).append(';').append(s.y);
            }
            return sb.toString();
        }, "largest shift (px)", spinner("drift radius", 20, 1, 1000, 1));
        // Every job listed here then runs on a worker thread. Each id must already have been added
        // by addJob above.
        for (String id : new String[]{"trackBonds", "detectDivisions", "divisionsFromIdentities", "bondFates", "divisionLineages",
                "divisionsToDb", "dividingCellsClone", "t1s", "t1sAndBonds", "t1sByReplacement", "stableT1s", "drift"}) asynchronous(id);
        addTab("Tracking", p);
    }

    /**
     * The order must match FATE_COLORS, because correctFates finds a fate's colour by its index in
     * this array.
     */
    private static final String[] FATES = {"stable", "appearing", "disappearing", "transient", "division"};
    private static final int[] FATE_COLORS = {0xFF0000, 0x00FF33, 0xFFCC00, 0xFF99CC, 0x6666FF};

    /**
     * What the user drew on the mask of the selected frame: white where the mask is white but its
     * handCorrection.tif is not (null without a mask). The mask is then given back its saved state.
     */
    private BufferedImage drawnStrokes() {
        BufferedImage mask = myIP.getMask(), saved = folder() == null ? null : new ImageLoader().load(folder() + "/handCorrection.tif");
        if (mask == null || saved == null) return null;
        for (int x = 0; x < mask.getWidth(); x++)
            for (int y = 0; y < mask.getHeight(); y++)
                if ((saved.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) mask.setRGB(x, y, 0);
        SwingUtilities.invokeLater(() -> myIP.setMask(saved, true, true));
        return mask;
    }

    /**
     * Looks at the 3x3 block around (x, y), clipped at the image edges. At (0, 0) only the four
     * pixels from (0, 0) to (1, 1) are checked.
     */
    private static boolean drawnAround(BufferedImage drawn, int x, int y) {
        for (int i = Math.max(0, x - 1); i <= Math.min(drawn.getWidth() - 1, x + 1); i++)
            for (int j = Math.max(0, y - 1); j <= Math.min(drawn.getHeight() - 1, y + 1); j++)
                if (drawn.getRGB(i, j) != 0) return true;
        return false;
    }

    private void buildClonesAndFlowsTab() {
        JPanel clones = column(), flows = column();
        clones.setBorder(BorderFactory.createTitledBorder("Clones (# 0: tracked_clone.tif, # n: tracked_clone_00n.tif)"));
        flows.setBorder(BorderFactory.createTitledBorder("Flow fields"));
        final JTextField cloneColours = new JTextField(20);
        addJob(clones, "defineClone", "Clone of the cells of these colours", (files, q) -> {
            // The colours come from q.s(1), the typed field. An empty field stops the job with the
            // hint, before any image is touched.
            ArrayList<Integer> c = colours(q.s(1));
            if (c.isEmpty()) return "Please type the colours of the clone's cells (e.g. #112233) or pick them in the Viewer";
            track(new obfuscated.CloneTools()).processTrackedCellsInParallel(files, c, q.i(0));
            return null;
        }, "save as #", spinner("clone made", 0, 0, 999, 1), "colours", cloneColours);
        asynchronous("defineClone");
        JButton picked = new JButton("Add the colours picked in the Viewer");
        // Adds the two picked-colour buttons' colours to the text field, leaving out black, white
        // and repeats.
        picked.addActionListener(e -> addPickedColours(cloneColours));
        clones.add(row(picked));
        addJob(clones, "cloneComplement", "Clone of the other cells", (files, q) -> {
            track(new obfuscated.CloneTools()).processImagesInParallel(files, q.i(0), q.i(1));
            return null;
        }, "of #", spinner("complement of clone", 0, 0, 999, 1), "save as #", spinner("complement clone", 1, 0, 999, 1));
        // Its three parameters are hidden and filled by the dialog. When the macro plays, the
        // recorded values are used without asking.
        Job nextRow = addJob(clones, "nextRow", "Add the next row of cells...", (files, q) -> {
            track(new obfuscated.CloneTools()).correctDivisionCells(files, q.i(0), q.i(1), q.i(2));
            return null;
        }, "clone #", hidden(spinner("next row clone", 0, 0, 999, 1)), "position (0 above, 1 below, 2 left, 3 right)", hidden(spinner("next row position", 2, 0, 3, 1)),
                "save as clone #", hidden(spinner("next row saved", 1, 0, 999, 1)));
        nextRow.dialog = q -> {
            // Falls back to the full list's first image when none is selected. That needs a
            // non-empty list, which the dispatcher checks before asking the dialog.
            Dialogs.FindNextRowDialog d = new Dialogs.FindNextRowDialog(folder() != null ? folder() : CommonUtils.getName((String) myList.getFullList().get(0)));
            if (JOptionPane.showOptionDialog(this, new Object[]{d}, "Detect next row", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) != JOptionPane.OK_OPTION) return false;
            q.set(0, d.getCloneNumber());
            q.set(1, d.getPosition());
            q.set(2, d.getSaveCloneNumber());
            return true;
        };
        final JTextField clicked = new JTextField(12);
        final JSpinner clickedFrame = spinner("clicked frame", 0, 0, 1000000, 1);
        addJob(clones, "editClone", "Add or remove cells in every frame", (files, q) -> {
            // The frame is an index into the images the job runs on. In selected mode it is
            // therefore an index among the selected images.
            if (q.i(1) >= files.size()) return "There is no frame " + q.i(1) + " in the list";
            BufferedImage cells = new ImageLoader().load(CommonUtils.getName(files.get(q.i(1))) + "/tracked_cells_resized.tif");
            if (cells == null) return "The frame has no tracked_cells_resized.tif";
            // the clicked points as white dots: the cell under each one joins the clone or leaves it
            BufferedImage dots = new MyBufferedImage(cells.getWidth(), cells.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Points are whitespace-separated "x,y" pairs, for example "120,45 300,88". Tokens
            // without a comma are skipped, and a pair that is not numeric fails the job.
            for (String s : q.s(2).trim().split("\\s+")) {
                if (s.contains(",")) dots.setRGB(Integer.parseInt(s.split(",")[0]), Integer.parseInt(s.split(",")[1]), 0xFFFFFF);
            }
            track(new obfuscated.CloneTools()).recolorCellsByNeighbours(files, dots, q.i(1), q.i(0));
            return null;
        }, "clone #", spinner("edited clone", 0, 0, 999, 1), "frame", clickedFrame, "points (x,y ...)", clicked);
        JButton clicks = new JButton("Use the cells clicked in the Viewer");
        // Copies the viewer's clicks into the points field as "x,y" pairs, and takes the list's
        // selected index (0 when nothing is selected) as the frame.
        clicks.addActionListener(e -> {
            StringBuilder sb = new StringBuilder();
            for (Object o : myIP.getLastClicks().getPoints()) sb.append(((Point) o).x).append(',').append(((Point) o).y).append(' ');
            clicked.setText(sb.toString().trim());
            clickedFrame.setValue(Math.max(0, myList.getSelectedIndex()));
        });
        clones.add(row(clicks));
        // Frames missing either clone image are skipped. The combo text "in both" chooses the
        // common cells, and "in only one" chooses the cells that are in just one of the two
        // clones.
        addJob(clones, "combineClones", "Combine two clones", (files, q) -> {
            for (String f : files) {
                if (GenericFunctionTools.cancel) break;
                String dir = CommonUtils.getName(f);
                BufferedImage a = new ImageLoader().load(dir + "/" + CommonUtils.binaryImageName(q.i(0)));
                BufferedImage b = new ImageLoader().load(dir + "/" + CommonUtils.binaryImageName(q.i(1)));
                if (a == null || b == null) continue;
                ImageSaver.save(q.s(2).contains("both") ? obfuscated.ImageCombiner.extractCommonRegions(a, b, f, q.i(0), q.i(1))
                        : obfuscated.ImageCombiner.extractExclusiveRegions(a, b, f, q.i(0), q.i(1)), dir + "/" + CommonUtils.binaryImageName(q.i(3)));
            }
            return null;
        }, "clone #", spinner("combined clone", 0, 0, 999, 1), "and #", spinner("combined with clone", 1, 0, 999, 1),
                "keep the cells", new JComboBox(new String[]{"in both", "in only one"}), "save as #", spinner("combination clone", 2, 0, 999, 1));
        addJob(clones, "cloneCellCount", "Cells per frame (CSV)", (files, q) -> {
            track(new obfuscated.CloneTools()).writeCellCountPerFrame(files, q.i(0));
            return null;
        }, "clone #", spinner("counted clone", 0, 0, 999, 1));
        addJob(clones, "cloneRoughness", "Contour roughness", (files, q) -> {
            track(new obfuscated.CloneRoughnessAnalysis()).computeRoughness(files, q.i(0), q.d(1), q.b(2), q.b(3));
            return null;
        }, "clone #", spinner("rough clone", 0, 0, 999, 1), "threshold", spinner("roughness threshold", 0.45449, 0, 1000, 0.01),
                "preview image", new JCheckBox("", true), "into TA.db", new JCheckBox("", true));
        asynchronous("cloneRoughness");
        addJob(clones, "cloneWiggliness", "Interface wiggliness", (files, q) -> {
            track(new obfuscated.WigglinessAnalysis()).processClones(files, q.i(0), q.i(1), q.b(2));
            return null;
        }, "clone #", spinner("wiggly clone", 1, 0, 999, 1), "and # (0: the rest)", spinner("wiggly other clone", 2, 0, 999, 1),
                "interface images", new JCheckBox("", true));
        asynchronous("cloneWiggliness");

        addJob(flows, "trackFlowField", "From the cell tracks", (files, q) -> {
            // A blank times field gives null, and the analysis then uses frame numbers. Only the
            // first colour typed in the colour field is passed.
            track(new obfuscated.FlowFieldGenerator()).generateTrackFlowFields(files, times(q.s(0)), q.b(1), q.b(2), q.i(3), q.i(4), q.d(5), q.i(6), colours(q.s(7)).get(0), q.b(8));
            return null;
        }, "frame times (blank: 0, 1, 2...)", new JTextField(8), "without border cells", new JCheckBox("", true), "nor the next ring", new JCheckBox("", true),
                "frames before", spinner("track flow before", 3, 0, 10000, 1), "after", spinner("track flow after", 3, 0, 10000, 1),
                "arrow scale", spinner("track flow scale", 10.0, 0, 10000, 0.5), "grid (px)", spinner("track flow grid", 3, 1, 10000, 1),
                "colour", new JTextField("#FF0000", 6), "trajectories", new JCheckBox("", true));
        asynchronous("trackFlowField");
        addJob(flows, "highMagFlowField", "High magnification", (files, q) -> {
            track(new obfuscated.FlowFieldGenerator()).generateHighMagFlowFields(files, q.d(0), q.b(1), q.b(2), q.b(3), q.i(4), q.i(5));
            return null;
        }, "arrow scale", spinner("high mag scale", 10.0, 0, 10000, 0.5), "without border cells", new JCheckBox(), "nor the next ring", new JCheckBox(),
                "nor dividing cells", new JCheckBox(), "frames before", spinner("high mag before", 3, 0, 10000, 1), "after", spinner("high mag after", 3, 0, 10000, 1));
        asynchronous("highMagFlowField");
        // drawn as FlowFieldAnalyzer.main draws them: 1-px red arrows and shear lines, red/green circles
        addJob(flows, "pivFlowField", "By image matching", (files, q) -> {
            track(new obfuscated.FlowFieldAnalyzer()).computeAllFields(files, q.i(0), q.i(1), q.d(2), q.d(3), q.d(4), q.d(5), q.i(6), q.i(7), q.i(8), q.i(9),
                    times(q.s(10)), false, q.s(11), q.i(12), 1, 0xFF0000, 0xFF0000, new Point(0xFF0000, 0x00FF00), new Point(0xFF0000, 0x00FF00), q.b(13), q.b(14), q.b(15), q.b(16));
            return null;
        }, "frames before", spinner("piv before", 2, 0, 10000, 1), "after", spinner("piv after", 2, 0, 10000, 1),
                "scale: velocity", spinner("piv velocity scale", 80, 0, 100000, 1), "vorticity", spinner("piv vorticity scale", 90, 0, 100000, 1),
                "shear", spinner("piv shear scale", 70, 0, 100000, 1), "compression", spinner("piv compression scale", 36, 0, 100000, 1),
                "tile width", spinner("piv tile width", 16, 2, 10000, 1), "height", spinner("piv tile height", 16, 2, 10000, 1),
                "search x", spinner("piv search x", 10, 0, 10000, 1), "y", spinner("piv search y", 10, 0, 10000, 1),
                "frame times (blank: averages)", new JTextField(8), "dots", new JComboBox(new String[]{"blue", "green", "red"}),
                "search step", spinner("piv search step", 1, 1, 1000, 1), "velocity", new JCheckBox("", true), "shear", new JCheckBox("", true),
                "vorticity", new JCheckBox("", true), "compression", new JCheckBox("", true));
        asynchronous("pivFlowField");
        addTab("Clones and flows", clones, flows);
    }

    /**
     * Keeps the typed colours, adds each picked colour that is not black, white or already
     * present, and writes the list back. For example, "#112233" with a first pick of 0xFF0000
     * becomes "#112233 #FF0000".
     */
    private void addPickedColours(JTextField field) {
        ArrayList<Integer> c = colours(field.getText());
        for (int rgb : new int[]{firstColor.getColor() & 0xFFFFFF, secondColor.getColor() & 0xFFFFFF}) {
            if (rgb != 0 && rgb != 0xFFFFFF && !c.contains(rgb)) c.add(rgb);
        }
        StringBuilder sb = new StringBuilder();
        for (int rgb : c) sb.append(String.format("#%06X ", rgb));
        field.setText(sb.toString().trim());
    }

    /** Colours typed as #RRGGBB, 0xRRGGBB or decimal numbers, separated by spaces or commas. */
    private static ArrayList<Integer> colours(String text) {
        ArrayList<Integer> c = new ArrayList<Integer>();
        for (String s : text.trim().split("[\\s,;]+")) {
            if (s.isEmpty()) continue;
            c.add(s.startsWith("#") || s.startsWith("0x") ? Integer.parseInt(s.replace("#", "").replace("0x", ""), 16) : Integer.parseInt(s));
        }
        return c;
    }

    /** One time per frame, or null (blank): the analyses then use the frame numbers. */
    private static ArrayList<Double> times(String text) {
        if (text.trim().isEmpty()) return null;
        ArrayList<Double> t = new ArrayList<Double>();
        for (String s : text.trim().split("[\\s,;]+")) t.add(Double.valueOf(s));
        return t;
    }


    /**
     * The radio buttons' action commands, ch1 to ch3, are copied into the polarity job's hidden
     * channel field, which is the field a macro records.
     */
    final JRadioButton[] polarityChannels = {new JRadioButton("ch1 (red)", true), new JRadioButton("ch2 (green)"), new JRadioButton("ch3 (blue)")};

    private void buildMeasuresTab() {
        JPanel maps = column(), ratios = column();
        maps.setBorder(BorderFactory.createTitledBorder("Maps of the selected image from its TA.db"));
        ratios.setBorder(BorderFactory.createTitledBorder("Bonds of the selected image"));
        group(polarityChannels);
        polarityChannels[0].addActionListener(new PolarityChannelListener(this));
        polarityChannels[1].addActionListener(new PolarityChannelListenerTwo(this));
        polarityChannels[2].addActionListener(new PolarityChannelListenerThree(this));
        for (int i = 0; i < 3; i++) polarityChannels[i].setActionCommand("ch" + (i + 1));
        maps.add(row(new JLabel("polarity of"), polarityChannels[0], polarityChannels[1], polarityChannels[2]));
        // Every map job renders the selected image only, through showMap. Its parameters are read
        // inside the render lambda.
        addJob(maps, "polarityMap", "Polarity", (files, q) -> showMap(f -> obfuscated.CellImageTask.renderCellsWithPolarity(f, q.s(0), q.b(1), q.d(2), q.b(3),
                (float) q.d(4), colours(q.s(5)).get(0), q.b(6), q.b(7), q.i(8))),
                "channel", hidden(new JTextField("ch1")), "without border cells", new JCheckBox(), "length scale", spinner("polarity scale", 30.0, 0, 100000, 0.5),
                "normalized", new JCheckBox(), "line width", spinner("polarity line width", 1.0, 0.1, 100, 0.5), "colour", new JTextField("#FF0000", 6),
                "rescaled (V columns)", new JCheckBox(), "averaged in squares", new JCheckBox(), "of (px)", spinner("polarity square", 50, 1, 100000, 1));
        addJob(maps, "stretchMap", "Stretch", (files, q) -> showMap(f -> obfuscated.CellImageTask.renderStretchImage(f, q.b(0), q.d(1), (float) q.d(2), colours(q.s(3)).get(0))),
                "without border cells", new JCheckBox(), "length scale", spinner("stretch scale", 30.0, 0, 100000, 0.5),
                "line width", spinner("stretch line width", 1.0, 0.1, 100, 0.5), "colour", new JTextField("#FF0000", 6));
        addJob(maps, "areaMap", "Area", (files, q) -> showMap(f -> obfuscated.CellImageTask.renderAreaImage(f)));
        addJob(maps, "perimeterMap", "Perimeter", (files, q) -> showMap(f -> obfuscated.CellImageTask.renderPerimeterImage(f)));
        addJob(maps, "verticesMap", "Vertices", (files, q) -> showMap(f -> obfuscated.CellImageTask.renderVerticesImage(f, q.b(0))), "count with cut off", new JCheckBox());
        addJob(maps, "borderMap", "Border cells", (files, q) -> showMap(f -> obfuscated.CellImageTask.renderBorderImage(f, q.b(0), q.b(1))),
                "border cells", new JCheckBox("", true), "the next ring", new JCheckBox());
        addJob(ratios, "bondRatios", "Intensity ratio of two channels", (files, q) -> {
            String path = myList.getSelectedValue();
            // The bonds image supplies both the region to erode and, through each pixel's colour,
            // the identity of the bond.
            BufferedImage bonds = path == null ? null : new ImageLoader().load(CommonUtils.getName(path) + "/boundaryPlotter.tif");
            if (bonds == null) return "Please select an image with a boundaryPlotter.tif (its bonds)";
            obfuscated.BondRatioAnalyzer b = new obfuscated.BondRatioAnalyzer();
            // each bond, eroded as asked, painted with 1000 x its mean channel A / mean channel B
            BufferedImage map = b.computeRatioMap(path, b.maskAndErode(CommonUtils.copyImg(bonds), bonds, q.i(2)), q.i(0), q.i(1), false);
            HashMap<Integer, Double> ratio = new HashMap<Integer, Double>();
            for (int x = 0; x < map.getWidth(); x++)
                for (int y = 0; y < map.getHeight(); y++)
                    if ((map.getRGB(x, y) & 0xFFFFFF) != 0) ratio.put(bonds.getRGB(x, y) & 0xFFFFFF, (map.getRGB(x, y) & 0xFFFFFF) / 1000.0);
            // min starts at Double.MAX_VALUE so the first ratio replaces it. An empty map returns
            // before the format, so that start value is never shown.
            double sum = 0, min = Double.MAX_VALUE, max = 0;
            for (double r : ratio.values()) {
                sum += r;
                min = Math.min(min, r);
                max = Math.max(max, r);
            }
            show(map);
            if (ratio.isEmpty()) return "No bond with a defined ratio";
            return String.format(java.util.Locale.ROOT, "Channel %d / channel %d over %d bonds: mean %.3f, min %.3f, max %.3f\n"
                    + "The Viewer shows 1000 x the ratio of each bond (Val under the mouse).", q.i(0), q.i(1), ratio.size(), sum / ratio.size(), min, max);
        }, "channel A", spinner("ratio channel A", 0, 0, 2, 1), "over channel B", spinner("ratio channel B", 1, 0, 2, 1), "bond erosions", spinner("ratio erosions", 0, 0, 100, 1));
        addTab("Measures", maps, ratios);
    }

    /** Shows the map rendered from the selected image in the Viewer. */
    private String showMap(java.util.function.Function<String, BufferedImage> render) {
        String path = myList.getSelectedValue();
        if (path == null || !new File(CommonUtils.getName(path) + "/TA.db").exists()) return "Please select an image whose folder holds a TA.db";
        BufferedImage img = render.apply(path);
        if (img == null) return "No map: the image needs handCorrection.tif and a cells table in its TA.db";
        show(img);
        return null;
    }

    /** The three polarity radio buttons choose the channel (axes names ch1, ch2, ch3) of the polarity map. */
    void polarityRadioactioperf(ActionEvent e) {
        jobsById.get("polarityMap").set(0, e.getActionCommand());
    }

    private void buildExportTab() {
        JPanel rois = column();
        rois.setBorder(BorderFactory.createTitledBorder("ROI files (.roi) of the images"));
        addJob(rois, "maskToRois", "Mask into polygon ROIs", (files, q) -> {
            track(new obfuscated.MaskSmoother()).processAll(files, q.s(0), q.s(1), q.b(2));
            return null;
        }, "mask", new JTextField("mask.tif", 8), "ROI file", new JTextField("ROIs_100.roi", 9), "add to its ROIs", new JCheckBox());
        // The output file and the file list are hidden and filled by askRoisToMerge. The visible
        // box stays as the user set it.
        Job merge = addJob(rois, "mergeRois", "Merge ROI files", (files, q) -> {
            track(new obfuscated.RoiMergeTask()).mergeAll(files, q.s(0), q.b(1), q.s(2).split(","));
            return null;
        }, "into", hidden(new JTextField("ROIs_002.roi")), "keep its ROIs", new JCheckBox(),
                "files", hidden(new JTextField("ROIs_100.roi,manually_drawn_cell_divisions.roi,ROIs_002.roi")));
        merge.dialog = q -> askRoisToMerge(q);
        addJob(rois, "roiColours", "Colours of the ROIs", (files, q) -> {
            ArrayList colours = track(new obfuscated.ContourColorCollector()).collectAll(files, q.s(0));
            if (colours == null) return null;
            // the class keeps the alpha byte; a user tells colours apart by RGB
            java.util.TreeSet<String> rgb = new java.util.TreeSet<String>();
            // Masks each colour to RGB and keeps them in a sorted set, so colours that differ only
            // in alpha count once.
            for (Object c : colours) rgb.add(String.format("#%06X", (Integer) c & 0xFFFFFF));
            return rgb.size() + " colours in " + q.s(0) + ": " + String.join(" ", rgb);
        }, "ROI file", new JTextField("ROIs_000.roi", 9));
        addJob(rois, "roiCodedImage", "Image coded by ROI colour", (files, q) -> {
            // codes as RRGGBB=factor: the pixels of the ROIs drawn in that colour are multiplied by the factor (0 keeps them)
            HashMap codes = new HashMap();
            // Tokens look like RRGGBB=factor, for example "92ea70=0" maps 0x92EA70 to 0.0. A token
            // without exactly one "=" is skipped.
            for (String kv : q.s(1).trim().split("[\\s,]+")) {
                String[] a = kv.split("=");
                if (a.length == 2) codes.put(Integer.parseInt(a[0].replace("#", ""), 16), Double.parseDouble(a[1]));
            }
            obfuscated.ColoredImageBuilder b = track(new obfuscated.ColoredImageBuilder());
            for (int i = 0; i < files.size() && !GenericFunctionTools.cancel; i++) {
                // Reports progress as a percentage of frames started. With 3 files it reports 0,
                // 33 and 66.
                b.fireProgress(i * 100 / files.size());
                BufferedImage out = b.buildColoredImage(files.get(i), q.s(0), codes, q.d(2), 0);
                if (out != null) ImageSaver.save(out, CommonUtils.getName(files.get(i)) + "/coded_by_rois.tif");
            }
            return null;
        }, "ROI file", new JTextField("ROIs_100.roi", 9), "codes (RRGGBB=factor)", new JTextField("92ea70=0 430ee9=3 d29fc1=6", 14),
                "factor elsewhere", spinner("roi code elsewhere", 0, 0, 255, 0.1));
        JButton send = new JButton("Send to ImageJ's ROI Manager"), back = new JButton("Bring ROIs back from ImageJ");
        send.addActionListener(new SendToIjRoiManagerListener(this));
        back.addActionListener(new ImportRoiFromImageJListener(this));
        JPanel ij = column(row(new JLabel("ROI file"), ijRoiFile, send, back));
        ij.setBorder(BorderFactory.createTitledBorder("ImageJ: the selected image's cells and ROI file"));
        JPanel media = column();
        media.setBorder(BorderFactory.createTitledBorder("Movies and figures"));
        addJob(media, "movie", "AVI movie of the list", (files, q) -> {
            // the settings string image;invert;centre;overwrite;flip;rotation;scale;fps (invert and overwrite only leave the plain writer)
            ArrayList settings = new ArrayList();
            // Puts the fields in the order given by the comment above: image name, false, centre,
            // false, flip, rotation, scale, fps.
            settings.add(q.s(0) + ";false;" + q.b(1) + ";false;" + q.s(2) + ";" + q.i(3) + ";" + q.d(4) + ";" + q.i(5));
            // The movie is named after the frames' file and placed beside the first image. For
            // example, handCorrection.tif gives handCorrection.avi.
            File avi = new File(new File(files.get(0)).getParent(), CommonUtils.getName(q.s(0)) + ".avi");
            // lastModified returns 0 for a missing file. So a new or rewritten movie changes the
            // value, and an unchanged one reports that no movie was written.
            long before = avi.lastModified();
            new obfuscated.AnalysisRunner().analyzeFiles(files, settings, pr, this);
            return avi.exists() && avi.lastModified() != before ? "The movie is " + avi : "No movie was written";
        }, "frames with", new JTextField("handCorrection.tif", 10), "centre on the tracked cells", new JCheckBox(),
                "flip", new JComboBox(new String[]{"No", "Horizontally", "Vertically", "Vertically + Horizontally"}),
                "rotation (degrees)", spinner("movie rotation", 0, -360, 360, 1), "scale", spinner("movie scale", 1.0, 0.05, 10, 0.05),
                "frames per second", spinner("movie fps", 5, 1, 100, 1));
        asynchronous("movie");
        // a base or overlay name that is not in the image's folder stands for the image itself
        addJob(media, "composite", "Composite of each image", (files, q) -> {
            track(new obfuscated.SvgImageComposer()).processBatch(files, q.s(0), q.s(1), q.b(3), false, (float) q.d(2), q.i(4), false, false, null, null,
                    false, false, false, null, false, 0, false, false, q.b(5), 0, false, q.s(7), 0, q.b(6) ? 1 : 0);
            return null;
        }, "base", new JTextField("original", 8), "overlay", new JTextField("handCorrection.tif", 10), "opacity", spinner("composite opacity", 1.0, 0, 1, 0.05),
                "without black", new JCheckBox("", true), "grow (+) / shrink (-)", spinner("composite grow", 0, -20, 20, 1),
                "SVG", new JCheckBox("", true), "outlines only", new JCheckBox(), "save as", new JTextField("composite.svg", 10));
        asynchronous("composite");
        JPanel tables = column();
        tables.setBorder(BorderFactory.createTitledBorder("TA.db tables"));
        addJob(tables, "tablesToCsv", "Cells and bonds as CSV", (files, q) -> {
            File out = new File(q.s(0));
            // A relative folder is resolved against the first image's parent folder. For example,
            // "csv" becomes <images folder>/csv.
            if (!out.isAbsolute()) out = new File(new File(files.get(0)).getAbsoluteFile().getParentFile(), q.s(0));
            obfuscated.TissueCsvExporter.exportTissueFiles(files, out.getPath());
            return "The tables are in " + out + "/<image name>/";
        }, "into (beside the images if relative)", new JTextField("csv", 12));
        addTab("ROIs and export", rois, ij, media, tables);
    }

    /** Asks the merge's output ROI number and, in one row per ROI file of the image's folder, the files to merge. */
    private boolean askRoisToMerge(Job q) {
        String img = myList.getSelectedValue() != null ? myList.getSelectedValue() : myList.getCurrentItems().get(0).toString();
        ArrayList roiFiles = CommonUtils.list_whatever_full_path(CommonUtils.getName(img), false, new String[]{".roi"});
        obfuscated.RoiSelectionDialog d = new obfuscated.RoiSelectionDialog(roiFiles);
        JPanel p = column(d);
        java.util.List chosen = java.util.Arrays.asList(q.s(2).split(","));
        ArrayList<Dialogs.BlurSettingsPanel> rows = new ArrayList<Dialogs.BlurSettingsPanel>();
        for (Object o : roiFiles) {
            String name = new File(o.toString()).getName();
            ArrayList one = new ArrayList();
            one.add(img);
            ArrayList colours = new obfuscated.ContourColorCollector().collectAll(one, name);
            // Each row starts with the first ROI colour found in its file (0 when there is none),
            // and is already checked when the file is in the current list.
            Dialogs.BlurSettingsPanel r = new Dialogs.BlurSettingsPanel(colours == null || colours.isEmpty() ? 0 : (Integer) colours.get(0), chosen.contains(name));
            // a merge has no blur: the row keeps its Select box and a colour of the file's ROIs
            for (Component c : ((JPanel) r.getComponent(0)).getComponents()) c.setVisible(c instanceof JCheckBox || c instanceof PaintedButton);
            rows.add(r);
            p.add(row(r, new JLabel(name)));
        }
        if (JOptionPane.showOptionDialog(this, new Object[]{p}, "Merge ROI files", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null) != JOptionPane.OK_OPTION) return false;
        StringBuilder merged = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            // Builds the list of checked files as comma-joined names in folder order. This is the
            // form the merge job splits on commas.
            if (rows.get(i).isSelected()) merged.append(merged.length() > 0 ? "," : "").append(new File(roiFiles.get(i).toString()).getName());
        }
        q.set(0, d.getAttribution());
        q.set(2, merged);
        return true;
    }

    /** The ROI file that the ImageJ buttons send and bring back. */
    private final JTextField ijRoiFile = new JTextField("ROIs_100.roi", 9);

    /**
     * Sends the selected image's cells (CellRoiExporter, when it has cell_identity.tif and vertices.tif)
     * and the polygons of its ROI file to ImageJ's ROI Manager.
     */
    void sendToIJRoiManager(ActionEvent e) {
        String path = myList.getSelectedValue();
        if (path == null) {
            say("Please select an image first");
            return;
        }
        String f = CommonUtils.getName(path);
        boolean cells = new File(f, "cell_identity.tif").exists() && new File(f, "vertices.tif").exists();
        if (cells) new obfuscated.CellRoiExporter().exportRois(path, true);
        Object rois = new ImageLoader().loadObject(f + "/" + ijRoiFile.getText());
        // An unreadable or missing ROI file ends the send. The message only appears when no cells
        // were sent either.
        if (!(rois instanceof ArrayList)) {
            if (!cells) say("This image has neither cells (cell_identity.tif and vertices.tif) nor " + ijRoiFile.getText());
            return;
        }
        ij.plugin.frame.RoiManager rm = ij.plugin.frame.RoiManager.getRoiManager();
        int n = 0;
        for (Object o : (ArrayList) rois) {
            if (!(o instanceof MyShapes.MyPolygon2D.Double)) continue;
            ij.gui.Roi r = ((MyShapes.MyPolygon2D.Double) o).getIJRoi();
            r.setName(ijRoiFile.getText() + " " + n++);
            r.setStrokeColor(new Color(((MyShapes.MyPolygon2D.Double) o).getDrawColor()));
            rm.addRoi(r);
        }
    }

    /** Brings the ROIs of ImageJ's ROI Manager into the Viewer's ROI overlay and into the selected image's ROI file. */
    void import_ROI_from_imageJActionPerformed(ActionEvent e) {
        ij.plugin.frame.RoiManager rm = ij.plugin.frame.RoiManager.getInstance();
        ArrayList rois = new ArrayList();
        for (ij.gui.Roi r : rm == null ? new ij.gui.Roi[0] : rm.getRoisAsArray()) {
            ij.process.FloatPolygon fp = r.getFloatPolygon();
            ArrayList points = new ArrayList();
            for (int i = 0; i < fp.npoints; i++) points.add(new java.awt.geom.Point2D.Double(fp.xpoints[i], fp.ypoints[i]));
            MyShapes.MyPolygon2D.Double p = new MyShapes.MyPolygon2D.Double(points);
            p.setDrawColor((r.getStrokeColor() != null ? r.getStrokeColor() : ij.gui.Roi.getColor()).getRGB());
            rois.add(p);
        }
        // Replaces the viewer's shared ROI list instead of adding to it, so the viewer shows
        // exactly the manager's ROIs.
        ImagePane.ROIS.rois.clear();
        ImagePane.ROIS.rois.addAll(rois);
        // a visible ROI layer blocks drawing on the mask: it shows only while it holds ROIs
        myIP.setROIPaneVisible(!rois.isEmpty());
        myIP.repaint();
        if (rois.isEmpty()) say("ImageJ's ROI Manager holds no ROI: the Viewer shows none now");
        else if (folder() != null) ImageSaver.saveObject(rois, folder() + "/" + ijRoiFile.getText());
    }

    /** The results table: the ids of the cells or bonds chosen in the Viewer, one row per image and id. */
    final javax.swing.JTable resultsTable = new javax.swing.JTable(new javax.swing.table.DefaultTableModel(new String[]{"image", "id"}, 0));
    /** The tip shown in the Database tab. */
    final JTextArea tipArea = new JTextArea(3, 36);
    private ArrayList<String> tips;
    /**
     * Starts at -1 so that the first call to LoadNextTip shows tip 0.
     */
    private int tipIndex = -1;

    private void buildDatabaseTab() {
        JButton open = new JButton("Open the TA.db of the selected image");
        open.addActionListener(e -> openDatabaseWindow());
        JPanel db = column(row(open, help("Opens a window over the TA.db of the selected image: choose a table to see its rows,\n"
                + "run an SQL statement, export the shown rows as CSV, import a CSV or tab file as a table, or drop a table.")));
        // Creates each result folder before the import, so that a TA.db can be made in it. The
        // returned name is the table of the last import, which is null if cancel stops the loop at
        // once.
        Job importJob = addJob(db, "importInTADB", "Import a CSV or tab file into every TA.db", (files, q) -> {
            File csv = new File(q.s(0));
            if (!csv.isFile()) return "Please choose the CSV or tab file to import";
            String table = null;
            for (int i = 0; i < files.size() && !GenericFunctionTools.cancel; i++) {
                String f = CommonUtils.getName(files.get(i));
                new File(f).mkdirs();
                table = DbActionHandler.importTable(f + "/TA.db", csv);
            }
            return "The table " + table + " is in the TA.db of " + files.size() + " images";
        }, "file", hidden(new JTextField("", 30)));
        // The file is chosen at press time and stored in the hidden field, so a macro replays it
        // without asking.
        importJob.dialog = q -> chooseFile(q, true);
        // Routes the button through ImportInTadbListener to importInTADBActionPerformed. That
        // method still reaches the dispatcher with the button as the event source, so the job
        // lookup works.
        relisten(importJob, new ImportInTadbListener(this));
        importJob.button.getParent().add(help("Adds the file as a table to the TA.db of every image of the list (all or selected).\n"
                + "Its first line names the columns; a tab in that line makes it a tab-separated file, else comma-separated.\n"
                + "The table is named after the file; the rows of a table of that name are replaced."));
        db.setBorder(BorderFactory.createTitledBorder("TA.db"));

        ArrayList<String> images = new ArrayList<String>();
        // Collects CommonUtils.indexToFileName for 0, 1, 2 and so on, and stops at the first name
        // already in the list. The combo below offers these names, and the job passes the chosen
        // one's position.
        for (int i = 0; !images.contains(CommonUtils.indexToFileName(i)); i++) images.add(CommonUtils.indexToFileName(i));
        JPanel results = column();
        Job ids = addJob(results, "cellIds", "Ids of the chosen", (files, q) -> {
            ArrayList<Integer> colours = new ArrayList<Integer>();
            // Colours are whitespace-separated decimal integers, the form the dialog below writes.
            // Points are "x,y" pairs.
            for (String s : q.s(3).trim().split("\\s+")) if (!s.isEmpty()) colours.add(Integer.valueOf(s));
            ArrayList<Point> points = new ArrayList<Point>();
            for (String s : q.s(4).trim().split("\\s+")) {
                if (!s.isEmpty()) points.add(new Point(Integer.parseInt(s.split(",")[0]), Integer.parseInt(s.split(",")[1])));
            }
            // Without "or those marked in", the job needs at least one picked colour or click.
            if (!q.b(1) && colours.isEmpty() && points.isEmpty()) return "Please pick the colours of cells or click on cells in the Viewer first";
            final ArrayList<Object[]> rows = new ArrayList<Object[]>();
            for (String f : files) {
                // A fresh loader per image, set up with the same options each time. The ids it
                // returns become rows of image name and id.
                TrackedCellsLoader loader = new TrackedCellsLoader();
                loader.setCellMode("cells".equals(q.s(0)));
                loader.setFromImageFile(q.b(1));
                loader.setImageIndex(images.indexOf(q.s(2)));
                loader.setChosenColors(colours);
                loader.setSelectedCells(points);
                for (Object id : loader.loadCellIds(f)) rows.add(new Object[]{new File(f).getName(), id});
            }
            // Rows are added in one batch on the event thread, which onEventThread waits for, so
            // the returned message follows a complete table.
            onEventThread(() -> {
                for (Object[] r : rows) ((javax.swing.table.DefaultTableModel) resultsTable.getModel()).addRow(r);
            });
            return rows.isEmpty() ? "None of the chosen cells or bonds was found" : null;
        }, "", new JComboBox(new String[]{"cells", "bonds"}), "or those marked in", new JCheckBox(), "", new JComboBox(images.toArray()),
                "colours", hidden(new JTextField()), "points", hidden(new JTextField()));
        // the chosen cells are the Viewer's picked colours and clicks at the time of the press
        ids.dialog = q -> {
            java.util.LinkedHashSet<Integer> picked = new java.util.LinkedHashSet<Integer>();
            for (int c : new int[]{firstColor.getColor(), secondColor.getColor(), color_picker_color.getRGB()}) {
                if ((c & 0xFFFFFF) != 0 && (c & 0xFFFFFF) != 0xFFFFFF) picked.add(c & 0xFFFFFF);
            }
            String colours = "", points = "";
            for (Integer c : picked) colours += c + " ";
            for (Object o : myIP.getLastClicks().getPoints()) points += ((Point) o).x + "," + ((Point) o).y + " ";
            q.set(3, colours);
            q.set(4, points);
            return true;
        };
        ids.button.getParent().add(help("Lists the ids of the cells (or bonds) chosen in the Viewer, in every image of the list:\n"
                + "those whose tracking colour is one of the picked colours (from the tracking tables of TA.db),\n"
                + "or else those under the clicks. With \"or those marked in\", the chosen cells are those\n"
                + "under the coloured pixels of the given image."));
        javax.swing.JScrollPane table = new javax.swing.JScrollPane(resultsTable);
        table.setPreferredSize(new java.awt.Dimension(320, 180));
        resultsTable.setDefaultEditor(Object.class, null);
        results.add(row(table));
        // The path comes from the save dialog through the hidden field. An empty path stops the
        // job with a message.
        Job export = addJob(results, "exportResults", "Export to CSV", (files, q) -> {
            if (q.s(0).isEmpty()) return "Please choose the CSV file to write";
            DbActionHandler.writeCsv(resultsTable.getModel(), new File(q.s(0)));
            return null;
        }, "file", hidden(new JTextField("", 30)));
        export.dialog = q -> chooseFile(q, false);
        relisten(export, new ExportTableCsvListener(this));
        Job clear = addJob(results, "clearResults", "Clear", (files, q) -> {
            // Setting the row count to 0 removes every row.
            onEventThread(() -> ((javax.swing.table.DefaultTableModel) resultsTable.getModel()).setRowCount(0));
            return null;
        });
        relisten(clear, new ResetTableListener(this));
        results.setBorder(BorderFactory.createTitledBorder("Results"));

        JButton next = new JButton("Next tip");
        next.addActionListener(new NextTipButtonListener(this));
        tipArea.setEditable(false);
        tipArea.setLineWrap(true);
        tipArea.setWrapStyleWord(true);
        JPanel tipPanel = column(row(new JScrollPane(tipArea)), row(next));
        tipPanel.setBorder(BorderFactory.createTitledBorder("Tip"));
        // Called with no event, so the first tip goes into the tab without a message box.
        LoadNextTip(null);
        addTab("Database", db, results, tipPanel);
    }

    /**
     * Creates the result folder first, so the database window can open a TA.db path there.
     */
    private void openDatabaseWindow() {
        if (folder() == null) {
            blinkAnything(listPanel);
            say("Please select an image first");
            return;
        }
        new File(folder()).mkdirs();
        DbActionHandler w = new DbActionHandler(folder() + "/TA.db");
        w.setLocationRelativeTo(this);
        w.setVisible(true);
    }

    /** A "?" button that shows the text. */
    private JButton help(String text) {
        JButton b = new JButton("?");
        b.addActionListener(new ShowMessageDialogListener(this, text));
        return b;
    }

    /** Puts the chosen file into the job's first parameter; false when the user cancels. */
    private boolean chooseFile(Job q, boolean open) {
        JFileChooser fc = new JFileChooser(folder() == null ? null : new File(folder()).getParentFile());
        if ((open ? fc.showOpenDialog(this) : fc.showSaveDialog(this)) != JFileChooser.APPROVE_OPTION) return false;
        q.set(0, fc.getSelectedFile().getPath());
        return true;
    }

    /** The job's button calls the given listener (which leads back to the dispatcher) instead of its own. */
    private static void relisten(Job job, ActionListener l) {
        for (ActionListener a : job.button.getActionListeners()) job.button.removeActionListener(a);
        job.button.addActionListener(l);
    }

    /** Runs r on the event thread (jobs run on it or, in macros, on a worker) and waits for it. */
    private static void onEventThread(Runnable r) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeAndWait(r);
    }

    /**
     * All three forward the event unchanged, so its source is still the job button that the
     * dispatcher looks up.
     */
    void importInTADBActionPerformed(ActionEvent e) {
        test_button_action_performed(e);
    }

    void Export_Table_2_CSV_FileActionPerformed(ActionEvent e) {
        test_button_action_performed(e);
    }

    void reset_tableActionPerformed(ActionEvent e) {
        test_button_action_performed(e);
    }

    /** Shows the next tip of the tips file shipped with the program; from the menu, in a message too. */
    void LoadNextTip(ActionEvent e) {
        if (tips == null) {
            tips = new ArrayList<String>();
            java.io.InputStream in = TissueAnalyzer.class.getResourceAsStream("tips.txt");
            if (in != null) {
                try (java.util.Scanner s = new java.util.Scanner(in, "UTF-8")) {
                    while (s.hasNextLine()) {
                        String l = s.nextLine().trim();
                        if (!l.isEmpty()) tips.add(l);
                    }
                }
            }
        }
        if (tips.isEmpty()) return;
        tipIndex = (tipIndex + 1) % tips.size();
        tipArea.setText(tips.get(tipIndex));
        tipArea.setCaretPosition(0);
        if (e != null && e.getSource() instanceof javax.swing.JMenuItem && isShowing()) {
            JOptionPane.showMessageDialog(this, tips.get(tipIndex), "Tip", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private String aboutText() {
        return "Epithelia analyzer\n\n"
                + "Segments microscopy images of epithelia into cells, lets you correct the cell outlines by hand,\n"
                + "tracks the cells from image to image and measures them: areas, shapes, polarity, divisions,\n"
                + "T1 transitions, clones and flows.\n\n"
                + "Each image NAME.tif keeps its results in the folder NAME beside it, its measures in NAME/TA.db.\n\n"
                + CURRENT_YEAR;
    }

    // ------------------------------------------------------------------ job buttons and their dispatch

    /** The work of a job on the list's current images; a returned text is shown to the user. */
    interface Work {
        /**
         * Returning null shows nothing, and any other text is shown through say. An exception is
         * turned into a failure message by the dispatcher.
         */
        String run(ArrayList<String> files, Job job) throws Exception;
    }

    /** Asks for a job's parameters in its dialog and puts them into the job's controls; false cancels. */
    interface Dialog {
        /**
         * Only the dispatcher calls it, and only when no macro plays and the window shows. Values
         * set through set() here are what the job then reads, and what gets recorded.
         */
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

        /**
         * Returns the spinner value as text ("3" or "2.5"), a button's selected state as "true" or
         * "false", a combo's item, or a text component's text. Any other control type throws a
         * ClassCastException.
         */
        String s(int i) {
            JComponent c = params[i];
            if (c instanceof JSpinner) return ((JSpinner) c).getValue().toString();
            if (c instanceof AbstractButton) return Boolean.toString(((AbstractButton) c).isSelected());
            if (c instanceof JComboBox) return String.valueOf(((JComboBox) c).getSelectedItem());
            return ((javax.swing.text.JTextComponent) c).getText();
        }

        /**
         * Rounds the double value, so "2.5" gives 3 and "-1" gives -1. Text that is not numeric
         * throws a NumberFormatException.
         */
        int i(int i) {
            return (int) Math.round(d(i));
        }

        double d(int i) {
            return Double.parseDouble(s(i));
        }

        /**
         * Only text equal to "true", ignoring case, is true. A text field holding anything else
         * reads as false.
         */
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
            else ((javax.swing.text.JTextComponent) c).setText(t);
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
        panel.add(row(button));
        JPanel r = null;
        // the parameters follow, two to a line, so that the column stays narrow
        for (int i = 0, shown = 0; i < params.length; i++) {
            params[i] = (JComponent) labelsAndControls[2 * i + 1];
            params[i].setName(id + "." + i);
            // The counter for visible controls only grows for controls that are placed, so hidden
            // ones do not leave gaps in the pairing.
            if (!params[i].isVisible()) continue;
            if (shown++ % 2 == 0) panel.add(r = row(new JLabel("    ")));
            r.add(new JLabel((String) labelsAndControls[2 * i]));
            // A text area is wrapped in a scroll pane, so long macros do not stretch the row.
            r.add(params[i] instanceof JTextArea ? new JScrollPane(params[i]) : params[i]);
        }
        Job job = new Job(id, button, params, work);
        // Takes the next value of the shared counter, so consecutive jobs get consecutive listener
        // classes.
        button.addActionListener(jobButtonListener(listeners++));
        jobsBySource.put(button, job);
        jobsById.put(id, job);
        return job;
    }

    /** The job's button runs it off the event thread, through runJobInBackground. */
    void asynchronous(String jobId) {
        JButton b = jobsById.get(jobId).button;
        for (ActionListener l : b.getActionListeners()) b.removeActionListener(l);
        int n = listeners++ % 3;
        b.addActionListener(n == 0 ? new BackgroundJobListener(this) : n == 1 ? new BackgroundJobListenerTwo(this) : new BackgroundJobListenerThree(this));
    }

    /** The dispatcher of every job button: runs the job of the event's source on the list's current images. */
    void test_button_action_performed(ActionEvent evt) {
        Job job = jobsBySource.get(evt.getSource());
        if (job == null) return;
        ArrayList<String> files = new ArrayList<String>();
        for (Object o : myList.getCurrentItems()) files.add(o.toString());
        if (files.isEmpty()) {
            blinkAnything(listPanel);
            say("Please add images to the list first");
            return;
        }
        // Skips the dialog while a macro plays or the window is hidden. A cancelled dialog ends
        // the press before anything is recorded or run.
        if (!playing && job.dialog != null && isShowing() && !job.dialog.ask(job)) return;
        // The job is recorded before it runs, after the dialog has filled its parameters, so the
        // macro line holds the values actually used.
        if (recordMacro.isSelected() && !playing) record(job);
        // The shared cancel flag is reset per job, so a cancel from a previous job does not stop
        // this one.
        GenericFunctionTools.cancel = false;
        // Cleared so that a result shown by an earlier job is not shown again after this one.
        shown = null;
        // The monitor runs from 0 to 100. track connects tasks to it, and there is none when the
        // window is not showing.
        pr = isShowing() ? new ProgressMonitor(this, "Please wait...", job.button.getText(), 0, 100) : null;
        // the Viewer's mask is shown again from disk only when the job rewrote it
        final File mask = folder() == null ? null : new File(folder(), "handCorrection.tif");
        // lastModified returns 0 when the file is missing, so a mask created by the job also
        // counts as changed.
        final long before = mask == null ? 0 : mask.lastModified();
        String message;
        try {
            // Exceptions from the work are printed and turned into a message, so the monitor is
            // still closed and the viewer still refreshed.
            message = job.work.run(files, job);
        } catch (Exception e) {
            e.printStackTrace();
            message = job.button.getText() + " failed: " + e;
        } finally {
            if (pr != null) pr.close();
            pr = null;
        }
        if (message != null) say(message);
        // Copied into a local variable for the lambda, since the field may be changed by the next
        // job before the queued task runs.
        final BufferedImage result = shown;
        // The viewer shows either the job's result or the combo's image reloaded from disk. The
        // mask is reloaded only if the file changed, and the combo refresh lists any new outputs.
        SwingUtilities.invokeLater(() -> {
            if (result != null) myIP.setImage(result);
            else update_gui(null);
            if (mask != null && mask.lastModified() != before) myIP.setMask(new ImageLoader().load(mask.getPath()), true, true);
            new UpdateComboTask(this).run();
        });
    }

    /** Shows a job's result in the Viewer, in place of the outputs the Viewer shows again after a job. */
    void show(BufferedImage img) {
        shown = img;
    }

    /** Runs the job of the event's source on its own thread, so that the window stays live. */
    void runJobInBackground(final ActionEvent evt) {
        worker = new Thread(() -> test_button_action_performed(evt));
        worker.start();
    }

    /** Gives the task the window's progress monitor, through which the user can also cancel it. */
    <T extends GenericFunctionTools> T track(T task) {
        ProgressMonitor p = pr;
        if (p != null) task.addAvancementListener(p);
        return task;
    }

    /**
     * Maps the counter onto twelve listener classes, so the 13th job button gets the same class as
     * the first.
     */
    private ActionListener jobButtonListener(int n) {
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
        if (job.id.equals("playMacro")) return;
        TextFileHelper t = new TextFileHelper();
        t.appendLine(macroFile, "Jbutton" + job.id);
        for (int i = 0; i < job.params.length; i++) t.appendToLastLine(macroFile, job.s(i).replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t"));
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
                // The -1 limit keeps trailing empty fields, so an empty last text parameter is
                // restored as empty and does not keep its old value.
                String[] parts = line.split("\t", -1);
                Job job = jobsById.get(parts[0].substring("Jbutton".length()));
                if (job == null) {
                    System.err.println("unknown job in the macro: " + parts[0]);
                    continue;
                }
                for (int i = 1; i < parts.length && i <= job.params.length; i++) job.set(i - 1, unescape(parts[i]));
                test_button_action_performed(new ActionEvent(job.button, ActionEvent.ACTION_PERFORMED, job.id));
            }
        } finally {
            playing = false;
        }
    }

    /** A recorded parameter as it was typed: \\n, \\t and \\\\ stand for a new line, a tab and a backslash. */
    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
            } else b.append(c);
        }
        return b.toString();
    }

    /**
     * Shows macroFile as it is on disk, or nothing when the file does not exist.
     */
    void reload_macroActionPerformed(ActionEvent e) {
        StringBuilder sb = new StringBuilder();
        if (macroFile.exists()) for (Object l : new TextFileHelper().readLines(macroFile)) sb.append(l).append('\n');
        macroText.setText(sb.toString());
    }

    /**
     * Writes the text area to the chosen file and makes it the macro file, so later recordings and
     * plays use it.
     */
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
        // Points macroFile back at the window's own file and empties that file. A file saved
        // elsewhere keeps its content.
        clear.addActionListener(e -> {
            macroFile = ownMacroFile;
            new MyWriter().apply(macroFile.getPath(), "");
            reload_macroActionPerformed(null);
        });
        JPanel p = column(row(recordMacro, clear, reload, saveAs), row(new JScrollPane(macroText)));
        addJob(p, "playMacro", "Play the macro", (files, q) -> {
            // a macro that holds this button is not played again from inside itself
            if (!playing) macroActionPerformed(null);
            return null;
        });
        // The play button then runs on a worker thread. The dispatcher calls inside the macro also
        // run there, so the window stays live.
        asynchronous("playMacro");
        reload_macroActionPerformed(null);
        addTab("Macro", p);
    }

    // ------------------------------------------------------------------ settings, keys, menus, layout helpers

    void AnySpinnerStateChangedHandler(ChangeEvent e) {
        settingsSaver.onChange(e);
    }

    /**
     * Writes every registered spinner's current value under its name. Spinners added to settings
     * later are included as well.
     */
    private void saveSettings() {
        Properties p = new Properties();
        for (String k : settings.keySet()) p.setProperty(k, settings.get(k).getValue().toString());
        new MyWriter().apply(settingsFile.getPath(), new TextFileHelper().propertiesToLines(p));
    }

    /**
     * Reads lines of name, tab and value. Lines whose name is unknown, or that do not have exactly
     * two fields, are skipped. A value that does not parse, or falls outside the spinner's range,
     * makes setValue or valueOf throw, and the default stays.
     */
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
        // Double spinners get a fixed field width of 5 columns.
        if (!integer) ((JSpinner.DefaultEditor) s.getEditor()).getTextField().setColumns(5);
        settings.put(name, s);
        s.addChangeListener(new SpinnerChangeListener(this));
        return s;
    }

    /**
     * addJob skips invisible controls when laying out, but still reads and records them. That is
     * how dialog-filled parameters are kept.
     */
    private static JComponent hidden(JComponent c) {
        c.setVisible(false);
        return c;
    }

    /**
     * alignmentX 0 keeps rows left-aligned when they are stacked in a BoxLayout column.
     */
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
        javax.swing.JMenuItem tip = new javax.swing.JMenuItem("Next tip"), changes = new javax.swing.JMenuItem("What's new");
        tip.addActionListener(new NextTipMenuListener(this));
        changes.addActionListener(e -> new WhatsNewFrame().setVisible(true));
        help.add(tip);
        help.add(changes);
        // once the window is on screen (WhatsNewFrame centres itself over it): the changes of this version, shown once
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Runs only when CommonUtils.GUI is this window. Constructing the frame is enough
                // here, since the frame shows itself.
                if (CommonUtils.GUI == TissueAnalyzer.this) new WhatsNewFrame();
            }
        });
        bar.add(file);
        bar.add(help);
        return bar;
    }

    /**
     * The bindings go into the root pane's WHEN_IN_FOCUSED_WINDOW map, so they work wherever focus
     * is in the window. The key text also serves as the action's key, and pageKeys looks actions
     * up under that same key.
     */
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
        // The dispatcher is registered with the global focus manager, which is why onClose must
        // remove it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(pageKeys);
    }

    /** PAGE_DOWN / PAGE_UP reach their actions before the list or a scroll pane pages with them. */
    private final KeyEventDispatcher pageKeys = e -> {
        String key = e.getKeyCode() == KeyEvent.VK_PAGE_DOWN ? "PAGE_DOWN" : e.getKeyCode() == KeyEvent.VK_PAGE_UP ? "PAGE_UP" : null;
        if (key == null || e.getModifiersEx() != 0 || SwingUtilities.getRoot(e.getComponent()) != this) return false;
        if (e.getID() == KeyEvent.KEY_PRESSED) getRootPane().getActionMap().get(key).actionPerformed(null);
        return true;
    };

    /**
     * Stores the action under the key text in the action map. Binding the same key again replaces
     * its action.
     */
    private void bind(String key, AbstractAction action) {
        JComponent root = getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), key);
        root.getActionMap().put(key, action);
    }
}
