package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.Logger;
import com.evbevex.clover.CoverageData;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.ProgressListener;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.filter.FilterChain;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.reporting.util.CoverageFormat;
import com.evbevex.clover.util.PathList;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A Clover Coverage session. This describes the coverage project all UI window(s) are focused on.
 * This object maintains a CoverageModel structure and the tree built from it
 * for use in the swing UI's treeview portion.
 *
 */
public class CoverageSession {
    private static final Logger logger = Logger.getInstance();

    /**
     * name of the project we are focused on
     */
    private String projectName;
    /**
     * Null until a load succeeds, and again after setDataDir, setTimestamp or setContext; reload()
     * builds a new CoverageModel only while this is null and otherwise reloads the existing one.
     */
    private CoverageModel coverageData;
    private String dataDir;
    private long timestamp;
    /**
     * setContext calls equals on this value, so it is expected to be non-null.
     */
    private ContextFilter context = ContextFilter.UNFILTERED;
    private ProgressListener cloverModel;
    private PathList progressListener;
    /**
     * False after a failed load; rebuildTree then makes a root holding only the project name.
     */
    private boolean loaded = false;
    /**
     * Read only when reload() constructs a new CoverageModel, so changing it does not affect a
     * model that is already loaded.
     */
    private FilterChain filter = FilterChain.EMPTY;
    /**
     * Null means getTree must rebuild and re-prune; every filter change clears it.
     */
    private DefaultMutableTreeNode treeRoot;
    private boolean groupByPackage;

    /**
     * Creates a new coverage session.
     *
     * @param projectName  the name of the project.
     * @param dataDir      the location of the Clover database.
     * @param timestamp    the timestamp of the snapshot.
     * @param methodContextMask the mask for the block context filter.
     * @param groupByPackage true if results are to be grouped by Package.
     * @param cloverModel  the clover model handed to the coverage data.
     */
    public CoverageSession(String projectName,
                           String dataDir,
                           long timestamp,
                           int methodContextMask,
                           boolean groupByPackage,
                           ProgressListener cloverModel) {
        // Wraps the mask in a BlockContextFilter and loads the data immediately.
        this(projectName, dataDir, timestamp, new BlockContextFilter(methodContextMask), groupByPackage, cloverModel, true);
    }

    /**
     * Create a new coverage session.
     *
     * @param projectName   the name of the project.
     * @param dataDir       the location of the Clover database.
     * @param timestamp     the timestamp of the snapshot.
     * @param context       the context filter to apply when generating the report.
     * @param groupByPackage true if results are to be grouped by Package.
     * @param cloverModel   the clover model handed to the coverage data.
     */
    public CoverageSession(String projectName, String dataDir, long timestamp, ContextFilter context, boolean groupByPackage, ProgressListener cloverModel) {
        this(projectName, dataDir, timestamp, context, groupByPackage, cloverModel, true);
    }

    /**
     * Create a new coverage session.
     *
     * @param projectName   the name of the project.
     * @param dataDir       the location of the Clover database.
     * @param timestamp     the timestamp of the snapshot.
     * @param context       the context filter to apply when generating the report.
     * @param groupByPackage true if results are to be grouped by Package.
     * @param cloverModel   the clover model handed to the coverage data.
     * @param load          whether or not to load the coverage data model.
     */
    public CoverageSession(String projectName, String dataDir, long timestamp, ContextFilter context, boolean groupByPackage, ProgressListener cloverModel, boolean load) {
        this(projectName, dataDir, timestamp, context, groupByPackage, cloverModel, load, null);
    }

    /**
     * Create a new coverage session.
     *
     * @param projectName   the name of the project.
     * @param dataDir       the location of the Clover database.
     * @param timestamp     the timestamp of the snapshot.
     * @param context       the context filter to apply when generating the report.
     * @param groupByPackage true if results are to be grouped by Package.
     * @param cloverModel   the clover model handed to the coverage data.
     * @param load          whether or not to load the coverage data model.
     * @param progressListener   set on the coverage data when it is loaded, may be null.
     */
    public CoverageSession(String projectName, String dataDir, long timestamp, ContextFilter context, boolean groupByPackage,
               ProgressListener cloverModel, boolean load, PathList progressListener) {
        this.projectName = projectName;
        this.dataDir = dataDir;
        this.timestamp = timestamp;
        this.context = context;
        this.groupByPackage = groupByPackage;
        this.cloverModel = cloverModel;
        this.progressListener = progressListener;
        // With load false nothing is read, coverageData stays null and getTree builds a root
        // holding only the project name.
        if (load) {
            reload();
        }
    }

