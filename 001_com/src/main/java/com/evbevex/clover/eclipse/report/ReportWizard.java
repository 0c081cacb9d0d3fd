/*
 * Drives report generation. The pages are added in the order format, HTML, PDF, XML, filter, and
 * on finish the page for the chosen format supplies the output location, title and options.
 * performFinish asks before overwriting existing output, builds a CoverageReporter for that
 * format, creates the parent folder and runs the generator, showing the result or error in a
 * dialog. The coverage model and filter context set by callers are read by the pages through
 * hasValidInput and the getters below, and they decide which filter the report applies.
 */
package com.evbevex.clover.eclipse.report;

import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.CompositeContextFilter;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.context.ContextState;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.ProjectInfo;
import com.evbevex.clover.reporters.CoverageReporter;
import com.evbevex.clover.reporters.Report;
import com.evbevex.clover.reporters.ReportFormat;
import com.evbevex.clover.reporters.ReportGenerator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

/**
 * The wizard to generate the Clover reports.
 */
public class ReportWizard extends Wizard {

    FormatPage formatPage = null;
    HtmlReportConfigPage htmlPage = null;
    PdfConfigPage pdfPage = null;
    XmlOptionsPage xmlPage = null;
    FilterPage filterPage = null;

    ProjectInfo project = null;
    IWorkbench workbench = null;

    BlockContextFilter coverageModel = null;
    ContextState filterContext = null;

    /**
     * Throws MalformedURLException if the plugin install URL and the icon path cannot form a URL.
     */
    public ReportWizard(ProjectInfo projectInfo, IWorkbench workbench) throws MalformedURLException {
        super();
        this.project = projectInfo;
        this.workbench = workbench;
        this.setWindowTitle("Generate Report");

        URL url = new URL(CloverPlugin.getInstance().getDescriptor().getInstallURL(), "icons/report_wiz.gif");
        ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
        setDefaultPageImageDescriptor(imageDescriptor);
    }

    public void setCoverageModel(BlockContextFilter coverageFilter) {
        this.coverageModel = coverageFilter;
    }

    public void setCoverageModelAndFilter(BlockContextFilter coverageFilter, ContextState filterState) {
        this.coverageModel = coverageFilter;
        this.filterContext = filterState;
    }

    /**
     * A null model or context counts as valid; otherwise each must have everything enabled. For
     * example, a context with one block disabled makes this false, which PdfConfigPage uses to
     * pre-check its filter box.
     */
    protected boolean hasValidInput() {
        boolean validCoverageModel = true;
        if (coverageModel != null) {
            validCoverageModel = coverageModel.isAllEnabled();
        }

        boolean validFilterContext = true;
        if (filterContext != null) {
            validFilterContext = filterContext.isAllEnabled();
        }

        return validCoverageModel && validFilterContext;
    }

    public void addPages() {
        formatPage = new FormatPage(project);
        addPage(formatPage);

        htmlPage = new HtmlReportConfigPage(project);
        addPage(htmlPage);

        pdfPage = new PdfConfigPage(project);
        addPage(pdfPage);

        xmlPage = new XmlOptionsPage(project);
        addPage(xmlPage);

        filterPage = new FilterPage(this.project);
        addPage(filterPage);
    }


    /**
     * Finish stays disabled while the first page, the format page, is shown; on any other page the
     * current page's completeness decides.
     */
    public boolean canFinish() {
        IWizardPage currentPage = getContainer().getCurrentPage();
        if (currentPage == getStartingPage()) {
            return false;
        }
        return currentPage.isPageComplete();
    }

