/*
 * Recognises points on a simulated path where memory is released, and reports the released regions
 * or constants to a visitor supplied by the caller. Calls that the combined open/close model
 * matcher recognises are handled by walking the regions their close description affects. A region
 * is skipped when the open description affects it for the same call or when the region matcher
 * rejects it. When memory-resource processing is enabled, IDeallocation elements are handled
 * instead, by visiting the region or constant of the deallocated object directly. A shared
 * traverser handles dereference-affected parameters the same way as affected ones.
 */
package com.ellelia.flowanalysis.common.core.rules.leaks;

import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.IExpressionValueVisitor;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.MultiAspectModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;

import java.util.Collection;

public final class MemoryDeallocationMatcher {

    /**
     * Matches calls against one combined descriptor built from the open-resource, close-resource
     * and non-null-return aspects, with no aspects in the second list.
     */
    private final IMethodCallMatcher _freeFunctionMatcher;
    private final IRegionMatcher _regionMatcher;
    private final boolean _processCppMemoryLeaks;

    /**
     * Builds the modelers from the XML models of the open-resource aspect and takes the C++
     * deallocation switch from the parameters.
     */
    public MemoryDeallocationMatcher(ResourceParameters resourceParameters, IRegionMatcher regionMatcher) {
        this(resourceParameters.getModelersBuilder(UModels.getXmlModels(ModelAspectId.OPEN_RESOURCE_MODEL)), regionMatcher,
                resourceParameters.shouldProcessMemoryResource());
    }

    public MemoryDeallocationMatcher(IModelersBuilder modelersBuilder, IRegionMatcher regionMatcher,
                                            boolean processCppMemoryLeaks) {
        _freeFunctionMatcher = new MethodCallMatcher<>(UModels.getMultiAspectModeler(modelersBuilder,
                new ModelAspectId[]{ModelAspectId.OPEN_RESOURCE_MODEL, ModelAspectId.CLOSE_RESOURCE_MODEL, ModelAspectId.RETURN_NON_NULL},
                new ModelAspectId[]{}));
        _regionMatcher = regionMatcher;
        _processCppMemoryLeaks = processCppMemoryLeaks;
    }

    public IMethodCallMatcher getFreeFunctionMatcher() {
        return _freeFunctionMatcher;
    }

    /**
     * Returns the matched descriptor only for matched MethodEntering calls. For IDeallocation
     * elements and for any unmatched element it returns null, so a null result does not mean that
     * nothing was visited.
     */
    public MultiAspectModelDescriptor visitDeallocatedValues(final IExpressionValueVisitor visitor, IPathElement pathElement,
            final SimulationBasedRuleEnforcer.RuleState ruleState) {
        if (pathElement instanceof MethodEntering) { // C/C++ style
            MethodCallPathElement closeFunctionMethodCall = (MethodCallPathElement)pathElement;
            final ISimulationContext context = ruleState.getSimulationContext();
            SimulationState simulationState = ruleState.getSimulationState();
            MultiAspectModelDescriptor descriptor = getDeallocationDescriptor(pathElement, simulationState);
            // Calls with no descriptor leave the visitor untouched.
            if (descriptor == null) {
                return null;
            }

            IMethodDescriptor openDescriptor = (IMethodDescriptor) descriptor.getDescriptor(ModelAspectId.OPEN_RESOURCE_MODEL);
            IMethodDescriptor closeDescriptor = (IMethodDescriptor) descriptor.getDescriptor(ModelAspectId.CLOSE_RESOURCE_MODEL);
            // The visits below exclude any region that the open description affects for this same
            // call.
            final Collection<Region> openedRegions = _TRAVERSER.getAffectedRegions(closeFunctionMethodCall.getMethodCall(),
                    openDescriptor, context);

            _TRAVERSER.visitAffectedValues(new IExpressionValueVisitor() {

                @Override
                public void visit(Constant constant) {
                    visitor.visit(constant);
                }

                @Override
                public void visit(Region region) {
                    // When the freed region holds a value, every region referring to that value is
                    // considered, so aliases are reported too. For example, if p and q both refer
                    // to one value, freeing through p visits both p and q, provided each passes
                    // the matcher and is not opened by the call.
                    Value value = context.getSimulationState().getValue(region);
                    if (value != null) {
                        Collection<Region> regions = context.getSimulationState().getReferringRegions(value);
                        for (Region reg : regions) {
                           if (_regionMatcher.match(reg, context) && !openedRegions.contains(reg)) {
                              visitor.visit(reg);
                           }
                        }
                    } else if (_regionMatcher.match(region, context) && !openedRegions.contains(region)) {
                        visitor.visit(region);
                    }
                }
            }, closeFunctionMethodCall, context, true, closeDescriptor);
            return descriptor;
        } else if (_processCppMemoryLeaks && pathElement instanceof IDeallocation) {
            // C++ style
            ITyped object = ((IDeallocation)pathElement).getDeallocatedObject();
            // An lvalue is resolved to its region without listening and is reported only if the
            // region matcher accepts it; constants are passed on without filtering.
            if (object instanceof ILValue) {
                ISimulationContext context = ruleState.getSimulationContext();
                Region region = USimulationState.getRegionNoListening(context, (ILValue)object);
                if (_regionMatcher.match(region, context)) {
                    visitor.visit(region);
                }
            } else if (object instanceof Constant) {
                visitor.visit((Constant)object);
            }
        }

        return null;
    }

    /**
     * Null for any element that is not a MethodEntering, and for calls that the free-function
     * matcher does not associate with a descriptor.
     */
    public MultiAspectModelDescriptor getDeallocationDescriptor(IPathElement pathElement, SimulationState simulationState)  {
        if (pathElement instanceof MethodEntering) {
            MethodEntering methodEntering = (MethodEntering)pathElement;
            IMethodCall methodCall = methodEntering.getMethodCall();
            return (MultiAspectModelDescriptor) _freeFunctionMatcher.getAssociatedObject(methodCall,
                    methodEntering.getTargetMethod(), simulationState);
        }
        return null;
    }

    /**
     * For method entries this takes the first call argument, so the call needs at least one
     * argument or the array access fails. IDeallocation elements yield their object, and any other
     * element raises IllegalStateException.
     */
    public static ITyped getDeallocatedExpression(IPathElement pathElement)  {
       if (pathElement instanceof MethodEntering) {
           MethodCallPathElement closeFunctionMethodCall = (MethodCallPathElement)pathElement;
           return (ITyped)closeFunctionMethodCall.getMethodCall().getParameters()[0];
       } else if (pathElement instanceof IDeallocation) {
           return ((IDeallocation)pathElement).getDeallocatedObject();
       } else {
           throw new IllegalStateException("Should never happen");
       }
     }

    /**
     * Shared across all matcher instances.
     */
    private final static AffectedValuesTraverserHack _TRAVERSER = new AffectedValuesTraverserHack();

    @SuppressWarnings("complexity")
    private final static class AffectedValuesTraverserHack extends AffectedValuesTraverser {

        AffectedValuesTraverserHack() {
            super(true, false, true);
        }

        /**
         * Descriptors marked DEREF_AFFECTED are handled the same as AFFECTED ones; every other
         * descriptor passes through unchanged.
         */
        @Override
        protected IMethodDescriptor.LValueDescriptor getDescriptor(IMethodDescriptor.LValueDescriptor o) {
            if (o == IMethodDescriptor.LValueDescriptor.DEREF_AFFECTED) {
                return IMethodDescriptor.LValueDescriptor.AFFECTED; // C++ style
            }
            return o;
        }

    }
}
