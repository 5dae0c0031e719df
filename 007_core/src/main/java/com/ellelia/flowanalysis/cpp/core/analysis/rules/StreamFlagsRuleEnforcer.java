/*
 * Flags arguments passed to modelled stream flag-setting calls when the argument is a primitive
 * that did not come from a recognized format-flag type or constant. At an interesting method
 * leader, a suspicious-point matcher resets the shared set of reported nodes and starts the
 * violation search. The detector then walks forward without entering or leaving methods. Per-path
 * state tracks tainted expressions: values read at a node can add taint, definitions pass it on or
 * clear it, and cloning copies the set so each branch keeps its own.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModelXml;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class StreamFlagsRuleEnforcer extends ForwardRuleEnforcer {

	/**
	 * Matches call sites against the FLAGS_SET_MODEL aspect built from the model stream; it is set
	 * once in the constructor and after that only read by the detector.
	 */
	private IMethodCallMatcher<ModelMethodDescriptor> _flagsSetMatcher = null;
	/**
	 * Call nodes already reported in the current search. Each activation by the suspicious-point
	 * matcher replaces it with an empty set, and every detector of this enforcer instance uses the
	 * same set.
	 */
	private Set<IPathElement> _violationPoints = null;
			
	public StreamFlagsRuleEnforcer(InputStream model, ParameterizableMap parametersMap) {
		super(parametersMap);
		// Only the flags-set attribute of the model is interpreted, so the resulting builder
		// supplies that single modeler.
		IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] {new SingleAffectedValueInterpreter(ModelAspectId.FLAGS_SET_MODEL, UModelXml.ATTRIBUTE_FLAGS_SET[0])};
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model }, aModelInterpreters);
		_flagsSetMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.FLAGS_SET_MODEL));
	}
	
	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
		return new StreamFlagsSPMatcher(state);
	}
	
	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new StreamFlagsViolationDetector(state);
	}
	
	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new StreamFlagsRuleState(startingPath, trackedSetFactory);
	}
	
	/**
	 * Only nodes whose CFG element is an interesting method leader may start a search.
	 */
	@Override
	public boolean canBeSuspiciousPointImpl(IPathElement node) {
		return UControlFlowElement.isInterestingMethodLeader(node.getCfgElement());
	}
	
	private final class StreamFlagsSPMatcher extends ForwardSuspiciousPointMatcher {

		protected StreamFlagsSPMatcher(RuleState ruleState) {
			super(ruleState);
		}
		
		@Override
		public boolean preSimulation(IPathElement node) {
			if(canBeSuspiciousPoint(node)) {
				RuleState state = getState();
				// Resetting the reported-node set before activating the search keeps reports from
				// an earlier start point from suppressing reports in this one.
				if(state.isActive(this)) {
					_violationPoints = new LinkedHashSet<IPathElement>();
					state.activateViolationSearch();
				}
			}
			return super.preSimulation(node);
		}
		
	}
	
	private final class StreamFlagsViolationDetector extends ForwardViolationDetector {

		protected StreamFlagsViolationDetector(RuleState ruleState) {
			super(ruleState);
			// The search stays inside the method where it started: calls are neither entered nor
			// returned from.
			getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);	
			getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
		}
		
		@Override
		public boolean preSimulation(IPathElement node) {
			StreamFlagsRuleState state = (StreamFlagsRuleState) getState();
			// Values read at this node are checked for taint before the call check, so a bad value
			// passed directly as an argument is already in the set.
			state.preSimulation(node);
			// Only call entries not yet reported are checked; any other node goes straight to the
			// base class.
			if(node instanceof MethodEntering && !_violationPoints.contains(node)) {
				MethodEntering methodEntering = (MethodEntering) node;
				// The call must match the flags-set model under the current simulation state;
				// other calls pass through unchanged.
				if (_flagsSetMatcher.match(methodEntering.getMethodCall(), methodEntering.getTargetMethod(), state.getSimulationState())) {
					for (ISimpleExpression expression : methodEntering.getMethodCall().getParameters()) {
						// Each tainted argument raises its own violation, and the search continues
						// afterwards instead of stopping at the first report.
						if (state._badFlags.contains(expression)) {
							violateAndContinue(new StreamFlagsViolationTransition(state, StreamFlagsRuleEnforcer.this));
							_violationPoints.add(node);
						}
					}
				} 
				return super.preSimulation(node);
			}
			return super.preSimulation(node);
		}
		
		@Override
		public void postSimulation(IPathElement node) {
			StreamFlagsRuleState state = (StreamFlagsRuleState) getState();
			// Definitions are handled after simulation, so the defined variable's taint reflects
			// the values read at this node.
			state.postSimulation(node);
			super.postSimulation(node);
		}
		
		@Override
		public boolean shouldProcessFurther() {
			// Processing continues past every node except a canceling instruction.
			return !isCancelingInstruction();
		}
	}
	
	/**
	 * Per-path state holding the tainted expressions; the detector reads and updates it around
	 * each node.
	 */
	private class StreamFlagsRuleState extends RuleState {

		/**
		 * Primitive values not known to be stream flags; call arguments are looked up here by
		 * equals.
		 */
		private Set<ISimpleExpression> _badFlags = null;
		
		public StreamFlagsRuleState(FlowPath flowPath, ITrackedSetFactory trackedSetFactory) {
			super(flowPath, trackedSetFactory);
			_badFlags = new LinkedHashSet<ISimpleExpression>();
		}
		
		@Override
		public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
			StreamFlagsRuleState clone = (StreamFlagsRuleState) super.deepClone(clones);
			// A fresh set keeps additions and removals on one cloned path from appearing on the
			// other.
			clone._badFlags = new LinkedHashSet<ISimpleExpression>();
			clone._badFlags.addAll(_badFlags);
			return clone;
		}
		
		/**
		 * Only primitive-typed values are considered; anything else is never tainted and never
		 * receives taint.
		 */
		private boolean canBeFlagType(ITyped result) {
			return result.getType().isPrimitive();
		}

		/**
		 * A value is a proper flag when its type name is fmtflags or _Ios_Fmtflags and, if it is a
		 * constant, its text consists only of known flag names. A non-constant of either type is
		 * accepted as it is.
		 */
		private boolean isFlagType(ITyped result){
			String typeName = result.getType().getName();
			if( !"fmtflags".equals(typeName) && 
				!"_Ios_Fmtflags".equals(typeName)) {
				return false;
			}
			if (result instanceof Constant) {
				String expression = ((Constant) result).getExpression();
				return isValidConstantName(expression);
			}
			return true;
		}
		
		/**
		 * Splits on | and checks each trimmed part recursively. For example, "hex | showbase"
		 * becomes "hex " and " showbase", both of which match, while "hex|16" fails on "16".
		 */
		private boolean isValidConstantName(String constName){
			constName = constName.trim();
			boolean matches = false;
			if( constName.contains("|") ){
				matches = areValidConstantNames(constName.split("\\|"));
			}else{
				matches = _SIMPLE_CONSTANTS_PATTERN.matcher(constName).matches();
			}
			return matches;
		}
		
		private boolean areValidConstantNames(String[] names){
			for( String name : names){
				if( !isValidConstantName(name) ){
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Tainted means typed, primitive, and not a proper flag. A primitive fmtflags constant
		 * written "hex|16" is tainted, while an expression that is not ITyped never is.
		 */
		private boolean isBadFlagType(ISimpleExpression value) {
			if (! (value instanceof ITyped)) {
				return false;
			}
			ITyped typed = (ITyped) value;
			if (!canBeFlagType(typed)) {
				return false;
			}
			return !isFlagType(typed);
		}
		
		/**
		 * Adds every bad value read at the node; nothing is removed here.
		 */
		private void preSimulation(IPathElement node){
			IControlFlowElement cfe = node.getCfgElement();
			for (ISimpleExpression access : cfe.getAccessedValues()) {
				if (isBadFlagType(access)) {
					_badFlags.add(access);
				}
			}
		}
		
		/**
		 * Passes taint through single definitions: a primitive defined variable becomes tainted if
		 * it reads some other tainted value. Otherwise its earlier taint is cleared.
		 */
		private void postSimulation(IPathElement node) {
			IControlFlowElement cfe = node.getCfgElement();
			if (cfe instanceof ISingleDefinition) {
				ISingleDefinition definition = (ISingleDefinition) cfe;
				ILValue defined = definition.getDefinedVariable();
				if (defined != null && canBeFlagType(defined)) {
					for (ISimpleExpression access : cfe.getAccessedValues()) {
						// The defined variable's own earlier taint does not count; only another
						// tainted operand keeps it tainted or makes it tainted.
						if(!access.equals(defined) && _badFlags.contains(access)){
							_badFlags.add(defined);
							return;
						}
					}
				}
				// Reached when no other value read is tainted or the variable is not primitive, so
				// redefining a variable without a tainted operand clears its taint.
				_badFlags.remove(defined);
			}
		}
		
	}
	
	/**
	 * Records the rule violation when the transition is applied to a state.
	 */
	private class StreamFlagsViolationTransition extends RuleListener.ViolationTransition {

		private static final long serialVersionUID = 8110674250990352123L;

		protected StreamFlagsViolationTransition(RuleState state, IRuleEnforcer enforcer) {
			super(state, enforcer);
		}

		@Override
		public void apply(RuleState currentState) {
			// The descriptor's first error message pattern is used as the report text.
			currentState.getRuleListener().violate(StreamFlagsRuleEnforcer.this, getDescriptor().getErrorMessagePatterns()[0]);
			RuleState previousState = getState();
			// When the transition carries the state it was created from, that state's check result
			// is given the same violation object.
			if(previousState != null) {
				previousState.getRuleListener().getViolationCheckResult().setViolation((Violation) currentState.getRuleListener().getViolationCheckResult().getViolation());
			}
		}
		
	}
	
	/**
	 * Unqualified std::ios_base format flag names, grouped by the field each belongs to and joined
	 * as regex alternatives.
	 */
	private static String _FFMT_CONSTANTS =
		"(" +
			"dec|oct|hex|basefield|" +//						IOS_BASE 
			"left|right|internal|adjustfield|" + //				IOS_ADJUSTFIELD
			"scientific|fixed|floatfield|" + //					IOS_FLOATFIELD
			"boolalpha|showbase|showpoint|showpos|skipws|unitbuf|uppercase" + // IOS_FLAGS 
		")";
	/**
	 * Compiled once and used with matches, so a name must equal one alternative exactly; any
	 * prefix or suffix makes it fail.
	 */
	private static Pattern _SIMPLE_CONSTANTS_PATTERN = Pattern.compile(_FFMT_CONSTANTS);
}
