/*
 * Builds the SWT tab folder for a project's coverage properties page and moves values between its
 * widgets and a ProjectSettings object. createControl must run first: it builds the three tabs,
 * which creates every widget field, and then attaches one listener to the radio and check buttons
 * that refreshes enablement. loadSettings copies settings into the widgets and refreshes
 * enablement. saveSettings copies the widgets back, parsing the numeric fields; at the first
 * invalid number it shows an error dialog and returns false. Filter settings go through an
 * InstrumentationPanel created in the Filter tab.
 */
package com.evbevex.clover.eclipse;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class CloverProjectPropertiesControl {
    /**
     * The owning page supplies the shell for error dialogs and the character-width conversion for
     * description labels.
     */
    private final CloverProjectPropertiesPage page;
    private Button automaticButton;
    private Button userSpecifiedButton;
    private Text initstringText;
    private Button relativeToProjectButton;
    private Text includesText;
    private Text excludesText;
    private Button directedButton;
    private Button intervalButton;
    private Button threadedButton;
    private Text flushIntervalText;
    private TabFolder tabFolder;
    private Button forkCompilerButton;
    private Text heapSizeText;
    private Text jdkHomeText;
    /**
     * Created by createFilterTab, then loaded and saved alongside the other fields.
     */
    private InstrumentationPanel instrumentationPanel;


    public CloverProjectPropertiesControl(CloverProjectPropertiesPage page) {
        this.page = page;
    }

    /**
     * The widget fields exist only after createTabFolder returns, which is why listeners are
     * attached after it.
     */
    public Control createControl(Composite composite) {
        tabFolder = createTabFolder(composite);

        // One shared listener: a change to any of these buttons re-derives which text fields are
        // enabled.
        SelectionAdapter listener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                updateEnablement();
            }
        };
        // userSpecifiedButton needs no listener of its own, because selecting it deselects
        // automaticButton and SWT also fires a selection event on the radio being deselected.
        automaticButton.addSelectionListener(listener);
        directedButton.addSelectionListener(listener);
        intervalButton.addSelectionListener(listener);
        threadedButton.addSelectionListener(listener);
        forkCompilerButton.addSelectionListener(listener);

        return tabFolder;
    }

    public void loadSettings(ProjectSettings settings) {
        // Text.setText throws on null, so these settings getters must return non-null strings.
        initstringText.setText(settings.getInitStringUser());
        relativeToProjectButton.setSelection(settings.isInitStringUserRel());

        // Both radios are set explicitly, because a programmatic setSelection does not clear a
        // radio's siblings.
        if (settings.isInitStringAuto()) {
            automaticButton.setSelection(true);
            userSpecifiedButton.setSelection(false);
        } else {
            automaticButton.setSelection(false);
            userSpecifiedButton.setSelection(true);
        }

        includesText.setText(settings.getFilteringInc());
        excludesText.setText(settings.getFilteringExc());

        // flush policy
        flushIntervalText.setText(integerToText(settings.getFlushInterval()));

        // Interval wins over threaded if both flags are set; when neither is set, Directed is
        // selected.
        if (settings.isFlushIsInterval()) {
            intervalButton.setSelection(true);
            threadedButton.setSelection(false);
            directedButton.setSelection(false);
        } else if (settings.isFlushIsThreaded()) {
            intervalButton.setSelection(false);
            threadedButton.setSelection(true);
            directedButton.setSelection(false);
        } else {
            intervalButton.setSelection(false);
            threadedButton.setSelection(false);
            directedButton.setSelection(true);
        }

        forkCompilerButton.setSelection(settings.isBuildFork());
        heapSizeText.setText(integerToText(settings.getBuildHeapSize()));
        jdkHomeText.setText(settings.getJdkHome());

        instrumentationPanel.loadSettings(settings);

        // Needed because a programmatic setSelection sends no selection event, so the enablement
        // listener did not run.
        updateEnablement();
    }

    /**
     * Fields are written in order, and the first invalid number aborts the rest, so earlier values
     * may already be stored when false is returned. For example, a bad heap size leaves the init
     * string, filters, flush mode and interval already set.
     */
    public boolean saveSettings(ProjectSettings settings) {
        try {
            settings.setInitStringAuto(automaticButton.getSelection());
            settings.setInitStringUser(initstringText.getText());
            settings.setInitStringUserRel(relativeToProjectButton.getSelection());

            settings.setFilteringInc(includesText.getText());
            settings.setFilteringExc(excludesText.getText());

            // flush modes: 0 = directed, 1 = interval, 2 = threaded
            if (intervalButton.getSelection()) {
                settings.setFlushMode(1);
            } else if (threadedButton.getSelection()) {
                settings.setFlushMode(2);
            } else {
                settings.setFlushMode(0);
            }
            // An empty field stores null rather than failing validation.
            settings.setFlushInterval(parseInteger(flushIntervalText.getText(), "Flush interval"));

            settings.setBuildFork(forkCompilerButton.getSelection());
            settings.setBuildHeapSize(parseInteger(heapSizeText.getText(), "Heap size"));

            settings.setJdkHome(jdkHomeText.getText());

            instrumentationPanel.saveSettings(settings);
        } catch (ValidationException e) {
            showError(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns null for null or empty input and the Integer for a valid decimal ("256" gives 256).
     * Anything else throws ValidationException naming the field: "12a", " 5" (there is no
     * trimming) or a value outside the int range.
     */
    private Integer parseInteger(String s, String label) throws ValidationException {
        Integer result = null;
        if (s != null && s.length() != 0) {
            try {
                result = new Integer(s);
            } catch (NumberFormatException e) {
                throw new ValidationException(label + " needs to be an integer");
            }
        }
        return result;
    }

    /**
     * Inverse of parseInteger for display: null becomes an empty field.
     */
    private String integerToText(Integer i) {
        return i == null ? "" : i.toString();
    }

    private void updateEnablement() {
        // update the initstring UI
        boolean b1 = !automaticButton.getSelection();
        initstringText.setEnabled(b1);
        relativeToProjectButton.setEnabled(b1);

        // flush policy
        b1 = intervalButton.getSelection() || threadedButton.getSelection();
        flushIntervalText.setEnabled(b1);

        // fork compiler
        b1 = forkCompilerButton.getSelection();
        // jdkHomeText stays enabled whatever the fork setting.
        heapSizeText.setEnabled(b1);
    }

    /**
     * Tabs are created in the order Instrumentation, Compilation, Filter, and each tab builder
     * assigns the widget fields used later.
     */
    private TabFolder createTabFolder(Composite parent) {
        TabFolder tabFolder = new TabFolder(parent, SWT.NONE);

        TabItem t1 = new TabItem(tabFolder, SWT.NONE);
        t1.setText("Instrumentation");
        t1.setControl(createInstrumentationTab(tabFolder));

        final TabItem compileTab = new TabItem(tabFolder, SWT.NONE);
        compileTab.setText("Compilation");
        // Only this tab gets an image, fetched from the plugin registry under the key "compile".
        compileTab.setImage(CloverPlugin.getInstance().getImageRegistry().get("compile"));
        compileTab.setControl(createCompilationTab(tabFolder));

        final TabItem filterTab = new TabItem(tabFolder, SWT.NONE);
        filterTab.setText("Filter");
        filterTab.setControl(createFilterTab(tabFolder));

        return tabFolder;
    }

    private Control createFilterTab(TabFolder folder) {
        Composite composite = new Composite(folder, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));

        // The panel is created only here, so loadSettings and saveSettings depend on this tab
        // having been built.
        instrumentationPanel = new InstrumentationPanel();
        instrumentationPanel.createControl(composite).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));

        return composite;
    }

    private Control createCompilationTab(Composite parent) {
        GridLayout layout = new GridLayout(1, false);

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(layout);

        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);

        Control buildGroup = createBuildGroup(composite);
        buildGroup.setLayoutData(gridData);

        return composite;
    }

    private Control createInstrumentationTab(Composite parent) {
        // Two columns: the init string and flush groups stack in the left column, while the
        // filtering group spans both rows on the right.
        GridLayout layout = new GridLayout(2, false);
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(layout);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);

        Control initstringGroup = createInitstringGroup(composite);
        initstringGroup.setLayoutData(gridData);

        Control filteringGroup = createFilteringGroup(composite);
        // A fresh GridData is made because SWT layout data must not be shared between controls.
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH);
        gridData.verticalSpan = 2;
        filteringGroup.setLayoutData(gridData);

        Control flushGroup = createFlushPolicyGroup(composite);
        flushGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_BOTH));

        return composite;
    }

    private Control createInitstringGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Initstring");
        group.setLayout(new GridLayout(1, true));


        createDescriptionLabel(group, "The Initstring specifies where Clover should store coverage data. Select 'Automatic' to have the Clover plugin manage this location for you.");

        // Radio buttons in the same group are mutually exclusive when the user clicks them.
        automaticButton = new Button(group, SWT.RADIO);
        automaticButton.setText("Automatic");

        userSpecifiedButton = new Button(group, SWT.RADIO);
        userSpecifiedButton.setText("User specified:");

        initstringText = new Text(group, SWT.SINGLE | SWT.BORDER);
        initstringText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        relativeToProjectButton = new Button(group, SWT.CHECK);
        relativeToProjectButton.setText("relative to project dir");

        return group;
    }

    private Control createFlushPolicyGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Flush Policy");
        group.setLayout(new GridLayout(1, true));

        createDescriptionLabel(group,
                "The Flush Policy controls how Clover writes coverage data to disk at runtime.");

        // These three radios share one group, so a user choice clears the other two.
        directedButton = new Button(group, SWT.RADIO);
        directedButton.setText("Directed");

        intervalButton = new Button(group, SWT.RADIO);
        intervalButton.setText("Interval:");

        threadedButton = new Button(group, SWT.RADIO);
        threadedButton.setText("Threaded:");

        createFlushIntervalRow(group);
        return group;
    }

    private Control createBuildGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Build");
        // Two columns: the fork checkbox spans both, and each label then sits beside its text
        // field.
        group.setLayout(new GridLayout(2, false));

        forkCompilerButton = new Button(group, SWT.CHECK);
        forkCompilerButton.setText("Fork compiler into seperate JVM");
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        forkCompilerButton.setLayoutData(gridData);

        new Label(group, SWT.NONE).setText("Heap size of compiler JVM (megabytes)");
        heapSizeText = new Text(group, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        heapSizeText.setLayoutData(gridData);

        new Label(group, SWT.NONE).setText("JDK_HOME (overrides Default JRE setting)");
        jdkHomeText = new Text(group, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        jdkHomeText.setLayoutData(gridData);

        return group;
    }

    private Control createFlushIntervalRow(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        RowLayout layout = new RowLayout(SWT.HORIZONTAL);
        // Removes the row layout's vertical margins around the interval label and field.
        layout.marginTop = 0;
        layout.marginBottom = 0;
        composite.setLayout(layout);

        new Label(composite, SWT.NONE).setText("Flush interval ");
        flushIntervalText = new Text(composite, SWT.SINGLE | SWT.BORDER);
        new Label(composite, SWT.NONE).setText("msecs.");

        return composite;
    }

    private Control createFilteringGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Filtering");
        group.setLayout(new GridLayout(1, true));

        createDescriptionLabel(group,
                "Use Ant patternset notation to control which src files are included for instrumentation by Clover");

        new Label(group, SWT.NONE).setText("Includes:");

        includesText = new Text(group, SWT.SINGLE | SWT.BORDER);
        includesText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        new Label(group, SWT.NONE).setText("Excludes:");

        excludesText = new Text(group, SWT.SINGLE | SWT.BORDER);
        excludesText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return group;
    }

    private Control createDescriptionLabel(Composite parent, String s) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(s);
        GridData gridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
        // A width hint of 45 characters makes the wrapping label break lines at that width instead
        // of widening the dialog.
        gridData.widthHint = page.convertWidthInCharsToPixels(45);
        label.setLayoutData(gridData);
        return label;
    }


    private void showError(String errorMessage) {
        // Opens a modal error dialog on the page's shell.
        MessageDialog.openError(page.getShell(), "Clover property error", errorMessage);
    }

    /**
     * Carries a message for the user; being private, only this class's parsing can throw it.
     */
    private static class ValidationException extends Exception {
        public ValidationException(String s) {
            super(s);
        }
    }
}
