/*
 * A Swing frame for browsing coverage data from the database path held in a ViewerSettings. A tree
 * of coverage records sits on the left above a detail panel, and a source view sits on the right.
 * Selecting a tree node stores the path and queues showSource on the event thread, which loads or
 * refreshes the source panel and updates the detail panel. The fragment toggle flips the shared
 * fragmented flag and calls refreshTree, which rebuilds the JTree model and tries to restore the
 * previous selection. mainImpl builds settings from the first argument and constructs the frame,
 * and static forwarders near the end let the anonymous listeners reach private members.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.CoverageRecord;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.Log;
import com.evbevex.clover.reporters.jfc.actions.FilterAction;
import com.evbevex.clover.reporters.jfc.actions.ReportAction;
import com.evbevex.clover.reporting.jfc.CoverageTreeModel;
import com.evbevex.clover.reporting.jfc.DetailPanel;
import com.evbevex.clover.reporting.jfc.IconLoader;
import com.evbevex.clover.context.CompositeFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The panel fields (tree, detailPanel, sourcePanel) are assigned only while the constructor builds
 * the layout, so refreshTree, showSource and setSession must not run before construction finishes.
 */
public class Viewer extends JFrame {

    private static Log LOG = Log.getInstance();

    /**
     * Size of the content panel; the 400-wide tree side plus the 600-wide source panel add up to
     * DEFAULT_WIDTH.
     */
    private final static int DEFAULT_WIDTH = 1000;
    private final static int DEFAULT_HEIGHT = 700;

    private SourceViewPanel sourcePanel;
    private DetailPanel detailPanel;
    private JTree tree;
    private TreePath selectedPath;

    /**
     * Built once in the constructor and reused for every refreshTree; filter changes are pushed
     * into it by setContext rather than by building a new model.
     */
    private final CoverageTreeModel treeModel;
    private ReportDialog reportGenerator = null;
    private AboutDialog aboutDialog = null;
    private SettingsDialog settingsDialog = null;

    /**
     * Starts as a filter built from the session path; setContext replaces it and hands the same
     * object to the tree model.
     */
    private CompositeFilter context = null;

    /**
     * Can be replaced by setSession; showSource reads the current value through getSessionOf each
     * time it displays a file.
     */
    private ViewerSettings session;

    /**
     * False at start, so the tree opens in the unfragmented view and the unfragment radio button
     * starts selected.
     */
    private boolean fragmented = false;

    /**
     * Last-modified time of the file last shown by displaySource; it stays 0 until a class is
     * first displayed and is compared in isSameFile.
     */
    private long sourceModified;

