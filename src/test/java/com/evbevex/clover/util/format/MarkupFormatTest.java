/*
 * Checks the markup used in the licence texts through its three formatters. WikiFormatter turns it
 * into HTML links, rules and breaks; TextFormatter and TextFormat strip it down to plain text;
 * HtmlFormatter escapes the raw text and renders the markup as HTML. Text that only looks like
 * markup must pass through unchanged.
 */
package com.evbevex.clover.util.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The licence texts' markup, through the formatters the program calls.
 */
public class MarkupFormatTest {

    @Test
    public void wikiFormatterRendersLinksRulesAndLineBreaks() {
        // The bracketed target becomes both the href and the link text. The four dashes become an
        // hr, and each newline becomes a br.
        assertEquals("See <a href=\"http://x.example/a_b\">http://x.example/a_b</a><br><hr>end",
                WikiFormatter.toHtml("See [http://x.example/a_b]\n----\nend"));
        // an unclosed link takes the rest of the text
        assertEquals("go <a href=\"http://x\">http://x</a>", WikiFormatter.toHtml("go [http://x"));
    }

    @Test
    public void textFormattersKeepTheLiteralText() {
        assertEquals("See http://x.example<br>end", TextFormatter.toText("See [http://x.example]\n----\nend"));
        // Stars and underscores mark emphasis and are dropped, while a backslash keeps the star
        // after it as a literal.
        assertEquals("Licensed to ACME * Co", TextFormat.format("*Licensed* to _ACME_ \\* Co"));
        // Null input gives the empty string rather than an exception.
        assertEquals("", TextFormat.format(null));
    }

    @Test
    public void htmlFormatterEscapesTextAndRendersMarkup() {
        // The ampersand in the link is escaped in both the href and the text, and the literal <b>
        // tag is escaped instead of kept.
        assertEquals("<b>A</b> &lt;b&gt; <i>x</i> <a href=\"u?a=1&amp;b\">u?a=1&amp;b</a><br>z",
                HtmlFormatter.format("*A* <b> _x_ [u?a=1&b]\nz"));
    }

    @Test
    public void textThatIsNotMarkupIsKeptWhole() {
        // A closing bracket with no opening one is plain text.
        assertEquals("a ] b", WikiFormatter.toHtml("a ] b"));
        assertEquals("trailing \\", TextFormatter.toText("trailing \\"));
        assertEquals("a &lt; ] b", HtmlFormatter.format("a < ] b"));
    }
}
