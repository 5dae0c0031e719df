/*
 * Assembles the control flow graph of a loop from separately built parts: init, condition
 * statements, condition value, body and update. The constructor flags each part's elements, wraps
 * the body in an if on the condition whose else branch is a no-op exit, chains condition, branch
 * and update, then appends that graph to itself to make the back edge. It serves both
 * pre-condition loops and do-while loops, records the continue target, and finally hands the whole
 * graph to a finalizer.
 */
package com.ellelia.flowanalysis.common.cfg.building.descriptor;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.NoOp;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.language.LanguageModelException;

import java.util.Iterator;

public final class LoopBodyDescriptor {

    public LoopBodyDescriptor(CfgBuilder builder, IRWCfg initSubCfg, ISimpleExpression controlValue,
            IRWCfg controlValueSubCfg, IRWCfg updateSubCfg, IRWCfg bodySubCfg, NoOp elseEmptyBlock,
            SourceLocation srcLocation, boolean bPreConditionLoop) throws GraphCreationException,
            LanguageModelException {
        // Delegates with the finalizer that does nothing.
        this(builder, initSubCfg, controlValue, controlValueSubCfg, updateSubCfg, bodySubCfg, elseEmptyBlock,
                srcLocation, bPreConditionLoop, DUMMY_VARIABLE_FINALIZER);
    }

    /**
     * <pre>
     * [init;] do {
     * [   statements ; ] //bodySubCfg
     * [   update ;  ] //updateSubCfg 
     * } while([controlValueSubCfg;] ControlValue); //conditionExpressionGraph 
     * </pre>
     * 
     * @throws GraphCreationException
     * @throws LanguageModelException
     */
    public LoopBodyDescriptor(CfgBuilder builder, IRWCfg initSubCfg, ISimpleExpression controlValue,
            IRWCfg controlValueSubCfg, IRWCfg updateSubCfg, IRWCfg bodySubCfg, NoOp elseEmptyBlock,
            SourceLocation srcLocation, boolean bPreConditionLoop, IConditionVariableFinalizer conditionVariableFinalizer)
            throws GraphCreationException, LanguageModelException {
        //Mark init CFG terminals
        markElements(initSubCfg.getTerminalsCollection().iterator(), UCfeFlags.LOOP_ENTERING);

        //Mark body sub CFG elements
        markElements(bodySubCfg.iterator(), UCfeFlags.LOOP_BODY);

        //Mark update sub CFG elements
        markElements(updateSubCfg.iterator(), UCfeFlags.LOOP_BODY);

        //Mark controlValue sub CFG elements
        markElements(controlValueSubCfg.iterator(), UCfeFlags.LOOP_CONDITION);

        // A pre-condition loop is located at the first line of its source range, and a do-while at
        // the last line, where its condition is written.
        srcLocation =
                bPreConditionLoop ? SourceUtil.getFirstLineSourceLocation(srcLocation) : SourceUtil
                        .getLastLineSourceLocation(srcLocation);

        //Prepare do-while statement body
        IRWCfg bodyBranchGraph =
                UCfgBuilder.createIfStatement(controlValue, bodySubCfg, builder.createOneElementGraph(elseEmptyBlock),
                        builder, srcLocation, true, bPreConditionLoop, false);

        // The else no-op is taken out of the terminals so that the appends below do not chain it
        // into the update or back into the condition; it is added again as the loop's exit once
        // the back edge exists.
        bodyBranchGraph.getTerminalsCollection().remove(elseEmptyBlock);

        IRWCfg loopBodyGraph = new RWCfg(builder);

        //Prepare Loop internal control flow
        //-----------------------------------------------------------------------------------

        //Connect control value statements to body branch
        ControlFlowElement bodyBranchLeader = bodyBranchGraph.getLeader();
        // With no condition statements, the condition starts at the if element itself; this is
        // also the fallback continue target.
        ControlFlowElement loopConditionLeader =
                controlValueSubCfg.getLeader() == null ? bodyBranchLeader : controlValueSubCfg.getLeader();

        loopBodyGraph.append(controlValueSubCfg);

        loopBodyGraph.append(bodyBranchGraph);

        // Read before the appends; a null leader means the loop has no update part.
        _loopUpdateLeader = updateSubCfg.getLeader();

        //Connect body to update 
        //Connect update to control value
        loopBodyGraph.append(updateSubCfg);

        //Connect body to control value
        loopBodyGraph.append(loopBodyGraph);

        //Prepare graph exit
        ControlFlowElement loopBodyLeader = null;

        //Add leave point for the loop
        loopBodyGraph.addTerminal(elseEmptyBlock);

        // The cast relies on createIfStatement placing the if element at the leader; its
        // then-element is the first element of the body.
        loopBodyLeader = (ControlFlowElement) ((IIfStatement) bodyBranchLeader).getThenFlowElement();

        //Choose continue leader
        if (_loopUpdateLeader == null) {
            // Without an update, continue goes to the condition: in while (i > 0) with no update
            // part, continue jumps to the evaluation of i > 0.
            _loopUpdateLeader = loopConditionLeader;
        }

        _loopGraph = new RWCfg(builder);

        _loopGraph.append(initSubCfg);

        // A do-while is entered at the body instead of the condition, so its first pass runs
        // without a test.
        if (!bPreConditionLoop) {
            loopBodyGraph.setLeader(loopBodyLeader);
        }

        //Set loop descriptor
        LoopDescriptor loopDescriptor = new LoopDescriptor((IIfStatement) bodyBranchLeader);

        // Only elements without a loop descriptor get this one, so elements that already carry
        // one, such as those of an inner loop, keep theirs.
        for (IControlFlowElement element : loopBodyGraph) {
            if (element.getLoopDescriptor() == null) {
                element.setLoopDescriptor(loopDescriptor);
            }
        }

        // The loop body is chained after init, and the finalizer then runs over the whole loop
        // graph, init included.
        _loopGraph.append(loopBodyGraph);

        //Build loop conditional variables (ie. greater(i, 0)
        conditionVariableFinalizer.execute(_loopGraph);
    }

    public IRWCfg getLoopGraph() {
        return _loopGraph;
    }

    public ControlFlowElement getLoopUpdateLeader() {
        return _loopUpdateLeader;
    }

    /**
     * Hook run once on the finished loop graph, after all wiring is done.
     */
    public static interface IConditionVariableFinalizer {
        void execute(IRWCfg subCfg) throws GraphCreationException, LanguageModelException;
    }

    // -------- PRIVATE -------------------------------------------------

    private static void markElements(Iterator<? extends IControlFlowElement> iterator, long flag) {
        // ORs the flag into each element's existing flags; every element must be a
        // ControlFlowElement or the cast throws.
        while (iterator.hasNext()) {
            ControlFlowElement element = (ControlFlowElement) iterator.next();
            element.setFlags(element.getFlags() | flag);
        }
    }

    // ---- Fields section

    /**
     * Continue target of the loop
     */
    private ControlFlowElement _loopUpdateLeader = null;

    /**
     * Loop CFG
     */
    private IRWCfg _loopGraph = null;

    /**
     * Shared finalizer that does nothing, used by the shorter constructor.
     */
    public static final IConditionVariableFinalizer DUMMY_VARIABLE_FINALIZER = new IConditionVariableFinalizer() {
        @Override
        public void execute(IRWCfg subCfg) throws LanguageModelException {
        }
    };
}
