/*
 * Emits an increment of a recorder slot at a method entry, after registering the method with the
 * file's coverage writer.
 */
package com.evbevex.clover.instr;

public class MethodHitFragment extends SourceFragment {

    // Public

    public MethodHitFragment(int id, int startIndex) {
        super(id, startIndex, 0);
    }

    // SourceFragment implementation

    public void instrument(InstrumentationContext context) {
        if (context.isEnabled()) {
            context.markMethod();
            // The index returned by recordStatement picks the slot in the recorder's M array. When
            // instrumentation is disabled nothing is recorded and the text stays empty.
            int recorderIndex = context.getFileContext().recordStatement(context.getLine(),
                    context.getCurrentIndex(),
                    getId(),
                    getHits(),
                    getStartIndex());

            setText(context.getRecorderName() + ".M[" + recorderIndex + "]++;");
        }
    }
}
