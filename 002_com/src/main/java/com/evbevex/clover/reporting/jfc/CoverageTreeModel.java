/*
 * Keeps a CoverageModel loaded from a data file and turns it into a DefaultMutableTreeNode tree
 * whose user objects are NodeWrapper entries, then prunes the tree with a list of TreeNodeFilter
 * objects. Setting the data file or timestamp drops the model, so the next reload reads afresh,
 * while setContext reloads at once. Adding or removing a filter only nulls the root;
 * setPackageView then rebuilds and filters the tree. findPath and findPathForFile map a selection
 * in an old tree to the matching node of the current one, by key or by source file.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.CoverageData;
import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.Logger;
import com.evbevex.clover.ProgressListener;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.filter.FilterChain;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.reporting.util.PercentFormatter;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Builds a Swing tree from a coverage data file. The root is the project, with
 * the packages either flat or nested by name, and class nodes beneath them. The tree is then
 * pruned by the node filters.
 */
public class CoverageTreeModel {
    private static final Logger log = Logger.getInstance();

    /**
     * Null means nothing is loaded; reload then builds a new model instead of refreshing this one.
     */
    private CoverageModel coverageData;
    private FilterChain sourceFilter = FilterChain.EMPTY;

    /**
     * Null marks the tree as out of date, as after a filter change; setPackageView rebuilds it.
     */
    private DefaultMutableTreeNode root;
    private boolean packageView;
    private ContextFilter context = ContextFilter.UNFILTERED;
    private String title;

    private String dataFile;
    private long timestamp;
    private ProgressListener options;
    /**
     * Set by reload; false makes rebuildTree produce a single leaf holding the title.
     */
    private boolean loaded = false;


    public CoverageTreeModel(String title, String dataFile, long timestamp, int contexts,
                             boolean packageView, ProgressListener options) {
        this(title, dataFile, timestamp, contexts, packageView, options, true);
    }

    public CoverageTreeModel(String title, String dataFile, long timestamp, int contexts,
                             boolean packageView, ProgressListener options, boolean load) {
        this(title, dataFile, timestamp, new BlockContextFilter(contexts), packageView, options, load);
    }

    public CoverageTreeModel(String title, String dataFile, long timestamp, ContextFilter context,
                             boolean packageView, ProgressListener options) {
        this(title, dataFile, timestamp, context, packageView, options, true);
    }

    /**
     * With load false, no data is read and root stays null until reload or setPackageView is
     * called.
     */
    public CoverageTreeModel(String title, String dataFile, long timestamp, ContextFilter context,
                             boolean packageView, ProgressListener options, boolean load) {
        this.title = title;
        this.dataFile = dataFile;
        this.timestamp = timestamp;
        this.context = context;
        this.packageView = packageView;
        this.options = options;
        if (load) {
            reload();
        }
    }

    public CoverageTreeModel(CoverageData coverageData, boolean packageView) {
        this("Project", coverageData, packageView);
    }

    /**
     * Takes only the name of the given data; timestamp stays 0, options null and the context
     * unfiltered, and reload builds a new CoverageModel from that name.
     */
    public CoverageTreeModel(String title, CoverageData coverageData, boolean packageView) {
        this.title = title;
        this.dataFile = coverageData.getName();
        this.packageView = packageView;
        reload();
    }

    public FileCoverage getFileCoverage(File file) throws IOException {
        // Looks the file up by canonical path, the same form rebuildTree uses; returns null before
        // any model exists.
        return (coverageData != null)? coverageData.getFile(file.getCanonicalPath()): null;
    }

    /**
     * Used only when a new model is built; it does not trigger a reload.
     */
    public void setSourceFilter(FilterChain newFilter) {
        sourceFilter = newFilter;
    }

    public CoverageModel getCoverageData() {
        return coverageData;
    }

    public ContextFilter getContext() {
        return context;
    }

    public void setContext(ContextFilter context) {
        // An equal context changes nothing; a different one drops the model before reloading, so
        // the data is built with the new context.
        if (! this.context.equals(context)) {
            this.context = context;
            coverageData = null;
            reload();
        }
    }

    public void setDataFile(String dataFile) {
        this.dataFile = dataFile;
        // Takes effect at the next reload, which builds a fresh model.
        coverageData = null;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        coverageData = null;
    }

    public void reloadWithOptions(ProgressListener options) {
        this.options = options;
        reload();
    }
    /**
     * Loaded data is refreshed in place; otherwise it is read from scratch. On IOException the
     * title is replaced and the tree becomes a single leaf holding it. The tree is rebuilt and its
     * node filters applied either way, as setPackageView does.
     */
    public void reload() {
        try {
            if (coverageData != null) {
                coverageData.reload();
            } else {
                coverageData = new CoverageModel(sourceFilter, dataFile, timestamp, context, options);
            }
            loaded = true;
        } catch (IOException e) {
            loaded = false;
            title = "Problem loading Coverage Data";
            log.error("Problem loading Coverage Data, IOException: " + e.getMessage());
        }
        rebuildTree();
        applyFilters();
    }

