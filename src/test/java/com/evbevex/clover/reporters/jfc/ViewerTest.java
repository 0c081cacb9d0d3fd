/*
 * Drives the Swing coverage viewer on a one-class database built in setUp and checks what it shows
 * and writes. setUp sets the CoverageOptions licence fields, points user.home at a temporary
 * folder so saved viewer settings land there, writes Foo.java and its database entries, records
 * hits, and builds the Viewer on the event thread. Tests act on the viewer through posted events
 * or invokeAndWait, locate dialogs by title with waitForDialog, and call settle so queued Swing
 * events finish before assertions. tearDown restores user.home, clears the licence fields and
 * disposes every window.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.reporting.jfc.CoverageSession;
import dalmetra.CoverageDatabase;
import dalmetra.Recorder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The Swing viewer on a small database made through the data API (run under Xvfb). The licence
 * state is set here, in test code only, and reset afterwards.
 */
public class ViewerTest {
    /**
     * The rule gives each test a new folder, deleted afterwards, for the home directory, the
     * source and the database.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String oldHome;
    private File src;
    private String db;
    private Viewer viewer;

    @Before
    public void setUp() throws Exception {
        CoverageOptions.initialized = false;
        // 15 is the licence value every test here starts with; one test lowers it to check the
        // viewer refuses.
        CoverageOptions.timeout = 15;
        oldHome = System.getProperty("user.home");
        // The old home is saved first so tearDown can put it back after the settings file has been
        // written into the temporary one.
        System.setProperty("user.home", tmp.newFolder("home").getAbsolutePath());

        // Foo.java: a method on line 2 entered once, statements on line 3 (run 3 times) and
        // line 4 (never run).
        File dir = tmp.newFolder("src", "p");
        src = new File(dir, "Foo.java");
        FileWriter w = new FileWriter(src);
        w.write("package p;\npublic class Foo { void run() {\n  int a = 1;\n  a++;\n} }\n");
        w.close();
        db = new File(tmp.getRoot(), "clover.db").getAbsolutePath();
        CoverageDatabase writer = new CoverageDatabase(db, true, 0L);
        // The file is registered with 5 lines, the length of the source written above.
        int fid = writer.registerFile(src, "p", 0L, 5, 0);
        int cid = writer.addClass(fid, 0, new BitSet(), "p", "Foo", false, 2);
        writer.addMethod(fid, cid, 2, new BitSet(), 0);
        writer.addStatement(fid, cid, 3, new BitSet(), 3, 12);
        writer.addStatement(fid, cid, 4, new BitSet(), 3, 6);
        writer.setFileNcLoc(fid, 5);
        writer.save();
        Recorder r = CoverageDatabase.getRecorder(db.toCharArray(), writer.getStartTime());
        r.M[0] = 1;
        r.S[0] = 3;
        r.flush();

        ViewerSettings settings = new ViewerSettings();
        settings.setInitString(db);
        // The viewer is built on the event thread, as Swing components must be, and the test
        // thread waits until construction is done.
        settings.setFragmented(false);
        final ViewerSettings s = settings;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer = new Viewer(s);
            }
        });
        // settle lets any events the constructor queued run before a test starts.
        settle();
    }

    @After
    public void tearDown() throws Exception {
        CoverageOptions.initialized = false;
        CoverageOptions.timeout = 0;
        System.setProperty("user.home", oldHome);
        // The window list is fetched again on each pass, so every window open at teardown is
        // disposed.
        for (int i = 0; i < Window.getWindows().length; i++) {
            Window.getWindows()[i].dispose();
        }
    }

    /** The path of the class node in the viewer's tree, or null when the tree shows none. */
    private TreePath classPath() {
        // The tree is searched breadth first from its root and the first class node is taken; the
        // database holds only Foo.
        Enumeration e = ((DefaultMutableTreeNode) Viewer.getTree(viewer).getModel().getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (((CoverageSession.NodeWrapper) n.getUserObject()).getCoverageUnit().isClass()) {
                return new TreePath(n.getPath());
            }
        }
        // Null here is how the filter tests see that the class has been hidden.
        return null;
    }

