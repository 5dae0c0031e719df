/*
 * Models the C errno variable in two places. Before analysis, replaceCallWithAccessToGlobalVar
 * rewrites a sub-graph: each call whose target name fully matches the configured errno-function
 * regex, and whose defined variable has an integer element type, is replaced by a definition that
 * assigns the address of a global errno to that variable. During simulation, setErrnoToUnknown
 * handles a C++ method exit that directly follows its method entering. It finds the errno global
 * among the path's globals and sets its region to an unknown value. ErrnoLValueRegionVisitor
 * performs that lookup by matching global names against a second configured regex.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.Definition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.utils.USubCfg;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.util.regex.Pattern;

/**
 * This is utility class for handling "errno" variable in UNIX programs. Each
 * call to the function which possible return value signaling errors may use the
 * "errno" variable. This variable is special - it is not read/defined by called
 * function, but it is automatically changed as the result of the call only if
 * error occurred. Otherwise error value remains untouched.
 */
public class UErrno {

    /**
     * Compiled once when the class loads, so later changes to the configured regex are not seen.
     */
    private static Pattern _MATCHER = Pattern.compile(FAGlobalProperties.INSTANCE.getErrnoFunctionRegex());

    public static void replaceCallWithAccessToGlobalVar(IRWCfg subCfg) {
        FlowGraphIterator iter = SequentialFlowGraphIterator.forwardIterator(subCfg);

        while (iter.hasNext()) {
            ControlFlowElement elem = (ControlFlowElement)iter.next();
            if (elem instanceof IMethodCall) {
                IMethodCall methodCall = (IMethodCall)elem;
                String sMethodName = methodCall.getTargetMethod().getName();
                // matches() requires the whole method name to fit the pattern, not just a
                // substring.
                if (_MATCHER.matcher(sMethodName).matches()) {
                    // For a call that defines no variable, the element type is null. Otherwise it
                    // is the element type of the defined variable's type, which also becomes the
                    // type of the errno global.
                    IModelGeneralType returnedElementType = methodCall.getDefinedVariable() == null ? null : methodCall
                            .getDefinedVariable().getType().getElementType();
                    if (UModelGeneralType.isIntegerType(returnedElementType)) {
                        GlobalVariable errnoGlobalVariable = GlobalVariable.getGlobalVariable(returnedElementType,
                                "errno", null);
                        UnaryOperatorExpression addressOfErrno = new UnaryOperatorExpression(UnaryOperator.ADDRESS,
                                errnoGlobalVariable);
                        // The new definition keeps the call's source location and changeable
                        // block, so the replacement sits in the same place in the graph.
                        Definition definition = new Definition(methodCall.getSourceLocation(),
                                methodCall.getDefinedVariable(), addressOfErrno, true, false, elem.getChangeableBlock());

                        USubCfg.replaceGraphElement(subCfg, elem, definition);
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless all of the following hold: the current element is a MethodExit, the
     * dialect id is "cpp", the previous element is a MethodEntering, the errno global is found,
     * and a region exists for it in the simulation state.
     */
    public static void setErrnoToUnknown(ISimulationContext context) {
        IFlowPathElementPointer pointer = context.getCurrentElement();
        IPathElement element = pointer.getPathElement();
        if (element instanceof MethodExit && "cpp".equals(context.getLanguageDialect().getId())) {
            // Method was not entered
            IFlowPathElementPointer previous = pointer.getPrevious();
            if (previous != null && previous.getPathElement() instanceof MethodEntering) {
                FlowPath path = pointer.getFlowPath();
                PathSimulationState state = context.getSimulationState();
                // A new visitor is created on each call, so the errno global it finds is cached
                // only for this single lookup.
                GlobalVariable errnoGlobalVariable = new ErrnoLValueRegionVisitor().getErrnoGlobalVar(path);
                if (errnoGlobalVariable != null) {
                    Region errnoRegion = USimulationStateReading.getRegion(state, errnoGlobalVariable);
                    if (errnoRegion != null) {
                        state.setValue(errnoRegion, state.createUnknownValue(), context);
                    }
                }
            }
        }
    }

    /**
     * Caches the first successful result of getErrnoGlobalVar. Within one scan every matching
     * global overwrites the field, so the last one visited wins.
     */
    public static final class ErrnoLValueRegionVisitor implements ISimpleLValueRegionVisitor {

        private GlobalVariable _errnoGlobalVar = null;
        /**
         * Compiled once when the class loads, from the configured errno variable regex.
         */
        private static Pattern _MATCHER = Pattern.compile(FAGlobalProperties.INSTANCE.getErrnoVariableRegex());

        public GlobalVariable getErrnoGlobalVar(FlowPath path) {
            // Once a variable has been found, later calls return it without scanning again, even
            // for a different path.
            if (_errnoGlobalVar != null)
                return _errnoGlobalVar;

            path.getSimulationState().getEnvironment().globals().visitSimpleLValueRegionPairs(this);
            return _errnoGlobalVar;
        }

        @Override
        public void visit(ISimpleLValue variable, Region region) {
            if (variable instanceof GlobalVariable) {
                GlobalVariable globalVar = (GlobalVariable)variable;
                if (UModelGeneralType.isIntegerType(globalVar.getType())) {
                    // A global is chosen only if its type is an integer type and its whole name
                    // matches.
                    if (_MATCHER.matcher(globalVar.getName()).matches()) {
                        _errnoGlobalVar = globalVar;
                    }
                }
            }
        }
    }

}
