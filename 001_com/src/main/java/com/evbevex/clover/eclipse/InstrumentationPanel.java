/*
 * The panel edits its own list of rule copies, filled by loadSettings and handed back by
 * saveSettings, so nothing in ProjectSettings changes until save. The rules list and the table
 * rows share indices: refreshTable rebuilds every row from the list in order, so the table's
 * selection index picks the same rule in the list. createControl must run before loadSettings or
 * saveSettings, since both use the widgets it builds. Adding and editing go through RuleDialog,
 * which writes into the rule it is given only when OK passes validation.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.eclipse.widgets.ContextCheckboxPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The "Filter" tab of the project properties: the block contexts to ignore, and the regexp
 * context rules with add, edit and remove. Rules are checked as they are edited, so saving never
 * fails. An edited rule is marked changed; the builder skips it until the next full build.
 */
public class InstrumentationPanel {
    /**
     * typeName indexes this array with the rule's type value itself, while the dialog maps combo
     * position 1 to TYPE_SIMPLE and any other position to TYPE_METHOD.
     */
    private static final String[] TYPE_NAMES = new String[]{"method", "statement"}; // ContextRule.TYPE_METHOD, TYPE_SIMPLE

    private ContextCheckboxPanel blockContextWidget;
    private Table rulesTable;
    private Button editButton;
    private Button removeButton;
    /**
     * Row i of rulesTable always shows rules.get(i), because refreshTable rebuilds the table after
     * each change to this list.
     */
    private final List rules = new ArrayList(); // ContextRule copies, saved by saveSettings

    public Control createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        blockContextWidget = new ContextCheckboxPanel(new BlockContextFilter(65535));
        Control blockControl = blockContextWidget.createControl(composite, "Select the block contexts to ignore in coverage calculations");
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        blockControl.setLayoutData(gd);