    @Test
    public void selectingAClassShowsItsSourceWithHitCounts() throws Exception {
        final javax.swing.JTree tree = Viewer.getTree(viewer);
        final TreePath[] classPath = {classPath()};
        assertNotNull("class node in the tree", classPath[0]);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Selection is changed on the event thread; settle then lets the source view catch
                // up before it is checked.
                tree.setSelectionPath(classPath[0]);
            }
        });
        settle();

        SourceViewPanel view = Viewer.getSourceView(viewer);
        // Canonical files are compared so differing path forms of the same file still match.
        assertEquals(src.getCanonicalFile(), view.getSourceFile().getCanonicalFile());
        assertTrue(((JTextPane) find(view, JTextPane.class, null)).getText().indexOf("a++;") > 0);
        // the gutter prints getCoverage(i) beside line i + 1
        assertEquals("3", viewer.getTreeModel().getFileData(src).getCoverage(2));
        assertEquals("0", viewer.getTreeModel().getFileData(src).getCoverage(3));
        // The summary label must read 1 of 1 methods and 1 of 2 statements, from the hits recorded
        // in setUp.
        assertNotNull(find(view, JLabel.class, "Methods 1/1, statements 1/2, conditionals 0/0"));
    }

    @Test(expected = RuntimeException.class)
    public void viewerRefusesWithoutTheViewerFeature() {
        // With the licence value changed from 15 to 14, building a second viewer from the same
        // settings must throw.
        CoverageOptions.timeout = 14;
        new Viewer(viewer.getSettings());
    }

    @Test
    public void settingsApplySavesTheTabWidth() throws Exception {
        // The settings dialog is opened from a posted event so the test thread is free to wait for
        // it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Viewer.invokeSettings(viewer);
            }
        });
        final JDialog dialog = waitForDialog("Settings");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JComboBox) find(dialog, JComboBox.class, null)).setSelectedIndex(3);
                ((AbstractButton) find(dialog, AbstractButton.class, "Apply")).doClick();
            }
        });
        // Combo index 3 applied must give a tab width of 3.
        settle();
        assertEquals(3, viewer.getSettings().getTabWidth());
        Properties p = new Properties();
        // Apply must also save the width in clover.properties under the redirected home directory.
        p.load(new FileInputStream(new File(System.getProperty("user.home"), "clover.properties")));
        assertEquals("3", p.getProperty("viewer.tabWidth"));
    }

    @Test
    public void tabWidthOptionTakesZeroToTen() {
        assertTrue(new ViewerSettings().parseArgs(new String[]{"-i", db, "-tw", "10"}));
        // The -tw option accepts 10 and rejects 11.
        assertTrue(!new ViewerSettings().parseArgs(new String[]{"-i", db, "-tw", "11"}));
    }

    @Test
    public void percentageFilterHidesTheClassAgainAfterBeingTurnedOff() throws Exception {
        // Foo is covered 2 of 3: the first level, at most 10%, hides it
        setPercentageFilter(true, "Apply");
        // Foo's 2 of 3 elements is 66.7%, so under the first level it no longer appears in the
        // tree.
        assertEquals(null, classPath());
        // the filter stays in force after a reload
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((AbstractButton) find(viewer.getContentPane(), AbstractButton.class, " reload")).doClick();
            }
        });
        settle();
        assertEquals(null, classPath());
        // Turning the box off and applying brings the class back; turning it on again hides it
        // once more.
        setPercentageFilter(false, "Apply");
        assertNotNull(classPath());
        setPercentageFilter(true, "Apply");
        assertEquals(null, classPath());
        // Reset with the box cleared still removes the filter in force
        setPercentageFilter(false, "Reset");
        assertNotNull(classPath());
    }

    /**
     * Opens the filter dialog, ticks or clears the percentage box at the first level, and presses
     * the given button.
     */
    private void setPercentageFilter(final boolean on, final String button) throws Exception {
        // The filter button's text begins with a space; the dialog is opened from a posted event
        // so the test thread can wait for it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((AbstractButton) find(viewer.getContentPane(), AbstractButton.class, " filter...")).doClick();
            }
        });
        final JDialog dialog = waitForDialog("Change the coverage filter");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                AbstractButton box = (AbstractButton) find(dialog, AbstractButton.class, "Show only classes with coverage of ");
                // The box is clicked only when its state differs from the wanted one, so a call
                // leaves it set as asked whatever it was before.
                if (box.isSelected() != on) {
                    box.doClick();
                }
                ((JComboBox) find(box.getParent(), JComboBox.class, null)).setSelectedIndex(0);
                ((AbstractButton) find(dialog, AbstractButton.class, button)).doClick();
            }
        });
        settle();
    }

    @Test
    public void reportDialogWritesAnXmlReport() throws Exception {
        final File out = new File(tmp.getRoot(), "coverage.xml");
        // The reports dialog is opened from a posted event so the test thread is free to wait for
        // it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Viewer.invokeReports(viewer);
            }
        });
        final JDialog dialog = waitForDialog("Generate Reports");
        // Filling in the form and pressing Generate are also posted, so the test thread stays free
        // to wait for the Success dialog that follows.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // the XML tab is selected first; its first field is the output file
                ((JTextField) find(dialog, JTextField.class, null)).setText(out.getAbsolutePath());
                ((AbstractButton) find(dialog, AbstractButton.class, "Generate")).doClick();
            }
        });
        final JDialog result = waitForDialog("Success");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The Success dialog is disposed on the event thread before the output file is
                // checked.
                result.dispose();
            }
        });
        // A nonempty file at the entered path shows the XML report was written.
        assertTrue(out.length() > 0);
    }

    private static void settle() throws Exception {
        // Five empty runnables are passed through the event thread in turn; each returns only
        // after the events queued before it, so events those events queue get a chance to run too.
        for (int i = 0; i < 5; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
    }

    private static JDialog waitForDialog(String title) throws Exception {
        // Polls up to 200 times at 50 ms, so a dialog not showing within about ten seconds fails
        // the test.
        for (int i = 0; i < 200; i++) {
            Window[] ws = Window.getWindows();
            for (int j = 0; j < ws.length; j++) {
                // A match needs a showing JDialog with exactly this title, so dialogs that are
                // already closed are skipped.
                if (ws[j] instanceof JDialog && ws[j].isShowing() && title.equals(((JDialog) ws[j]).getTitle())) {
                    return (JDialog) ws[j];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Depth-first search for a component of the type (and the text, for labels and buttons). */
    private static Component find(Container c, Class type, String text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            // With a null text the first component of the type matches; otherwise only a label or
            // button whose text equals it does.
            if (type.isInstance(k) && (text == null
                    || (k instanceof JLabel && text.equals(((JLabel) k).getText()))
                    || (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())))) {
                return k;
            }
            // A miss at this level searches the child's subtree before the next sibling, so the
            // first match found is depth first.
            if (k instanceof Container) {
                Component f = find((Container) k, type, text);
                if (f != null) {
                    return f;
                }
            }
        }
        // Null means no match anywhere under c.
        return null;
    }
}