    public Viewer(final ViewerSettings session) {
        this.session = session;

        CloverStartup.requireFeature(1L);

        context = new CompositeFilter(session.getPath());

        // The model gets the same database path as the filter, the span in milliseconds, and the
        // current fragmented flag, which is still false here.
        treeModel = new CoverageTreeModel("project", session.getPath(), session.getSpan().getValueInMillis(), context, fragmented, null );

        createMenuBar();

        setIconImage(IconLoader.loadIcon("logo32px.gif", "icon").getImage());

        final JPanel panel = new JPanel();

        // Closing the window goes through closeApp, the same exit path as the Exit menu item.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeViewer(Viewer.this);
            }
        });


        panel.setLayout(new BorderLayout());

        panel.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));

        // Java evaluates these arguments left to right, so the tree panel, and with it the toggle
        // bar, is built before the detail panel and the source panel; each create method also
        // stores its panel in a field.
        final JSplitPane treeSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, createTreePanel(), createDetailPanel().getPanel());
        final JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeSplit, createSourcePanel());

        treeSplit.setPreferredSize(new Dimension(400, 700));
        // A zero minimum lets the divider be dragged all the way over, hiding this side
        // completely.
        treeSplit.setMinimumSize(new Dimension(0, 0));

        panel.add(mainSplit, BorderLayout.CENTER);

        // Showing the frame and setting the selection are queued on the event dispatch thread, so
        // the constructor returns before the window is visible.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setTitle(" Clover Code Coverage Viewer");
                getContentPane().add(panel, BorderLayout.CENTER);
                pack();

                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                // Centres the packed frame; for example a 1000x750 frame on a 1920x1080 screen
                // lands at (460, 165).
                setLocation(screen.width / 2 - getSize().width / 2, screen.height / 2 - getSize().height / 2);
                setVisible(true);
                // Proportional divider locations need a realised component with a real size, so
                // they are set only after pack and setVisible.
                mainSplit.setDividerLocation(0.4);
                treeSplit.setDividerLocation(0.6);
                // Selecting the root row fires the selection listener, which fills the source and
                // detail panels for the root.
                getTree(Viewer.this).setSelectionRow(0);
            }
        });
    }

    /**
     * With showWarnings set, as mainImpl does, the process exits with status 0; otherwise it only
     * wakes threads waiting on this Viewer's monitor, so a caller that waits on the object can
     * continue.
     */
    private void closeApp() {
            if (session.getShowWarnings()) {
                System.exit( 0 );
            } else {
                synchronized (this) {
                    notifyAll();
                }
            }
	}

    private void createMenuBar() {
        final JMenuBar menubar = new JMenuBar();
        final JMenu file = new JMenu("File");
        file.setMnemonic(KeyEvent.VK_F);
        final JMenu help = new JMenu("Help");
        help.setMnemonic(KeyEvent.VK_H);
        final JMenuItem quit = new JMenuItem("Exit", KeyEvent.VK_X);
        quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));
        final JMenuItem generate = new JMenuItem("Generate other reports...", KeyEvent.VK_G);
        final JMenuItem settings = new JMenuItem("Settings...", KeyEvent.VK_S);
        final JMenuItem about = new JMenuItem("About", KeyEvent.VK_A);


        file.add(generate);
        file.add(settings);
        file.addSeparator();
        file.add(quit);

        help.add(about);

        menubar.add(file);
        menubar.add(help);

        setJMenuBar(menubar);

        // Exit disposes the frame first and then takes the same closeApp path as closing the
        // window.
        quit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dispose();
                closeViewer(Viewer.this);
            }
        });

        settings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openSettings(Viewer.this);
            }
        });

        generate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openReports(Viewer.this);
            }
        });

        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openAbout(Viewer.this);
            }
        });

    }


    /**
     * Each dialog is created on first use and reused afterwards, so its state carries over between
     * openings.
     */
    private void showAboutDialog() {
        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(this);
        }
        aboutDialog.showDialog();
    }

    private void generateReports() {
        if (reportGenerator == null) {
            // The report dialog captures the session path at first creation; later session changes
            // do not reach an existing dialog.
            reportGenerator = new ReportDialog(this, session.getPath());
        }

        reportGenerator.showDialog();
    }

    private void showSettings() {
        if (settingsDialog == null) {
            settingsDialog = new SettingsDialog(this);
        }
        settingsDialog.showDialog();
    }

    private DetailPanel createDetailPanel() {
        detailPanel = new DetailPanel();
        return detailPanel;
    }

    private JPanel createToggleBar() {
        final JPanel panel = new JPanel();
        // Action commands that tell the two radio buttons apart inside the shared listener.
        final String FRAGMENT = "f";
        final String UNFRAGMENT = "u";

        panel.setLayout(new BorderLayout());

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        // Starts from the current flag and only refreshes when the value actually changes, so
        // clicking the button that is already selected does nothing.
        ActionListener change = new ActionListener() {
            public void actionPerformed(ActionEvent a) {
                boolean newval = isFragmented(Viewer.this);
                if (a.getActionCommand().equals(FRAGMENT)) {
                    newval = true;
                } else if (a.getActionCommand().equals(UNFRAGMENT)) {
                    newval = false;
                }
                if (newval != isFragmented(Viewer.this)) {
                    setFragmented(Viewer.this, newval);
                    refreshTree();
                }
            }
        };

        // The group keeps exactly one of the two view buttons selected.
        ButtonGroup bgroup = new ButtonGroup();

        JRadioButton bFragged = new JRadioButton(IconLoader.loadIcon("fragment.gif", "fragged"));
        bFragged.setFocusPainted(false);
        bFragged.setBorderPainted(true);
        bFragged.setContentAreaFilled(false);
        bFragged.setActionCommand(FRAGMENT);
        // Initial selection mirrors the fragmented field, so the buttons and the tree agree at
        // startup.
        bFragged.setSelected(fragmented);
        bFragged.setHorizontalAlignment(SwingConstants.CENTER);
        bFragged.addActionListener(change);

        bgroup.add(bFragged);

        JRadioButton bUnfrag = new JRadioButton(IconLoader.loadIcon("unfragment.gif", "unfragged"));
        bUnfrag.setFocusPainted(false);
        bUnfrag.setBorderPainted(true);
        bUnfrag.setContentAreaFilled(false);
        bUnfrag.setActionCommand(UNFRAGMENT);
        bUnfrag.setSelected(!fragmented);
        bUnfrag.setHorizontalAlignment(SwingConstants.CENTER);
        bUnfrag.addActionListener(change);

        bgroup.add(bUnfrag);

        JButton filterB = new JButton(new FilterAction(this));
        JButton reportB = new JButton(new ReportAction(this));

        buttonPanel.add(bFragged);
        buttonPanel.add(bUnfrag);
        buttonPanel.add(reportB);
        buttonPanel.add(filterB);

        panel.add(buttonPanel, BorderLayout.WEST);
        panel.add(new JLabel(IconLoader.loadIcon("title.gif", "title")), BorderLayout.EAST);

        return panel;
    }

    public ViewerSettings getSession() {
        return session;
    }

    /**
     * Only the source panel receives the new settings; the filter and the tree model keep whatever
     * they already had.
     */
    public void setSession(ViewerSettings session) {
        this.session = session;
        sourcePanel.applySettings(session);
    }

    /**
     * Wraps the root that setPackageView returns for the current flag in a new model. A previous
     * selection is looked up in the new structure, and if found it is selected again, which fires
     * the listener and reloads the source. If it is not found, selectedPath becomes null and
     * nothing is selected. With no previous selection, the detail panel shows the root's
     * statistics.
     */
    public void refreshTree() {
        final TreeModel model = new DefaultTreeModel(treeModel.setPackageView(fragmented));

        tree.setModel(model);
        if (selectedPath != null) {
            selectedPath = treeModel.findPath(selectedPath);
            if (selectedPath != null) {
                tree.setSelectionPath(selectedPath);
                tree.scrollPathToVisible(selectedPath);
            }
        } else {
            // The root's user object is cast to NodeWrapper, so setPackageView must return a root
            // holding one.
            final DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
            CoverageTreeModel.NodeWrapper wrap = (CoverageTreeModel.NodeWrapper) root.getUserObject();

            detailPanel.update(wrap.getExtraStats(), wrap.getCoverageUnit());
        }
    }

    public void reloadProject() {
        treeModel.reload();
    }

    public int getExitCode() {
        return 0;
    }


    /**
     * Keeps the viewer's field and the tree model's filter pointing at the same object.
     */
    public void setContext(CompositeFilter context) {
        this.context = context;
        treeModel.setContext(this.context);
    }

    public CompositeFilter getContext() {
        return context;
    }

    public CoverageTreeModel getTreeModel() {
        return treeModel;
    }

    private JPanel createTreePanel() {
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // The JTree(TreeNode) constructor wraps the root in its own DefaultTreeModel, while
        // refreshTree later installs one explicitly.
        tree = new JTree(treeModel.setPackageView(fragmented));
        // Lets a selection restored by refreshTree expand its parents so the node can be seen.
        tree.setExpandsSelectedPaths(true);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Only newly added paths are handled, so a deselection leaves selectedPath and the
                // panels unchanged.
                if (e.isAddedPath()) {
                    setSelectedPath(Viewer.this, e.getPath());
                    // nodeOf can return null, in which case neither panel is updated.
                    CoverageTreeModel.NodeWrapper wrapper = CoverageTreeModel.nodeOf(getSelectedPath(Viewer.this));
                    if (wrapper != null) {
                        showSourceFor(Viewer.this, wrapper);
                    }
                }
            }
        });
        // The popup trigger is checked on both press and release because platforms differ on which
        // mouse event carries it.
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(final MouseEvent me) {
                if (me.isPopupTrigger()) {
                    handlePopup(me);
                }
            }

            public void mouseReleased(final MouseEvent me) {
                if (me.isPopupTrigger()) {
                    handlePopup(me);
                }
            }

            private void handlePopup(final MouseEvent me) {
                CoverageTreeModel.NodeWrapper wrapper = nodeAtPoint(Viewer.this, me.getPoint());
                if (wrapper != null) {
                    showPopupFor(Viewer.this, wrapper);
                }
            }
        });

        panel.add(new JScrollPane(tree), BorderLayout.CENTER);
        panel.add(createToggleBar(), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * getClosestPathForLocation returns the nearest row even when the point lies below the last
     * row, so null comes back only when the tree has no rows.
     */
    private CoverageTreeModel.NodeWrapper nodeAt(final Point point) {
        final TreePath tp = tree.getClosestPathForLocation(point.x, point.y);
        if (tp == null) {
            return null;
        }
        return CoverageTreeModel.nodeOf(tp);
    }

    private void showPopup(final CoverageTreeModel.NodeWrapper wrapper) {

    }

    /**
     * Runs on the event thread. Only class records load source; the name is built as package plus
     * name, so package "a.b" and name "C" give "a.b.C". If the same unchanged file is already
     * shown, only the coverage overlay is refreshed; otherwise the file is displayed from the
     * record's start line and its timestamp is stored.
     */
    private void showSource(final CoverageTreeModel.NodeWrapper wrapper) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final CoverageRecord rec = wrapper.getCoverageUnit();
                if (rec.isClass()) {
                    try {
                        String clazzName = rec.getPackage() + "." + rec.getName();
                        final File destFile = rec.getContainingFile();
                        final File srcFile = getSourcePanel(Viewer.this).getSourceFile();
                        final FileCoverage fileCoverage = getTreeBuilder(Viewer.this).getFileCoverage(destFile);
                        if (sameFiles(Viewer.this, srcFile, destFile)) {
                            getSourcePanel(Viewer.this).updateCoverage(fileCoverage);

                        } else {
                            // The timestamp is read before displaySource, so an edit made while
                            // the file loads leaves a mismatched stamp and forces a reload on the
                            // next selection.
                            final long modified = destFile.lastModified();
                            getSourcePanel(Viewer.this).displaySource(fileCoverage, clazzName, rec.getStartLine(), getSessionOf(Viewer.this));
                            sourceModified = modified;
                        }
                    } catch (IOException e) {
                        // A load failure is only logged; the detail panel below is still updated.
                        LOG.error("Unable to load source for " + rec.getName() + ": " + e.getMessage());
                    }
                }

                // Runs for every node type, so packages and the root update the detail panel
                // without touching the source view.
                getDetailPanel(Viewer.this).update(wrapper.getExtraStats(), wrapper.getCoverageUnit());
            }
        });
    }

    /**
     * Two files match only when both are non-null, resolve to the same absolute path and the file
     * is unmodified since it was displayed. A file edited on disk since it was shown therefore counts as
     * different and is reloaded.
     */
    private boolean isSameFile(final File srcFile, final File destFile) {
        return srcFile != null && destFile != null &&
                srcFile.getAbsoluteFile().equals(destFile.getAbsoluteFile())
                && destFile.lastModified() == sourceModified;
    }


    private SourceViewPanel createSourcePanel() {
        sourcePanel = new SourceViewPanel();
        sourcePanel.setPreferredSize(new Dimension(600, 700));
        sourcePanel.setMinimumSize(new Dimension(0, 0));
        return sourcePanel;
    }

    public static void main(String[] params) {
        mainImpl(params);
    }

    /**
     * Returns 1 and logs an error when no database argument is given; otherwise it returns 0 as
     * soon as the frame is built, before it is shown. Only the first argument is used. Setting
     * showWarnings makes closing the window exit the process.
     */
    public static int mainImpl(String[] params) {
        CloverStartup.startup(LOG);
        if (params.length < 1) {
            LOG.error("Coverage database not specified.");
            return 1;
        } else {
            ViewerSettings session = ViewerSettings.loadDefaults();
            session.setPath(params[0]);
            session.setShowWarnings(true);
            new Viewer(session);
        }
        return 0;
    }

    ///CLOVER:OFF
    static void closeViewer(Viewer v) {
        v.closeApp();
    }

    /**
     * This and the other static helpers down to the end of the block forward to private members so
     * the anonymous listeners and other classes in the package can reach them.
     */
    static JTree getTree(Viewer v) {
        return v.tree;
    }

    static void openSettings(Viewer v) {
        v.showSettings();
    }

    static void openReports(Viewer v) {
        v.generateReports();
    }

    static void openAbout(Viewer v) {
        v.showAboutDialog();
    }

    static boolean isFragmented(Viewer v) {
        return v.fragmented;
    }

    /**
     * Only stores the flag and returns it; the caller must call refreshTree to rebuild the tree.
     */
    static boolean setFragmented(Viewer v, boolean b) {
        return v.fragmented = b;
    }

    /**
     * Returns the path it stored, which may be null.
     */
    static TreePath setSelectedPath(Viewer v, TreePath tp) {
        return v.selectedPath = tp;
    }

    static TreePath getSelectedPath(Viewer v) {
        return v.selectedPath;
    }

    static void showSourceFor(Viewer v, CoverageTreeModel.NodeWrapper w) {
        v.showSource(w);
    }

    static CoverageTreeModel.NodeWrapper nodeAtPoint(Viewer v, Point point) {
        return v.nodeAt(point);
    }

    static void showPopupFor(Viewer v, CoverageTreeModel.NodeWrapper w) {
        v.showPopup(w);
    }

    static SourceViewPanel getSourcePanel(Viewer v) {
        return v.sourcePanel;
    }

    /**
     * Returns the same shared tree model that getTreeModel returns.
     */
    static CoverageTreeModel getTreeBuilder(Viewer v) {
        return v.treeModel;
    }

    static boolean sameFiles(Viewer v, File f1, File f2) {
        return v.isSameFile(f1, f2);
    }

    static ViewerSettings getSessionOf(Viewer v) {
        return v.session;
    }

    static DetailPanel getDetailPanel(Viewer v) {
        return v.detailPanel;
    }


    ///CLOVER:ON

    /**
     * Log that shows messages of level 2 in the status bar and passes all others on to a delegate.
     */
    static class StatusBarLogInterceptor extends Log {
        /**
         * Receives every message whose type is not 2, together with its throwable.
         */
        private final Log delegate;
        private StatusBar statusBar;

        public StatusBarLogInterceptor(final StatusBar statusBar, final Log delegate) {
            this.statusBar = statusBar;
            this.delegate = delegate;

        }

        /**
         * For type 2 only the message text reaches the status bar; the throwable is dropped and
         * the delegate is not called.
         */
        public void log(final int type, final String message, final Throwable throwable) {
            if (type == 2) {
                statusBar.setMessage(message);
            } else {
                delegate.log(type, message, throwable);
            }
        }
    }
}
