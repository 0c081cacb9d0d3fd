package com.evbevex.clover.reporters;

import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextFilter;

/**
 * The output format of a report (XML, PDF or HTML) and its rendering options.
 * {@link Report#setFormat} stores a copy, so the shared constants below are never changed
 * through a report.
 */
public class ReportFormat {
    public static final int TYPE_XML = 0;
    public static final int TYPE_PDF = 1;
    public static final int TYPE_HTML = 2;

    public static final ReportFormat XML = new ReportFormat(TYPE_XML);
    public static final ReportFormat PDF = new ReportFormat(TYPE_PDF);
    public static final ReportFormat HTML = new ReportFormat(TYPE_HTML);
    /** The default of the PDF command line. */
    public static final ReportFormat DEFAULT_FORMAT = PDF;

    private final int type;
    private boolean srcLevel;
    private String pageSize;
    private boolean bw;
    private boolean showEmpty;
    private boolean showBars = true;
    private boolean noCache;
    private int tabWidth = 4;
    private String orderby;
    private ContextFilter filter;

    public ReportFormat(int type) {
        this.type = type;
        // HTML shows source unless told not to; XML writes line entries only when asked
        srcLevel = (type == TYPE_HTML);
    }

    public ReportFormat(ReportFormat other) {
        this.type = other.type;
        this.srcLevel = other.srcLevel;
        this.pageSize = other.pageSize;
        this.bw = other.bw;
        this.showEmpty = other.showEmpty;
        this.showBars = other.showBars;
        this.noCache = other.noCache;
        this.tabWidth = other.tabWidth;
        this.orderby = other.orderby;
        this.filter = other.filter;
    }

    /** TYPE_XML, TYPE_PDF or TYPE_HTML. */
    public int getType() {
        return type;
    }

    public boolean getSrcLevel() {
        return srcLevel;
    }

    public void setSrcLevel(boolean srcLevel) {
        this.srcLevel = srcLevel;
    }

    public String getPageSize() {
        return pageSize;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize == null ? null : pageSize.toUpperCase();
    }

    public boolean getBw() {
        return bw;
    }

    public void setBw(boolean bw) {
        this.bw = bw;
    }

    public boolean getShowEmpty() {
        return showEmpty;
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    public boolean getShowBars() {
        return showBars;
    }

    public void setShowBars(boolean showBars) {
        this.showBars = showBars;
    }

    public boolean getNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    public int getTabWidth() {
        return tabWidth;
    }

    public void setTabWidth(int tabWidth) {
        this.tabWidth = tabWidth;
    }

    /** "alpha", "asc", "desc" or null (ascending coverage). */
    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    /** The context filter the coverage model is built with; null for none. */
    public ContextFilter getFilter() {
        return filter;
    }

    public void setFilter(ContextFilter filter) {
        this.filter = filter;
    }

    /** Block kinds to ignore, comma or space separated, e.g. "catch, finally". */
    public void setFilter(String blocks) {
        this.filter = (blocks == null) ? null : new BlockContextFilter(blocks);
    }
}
