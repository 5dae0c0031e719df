/*
 * Helpers for tainted-data rules that run over symbolic simulation: they carry taint across a
 * method entry, decide whether a region or expression holds a numeric value, and map tracked sets,
 * regions and descriptors to indices, messages and categories. propagateOnMethodEntering describes
 * which arguments and which receiver of a call are lvalues and takes the first propagation
 * descriptor for that call. It then finds the regions inside the callee that the call touches, and
 * each non-empty tracked set walks its reachable transitions into them. The numeric checks share
 * the _excludedNumeric name set, and the index helpers walk lists and sets in their iteration
 * order.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.leaks.UResourceLeaks;
import com.ellelia.flowanalysis.common.core.util.BoxedTypesUtil;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.MethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataMethodDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommonTaintedDataUtil {

    /**
     * The region of each argument that is an lvalue is looked up without listening, and every
     * tracked set of the rule state is queried with it; the call's target object is then handled
     * the same way. Plain argument expressions and targets that are not lvalues are passed over.
     */
    public static void forceTransitions(IMethodCall methodCall, RuleState ruleState) {
        ISimpleExpression[] params = methodCall.getParameters();
        ISimulationContext context = ruleState.getSimulationContext();
        for (ISimpleExpression param : params) {
            if (param instanceof ILValue) {
                ArrayList<TrackedSet> trcakedSets = ruleState.getTrackedSetsArrayList();
                for (TrackedSet trackedSet : trcakedSets) {
                    trackedSet.contains(USimulationState.getRegionNoListening(context, (ILValue) param));
                }
            }
        }
        ITyped targetObject = methodCall.getTargetObject();
        if (targetObject instanceof ILValue) {
            ArrayList<TrackedSet> trcakedSets = ruleState.getTrackedSetsArrayList();
            for (TrackedSet trackedSet : trcakedSets) {
                trackedSet.contains(USimulationState.getRegionNoListening(context, (ILValue) targetObject));
            }
        }
    }

    public static void propagateOnMethodEntering(RuleState ruleState, MethodEntering st, TaintedDataPropagationFragments propagations, Propagation propagation) {
        IMethodCall methodCall = st.getMethodCall();
        // The descriptor's first field is the mask of lvalue parameters. Its last flag is true
        // only when the receiver is an lvalue, so a static call or a call on a temporary yields
        // false there.
        IMethodDescriptor methodDescriptor = new MethodDescriptor(UValue.getLValueParametersMask(methodCall), false, methodCall.getTargetObject() instanceof ILValue);
        // Only the first descriptor returned for this call is used.
        IMethodDescriptor parametersDescriptor = propagations.getPropagationDescriptors(methodCall, methodDescriptor).getFirst();
        Collection<Region> result = UResourceLeaks.PARAMETERS_THIS_RESOURCES_TRAVERSER.getAffectedRegionsInsideOfMethod(methodCall, parametersDescriptor, ruleState.getSimulationContext());
        ArrayList<TrackedSet> trackedSets = ruleState.getTrackedSetsArrayList();
        for (TrackedSet trackedSet : trackedSets) {
            // Empty tracked sets are skipped, so no visitor is created for them.
            if (!trackedSet.isEmpty()) {
                trackedSet.visitReachableTransitions(result, new TaintedDataPropagationFragments.ForwardPropagatingVisitor(propagation, ruleState, trackedSet), ruleState.getSimulationState(), false);
            }
        }
    }

    /**
     * A null type is never numeric. BoxedTypesUtil.isBoxed is compared with Boolean.TRUE, so both
     * false and a null result count as not boxed. For example, int gives true, and char or
     * java.lang.Byte give false because their names are in _excludedNumeric.
     */
    private static boolean isNumerical(IModelGeneralType type) {
        return type != null && (type.isPrimitive() || Boolean.TRUE == BoxedTypesUtil.isBoxed(type)) && !_excludedNumeric.contains(type.getName());
    }

    /**
     * Scalar regions are judged by their own type and structure regions by the base type of their
     * general type; any other region, including null, gives false.
     */
    public static boolean isNumerical(Region region) {
        if (region instanceof ScalarRegion &&
            isNumerical(((ScalarRegion) region).getType())) {
            return true;
        }
        if (region instanceof StructureRegion &&
            isNumerical(((StructureRegion) region).getGeneralType().getBaseIModelGeneralType())) {
            return true;
        }
        return false;
    }

    public static boolean isNumerical(ISimpleExpression simpleExpression) {
        return (simpleExpression instanceof ITyped && isNumerical(((ITyped) simpleExpression).getType()));
    }

    /**
     * The checks run in a fixed order: the region, then the expression, and only then the region's
     * reference target read from the simulation state. An expression of pointer or by-ref type
     * returns false before that last step, so the target behind a pointer never makes the value
     * numeric.
     */
    public static boolean isNumerical(Region region, ISimpleExpression simpleExpression, PathSimulationState simulationState) {
        if (isNumerical(region)) {
            return true;
        }
        if (isNumerical(simpleExpression)) {
            return true;
        }
        if (simpleExpression instanceof ITyped &&
            UModelGeneralType.isPointerOrByRef(((ITyped) simpleExpression).getType())) {
            return false;
        }
        Region target = USimulationStateReading.getReferenceTarget(simulationState, region);
        if (isNumerical(target)) {
            return true;
        }
        return false;
    }

    /**
     * Names of character and byte types as spelled in C/C++, Java and .NET. A type whose name is
     * here is not numeric even when it is primitive or boxed. The set is an anonymous HashSet
     * subclass filled in its instance initializer, which is why it declares a serialVersionUID.
     */
    private static Set<String> _excludedNumeric = new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("char");
            add("signed char");
            add("unsigned char");
            add("java.lang.Character");
            add("System.Char");
            add("byte");
            add("java.lang.Byte");
            add("System.Byte");
        }
    };

    /**
     * A call is skipped only when its target method resolves and Configuration reports a CFG for
     * it; unresolved targets and targets without a CFG return false.
     */
    public static final MethodPropagationGuide IGNORE_MODELS_MPG = new MethodPropagationGuide() {

        @Override
        public boolean shouldBeSkipped0(MethodCallPathElement methodCall, RuleState ruleState) {
            IModelMethod method = methodCall.getTargetMethod();
            if (method == null || !Configuration.isCfgAvailable(method)) {
                return false;
            }
            return true;
        }

    };

    /**
     * Accepts every region by returning true and ignores the region, the message and the rule
     * state.
     */
    public static ITaintedDataListener EMPTY_LISTENER = new ITaintedDataListener() {
        @Override
        public boolean taintedRegionFound(Region region, String message, RuleState ruleState) {
            return true;
        }
    };

    /**
     * Reads the value stored under DESCRIPTOR in the tracked set. A String is returned as is, and
     * a TaintedDataMethodDescriptor yields its message in the form chosen by bLegacyMessage.
     * Anything else, including no value, yields null.
     */
    public static String getCauseMessage(TrackedSet trackedSet, boolean bLegacyMessage) {
        Object taintedDescriptor = trackedSet.getValue(DESCRIPTOR);
        if (taintedDescriptor instanceof String)
            return (String) taintedDescriptor;
        else if (taintedDescriptor instanceof TaintedDataMethodDescriptor) {
            return ((TaintedDataMethodDescriptor) taintedDescriptor).getMessage(bLegacyMessage);
        }
        return null;
    }

    public static TaintedDataCategory.ParameterizableTaintedDataCategory getCategory(Object descriptor) {
        // The descriptor's category is cast to ParameterizableTaintedDataCategory, so a category
        // of another kind throws ClassCastException.
        if (descriptor instanceof TaintedDataMethodDescriptor) {
            return (TaintedDataCategory.ParameterizableTaintedDataCategory) ((TaintedDataMethodDescriptor) descriptor).getCategory();
        }
        if (descriptor instanceof String) {
            // The substring tests are case-sensitive and run in order, so the first match wins:
            // "file stream" maps to files, not streams. A string containing none of the three
            // words gives null.
            String sValue = (String) descriptor;
            if (sValue.contains("file")) {
                return TaintedDataCategory.TAINTED_DATA_SOURCE_FILES;
            } else if (sValue.contains("pipe")) {
                return TaintedDataCategory.TAINTED_DATA_SOURCE_PIPES;
            } else if (sValue.contains("stream")) {
                return TaintedDataCategory.TAINTED_DATA_SOURCE_STREAMS;
            }
        }
        return null;
    }

    /**
     * Returns the zero-based position of the first set equal to trackedSet, or -1 when none is;
     * for sets [A, B, C] and B the result is 1.
     */
    public static int getTrackedSetNo(TrackedSet trackedSet, List<TrackedSet> trackedSets) {
        int result = 0;
        for (TrackedSet set : trackedSets) {
            if (set.equals(trackedSet)) {
                return result;
            }
            result++;
        }
        return -1;
    }

    /**
     * Returns the zero-based position of region in the tracked set's iteration order, compared by
     * equals, or -1 when it is absent.
     */
    public static int getRegionNo(TrackedSet trackedSet, Region region) {
        int result = 0;
        for (Region reg : trackedSet) {
            if (reg.equals(region)) {
                return result;
            }
            result++;
        }
        return -1;
    }

    /**
     * Works as the inverse of getRegionNo as long as the set's iteration order does not change
     * between the calls. It counts no down once per region and returns the region where it reaches
     * 0. A no at or past the size, or a negative one, never reaches 0 and gives null.
     */
    public static Region getRegion(TrackedSet trackedSet, int no) {
        for (Region region : trackedSet) {
            if (no == 0) {
                return region;
            }
            no--;
        }
        return null;
    }

    /**
     * DESCRIPTOR is the key under which getCauseMessage reads the tainted-data descriptor from a
     * tracked set.
     */
    public static final String DESCRIPTOR = "DESCRIPTOR";
    public static final String NO_OF_OMITTED_ELEMENTS = "NO_OF_OMITTED_ELEMENTS";
    public static final String NUMERICAL = "NUMERICAL";
    public static final String CONNECTED = "CONNECTED";
}
