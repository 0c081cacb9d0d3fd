/*
 * Swing panel listing every registered context in a table, with a per-row flag read from a
 * ContextSetFilter's excludes test. Rows are rebuilt from the filter's ContextRegistry whenever
 * the model's setContext runs. Checkbox edits stay in the model and reach the filter only when
 * getContext calls applyValues. setEnabled switches both the table's editing and its interaction
 * together.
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
import com.evbevex.clover.context.ContextSetFilter;

public class UserContextPanel extends JPanel {
    private JScrollPane scrollPane;
    private JTable table;
    private UserContextTableModel tableModel;
    private ContextSetFilter context;
    /**
     * Backs isEnabled and setEnabled here, which also drive whether the table model accepts edits.
     */
    private boolean enabled = true;

    public UserContextPanel(ContextSetFilter contextFilter) {
        this(contextFilter, true);
    }

    public UserContextPanel(ContextSetFilter contextFilter, boolean enabled) {
        this.enabled = enabled;
        context = contextFilter;
        tableModel = new UserContextTableModel(contextFilter, enabled);

        setLayout(new BorderLayout());
        table = new JTable(tableModel) {
            public String getToolTipText(MouseEvent event) {
                Point p = event.getPoint();
                int row = this.rowAtPoint(p);
                int col = this.columnAtPoint(p);

                // The user may reorder columns, so the view column is mapped to a model index
                // before it is compared with COLUMN_ENABLED.
                int colIdx = this.convertColumnIndexToModel(col);
                // the enabled column holds Booleans, so it gets the default tooltip
                if (colIdx != UserContextTableModel.COLUMN_ENABLED) {
                    return (String)getValueAt(row, col);
                }
                return super.getToolTipText(event);
            }
        };
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane = new JScrollPane(table);
        // The filter column is given extra width because it holds regular expressions.
        table.setPreferredScrollableViewportSize(new Dimension(460, 150));
        table.getColumnModel().getColumn(UserContextTableModel.COLUMN_FILTER).setPreferredWidth(250);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * entries and values are parallel lists: index i in both refers to the same context row.
     */
    static class UserContextTableModel extends AbstractTableModel {
        private ContextSetFilter context;
        /**
         * Each flag holds the filter's excludes result for that row's name, so a true flag means
         * the context is excluded.
         */
        private List<Boolean> values;
        private List<ContextRule> entries;

        /**
         * These indices must match the order of columnNames.
         */
        private static final int COLUMN_TYPE = 0;
        private static final int COLUMN_ID = 1;
        private static final int COLUMN_FILTER = 2;
        private static final int COLUMN_ENABLED = 3;
        private static String[] columnNames = new String[]{"Type", "Id", "Filter", "Enabled"};

        private boolean editable = false;

        public UserContextTableModel(ContextSetFilter contextFilter, boolean editable) {
            super();
            this.editable = editable;
            setContext(contextFilter);
        }

        /**
         * Rebuilds both lists, with method contexts first and simple contexts after, each sorted
         * by name; method names b, a and simple name z give rows a, b, z. fireTableDataChanged
         * lets the JTable pick up the new row count.
         */
        public void setContext(ContextSetFilter contextFilter) {
            this.context = contextFilter;
            ContextRegistry reg = contextFilter.getDatabase();
            entries = new ArrayList<ContextRule>();
            values = new ArrayList<Boolean>();

            List<String> names = new ArrayList<String>(reg.getMethodContextNames());
            Collections.sort(names);
            for (Iterator iter = names.iterator(); iter.hasNext();) {
                String name = (String)iter.next();
                entries.add(reg.getMethodContext(name));
                values.add(new Boolean(contextFilter.excludes(name)));
            }

            List<String> names2 = new ArrayList<String>(reg.getSimpleContextNames());
            Collections.sort(names2);
            for (Iterator iter = names2.iterator(); iter.hasNext();) {
                String name = (String)iter.next();
                entries.add(reg.getSimpleContext(name));
                values.add(new Boolean(contextFilter.excludes(name)));
            }

            fireTableDataChanged();
        }

        /**
         * Writes every row's flag back by name in list order, whether or not it was edited; until
         * this runs, edits live only in values.
         */
        public void applyValues() {
            for (int i = 0; i < values.size(); i++) {
                Boolean val = (Boolean) values.get(i);
                ContextRule entry = (ContextRule)entries.get(i);
                context.setExcluded(entry.getName(), val.booleanValue());
            }
        }

        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public int getRowCount() {
            return entries.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Only the flag column is editable, and only while the model is editable.
         */
        public boolean isCellEditable(int row, int col) {
            return editable && col == COLUMN_ENABLED;
        }

        /**
         * Lazily cached Class objects; reporting Boolean for the flag column makes JTable render
         * and edit it as a checkbox.
         */
        static Class booleanClass;
        static Class stringClass;

        public Class getColumnClass(int col) {
            if (col == COLUMN_ENABLED) {
                return booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass;
            } else {
                return stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass;
            }
        }

        /**
         * Only the flag column stores anything, but a cell-updated event is fired for any column.
         */
        public void setValueAt(Object value, int row, int col) {
            if (col == COLUMN_ENABLED) {
                values.set(row, (Boolean)value);
            }
            fireTableCellUpdated(row, col);
        }

        public Object getValueAt(int row, int col) {
            ContextRule entry = (ContextRule)entries.get(row);
            switch (col) {
                case COLUMN_TYPE:
                    // Type 0 is shown as Method and any other type as Stmt.
                    return entry.getType() == 0 ? "Method" : "Stmt";
                case COLUMN_ID:
                    return entry.getName();
                case COLUMN_FILTER:
                    return "Regexp: " + entry.getRegexp();
                case COLUMN_ENABLED:
                    return (Boolean)values.get(row);
             }
            // Column indices outside 0..3 yield null.
            return null;
        }

        /**
         * Turns the checked ClassNotFoundException into an unchecked error, so getColumnClass need
         * not declare it.
         */
        static Class loadClass(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError(cnfe.getMessage());
            }
        }
    }


    /**
     * Replaces the filter and rebuilds all rows, so edits not yet applied to the old filter are
     * discarded.
     */
    public void setContext(ContextSetFilter context) {
        this.context = context;
        tableModel.setContext(context);
    }

    /**
     * Pending checkbox edits are applied before returning, so each call changes the filter it
     * returns.
     */
    public ContextSetFilter getContext() {
        tableModel.applyValues();
        return context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        tableModel.setEditable(enabled);
        table.setEnabled(enabled);
        // Disabling also clears any selected row.
        if (!enabled) {
            table.clearSelection();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
