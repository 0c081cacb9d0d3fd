package com.evbevex.clover.context;

import com.evbevex.clover.Log;
import com.evbevex.clover.Assert;
import com.evbevex.clover.InstrumenterException;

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
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.PatternCompiler;

public class ContextRegistry {
    private static final Log LOG = Log.getInstance();

    // Don't need lock on compiler. compilePattern is synchronized. Although I'm not 100% sure if this is required.
    private static final PatternCompiler COMPILER = new Perl5Compiler();

    private Map methodContexts;
    private Map statementContexts;

    private int nextIndex = 0;

    public ContextRegistry() {
        this.methodContexts = new HashMap();
        this.statementContexts = new HashMap();
        initPredefinedContexts();
    }

    // some pre-defined contexts we want out of the box.
    private void initPredefinedContexts() {
        try {
            addMethodContext("property", "(.* )?public .*(get|set|is)[A-Z0-9].*");
            addMethodContext("private", "(.* )?private .*");
        } catch (InstrumenterException exception) {
            Assert.check(false,
                    "Failed to add pre-defined method context: "+exception.getMessage());
        }
    }

    public void addMethodContext(String id, String regexp) throws InstrumenterException {
        if (putMethodContext(new ContextEntry(ContextEntry.TYPE_METHOD, nextIndex, id, regexp))) {
            nextIndex++;
        }
    }

    public void addStatementContext(String id, String regexp) throws InstrumenterException {
        if (putStatementContext(new ContextEntry(ContextEntry.TYPE_STATEMENT, nextIndex, id, regexp))) {
            nextIndex++;
        }
    }


    /**
     * @return true if added, false if existing definition found
     * @throws InstrumenterException if the context is not valid
     */
    private boolean putMethodContext(ContextEntry entry) throws InstrumenterException {
        validateContext(entry);

        ContextEntry existing = (ContextEntry)methodContexts.get(entry.getId());
        if (existing != null && existing.isEquivalent(entry)) {
            return false;
        }

        // check at statement level
        Object statementEntry = statementContexts.get(entry.getId());
        if (statementEntry != null) {
            // ok to clobber a statement context with the method context
            statementContexts.remove(entry.getId());
        }

        methodContexts.put(entry.getId(), entry);
        return true;
    }

    private boolean putStatementContext(ContextEntry entry) throws InstrumenterException {
        validateContext(entry);

        ContextEntry existing = (ContextEntry)statementContexts.get(entry.getId());
        if (existing != null && existing.isEquivalent(entry)) {
            return false;
        }

        // check at method level
        Object methodEntry = methodContexts.get(entry.getId());
        if (methodEntry != null) {
            // ok to clobber a method context with the statement context
            methodContexts.remove(entry.getId());
        }

        statementContexts.put(entry.getId(), entry);
        return true;
    }

    private void validateContext(ContextEntry entry) throws InstrumenterException {
        if (!isJavaIdentifier(entry.getId())) {
            throw new InstrumenterException("Invalid context name '"+entry.getId() + "'. Context ids must be valid java identifiers.");
        }

        if (!isUniqueName(entry.getId())) {
            throw new InstrumenterException("Duplicate context name '" + entry.getId() + "'");
        }


        // validate pattern by compiling
        try {
            compilePattern(entry);
        }
        catch (MalformedPatternException pe) {
            throw new InstrumenterException("Invalid context regexp '"+entry.getRegexp()+"' : " + pe.getMessage());
        }

    }

    public List getMethodContextNames() {
        List l = new ArrayList(methodContexts.keySet());
        return Collections.unmodifiableList(l);
    }

    public ContextEntry getMethodContext(String id) {
        return (ContextEntry)methodContexts.get(id);
    }


    /**
     * Helper method for client code. Looks up a method context by name.
     * @return the method context, or null if no context exists with this name
     */
    public ContextEntry findMethodContext(String contextName) {
        ContextEntry entry = (ContextEntry)methodContexts.get(contextName);
        if (entry == null) {
            entry = (ContextEntry)methodContexts.get(contextName);
        }
        return entry;
    }

    public List getStatementContextNames() {
        List l = new ArrayList(statementContexts.keySet());
        return Collections.unmodifiableList(l);
    }

    public ContextEntry getStatementContext(String id) {
        return (ContextEntry)statementContexts.get(id);
    }

    /**
     * @return true if name is not conflicting with reserved keywords, and is a java identifier
     */
    public boolean isUniqueName(String name) {
        return !ContextFlags.isKeyword(name) && isJavaIdentifier(name);
    }

