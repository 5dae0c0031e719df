/*
 * Applies a called method's model contracts to the symbolic simulation state and looks up
 * per-method descriptors and CFGs from a method info provider. Descriptors are fetched per aspect
 * (return not null, parameter not null, string format) and fall back to
 * UMethodDescriptor.EMPTY_DESCRIPTOR when the provider has none, so callers query them without
 * null checks. Non-null contracts are applied by USimulationState.initializeReference on scalar
 * reference regions, passing false for the returned value and true for parameters. The parameter
 * contract reads actual parameter regions from the top of the call-stack variables, so it needs
 * the callee's frame to be on top when it is called.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.FormatStringParser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.UMethodDescriptor;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public final class UMethodInfo {

    private UMethodInfo() {
    }

    public static void applyResultNotNullContract(ISimulationContext context,
            MethodCallPathElement methodCallPathElement, Region returnedRegion) {
        // The descriptor is never null, because lookup falls back to the empty descriptor.
        IMethodDescriptor mdNotNull = getMethodDescriptor(methodCallPathElement, ModelAspectId.RETURN_NON_NULL,
                context.getGuide().getMethodInfoProvider());
        if (mdNotNull.getReturnedValueDescriptor().isAffected()) {
            // The region is cast to ScalarRegion without a check whenever the contract affects the
            // return value, so callers must pass a scalar region in that case.
            USimulationState.initializeReference(context, (ScalarRegion) returnedRegion, false);
        }
    }

    public static void applyParametersNonNullContract(PathSimulationState simulationState, ISimulationContext context,
            MethodCallPathElement methodCallPathElement) {
        IMethodDescriptor mdNotNull = getMethodDescriptor(methodCallPathElement,
            ModelAspectId.PARAMETER_NON_NULL, context.getGuide().getMethodInfoProvider());

        IMethodDescriptor mdStringFormat = getMethodDescriptor( methodCallPathElement,
                ModelAspectId.STRING_FORMAT, context.getGuide().getMethodInfoProvider());

        // peek reads the top call-stack frame without removing it; its actual parameter regions
        // are indexed like the descriptor's parameters.
        IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
        Region[] actualParameterRegions= variables.getActualParameterRegions();
        
        FormatStringParser.ParameterDescriptor[] stringFormatParameters = null;
        
        for (int i = 0; i < actualParameterRegions.length; i++) {
            if (mdNotNull.getParameterDescriptor(i).isAffected()) {
                applyNonNullContract(context, actualParameterRegions[i]);
            }
            // For a format-string parameter, the reference is followed to its target region and
            // that region's value is read. Only a string constant there can be parsed, so a format
            // built at run time adds no contracts.
            if (mdStringFormat.getParameterDescriptor(i).isAffected()) {                
                Region referenceRegion = USimulationStateReading.getReferenceTarget( simulationState, actualParameterRegions[i] );
                
                Value value = USimulationStateReading.getRegionValue( simulationState, referenceRegion );
                if( value instanceof StringConstant ){
                    FormatStringParser parser = new FormatStringParser(((StringConstant)value).getStringValue());
                    stringFormatParameters = parser.getParameterDescriptors();
                    // The j-th conversion of the format maps to parameter i+j+1, the arguments
                    // after the format. Example: printf("%d %s", n, p) with the format at index 0
                    // leaves n alone and makes p (index 2) non-null. The second bound stops at the
                    // last actual parameter when the format has more conversions than the call has
                    // arguments.
                    for( int j = 0; j < stringFormatParameters.length && i+j+1 < actualParameterRegions.length; j++) {
                        if( stringFormatParameters[j]._type == 's' ) {
                            applyNonNullContract(context, actualParameterRegions[i+j+1]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only scalar regions of non-primitive type get the contract; primitive scalars and other
     * region kinds are left unchanged.
     */
    private static void applyNonNullContract(ISimulationContext context, Region region) {
        if (region instanceof ScalarRegion) {
            ScalarRegion actualParameterRegion = (ScalarRegion) region;
            if (!actualParameterRegion.getType().isPrimitive()) {
                USimulationState.initializeReference(context, actualParameterRegion, true);
            }
        }
    }

    /**
     * The target method from the path element takes precedence, and the method call's own target
     * is used only when that is null.
     */
    public static IMethodDescriptor getMethodDescriptor(MethodCallPathElement methodCallPathElement, ModelAspectId aspect, IMethodInfoProvider methodInfoProvider) {
        IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
        if (targetMethod == null) {
            targetMethod = methodCallPathElement.getMethodCall().getTargetMethod();
        }
        return getMethodDescriptor(methodInfoProvider, targetMethod, aspect);
    }

    /**
     * Returns the method's CFG only when exactly one is associated with it. Zero or several CFGs
     * give null, logged only under verbose debug logging, so callers must handle null.
     */
    public static IMethodCfg getMethodCfg(IMethodInfoProvider methodInfoProvider, IModelMethod method) {
        IMethodInfo methodInfo = methodInfoProvider.getMethodInfo(method);
        IMethodCfg[] cfgs = methodInfo.getCfgs();
        if (cfgs.length != 1) {
            if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
                Logger.INSTANCE.debug(() -> "Not 1, but " + cfgs.length + " CFGs are associated with method: "
                        + UModelMethod.getFullMethodName(method, true) + IStringConstants.LINE_SEPARATOR
                        + "\tmethod.toString(): " + method + IStringConstants.LINE_SEPARATOR
                        + "\tIMethodInfo class: " + methodInfo.getClass().getName());
            }
            return null;
        }
        return cfgs[0];
    }

    private static IMethodDescriptor getMethodDescriptor(IMethodInfoProvider methodInfoProvider, IModelMethod method, ModelAspectId aspect) {
        // The provider's property is cast to IMethodDescriptor, so for these aspects the provider
        // must store descriptors.
        IMethodDescriptor result = (IMethodDescriptor) methodInfoProvider.getModelProperty(method, aspect);
        if (result != null) {
            return result;
        }
        return UMethodDescriptor.EMPTY_DESCRIPTOR;
    }

}
