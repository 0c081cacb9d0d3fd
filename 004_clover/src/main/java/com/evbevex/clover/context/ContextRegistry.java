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
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;

public class ContextRegistry {
    private static final Logger log = Logger.getDefaultLogger();
    private static final PatternCompiler compiler = new Perl5Compiler();

    // context type 0 is an include context, type 1 an exclude context
    private Map includeContexts = new HashMap();
    private Map excludeContexts = new HashMap();
    private int nextIndex = 0;

    public ContextRegistry() {
        this(true);
    }

    public ContextRegistry(boolean addPredefinedContexts) {
        if (addPredefinedContexts) {
            addPredefinedContexts();
        }
    }

    private void addPredefinedContexts() {
        try {
            // add some default contexts
            addInclude("property", "(.* )?public .*(get|set|is)[A-Z0-9].*");
            addInclude("private", "(.* )?private .*");
        } catch (CloverException e) {
            // shouldn't happen
            Assert.assertTrue(false, "Failed to add pre-defined method context: " + e.getMessage());
        }
    }

    public int addInclude(String name, String regexp) throws CloverException {
        RegexpContext newcontext = new RegexpContext(0, nextIndex, name, regexp);
        if (putInclude(newcontext)) {
            nextIndex++;
            return nextIndex - 1;
        } else {
            return -1;
        }
    }

    public void addIncludeAt(String name, String regexp, int index) throws CloverException {
        if (!isIndexFree(index)) {
            throw new CloverException("Specified index is already in use.");
        }
        RegexpContext newcontext = new RegexpContext(0, index, name, regexp);
        if (putInclude(newcontext) && nextIndex <= index) {
            nextIndex = index + 1;
        }
    }

    public int addExclude(String name, String regexp) throws CloverException {
        RegexpContext newcontext = new RegexpContext(1, nextIndex, name, regexp);
        if (putExclude(newcontext)) {
            nextIndex++;
            return nextIndex - 1;
        } else {
            return -1;
        }
    }

    public void addExcludeAt(String name, String regexp, int index) throws CloverException {
        if (!isIndexFree(index)) {
            throw new CloverException("Specified index is already in use.");
        }
        RegexpContext newcontext = new RegexpContext(1, index, name, regexp);
        if (putExclude(newcontext) && nextIndex <= index) {
            nextIndex = index + 1;
        }
    }

    public int add(RegexpContext regexpContext) throws CloverException {
        if (regexpContext.getType() == 1) {
            return addExclude(regexpContext.getName(), regexpContext.getRegexp());
        } else {
            return addInclude(regexpContext.getName(), regexpContext.getRegexp());
        }
    }

    private boolean putInclude(RegexpContext includeContext) throws CloverException {
        validate(includeContext);
        RegexpContext incumbent = (RegexpContext) includeContexts.get(includeContext.getName());
        if (incumbent != null && incumbent.isEquivalent(includeContext)) {
            return false;
        }
        // remove the old exclude context
        if (excludeContexts.get(includeContext.getName()) != null) {
            excludeContexts.remove(includeContext.getName());
        }
        includeContexts.put(includeContext.getName(), includeContext);
        return true;
    }

    private boolean putExclude(RegexpContext excludeContext) throws CloverException {
        validate(excludeContext);
        RegexpContext incumbent = (RegexpContext) excludeContexts.get(excludeContext.getName());
        if (incumbent != null && incumbent.isEquivalent(excludeContext)) {
            return false;
        }
        // remove the include context
        if (includeContexts.get(excludeContext.getName()) != null) {
            includeContexts.remove(excludeContext.getName());
        }
        excludeContexts.put(excludeContext.getName(), excludeContext);
        return true;
    }

    private void validate(RegexpContext regexpContext) throws CloverException {
        if (!isJavaIdentifier(regexpContext.getName())) {
            throw new CloverException("Invalid context name '" + regexpContext.getName() + "'. Context names must be valid java identifiers.");
        }
        if (!isAvailableName(regexpContext.getName())) {
            throw new CloverException("Duplicate context name '" + regexpContext.getName() + "'");
        }
        try {
            compile(regexpContext);
        } catch (MalformedPatternException e) {
            throw new CloverException("Invalid context regexp '" + regexpContext.getRegexp() + "' : " + e.getMessage());
        }
    }

