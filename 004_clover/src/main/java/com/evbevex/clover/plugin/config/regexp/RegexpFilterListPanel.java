package com.evbevex.clover.plugin.config.regexp;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows a RegexpFilterList in a list and keeps the list's selection and the filter list's
 * selected filter the same, both ways.
 */
public class RegexpFilterListPanel extends JPanel implements Observer {
    private final DefaultListModel model = new DefaultListModel();
    private final JList list = new JList(model);
    private RegexpFilterList filterList = null;
    /** Set while the list is being filled from the filter list, so no selection is echoed. */
    private boolean updating = false;

    public RegexpFilterListPanel() {
        setLayout(new BorderLayout());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(list), BorderLayout.CENTER);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!updating && filterList != null) {
                    filterList.setSelected((RegexpFilter) list.getSelectedValue());
                }
            }
        });
    }

    public void setFilterList(RegexpFilterList filterList) {
        if (this.filterList != null) {
            this.filterList.deleteObserver(this);
        }
        this.filterList = filterList;
        filterList.addObserver(this);
        update(filterList, null);
    }

    public void setCellRenderer(ListCellRenderer renderer) {
        list.setCellRenderer(renderer);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
    }

    public void update(Observable o, Object arg) {
        updating = true;
        try {
            model.clear();
            for (Iterator it = filterList.getFilters().iterator(); it.hasNext();) {
                RegexpFilter filter = (RegexpFilter) it.next();
                // The filters are observed too, so an edited filter (a new name) shows at once.
                filter.addObserver(this);
                model.addElement(filter);
            }
            RegexpFilter selected = filterList.getSelected();
            if (selected == null) {
                list.clearSelection();
            } else {
                list.setSelectedValue(selected, true);
            }
        } finally {
            updating = false;
        }
        list.repaint();
    }
}