        Label label = new Label(composite, SWT.LEFT);
        label.setText("Regexp contexts (changes apply after a full build):");
        gd = new GridData();
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);

        rulesTable = new Table(composite, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
        rulesTable.setHeaderVisible(true);
        String[] headers = new String[]{"Name", "Type", "Regexp"};
        for (int i = 0; i < headers.length; i++) {
            TableColumn column = new TableColumn(rulesTable, SWT.LEFT);
            column.setText(headers[i]);
            column.setWidth(i == 2 ? 200 : 100);
        }
        rulesTable.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite buttons = new Composite(composite, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        Button addButton = createButton(buttons, "Add...");
        editButton = createButton(buttons, "Edit...");
        removeButton = createButton(buttons, "Remove");

        addButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // A new rule starts as a method rule with empty name and regexp; it joins the list
                // only when the dialog closes with OK, which it allows only once the rule
                // validates.
                ContextRule rule = new ContextRule(ContextRule.TYPE_METHOD, "", "");
                if (new RuleDialog(rulesTable.getShell(), rule).open() == Dialog.OK) {
                    rules.add(rule);
                    refreshTable();
                }
            }
        });
        editButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int index = rulesTable.getSelectionIndex();
                if (index < 0) {
                    return;
                }
                // The selection index is used directly as a list index, which holds because the
                // table rows mirror the list.
                ContextRule old = (ContextRule) rules.get(index);
                // The dialog edits a copy, so Cancel or an unchanged result leaves the old rule,
                // with its index and changed flag, in the list.
                ContextRule rule = new ContextRule(old);
                // When the edited copy is equivalent to the old rule and has the same type, it is
                // dropped and the old rule stays as it was.
                if (new RuleDialog(rulesTable.getShell(), rule).open() == Dialog.OK
                        && !(rule.isEquivalent(old) && rule.getType() == old.getType())) {
                    // A fresh index is given on the next full build.
                    rule.setIndex(-1);
                    rule.setChanged(true);
                    rules.set(index, rule);
                    refreshTable();
                }
            }
        });
        removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int index = rulesTable.getSelectionIndex();
                if (index >= 0) {
                    // After this removal, refreshTable clears the table, so no row stays selected
                    // and Edit and Remove are disabled again.
                    rules.remove(index);
                    refreshTable();
                }
            }
        });
        rulesTable.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateButtons();
            }
        });
        // No row is selected yet, so Edit and Remove start disabled.
        updateButtons();
        return composite;
    }

    private static Button createButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return button;
    }

    public void loadSettings(ProjectSettings settings) {
        blockContextWidget.updateFromContext(settings.getBlockFilters());
        // Clearing first means calling loadSettings twice does not duplicate rules.
        rules.clear();
        // Each rule is copied, so edits in the panel never touch the rule objects held by the
        // settings.
        for (Iterator it = settings.getRegexpFilters().iterator(); it.hasNext();) {
            rules.add(new ContextRule((ContextRule) it.next()));
        }
        refreshTable();
    }

    public void saveSettings(ProjectSettings settings) {
        settings.setBlockFilters((BlockContextFilter) blockContextWidget.commitContext());
        // A new list is passed, and later panel actions replace rules with new objects rather than
        // changing them, so a saved list is not altered by edits made after the save.
        settings.setRegexpFilters(new ArrayList(rules));
    }

    private void refreshTable() {
        rulesTable.removeAll();
        for (Iterator it = rules.iterator(); it.hasNext();) {
            ContextRule rule = (ContextRule) it.next();
            TableItem item = new TableItem(rulesTable, SWT.NONE);
            item.setText(new String[]{rule.getName(), typeName(rule.getType()), rule.getRegexp()});
        }
        // removeAll leaves no row selected, so this call turns Edit and Remove off until the user
        // selects a row.
        updateButtons();
    }

    private void updateButtons() {
        boolean selected = rulesTable.getSelectionIndex() >= 0;
        editButton.setEnabled(selected);
        removeButton.setEnabled(selected);
    }

    private static String typeName(int type) {
        // A type outside the array shows as a blank cell instead of throwing.
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "";
    }

    /**
     * Edits one rule in place. OK is refused while ContextRule.isValid gives an error.
     */
    private static class RuleDialog extends Dialog {
        private final ContextRule rule;
        private Text nameText;
        private Combo typeCombo;
        private Text regexpText;
        private Label errorLabel;

        RuleDialog(Shell shell, ContextRule rule) {
            super(shell);
            this.rule = rule;
        }

        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("Regexp context");
        }

        protected Control createDialogArea(Composite parent) {
            Composite composite = (Composite) super.createDialogArea(parent);
            composite.setLayout(new GridLayout(2, false));

            new Label(composite, SWT.LEFT).setText("Name:");
            nameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
            // A null name or regexp is shown as an empty field.
            nameText.setText(rule.getName() == null ? "" : rule.getName());
            nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            new Label(composite, SWT.LEFT).setText("Type:");
            typeCombo = new Combo(composite, SWT.READ_ONLY);
            typeCombo.setItems(TYPE_NAMES);
            // Any type other than TYPE_SIMPLE is shown as "method", so saving from the dialog
            // turns it into TYPE_METHOD.
            typeCombo.select(rule.getType() == ContextRule.TYPE_SIMPLE ? 1 : 0);

            new Label(composite, SWT.LEFT).setText("Regexp:");
            regexpText = new Text(composite, SWT.SINGLE | SWT.BORDER);
            regexpText.setText(rule.getRegexp() == null ? "" : rule.getRegexp());
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.widthHint = 300;
            regexpText.setLayoutData(gd);

            errorLabel = new Label(composite, SWT.LEFT);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 2;
            errorLabel.setLayoutData(gd);
            return composite;
        }

        protected void okPressed() {
            // The candidate is built from the fields alone, with the name trimmed but the regexp
            // kept as typed, so the rule itself is untouched until it validates.
            ContextRule candidate = new ContextRule(typeCombo.getSelectionIndex() == 1 ? ContextRule.TYPE_SIMPLE : ContextRule.TYPE_METHOD,
                    nameText.getText().trim(), regexpText.getText());
            String error = candidate.isValid();
            // On an error the message is shown and the dialog stays open; closing with Cancel then
            // leaves the rule unchanged.
            if (error != null) {
                errorLabel.setText(error);
                return;
            }
            // Only after validation are the three values copied into the rule the caller passed
            // in, which is how the add and edit handlers see the result.
            rule.setType(candidate.getType());
            rule.setName(candidate.getName());
            rule.setRegexp(candidate.getRegexp());
            super.okPressed();
        }
    }
}