    /**
     * Pull contexts that all registries have in common into the specified
     * base registry. Returns a Map from each registry in 'allRegistries' to a
     * Map of its original context indices to the new indices in base.
     *
     * @param base registry receiving the common contexts
     * @param allRegistries List<ContextRegistry>
     * @return ContextRegistry -> Integer -> Integer
     */
    public static Map merge(ContextRegistry base, List allRegistries) {
        Map ret = new HashMap();
        if (allRegistries.size() == 0) {
            return ret;
        }

        log.verbose("merging " + allRegistries.size() + " context registries");

        List others = new ArrayList(allRegistries);
        //remove smallest registries; fewest common contexts
        ContextRegistry smallest = null;
        Map regR = new HashMap();
        for (Iterator iterator = others.iterator(); iterator.hasNext();) {
            ContextRegistry contextRegistry = (ContextRegistry) iterator.next();
            if (smallest == null || contextRegistry.size() < smallest.size()) {
                smallest = contextRegistry;
            }
        }
        others.remove(smallest);

        //build enabled contexts and maintain original context values
        for (Iterator iterator = smallest.allContexts().iterator(); iterator.hasNext();) {
            RegexpContext contextProto = (RegexpContext) iterator.next();
            Integer oldIndex = new Integer(contextProto.getIndex());
            boolean ok = true;
            List registries = new ArrayList();

            //make sure the context is present in all registries
            for (Iterator regs = allRegistries.iterator(); regs.hasNext();) {
                ContextRegistry otherReg = (ContextRegistry) regs.next();
                int index = otherReg.indexOf(contextProto);
                if (index < 0) {
                    ok = false;
                    break;
                } else {
                    //remember old index
                    Map indexMap = (Map) regR.get(otherReg);
                    if (indexMap == null) {
                        indexMap = new HashMap();
                        regR.put(otherReg, indexMap);
                    }
                    indexMap.put(oldIndex, new Integer(index));
                    registries.add(otherReg);
                }
            }

            //a-ok. Stick it in the base
            if (ok) {
                try {
                    int newIndex = base.add(contextProto);
                    //now update all of the indexes to point to this value
                    for (Iterator iterator1 = allRegistries.iterator(); iterator1.hasNext();) {
                        ContextRegistry contextRegistry = (ContextRegistry) iterator1.next();
                        Integer originaIndex = (Integer) ((Map) regR.get(contextRegistry)).get(oldIndex);
                        Map indexMap = (Map) ret.get(contextRegistry);
                        if (indexMap == null) {
                            indexMap = new HashMap();
                            ret.put(contextRegistry, indexMap);
                        }
                        indexMap.put(originaIndex, new Integer(newIndex));
                    }
                } catch (CloverException e) {
                    log.warn("Problem merging context '" + contextProto.getName() + "', skipped. error was: ", e);
                }
            }
        }
        return ret;
    }

    public int size() { 
        return includeContexts.size() + excludeContexts.size(); 
    }

    public int indexOf(RegexpContext proto) {
        final Map contexts = proto.getType() == 0 ?
                includeContexts : excludeContexts;
        for (Iterator iterator = contexts.keySet().iterator(); iterator.hasNext();) {
            String s = (String) iterator.next();
            RegexpContext candidate = (RegexpContext) contexts.get(s);
            if (proto.isEquivalent(candidate)) {
                return candidate.getIndex();
            }
        }
        return -1;
    }

    public List includeNames() {
        return Collections.unmodifiableList(new ArrayList(includeContexts.keySet()));
    }

    public RegexpContext getInclude(String name) {
        return (RegexpContext) includeContexts.get(name);
    }

    public List allContexts() {
        List list = new ArrayList(excludeContexts.values());
        list.addAll(includeContexts.values());
        return list;
    }

    public RegexpContext getContext(String contextName) {
        RegexpContext context = (RegexpContext) includeContexts.get(contextName);
        if (context == null) {
            context = (RegexpContext) excludeContexts.get(contextName);
        }
        return context;
    }

    public List excludeNames() {
        return Collections.unmodifiableList(new ArrayList(excludeContexts.keySet()));
    }

    public RegexpContext getExclude(String name) {
        return (RegexpContext) excludeContexts.get(name);
    }

    private boolean isIndexFree(int index) {
        for (Iterator iterator = includeContexts.keySet().iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            RegexpContext ctxt = (RegexpContext) includeContexts.get(name);
            if (ctxt.getIndex() == index) {
                return false;
            }
        }
        for (Iterator iterator = excludeContexts.keySet().iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            RegexpContext ctxt = (RegexpContext) excludeContexts.get(name);
            if (ctxt.getIndex() == index) {
                return false;
            }
        }
        return true;
    }

    public boolean isAvailableName(String name) {
        return !ReservedContexts.isReservedName(name) && isJavaIdentifier(name);
    }

