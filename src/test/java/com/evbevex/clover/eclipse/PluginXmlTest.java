/*
 * Walks every element of the parsed plugin.xml in a single pass. Along the way it loads each class
 * attribute without initializing the class, resolves each icon as a class path resource, and
 * collects the declared ids. It then compares the count of class attributes and the collected ids
 * with the constants the code uses.
 */
package com.evbevex.clover.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evbevex.clover.eclipse.views.CloverView;
import com.evbevex.clover.eclipse.views.ProjectDecorator;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * plugin.xml at the jar root: every class and icon it names is there, and the ids the code uses
 * are declared.
 */
public class PluginXmlTest {

    @Test
    public void everythingPluginXmlNamesExists() throws Exception {
        InputStream in = getClass().getResourceAsStream("/plugin.xml");
        assertNotNull("plugin.xml", in);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        Element plugin = doc.getDocumentElement();
        String pluginId = plugin.getAttribute("id");
        assertEquals(CloverPlugin.pluginId, pluginId);
        assertTrue(CloverPlugin.class.isAssignableFrom(load(plugin.getAttribute("class"))));
        // Exactly one library element may appear anywhere in the file.
        assertEquals(1, plugin.getElementsByTagName("library").getLength());

        // "*" returns every element in document order, including those nested inside extensions.
        NodeList all = doc.getElementsByTagName("*");
        Set ids = new HashSet();
        int classes = 0;
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("class")) {
                load(e.getAttribute("class"));
                classes++;
            }
            if (e.hasAttribute("icon")) {
                assertNotNull(e.getAttribute("icon"), getClass().getResource("/" + e.getAttribute("icon")));
            }
            // An id on an extension element is relative, so it gets the plugin id and a dot in
            // front. An id on any other element is taken as written.
            if (e.getTagName().equals("extension") && e.hasAttribute("id")) {
                ids.add(pluginId + "." + e.getAttribute("id"));
            } else if (e.hasAttribute("id")) {
                ids.add(e.getAttribute("id"));
            }
        }
        // Seven class attributes are expected, so adding or removing one in plugin.xml means
        // changing this count.
        assertEquals(7, classes);
        assertTrue(ids.contains("com.evbevex.clover.eclipse.cloverjavabuilder"));
        assertTrue(ids.contains(CloverPlugin.COVERAGE_MARKER_ID));
        assertTrue(ids.contains(CloverView.VIEW_ID));
        assertTrue(ids.contains(ProjectDecorator.DECORATOR_ID));
    }

    private Class load(String name) throws ClassNotFoundException {
        // Passing false loads the class without running its static initializers. A missing class
        // throws ClassNotFoundException and fails the test.
        return Class.forName(name, false, getClass().getClassLoader());
    }
}
