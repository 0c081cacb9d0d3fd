/*
 * Preference page with three groups: whether to delete coverage data on rebuild, viewer refresh
 * settings, and debug output. The page fills its widgets from BuildPreferences. On OK it validates
 * the span text, writes every value back, and has the plugin save and reload preferences so the
 * refresh timer and logging take effect at once. The frequency combo is enabled only while
 * auto-refresh is checked. Frequencies map between combo labels and seconds through the parallel
 * DELAY_LABELS and DELAY_VALUES arrays. Restore Defaults resets the store and reloads the widgets.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.cfg.Interval;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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

/**
 * Preference page of the Clover plugin.
 */
public class CloverPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    /**
     * Combo item i shows DELAY_LABELS[i] and saves DELAY_VALUES[i], so both arrays must keep the
     * same length and order. The values must also stay ascending for the rounding in
     * setViewerValues.
     */
    private static final String[] DELAY_LABELS = {"5s", "10s", "20s"};
    private static final int[] DELAY_VALUES = {5, 10, 20};

    private Button deleteYesButton;
    private Button deleteNoButton;
    private Button promptButton;

    private Text spanText;
    private Button autoRefreshButton;
    private Combo frequencyCombo;

    private Button debugButton;

    /**
     * Widgets must exist before initializeValues fills them. The frequency state is then set from
     * the loaded checkbox value, and only after that is the listener attached for user clicks.
     */
    protected Control createContents(Composite parent) {
        GridLayout layout = new GridLayout(1, true);
        Composite page = new Composite(parent, SWT.NONE);
        page.setLayout(layout);

        Control c1 = createDeleteGroup(page);
        c1.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        Control c2 = createViewerGroup(page);
        c2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        Control c3 = createMiscGroup(page);
        c3.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

        initializeValues();

        SelectionListener frequencyCheckListener = new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent oE) {
                refreshFrequencyState(CloverPreferencePage.this);
	        }
        };

        updateFrequencyState();

        autoRefreshButton.addSelectionListener(frequencyCheckListener);
        return page;
    }

    private void updateFrequencyState() {
        boolean selected = autoRefreshButton.getSelection();
        frequencyCombo.setEnabled(selected);
    }

    private Control createViewerGroup(Composite page) {
        Group group = new Group(page,SWT.NONE);
        group.setText("Viewer");
        group.setLayout(new GridLayout(2, false));

        autoRefreshButton = new Button(group, SWT.CHECK);
        autoRefreshButton.setText("Automatically refresh coverage data");
        GridData d = new GridData();
        d.horizontalSpan = 2;
        autoRefreshButton.setLayoutData(d);

        Label l1 = new Label(group,SWT.NONE);
        l1.setText("Refresh frequency:");

        // Read-only, so the user can pick only the listed labels and the selection index always
        // addresses DELAY_VALUES.
        frequencyCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
        frequencyCombo.setItems(DELAY_LABELS);

        Label l = new Label(group,SWT.NONE);
        l.setText("Span:");
        spanText = new Text(group, SWT.SINGLE | SWT.BORDER);
        GridData d1 = new GridData();
        d1.horizontalAlignment = SWT.FILL;
        d1.grabExcessHorizontalSpace = true;
        spanText.setLayoutData(d1);

        l = new Label(group,SWT.NONE);
        // Describes the Interval syntax that validateAndSave parses; a blank field means no span.
        l.setText("Specifies how far back data should be loaded,\nsince last compile. "+
                  "(e.g. '30 s', '3 days', '2 mo',\n'1 year', or just blank for 0 seconds)");
        GridData d2 = new GridData();
        d2.horizontalSpan = 2;
        l.setLayoutData(d2);


        return group;
    }

    private Control createDeleteGroup(Composite page) {
        Group group = new Group(page,SWT.NONE);
        group.setText("Delete existing coverage data each rebuild?");
        group.setLayout(new GridLayout(1, true));

        // Yes and No are a radio pair; only the Yes state is saved, and No is always set as its
        // complement.
        deleteYesButton = new Button(group, SWT.RADIO);
        deleteYesButton.setText("Yes");

        deleteNoButton = new Button(group, SWT.RADIO);
        deleteNoButton.setText("No");

        promptButton = new Button(group, SWT.CHECK);
        promptButton.setText("Prompt each rebuild");
        return group;
    }

    private Control createMiscGroup(Composite page) {
        Group group = new Group(page,SWT.NONE);
        group.setText("Misc");
        group.setLayout(new GridLayout(1, true));

        debugButton = new Button(group, SWT.CHECK);
        debugButton.setText("Enable Clover Plugin debug output");


        return group;
    }

    /**
     * The store is reset to defaults first, so loadDisplayValues then shows those defaults in the
     * widgets.
     */
    protected void performDefaults() {
        resetStore(getPreferenceStore());
        super.performDefaults();

        loadDisplayValues();
        updateFrequencyState();
    }

    /**
     * Preferences are saved and reloaded only when validation passed. Returning false tells the
     * preference dialog not to accept the OK.
     */
    public boolean performOk() {
        boolean success = validateAndSave();
        if (success) {
            CloverPlugin.getDefault().savePluginPreferences();
            CloverPlugin.getDefault().reloadPreferences();
        }
        return success;
    }

    /**
     * The span is parsed before anything is written. An invalid span shows an error and leaves the
     * store untouched, while a blank span is stored as null.
     */
    private boolean validateAndSave() {
        Interval span;
        String spanString = spanText.getText();
        if (spanString == null || spanString.trim().length() == 0) {
            span = null;
        } else {
            try {
                span = new Interval(spanString);
            } catch (NumberFormatException e) {
                showSpanError("The span you entered is not a valid span: " + e.getMessage());
                return false;
            }
        }

        BuildPreferences props = new BuildPreferences(doGetPreferenceStore());

        props.setDeleteExisting(deleteYesButton.getSelection());
        props.setPromptEachRebuild(promptButton.getSelection());
        props.setSpan(span);
        props.setAutoRefreshSelected(autoRefreshButton.getSelection());
        // Safe because setViewerValues always selects an item, so the index is never -1.
        props.setFrequency(DELAY_VALUES[frequencyCombo.getSelectionIndex()]);
        // Stores "debug" or an empty string, the two values configureLogging tells apart.
        props.setLogLevel(debugButton.getSelection() ? "debug" : "");
        return true;
    }

    private void loadDisplayValues() {
        BuildPreferences props = new BuildPreferences(doGetPreferenceStore());
        setDeleteValues(props.isDeleteExistingSaved(), props.isPromptEachRebuildSaved());
        setViewerValues(props.getSpan(), props.isAutoRefreshValue(), props.getFrequency());
        debugButton.setSelection("debug".equals(props.getLogLevel()));
    }

    private void initializeValues() {
        BuildPreferences props = new BuildPreferences(doGetPreferenceStore());
        setDeleteValues(props.isDeleteExisting(), props.isPromptEachRebuild());
        setViewerValues(props.getSpanSaved(), props.isAutoRefreshSaved(), props.getFrequencySaved());
        debugButton.setSelection("debug".equals(props.getLogLevel()));
    }

    /**
     * Picks the largest listed delay that does not exceed the stored frequency. For example, 15
     * passes 5 and 10 but not 20, so it selects index 1, "10s". 3 passes none and stays at index
     * 0, "5s". 25 selects "20s".
     */
    private void setViewerValues(Interval span, boolean isAutoRefresh, int frequencyInSecs) {
        if (span == null) {
            spanText.setText("");
        } else {
            spanText.setText(span.toString());
        }
        autoRefreshButton.setSelection(isAutoRefresh);

        int selectedIndex = 0;
        for (int i = 0; i < DELAY_VALUES.length; i++) {
            if (frequencyInSecs >= DELAY_VALUES[i]) {
                selectedIndex = i;
            }
        }
        frequencyCombo.select(selectedIndex);
    }

    /**
     * Keeps the radio pair complementary, so exactly one of Yes and No is selected.
     */
    private void setDeleteValues(boolean deleteExisting, boolean promptEachRebuild) {
        deleteYesButton.setSelection(deleteExisting);
        deleteNoButton.setSelection(!deleteExisting);
        promptButton.setSelection(promptEachRebuild);
    }

    /**
     * Nothing to set up; the page reads its store through doGetPreferenceStore.
     */
    public void init(IWorkbench workbench) {

    }

    /**
     * Makes this page read and write the plugin's own preference store.
     */
    protected IPreferenceStore doGetPreferenceStore() {
        return CloverPlugin.getDefault().getPreferenceStore();
    }

    /**
     * Rewrites the default values through BuildPreferences; Restore Defaults calls it before
     * reloading the widgets.
     */
    protected void resetStore(IPreferenceStore store) {
        BuildPreferences props = new BuildPreferences(store);
        props.setDefaults();
    }


    private void showSpanError(String message) {
        MessageDialog.openError(getShell(), "Clover property error", message);
    }

    /**
     * Static entry point used by the checkbox listener to refresh the combo's enabled state.
     */
    static void refreshFrequencyState(CloverPreferencePage cloverPreferencePage) {
        cloverPreferencePage.updateFrequencyState();
    }

}
