package com.evbevex.clover.instr;

/**
 * Used to add an insertion point for a Clover flush.
 */
public class FlushFragment extends SourceFragment {

    // SourceFragment implementation

    public void instrument(InstrumentationContext context) {
        if (context.isFlushRequested() && context.isEnabled()) {
            setText(context.getRecorderName() + ".flush();");
            // Clears the request so only one flush is emitted. While disabled, the request stays
            // pending for a later FlushFragment.
            context.setFlushRequested(false);
        }
    }
}