    /**
     * Create a new coverage session, based on existing coverage data.
     *
     * @param data the existing coverage data.
     */
    public CoverageSession(CoverageData data, boolean groupByPackage) {
        this("Project", data, groupByPackage);
    }

    /**
     * Create a new coverage session, based on existing coverage data.
     *
     * @param projectName   project name.
     * @param data existing coverage data.
     */
    public CoverageSession(String projectName, CoverageData data, boolean groupByPackage) {
        // Only the data directory is taken from data; the model is rebuilt from it with the
        // default filter, unfiltered context, a timestamp of 0 and a null cloverModel.
        this.projectName = projectName;
        this.dataDir = data.getName();
        this.groupByPackage = groupByPackage;
        reload();
    }

    /**
     * Returns the coverage data for the specified file.
     *
     * @param file the file to fetch coverage data for.
     * @return the coverage data for the file, or null if none is available.
     */
    public FileCoverage getFileData(File file) throws IOException {
        // Looked up by canonical path, the same form rebuildTree uses; canonicalising can throw
        // IOException.
        return coverageData != null ?
                coverageData.getFile(file.getCanonicalPath()) : null;
    }

    /**
     * Sets the filter used when the coverage data is next created.
     *
     * @param fs the filter set.
     */
    public void setFilter(FilterChain fs) {
        // Takes effect only when the model is next constructed, that is after a change that
        // discards coverageData.
        this.filter = fs;
    }

    /**
     * Provides the coverage data.
     *
     * @return the coverage data.
     */
    public CoverageModel getCoverageData() {
        return coverageData;
    }

    /**
     * Returns the currently applied context filter.
     *
     * @return the filter
     */
    public ContextFilter getContext() {
        return context;
    }

    /**
     * Sets the context filter to apply when generating the coverage data.
     *
     * @param context the context filter
     */
    public void setContext(ContextFilter context) {
        // An equal context does not reload. Discarding coverageData makes reload() construct a
        // model with the new context instead of reloading the old one.
        if (!this.context.equals(context)) {
            this.context = context;
            coverageData = null;
            reload();
        }
    }

    /**
     * Change the location of the Clover database.
     *
     * @param dataDir the location of the database
     */
    public void setDataDir(String dataDir) {
        // Unlike setContext this does not reload; the new directory is used at the next reload().
        this.dataDir = dataDir;
        coverageData = null;
    }

    /**
     * Change the timestamp of the Clover database.
     *
     * @param timestamp the timestamp on which to report on
     */
    public void setTimestamp(long timestamp) {
        // Unlike setContext this does not reload; the new timestamp is used at the next reload().
        this.timestamp = timestamp;
        coverageData = null;
    }

    /**
     * Changes the clover model, and also forces the data to be reloaded.
     *
     * @param clover the new clover model.
     *
     */
    public void setCloverModelAndReload(ProgressListener clover) {
        this.cloverModel = clover;
        this.reload();
    }

    /**
     * Reloads the coverage data.
     */
    public void reload() {
        String name = projectName;
        // an existing coverage data object is reloaded rather than recreated
        try {
            if (coverageData != null) {
                coverageData.reload();
            } else {
                coverageData = new CoverageModel(filter, dataDir, timestamp, context, cloverModel);
            }
            // Set again after every load, including in-place reloads.
            if (progressListener != null) {
                coverageData.applyFilter(progressListener);
            }
            loaded = true;
        } catch (IOException e) {
            loaded = false;
            // The root node is labelled with the project name, so this text becomes the label
            // shown for the failed load.
            this.projectName = "Problem loading Coverage Data";
            logger.error("Problem loading Coverage Data, IOException: "+e.getMessage(), e);
        }
        // Rebuilt and filtered whether or not the load succeeded, so the tree always matches the
        // current state.
        rebuildTree();
        applyFilters();
        projectName = name;
    }

    /**
     * Returns true if coverage data is in the current database.
     *
     * @return boolean
     */
    public boolean hasCoverageData() {
        if (coverageData == null) {
            // Before any model exists, only the presence of the database in dataDir is checked.
            return CoverageModel.fileExists(dataDir);
        } else {
            return coverageData.isStale();
        }
    }

