/*
 * Panel for the span setting, which says how far back data is loaded. One text field holds an
 * interval such as "3 days". On apply the text is parsed by Interval and stored in normalized
 * form, with blank and unparsable input both stored as "0". On load any stored span that starts
 * with "0" shows as blank, so a zero span round-trips as an empty field.
 */
package com.evbevex.clover.plugin.config;

import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.reporting.jfc.TitledBorders;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Sets the span pref.
 *
 */
public class SpanConfigPanel extends BaseConfigPanel {

    private JTextArea explanationArea;
    private JTextField spanField;
    private JLabel spanLabel;

    public SpanConfigPanel() {
        buildLayout();
        init();
    }

    private void buildLayout() {
        setBorder(getEnabledBorder());
        setLayout(new GridBagLayout());

        add(getExplanationArea(), new LayoutConstraints(1, 1).setInsets(0, 6, 5, 6).setSpan(3, 1).setFill(GridBagConstraints.HORIZONTAL).setWeight(1D, 0));

        // Label in column 1 and field in column 2 of the same row.
        add(getSpanLabel(), new LayoutConstraints(1, 4).setInsets(0, 6, 6, 0).setFill(GridBagConstraints.HORIZONTAL));
        add(getSpanField(), new LayoutConstraints(2, 4).setInsets(0, 0, 6, 0).setFill(GridBagConstraints.HORIZONTAL));

        add(new JPanel(), new LayoutConstraints(1, 5).setSpan(3, 1).setFill(GridBagConstraints.BOTH).setWeight(1D, 1D));
    }

    private void init() {
    }

    public String getTitle() {
        return "Span";
    }

    private JTextArea getExplanationArea() {
        if (explanationArea == null) {
            explanationArea = TitledBorders.createTextArea(
                    "Specifies how far back data should be loaded, since last compile. (e.g. '30 s', '3 days', '2 mo', '1 year', or just blank for 0 seconds)",
                    getBackground(), getFont());
        }
        return explanationArea;
    }

    private JTextField getSpanField() {
        if (spanField == null) {
            spanField = new JTextField();
            // Six columns sets only the preferred width of the field.
            spanField.setColumns(6);
        }
        return spanField;
    }

    private JLabel getSpanLabel() {
        if (spanLabel == null) {
            spanLabel = new JLabel("Span: ");
        }
        return spanLabel;
    }

    public void applySettings(CoverageConfig config) {
        try {
            String text = getSpanField().getText();
            // Blank input is treated as zero, so an empty field gives a span of "0".
            if (text.equals("")) text = "0";
            // Storing Interval's toString keeps the config in one normalized form, whatever
            // spelling the user typed.
            config.setSpan(new Interval(text).toString());
        } catch (NumberFormatException e) {
            // Input Interval rejects is stored as "0" and no error is shown.
            config.setSpan("0");
        }
    }

    public void loadSettings(CoverageConfig config) {
        String span = config.getSpan();
        // Any span starting with "0", such as "0 s", counts as zero and is shown blank.
        if (span != null && span.startsWith("0")) {
            span = "";
        }
        getSpanField().setText(span);
    }

    /**
     * Border, explanation, label and field are all switched together.
     */
    public void enableComponents(boolean enabled) {

        if (enabled) {
            setBorder(getEnabledBorder());
        } else {
            setBorder(getDisabledBorder());
        }
        getExplanationArea().setEnabled(enabled);
        getSpanLabel().setEnabled(enabled);
        getSpanField().setEnabled(enabled);
    }

    public static void main(String[] args) {
        PanelDisplay.show(new SpanConfigPanel());
    }
}
