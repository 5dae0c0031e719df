/*
 * Finds methods that change a stream's formatting state (flags, precision or fill) on a stream
 * visible outside the method and reach a terminal of the method without restoring it. Symbolic
 * simulation runs forward from each interesting method leader, where the suspicious-point matcher
 * collects the method's terminals and starts a fresh violation map. At each method exit the
 * violation detector matches the call against model-driven matchers and updates the rule state,
 * which keeps saved values from getter calls and the elements where each stream's state changed,
 * separately for each of the three categories. At a terminal, every stream still marked as changed
 * becomes a violation, and postBuildPaths reports the collected violations once all paths are
 * built.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.UModelXml;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.CppByRefModelGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppFunctionPointerGeneralType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the rule descriptor and the rest of the enforcer setup; this class keeps the
 * matchers built from the model, the current method's terminals and the violations found so far.
 */
public abstract class StreamFormatRuleEnforcer extends  ForwardRuleEnforcer 
{
	/**
	 * Parameter key for a list of methods; an object passed to any of them is left out of
	 * reporting at terminals.
	 */
	public static final String SAFE_METHODS = "safeMethods";
	
	/**
	 * Three matchers, one per category in the order flags, precision, fill, so a list position is
	 * the category index used by the rule state.
	 */
	private List<IMethodCallMatcher<ModelMethodDescriptor>> _flagsChangeMatcher = null;
	/**
	 * Matches calls that take a stream manipulator as a function pointer; the state counts such a
	 * call as a flags change only for manipulator names in _streamManipulators.
	 */
	private IMethodCallMatcher<ModelMethodDescriptor> _flagsPossibleChangeMatcher = null;
	private List<IMethodCallMatcher<ModelMethodDescriptor>> _flagsGetMatcher = null;
	private List<IMethodCallMatcher<ModelMethodDescriptor>> _flagsSetMatcher = null;
	/**
	 * Matches calls whose result stands for the same stream, so that chained calls on a returned
	 * temporary are traced back to the original stream.
	 */
	private IMethodCallMatcher<ModelMethodDescriptor> _streamPropagationMatcher = null;
	
	private final AbstractMethodMatcher<ModelMethodDescriptor> _safeMethodsMatcher;

	/**
	 * Terminals of the method being analysed, rebuilt in preSimulation at each activated
	 * suspicious point; reaching one of them triggers handleTerminal.
	 */
	private Set<IPossibleTerminal> _terminals = null;
	/**
	 * Keyed by the stream expression, so each stream gets at most one violation per analysed
	 * method; postBuildPaths depends on preSimulation having created it.
	 */
	private Map<ITyped, Violation> _violationMap = null;

	/**
	 * Pointed-to function names that handleFlagsPossibleChange treats as a flags change, e.g.
	 * passing hex makes the call count as a change in category 0.
	 */
	Set<String> _streamManipulators = new LinkedHashSet<String>(Arrays.asList("left", "right", "internal", "dec", "oct",
									"hex", "fixed", "scientific", "hexfloat", "defaultfloat", "boolalpha", "noboolalpha", "showpos",
									"noshowpos", "showpoint", "noshowpoint", "showbase", "noshowbase", "skipws", "noskipws", "unitbuf",
									"nounitbuf", "uppercase", "nouppercase"));
	
