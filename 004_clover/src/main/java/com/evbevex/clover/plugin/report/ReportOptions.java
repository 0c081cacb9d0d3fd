package com.evbevex.clover.plugin.report;

/**
 * Base of the report option holders.
 */
class ReportOptions {
}
