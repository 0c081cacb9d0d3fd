/*
 * iText calls this page event as each page ends, and it draws one footer line in small
 * label-coloured type. The line holds the report time at the left margin and the page number set
 * flush against the right margin.
 */
package com.evbevex.clover.reporters.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the footer of each page: the report date on the left and the page number on the right.
 */
public class PageHeaderEvent extends PdfPageEventHelper {
    private final Rectangle pageSize;
    private final String date;
    private final Font font;

    public PageHeaderEvent(Rectangle pageSize, long timestamp, ReportColors colors) {
        this.pageSize = pageSize;
        // The time is formatted once here, so every page shows the same time. The pattern is the
        // same as the one in the PDF summaries.
        this.date = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss z").format(new Date(timestamp));
        this.font = new Font(Font.HELVETICA, 8, Font.NORMAL, colors.labelColor);
    }

    public void onEndPage(PdfWriter writer, Document document) {
        // Half the bottom margin puts the footer baseline midway between the bottom edge of the
        // page and the body.
        float y = document.bottomMargin() / 2f;
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT,
                new Phrase("Report generated " + date, font), document.leftMargin(), y, 0);
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT,
                new Phrase("Page " + writer.getPageNumber(), font),
                pageSize.getWidth() - document.rightMargin(), y, 0);
    }
}
