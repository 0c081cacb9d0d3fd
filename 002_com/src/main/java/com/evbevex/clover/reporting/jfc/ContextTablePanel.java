/*
 * Lets the user choose which registry contexts are excluded, through a four-column table of type,
 * id, filter and a tick box. The nested table model reads the registry's method contexts, then its
 * simple contexts, each group sorted by name. It keeps one Boolean per row, taken from the
 * filter's excludes. Ticks are held only in the model until getContexts calls commitToContext,
 * which writes them back into the filter with setExcluded. The panel's enabled state controls both
 * the JTable and whether the tick column can be edited.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.context.RegistryFilter;

public class ContextTablePanel extends JPanel {
    private JScrollPane scrollPane;
    private JTable table;

    private boolean enabled = true;
    private RegistryFilter contexts;
    private UserContextTableModel tableModel;

    public ContextTablePanel(RegistryFilter contexts) {
        this(contexts, true);
    }

    public ContextTablePanel(RegistryFilter contexts, boolean enabled) {
        this.enabled = enabled;
        this.contexts = contexts;
        tableModel = new UserContextTableModel(contexts, enabled);

        setLayout(new BorderLayout());
        // Shows the cell text as a tooltip for every column but the tick column, where the default
        // tooltip is used; the String cast holds because those columns return Strings.
        table = new JTable(tableModel) {
            public String getToolTipText(MouseEvent event) {
                Point p = event.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);
                // Converts the view index to the model index so the check stays right if the user
                // reorders columns.
                int realColumnIndex = convertColumnIndexToModel(colIndex);
                if (realColumnIndex != UserContextTableModel.ENABLED_COLUMN) {
                    String value = (String) getValueAt(rowIndex, colIndex);
                    return value;
                } else {
                    return super.getToolTipText(event);
                }
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane = new JScrollPane(table);
        // Sizes the scroll viewport to 460 by 150 pixels and gives the filter column a preferred
        // width of 250.
        table.setPreferredScrollableViewportSize(new Dimension(460, 150));
        table.getColumnModel().getColumn(UserContextTableModel.FILTER_COLUMN).setPreferredWidth(250);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Reloads the rows from the new filter, discarding any ticks not yet committed.
     */
    public void setContexts(RegistryFilter contexts) {
        this.contexts = contexts;
        tableModel.reload(contexts);
    }

    /**
     * Commits the ticks into the held filter first, so the returned object carries the user's
     * choices; it is the same instance that was passed in.
     */
    public RegistryFilter getContexts() {
        tableModel.commitToContext();
        return contexts;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // The model flag gates isCellEditable; clearing the selection when disabled leaves no row
        // highlighted.
        tableModel.setEnabled2(enabled);
        table.setEnabled(enabled);
        if (!enabled) {
            table.clearSelection();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    static class UserContextTableModel extends AbstractTableModel {

        /**
         * The column order here must match the index constants below.
         */
        private static String[] columnNames = {"Type", "Id", "Filter", "Enabled"};
        private static final int TYPE_COLUMN = 0;
        private static final int ID_COLUMN = 1;
        private static final int FILTER_COLUMN = 2;
        private static final int ENABLED_COLUMN = 3;
        private RegistryFilter context;
        /**
         * contextEntries and enabledFlags are parallel lists: index i of each describes the same
         * row.
         */
        private List contextEntries;
        private List enabledFlags;
        private boolean enabled = false;

        public UserContextTableModel(RegistryFilter flags, boolean enabled) {
            this.enabled = enabled;
            reload(flags);
        }

        /**
         * Rebuilds both lists from scratch and tells the table that all data changed. Rows are
         * method contexts first, then simple contexts; for example, method names b and a with
         * simple name c give rows a, b, c.
         */
        public void reload(RegistryFilter contexts) {
            this.context = contexts;
            ContextRegistry registry = contexts.getRegistry();

            contextEntries = new ArrayList();
            enabledFlags = new ArrayList();

            List names = new ArrayList(registry.getMethodContextNames());
            Collections.sort(names);

            for (Iterator i = names.iterator(); i.hasNext();) {
                String contextName = (String) i.next();
                contextEntries.add(registry.getMethodContext(contextName));
                // The tick starts as whether the filter already excludes that name.
                enabledFlags.add(new Boolean(contexts.excludes(contextName)));
            }

            names = new ArrayList(registry.getSimpleContextNames());
            Collections.sort(names);

            for (Iterator i = names.iterator(); i.hasNext();) {
                String contextName = (String) i.next();
                contextEntries.add(registry.getSimpleContext(contextName));
                enabledFlags.add(new Boolean(contexts.excludes(contextName)));
            }
            fireTableDataChanged();
        }

        /**
         * Writes every row's tick, by rule name, into the filter last given to reload; unticked
         * rows are set back to not excluded.
         */
        public void commitToContext() {
            for (int i = 0; i < enabledFlags.size(); i++) {
                Boolean b = (Boolean) enabledFlags.get(i);
                ContextRule e = (ContextRule) contextEntries.get(i);
                context.setExcluded(e.getName(), b.booleanValue());
            }
        }

        public boolean isEnabled2() {
            return enabled;
        }

        public void setEnabled2(boolean enabled) {
            this.enabled = enabled;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public int getRowCount() {
            return contextEntries.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return enabled && (columnIndex == ENABLED_COLUMN);
        }

        static Class booleanClass;
        static Class stringClass;

        /**
         * Returning Boolean for the tick column makes JTable use its check box renderer and
         * editor, while the other columns render as text. Each Class is looked up once and cached
         * in the static fields.
         */
        public Class getColumnClass(int col) {
            if (col == ENABLED_COLUMN) {
                if (booleanClass == null) {
                    booleanClass = classForName("java.lang.Boolean");
                }
                return booleanClass;
            } else {
                if (stringClass == null) {
                    stringClass = classForName("java.lang.String");
                }
                return stringClass;
            }
        }

        public void setValueAt(Object value, int row, int col) {
            if (col == ENABLED_COLUMN) {
                // Only the tick column stores edits, since the other columns are read-only views
                // of the rule; an update event is still fired for any column.
                enabledFlags.set(row, (Boolean) value);
            }
            fireTableCellUpdated(row, col);
        }

        public Object getValueAt(int row, int col) {
            ContextRule ce = (ContextRule) contextEntries.get(row);
            switch (col) {
                case TYPE_COLUMN:
                    // Type 0 shows as Method and any other type as Stmt.
                    return ce.getType() == 0 ? "Method" : "Stmt";
                case ID_COLUMN:
                    return ce.getName();
                case FILTER_COLUMN:
                    return "Regexp: " + ce.getRegexp();
                case ENABLED_COLUMN:
                    return (Boolean) enabledFlags.get(row);
            }
            return null;
        }
    }

    /**
     * Turns a ClassNotFoundException into NoClassDefFoundError, an unchecked error, so callers
     * need no throws clause.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
