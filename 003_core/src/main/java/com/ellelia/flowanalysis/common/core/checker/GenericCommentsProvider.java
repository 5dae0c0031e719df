/*
 * Decorates another presentation provider by appending "condEval" comments that explain the
 * control flow taken at each path element: which branch an if or switch took, whether a loop is
 * entered, exited or continued, and where a function failed. On the first call it builds its own
 * copy of the flow path with a PathValiditySimulator. Each later call passes the current element
 * to the simulator, so the value of a condition can be read from the simulation state. When that
 * value is a constant matching the branch taken, the "known condition" wording is used. The path,
 * simulator, failure flag and index are shared across calls, so elements must be presented once
 * each, in path order.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.INoOp;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathSimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PresentationProviderDecorator;
import com.ellelia.flowanalysis.common.core.analyser.USimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.PathValiditySimulator;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

/**
 * A PresentationProvider that adds comments about control flow taken.
 */
public class GenericCommentsProvider extends PresentationProviderDecorator {

    /**
     * Passed to every simulate call; the class uses it for nothing else.
     */
    private final PathBuildingEnvironment  _environment;
    /**
     * Null until the first getPresentation call; after that the same path and simulator are
     * reused, so one instance serves one flow path.
     */
    private FlowPath          _path                = null;
    private PathValiditySimulator          _simulator;
    /**
     * Once true, it stays true: simulation stops for the rest of the path and every control value
     * is treated as unknown.
     */
    private boolean                        _simulationFailed    = false;
    /**
     * Compared with _path.getSize(); simulation continues only while the path is shorter than
     * this, so elements after the last if or switch are never simulated.
     */
    private int                            _lastNeededIndex     = -1; // if < 0 then no simulation is necessary

    protected GenericCommentsProvider(IPresentationProvider decorated, PathBuildingEnvironment environment) {
        super(decorated);
        _environment = environment;
    }

    /**
     * On the first call it only sets up the path and simulator and returns true. On later calls it
     * simulates the given element. The result reports whether simulation is still usable, but
     * getPresentation ignores it and relies on _simulationFailed instead.
     */
    private boolean simulateFlowPath(IFlowPathElementPointer pointer) {
        if (_path == null) {
            _path = FlowPath.createPathWithInitializedPathBuildingContext(pointer.getPathElement());
            // Starts the copy from the analysed path's state, so simulated values match that path.
            _path.setState(pointer.getFlowPath().getState());
            _path.setSimulationContext(new PathSimulationContext(_path));
            _simulator = new PathValiditySimulator(_path);
            USimulationContext.prepareForSimulation(_path);
            
            _simulationFailed = false;
            // Computed once from the first pointer, which is assumed to be the start of the path.
            _lastNeededIndex = computeLastNeededIndex(pointer);
            return true;
        }
        else {
            // For example, with _lastNeededIndex 4, elements are simulated while the size is 1, 2
            // or 3. With -1 the test is never true, so nothing is simulated.
            if (!_simulationFailed && _path.getSize() < _lastNeededIndex) {
                if (!_simulator.simulate(pointer.getPathElement(), _environment)) {
                    _simulationFailed = true;
                }
            }
            return !_simulationFailed;
        }
    }

    /**
     * Returns the 1-based position of the last if or switch before the final element, or -1 if
     * there is none. For example, for entry, if, definition, switch, exit it returns 4.
     */
    private int computeLastNeededIndex(IFlowPathElementPointer pointer) {
        int result = -1;
        int actIndex = 1;

        // The loop stops before testing the final element. An if or switch there has no successor
        // and gets no comment anyway.
        while (pointer.hasNext()) {
        
            if (pointer.getPathElement() instanceof IIfStatement ||
                pointer.getPathElement() instanceof ISwitchStatement) {
                result = actIndex;
            }
            actIndex++;
            pointer = pointer.getNext();
        }

        return result;
    }

    /**
     * getPresentation calls this only for elements flagged FUNCTION_FAILED, and only a
     * MethodEntering among them gets the comment.
     */
    private void generatePresentationForFunctionFailed(IFlowPathElementPointer flowPathElement, ElementPresentation presentation) {
        if (flowPathElement.getPathElement() instanceof MethodEntering) {
            presentation.appendUniqueComment(Messages.VIOL_COMMENT_FUNCTION_FAILED, "condEval"); //$NON-NLS-1$
        }        
    }

