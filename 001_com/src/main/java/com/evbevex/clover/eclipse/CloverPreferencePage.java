/*
 * Builds a preference page with three groups whose controls mirror the stored CloverPreferences
 * values. createContents creates the widgets, fills them from the store and keeps the frequency
 * combo enabled only while auto refresh is checked. performOk validates the span text, writes
 * every control back, saves, and asks the plugin to reload so the refresh schedule and logging
 * change at once. performDefaults writes the defaults into the store and shows the default values.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.cfg.Interval;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CloverPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * These parallel arrays are indexed by combo position; they must keep the same length and
     * ascending order, which showViewerSettings relies on.
     */
    private static final String[] refreshLabels = {"5s", "10s", "20s"};
    private static final int[] refreshSeconds = {5, 10, 20};

    private Button deleteYesButton;
    private Button deleteNoButton;
    private Button promptButton;
    private Text spanText;
    private Button autoRefreshButton;
    private Combo refreshCombo;
    private Button debugButton;

    protected Control createContents(Composite parent) {
        final GridLayout fillHorizontal = new GridLayout(1, true);
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(fillHorizontal);

        final Control deleteGroup = createDeleteGroup(panel);
        deleteGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        final Control viewerGroup = createViewerGroup(panel);
        viewerGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        final Control miscGroup = createMiscGroup(panel);
        miscGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        // Must come after the groups are built, because it sets those widgets.
        loadFromPreferences();

        final SelectionAdapter listener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateRefreshEnabled();
            }
        };

        // Syncs the combo's enabled state with the loaded checkbox before any user clicks.
        updateRefreshEnabled();
        autoRefreshButton.addSelectionListener(listener);

        return panel;
    }

    private void updateRefreshEnabled() {
        final boolean checked = autoRefreshButton.getSelection();
        refreshCombo.setEnabled(checked);
    }

    private Control createViewerGroup(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Viewer");
        final GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);

        autoRefreshButton = new Button(composite, SWT.CHECK);
        autoRefreshButton.setText("Automatically refresh coverage data");
        final GridData spanGrid = new GridData();
        spanGrid.horizontalSpan = 2;
        autoRefreshButton.setLayoutData(spanGrid);

        new Label(composite, SWT.NONE).setText("Refresh frequency:");
        // Read-only, so the selection index always points into refreshSeconds once
        // showViewerSettings has selected an item.
        refreshCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        refreshCombo.setItems(refreshLabels);

        new Label(composite, SWT.NONE).setText("Span:");
        spanText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        GridData spanTextData = new GridData();
        spanTextData.horizontalAlignment = GridData.FILL;
        spanTextData.grabExcessHorizontalSpace = true;
        spanText.setLayoutData(spanTextData);

        Label desc = new Label(composite, SWT.NONE);
        // A blank span is stored as a null interval, which this label presents as 0 seconds.
        desc.setText("Specifies how far back data should be loaded,\n" +
            "since last compile. (e.g. '30 s', '3 days', '2 mo',\n" +
            "'1 year', or just blank for 0 seconds)");
        GridData descGrid = new GridData();
        descGrid.horizontalSpan = 2;
        desc.setLayoutData(descGrid);

        return composite;
    }

    private Control createDeleteGroup(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Delete existing coverage data each rebuild?");
        composite.setLayout(new GridLayout(1, true));

        deleteYesButton = new Button(composite, SWT.RADIO);
        deleteYesButton.setText("Yes");

        deleteNoButton = new Button(composite, SWT.RADIO);
        deleteNoButton.setText("No");

        promptButton = new Button(composite, SWT.CHECK);
        promptButton.setText("Prompt each rebuild");

        return composite;
    }

    private Control createMiscGroup(Composite parent) {
        Group composite = new Group(parent, SWT.NONE);
        composite.setText("Misc");
        composite.setLayout(new GridLayout(1, true));

        debugButton = new Button(composite, SWT.CHECK);
        debugButton.setText("Enable Clover Plugin debug output");

        return composite;
    }

    protected void performDefaults() {
        // Writes the defaults into the store first, then shows the default getters' values in the
        // controls.
        initializeDefaults(getPreferenceStore());
        super.performDefaults();
        resetControlsToPreferences();
        updateRefreshEnabled();
    }

    public boolean performOk() {
        boolean ok = validateAndSave();
        // The store is saved and the plugin reloaded only when validation passes; returning false
        // keeps the page open.
        if (ok) {
            CloverPlugin.getInstance().savePluginPreferences();
            CloverPlugin.getInstance().reloadPreferences();
        }
        return ok;
    }

    private boolean validateAndSave() {

        final Interval interval;
        final String span = spanText.getText();
        // A null or blank span becomes a null Interval rather than a parse error.
        if (span == null || span.trim().length() == 0) {
            interval = null;
        } else {
            try {
                // Text that Interval rejects with NumberFormatException shows an error; other
                // exceptions propagate.
                interval = new Interval(span);
            } catch (NumberFormatException worstNews) {
                showError("The span you entered is not a valid span: " + worstNews.getMessage());
                return false;
            }
        }

        // Nothing is written until the span has parsed, so an invalid span leaves the store
        // unchanged.
        CloverPreferences prefs = new CloverPreferences(doGetPreferenceStore());
        prefs.setDeleteOnBuild(deleteYesButton.getSelection());
        prefs.setPromptOnBuild(promptButton.getSelection());
        prefs.setBrowserSpan(interval);
        prefs.setAutoRefresh(autoRefreshButton.getSelection());
        // The combo index is mapped back to seconds, e.g. index 1 stores 10.
        prefs.setAutoRefreshFreq(refreshSeconds[refreshCombo.getSelectionIndex()]);
        // The value "debug" or the empty string matches the exact check in
        // CloverPlugin.configureLogging.
        prefs.setDebug(debugButton.getSelection() ? "debug" : "");
        return true;
    }

    private void resetControlsToPreferences() {
        // Reads the default getters, not the current values.
        CloverPreferences prefs = new CloverPreferences(doGetPreferenceStore());
        showDeleteSettings(prefs.getDefaultDeleteOnBuild(),
            prefs.getDefaultPromptOnBuild());
        showViewerSettings(prefs.getDefaultBrowserSpan(),
            prefs.getDefaultAutoRefresh(),
            prefs.getDefaultAutoRefreshFreq());
        debugButton.setSelection("debug".equals(prefs.getDefaultDebug()));
    }

    private void loadFromPreferences() {
        final CloverPreferences prefs = new CloverPreferences(doGetPreferenceStore());
        showDeleteSettings(prefs.getDeleteOnBuild(),
            prefs.getPromptOnBuild());
        showViewerSettings(prefs.getBrowserSpan(),
            prefs.getAutoRefresh(),
            prefs.getAutoRefreshFreq());
        debugButton.setSelection("debug".equals(prefs.getDebug()));
    }

    private void showViewerSettings(Interval interval, boolean autoRefresh, int freq) {
        if (interval == null) {
            spanText.setText("");
        } else {
            spanText.setText(interval.toString());
        }
        autoRefreshButton.setSelection(autoRefresh);
        // pick the largest listed frequency not above the stored one
        int sel = 0;
        for (int i = 0; i < refreshSeconds.length; i++) {
            if (freq >= refreshSeconds[i]) {
                sel = i;
            }
        }
        refreshCombo.select(sel);
    }

    private void showDeleteSettings(boolean deleteOnBuild, boolean promptOnBuild) {
        deleteYesButton.setSelection(deleteOnBuild);
        // Both radios are set explicitly, because setting one SWT radio in code does not deselect
        // its sibling.
        deleteNoButton.setSelection(!deleteOnBuild);
        promptButton.setSelection(promptOnBuild);
    }

    public void init(IWorkbench workbench) {
        // noop
    }

    protected IPreferenceStore doGetPreferenceStore() {
        // The page edits the plugin's own preference store.
        return CloverPlugin.getInstance().getPreferenceStore();
    }

    protected void initializeDefaults(IPreferenceStore store) {
        final CloverPreferences prefs = new CloverPreferences(store);
        prefs.initDefaults();
    }

    private void showError(String message) {
        MessageDialog.openError(getShell(), "Clover property error", message);
    }
}
