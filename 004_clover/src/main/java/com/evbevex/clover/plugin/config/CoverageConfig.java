package com.evbevex.clover.plugin.config;

import com.evbevex.clover.context.BlockContextFilter;

import java.util.List;

/**
 * The coverage settings a host IDE keeps for a project. Changes are reported to
 * ConfigChangeListeners as a PropertyChangeSummary whose source is the config, under the property
 * names "span", "context" (the block contexts), "regexpContexts" and "initString".
 */
public interface CoverageConfig {
    void addChangeListener(ConfigChangeListener l);

    void removeChangeListener(ConfigChangeListener l);

    /** The coverage database, also called the init string. */
    String getCoveragePath();

    /** The user's regexp contexts, a list of ContextRule. */
    List getRegexpContexts();

    void setRegexpContexts(List contexts);

    /** The recorder mode and its argument handed to the instrumenter. */
    int getMinLimit();

    int getMaxLimit();

    /** One of the labels of LanguageLevelConfigPanel, e.g. "1.4 - 'assert' keyword". */
    String getLanguageLevel();

    void setLanguageLevel(String level);

    /** An Interval in text form; "0" for no span. */
    String getSpan();

    void setSpan(String span);

    boolean isToolTipsEnabled();

    void setToolTipsEnabled(boolean enabled);

    boolean isGutterEnabled();

    void setGutterEnabled(boolean enabled);

    boolean isInlineEnabled();

    void setInlineEnabled(boolean enabled);

    /** The block contexts left out of coverage. */
    BlockContextFilter getBlockContextSet();

    void setBlockContextSet(BlockContextFilter contexts);

    /** Makes the settings last; what that means is up to the host. */
    void save();
}
