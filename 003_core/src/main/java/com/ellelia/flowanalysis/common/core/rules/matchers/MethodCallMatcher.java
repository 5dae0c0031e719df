/*
 * Adapts an AbstractMethodMatcher, which looks up an associated object either by method or by
 * method and receiver type, to method calls. A call matches exactly when that lookup yields a
 * non-null object. Static, constructor and lambda methods are looked up by method alone. For other
 * methods the receiver type is resolved first: statically from the call's target object, or, when
 * a simulation state is given, refined from the target value's runtime type. Both kinds of lookup
 * are memoized in two maps owned by the instance, and each public entry point is timed by a shared
 * profiler.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.HashMap;

public class MethodCallMatcher<A> implements IMethodCallMatcher<A> {

    /**
     * Source of every associated object; its results are cached below and its toString is reused.
     */
    private final AbstractMethodMatcher<A> _methodMatcher;

    // fields used to memorize associated object match results to speed up work
    private final HashMap<IModelMethod, A> _NO_TYPE_ASSOCIATED_OBJECT_CACHE = new HashMap<IModelMethod, A>();
    /**
     * Keyed by method and resolved receiver type together, so one method can map to different
     * objects for different receivers. Both maps also store null results.
     */
    private final HashMap<Pair<IModelMethod, IModelType>, A> _TYPE_ASSOCIATED_OBJECT_CACHE = new HashMap<Pair<IModelMethod, IModelType>, A>();

    public MethodCallMatcher(AbstractMethodMatcher<A> methodMatcher) {
        _methodMatcher = methodMatcher;
    }

    /*
     * @see com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher#match(IMethodCall,IModelMethod)
     */
    @Override
    public boolean match(IMethodCall methodCall, IModelMethod targetMethod) {
        // stop sits in the finally block, so each early return below still closes the measurement.
        _PROFILER.start();
        try {
            // A call without a resolved target method never matches.
            if (targetMethod == null) {
                return false;
            }
            // Static, constructor and lambda methods use the method-only cache; any receiver type
            // is ignored.
            if (shouldUseTypeFromTargetObject(targetMethod)) {
                return getCachedAssociatedObject(targetMethod) != null;
            } else {
                // Static receiver type only; unlike the three-argument overload, nothing is
                // refined from simulation state.
                IModelType targetObjectType = getTargetObjectType(methodCall, targetMethod);
                // An instance call whose target object or type cannot be resolved does not match.
                if (targetObjectType == null) {
                    return false;
                } else {
                    return getCachedAssociatedObject(targetMethod, targetObjectType) != null;
                }
            }
        } finally {
            _PROFILER.stop();
        }
    }

    /*
     * @see com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher#match(IMethodCall,IModelMethod,SimulationState)
     */
    @Override
    public boolean match(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState) {
        _PROFILER.start();
        try {
            if (targetMethod == null) {
                return false;
            }

            if (shouldUseTypeFromTargetObject(targetMethod)) {
                return getCachedAssociatedObject(targetMethod) != null;
            } else {
                // Uses the receiver's refined runtime type when the state knows one, which can
                // select a more specific association than the static type would.
                IModelType targetObjectType = getTargetObjectTypeFromRefineableType(methodCall, targetMethod,
                        simulationState);
                if (targetObjectType == null) {
                    return false;
                } else {
                    return getCachedAssociatedObject(targetMethod, targetObjectType) != null;
                }
            }
        } finally {
            _PROFILER.stop();
        }
    }

    /*
     * @see com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher#getAssociatedObject(IMethodCall,IModelMethod,SimulationState)
     */
    @Override
    public A getAssociatedObject(IMethodCall methodCall, IModelMethod targetMethod, SimulationState simulationState) {
        // Follows the three-argument match branch for branch through the same caches, so match
        // returns true exactly when this returns non-null for the same inputs.
        _PROFILER.start();
        try {
            if (targetMethod == null) {
                return null;
            }
            if (shouldUseTypeFromTargetObject(targetMethod)) {
                return getCachedAssociatedObject(targetMethod);
            } else {
                IModelType targetObjectType = getTargetObjectTypeFromRefineableType(methodCall, targetMethod,
                        simulationState);
                if (targetObjectType == null) {
                    return null;
                } else {
                    return getCachedAssociatedObject(targetMethod, targetObjectType);
                }
            }
        } finally {
            _PROFILER.stop();
        }
    }

    /**
     * Returns null when the call has no target object. Otherwise it reduces the target's declared
     * type to a simple type and falls back to the method's declaring type when that reduction
     * gives null.
     */
    private static IModelType getTargetObjectType(IMethodCall methodCall, IModelMethod targetMethod) {
        ITyped targetObject = methodCall.getTargetObject();
        if (targetObject == null) {
            return null;
        } else {
            IModelType targetMethodDeclaringType = targetMethod.getDeclaringType();
            IModelType targetObjectType = UModelGeneralType.getTargetSimpleType(targetObject.getType());
            if (targetObjectType == null) {
                return targetMethodDeclaringType;
            }
            // When targetObjectType.isAssignableFrom(declaring type) holds, the declaring type
            // replaces it. For example, a target typed Object calling a method declared in List is
            // looked up as List.
            if (targetObjectType.isAssignableFrom(targetMethodDeclaringType)) {
                targetObjectType = targetMethodDeclaringType;
            }
            return targetObjectType;
        }
    }

    /**
     * Starts from the static receiver type and tries to narrow it from the target's value. A
     * defined type recorded for that value wins outright; otherwise the extender of the static
     * type is used; otherwise the static type stays. Non-simple refineable types are never used
     * for narrowing.
     */
    private static IModelType getTargetObjectTypeFromRefineableType(IMethodCall methodCall, IModelMethod targetMethod,
            SimulationState simulationState) {

        IModelType targetObjectType = getTargetObjectType(methodCall, targetMethod);
        Value value = getTargetObjectValue(simulationState, targetMethod, methodCall);
        // No value for the target object in this state: keep the static type.
        if (value == null)
            return targetObjectType;

        RefineableGeneralType refineableGeneralType = simulationState.getReferenceTargetType(value);
        if (refineableGeneralType != null && refineableGeneralType.isSimple()) {
            RefineableType refineableType = refineableGeneralType.getSimpleType();
            IModelType definedType = refineableType.getDefined();
            if (definedType != null) {
                return definedType;
            }
            IModelType extender = refineableType.getExtender(targetObjectType);
            if (extender != null) {
                return extender;
            }
        }
        return targetObjectType;
    }

    /**
     * Reads the receiver's current value from the simulation state; only a path state gives access
     * to the call stack.
     */
    private static Value getTargetObjectValue(AbstractSimulationState simulationState, IModelMethod targetMethod,
            IMethodCall methodCall) {

        ITyped targetObject = methodCall.getTargetObject();

        if (simulationState instanceof PathSimulationState && targetObject instanceof ILValue) {
            AbstractEnvironment environment = ((PathSimulationState) simulationState).getEnvironment();
            IMethodVariables variables = environment.peekCallStackVariables();
            IModelMethod method = variables.getMethod();
            // When the frame on top of the stack belongs to the method being matched, the receiver
            // is read from that frame's target-object region instead of from the target
            // expression.
            if (method.equals(targetMethod) || method.equals(methodCall.getTargetMethod())) {
                Region targetObjectRegion = variables.getTargetObjectRegion();
                // An instance frame must carry its receiver region; a missing one raises
                // IllegalStateException.
                if (targetObjectRegion == null)
                    throw new IllegalStateException("Unexpectedly got null target object"); //$NON-NLS-1$
                return simulationState.getValue(targetObjectRegion);
            } else {
                return USimulationStateReading.getValue(simulationState, targetObject);
            }
        } else {
            return USimulationStateReading.getValue(simulationState, targetObject);
        }
    }

    /**
     * True for static, constructor and lambda methods. Callers then skip receiver-type resolution
     * and use the method-only cache.
     */
    private static boolean shouldUseTypeFromTargetObject(IModelMethod method) {
        return UFlags.isStatic(method.getFlags()) || UFlags.isConstructor(method.getFlags())
                || UFlags.isLambdaMethod(method.getFlags());
    }

    @Override
    public String toString() {
        return _methodMatcher.toString();
    }

    /**
     * Static, so timings of every MethodCallMatcher instance go to the one meter name.
     */
    private final static PerformanceMeter _PROFILER = UProfiler.getMeter("MethodCallMatcher"); //$NON-NLS-1$

    @Override
    public A getAssociatedObject(IModelMethod targetMethod) {
        _PROFILER.start();
        try {
            return getCachedAssociatedObject(targetMethod);
        } finally {
            _PROFILER.stop();
        }
    }

    private A getCachedAssociatedObject(IModelMethod method) {
        // containsKey is used rather than a null check on get, so cached null results count as
        // hits and a non-matching method is not sent to the method matcher again.
        if (_NO_TYPE_ASSOCIATED_OBJECT_CACHE.containsKey(method)) {
            return _NO_TYPE_ASSOCIATED_OBJECT_CACHE.get(method);
        } else {
            // Cache association
            A associatedObject = _methodMatcher.getAssociatedObject(method);
            _NO_TYPE_ASSOCIATED_OBJECT_CACHE.put(method, associatedObject);
            return associatedObject;
        }
    }

    private A getCachedAssociatedObject(IModelMethod method, IModelType type) {
        Pair<IModelMethod, IModelType> methodTypePair = new Pair<IModelMethod, IModelType>(method, type);
        // Same null-caching rule as the method-only cache, here per method and type pair.
        if (_TYPE_ASSOCIATED_OBJECT_CACHE.containsKey(methodTypePair)) {
            return _TYPE_ASSOCIATED_OBJECT_CACHE.get(methodTypePair);
        } else {
            // Cache association
            A associatedObject = _methodMatcher.getAssociatedObject(method, type);
            _TYPE_ASSOCIATED_OBJECT_CACHE.put(methodTypePair, associatedObject);
            return associatedObject;
        }
    }
}