    public boolean performFinish() {
        final Shell shell = workbench.getActiveWorkbenchWindow().getShell();
        boolean okToGenerate = true;

        if (formatPage.isHtmlSelected()) {
            File outputDir = htmlPage.getOutputDirectory();
            // HTML output is a folder, so an index.html already inside it is taken as an existing
            // report.
            if (new File(outputDir, "index.html").exists()) {
                okToGenerate = MessageDialog.openQuestion(shell, "Overwrite?",
                        "It appears that a report already exists. Do you want to overwrite it?");
            }
        } else if (formatPage.isPdfSelected()) {
            File outputFile = pdfPage.getOutputFile();
            if (outputFile.exists()) {
                okToGenerate = MessageDialog.openQuestion(shell, "Overwrite?",
                        "A file with this name already exists. Do you want to overwrite it?");
            }
        } else if (formatPage.isXmlSelected()) {
            File outputFile = xmlPage.getOutputFile();
            if (outputFile.exists()) {
                okToGenerate = MessageDialog.openQuestion(shell, "Overwrite?",
                        "A file with this name already exists. Do you want to overwrite it?");
            }
        }
        // Returning false keeps the wizard open when the user declines to overwrite.
        if (!okToGenerate) return false;

        Report report = buildReport();
        // Passes the project's data path to the report as its init string before generation.
        report.setInitString(project.getDataPath());
        File parentDir = report.getOutFile().getParentFile();
        if (parentDir != null) {
            // Creates any missing folders above the output; for HTML the output is itself a
            // folder, so only its parents are created here.
            parentDir.mkdirs();
        }

        try {
            ReportGenerator.generateReport(report);
            MessageDialog.openInformation(shell, "Info", "The Clover Coverage report has been generated.");
            return true;
        } catch (Exception e) {
            MessageDialog.openError(shell, "Error", e.getClass().getName() + ": " + e.getMessage());
            return false;
        }

    }

    private Report buildReport() {
        CoverageReporter report = null;
        if (formatPage.isHtmlSelected()) {
            report = new CoverageReporter(CoverageReporter.HTML);
            report.setFormat(ReportFormat.HTML);
            report.setOutFile(htmlPage.getOutputDirectory());
            report.setTitle(htmlPage.getReportTitle());
            report.getFormat().setSrcLevel(htmlPage.isIncludeSourceSelected());
        } else if (formatPage.isPdfSelected()) {
            report = new CoverageReporter(CoverageReporter.PDF);
            report.setFormat(ReportFormat.PDF);
            report.setOutFile(pdfPage.getOutputFile());
            report.setTitle(pdfPage.getReportTitle());
        } else if (formatPage.isXmlSelected()) {
            report = new CoverageReporter(CoverageReporter.XML);
            report.setFormat(ReportFormat.XML);
            report.setOutFile(xmlPage.getOutputFile());
            report.setTitle(xmlPage.getReportTitle());
            report.getFormat().setSrcLevel(xmlPage.isIncludeSourceSelected());
        }
        report.setAlwaysReport(true);

        // Configure the report filter.
        if (getContainer().getCurrentPage() instanceof FilterPage) {
            CompositeContextFilter filter = new CompositeContextFilter(filterPage.getCoverageModel());
            report.getFormat().setFilter(filter.chain(filterPage.getFilterContext()));
        } else if (usesCurrentFilter()) {
            CompositeContextFilter filter = new CompositeContextFilter(coverageModel);
            report.getFormat().setFilter(filter.chain(filterContext));
        } else {
            report.getFormat().setFilter(ContextFilter.UNFILTERED);
        }

        return report;
    }

    /**
     * @return true if the report should use the filter settings that are currently used by Eclipse.
     */
    protected boolean usesCurrentFilter() {
        // Reads the filter checkbox of the page for the chosen format; with no format selected the
        // answer is false.
        boolean usesCurrentFilter = false;
        if (formatPage.isHtmlSelected()) {
            usesCurrentFilter = htmlPage.isFilterSelected();
        } else if (formatPage.isPdfSelected()) {
            usesCurrentFilter = pdfPage.isUsingFilter();
        } else if (formatPage.isXmlSelected()) {
            usesCurrentFilter = xmlPage.isUsingFilter();
        }
        return usesCurrentFilter;
    }


    /**
     * With the current filter in use, the shared model is returned as is; otherwise a new
     * BlockContextFilter is returned.
     */
    protected BlockContextFilter getCoverageModel() {
        if (usesCurrentFilter()) {
            return coverageModel;
        }
        return new BlockContextFilter();
    }

    protected ContextState getFilterContext() {
        if (usesCurrentFilter()) {
            return filterContext;
        }
        // Builds a new ContextState from the shared one and resets that new object rather than the
        // shared one.
        ContextState state = new ContextState(filterContext);
        state.reset();
        return state;
    }

    /**
     * Each format's availability is a licensing check by feature number through CloverStartup.
     */
    protected boolean isXmlEnabled() {
        return CloverStartup.isFeatureLicensed(2L);
    }

    protected boolean isPdfEnabled() {
        return CloverStartup.isFeatureLicensed(8L);
    }

    protected boolean isHtmlEnabled() {
        return CloverStartup.isFeatureLicensed(4L);
    }
}