    private void generatePresentationForIfStatement(IFlowPathElementPointer flowPathElement, ElementPresentation presentation) {

        // A successor is required because the branch taken is found by comparing it with the then
        // and else targets.
        if (!flowPathElement.hasNext() ||
            !(flowPathElement.getPathElement() instanceof IIfStatement))
        {
            return;
        }

        IIfStatement ifStatement = (IIfStatement) flowPathElement.getPathElement();
        boolean bLoopCondition = UCfeFlags.testFlag(ifStatement, UCfeFlags.LOOP_CONDITION);
        boolean bLoopBranching = UCfeFlags.testFlag(ifStatement, UCfeFlags.LOOP_BRANCH);        
        ISimpleExpression controlValue = ifStatement.getControlValue();
        String sControlValue = null;
        if (flowPathElement.hasPrevious()) {
            IPathElement previous = flowPathElement.getPrevious().getPathElement();
            // When the condition is a temporary defined by the element just before it, the
            // defining expression is shown instead of the temporary's name. This applies only if
            // that element is not flagged IF_CONTROL.
            if (previous instanceof ISingleDefinition && controlValue instanceof TemporaryVariable) {
                ISingleDefinition definition = (ISingleDefinition) previous;
                if (controlValue.equals(definition.getDefinedVariable()) &&
                !UCfeFlags.testFlag(previous.getCfgElement(), UCfeFlags.IF_CONTROL)) {
                    sControlValue = UExpressionDumper.getPresentationForExpression(flowPathElement.getFlowPath(), definition.getDefiningExpression());
                }
            }
        }
        // Falls back to the plain control value when no definition was used or its rendering still
        // shows a temporary.
        if (sControlValue == null || sControlValue.contains("$tmp_")) { //$NON-NLS-1$
            sControlValue = UExpressionDumper.getPresentationForExpression(flowPathElement.getFlowPath(), controlValue);
        }
        // The branch is identified by the CFG element of the next path element, not by the
        // simulated value.
        IControlFlowElement next = flowPathElement.getNext().getPathElement().getCfgElement();

        // Only a PrimitiveConstant counts as known. Any other value, or a failed simulation, gives
        // the generic message.
        Value value = _simulationFailed ? null : USimulationStateReading.getValue(_path.getSimulationState(), controlValue);
        PrimitiveConstant constant = value instanceof PrimitiveConstant 
                                        ? (PrimitiveConstant) value 
                                        : null;
        
        // If next matches neither target, no branch comment is added. A constant that contradicts
        // the branch taken also yields the generic message.
        if (next.equals(ifStatement.getThenFlowElement()))
        {
            //then branch
            if (constant != null && constant.isTrue())
            {
                String sBaseMessage = bLoopCondition ? Messages.VIOL_COMMENT_X_LOOP_KNOWN_CONDITION : Messages.VIOL_COMMENT_X_KNOWN_CONDITION;
                presentation.appendUniqueComment(UFormat.format(sBaseMessage, new Object[]{sControlValue, "true"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                String sBaseMessage = bLoopCondition ? Messages.VIOL_COMMENT_X_LOOP_CONDITION : Messages.VIOL_COMMENT_X_CONDITION;
                presentation.appendUniqueComment(UFormat.format(sBaseMessage, new Object[]{sControlValue, "true"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Loop-entry wording is added on top of the condition message only for ifs flagged
            // LOOP_BRANCH.
            if (bLoopBranching) {
                presentation.appendUniqueComment(Messages.VIOL_COMMENT_X_ENTER_LOOP, "condEval"); //$NON-NLS-1$
            }
        }
        else if (next.equals(ifStatement.getElseFlowElement()))
        {
            //else branch
            if (constant != null && !constant.isTrue())
            {
                String sBaseMessage = bLoopCondition ? Messages.VIOL_COMMENT_X_LOOP_KNOWN_CONDITION : Messages.VIOL_COMMENT_X_KNOWN_CONDITION;
                presentation.appendUniqueComment(UFormat.format(sBaseMessage, new Object[]{sControlValue, "false"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            {
                String sBaseMessage = bLoopCondition ? Messages.VIOL_COMMENT_X_LOOP_CONDITION : Messages.VIOL_COMMENT_X_CONDITION;
                presentation.appendUniqueComment(UFormat.format(sBaseMessage, new Object[]{sControlValue, "false"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (bLoopBranching) {
                presentation.appendUniqueComment(Messages.VIOL_COMMENT_X_NOT_ENTER_LOOP, "condEval"); //$NON-NLS-1$
            }

        }
    }

    /**
     * Returns true when the constant equals no case constant, so the default is the only possible
     * branch. For example, cases 1 and 2 with constant 3 give true. An empty case list also gives
     * true.
     */
    private boolean areNotDefaultSwitchBranchesImpossible(Constant constant, ISwitchStatement switchStatement) {
        for (SwitchCase scase : switchStatement.getCases()) {
            if (scase.getConstant().equalValue(constant)) {
                return false;
            }
        }
        return true;
    }

    private void generatePresentationForSwitchStatement(IFlowPathElementPointer flowPathElement, ElementPresentation presentation) {

        if (!flowPathElement.hasNext() ||
            !(flowPathElement.getPathElement() instanceof ISwitchStatement))
        {
            return;
        }

        ISwitchStatement switchStatement = (ISwitchStatement) flowPathElement.getPathElement();
        ISimpleExpression controlValue = switchStatement.getControlValue();

        // Unlike the if handler, no temporary substitution is done here.
        String sControlValue = UExpressionDumper.getPresentationForExpression(flowPathElement.getFlowPath(), controlValue);

        IControlFlowElement next = flowPathElement.getNext().getPathElement().getCfgElement();
        
        Value value = _simulationFailed ? null : USimulationStateReading.getValue(_path.getSimulationState(), controlValue);
        Constant constant = value instanceof Constant 
                                        ? (Constant) value 
                                        : null;

        // Every case whose target is next gets its own comment, so cases sharing one target each
        // add one.
        for (SwitchCase scase : switchStatement.getCases()) {
            if (next.equals(scase.getFlowElement())) {
                if (constant != null && scase.getConstant().equalValue(constant)) {
                    presentation.appendUniqueComment(UFormat.format(Messages.VIOL_COMMENT_X_KNOWN_SWITCH, new Object[]{sControlValue, scase.getConstant().getValueObject()}), "condEval"); //$NON-NLS-1$
                }
                else {
                    presentation.appendUniqueComment(UFormat.format(Messages.VIOL_COMMENT_X_SWITCH, new Object[]{sControlValue, scase.getConstant().getValueObject()}), "condEval"); //$NON-NLS-1$
                }
            }
        }
        // The default is called known only if the simulated constant matches no case.
        if (next.equals(switchStatement.getDefaultFlowElement())) {
            if (constant != null && areNotDefaultSwitchBranchesImpossible(constant, switchStatement)) {
                presentation.appendUniqueComment(UFormat.format(Messages.VIOL_COMMENT_X_KNOWN_SWITCH, new Object[]{sControlValue, "default"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                presentation.appendUniqueComment(UFormat.format(Messages.VIOL_COMMENT_X_SWITCH, new Object[]{sControlValue, "default"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

    }

    private void generatePresentationForJumpInFlow(IFlowPathElementPointer flowPathElement, ElementPresentation presentation) {

        if (!flowPathElement.hasNext() || !(flowPathElement.getPathElement() instanceof IJumpInFlow)) {
            return;
        }

        IJumpInFlow jumpInFlow = (IJumpInFlow) flowPathElement.getPathElement();
        // A single NoOp after the jump is skipped so that the real target's loop descriptor is
        // compared. A chain of NoOps is followed no further.
        IControlFlowElement nextFlowElement = jumpInFlow.getNextFlowElement();
        if (nextFlowElement instanceof INoOp) {
            nextFlowElement = ((INoOp)nextFlowElement).getNextFlowElement();
        }
        if (nextFlowElement == null) {
            return;
        }
        // A jump whose own element has no loop descriptor gets no loop comment.
        LoopDescriptor loopJump = flowPathElement.getPathElement().getCfgElement().getLoopDescriptor();
        if (loopJump == null) {
            return;
        }
        LoopDescriptor loopNext = nextFlowElement.getLoopDescriptor();
        // Exactly one of these two holds: a target with a different descriptor means leaving the
        // loop, and the same descriptor means continuing it.
        if (!loopJump.equals(loopNext)) {
            presentation.appendUniqueComment(Messages.VIOL_COMMENT_X_EXIT_LOOP, "condEval"); //$NON-NLS-1$
        }
        if (loopJump.equals(loopNext)) {
            presentation.appendUniqueComment(Messages.VIOL_COMMENT_X_CONTINUE_LOOP, "condEval"); //$NON-NLS-1$
        }
    }
    
    @Override
    public ElementPresentation getPresentation(IFlowPathElementPointer flowPathElement)
    {
        // The decorated presentation is built first, and these comments are appended to it.
        ElementPresentation presentation = super.getPresentation(flowPathElement);
        // Runs for every element, including macro and compiler-generated ones, so the simulator
        // stays in step with the path before control values are read.
        simulateFlowPath(flowPathElement);

        // Elements flagged MACROS or COMPILER_GENERATED get no flow comments.
        if (!UCfeFlags.testFlag(flowPathElement.getPathElement().getCfgElement(), UCfeFlags.MACROS) &&
            !UCfeFlags.testFlag(flowPathElement.getPathElement().getCfgElement(), UCfeFlags.COMPILER_GENERATED))
        {
            if (UCfeFlags.testFlag(flowPathElement.getPathElement().getCfgElement(), UCfeFlags.FUNCTION_FAILED)) {
                generatePresentationForFunctionFailed(flowPathElement, presentation);
            }
            generatePresentationForIfStatement(flowPathElement, presentation);
            generatePresentationForSwitchStatement(flowPathElement, presentation);
            generatePresentationForJumpInFlow(flowPathElement, presentation);
        }
        return presentation;
    }
}
