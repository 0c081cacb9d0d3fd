/*
 * Tests that each plugin settings panel keeps a value through a round trip: a value entered in one
 * panel is applied to a DefaultCoverageConfig, then loaded into a fresh panel of the same kind and
 * read back from its widgets. The tests reach the widgets through the panels' component trees with
 * the find and button helpers instead of named fields. The regexp filter test also drives a
 * dialog, which it opens from a posted event and finds by polling the open windows.
 */
package com.evbevex.clover.plugin.config;

import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.plugin.config.regexp.FilterEditDialog;
import com.evbevex.clover.plugin.config.regexp.RegexpConfigPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Each config panel: what is entered, applied to the settings and loaded into a new panel, comes
 * back. Run under Xvfb.
 */
public class ConfigPanelsTest {

    @Test
    public void spanStoresNormalFormAndZeroAsBlank() {
        DefaultCoverageConfig config = new DefaultCoverageConfig();
        SpanConfigPanel panel = new SpanConfigPanel();
        // The span panel's first text field in depth-first order is the one this test treats as
        // the span input.
        JTextField field = (JTextField) find(panel, JTextField.class, 0);

        field.setText("3 days");
        panel.applySettings(config);
        // The stored span is compared with what Interval itself prints for the same text, so any
        // normalising Interval does ("3 days" in, its own form out) is expected in the config.
        assertEquals(new Interval("3 days").toString(), config.getSpan());
        SpanConfigPanel loaded = new SpanConfigPanel();
        loaded.loadSettings(config);
        // A second panel shows the stored text unchanged, so the normal form survives loading.
        assertEquals(config.getSpan(), ((JTextField) find(loaded, JTextField.class, 0)).getText());

        // blank input is stored as zero, unparsable input as "0", and both show blank
        field.setText("");
        // Blank text must be stored as Interval's own form of "0", and that form must start with
        // "0".
        panel.applySettings(config);
        assertEquals(new Interval("0").toString(), config.getSpan());
        assertTrue(config.getSpan().startsWith("0"));
        field.setText("soon");
        // The config is set to a nonzero span first, so the next assertion proves unparsable text
        // overwrites an earlier value instead of leaving it in place.
        config.setSpan("1 d");
        panel.applySettings(config);
        assertEquals("0", config.getSpan());
        // The same panel that earlier showed the "3 days" value is reloaded; the stored "0" must
        // appear as an empty field.
        loaded.loadSettings(config);
        assertEquals("", ((JTextField) find(loaded, JTextField.class, 0)).getText());
    }

    @Test
    public void languageLevelAndInlineSwitchesRoundTrip() {
        DefaultCoverageConfig config = new DefaultCoverageConfig();
        LanguageLevelConfigPanel level = new LanguageLevelConfigPanel();
        ((JComboBox) find(level, JComboBox.class, 0)).setSelectedIndex(1);
        // Selecting combo index 1 must store this exact label text, and loading that text must
        // select index 1 again.
        level.applySettings(config);
        assertEquals("1.4 - 'assert' keyword", config.getLanguageLevel());
        LanguageLevelConfigPanel levelLoaded = new LanguageLevelConfigPanel();
        levelLoaded.loadSettings(config);
        assertEquals(1, ((JComboBox) find(levelLoaded, JComboBox.class, 0)).getSelectedIndex());

        DefaultInlineConfigPanel inline = new DefaultInlineConfigPanel();
        // Loading first puts every checkbox in the config's state, so clearing only "Gutter" shows
        // the other switches are written back as they were loaded.
        inline.loadSettings(config);
        button(inline, "Gutter").setSelected(false);
        inline.applySettings(config);
        // Tooltips and inline stay on after the apply because only the gutter box was changed;
        // these are the values the fresh config loaded.
        assertTrue(config.isToolTipsEnabled());
        assertFalse(config.isGutterEnabled());
        assertTrue(config.isInlineEnabled());
        DefaultInlineConfigPanel inlineLoaded = new DefaultInlineConfigPanel();
        inlineLoaded.loadSettings(config);
        assertFalse(button(inlineLoaded, "Gutter").isSelected());
        assertTrue(button(inlineLoaded, "Inline").isSelected());
    }

    @Test
    public void blockFilterRoundTrip() {
        DefaultCoverageConfig config = new DefaultCoverageConfig();
        BlockFilterConfigPanel panel = new BlockFilterConfigPanel();
        // Ticking the "if" box must mark the "if" block context as excluded while leaving "while"
        // included.
        button(panel, "if").setSelected(true);
        panel.applySettings(config);
        assertTrue(config.getBlockContextSet().excludes("if"));
        assertFalse(config.getBlockContextSet().excludes("while"));
        BlockFilterConfigPanel loaded = new BlockFilterConfigPanel();
        loaded.loadSettings(config);
        assertTrue(button(loaded, "if").isSelected());
        assertFalse(button(loaded, "while").isSelected());
    }

