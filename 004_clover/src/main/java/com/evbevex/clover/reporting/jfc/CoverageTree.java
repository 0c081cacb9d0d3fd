/*
 * Loads a coverage model from a data path and turns it into a Swing tree. The tree has a project
 * root, package nodes under it (nested by name segment when grouping by package, flat otherwise),
 * and class nodes under each package. Each tree node holds a NodeWrapper pairing a lookup key with
 * a model node from MetricsNodeFactory. reload fills or refreshes the model and rebuilds the tree.
 * getTree rebuilds when the grouping changes or a filter change has dropped the tree, then prunes
 * nodes through the node filters.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.CoverageData;
import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.Logger;
import com.evbevex.clover.ProgressListener;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.filter.FilterChain;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.reporting.util.CountFormatter;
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

public class CoverageTree {
    private static final Logger log = Logger.getDefaultLogger();

    /**
     * Null until reload succeeds. Setting the data path, timestamp or context clears it, so the
     * next reload builds a fresh model.
     */
    private CoverageModel coverageData;
    private FilterChain coverageFilter = FilterChain.EMPTY;
    private DefaultMutableTreeNode rootNode;
    private boolean groupByPackage;

    private ContextFilter context = ContextFilter.UNFILTERED;
    private String projectName;

    private String dataPath;
    private long timestamp;

    private ProgressListener settings;
    private boolean loaded = false;
    /**
     * Despite its type, this is what gets attached to a new model (applyFilter) and passed to reload.
     */
    private PathList progressListener;


    public CoverageTree(String projectName, String dataPath, long timestamp, int blockLevel, boolean groupByPackage,
                        ProgressListener settings) {
        this(projectName, dataPath, timestamp, new BlockContextFilter(blockLevel), groupByPackage, settings, true);
    }

    public CoverageTree(String projectName, String dataPath, long timestamp, ContextFilter context, boolean groupByPackage,
                        ProgressListener settings) {
        this(projectName, dataPath, timestamp, context, groupByPackage, settings, true);
    }

    public CoverageTree(String projectName, String dataPath, long timestamp, ContextFilter context, boolean groupByPackage,
                        ProgressListener settings, boolean load) {
        this(projectName, dataPath, timestamp, context, groupByPackage, settings, load, null);
    }

    public CoverageTree(String projectName, String dataPath, long timestamp, ContextFilter context, boolean groupByPackage,
                        ProgressListener settings, boolean load, PathList progressListener) {
        this.projectName = projectName;
        this.dataPath = dataPath;
        this.timestamp = timestamp;
        this.context = context;
        this.groupByPackage = groupByPackage;
        this.settings = settings;
        this.progressListener = progressListener;
        if (load) {
            reload();
        }
    }

    /**
     * These constructors load at once. timestamp stays 0, settings stays null and context keeps
     * ContextFilter.UNFILTERED.
     */
    public CoverageTree(CoverageData coverageInfo, boolean groupByPackage) {
        this("Project", coverageInfo, groupByPackage);
    }

    public CoverageTree(String projectName, CoverageData coverageInfo, boolean groupByPackage) {
        this.projectName = projectName;
        this.dataPath = coverageInfo.getName();
        this.groupByPackage = groupByPackage;
        reload();
    }

    public FileCoverage getFileCoverage(File f) throws IOException {
        // The lookup uses the canonical path. The result is null when no model is loaded.
        return coverageData != null ? coverageData.getFile(f.getCanonicalPath()) : null;
    }

    public void setFilter(FilterChain filter) {
        this.coverageFilter = filter;
    }

    public CoverageModel getCoverageData() {
        return coverageData;
    }

    public ContextFilter getContext() {
        return context;
    }

    public void setContext(ContextFilter context) {
        // An equal context keeps the current model. Otherwise the model is dropped so the new
        // context takes effect in a fresh load.
        if (!this.context.equals(context)) {
            this.context = context;
            this.coverageData = null;
            reload();
        }
    }

    public void setDataPath(String dataPath) {
        // Unlike setContext, this and setTimestamp do not reload; the change shows only after the
        // next reload.
        this.dataPath = dataPath;
        this.coverageData = null;
    }

    public void setTimestamp(long ts) {
        this.timestamp = ts;
        this.coverageData = null;
    }

    public void updateSettings(ProgressListener settings) {
        this.settings = settings;
        this.coverageData = null;
        reload();
    }

    public void reload() {
        String name = projectName;
        // An existing model is refreshed in place. Otherwise a new one is built from the current
        // filter, path, timestamp, context and settings.
        try {
            if (coverageData != null) {
                coverageData.reload(progressListener);
            } else {
                coverageData = new CoverageModel(coverageFilter, dataPath, timestamp, context, settings);
                if (progressListener != null) {
                    coverageData.applyFilter(progressListener);
                }
            }
            loaded = true;
        } catch (IOException e) {
            // On failure projectName holds an error text while the tree is built, so the root shows
            // it; the name is put back afterwards.
            loaded = false;
            projectName = "Problem loading Coverage Data";
            log.error("Problem loading Coverage Data, IOException: " + e.getMessage(), e);
        }
        // buildTree runs whether or not loading worked, and nodeFilters are applied to the
        // rebuilt tree.
        buildTree();
        applyFilters();
        projectName = name;
    }

    public boolean isDataAvailable() {
        if (coverageData == null) {
            // With no model yet, only the presence of the data file is checked; otherwise the
            // model reports whether it is stale.
            return CoverageModel.fileExists(dataPath);
        } else {
            return coverageData.isStale();
        }
    }


    /**
     * Places one package summary and returns the tree node that its classes should go under.
     */
    private DefaultMutableTreeNode addToTree(CoverageSummary classOrPackage) {
        NodeWrapper n;
        DefaultMutableTreeNode parentNode;
        DefaultMutableTreeNode culledNode;

        CoverageStats pkgReport = coverageData.getPackageReport(classOrPackage);

        if (groupByPackage) {
            // Walks the dotted package name one segment at a time. For "com.foo" the keys are
            // "com." then "com.foo.", each with a trailing dot. An empty package yields no
            // segments, so rootNode itself is returned.
            parentNode = rootNode;
            StringTokenizer st = new StringTokenizer(classOrPackage.getPackage(), ".");

            boolean nodeFound;
            NodeWrapper modelNode;
            String currPackage = "";
            while (st.hasMoreTokens()) {
                nodeFound = false;
                String token = st.nextToken();

                currPackage = currPackage + token + ".";

                for (int i1 = 0, n1 = parentNode.getChildCount(); i1 < n1; i1++) {
                    culledNode = (DefaultMutableTreeNode) parentNode.getChildAt(i1);
                    modelNode = (NodeWrapper) culledNode.getUserObject();

                    // An existing node for this prefix absorbs the package's summary and report
                    // through plus, so each ancestor sums the packages beneath it.
                    if (!currPackage.equals(modelNode.getKey())) continue;

                    nodeFound = true;
                    modelNode.getCoverageUnit().plus(classOrPackage);
                    modelNode.getExtraStats().plus(pkgReport);

                    // Marked concrete only when this node's own package equals the incoming
                    // package.
                    if ((modelNode.getCoverageUnit()).getPackage().equals(classOrPackage.getPackage())) {
                        (modelNode.getCoverageUnit()).setConcrete(true);
                    }
                    parentNode = culledNode;
                    break;
                }

                if (!nodeFound) {
                    // A new segment node is named by the segment alone and is marked concrete,
                    // even when it is only a prefix of the incoming package.
                    CoverageSummary si = new CoverageSummary(token, classOrPackage);
                    si.setConcrete(true);
                    NodeWrapper moi = new NodeWrapper(currPackage, si, new CoverageStats(pkgReport));

                    n = moi;
                    culledNode = new DefaultMutableTreeNode(n);

                    parentNode.add(culledNode);
                    parentNode = culledNode;
                }
            }

        } else {
            // In flat mode every package gets its own node directly under the root, keyed by its
            // package name without the trailing dot.
            n = new NodeWrapper(classOrPackage.getPackage(), classOrPackage, pkgReport);
            culledNode = new DefaultMutableTreeNode(n);
            rootNode.add(culledNode);
            parentNode = culledNode;
        }
        return parentNode;
    }


    /**
     * Finds a node by key rather than by identity, breadth first from the root, so a path can be
     * found again after the tree is rebuilt with new node objects. Returns null when a node on the
     * way does not hold a NodeWrapper, for example the root built after a failed load.
     */
    public TreePath findTreePath(TreePath path) {
        try {
            DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) path.getPathComponent(path.getPathCount() - 1);
            NodeWrapper mc = (NodeWrapper) dmt.getUserObject();
            for (Enumeration nodes = rootNode.breadthFirstEnumeration(); nodes.hasMoreElements();) {
                dmt = (DefaultMutableTreeNode) nodes.nextElement();
                NodeWrapper searchMC = (NodeWrapper) dmt.getUserObject();
                if (mc.getKey().equals(searchMC.getKey())) {
                    return new TreePath(dmt.getPath());
                }
            }
        } catch (ClassCastException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns the first node, breadth first, whose summary's containing file matches the given
     * file after both are made canonical. Nodes with no containing file are skipped.
     */
    public TreePath findTreePathForFile(final File file) {
        if (file == null) {
            return null;
        }
        try {
            final File cFile = file.getCanonicalFile();

            for (Enumeration nodes = rootNode.breadthFirstEnumeration(); nodes.hasMoreElements();) {
                final DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) nodes.nextElement();
                final NodeWrapper searchMC = (NodeWrapper) dmt.getUserObject();
                final File containingFile = searchMC.getCoverageUnit().getContainingFile();
                if (containingFile != null) {
                    if (containingFile.getCanonicalFile().equals(cFile)) {
                        return new TreePath(dmt.getPath());
                    }
                }
            }
        } catch (IOException e) {
            return null;
        } catch (ClassCastException e) {
            return null;
        }
        return null;
    }

    public void setProgressListener(PathList progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Pairs the key used by findTreePath with a model node. Its toString gives the label a default
     * JTree renderer shows.
     */
    public static class NodeWrapper {
        private final String key;
        private final CoverageElement node;

        public NodeWrapper(String key, CoverageSummary coverageUnit, CoverageStats extraStats) {
            // Class summaries are named by class name and everything else by package name.
            this(key, coverageUnit, extraStats, (coverageUnit.isClass() ? coverageUnit.getName() : coverageUnit.getPackage()));
        }

        public NodeWrapper(String key, CoverageSummary coverageUnit, CoverageStats extraStats, String name) {
            this(key, MetricsNodeFactory.createNode(coverageUnit, extraStats), name);
        }

        public NodeWrapper(String key, CoverageElement node, String nn) {
            this.key = key;
            this.node = node;
            this.node.setName(nn);
        }

        public String getKey() {
            return key;
        }

        public CoverageStats getExtraStats() {
            // Both getters read back through the node's Metrics, so the plus calls in addToTree
            // act on the objects this node reports.
            return node.getMetrics().getBackingExtraStats();
        }

        public CoverageSummary getCoverageUnit() {
            return node.getMetrics().getBackingCoverageUnit();
        }

        public String getName() {
            return node.getName();
        }

        public CoverageElement getModelNode() {
            return node;
        }

        public String toString() {
            return getName() +
                    " (" +
                    CountFormatter.format(getCoverageUnit().getPcElementsCovered())
                    + ")";
        }
    }


    private void buildTree() {
        if (!loaded) {
            // Without data the root holds just the project name as a String and allows no
            // children.
            rootNode = new DefaultMutableTreeNode(projectName, false);
            return;
        }

        NodeWrapper projectMC = new NodeWrapper(projectName, coverageData.getProjectSummary(),
                coverageData.getProjectReport(), projectName);

        rootNode = new DefaultMutableTreeNode(projectMC);

        // Insert all packages into the tree

        final CoverageSummary[] packages = coverageData.getSortedPackages(CoverageModel.alphabeticalOrder);

        Map packageToTreeNode = new HashMap();
        for (int i = 0; i < packages.length; i++) {
            final CoverageSummary classOrPackage = packages[i];
            final DefaultMutableTreeNode currentNode = addToTree(classOrPackage);
            packageToTreeNode.put(classOrPackage, currentNode);
        }

        // Now insert all classes in each package.
        for (int i = 0; i < packages.length; i++) {
            final CoverageSummary classOrPackage = packages[i];
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) packageToTreeNode.get(classOrPackage);

            final CoverageSummary[] classes = coverageData.getSortedPackageClasses(classOrPackage, CoverageModel.alphabeticalOrder);
            for (int ci = 0; ci < classes.length; ci++) {
                final CoverageSummary acui = classes[ci];
                final FileCoverage fc = coverageData.getFileByPath(acui);
                final CoverageStats extraStats = coverageData.getFileReport(fc);
                // Class keys are the containing file and the class name joined by ":", which keeps
                // classes with the same name in different files apart.
                final NodeWrapper n = new NodeWrapper(acui.getContainingFile() + ":" + acui.getName(), acui, extraStats);
                currentNode.add(new DefaultMutableTreeNode(n));
            }
        }
    }

    public DefaultMutableTreeNode getTree(boolean groupByPackage) {
        // Rebuilds when the grouping changes or rootNode was dropped by a filter change; otherwise
        // the cached tree is returned unchanged.
        if (groupByPackage != this.groupByPackage || rootNode == null) {
            this.groupByPackage = groupByPackage;
            buildTree();
            applyFilters();
        }
        return rootNode;
    }

    public static NodeWrapper getNodeWrapper(TreePath tp) {
        if (tp != null) {
            try {
                DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp.getLastPathComponent();
                return (NodeWrapper) tn.getUserObject();
            } catch (ClassCastException e) {
                return null;
            }
        }
        return null;
    }

    public void setSettings(ProgressListener settings) {
        this.settings = settings;
    }

    private LinkedList nodeFilters = new LinkedList();

    /**
     * Adding prepends, so the newest filter is asked first.
     */
    public void addFilter(TreeNodeFilter filter) {
        prependFilter(filter);
    }

    public void prependFilter(TreeNodeFilter filter) {
        nodeFilters.addFirst(filter);
        // Dropping the tree makes the next getTree rebuild it and apply the changed filter list.
        rootNode = null;
    }

    public void appendFilter(TreeNodeFilter filter) {
        nodeFilters.addLast(filter);
        rootNode = null;
    }

    public void removeFilter(TreeNodeFilter filter) {
        nodeFilters.remove(filter);
        rootNode = null;
    }

    private void applyFilters() {
        filterNode(rootNode);
    }

    /**
     * Prunes depth first, children before parent. The next sibling is saved before recursing,
     * because a removed child no longer links to its siblings. The first filter that rejects a
     * node removes it, and its subtree goes with it. Removing the root has no effect, since it has
     * no parent.
     */
    private void filterNode(final DefaultMutableTreeNode node) {
        if (node.getChildCount() > 0) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getFirstChild();
            DefaultMutableTreeNode nextchild;
            while (child != null) {
                nextchild = (DefaultMutableTreeNode) child.getNextSibling();
                filterNode(child);
                child = nextchild;
            }
        }
        for (int i = 0; i < nodeFilters.size(); i++) {
            TreeNodeFilter filter = (TreeNodeFilter) nodeFilters.get(i);
            if (!filter.accept(node)) {
                node.removeFromParent();
                break;
            }
        }

    }

}
