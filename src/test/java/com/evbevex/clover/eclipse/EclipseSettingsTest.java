/*
 * Each test writes values through setters and then reads them back through a second reader.
 * Preferences must survive a save of the store to a file followed by a reload. Project settings
 * must come back out of a map that the proxied IProject uses for its persistent properties.
 * Collected errors and statuses must end up as one CoreException. None of these paths needs a
 * running workbench.
 */
package com.evbevex.clover.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.eclipse.actions.StatusCollector;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

/**
 * The plug-in's settings logic that needs no workbench: preferences over a JFace store, project
 * settings over an IProject's persistent properties, and the action status collector.
 */
public class EclipseSettingsTest {

    @Test
    public void preferencesAreSavedAndReadBack() throws Exception {
        // A real temporary file is needed because save and load both go through the
        // PreferenceStore's file path.
        File file = File.createTempFile("prefs", ".properties");
        file.deleteOnExit();
        PreferenceStore store = new PreferenceStore(file.getPath());
        CloverPreferences prefs = new CloverPreferences(store);
        // The defaults are: delete on build and auto refresh on, a refresh frequency of 5, and no
        // browser span, which reads as 0 ms.
        prefs.initDefaults();
        assertTrue(prefs.getDeleteOnBuild());
        assertTrue(prefs.getAutoRefresh());
        assertEquals(5, prefs.getAutoRefreshFreq());
        assertNull(prefs.getBrowserSpan());
        assertEquals(0, prefs.getBrowserSpanMillis());

        prefs.setDeleteOnBuild(false);
        prefs.setAutoRefreshFreq(20);
        prefs.setWorkingSetMode(true);
        prefs.setBrowserSpan(new Interval("3 days"));
        // save writes to the file, and the second store reads it with load, so the asserts below
        // test what was persisted rather than what is held in memory.
        store.save();

        PreferenceStore reloaded = new PreferenceStore(file.getPath());
        reloaded.load();
        CloverPreferences again = new CloverPreferences(reloaded);
        // initDefaults on the reloaded store must not overwrite the saved values, which the
        // asserts below confirm.
        again.initDefaults();
        assertFalse(again.getDeleteOnBuild());
        assertEquals(20, again.getAutoRefreshFreq());
        assertTrue(again.getWorkingSetMode());
        // 3 days reads back as 3 * 24 * 3600 * 1000 = 259,200,000 ms.
        assertEquals(3 * 24 * 3600 * 1000L, again.getBrowserSpanMillis());

        // a blank span reads as no span; null is stored as blank
        reloaded.setValue(CloverPreferences.BROWSER_SPAN_KEY, "  ");
        // again reads through the reloaded store, so the blank value set on that store just before
        // is seen at once.
        assertNull(again.getBrowserSpan());
        again.setBrowserSpan(null);
        assertEquals(0, again.getBrowserSpanMillis());
    }

    @Test
    public void projectSettingsAreStoredAsPersistentProperties() {
        Map properties = new HashMap();
        // Settings are kept in the properties map behind the proxy, so the second getSettings call
        // sees what the first one wrote.
        CloverProject project = new CloverProject(projectWith(properties));
        ProjectSettings settings = project.getSettings();
        settings.setInitStringAuto(false);
        settings.setInitStringUser("db/coverage.db");
        settings.setFilteringInc("**/*.java");
        // As the reads below check, flush mode 2 comes back as threaded, and neither interval nor
        // directed.
        settings.setFlushMode(2);
        settings.setFlushInterval(new Integer(500));
        settings.setBuildHeapSize(new Integer(256));
        // The filter starts from a flags value, has if excluded, and is then stored as a
        // persistent property and read back.
        BlockContextFilter block = new BlockContextFilter(65535);
        block.setExcluded("if", true);
        settings.setBlockFilters(block);
        settings.setEnabled(true);

        ProjectSettings read = project.getSettings();
        assertFalse(read.isInitStringAuto());
        assertEquals("db/coverage.db", read.getInitStringUser());
        assertEquals("**/*.java", read.getFilteringInc());
        assertTrue(read.isFlushIsThreaded());
        assertFalse(read.isFlushIsInterval());
        assertFalse(read.isFlushDirected());
        assertEquals(new Integer(500), read.getFlushInterval());
        assertEquals(new Integer(256), read.getBuildHeapSize());
        assertTrue(read.getBlockFilters().excludes("if"));
        assertFalse(read.getBlockFilters().excludes("while"));
        assertTrue(read.isEnabled());

        // an unknown flush mode means directed; unreadable numbers fall back to the defaults
        read.setFlushMode(7);
        assertTrue(read.isFlushDirected());
        assertFalse(read.isFlushIsThreaded());
        // The keys are the plug-in id paired with a property name. The values written there are
        // text that the reads below cannot use.
        properties.put(new QualifiedName("com.evbevex.clover.eclipse", "buildHeapSize"), "lots");
        properties.put(new QualifiedName("com.evbevex.clover.eclipse", "blockFilters"), "x");
        assertNull(read.getBuildHeapSize());
        // A filter value that cannot be read gives back a filter with every block kind enabled.
        assertTrue(read.getBlockFilters().isAllEnabled());

        // resetDefaults restores an automatic init string, interval flushing with no interval, an
        // empty include pattern and no regexp filters.
        read.resetDefaults();
        assertTrue(read.isInitStringAuto());
        assertTrue(read.isFlushIsInterval());
        assertNull(read.getFlushInterval());
        assertEquals("", read.getFilteringInc());
        assertTrue(read.getRegexpFilters().isEmpty());
    }

    @Test
    public void statusCollectorGathersAndFlattens() {
        StatusCollector none = new StatusCollector();
        assertFalse(none.hasErrors());
        // With nothing added, the collector reports no errors and its status has no children.
        assertEquals(0, none.getStatus().getChildren().length);

        StatusCollector one = new StatusCollector();
        one.addError("Error executing action:", new RuntimeException("boom"));
        assertTrue(one.hasErrors());
        // A single error's message is the given prefix, a space, then the exception's message.
        assertEquals("Error executing action: boom", one.getStatus().getMessage());
        assertEquals(IStatus.ERROR, one.getStatus().getSeverity());

        MultiStatus multi = new MultiStatus("x", 0, "two", null);
        multi.add(new Status(IStatus.WARNING, "x", 0, "a", null));
        multi.add(new Status(IStatus.ERROR, "x", 0, "b", null));
        // The added multi-status is flattened: its two children join the earlier error, giving
        // three children in the order they were added. The overall severity is the highest one,
        // ERROR.
        one.addStatus(multi);
        CoreException e = one.toCoreException();
        assertEquals(3, e.getStatus().getChildren().length);
        assertEquals("b", e.getStatus().getChildren()[2].getMessage());
        assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
    }

    /**
     * An IProject that keeps persistent properties in the given map; a null value removes one.
     */
    private static IProject projectWith(final Map properties) {
        // The handler matches only getPersistentProperty, setPersistentProperty and isOpen, by
        // method name. Any other call throws UnsupportedOperationException, which makes the test
        // fail.
        return (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class[]{IProject.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getPersistentProperty")) {
                            return properties.get(args[0]);
                        } else if (method.getName().equals("setPersistentProperty")) {
                            if (args[1] == null) {
                                properties.remove(args[0]);
                            } else {
                                properties.put(args[0], args[1]);
                            }
                            return null;
                        } else if (method.getName().equals("isOpen")) {
                            // Reports the project as open.
                            return Boolean.TRUE;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