    public static boolean isJavaIdentifier(String name) {
        for (int c = 0; c < name.length(); c++) {
            if (c == 0 ? !Character.isJavaIdentifierStart(name.charAt(c)) : !Character.isJavaIdentifierPart(name.charAt(c))) {
                return false;
            }
        }
        return true;
    }


    public BitSet getContextIndexes() {
        BitSet bits = new BitSet();
        for (Iterator i = methodContexts.keySet().iterator(); i.hasNext();) {
            ContextEntry entry = (ContextEntry)methodContexts.get(i.next());
            bits.set(entry.getIndex());
        }
        for (Iterator i = statementContexts.keySet().iterator(); i.hasNext();) {
            ContextEntry entry = (ContextEntry)statementContexts.get(i.next());
            bits.set(entry.getIndex());
        }

        return bits;
    }

    public BitSet getAvailableIndexes(String disabledContexts) {
        BitSet all = getContextIndexes();
        try {

            if (disabledContexts != null) {
                StringTokenizer st = new StringTokenizer(disabledContexts, " ,");
                while (st.hasMoreTokens()) {
                    String keyword = st.nextToken();
                    int index = getIndex2(keyword);
                    if (index >= 0) {
                        all.clear(index);
                    }
                }
            }
        }
        catch (NoSuchElementException e) {
            // ignore parsing exception
        }

        return all;
    }

    private static synchronized void compilePattern(ContextEntry entry) throws MalformedPatternException {
        entry.setPattern(COMPILER.compile(entry.getRegexp()));
    }


    public int getIndex2(String name) {
        ContextEntry entry = (ContextEntry) methodContexts.get(name);
        if (entry != null) {
            return entry.getIndex();
        } else {
            entry = (ContextEntry) statementContexts.get(name);
            if (entry != null) {
                return entry.getIndex();
            } else {
                return -1;
            }
        }
    }


    private File getContextFile(File coverageDBFile) {
        File ctxParentDir = coverageDBFile.getParentFile();
        String ctxFileName = coverageDBFile.getName() + ".ctx";

        File ctxFile = ctxParentDir == null ? new File(ctxFileName) : new File(ctxParentDir, ctxFileName);
        return ctxFile;
    }

    public void loadContexts(File coverageDBFile) throws IOException {
        File contextFile = getContextFile(coverageDBFile);

        if (contextFile.exists()) {
            LineNumberReader reader = new LineNumberReader(new FileReader(contextFile));
            try {
            String line = reader.readLine();
            while (line != null) {
                if (line.startsWith("M:")) {
                    ContextEntry entry = ContextEntry.fromString(line);
                    if (entry != null) {
                        if (entry.getIndex() >= nextIndex) {
                            nextIndex = entry.getIndex() + 1;
                        }
                        try {
                            putMethodContext(entry);
                        } catch (InstrumenterException e) {
                            LOG.warn("Failed to load stored context '"+entry.getId()+"': "+e.getMessage());
                        }
                    }
                } else if (line.startsWith("S:")) {
                    ContextEntry entry = ContextEntry.fromString(line);
                    if (entry != null) {
                        if (entry.getIndex() >= nextIndex) {
                            nextIndex = entry.getIndex() + 1;
                        }
                        try {
                            putStatementContext(entry);
                        } catch(InstrumenterException e) {
                            LOG.warn("Failed to load stored context '"+entry.getId()+"': "+e.getMessage());
                        }
                    }
                }

                line = reader.readLine();
            }
            } finally {
                reader.close();
            }
        }
    }


    public void saveContexts(File coverageDBFile) throws IOException {
        File contextFile = getContextFile(coverageDBFile);
        PrintWriter writer = new PrintWriter(new FileWriter(contextFile));
        writer.println("# Registered user contexts for " + coverageDBFile.getAbsolutePath());
        writer.println("# This file is managed by Clover. DO NOT EDIT THIS FILE");

        for (Iterator i = methodContexts.keySet().iterator(); i.hasNext();) {
            ContextEntry entry = (ContextEntry)methodContexts.get(i.next());
            writer.println("M:" + entry);
        }
        for (Iterator i = statementContexts.keySet().iterator(); i.hasNext();) {
            ContextEntry entry = (ContextEntry)statementContexts.get(i.next());
            writer.println("S:" + entry);
        }
        writer.close();
        if (writer.checkError()) {
            throw new IOException("Error writing context file " + contextFile.getAbsolutePath());
        }
    }
}