	/**
	 * Builds the models once from the given stream and splits them into the matchers that the
	 * detector uses for every path.
	 */
	public StreamFormatRuleEnforcer(InputStream model, ParameterizableMap parameters)
	{
		super(parameters);
		
		// attribute indices: 0 = flags, 1 = precision, 2 = fill
		IModelInterpreter[] aModelInterpreters = new IModelInterpreter[]
		{
			new SingleAffectedValueInterpreter(ModelAspectId.STREAM_PROPAGATION_MODEL, "streamPropagation"),
			new SingleAffectedValueInterpreter(ModelAspectId.FLAGS_POSSIBLE_CHANGE_MODEL, "possibleFlagsChange"),
			new SingleAffectedValueInterpreter(ModelAspectId.FLAGS_CHANGE_MODEL, UModelXml.ATTRIBUTE_FLAGS_CHANGE[0]),
			new SingleAffectedValueInterpreter(ModelAspectId.FLAGS_GET_MODEL, UModelXml.ATTRIBUTE_FLAGS_GET[0]),
			new SingleAffectedValueInterpreter(ModelAspectId.FLAGS_SET_MODEL, UModelXml.ATTRIBUTE_FLAGS_SET[0]),
			new SingleAffectedValueInterpreter(ModelAspectId.PRECISION_CHANGE_MODEL, UModelXml.ATTRIBUTE_FLAGS_CHANGE[1]),
			new SingleAffectedValueInterpreter(ModelAspectId.PRECISION_GET_MODEL, UModelXml.ATTRIBUTE_FLAGS_GET[1]),
			new SingleAffectedValueInterpreter(ModelAspectId.PRECISION_SET_MODEL, UModelXml.ATTRIBUTE_FLAGS_SET[1]),
			new SingleAffectedValueInterpreter(ModelAspectId.FILL_CHANGE_MODEL, UModelXml.ATTRIBUTE_FLAGS_CHANGE[2]),
			new SingleAffectedValueInterpreter(ModelAspectId.FILL_GET_MODEL, UModelXml.ATTRIBUTE_FLAGS_GET[2]),
			new SingleAffectedValueInterpreter(ModelAspectId.FILL_SET_MODEL, UModelXml.ATTRIBUTE_FLAGS_SET[2])	
				
		};
		
		// Each interpreter registers one model aspect under its attribute name, so every
		// getModeler call below finds the aspect registered here.
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model }, aModelInterpreters); 
		
		_streamPropagationMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.STREAM_PROPAGATION_MODEL));

		_flagsPossibleChangeMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.FLAGS_POSSIBLE_CHANGE_MODEL));
		
		// List order must stay flags, precision, fill so the index agrees with the get and set
		// lists and with the rule state's per-category maps.
		_flagsChangeMatcher = new ArrayList<IMethodCallMatcher<ModelMethodDescriptor>>();
		_flagsChangeMatcher.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.FLAGS_CHANGE_MODEL)));
		_flagsChangeMatcher.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.PRECISION_CHANGE_MODEL)));
		_flagsChangeMatcher.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.FILL_CHANGE_MODEL)));

		_flagsGetMatcher = new ArrayList<IMethodCallMatcher<ModelMethodDescriptor>>();
		_flagsGetMatcher.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.FLAGS_GET_MODEL)));
		_flagsGetMatcher.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.PRECISION_GET_MODEL)));
		_flagsGetMatcher.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.FILL_GET_MODEL)));
		
		_flagsSetMatcher = new ArrayList<IMethodCallMatcher<ModelMethodDescriptor>>();
		_flagsSetMatcher.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.FLAGS_SET_MODEL)));
		_flagsSetMatcher.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.PRECISION_SET_MODEL)));
		_flagsSetMatcher.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.FILL_SET_MODEL)));
		
		// The configured safe-method list is composed into one matcher that postSimulation queries
		// with each exiting call's target method.
		List<IElementInfo> safeMethods = parameters.<IElementInfo>getListValue(SAFE_METHODS);
		_safeMethodsMatcher = UElementInfo.composeMethodMatcher(ModelAspectId.USER_METHODS, safeMethods, null, "", FAExtensions.getXmlModelElementFactory());
	}
	
	/**
	 * Violations are only collected while paths are simulated; reporting waits until the base
	 * class has finished building all paths.
	 */
	@Override
	public void postBuildPaths()
	{
		super.postBuildPaths();

		for(Violation violation : _violationMap.values())
		{
			reportViolation(violation);
		}

	}
	
	/**
	 * The factory methods below give the base enforcer this rule's own matcher, detector,
	 * presentation and state types, which cast each other's objects back to these private classes.
	 */
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state)
	{
		return new StreamFormatSPMatcher(state);
	}

	protected IPresentationProvider createPresentationProvider(IViolation violation)
	{
		return new SteramFormatPresentationProvider(violation);
	}


	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) 
	{
		return new StreamFormatViolationDetector(state);
	}

	protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory)
	{
		return new StreamFormatRuleState(startingPath, trackedSetFactory);
	}
	
	/**
	 * Only interesting method leaders can start a search, so tracking always begins at the start
	 * of a method.
	 */
	public boolean canBeSuspiciousPointImpl(IPathElement element) 
	{
		return UControlFlowElement.isInterestingMethodLeader(element.getCfgElement());
	}

	
	/**
	 * Starts violation search at a method leader and resets the per-method data that the detector
	 * and state rely on.
	 */
	private final class StreamFormatSPMatcher extends ForwardSuspiciousPointMatcher
	{
		protected StreamFormatSPMatcher(SimulationBasedRuleEnforcer.RuleState ruleState)
		{
			super(ruleState);
		}
		
		@Override 
		public boolean preSimulation(IPathElement element) 
		{
			if(canBeSuspiciousPoint(element))
			{
				SimulationBasedRuleEnforcer.RuleState state = getState(); 
			
				// Terminals and the violation map are replaced only when the state is active, so
				// an inactive state keeps the previous method's sets.
				if(state.isActive(this))
				{
					// Terminals are copied into a set so postSimulation can test each element's
					// CFG element with contains.
					_terminals = new LinkedHashSet<IPossibleTerminal>();
					for(IPossibleTerminal terminal : element.getCfgElement().getCfg().getTerminals())
					{
						_terminals.add(terminal);
					}

					_violationMap = new LinkedHashMap<ITyped, Violation>();				
					state.activateViolationSearch();
				}
			}
		
			return super.preSimulation(element);
		}
	}
	
	/**
	 * Interprets each simulated element for stream-format effects; it neither enters called
	 * methods nor leaves the current one, so a call is handled only through its models at its exit
	 * element.
	 */
	private final class StreamFormatViolationDetector extends ForwardViolationDetector
	{
		
		protected StreamFormatViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState)
		{
			super(ruleState);
			
			getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
			getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
		}
		
		/**
		 * Resolves a by-reference temporary to the global simple lvalue stored in the region it
		 * points to; returns null when the region is unknown or no global lies in it.
		 */
		private ITyped getPointerDeref(TemporaryVariable affectedVariable)
		{
			ILValue stream = affectedVariable.getPointerDeref();
			Region region = USimulationState.getRegion(getSimulationContext(), stream);
			
			if( region == null )
			{
				return null;
			}
			
			final StreamFormatSimpleLValueVisitor visitor = new StreamFormatSimpleLValueVisitor();
			
			// The visitor keeps the last lvalue visited, so if several globals share the region
			// only the last one is used.
			getState().getSimulationState().getEnvironment().globals().visitSimpleLValues(visitor, region);
			
			return visitor._variable;
			
		}
		
		/**
		 * Returns the expression a matched call affects, or null when the matcher has no model for
		 * the call.
		 */
		private ITyped getAffectedVariable(IMethodCallMatcher<ModelMethodDescriptor> matcher, MethodCallPathElement element)
		{
			ModelMethodDescriptor descriptor = matcher.getAssociatedObject(element.getMethodCall(), element.getTargetMethod(), getState().getSimulationState());
			
			if(descriptor == null)
			{
				return null;
			}
			
			ITyped result = null;
			// A model may mark the target object or parameters as affected; a later affected
			// parameter replaces the target, so the last affected item wins.
			if( descriptor.getThisValueDescriptor().isAffected() )
			{
				result = element.getMethodCall().getTargetObject();
			}
			
			for (int i = 0; i < element.getMethodCall().getParameters().length; i++) {
				if( descriptor.getParameterDescriptor(i).isAffected() )
				{
					ISimpleExpression parameter = element.getMethodCall().getParameters()[i];
					if( parameter instanceof ITyped )
					{
						result = (ITyped) parameter;
					}
					else
					{
						// An affected parameter that is not typed makes the whole result null
						// rather than falling back to the target object.
						return null;
					}
				}				
			}
			
			
			
			if( result != null)
			{
				StreamFormatRuleState ruleState = (StreamFormatRuleState)getState();

				// Temporaries are resolved in order: one recorded by a propagation call maps to
				// its stream, otherwise one of by-reference type is resolved through the pointed
				// region; any other temporary is returned unchanged.
				if( result instanceof TemporaryVariable)
				{
					if( ruleState._temporaryVariablesMap.containsKey(result) )
					{
						result = ruleState._temporaryVariablesMap.get(result);
					}
					else if( result.getType() instanceof CppByRefModelGeneralType )
					{
						result = getPointerDeref((TemporaryVariable) result);
					}
				}
			}
		
			return result;
		}
		
		/**
		 * Locals are not visible outside the method, and a field is visible only if its outermost
		 * parent is, e.g. local.member is not but global.member is.
		 */
		private boolean isVisibleOutsideMethod(ITyped variable)
		{
			if( variable == null || variable instanceof LocalVariable )
			{
				return false;
			}
			
			if(variable instanceof FieldAccess )
			{
				return isVisibleOutsideMethod(((FieldAccess)variable).getParent());
			}
			
			return true;
		}		
		
		/**
		 * Collects the simple lvalue reported by globals().visitSimpleLValues; each visit replaces
		 * the previous one.
		 */
		private final class StreamFormatSimpleLValueVisitor implements ISimpleLValueVisitor
		{
			private ISimpleLValue _variable = null;
			public void visitSimpleLValue(ISimpleLValue variable)
			{
				_variable = variable;
			}
		}
		

		/**
		 * Order matters: propagation is recorded before gets, changes and sets, so their affected
		 * temporaries already map to streams, and the remembered value is aged only after all
		 * handlers have run.
		 */
		@Override
		public void postSimulation(IPathElement element)
		{
			StreamFormatRuleState ruleState = (StreamFormatRuleState)getState();
			
			if(element instanceof ISingleDefinition)
			{
				postSimulateSingleDefinition(ruleState, (ISingleDefinition)element);
			}

			if( element instanceof MethodExit)
			{
				MethodExit methodExit = (MethodExit) element;
				// Expressions handed to a safe method are remembered for the rest of the path,
				// exempting them from handleTerminal.
				for (ISimpleExpression expression : UAffectedElement.getAffectedElements(_safeMethodsMatcher.getAssociatedObject(methodExit.getMethodCall().getTargetMethod()),methodExit.getMethodCall(), ruleState)) {
					ruleState._objectsPassedToMethods.add(expression);
				} 
				
				
				// For a propagation call such as operator<< the defined temporary is mapped to the
				// stream, letting later calls on that temporary reach the same entries.
				ITyped affectedVariable = getAffectedVariable(_streamPropagationMatcher, (MethodExit) element);
				
				if( affectedVariable != null )
				{
					ruleState.handleDefinedTemporaryVariable(methodExit, affectedVariable);
				}
				
				
				// Saves the current value for each category when a getter is called on a stream
				// visible outside the method, using the variable defined by the method exit.
				for(int i= 0; i < _flagsGetMatcher.size(); i++)
				{
					affectedVariable = getAffectedVariable(_flagsGetMatcher.get(i), (MethodExit) element);
				
					if( isVisibleOutsideMethod(affectedVariable))
					{
						ruleState.handleFlagsGet(affectedVariable, methodExit.getDefinedVariable(), i);
					}
				}
				
				// Repeats the get handling with the variable defined by the call itself;
				// handleFlagsGet ignores a null defined variable and any category already marked
				// changed.
				for(int i= 0; i < _flagsGetMatcher.size(); i++)
				{
					affectedVariable = getAffectedVariable(_flagsGetMatcher.get(i), (MethodExit) element);
				
					if( isVisibleOutsideMethod(affectedVariable))
					{
						ruleState.handleFlagsGet(affectedVariable, methodExit.getMethodCall().getDefinedVariable(), i);
					}
				}
				
				// Any matched change on a visible stream records the current path element as an
				// important point for that category.
				for(int i= 0; i < _flagsChangeMatcher.size(); i++)
				{
					affectedVariable = getAffectedVariable(_flagsChangeMatcher.get(i), (MethodExit) element);
				
					if(affectedVariable != null && isVisibleOutsideMethod(affectedVariable))
					{
						ruleState.handleFlagsChange(affectedVariable, i);
					}
				}
				
				affectedVariable = getAffectedVariable(_flagsPossibleChangeMatcher, (MethodExit) element);
				if( affectedVariable != null && isVisibleOutsideMethod(affectedVariable))
				{
					// Parameter 0 is assumed to be the manipulator, and the change is always filed
					// under category 0 (flags).
					ruleState.handleFlagsPossibleChange(affectedVariable, methodExit.getMethodCall().getParameters()[0], 0);
				}
				
				// A set call either restores the saved value, clearing the category for that
				// stream, or counts as a change.
				for(int i= 0; i < _flagsSetMatcher.size(); i++)
				{
					affectedVariable = getAffectedVariable(_flagsSetMatcher.get(i), (MethodExit) element);
					
					if(affectedVariable != null)
					{

						Value setValue = null;
						// A remembered value from a recent set stands in for parameter 0, so the
						// value stays usable on the next elements.
						if( ruleState._rememberedValue != null )
						{
							setValue = ruleState._rememberedValue;
						}
						else
						{
							setValue = USimulationState.getValue(getSimulationContext(), 
											methodExit.getMethodCall().getParameters()[0]);
						}

						if( setValue != null && affectedVariable != null )
						{
							// When the set value equals the value currently held by the affected
							// variable, it is only remembered, and handleFlagsSet is not called
							// for this set.
							if( setValue.equals(USimulationState.getValue(getSimulationContext(), affectedVariable))  )
							{
								ruleState.setRemeberedValue(setValue);
							}
							else
							{
								if( isVisibleOutsideMethod(affectedVariable))
								{	
									ruleState.handleFlagsSet(affectedVariable, setValue, i);
								}
							}
						}
					}
				}
			}
			
			// Terminal handling runs after the exit handlers so that changes made by the call at
			// this element are counted.
			if(_terminals.contains(element.getCfgElement()))
			{
				ruleState.handleTerminal();
			}
			
			ruleState.tryEraseRememberedValue();
			super.postSimulation(element);
		}
		
		/**
		 * Lets the base simulation continue only while the current instruction is not a cancelling
		 * one.
		 */
		public boolean shouldProcessFurther()
		{
			return !isCancelingInstruction();
		}		
		
		/**
		 * Keeps saved values matching across casts: when a cast copies a saved value, the cast's
		 * result is added to the same list, e.g. saving flags into an int and casting it back
		 * before a set still matches.
		 */
		private void postSimulateSingleDefinition(StreamFormatRuleState ruleState, ISingleDefinition definition)
		{
			if( definition.getDefiningExpression() instanceof CastOperatorExpression)
			{
				CastOperatorExpression cast = (CastOperatorExpression)definition.getDefiningExpression();
				
				Value oldValue = USimulationState.getValue(getSimulationContext(), 
						cast.getValues()[0] );
				
				Value newValue = USimulationState.getValue(getSimulationContext(), definition.getDefinedVariable());
				
				// All categories and streams are checked because the cast does not tell which
				// saved value it came from.
				for(Map<ITyped, List<Value>> map : ruleState._storedFlags)
				{
					for(Map.Entry<ITyped, List<Value>> entry : map.entrySet() )
					{					
						if( entry.getValue().contains(oldValue) )
						{
							entry.getValue().add(newValue);
						}
					}
				}
			}
		}
	}	
	
	
	/**
	 * Marks path elements for display in path order; _bPassedCause carries over between calls, so
	 * elements must be requested from first to last.
	 */
	private final class SteramFormatPresentationProvider extends AbstractPresentationProvider 
	{
		private boolean _bPassedCause = false;	
		private StreamFormatViolation _violation = null;

		protected SteramFormatPresentationProvider(IViolation violation)
		{
			super(violation.getPath());
			_violation = (StreamFormatViolation) violation;
		}

		public ElementPresentation getPresentation(IFlowPathElementPointer pathElement) 
		{		
			String sPresentation = "N";

			// Elements without a source location are always shown as N and never take the cause
			// mark.
			if(pathElement.getPathElement().getCfgElement().getSourceLocation() == null)
			{
				return new ElementPresentation(sPresentation, "");
			}

			// The first located element is the cause, C, or CP when it is also the last element of
			// the path.
			if(!_bPassedCause && !pathElement.hasNext())
			{
				sPresentation = "CP";
				_bPassedCause = true;
			}
			else
			if(!_bPassedCause)
			{
				sPresentation = "C";
				_bPassedCause = true;
			}
			else if(!pathElement.hasNext())
			{
				// The last element is the point P; elements between, if listed among the
				// violation's important points, are marked !, others N.
				sPresentation = "P";	
			}
			else if(_violation._importantPoints.contains(pathElement.getPathElement()))
			{
				sPresentation = "!";
			}
			return new ElementPresentation(sPresentation, "");
		}

		/**
		 * Presentations are computed per element in getPresentation, so nothing is prepared here.
		 */
		protected void calculatePresentations0() throws PresentationException 
		{
		}
	}
	
	/**
	 * Per-path simulation state, deep-cloned when paths split; the per-category lists have
	 * NO_OF_CATEGORIES entries indexed 0 flags, 1 precision, 2 fill.
	 */
	private class StreamFormatRuleState extends SimulationBasedRuleEnforcer.RuleState
	{	
		private static final int NO_OF_CATEGORIES = 3;

		/**
		 * Set value kept for a short window after a set that matched the variable's current value,
		 * counted down by _eraseCounter.
		 */
		private Value _rememberedValue = null;
		private int _eraseCounter = 0;
	
		/**
		 * Per category, the saved values for each stream taken from getter calls, plus any values
		 * cast from them.
		 */
		private List<Map<ITyped, List<Value>>> _storedFlags = null;
		private Set<ISimpleExpression> _objectsPassedToMethods = null; 
		
		/**
		 * Per category, the path elements where each stream's state was changed and not yet
		 * restored; a stream still present at a terminal is reported.
		 */
		private List<Map<ITyped, Set<IPathElement>>> _streamsWithChangedFlags = null;
		/**
		 * Maps temporaries defined by propagation calls directly to their stream, never to another
		 * temporary.
		 */
		private Map<TemporaryVariable, ITyped> _temporaryVariablesMap= null;
		
		public StreamFormatRuleState(FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory)
		{
			super(path, trackedSetFactory);
			_storedFlags = new ArrayList<Map<ITyped, List<Value>>>();
			for(int i = 0; i < NO_OF_CATEGORIES; i++)
			{
				_storedFlags.add(new LinkedHashMap<ITyped, List<Value>>());
			}
			_streamsWithChangedFlags = new ArrayList<Map<ITyped, Set<IPathElement>>>();
			for(int i = 0; i < NO_OF_CATEGORIES; i++)
			{
				_streamsWithChangedFlags.add(new LinkedHashMap<ITyped, Set<IPathElement>>());
			}

			_temporaryVariablesMap = new LinkedHashMap<TemporaryVariable, ITyped>();
			
			_objectsPassedToMethods = new HashSet<ISimpleExpression>();
		}

		/**
		 * The outer list and each map are new, but the value lists and element sets inside are
		 * shared with the original, so an in-place addition to one of them shows in both states.
		 */
		@Override
		public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
		{
			StreamFormatRuleState state = (StreamFormatRuleState)(super.deepClone(clones));
			
			state._rememberedValue = _rememberedValue;
			state._eraseCounter = _eraseCounter;
			
			state._storedFlags =  new ArrayList<Map<ITyped, List<Value>>>();
			
			for(Map<ITyped, List<Value>> map : _storedFlags)
			{
				Map<ITyped, List<Value>> clonedMap = new LinkedHashMap<ITyped, List<Value>>();

				clonedMap.putAll(map);
				
				state._storedFlags.add(clonedMap);
			}
			
			state._streamsWithChangedFlags = new ArrayList<Map<ITyped, Set<IPathElement>>>();
			for(Map<ITyped, Set<IPathElement>> map : _streamsWithChangedFlags)
			{
				Map<ITyped, Set<IPathElement>> clonedMap = new LinkedHashMap<ITyped, Set<IPathElement>>();
				
				clonedMap.putAll(map);
				
				state._streamsWithChangedFlags.add(clonedMap);
			}
			
			state._temporaryVariablesMap = new LinkedHashMap<TemporaryVariable, ITyped>();
			state._temporaryVariablesMap.putAll(_temporaryVariablesMap);

			state._objectsPassedToMethods = new HashSet<ISimpleExpression>(_objectsPassedToMethods);
			
			return state;
		}		
		
		/**
		 * With the counter at 2 and tryEraseRememberedValue running at the end of every
		 * postSimulation, the value is usable in the next two elements: 2 to 1 at the setting
		 * element, 1 to 0 at the next, cleared at the one after.
		 */
		private void setRemeberedValue(Value value)
		{
			_rememberedValue = value;
			_eraseCounter = 2;
		}
		
		private void tryEraseRememberedValue()
		{
			if(_rememberedValue == null){ return; }

			if(_eraseCounter == 0)
			{
				_rememberedValue=null;
			}
			else
			{
				_eraseCounter--;
			}
				
		}
		
		/**
		 * Records the current last path element as a change point; repeated changes to one stream
		 * add to the same ordered set.
		 */
		private void handleFlagsChange(ITyped stream, int index)
		{
			IPathElement importantElement = getPath().getLastPathElement();
			
			Set<IPathElement> importantElements = _streamsWithChangedFlags.get(index).get(stream);
			
			if( importantElements == null )
			{
				importantElements = new LinkedHashSet<IPathElement>();
				_streamsWithChangedFlags.get(index).put(stream, importantElements);
			}
			
			importantElements.add(importantElement);
		}
		
		/**
		 * Treats the call as a change only when the parameter's element type, after the pointer is
		 * dropped, is a function pointer to a listed manipulator; any other parameter is ignored.
		 */
		private void handleFlagsPossibleChange(ITyped stream, ISimpleExpression parameter, int index) 
		{			
			if( !(parameter instanceof ITyped) )
			{
				return;
			}
			
			IModelGeneralType type = ((ITyped)parameter).getType().getElementType(); //drop pointer
			
			if( ! (type instanceof CppFunctionPointerGeneralType ) )
			{
				return;
			}
			
			CppFunctionPointerGeneralType functionPointerType = (CppFunctionPointerGeneralType) type;
			
			if( _streamManipulators.contains(functionPointerType.getPointedMember().getName()) )
			{
				handleFlagsChange(stream, index);
			}
			
		}
		
		/**
		 * Skips categories already changed on this stream so a getter after a change does not save
		 * the modified value as the original.
		 */
		private void handleFlagsGet(ITyped stream, ILValue definedVariable, int index)
		{
			if( definedVariable != null && !_streamsWithChangedFlags.get(index).containsKey(stream) )
			{
				Region sourceRegion = USimulationState.getRegion(getSimulationContext(), definedVariable);

				List<Value> storedValues = _storedFlags.get(index).get(stream);
				
				// A later get reuses the first saved value, so the defined variable holds a value
				// that a later set can match against the list.
				if( storedValues != null && storedValues.size() > 0 )
				{				
					getSimulationContext().getSimulationState().setValue(sourceRegion, storedValues.get(0));
				}
				else
				{						
					// On the first get, the defined variable's current value is copied into a
					// freshly created region, and that value starts the stored list.
					Region targetRegion = USimulationState.createRegion(getSimulationState(), definedVariable.getType());
					USimulationState.copyValue(getSimulationContext(), sourceRegion, targetRegion);

					List<Value> values = new ArrayList<Value>();

					values.add(USimulationState.getValue(getSimulationContext(), definedVariable));
					
					_storedFlags.get(index).put(stream,values);
				}
			}
		}
		
		/**
		 * Setting a value found in the saved list counts as a restore and drops both the saved
		 * values and the change points; e.g. f = s.flags(); s.setf(hex); s.flags(f) leaves nothing
		 * to report.
		 */
		private void handleFlagsSet(ITyped stream, Value parameterValue, int index)
		{
			List<Value> values = _storedFlags.get(index).get(stream);
			if( values != null && values.contains(parameterValue))
			{
				_storedFlags.get(index).remove(stream);
				_streamsWithChangedFlags.get(index).remove(stream);
			}
			else
			{
				handleFlagsChange(stream, index);
			}
		}
		
		/**
		 * Chains collapse to the original stream: for (s << a) << b, the first temporary maps to s
		 * and the second, defined from the first, also maps to s.
		 */
		private void handleDefinedTemporaryVariable(MethodCallPathElement element, ITyped stream)
		{
			ILValue definedVariable = element.getMethodCall().getDefinedVariable();
			
			if( definedVariable instanceof TemporaryVariable )
			{
				ITyped mappedVar = _temporaryVariablesMap.get(stream);
				
				if( mappedVar != null )
				{
					stream = mappedVar;
				}
				
				_temporaryVariablesMap.put((TemporaryVariable)definedVariable, stream);
			}
		}
		
		/**
		 * Unites a stream's change points from all categories, in category order, for the
		 * violation's important points.
		 */
		private Set<IPathElement> combineImportantElements(ITyped stream)
		{
			Set<IPathElement> result = new LinkedHashSet<IPathElement>();
			
			for(Map<ITyped, Set<IPathElement>> streamMap : _streamsWithChangedFlags)
			{
				Set<IPathElement> importantPoints = streamMap.get(stream);
				if(importantPoints != null)
				{
					result.addAll(streamMap.get(stream));
				}
			}		
			
			return result;
		}
		
		/**
		 * Reports each stream still holding change points, unless it has no printable form, was
		 * already reported for this method, or was passed to a safe method.
		 */
		private void handleTerminal()
		{
			for( Map<ITyped, Set<IPathElement>> streamMap : _streamsWithChangedFlags)
			{
				Set<Map.Entry<ITyped, Set<IPathElement>>> entries = streamMap.entrySet();
				
				for(Iterator<Map.Entry<ITyped, Set<IPathElement>>> it = entries.iterator(); it.hasNext(); )
				{
					Map.Entry<ITyped, Set<IPathElement>> entry  = it.next();

					ITyped stream= entry.getKey();
					
					String sStream = UExpressionDumper.getPresentationForExpression(getPath(), stream);
					if (sStream != null && !_violationMap.containsKey(stream) && !_objectsPassedToMethods.contains(stream))
					{
						// The first error message pattern of the descriptor gets the stream's
						// printed form as its only argument.
						StreamFormatViolation violation = new StreamFormatViolation(getPath(), UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] { sStream }), combineImportantElements(stream));
						_violationMap.put(stream, violation);
					}				
				}
			}
		}
	}
	
	/**
	 * Violation anchored at the path's violation-beginning pointer, carrying the change points
	 * that the presentation marks with !.
	 */
	private final class StreamFormatViolation extends Violation 
	{
		private static final long serialVersionUID = -4512996430787984139L;
		

		private Set<IPathElement> _importantPoints = null;
		
		public StreamFormatViolation(FlowPath path, String sErrorMessagePattern, Set<IPathElement> importantPoints) 
		{
			super(path, path.getViolationBeginningPointer(), StreamFormatRuleEnforcer.this, sErrorMessagePattern, 'P');
			
			_importantPoints = importantPoints;
		}
	}
}
