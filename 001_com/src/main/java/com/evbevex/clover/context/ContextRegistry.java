package com.evbevex.clover.context;

import com.evbevex.clover.Assert;
import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MalformedPatternException;

public class ContextRegistry {
    private final static Logger LOG = Logger.getInstance();
    private static final org.apache.oro.text.regex.PatternCompiler regexCompiler = new org.apache.oro.text.regex.Perl5Compiler();

    private Map methodContexts = new HashMap();
    private Map simpleContexts = new HashMap();

    private int nextIndex = 0;

    /**
     * Construct a context registry.
     * Add pre-defined contexts ("private" and "property") to the newly constructed registry
     */
    public ContextRegistry() {
        this(true);
    }

    public ContextRegistry(boolean addPredefined) {
        if (addPredefined) {
            addPredefinedContexts();
        }
    }

    private void addPredefinedContexts() {
        try {
            addMethodContext("property", "(.* )?public .*(get|set|is)[A-Z0-9].*");
            addMethodContext("private", "(.* )?private .*");
        } catch (CloverException e) {
            Assert.assertTrue(false, "Failed to add pre-defined method context: " + e.getMessage());
        }
    }

    public void addMethodContext(String name, String regexp) throws CloverException {
        int index = nextIndex;
        if (putMethodContext(new ContextRule(ContextRule.TYPE_METHOD, index, name, regexp))) {
            nextIndex = index + 1;
        }
    }

    public void addMethodContextAt(String name, String regexp, int index) throws CloverException {
        if (!isIndexFree(index)) {
            throw new CloverException("Specified index is already in use.");
        }
        if (putMethodContext(new ContextRule(ContextRule.TYPE_METHOD, index, name, regexp))) {
            if (nextIndex <= index) {
                nextIndex = index + 1;
            }
        }
    }

    public void addSimpleContext(String name, String regexp) throws CloverException {
        int index = nextIndex;
        if (putSimpleContext(new ContextRule(ContextRule.TYPE_SIMPLE, index, name, regexp))) {
            nextIndex = index + 1;
        }
    }

    public void addSimpleContextAt(String name, String regexp, int index) throws CloverException {
        if (!isIndexFree(index)) {
            throw new CloverException("Specified index is already in use.");
        }
        if (putSimpleContext(new ContextRule(ContextRule.TYPE_SIMPLE, index, name, regexp))) {
            if (nextIndex <= index) {
                nextIndex = index + 1;
            }
        }
    }

    private boolean putMethodContext(ContextRule rule) throws CloverException {
        validate(rule);
        // is this context already there?
        ContextRule old_rule = (ContextRule) methodContexts.get(rule.getName());
        if (old_rule != null && old_rule.isEquivalent(rule)) {
            return false;
        }

        // avoid duplicating same context in simple context if this context
        // was previously added as a simple context
        if (simpleContexts.get(rule.getName()) != null) {
            simpleContexts.remove(rule.getName());
        }
        methodContexts.put(rule.getName(), rule);
        return true;
    }

    private boolean putSimpleContext(ContextRule rule) throws CloverException {
        validate(rule);

        // has this context been already added to simple contexts?
        ContextRule old_rule = (ContextRule) simpleContexts.get(rule.getName());
        // is this context already there?
        if (old_rule != null && old_rule.isEquivalent(rule)) {
            return false;
        }

        if (methodContexts.get(rule.getName()) != null) {
            methodContexts.remove(rule.getName());
        }
        simpleContexts.put(rule.getName(), rule);
        return true;
    }

    private void validate(ContextRule rule) throws CloverException {
        if (!isJavaIdentifier(rule.getName())) {
            throw new CloverException("Invalid context name '" + rule.getName()
                    + "'. Context names must be valid java identifiers.");
        }

        if (!isValidName(rule.getName())) {
            throw new CloverException("Duplicate context name '" + rule.getName() + "'");
        }

        try {
            compilePattern(rule);
        } catch (MalformedPatternException e) {
            throw new CloverException("Invalid context regexp '"+ rule.getRegexp()
                    +"' : "+ e.getMessage());
        }
        if (rule.getIndex() >= nextIndex) {
            nextIndex = rule.getIndex() + 1;
        }
    }

    public int findIndex(ContextRule rule) {
        ContextRule entry = null;
        Map contexts;
        if (rule.getType() == ContextRule.TYPE_METHOD) {
            contexts = methodContexts;
        } else {
            contexts = simpleContexts;
        }

        for (Iterator it = contexts.keySet().iterator(); it.hasNext();) {
            entry = (ContextRule) contexts.get(it.next());
            if (rule.isEquivalent(entry)) {
                return entry.getIndex();
            }
        }

        return -1;
    }

    public List getMethodContextNames() {
        return Collections.unmodifiableList(new ArrayList(methodContexts.keySet()));
    }

    public ContextRule getMethodContext(String name) {
        return (ContextRule) methodContexts.get(name);
    }

    public List getAllContexts() {
        List all = new ArrayList(simpleContexts.values());
        all.addAll(methodContexts.values());
        return all;
    }

    public ContextRule getContext(String name) {
        ContextRule rule;
        rule = (ContextRule) methodContexts.get(name);
        if (rule == null) {
            rule = (ContextRule) simpleContexts.get(name);
        }
        return rule;
    }
    public List getSimpleContextNames() {
        return Collections.unmodifiableList(new ArrayList(simpleContexts.keySet()));
    }

    public ContextRule getSimpleContext(String name) {
        return (ContextRule) simpleContexts.get(name);
    }