    public boolean hasCoverageData() {
        // Before loading, this asks whether the data file exists; once a model is held, the
        // model's isStale result is returned instead.
        if (coverageData == null) {
            return CoverageModel.fileExists(dataFile);
        } else {
            return coverageData.isStale();
        }
    }

    /**
     * In package view, each dotted segment gets one node keyed by its prefix with a trailing dot;
     * for example, "a.b" yields keys "a." then "a.b.". The first package seeds a new package record
     * and stats, and later packages are added in with plus. The deepest package node is returned,
     * so its classes hang under it. An empty package has no tokens and returns the root. In flat view,
     * each package gets its own node under the root, keyed by its package name.
     */
    private DefaultMutableTreeNode addNode(CoverageSummary rec) {
        CoverageStats stats = coverageData.getPackageReport(rec);
        if (packageView) {
            DefaultMutableTreeNode node = root;
            StringTokenizer st = new StringTokenizer(rec.getPackage(), ".");
            String current = "";
            while (st.hasMoreTokens()) {
                boolean found = false;
                String tok = st.nextToken();
                current += tok + ".";
                for (int i = 0, ilen = node.getChildCount(); i < ilen; i++) {
                    DefaultMutableTreeNode checknode = (DefaultMutableTreeNode) node.getChildAt(i);
                    NodeWrapper nw = (NodeWrapper) checknode.getUserObject();
                    if (current.equals(nw.getKey())) {
                        found = true;
                        // Summing here makes each segment node total all packages beneath it; for
                        // example, a.b and a.c both add into node a.
                        nw.getRecord().plus(rec);
                        nw.getStats().plus(stats);
                        node = checknode;
                        break;
                    }
                }
                if (!found) {
                    DefaultMutableTreeNode child = new DefaultMutableTreeNode(
                        new NodeWrapper(current, new CoverageSummary(tok, rec), new CoverageStats(stats)));
                    node.add(child);
                    node = child;
                }
            }
            return node;
        } else {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new NodeWrapper(rec.getPackage(), rec, stats));
            root.add(node);
            return node;
        }
    }

    /**
     * Matches the last node of the old path by key, searching breadth-first so the shallowest
     * match wins. Returns null when nothing matches or a user object is not a NodeWrapper, as when
     * the root is a plain message leaf after a failed load.
     */
    public TreePath findPath(TreePath stalePath) {
        try {
            final NodeWrapper stale = (NodeWrapper)
                ((DefaultMutableTreeNode) stalePath.getPathComponent(stalePath.getPathCount() - 1)).
                    getUserObject();

            Enumeration eNum = root.breadthFirstEnumeration();
            while (eNum.hasMoreElements()) {
                DefaultMutableTreeNode tn =
                    (DefaultMutableTreeNode) eNum.nextElement();
                NodeWrapper nw = (NodeWrapper) tn.getUserObject();
                if (stale.getKey().equals(nw.getKey())) {
                    TreeNode[] nodes = tn.getPath();
                    TreePath path = new TreePath(nodes);
                    return path;
                }
            }
            return null;
        } catch (ClassCastException e) {
            return null;
        }
    }

    public TreePath findPathForFile(File file) {
        if (file == null) {
            return null;
        }
        try {
            // Both sides are made canonical so that different spellings of one path compare equal;
            // an IOException or a non-NodeWrapper node yields null.
            file = file.getCanonicalFile();
            Enumeration eNum = root.breadthFirstEnumeration();
            while (eNum.hasMoreElements()) {
                DefaultMutableTreeNode tn =
                        (DefaultMutableTreeNode) eNum.nextElement();
                NodeWrapper nw = (NodeWrapper) tn.getUserObject();
                File nwfile = nw.getRecord().getContainingFile();
                // Nodes without a containing file are skipped.
                if (nwfile != null) {
                    if ((nwfile.getCanonicalFile()).compareTo(file) == 0) {
                        TreeNode[] nodes = tn.getPath();
                        TreePath path = new TreePath(nodes);
                        return path;
                    }
                }
            }
        } catch (IOException e) {
            // ignore
        } catch (ClassCastException e) {
            // ignore
        }
        return null;
    }

    private void rebuildTree() {
        if (!loaded) {
            // A failed load gives a root that allows no children and holds just the title.
            root = new DefaultMutableTreeNode(title, false);
        } else {
            try {
                root = new DefaultMutableTreeNode(
                    new NodeWrapper(title, coverageData.getProjectSummary(), coverageData.getProjectReport(), title));
                CoverageSummary[] classes = coverageData.getSortedPackages(CoverageModel.alphabeticalOrder);
                for (int i = 0; i < classes.length; i++) {
                    CoverageSummary cls = classes[i];
                    DefaultMutableTreeNode clsNode = addNode(cls);

                    // Each class summary of the package becomes a child of the node that addNode
                    // returned.
                    CoverageSummary[] methods = coverageData.getSortedPackageClasses(cls, CoverageModel.alphabeticalOrder);
                    for (int j = 0; j < methods.length; j++) {
                        CoverageSummary method = methods[j];
                        // Each class node carries the stats of its whole source file, not stats
                        // of the class alone.
                        FileCoverage file = coverageData.getFile(method.getContainingFile().getCanonicalPath());
                        CoverageStats stats = coverageData.getFileReport(file);
                        NodeWrapper nw =
                            new NodeWrapper(method.getContainingFile() + ":" + method.getName(), method, stats);
                        DefaultMutableTreeNode node = new DefaultMutableTreeNode(nw);
                        clsNode.add(node);
                    }
                }
            } catch (IOException iox) {
                log.error("Problem creating tree model, IOException: " + iox.getMessage(), iox);
                // A failed path lookup replaces any partly built tree with a message leaf.
                root = new DefaultMutableTreeNode("Problem loading coverage data.", false);
            }
        }
    }



    public DefaultMutableTreeNode setPackageView(boolean packageView) {
        // A null root, as left by a filter change, forces a rebuild even when the view is
        // unchanged.
        if (packageView != this.packageView || root == null) {
            this.packageView = packageView;
            rebuildTree();
            applyFilters();
        }
        return root;
    }

    /**
     * Returns null when the last node holds something other than a NodeWrapper, such as the
     * message leaf after a failed load.
     */
    public static NodeWrapper nodeOf(TreePath p) {
        try {
            return (NodeWrapper)
                ((DefaultMutableTreeNode) p.getLastPathComponent()).
                    getUserObject();
        } catch (ClassCastException e) {
            // ignore
        }
        return null;

    }

    public void setOptions(ProgressListener options) {
        this.options = options;
    }



    /**
     * Pairs a lookup key with a model node built from a summary and its stats; the record and
     * stats are read back through the model's metrics.
     */
    public static class NodeWrapper {
        private final String key;
        private final CoverageElement model;


        public NodeWrapper(String key, CoverageSummary rec, CoverageStats stats) {
            // Class records are named by class name, all others by package name.
            this(key, rec, stats, rec.isClass() ? rec.getName() : rec.getPackage());
        }

        public NodeWrapper(String key, CoverageSummary rec, CoverageStats stats, String nodeName) {
            this(key, ModelFactory.createModelNode(rec, stats), nodeName);
        }

        public NodeWrapper(String key, CoverageElement model, String nodeName) {
            this.key = key;
            this.model = model;
            // Overwrites the model node's name with the display name.
            this.model.setName(nodeName);
        }

        public String getKey() {
            return key;
        }

        public CoverageStats getStats() {
            return model.getMetrics().getBackingExtraStats();
        }

        public CoverageSummary getRecord() {
            return model.getMetrics().getBackingCoverageUnit();
        }

        public String getName() {
            return model.getName();
        }

        public CoverageElement getModel() {
            return model;
        }

        public String toString() {
            // Labels the node in the tree as its name plus its element coverage, formatted by
            // PercentFormatter.
            return getName() + " (" + PercentFormatter.format(getRecord().getPcElementsCovered()) + ")";
        }
    }

    /**
     * Every filter is checked in list order on each node, and the first rejection removes the
     * node.
     */
    private LinkedList nodeFilters = new LinkedList();


    public void prependFilter(TreeNodeFilter filter) {
        addFirstFilter(filter);
    }

    public void addFirstFilter(TreeNodeFilter filter) {
        this.nodeFilters.addFirst(filter);
        // Null the root; the tree is rebuilt and filtered when next requested
        root = null;
    }

    public void addFilter(TreeNodeFilter filter) {
        // Adds the filter at the end; like the other filter changes, this nulls the root so that
        // setPackageView rebuilds the tree.
        nodeFilters.addLast(filter);
        root = null;
    }

    public void removeFilter(TreeNodeFilter filter) {
        nodeFilters.remove(filter);
        root = null;
    }

    private void applyFilters() {
        applyFilters(root);
    }

    private void applyFilters(DefaultMutableTreeNode rootNode) {        

        // Children are filtered before their parent, so a filter judging a parent sees its
        // children already pruned.
        if (rootNode.getChildCount() > 0) {
            for (DefaultMutableTreeNode node = (DefaultMutableTreeNode)rootNode.getFirstChild();
                 node != null;
                 ) {
                // The next sibling is read before recursing because removeFromParent unlinks the
                // node, after which it would have no next sibling.
                DefaultMutableTreeNode peek = node.getNextSibling();
                applyFilters(node);
                node = peek;
            }
        }
        for (int i = 0; i < nodeFilters.size(); i++) {
            TreeNodeFilter filter = (TreeNodeFilter) nodeFilters.get(i);
            if (!filter.accept(rootNode)) {
                // On the root this does nothing, since the root has no parent, so the root is
                // never removed.
                rootNode.removeFromParent();
                return;
            }
        }
    }

}