    /** Add a filter, edit it in the modal dialog, apply, and load it into a new panel. */
    @Test
    public void regexpFilterAddedAndEdited() throws Exception {
        DefaultCoverageConfig config = new DefaultCoverageConfig();
        // One existing rule named "getters" with index 3 is put in the config, so the test can
        // check that an added rule does not disturb it.
        List rules = new ArrayList();
        rules.add(new ContextRule(ContextRule.TYPE_METHOD, 3, "getters", "public .* get.*"));
        config.setRegexpContexts(rules);
        final RegexpConfigPanel panel = new RegexpConfigPanel();
        panel.loadConfig(config);
        // After loading one rule, Edit is already enabled, which needs a rule to be selected.
        assertTrue(button(panel, "Edit").isEnabled());

        // Add appends a new rule; the assertions below show that Edit then works on that new rule,
        // not on "getters".
        button(panel, "Add").doClick();
        // Edit opens the modal FilterEditDialog, so it is clicked from a posted event; a direct
        // click would block the test thread until the dialog closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button(panel, "Edit").doClick();
            }
        });
        // The dialog is found by polling the open windows, since the posted click shows it at an
        // unknown later time.
        final FilterEditDialog dialog = awaitDialog();
        // The fields are filled and Okay pressed on the event thread; invokeAndWait returns only
        // after the dialog has been closed by Okay.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ((JTextField) find(dialog, JTextField.class, 0)).setText("logging");
                ((JTextField) find(dialog, JTextField.class, 1)).setText(".*log\\.debug.*");
                ((JComboBox) find(dialog, JComboBox.class, 0)).setSelectedIndex(1);
                button(dialog, "Okay").doClick();
            }
        });
        // OK_OPTION proves the dialog was closed through Okay and not by cancelling.
        assertEquals(FilterEditDialog.OK_OPTION, dialog.getResult());

        // setConfig writes the panel's rules back, keeping their order: the loaded rule first and
        // the added one second.
        panel.setConfig(config);
        List saved = config.getRegexpContexts();
        assertEquals(2, saved.size());
        ContextRule kept = (ContextRule) saved.get(0);
        assertEquals("getters", kept.getName());
        assertEquals(3, kept.getIndex());
        // The loaded rule was not edited, so it must not be flagged as changed.
        assertFalse(kept.isChanged());
        ContextRule added = (ContextRule) saved.get(1);
        assertEquals("logging", added.getName());
        assertEquals(".*log\\.debug.*", added.getRegexp());
        // Combo index 1 in the dialog is the choice that must give TYPE_SIMPLE.
        assertEquals(ContextRule.TYPE_SIMPLE, added.getType());
        assertTrue(added.isChanged());

        // A fresh panel loads and writes back the two rules; the added rule's name must still be
        // "logging" afterwards.
        RegexpConfigPanel loaded = new RegexpConfigPanel();
        loaded.loadConfig(config);
        loaded.setConfig(config);
        assertEquals("logging", ((ContextRule) config.getRegexpContexts().get(1)).getName());
    }

    private static FilterEditDialog awaitDialog() throws InterruptedException {
        // Polls up to 100 times at 100 ms, so a dialog that is not showing within about ten
        // seconds fails the test.
        for (int i = 0; i < 100; i++) {
            Window[] ws = Window.getWindows();
            for (int j = 0; j < ws.length; j++) {
                // Only a showing dialog counts, so an earlier dialog that has been disposed or
                // hidden is not picked up.
                if (ws[j] instanceof FilterEditDialog && ws[j].isShowing()) {
                    return (FilterEditDialog) ws[j];
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no edit dialog");
    }

    private static AbstractButton button(Container c, String text) {
        // The loop has no bound of its own: it walks buttons by index until one's text matches.
        for (int i = 0; ; i++) {
            AbstractButton b = (AbstractButton) find(c, AbstractButton.class, i);
            // When the buttons run out, find gives null and this assertion fails with the wanted
            // text as its message, which ends the search.
            assertNotNull(text, b);
            if (text.equals(b.getText())) {
                return b;
            }
        }
    }

    /** The n-th component of the type, depth first. */
    private static Component find(Container c, Class type, int n) {
        // All matches are gathered first, so n counts across the whole tree in depth-first order.
        List found = new ArrayList();
        collect(c, type, found);
        // An n past the last match yields null rather than an exception.
        return n < found.size() ? (Component) found.get(n) : null;
    }

    private static void collect(Container c, Class type, List found) {
        // For a window with a root pane, such as a dialog, only the content pane is searched, so
        // components in its other panes are not counted.
        Component[] cs = c instanceof Window && c instanceof javax.swing.RootPaneContainer
            ? new Component[]{((javax.swing.RootPaneContainer) c).getContentPane()} : c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (type.isInstance(cs[i])) {
                found.add(cs[i]);
            }
            // Every container is searched in turn, including one that already matched, so nested
            // matches are counted after their parent.
            if (cs[i] instanceof Container) {
                collect((Container) cs[i], type, found);
            }
        }
    }
}