    public static boolean isJavaIdentifier(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        if (!Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public BitSet usedIndices() {
        BitSet used = new BitSet();
        for (Iterator iterator = includeContexts.keySet().iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            RegexpContext ctxt = (RegexpContext) includeContexts.get(name);
            used.set(ctxt.getIndex());
        }
        for (Iterator iterator = excludeContexts.keySet().iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            RegexpContext ctxt = (RegexpContext) excludeContexts.get(name);
            used.set(ctxt.getIndex());
        }
        return used;
    }

    public BitSet indicesExcludingNames(String names) {
        BitSet indexes = usedIndices();
        try {
            if (names != null) {
                StringTokenizer st = new StringTokenizer(names, " ,");
                while (st.hasMoreTokens()) {
                    String filter = st.nextToken();
                    int index = indexOfName(filter);
                    if (index >= 0) {
                        indexes.clear(index);
                    }
                }
            }
        } catch (NoSuchElementException ignored) {
        }
        return indexes;
    }

    /**
     * Generates a BitSet based on the valid context names in 'names' and
     * removes them from the names List.
     *
     * @param names List<String>
     * @return all indices, removing those that exist in names. Leaves out-of-registry names in 'names'
     */
    public BitSet extractIndices(List names) {
        BitSet indexes = usedIndices();
        for (Iterator iterator = names.iterator(); iterator.hasNext();) {
            int index = indexOfName((String) iterator.next());
            if (index >= 0) {
                indexes.clear(index);
                iterator.remove();
            }
        }
        return indexes;
    }

    private synchronized static void compile(RegexpContext regContext) throws MalformedPatternException {
        regContext.setPattern(compiler.compile(regContext.getRegexp()));
    }

    public int indexOfName(String name) {
        RegexpContext ctxt = (RegexpContext) includeContexts.get(name);
        if (ctxt != null) {
            return ctxt.getIndex();
        }
        ctxt = (RegexpContext) excludeContexts.get(name);
        if (ctxt != null) {
            return ctxt.getIndex();
        }
        return -1;
    }

    public static File contextFileFor(File registryFile) {
        File parent = registryFile.getParentFile();
        String name = registryFile.getName() + ".ctx";
        return parent == null ? new File(name) :
                new File(parent, name);
    }

    public static ContextRegistry load(File registryFile) throws IOException {
        ContextRegistry registry = new ContextRegistry();
        File file = contextFileFor(registryFile);
        if (file.exists()) {
            registry = new ContextRegistry(false);
            LineNumberReader reader = new LineNumberReader(new FileReader(file));
            try {
            String line = reader.readLine();
            while (line != null) {
                if (!line.trim().startsWith("#")) {
                    RegexpContext ctxt = RegexpContext.fromString(line);
                    if (ctxt != null) {
                        if (ctxt.getType() == 0) {
                            try {
                                if (registry.putInclude(ctxt) && registry.nextIndex <= ctxt.getIndex()) {
                                    registry.nextIndex = ctxt.getIndex() + 1;
                                }
                            } catch (CloverException e) {
                                log.warn("Failed to load stored context '" +
                                        ctxt.getName() + "': " + e.getMessage());
                            }
                        } else if (ctxt.getType() == 1) {
                            try {
                                if (registry.putExclude(ctxt) && registry.nextIndex <= ctxt.getIndex()) {
                                    registry.nextIndex = ctxt.getIndex() + 1;
                                }
                            } catch (CloverException e) {
                                log.warn("Failed to load stored context '" +
                                        ctxt.getName() + "': " + e.getMessage());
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

    public void store(File registryFile) throws IOException {
        File file = contextFileFor(registryFile);
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        writer.println("# Registered user contexts for " + registryFile.getAbsolutePath());
        writer.println("# This file is managed by Clover. DO NOT EDIT THIS FILE");
        Iterator iterator = includeContexts.keySet().iterator();
        while (iterator.hasNext()) {
            String s = (String) iterator.next();
            RegexpContext regExpContext = (RegexpContext) includeContexts.get(s);
            writer.println(regExpContext);
        }
        iterator = excludeContexts.keySet().iterator();
        while (iterator.hasNext()) {
            String s = (String) iterator.next();
            RegexpContext regExpContext = (RegexpContext) excludeContexts.get(s);
            writer.println(regExpContext);
        }
        writer.flush();
        writer.close();
        if (writer.checkError()) {
            throw new IOException("Error writing context file " + file.getAbsolutePath());
        }
    }

    public static String checkContext(String name, String pattern) {
        //check name is ok
        if (!isJavaIdentifier(name)) {
            return "Invalid context name '" + name + "'. Context names must be valid java identifiers.";
        }
        //attempt to compile pattern
        try {
            synchronized (ContextRegistry.class) {
                compiler.compile(pattern);
            }
            //we are good
            return null;
        } catch (MalformedPatternException e) {
            return "Invalid context regexp '" + pattern + "' : " + e.getMessage();
        }
    }
}
