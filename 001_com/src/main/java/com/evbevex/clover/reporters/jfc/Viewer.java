/*
 * Runs a Swing window that shows a coverage tree, a summary panel and an annotated source view.
 * mainImpl builds a ViewerSettings from property files and arguments, then constructs the window.
 * The window creates one CoverageSession, puts the tree, its toolbar and the summary on the left
 * and the source view on the right, and shows itself on the event thread. Selecting a tree node
 * calls openSourceFor, which either refreshes coverage in the source already shown or displays a
 * new file, and then updates the summary. Static helpers that take the viewer as ths forward to
 * its private members, and the listeners reach the viewer through them.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.Logger;
import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.context.CombinedContextFilter;
import com.evbevex.clover.reporting.jfc.CoverageSession;
import com.evbevex.clover.reporting.jfc.IconLoader;
import com.evbevex.clover.reporting.jfc.CoveragePanel;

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

public class Viewer extends JFrame {
    /**
     * Preferred size of the whole content area in pixels. The tree side asks for 400 and the
     * source view for 600 of this width, and 400 + 600 = 1000.
     */
    private static final int PANEL_WIDTH = 1000;
    private static final int PANEL_HEIGHT = 700;

    private SourceViewPanel sourceView;
    private CoveragePanel sourcePanel;

    private JTree tree;
    /**
     * Built once in the constructor and kept for the viewer's life. It supplies the tree, per-file
     * coverage data and the remapping of old tree paths, and reload and setContext act on it in
     * place.
     */
    private final CoverageSession coverageModel;
    /**
     * Last path added to the tree selection. refreshTree maps it into the rebuilt model, and while
     * it is null refreshTree shows the root's summary instead.
     */
    private TreePath selectedPath;
    /**
     * Modification time of the file last passed to displaySource. isSameFile compares it with the
     * file's current time to choose between a coverage update and a full redisplay.
     */
    private long shownModified;
    /**
     * Tree mode that the toolbar toggles and that is passed to getTree. It is separate from the
     * settings' fragmented flag, which this class reads only in exitOrNotify.
     */
    private boolean fragmented;

    private ReportDialog reportDialog = null;
    private AboutDialog aboutDialog = null;
    private SettingsDialog settingsDialog = null;
    private CombinedContextFilter context = null;
    private ViewerSettings settings;
    private static Logger logger = Logger.getInstance();

    /**
     * Builds the session and all components on the calling thread, and leaves packing, showing and
     * the first selection to the event thread. The session receives this.fragmented, which is
     * false at this point, not the settings' flag.
     */
    public Viewer(final ViewerSettings initSettings) {
        fragmented = false;
        this.settings = initSettings;
        CloverStartup.checkFeature(1L);
        this.context = new CombinedContextFilter(settings.getInitString());
        coverageModel = new CoverageSession("project", initSettings.getInitString(),
                settings.getSpan().getValueInMillis(),
                context, fragmented, null, true, initSettings.getSourcePath());

        createMenuBar();
        setIconImage(IconLoader.loadIcon("logo32px.gif", "icon").getImage());
        final JPanel contentPanel = new JPanel();
        // JFrame's default close operation only hides the frame, so closeWindow decides between
        // exiting the JVM and waking waiting threads.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeWindow(Viewer.this);
            }
        });
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        // The left side stacks the tree panel above the summary panel's scroll pane, and the right
        // side is the source view.
        final JSplitPane treeSplit =
                new JSplitPane(JSplitPane.VERTICAL_SPLIT, createTreePanel(), createSourcePanel().getScrollPane());
        final JSplitPane mainSplit =
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeSplit, createSourceView());
        treeSplit.setPreferredSize(new Dimension(400, 700));
        treeSplit.setMinimumSize(new Dimension(0, 0));
        contentPanel.add(mainSplit, BorderLayout.CENTER);
        // Everything below runs later on the event thread, after the constructor has returned.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setTitle(" Clover Code Coverage Viewer");
                getContentPane().add(contentPanel, BorderLayout.CENTER);
                pack();
                Toolkit tk = Toolkit.getDefaultToolkit();        // get the sizes
                Dimension screenSize = tk.getScreenSize();

                // Centres the packed frame. For example, a frame packed to 1000x760 on a 1920x1080
                // screen goes to (960 - 500, 540 - 380) = (460, 160).
                setLocation(screenSize.width / 2 - getSize().width / 2,   // set location
                        screenSize.height / 2 - getSize().height / 2);
                setVisible(true);
                // Proportional divider locations have no effect until the split panes are realised
                // on screen, so they are set after setVisible. A value of 0.40 gives the left side
                // about 40% of the width.
                mainSplit.setDividerLocation(0.40);
                treeSplit.setDividerLocation(0.60);
                // Selecting the root row fires the tree selection listener, which records the path
                // and opens the root node.
                getTree(Viewer.this).setSelectionRow(0);

            }
        });
    }

    /**
     * mainImpl always sets the settings' fragmented flag, so a viewer started there exits the JVM.
     * Otherwise any thread waiting on this viewer's monitor is woken, and the JVM keeps running.
     */
    private void exitOrNotify() {
        if (settings.isFragmented()) {
            System.exit(0);
        } else {
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        JMenuItem exitMenuItem = new JMenuItem("Exit", KeyEvent.VK_X);
        exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));
        JMenuItem generateMenuItem = new JMenuItem("Generate other reports...", KeyEvent.VK_G);
        JMenuItem openSettingsMenuItem = new JMenuItem("Settings...", KeyEvent.VK_S);
        JMenuItem aboutMenuItem = new JMenuItem("About", KeyEvent.VK_A);

        fileMenu.add(generateMenuItem);
        fileMenu.add(openSettingsMenuItem);
        fileMenu.addSeparator();
        fileMenu.add(exitMenuItem);
        helpMenu.add(aboutMenuItem);
        menuBar.add(fileMenu);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);
        // Exit disposes the frame before calling closeWindow. Closing from the title bar skips
        // dispose, so the frame is only hidden.
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
                closeWindow(Viewer.this);
            }
        });
        openSettingsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                invokeSettings(Viewer.this);
            }
        });
        generateMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                invokeReports(Viewer.this);
            }
        });
        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                invokeAbout(Viewer.this);
            }
        });
    }

    private void showAboutDialog() {
        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(this);
        }
        aboutDialog.showDialog();
    }

    private void showReportDialog() {
        if (reportDialog == null) {
            // The report dialog receives the init string only when it is first created.
            reportDialog = new ReportDialog(this, settings.getInitString());
        }
        reportDialog.showDialog();
    }

    private void showSettingsDialog() {
        if (settingsDialog == null) {
            settingsDialog = new SettingsDialog(this);
        }
        settingsDialog.showDialog();
    }

    private CoveragePanel createSourcePanel() {
        sourcePanel = new CoveragePanel();
        return sourcePanel;
    }


    /**
     * Both radio buttons share one listener and one ButtonGroup, so at most one mode shows as
     * selected. The tree is rebuilt only when the chosen mode differs from the field. The reload
     * and filter buttons get their actions from classes that are given this viewer.
     */
    private JPanel createToolbar() {
        String FRAGMENT_ALL_LABEL = "f";
        String FRAGMENT_NONE_LABEL = "u";
        JPanel toolPanel = new JPanel();
        toolPanel.setLayout(new BorderLayout());
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));


        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = isFragmented(Viewer.this);
                if (e.getActionCommand().equals("f")) {
                    selected = true;
                } else if (e.getActionCommand().equals("u")) {
                    selected = false;
                }

                // Clicking the button that is already selected yields the same mode, so no rebuild
                // happens.
                if (selected != isFragmented(Viewer.this)) {
                    setFragmented(Viewer.this, selected);
                    refreshTree();
                }
            }
        };

        ButtonGroup rbuttGroup = new ButtonGroup();
        //fragment node radio button
        JRadioButton fragRB = new JRadioButton(IconLoader.loadIcon("fragment.gif", "fragged"));
        fragRB.setFocusPainted(false);
        fragRB.setBorderPainted(true);
        fragRB.setContentAreaFilled(false);
        fragRB.setActionCommand(FRAGMENT_ALL_LABEL);
        // The toolbar is created during construction while fragmented is still false, so the
        // unfragmented button starts selected.
        fragRB.setSelected(fragmented);
        fragRB.setHorizontalAlignment(SwingConstants.CENTER);
        fragRB.addActionListener(listener);
        rbuttGroup.add(fragRB);
        //non-fragment node radio button
        JRadioButton nofragRB = new JRadioButton(IconLoader.loadIcon("unfragment.gif", "unfragged"));
        nofragRB.setFocusPainted(false);
        nofragRB.setBorderPainted(true);
        nofragRB.setContentAreaFilled(false);
        nofragRB.setActionCommand(FRAGMENT_NONE_LABEL);
        nofragRB.setSelected(!fragmented);
        nofragRB.setHorizontalAlignment(SwingConstants.CENTER);
        nofragRB.addActionListener(listener);
        rbuttGroup.add(nofragRB);

        JButton b3 = new JButton(new com.evbevex.clover.reporters.jfc.actions.ReloadCoverageAction(Viewer.this));
        JButton b4 = new JButton(new com.evbevex.clover.reporters.jfc.actions.FilterAction(Viewer.this));

        controlPanel.add(fragRB);
        controlPanel.add(nofragRB);
        controlPanel.add(b4);
        controlPanel.add(b3);
        toolPanel.add(controlPanel, BorderLayout.WEST);
        JLabel label = new JLabel(IconLoader.loadIcon("title.gif", "title"));
        toolPanel.add(label, BorderLayout.EAST);

        return toolPanel;
    }

    public ViewerSettings getSettings() {
        return settings;
    }

    /**
     * Only the source view receives the new settings. The session, with the span and context it
     * was built with, is left unchanged.
     */
    public void setSettings(ViewerSettings settings) {
        this.settings = settings;
        sourceView.applySettings(settings);
    }

    /**
     * Rebuilds the model in the current mode and restores the previous selection in it. With no
     * previous selection it shows the root's figures directly, because no selection event will
     * fire.
     */
    public void refreshTree() {
        TreeModel treeModel = new DefaultTreeModel(coverageModel.getTree(fragmented));
        tree.setModel(treeModel);
        if (selectedPath != null) {
            // The old path holds nodes of the replaced model, so it must be translated. A null
            // result clears selectedPath, and the next refresh then takes the root branch.
            selectedPath = coverageModel.findEquivalentPath(selectedPath);
            if (selectedPath != null) {
                // setModel has cleared the selection, so this fires the listener with an added
                // path and reopens the mapped node.
                tree.setSelectionPath(selectedPath);
                tree.scrollPathToVisible(selectedPath);
            }
        } else {
            // The root's user object must be a NodeWrapper, or this cast throws
            // ClassCastException.
            CoverageSession.NodeWrapper nw = (CoverageSession.NodeWrapper) ((DefaultMutableTreeNode) treeModel.getRoot()).getUserObject();
            sourcePanel.setCoverage(nw.getExtraStats(), nw.getCoverageUnit());
        }
    }

    /**
     * Only the session's data is reloaded; the visible tree changes only when refreshTree is
     * called.
     */
    public void reloadCoverage() {
        coverageModel.reload();
    }

    public int getDefaultMode() {
        return 0;
    }

    public void setContext(CombinedContextFilter context) {
        this.context = context;
        coverageModel.setContext(context);
    }

    public CombinedContextFilter getContext() {
        return context;
    }

    public CoverageSession getTreeModel() {
        return coverageModel;
    }

    private JPanel createTreePanel() {
        JPanel treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());
        tree = new JTree(coverageModel.getTree(fragmented));
        tree.setExpandsSelectedPaths(true);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Only added paths are handled, so a deselection leaves the source view and
                // summary as they are.
                if (e.isAddedPath()) {
                    setSelectedPath(Viewer.this, e.getPath());
                    CoverageSession.NodeWrapper cn = CoverageSession.getNodeWrapper(getSelectedPath(Viewer.this));
                    if (cn != null) {
                        openSource(Viewer.this, cn);
                    }
                }
            }
        });
        // Popup triggers are checked on both press and release because platforms differ in which
        // of the two events reports isPopupTrigger.
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            private void showPopup(MouseEvent e) {
                CoverageSession.NodeWrapper cn = findNodeAtStatic(Viewer.this, e.getPoint());
                if (cn != null) {
                    showPopupFor(Viewer.this, cn);
                }
            }
        });

        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        treePanel.add(createToolbar(), BorderLayout.SOUTH);

        return treePanel;
    }

    private CoverageSession.NodeWrapper findNodeAt(Point p) {
        // The closest row is used, so a click below the last row or to its right still resolves to
        // a node.
        TreePath path = tree.getClosestPathForLocation(p.x, p.y);
        if (path == null) {
            return null;
        }
        return CoverageSession.getNodeWrapper(path);
    }

    private void onNodePopup(final CoverageSession.NodeWrapper wrapper) {
    }

    /**
     * The work is deferred to the event thread. Only class nodes touch the source view: the same
     * unchanged file gets just a coverage update, and any other file is redisplayed from the
     * class's start line. The summary panel is updated for every node.
     */
    private void openSourceFor(final CoverageSession.NodeWrapper wrapper) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                CoverageSummary cd = wrapper.getCoverageUnit();
                if (cd.isClass()) {
                    try {
                        // Fully qualified name: for example, package a.b and name C give a.b.C.
                        String className = cd.getPackage() + "." + cd.getName();
                        File newFile = cd.getContainingFile();
                        File oldFile = getSourceView(Viewer.this).getSourceFile();
                        FileCoverage sfc = getCoverageModel(Viewer.this).getFileData(newFile);
                        if (isSameFileOf(Viewer.this, oldFile, newFile)) {
                            getSourceView(Viewer.this).updateCoverage(sfc);
                        } else {
                            // The time is read before displaySource and stored only after it
                            // returns. A failed display therefore keeps the previous value, and an
                            // edit made during display shows up as a changed time on the next
                            // selection.
                            long modified = newFile.lastModified();
                            getSourceView(Viewer.this).displaySource(sfc, className, cd.getStartLine(), getSettingsOf(Viewer.this));
                            shownModified = modified;
                        }
                    } catch (IOException e) {
                        // the source view is left as it is
                    }
                }
                // Reached for every node, including after an IOException has left the source view
                // as it was.
                getSourcePanel(Viewer.this).setCoverage(wrapper.getExtraStats(), wrapper.getCoverageUnit());
            }
        });
    }

    private boolean isSameFile(File oldFile, File newFile) {
        // Both files must be non-null, resolve to the same absolute path, and the file's
        // modification time must equal the one recorded when it was shown. A file edited on disk
        // since it was shown therefore counts as different.
        return oldFile != null && newFile != null
                && oldFile.getAbsoluteFile().equals(newFile.getAbsoluteFile())
                && shownModified == newFile.lastModified();
    }

    private SourceViewPanel createSourceView() {
        sourceView = new SourceViewPanel();
        sourceView.setPreferredSize(new Dimension(600, 700));
        sourceView.setMinimumSize(new Dimension(0, 0));
        return sourceView;
    }

    public static void main(String[] args) {
        mainImpl(args);
    }

    /**
     * Returns 1 when no argument is given or parseArgs rejects the arguments, and otherwise 0 once
     * the viewer is constructed. A single argument is taken as the init string as it is, so {"db"}
     * sets init string db, while {"-i", "db"} goes through parseArgs.
     */
    public static int mainImpl(String[] args) {
        CloverStartup.initialize(logger);
        if (args.length < 1) {
            logger.error("Coverage database not specified.");
            return 1;
        }
        // Property-file values are loaded first, so command-line options override them.
        ViewerSettings settings = ViewerSettings.fromEnvironment();
        if (args.length == 1) {
            settings.setInitString(args[0]);
        } else {
            if (!settings.parseArgs(args)) return 1;
        }
        // Forced on so that closing the window exits the JVM through exitOrNotify.
        settings.setFragmented(true);
        new Viewer(settings);
        return 0;
    }

    /**
     * Only the message text of level-2 entries reaches the panel, and their throwable is dropped.
     * Every other level goes to the delegate together with its throwable.
     */
    static class StatusBarLogInterceptor extends Logger {
        private final Logger delegate;
        private ProgressPanel progressPanel;

        public StatusBarLogInterceptor(ProgressPanel progressPanel, Logger delegate) {
            this.progressPanel = progressPanel;
            this.delegate = delegate;
        }

        public void log(int type, String message, Throwable ex) {
            // messages of level 2 go to the status bar, all others to the delegate
            if (type == 2) {
                progressPanel.setMessage(message);
            } else {
                delegate.log(type, message, ex);
            }
        }
    }


    /**
     * Each of these static forwarders takes the viewer as ths and reads, writes or calls the
     * matching private member. The anonymous listeners above go through them.
     */
    static void closeWindow(Viewer ths) {
        ths.exitOrNotify();
    }

    static JTree getTree(Viewer ths) {
        return ths.tree;
    }

    static void invokeSettings(Viewer ths) {
        ths.showSettingsDialog();
    }

    static void invokeReports(Viewer ths) {
        ths.showReportDialog();
    }

    static void invokeAbout(Viewer ths) {
        ths.showAboutDialog();
    }

    static boolean isFragmented(Viewer ths) {
        return ths.fragmented;
    }

    static boolean setFragmented(Viewer ths, boolean s) {
        ths.fragmented=s;
        return ths.fragmented;
    }

    static TreePath setSelectedPath(Viewer ths, TreePath t) {
        ths.selectedPath=t;
        return ths.selectedPath;
    }

    static TreePath getSelectedPath(Viewer ths) {
        return ths.selectedPath;
    }

    static void openSource(Viewer ths, CoverageSession.NodeWrapper cn) {
        ths.openSourceFor(cn);
    }

    static CoverageSession.NodeWrapper findNodeAtStatic(Viewer ths, Point p) {
        return ths.findNodeAt(p);
    }

    static void showPopupFor(Viewer ths, CoverageSession.NodeWrapper cn) {
        ths.onNodePopup(cn);
    }

    static SourceViewPanel getSourceView(Viewer ths) {
        return ths.sourceView;
    }

    static CoverageSession getCoverageModel(Viewer ths) {
        return ths.coverageModel;
    }

    static boolean isSameFileOf(Viewer ths, File oldFile, File newFile) {
        return ths.isSameFile(oldFile,newFile);
    }

    static ViewerSettings getSettingsOf(Viewer ths) {
        return ths.settings;
    }

    static CoveragePanel getSourcePanel(Viewer ths) {
        return ths.sourcePanel;
    }
}