    /**
     * Adds coverage data for a coverage unit amongst all packages.
     *
     * @param unit the coverage unit to add
     * @return the tree node the unit's classes are to be added to
     */
    private DefaultMutableTreeNode addNodeForUnit(CoverageSummary unit) {
        CoverageStats cr = coverageData.getPackageReport(unit);
        if (groupByPackage) {
            DefaultMutableTreeNode currentNode = treeRoot;
            // For package com.acme.util this walks or creates nodes keyed "com.", "com.acme." and
            // "com.acme.util.", adding this unit's stats to each node it already finds. The
            // default package yields no tokens, so its classes go directly under the root.
            StringTokenizer st = new StringTokenizer(unit.getPackage(), ".");
            String partial = "";
            while (st.hasMoreTokens()) {
                boolean found = false;
                String part = st.nextToken();
                partial = partial + part + ".";
                int cnt = currentNode.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) currentNode.getChildAt(i);
                    NodeWrapper nw = (NodeWrapper) node.getUserObject();
                    if (partial.equals(nw.getKey())) {
                        found = true;
                        // An existing ancestor accumulates the totals of every package beneath it.
                        nw.getCoverageUnit().plus(unit);
                        nw.getExtraStats().plus(cr);
                        currentNode = node;
                        break;
                    }
                }
                if (!found) {
                    DefaultMutableTreeNode child =
                            new DefaultMutableTreeNode(
                                    new NodeWrapper(partial,
                                            new CoverageSummary(part, unit),
                                            new CoverageStats(cr)));
                    currentNode.add(child);
                    currentNode = child;
                }
            }
            // The deepest node, the one for the full package name, receives the package's classes.
            return currentNode;
        } else {
            // In flat mode each package gets one node under the root, keyed by its full name
            // without a trailing dot.
            DefaultMutableTreeNode packageNode =
                    new DefaultMutableTreeNode(
                            new NodeWrapper(unit.getPackage(), unit, cr));
            treeRoot.add(packageNode);
            return packageNode;
        }
    }

    /**
     * Finds the equivalent path to the specified tree path in the new tree.
     * This is used to actively "refresh" the current tree view without losing
     * the scrolling/selection position.
     *
     * @param path the current tree path
     * @return the new tree path in the new tree structure, or null if not found.
     */
    public TreePath findEquivalentPath(TreePath path) {
        try {
            // Nodes are matched by key only, and the first breadth-first hit wins. A user object
            // that is not a NodeWrapper, such as the error root, ends in null.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getPathComponent(path.getPathCount()-1);
            NodeWrapper wrapper = (NodeWrapper)node.getUserObject();
            for (Enumeration elements = treeRoot.breadthFirstEnumeration();
                 elements.hasMoreElements();) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)elements.nextElement();
                NodeWrapper nw = (NodeWrapper)n.getUserObject();
                if (wrapper.getKey().equals(nw.getKey())) {
                    return new TreePath(n.getPath());
                }
            }
        } catch (ClassCastException e) {
        }
        return null;
    }

    /**
     * Finds the path to the node whose coverage unit is contained in the
     * specified file.
     *
     * @param file the file to find. If null, then null is returned.
     * @return the path matching the file, or null if not found.
     */
    public TreePath findPathForFile(File file) {
        if (file == null) {
            return null;
        }

        try {
            File canonical = file.getCanonicalFile();
            for (Enumeration elements = treeRoot.breadthFirstEnumeration();
                 elements.hasMoreElements();) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)elements.nextElement();
                NodeWrapper nw = (NodeWrapper)n.getUserObject();
                // Nodes without a containing file are skipped; the first breadth-first match, the
                // one nearest the root, is returned.
                File containingFile = nw.getCoverageUnit().getContainingFile();
                if (containingFile != null &&
                        containingFile.getCanonicalFile().compareTo(canonical) == 0) {
                    return new TreePath(n.getPath());
                }
            }
        } catch (IOException e) {
            /* can happen on getCanonicalFile(), ignore and return null */
        } catch (ClassCastException e) {
        }

        return null;
    }


    /**
     * User object of every tree node. The key identifies a node across rebuilds, and toString is
     * the label the tree shows.
     */
    public static class NodeWrapper {
        private final String key;
        private final CoverageElement model;

        public NodeWrapper(String key, CoverageSummary cd, CoverageStats cr) {
            // Class nodes are named after the class, all other nodes after the package.
            this(key, cd, cr, cd.isClass() ? cd.getName() : cd.getPackage());
        }

        public NodeWrapper(String key, CoverageSummary cd, CoverageStats cr, String name) {
            this (
                key,
                ModelFactory.createModelNode(cd, cr),
                name);
        }

        public NodeWrapper(String key, CoverageElement model, String name) {
            this.key = key;
            this.model = model;
            this.model.setName(name);
        }

        public String getKey() {
            return key;
        }

        public CoverageStats getExtraStats() {
            return model.getMetrics().getBackingExtraStats();
        }

        public CoverageSummary getCoverageUnit() {
            return model.getMetrics().getBackingCoverageUnit();
        }

        public String getName() {
            return model.getName();
        }

        public CoverageElement getModel() {
            return model;
        }

        public String toString() {
            // Label is the name followed by the unit's covered percentage in brackets.
            return getName() + " (" +
                    CoverageFormat.formatPercent(getCoverageUnit().getPcElementsCovered()) + ")";
        }
    }

    private void rebuildTree() {
        if (!loaded) {
            // The root holds a plain String and may not have children; code that casts user
            // objects to NodeWrapper catches ClassCastException for this case.
            treeRoot = new DefaultMutableTreeNode(projectName, false);
            return;
        }

        try {
            this.treeRoot = new DefaultMutableTreeNode(
                                    new NodeWrapper(
                                            projectName,
                                            coverageData.getProjectSummary(),
                                            coverageData.getProjectReport(),
                                            projectName));

            // First pass creates every package node and records which node each package's classes
            // go under.
            CoverageSummary[] pkgs = coverageData.getSortedPackages(CoverageModel.alphabeticalOrder);
            Map addedPackages = new HashMap();

            for (int i = 0; i < pkgs.length; i++) {
                CoverageSummary aPkg = pkgs[i];
                DefaultMutableTreeNode node = addNodeForUnit(aPkg);
                addedPackages.put(aPkg, node);
            }

            // Classes are added only after all package nodes exist, so within a package node the
            // sub-package nodes come before the class nodes.
            for (int i = 0; i < pkgs.length; i++) {
                CoverageSummary aPkg = pkgs[i];
                DefaultMutableTreeNode pkgTreeNode = (DefaultMutableTreeNode)addedPackages.get(aPkg);

                    CoverageSummary[] classes = coverageData.getSortedPackageClasses(aPkg, CoverageModel.alphabeticalOrder);

                    for (int j = 0; j < classes.length; j++) {
                        CoverageSummary clazz = classes[j];
                        // An IOException from canonicalising any class's file abandons the whole
                        // tree in favour of the error root.
                        FileCoverage scd = coverageData.getFile(
                                clazz.getContainingFile().getCanonicalPath());
                        CoverageStats cr = coverageData.getFileReport(scd);
                        // The key combines file and class name, so same-named classes in different
                        // files stay distinct.
                        NodeWrapper classWrapper = new NodeWrapper(
                            clazz.getContainingFile() + ":" + clazz.getName(),
                            clazz,
                            cr);
                        pkgTreeNode.add( new DefaultMutableTreeNode(classWrapper));
                    }
            }

        } catch (IOException e) {
            logger.error("Problem creating tree model, IOException: "+e.getMessage(), e);
            treeRoot = new DefaultMutableTreeNode("Problem loading coverage data.", false);
        }
    }

    public DefaultMutableTreeNode getTree(boolean groupByPackage) {
        // Rebuilds from the current model without reloading it, and applies the filters as
        // reload() does.
        if (groupByPackage != this.groupByPackage || treeRoot == null) {
            this.groupByPackage = groupByPackage;
            rebuildTree();
            applyFilters();
        }
        return treeRoot;
    }

    /**
     * Returns null when the last path component is not a node holding a NodeWrapper.
     */
    public static NodeWrapper getNodeWrapper(TreePath p) {
        try {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)p.getLastPathComponent();

            return (NodeWrapper)node.getUserObject();
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Unlike setCloverModelAndReload, nothing is reloaded.
     */
    public void setCloverModel(ProgressListener cloverModel) {
        this.cloverModel = cloverModel;
    }


    /**
     * Applied in list order; a node is removed by the first filter that rejects it.
     */
    private LinkedList filters = new LinkedList();

    public void insertFilter(TreeNodeFilter filter) {
        addFilterFirst(filter);
    }

    public void addFilterFirst(TreeNodeFilter filter) {
        filters.addFirst(filter);
        // Forces the next getTree to rebuild and re-prune.
        treeRoot = null;
    }

    public void addFilter(TreeNodeFilter filter) {
        filters.addLast(filter);
        treeRoot = null;
    }

    public void removeFilter(TreeNodeFilter filter) {
        filters.remove(filter);
        treeRoot = null;
    }

    private void applyFilters() {
        pruneNode(treeRoot);
    }

    private void pruneNode(DefaultMutableTreeNode node) {
        if (node.getChildCount() > 0) {
            for (DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getFirstChild();
                 child != null; ) {
                // Taken before recursing, because pruning may detach the child, after which it has
                // no siblings.
                DefaultMutableTreeNode next = child.getNextSibling();
                // Children are pruned first, so a filter sees the child count left after empty
                // descendants were removed.
                pruneNode(child);
                child = next;
            }
        }
        for (int i = 0; i < filters.size(); i++) {
            TreeNodeFilter f = (TreeNodeFilter)filters.get(i);
            if (!f.accept(node)) {
                // Has no effect on the root, which has no parent, so the root is never removed.
                node.removeFromParent();
                return;
            }
        }
    }
}