    private boolean isIndexFree(int index) {
        Object key;
        ContextRule entry;
        for (Iterator it = methodContexts.keySet().iterator(); it.hasNext();) {
            key = it.next();
            entry = (ContextRule) methodContexts.get(key);
            if (entry.getIndex() == index)
                return false;
        }

        for (Iterator it = simpleContexts.keySet().iterator(); it.hasNext();) {
            key = it.next();
            entry = (ContextRule) simpleContexts.get(key);
            if (entry.getIndex() == index)
                return false;
        }
        return true;
    }

    public boolean isValidName(String name) {
        return !ContextFlags.isKeyword(name) && isJavaIdentifier(name);
    }

    public static boolean isJavaIdentifier(String s) {
        if (s == null
                || s.length() == 0) {
            return false;
        }

        for (int i = 0; i < s.length(); i++) {
            if (i == 0 ? !Character.isJavaIdentifierStart(s.charAt(i)) : !Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public BitSet getUsedIndexes() {
        BitSet used = new BitSet();
        ContextRule entry;
        Object key;
        for (Iterator it = methodContexts.keySet().iterator(); it.hasNext();) {
            key = it.next();
            entry = (ContextRule) methodContexts.get(key);
            used.set(entry.getIndex());
        }

        for (Iterator it = simpleContexts.keySet().iterator(); it.hasNext();) {
            key = it.next();
            entry = (ContextRule) simpleContexts.get(key);
            used.set(entry.getIndex());
        }
        return used;
    }

    public BitSet getAvailableIndexes(String prefer) {
        BitSet available = getUsedIndexes();
        try {
            if (prefer != null) {
                StringTokenizer st = new StringTokenizer(prefer, " ,");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    int val = getIndexOf(token);
                    if (val >= 0) {
                        available.clear(val);
                    }
                }
            }
        } catch (NoSuchElementException e) {
            /* ignore */
        }
        return available;
    }

    /**
     * Like getAvailableIndexes, for a list of names: the names the registry knows are cleared
     * from the used indexes and removed from the list; unknown names stay in it.
     */
    public BitSet extractIndices(List names) {
        BitSet available = getUsedIndexes();
        for (Iterator it = names.iterator(); it.hasNext();) {
            int val = getIndexOf((String) it.next());
            if (val >= 0) {
                available.clear(val);
                it.remove();
            }
        }
        return available;
    }

    private static synchronized void compilePattern(ContextRule rule) throws MalformedPatternException {
        rule.setPattern(regexCompiler.compile(rule.getRegexp()));
    }

    public int getIndexOf(String name) {
        ContextRule rule = (ContextRule)methodContexts.get(name);
        if (rule != null) {
            return rule.getIndex();
        }
        rule = (ContextRule)simpleContexts.get(name);
        if (rule != null) {
            return rule.getIndex();
        }
        return -1;
    }

    public static File getStoreFile(File db) {
        File dir = db.getParentFile();
        String name = db.getName() + ".ctx";
        return (dir == null ? new File(name) : new File(dir, name));
    }

    public static ContextRegistry load(File db) throws IOException {
        ContextRegistry registry = new ContextRegistry(false);
        File storeFile = getStoreFile(db);
        if (storeFile.exists()) {
            LineNumberReader reader = new LineNumberReader(new FileReader(storeFile));
            try {
                String line = reader.readLine();
                while (line != null) {
                    if (!line.trim().startsWith("#")) {
                        ContextRule rule = ContextRule.fromString(line);
                        if (rule != null) {
                            if (rule.getType() == ContextRule.TYPE_METHOD) {
                                try {
                                    registry.putMethodContext(rule);
                                } catch (CloverException e) {
                                    LOG.warn("Failed to load stored context '" + rule.getName() + "': " + e.getMessage());
                                }
                            } else if (rule.getType() == ContextRule.TYPE_SIMPLE) {
                                try {
                                    registry.putSimpleContext(rule);
                                } catch (CloverException e) {
                                    LOG.warn("Failed to load stored context '" + rule.getName() + "': " + e.getMessage());
                                }
                            }
                        }
                    }
                    line = reader.readLine();
                }
            } finally {
                reader.close();
            }
        }
        return registry;
    }

    public void save(File db) throws IOException {
        File storeFile = getStoreFile(db);
        PrintWriter out = new PrintWriter(new FileWriter(storeFile));
        out.println("# Registered user contexts for " + db.getAbsolutePath());
        out.println("# This file is managed by Clover. DO NOT EDIT THIS FILE");
        Object key;
        for (Iterator it = methodContexts.keySet().iterator(); it.hasNext();) {
            key = it.next();
            out.println((ContextRule) methodContexts.get(key));
        }
        for (Iterator it = simpleContexts.keySet().iterator(); it.hasNext();) {
            key = it.next();
            out.println((ContextRule) simpleContexts.get(key));
        }
        out.flush();
        boolean failed = out.checkError();
        out.close();
        if (failed) {
            throw new IOException("Error writing context store file " + storeFile.getAbsolutePath());
        }
    }

    /**
     * returns a simple user-readable message if some validation error was discovered.
     *
     * @param name context name
     * @param regex context definition
     * @return <code>null</code> if there are no errors, otherwise returns simple error message.
     */
    public static String validationError(final String name, final String regex) {
        if (!isJavaIdentifier(name)) {
            return "Invalid context name '" + name + "'. Context names must be valid java identifiers.";
        }

        try {
            synchronized (ContextRegistry.class) {
                regexCompiler.compile(regex);
            }
        } catch (MalformedPatternException e) {
            return "Invalid context regexp '" + regex + "' : " + e.getMessage();
        }
        return null;
    }

}
