/*
 * Reports calls whose salt argument is an array filled only with constants. The constructor parses
 * the supplied model stream into a matcher for SALT calls. The violation detector watches each
 * simulated path element and keeps shared tracked sets of array regions that still hold only
 * constants. A region starts being tracked when a whole array of constants is assigned to a
 * variable. Tracking stops when an element gets a non-constant value, or when the array is passed
 * to a call that is not entered. On each matched call, a constant array argument, or one whose
 * region is still tracked, is reported.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

public class DotNetRandomSaltRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
	
	/**
	 * Built from the SALT modeler; on each MethodEntering it picks out the argument that the model
	 * marks for that call.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _saltBufferByteMatcher;

	/**
	 * The model stream is parsed once here with a single SALT interpreter, so each enforcer
	 * instance carries its own matcher.
	 */
	public DotNetRandomSaltRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream model) {
		super(parameters, descriptor);
		IModelInterpreter[] aModelInterpreters = { new SimpleModelAspectInterpreter(ModelAspectId.SALT, "salt") };		
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model}, aModelInterpreters);
		_saltBufferByteMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.SALT));
	}
	
	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new DotNetRandomSaltVD(state);
	}

	private class DotNetRandomSaltVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected DotNetRandomSaltVD(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void postSimulation(IPathElement element) {
			// The base traversal handles the element first; the checks below then read the path's
			// current simulation state.
			super.postSimulation(element);
			
			if( element instanceof ISingleDefinition ) {
				ISingleDefinition singleDefinition = (ISingleDefinition)element;
				if( singleDefinition.getDefinedVariable() instanceof ArrayElementAccess ) {
					ArrayElementAccess arrayAccess = (ArrayElementAccess)singleDefinition.getDefinedVariable();
					// Writing a constant keeps an all-constant buffer constant, so its tracking
					// stays; for example, buf[0] = 7 on a tracked buffer changes nothing.
					if( isConstant(singleDefinition.getDefiningExpression()) ) {
						// skip assigning new value (not relevant).
						return;
					}
					
					Region arrayRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), arrayAccess.getArray());
					// A null region means there is nothing to look up, and tracking is left alone.
					TrackedSet trackedSet = (arrayRegion != null) ? getState().getFirstContainsTrackedSet(arrayRegion) : null;
					if( trackedSet != null ) {
						// array element is changed, tracking is no longer relevant.
						trackedSet.clear();
					}
					
					// Element writes end here, so an element write never starts tracking and never
					// reaches the call checks below.
					return;
				}
				
				// A whole-array definition whose elements all resolve to constants, such as x =
				// new byte[]{1, 2, 3}, starts tracking x's region.
				if( isConstantArray(singleDefinition.getDefiningExpression()) ) {
					Region definedVariableRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), singleDefinition.getDefinedVariable());
					if( definedVariableRegion == null ) {
						return;
					}
					TrackedSet trackedSet = getState().getFirstContainsTrackedSet(definedVariableRegion);
					// If a tracked set already holds this region it is left as it is, so assigning
					// again does not add a duplicate entry.
					if( trackedSet == null ) {
						getState().getFirstEmptyTrackedSet().add(definedVariableRegion); // first assignment to buffer, setup tracking.
					}
				}
			}
			
			if( element instanceof MethodEntering ) {
				// The listener gets the matched argument and its region. A report needs either a
				// constant array passed directly or a region that is still tracked.
				UAffectedElement.invokeActionOnAffectedElement(_saltBufferByteMatcher, ((MethodEntering)element).getMethodCall(), getState(), new AbstractAffectedElementListener() {
					public void performAction(ILValue value, Region region) {
						if( (value instanceof TemporaryVariable && isConstantArray(value)) // constant array passed directly
							|| getState().getFirstContainsTrackedSet(region) != null ) { // buffer still holds its constant values
							
							String sName = UExpressionDumper.getPresentationForExpression(getPath(), value);
							// The first error pattern is formatted with the argument's displayed
							// expression; violateAndContinueFlow lets the path go on, so later
							// calls on the same path can be reported too.
							String sMessage = UFormat.format(DotNetRandomSaltRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[]{ sName });
							violateAndContinueFlow(sMessage);
						}
					}
				});
			}
			
			// Only exits whose path element at offset 1 from the end is a MethodEntering are
			// handled. For those, every lvalue argument with a tracked region loses its tracking.
			if( element instanceof MethodExit && getPath().getPathElementFromEnd(1) instanceof MethodEntering ) {
				MethodExit methodExit = (MethodExit)element;
				// if array passed just clear everything
				for( ISimpleExpression param : methodExit.getMethodCall().getParameters() ) {
					if( param instanceof ILValue ) {
						Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)param);
						TrackedSet trackedSet = (region != null) ? getState().getFirstContainsTrackedSet(region) : null;
						if( trackedSet != null ) {
							// array may be changed by the call, tracking is no longer relevant.
							trackedSet.clear();
						}
					}
				}
			}
		}
	
		/**
		 * Gets the provider of an array's initial contents, either directly from an
		 * ArrayInitExpression or from the ArrayRegion that an array-typed lvalue denotes or
		 * references. It returns null in every other case, including when the provider is of
		 * another kind.
		 */
		private ArrayInitValueProvider getArrayInitValueProvider(IExpression expression) {
			if (expression instanceof ArrayInitExpression) {
				IValueProvider valueProvider = ((ArrayInitExpression) expression).getValueProvider();
				return(valueProvider instanceof ArrayInitValueProvider) ? (ArrayInitValueProvider) valueProvider : null;
			}
			
			if (!(expression instanceof ILValue)) {
				return null;
			}
			
			ILValue value = (ILValue) expression;
			if (!value.getType().isArray()) {
				return null;
			}
			
			ArrayRegion region = getArrayRegion(value);
			if (region == null) {
				return null;
			}
			
			IValueProvider valueProvider = region.getValueProvider();
			
			return (valueProvider instanceof ArrayInitValueProvider) ? (ArrayInitValueProvider) valueProvider : null;
		}
	
		/**
		 * True only when a provider exists and every accessed value resolves to a Constant, so an
		 * initializer with no accessed values counts as constant. For {1, n} the result is true
		 * only if the state resolves n to a Constant.
		 */
		private boolean isConstantArray(IExpression expression) {
			ArrayInitValueProvider provider = getArrayInitValueProvider(expression);
			if (provider == null) {
				return false;
			}
	
			for (ISimpleExpression simpleExpression : provider.getAccessedValues()) {
				if (!isConstant(simpleExpression)) {
					return false;
				}
			}
	
			return true;
		}

		/**
		 * If the value's region is not itself an ArrayRegion, it is followed once as a reference,
		 * so a variable holding an array reference yields that array. It returns null when neither
		 * region is an ArrayRegion.
		 */
		private ArrayRegion getArrayRegion(ILValue value) {
			Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), value);	
			if (region instanceof ArrayRegion) {
				return (ArrayRegion) region;
			}
			
			Region refRegion = (region != null) ? USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region) : null;
			return (refRegion instanceof ArrayRegion) ? (ArrayRegion) refRegion : null;
		}
	
		/**
		 * A simple expression is first replaced by the value the simulation state holds for it, so
		 * a temporary known to hold 5 counts as constant; any other expression is tested as it
		 * stands.
		 */
		private boolean isConstant(IExpression expression) {
			IExpression value = expression instanceof ISimpleExpression 
					? USimulationStateReading.getValue(getPath().getSimulationState(), (ISimpleExpression) expression) 
					: expression;
			return value instanceof Constant;
		}
	}
}
