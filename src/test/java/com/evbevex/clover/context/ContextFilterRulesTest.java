/*
 * Exercises the filters that decide whether a coverage element is excluded. A block filter works
 * on flags for kinds of code block. A registry gives each named method or statement context an
 * index. Further filters read a saved registry, and an update joins block flags with registry
 * toggles. Each filter is asked either about an IndexedBitSet, which carries block flags plus one
 * bit per registry index, or about a context name.
 */
package com.evbevex.clover.context;

import com.evbevex.clover.CloverException;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.oro.text.regex.Perl5Matcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ContextFilterRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the element that a filter inspects. flags holds the enclosing block kinds, and each
     * given context index sets one bit.
     */
    private static IndexedBitSet block(int flags, int[] contexts) {
        BitSet bits = new BitSet();
        for (int i = 0; i < contexts.length; i++) {
            bits.set(contexts[i]);
        }
        return new IndexedBitSet(flags, bits);
    }

    @Test
    public void blockFilterExcludesTheNamedBlockKinds() {
        BlockContextFilter f = new BlockContextFilter("if, catch");
        // This element is excluded because one of its flags, IF, is named in the filter; the
        // METHOD flag next to it does not keep it in.
        assertTrue(f.excludes(block(ContextFlags.IF | ContextFlags.METHOD, new int[0])));
        assertTrue(f.excludes("catch"));
        assertFalse(f.excludes(block(ContextFlags.METHOD | ContextFlags.ELSE, new int[0])));
        assertFalse(f.isAllEnabled());

        // a repeated keyword removes its flag once, and toggling twice changes nothing more
        assertEquals(ContextFlags.ALL - ContextFlags.IF, ContextFlags.maskOf("if,if"));
        // maskOf and getFlags both give the flags that are still enabled, which is ALL minus each
        // excluded kind. After these calls only CATCH and ELSE are off: else was excluded twice
        // with no further effect, and if was re-enabled.
        f.setExcluded("else", true);
        f.setExcluded("else", true);
        f.setExcluded("if", false);
        assertEquals(ContextFlags.ALL - ContextFlags.CATCH - ContextFlags.ELSE, f.getFlags());
    }

    @Test
    public void registryGivesIndexesAndRejectsBadContexts() throws Exception {
        // A fresh registry already holds built-in contexts, with property at index 0.
        ContextRegistry reg = new ContextRegistry();
        assertEquals(0, reg.getIndexOf("property"));
        assertTrue(reg.getIndexOf("private") > 0);
        // Places this context at index 9 explicitly. Contexts added later without an index are
        // expected above it.
        reg.addMethodContextAt("toStr", ".*toString\\(\\).*", 9);
        assertEquals(9, reg.getIndexOf("toStr"));
        assertEquals(-1, reg.getIndexOf("nothing"));
        reg.addSimpleContext("logging", "LOG\\..*");
        assertTrue(reg.getIndexOf("logging") > 9);
        // each new context takes the next index, with no gap
        assertEquals(1, reg.getIndexOf("private"));
        // a stored line with fewer than six fields is no rule
        assertNull(ContextRule.fromString("true,1,3,false"));

        // Each pair must be rejected with CloverException: a block keyword used as a name, a name
        // with a hyphen, a name that starts with a digit, and a regular expression that does not
        // compile.
        String[][] bad = {{"if", "x"}, {"a-b", "x"}, {"1st", "x"}, {"broken", "(unclosed"}};
        for (int i = 0; i < bad.length; i++) {
            try {
                reg.addMethodContext(bad[i][0], bad[i][1]);
                fail("accepted " + bad[i][0]);
            } catch (CloverException expected) {
            }
        }
        try {
            // Index 9 already belongs to toStr, so placing another context there must fail.
            reg.addSimpleContextAt("other", "y", 9);
            fail("index in use accepted");
        } catch (CloverException expected) {
        }
    }

    @Test
    public void contextRuleRegexpMatchesWholeSignature() {
        // The four cases below pin down the built-in property pattern. It must match the whole
        // signature, so public or static public accessors pass, while a private modifier or a name
        // like run does not.
        ContextRule property = new ContextRegistry().getMethodContext("property");
        Perl5Matcher m = new Perl5Matcher();
        assertTrue(m.matches("public int getSize()", property.getPattern()));
        assertTrue(m.matches("static public void setUp()", property.getPattern()));
        assertFalse(m.matches("private int getSize()", property.getPattern()));
        assertFalse(m.matches("public void run()", property.getPattern()));
    }

    @Test
    public void userContextFilterFromStoredRegistry() throws Exception {
        File db = new File(tmp.getRoot(), "clover.db");
        ContextRegistry reg = new ContextRegistry();
        reg.addSimpleContext("logging", "LOG\\..*");
        // ContextSetFilter reads the registry back from this file, so the indexes taken below come
        // from the same registry that was written.
        reg.save(db);

        int property = reg.getIndexOf("property");
        int logging = reg.getIndexOf("logging");
        // The second argument lists the names to exclude, separated by spaces.
        ContextSetFilter f = new ContextSetFilter(db.getPath(), "private logging");
        assertTrue(f.excludes(block(0, new int[] {reg.getIndexOf("private")})));
        // One excluded bit is enough: property is allowed, but logging is not.
        assertTrue(f.excludes(block(0, new int[] {property, logging})));
        assertFalse(f.excludes(block(0, new int[] {property})));
        assertTrue(f.excludes("logging"));
        assertFalse(f.excludes("property"));
        f.setExcluded("logging", false);
        assertFalse(f.excludes(block(0, new int[] {logging})));

        // combined with the block filter, block keywords are not registry names
        CombinedContextFilter both = new CombinedContextFilter(db.getPath());
        // A combined filter built only from the database path starts with every name it lists
        // enabled.
        for (int i = 0; i < both.getNames().size(); i++) {
            assertFalse(both.excludes((String) both.getNames().get(i)));
        }
        assertTrue(both.isAllEnabled());
    }

    @Test
    public void configUpdateJoinsBlockContextsAndToggles() throws Exception {
        // Every built-in rule is disabled before the rules become toggles, so at first no registry
        // context excludes anything.
        List rules = new ArrayList(new ContextRegistry().getAllContexts());
        for (int i = 0; i < rules.size(); i++) {
            ((ContextRule) rules.get(i)).setEnabled(false);
        }
        ToggleableContextSet toggles = ToggleableContextSet.fromRegistryContexts(rules);
        // "try" sets the block side of the update, and withContextSet adds the registry toggles,
        // so excludes checks both sides.
        ContextSetUpdate update = new ContextSetUpdate("try").withContextSet(toggles);
        int privateIndex = new ContextRegistry().getIndexOf("private");
        assertFalse(update.excludes(block(ContextFlags.METHOD, new int[] {privateIndex})));

        update.setExcluded("private", true);
        assertTrue(update.excludes(block(ContextFlags.METHOD, new int[] {privateIndex})));
        // Index 0 is property, which stays disabled, so in the previous check only the private bit
        // caused the exclusion.
        assertFalse(update.excludes(block(ContextFlags.METHOD, new int[] {0})));
        // The TRY block flag alone is enough to exclude, even with no context bits set.
        assertTrue(update.excludes(block(ContextFlags.TRY, new int[0])));
        assertFalse(update.isAllEnabled());
    }
}
