/*
 * Finds pointers kept in fields of a local wrapper object that outlive the wrapper, either by
 * being returned or by being stored in a variable of an enclosing scope or a global. The
 * suspicious-point matcher picks a variable declared by an assignment or a call result whose type
 * holds pointer fields or string members, and stores that variable, its field paths and its method
 * graph in enclosing-class fields. The violation detector reads that shared state while the path
 * is simulated. It marks field values that are freed or reassigned, and records a candidate
 * whenever a field value reaches a return, an outer variable or a call result. After paths are
 * built, a candidate is reported only if its field was seen freed or is a string member, and the
 * candidate list is cleared after each suspicious point.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base enforcer which detects escapes of pointers held in fields of local wrapper objects (for
 * example strings).
 * <p>
 * A violation is reported when such a pointer is returned, or stored in a variable of an enclosing
 * scope or in a global variable, and the pointed memory is released by the wrapper.
 */
public abstract class WrapperEscapeRuleEnforcer extends ForwardRuleEnforcer {
	/**
	 * Last found suspicious point.
	 */
	private IPathElement _lastSuspiciousPoints = null;
	/**
	 * Expression, containing local/global variable, which can store pointer to local object.
	 */
	private IScopedVariable _lhs = null;
	/**
	 * Variable which triggers analysis.
	 */
	private IScopedVariable _lhsForViolation = null;
	/**
	 * Method cfg where _lhs is analyzed.
	 */
	private IMethodCfg _methodCfg = null;
	/**
	 * Known pointer fields.
	 */
	private List<List<IModelField>> _pointerFields = null;
	/**
	 * Known deleted pointer fields.
	 */
	private Set<WrapperEscapeDeletedField> _deletedPointerFields = null;
	/**
	 * Method matcher for the string pointer access model.
	 */
	private IMethodCallMatcher<ModelMethodDescriptor> _stringPointerMatcher = null;
	/**
	 * Method matcher for the free memory model.
	 */
	private IMethodCallMatcher<ModelMethodDescriptor> _freeMemoryMatcher = null;
	/**
	 * Fake region used to obtain new string value.
	 */
	private ScalarRegion _fakeRegion = null;
	/**
	 * List of the potential violations.
	 */
	private List<WrapperEscapeViolation> _violationsList = new ArrayList<WrapperEscapeViolation>();
	/**
	 * State of parameter values before analysis.
	 */
	private Map<IParameter, Value> _initialParameterValues = new HashMap<IParameter, Value>();

	/**
	 * Enforcer constructor.
	 * 
	 * @param model
	 *            model describing string pointer access and memory freeing methods
	 * @param parameters
	 *            rule parameters
	 * @param constCharPointerType
	 *            pointer type to fake string.
	 */
	public WrapperEscapeRuleEnforcer(InputStream model, ParameterizableMap parameters,
			IModelGeneralType constCharPointerType) {
		super(parameters);
		// The same model stream object is handed to two separate builds, each with a single
		// interpreter, so each matcher is built from a modeler for exactly one aspect; the array
		// slot is reused for the second build.
		IModelInterpreter[] aModelInterpreters = new IModelInterpreter[1];
		aModelInterpreters[0] = new SingleAffectedValueInterpreter(ModelAspectId.STR_POINTER_ACCESS_MODEL,
				"strPointerAccess"); //$NON-NLS-1$
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model },
				aModelInterpreters);
		_stringPointerMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
				builder.getModeler(ModelAspectId.STR_POINTER_ACCESS_MODEL));
		aModelInterpreters[0] = new SingleAffectedValueInterpreter(ModelAspectId.FREE_MEMORY_MODEL, "freeMemory"); //$NON-NLS-1$
		builder = UModels.buildModel(new InputStream[] { model }, aModelInterpreters);
		_freeMemoryMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
				builder.getModeler(ModelAspectId.FREE_MEMORY_MODEL));
		// One shared uninitialized region of the const char pointer type: getFieldRegionDeep
		// returns it for every string-member path, and trySimulateModeledMethod copies its value
		// into results of modeled pointer-access calls, so both sides read the same value and
		// compare as related.
		_fakeRegion = FakeRegionsFactory.createUninitialized(constCharPointerType);
	}

	/**
	 * Determines if the specified type belongs allowed types list.
	 * 
	 * @param generalType
	 *            type to determine if it belongs the allowed types list.
	 * @return <code>true</code> if the specified type belongs allowed types list.
	 */
	protected abstract boolean isGoodPointerType(IModelGeneralType generalType);

	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
		// The matcher fills the enclosing-class state (_lhs, _pointerFields, _methodCfg) that the
		// detector created below depends on.
		return new WrapperEscapeSPMatcher(state);
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		// Each detector gets the rule state of one suspicious point and records candidates into
		// the shared _violationsList.
		return new WrapperEscapeViolationDetector(state);
	}

	@Override
	protected IPresentationProvider createPresentationProvider(IViolation violation) {
		// The presentation is built from the violation's important points, its beginning element
		// and its comments; the remaining arguments are fixed values.
		return new PredefinedPresentationProvider(violation, violation.getImportantPoints(),
				violation.getBeginning().getPathElement(), violation.getComments(), null, false, true);
	}

	@Override
	protected void postBuildPaths() {
		// Candidates were gathered during path simulation; the base class finishes building paths
		// before they are filtered here.
		super.postBuildPaths();
		for (WrapperEscapeViolation viol : _violationsList) {
			boolean bDeleted = false;
			List<IModelField> field = viol.getField();
			// Field paths are never empty, because getPointerFields adds at least one element
			// before recording a path. A path ending in the string marker counts as freed without
			// any observed deallocation.
			if (field.get(field.size() - 1) instanceof FakeStringField) {
				bDeleted = true;
			} else {
				// The key pairs the detector with the field path, so only a free seen by the same
				// detector that raised the candidate makes it reportable.
				WrapperEscapeDeletedField deletedField = new WrapperEscapeDeletedField(viol.getDetector(),
						viol.getField());
				if (_deletedPointerFields.contains(deletedField)) {
					bDeleted = true;
				}
			}
			if (bDeleted) {
				Violation violation = new Violation(viol.getViolationPath(),
						viol.getViolationPath().getViolationBeginningPointer(), this, viol.getViolationMessage(), 'P');
				reportViolation(violation);
				// The method returns here, so at most one violation is reported per call even when
				// several candidates qualify.
				return;
			}
		}
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		// Candidates belong to one suspicious point; clearing them keeps them from being reported
		// for the next one.
		_violationsList.clear();
	}

	private boolean isStringType(IModelType type) {
		// The whole fully qualified name must match: "std::string", "std::__cxx11::basic_string"
		// and "std::__1::basic_string" all match, while "std::wstring" or a name with trailing
		// text does not.
		String sPattern = "std::(__[0-9]*::)?(__cxx11::)?(basic_)?string"; //$NON-NLS-1$
		Pattern pattern = Pattern.compile(sPattern);
		Matcher matcher = pattern.matcher(type.getFullyQualifiedName());
		return matcher.matches();
	}

	/**
	 * Collects into _pointerFields every field path from the given type to a pointer the subclass
	 * accepts, or to a string member. For example, a type with fields "char* p" and "std::string
	 * s" yields [p] (if char* is accepted) and [s, string marker]. path is used as a stack and is
	 * restored before each return.
	 */
	private void getPointerFields(IModelType type, List<IModelField> path, Set<IModelType> visited) {
		// The visited set stops recursion on self-referencing types. A type reached again through
		// another field is not expanded a second time. String types are not descended into, so they
		// are not recorded and every string member gets its own fake field path.
		if (!isStringType(type) && !visited.add(type)) {
			return;
		}
		if (isStringType(type)) {
			// The marker is pushed, the path is copied and the marker is popped, so the recorded
			// list is independent of the working stack.
			path.add(new FakeStringField());
			List<IModelField> stringFieldPath = new ArrayList<IModelField>(path);
			_pointerFields.add(stringFieldPath);
			path.remove(path.size() - 1);
			return;
		}
		for (IModelField field : type.getFields()) {
			path.add(field);
			IModelGeneralType generalType = field.getGeneralType();
			// A pointer field is recorded and its target type is still explored below, so both the
			// pointer and pointers nested in its target can be tracked.
			if (generalType.isPointer() && isGoodPointerType(generalType)) {
				_pointerFields.add(new ArrayList<IModelField>(path));
			}
			// All pointer levels are stripped, so a field of type T** descends into T's fields
			// just as T* would.
			while (generalType.isPointer()) {
				generalType = generalType.getElementType();
			}
			if (generalType.isSimple()) {
				getPointerFields(generalType.getSimpleType(), path, visited);
			}
			// Pops the current field so the next sibling starts from the same prefix.
			path.remove(path.size() - 1);
		}
	}

	/**
	 * Resets both the field paths and the deleted-field set on every call, so a new suspicious
	 * point, or a tracking switch in handleMethodExit, starts with no remembered frees.
	 */
	private void getPointerFields(ILValue lhs, boolean bByRefAndPointer) {
		_pointerFields = new ArrayList<List<IModelField>>();
		_deletedPointerFields = new HashSet<WrapperEscapeDeletedField>();
		// Only local and temporary variables are analysed; for anything else the list stays empty,
		// which makes the matcher ignore the element.
		if (!(lhs instanceof LocalVariable || lhs instanceof TemporaryVariable)) {
			return;
		}
		IModelGeneralType type = lhs.getType();
		// When true, a reference or pointer type is unwrapped one level, so a call returning a
		// reference to a wrapper is scanned as the wrapper type.
		if (bByRefAndPointer && (type.isByRef() || type.isPointer())) {
			type = type.getElementType();
		}
		if (type.isSimple()) {
			getPointerFields(type.getSimpleType(), new ArrayList<IModelField>(), new HashSet<IModelType>());
		}
	}

	@Override
	public boolean canBeSuspiciousPointImpl(IPathElement element) {
		// An element qualifies only when getLhs finds a declared variable; whether its type has
		// pointer fields is checked later in the matcher.
		return getLhs(element) != null;
	}

	/**
	 * Returns the declared variable of an assignment or of a call result, but only for elements
	 * flagged as declarations; plain reassignments and other elements give null.
	 */
	private ILValue getLhs(IPathElement element) {
		if ((element.getCfgElement().getFlags() & UCfeFlags.DECLARATION) == 0L) {
			return null;
		}
		if (element instanceof ISimpleAssignment) {
			return ((ISimpleAssignment) element).getDefinedVariable();
		}
		if (element instanceof MethodExit) {
			return ((MethodExit) element).getMethodCall().getDefinedVariable();
		}
		return null;
	}

	private final class WrapperEscapeSPMatcher extends ForwardSuspiciousPointMatcher {
		protected WrapperEscapeSPMatcher(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			// Cleared on every element so that an element without qualifying fields leaves nothing
			// tracked from an earlier point.
			_lhs = null;
			ILValue lhs = getLhs(element);
			if (lhs == null) {
				return super.preSimulation(element);
			}
			getPointerFields(lhs, false);
			if (_pointerFields.size() > 0) {
				// The cast relies on lhs being a local or temporary variable, the only kinds for
				// which fields are collected.
				_lhs = (IScopedVariable) lhs;
				// _lhsForViolation keeps the declared variable for messages, while _lhs may later
				// be moved to another variable by handleMethodExit.
				_lhsForViolation = _lhs;
				// Only elements of this graph get return, scope-end, assignment and method-exit
				// handling in the detector.
				_methodCfg = element.getCfgElement().getCfg();
				if (!element.equals(_lastSuspiciousPoints)) {
					_lastSuspiciousPoints = element;
				}
			}
			return super.preSimulation(element);
		}

		@Override
		public void postSimulation(IPathElement element) {
			if (_lhs != null) {
				// The variable's region is added after simulation, when the declaration has
				// created it, so the detector's default tracked set starts from the wrapper
				// object.
				addTracked(USimulationState.getRegion(getSimulationContext(), _lhs));
			}
			super.postSimulation(element);
		}
	}

	private final class WrapperEscapeViolationDetector extends ForwardViolationDetector {
		protected WrapperEscapeViolationDetector(RuleState ruleState) {
			super(ruleState);
			// Path building is given the DONT_EXIT guide.
			WrapperEscapeRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
			// Parameter values at the start of the path are stored so traverseScopes can tell
			// later whether a by-value parameter was reassigned.
			rememberParameterValues(ruleState.getPath().getFirstPathElement().getCfgElement().getCfg().getParameterScope().getParameters());
		}

		/**
		 * Only records a candidate; postBuildPaths decides later whether it is reported.
		 */
		private void trySetViolation(String sMessage, List<IModelField> pointerFields) {
			// Candidates are recorded only when the environment holds exactly one call-stack
			// entry, so events seen inside simulated callees never produce one.
			if (getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() == 1) {
				_violationsList.add(new WrapperEscapeViolation(getPath(), sMessage, this, pointerFields));
			}
		}

		/**
		 * Two unknown values are related when they are equal, or when a binary fact attached to
		 * the first value mentions both of them together with a constant operand. Example: the
		 * fact __v1 = 16 + g gives the set {__v1, 16, g}; __v1 and g are both in it and 16 is a
		 * constant, so __v1 and g are related. Only the first value's facts are searched, and any
		 * value that is not unknown, including null, is unrelated.
		 */
		private boolean areValuesRelated(Value firstValue, Value secondValue) {
			if (firstValue instanceof UnknownValue && secondValue instanceof UnknownValue) {
				if (firstValue.equalValue(secondValue)) {
					return true;
				}
				UnknownValue unknownValue = (UnknownValue) firstValue;
				Collection<IFact> facts = getPath().getSimulationState().getFacts(unknownValue);
				for (IFact fact : facts) {
					if (!(fact instanceof BinaryExpressionFact)) {
						continue;
					}
					BinaryExpressionFact binaryFact = (BinaryExpressionFact) fact;
					Set<Value> factValues = new HashSet<Value>();
					factValues.add(binaryFact.getLeftHandSide());
					Value firstOperand = binaryFact.getExpression().getFirstOperand();
					Value secondOperand = binaryFact.getExpression().getSecondOperand();
					factValues.add(firstOperand);
					factValues.add(secondOperand);
					/*
					 * Sometimes we see something like:
					 * 
					 * __v1 = 16 + globalPointer;
					 * 
					 * __v2 = __v1;
					 */
					boolean bConstantDifference = (firstOperand instanceof Constant) || (secondOperand instanceof Constant);
					if (factValues.contains(firstValue) && factValues.contains(secondValue) && bConstantDifference) {
						return true;
					}
				}
				return false;
			}
			return false;
		}

		/**
		 * Unlike areValuesRelated, offsets do not count: only equal unknown values match, so a
		 * free of p + 16 does not mark a field holding p.
		 */
		private boolean areValuesTheSame(Value firstValue, Value secondValue) {
			if (firstValue instanceof UnknownValue && secondValue instanceof UnknownValue) {
				return firstValue.equalValue(secondValue);
			} else {
				return false;
			}
		}

		/**
		 * Follows the field path one structure level per field, e.g. [a, b] on region R gives the
		 * region of R.a, then the region of b inside it. Returns null when a step reaches a region
		 * that is not a structure, and returns the shared string region as soon as the string
		 * marker is met.
		 */
		private Region getFieldRegionDeep(Region region, List<IModelField> fields) {
			for (IModelField field : fields) {
				if (field instanceof FakeStringField) {
					return _fakeRegion;
				}
				if (!(region instanceof StructureRegion)) {
					return null;
				}
				StructureRegion structureRegion = (StructureRegion) region;
				region = structureRegion.getFieldRegion(field);
			}
			return region;
		}

		private void handleReturnStatement(IReturnStatement returnStatement) {
			ISimpleExpression returnedValue = returnStatement.getReturnedValue();
			if (!(returnedValue instanceof ILValue)) {
				return;
			}
			// A value returned through a copy constructor is skipped, judged by the flags of the
			// enclosing method.
			if (UFlags.isValueReturnedByCCtor(returnStatement.getCfg().getMethod().getFlags())) {
				return;
			}
			// Sub-regions are included, so a returned structure matches when any of its parts
			// holds a field's pointer.
			Set<Region> regions = USimulationState.getRegionWithSubRegions(getSimulationContext(), (ILValue) returnedValue);
			for (List<IModelField> fields : _pointerFields) {
				for (Region region : getState().getDefaultTrackedSet()) {
					Region fieldRegion = getFieldRegionDeep(region, fields);
					if (fieldRegion == null) {
						continue;
					}
					Value value = USimulationState.getRegionValue(getSimulationContext(), fieldRegion);
					for (Region reg : regions) {
						if (areValuesRelated(value, USimulationState.getRegionValue(getSimulationContext(), reg))) {
							// Temporaries use pattern 2, formatted with the type; named variables
							// use pattern 0, formatted with the variable itself.
							if (_lhs instanceof TemporaryVariable) {
								trySetViolation(
										UFormat.format(getDescriptor().getErrorMessagePatterns()[2],
												new Object[] { _lhsForViolation.getType() }),
										fields);
							} else {
								trySetViolation(
										UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] { _lhsForViolation }),
										fields);
							}
							// One candidate per return statement is enough; the remaining fields
							// are not checked.
							return;
						}
					}
				}
			}
		}

		/**
		 * True when the parameter belongs to this scope, or to a scope reached through a chain of
		 * scope ends that follow each other directly. Any successor that is not a scope end makes
		 * the result false, even when an earlier successor already found the parameter.
		 */
		private boolean isParameterScopeEndNear(IParameter parameter, IScopeEnd scopeEnd) {
			for (IScopedVariable var : scopeEnd.getScope().getMembers()) {
				if (var.equals(parameter)) {
					return true;
				}
			}
			boolean ret = false;
			for (IControlFlowElement element : scopeEnd.getPossibleNextFlowElements()) {
				if (!(element instanceof IScopeEnd)) {
					return false;
				}
				ret = ret || isParameterScopeEndNear(parameter, (IScopeEnd) element);
			}
			return ret;
		}

		/**
		 * Walks outward from the scope enclosing the one that ended. A null scope stands for the
		 * global level, whose variables are read from the simulation environment, and the loop
		 * ends after that level. The first outer variable holding a value related to the field
		 * value gives a pattern-1 candidate naming both variables.
		 */
		private void traverseScopes(Value value, IScopeEnd scopeEnd, List<IModelField> fields) {
			VariableVisibilityScope scope = scopeEnd.getScope().getEnclosingScope();
			while (true) {
				final List<ISimpleLValue> vars = new ArrayList<ISimpleLValue>();
				if (scope == null) {
					ISimpleLValueTable globals = getPath().getSimulationState().getEnvironment().globals();
					globals.visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
						@Override
						public void visit(ISimpleLValue simpleLValue, Region reg) {
							vars.add(simpleLValue);
						}
					});
				} else {
					for (IScopedVariable scopedVariable : scope.getMembers()) {
						vars.add(scopedVariable);
					}
				}
				for (ISimpleLValue upVar : vars) {
					/*
					 * By defaults, functions don't perform analysis of passed by value parameters
					 * which are collected in graph in ParameterScope, but simulation starting can
					 * have non-default values for such parameters, so, they can be, for example,
					 * some pointers, and one of the fields can point to the local variable.
					 * 
					 * We can't distinguish between safe and unsafe field, i.e. which can contain
					 * pointer to a local variable, which is used to initialize this field, but we
					 * also don't want to report any false-positive.
					 * 
					 * We are trying to only report escapes for only standard values, so felids,
					 * which are initialized with them are trusted, and unsafe felids are the
					 * opposite.
					 */
					if (upVar instanceof IParameter && !upVar.getType().isByRef()) {
						// Parameters with no stored start value give null here, which never counts
						// as related, so they are skipped when their scope ends nearby.
						Value initialValue = _initialParameterValues.get(upVar);
						Value actualValue = USimulationStateReading.getValue(getPath().getSimulationState(), upVar);
						if (!areValuesRelated(initialValue, actualValue)
								&& isParameterScopeEndNear((IParameter) upVar, scopeEnd)) {
							// A by-value parameter whose value changed since the start, and whose
							// scope ends right after this point, is skipped, since its new value
							// is not visible once the method ends.
							continue;
						}
					}
					Set<Region> regions = USimulationState.getRegionWithSubRegions(getSimulationContext(), upVar);
					for (Region upRegion : regions) {
						if (areValuesRelated(value, USimulationState.getRegionValue(getSimulationContext(), upRegion))) {
							trySetViolation(
									UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
											new Object[] { _lhsForViolation, upVar }),
									fields);
							return;
						}
					}
				}
				if (scope == null) {
					return;
				}
				scope = scope.getEnclosingScope();
			}
		}

		/**
		 * Acts only when the ended scope declares the tracked variable; the value of each tracked
		 * field is then searched for in all enclosing scopes and the globals.
		 */
		private void handleScopeEnd(IScopeEnd scopeEnd) {
			for (IScopedVariable var : scopeEnd.getScope().getMembers()) {
				if (var.equals(_lhs)) {
					for (List<IModelField> fields : _pointerFields) {
						for (Region region : getState().getDefaultTrackedSet()) {
							Region fieldRegion = getFieldRegionDeep(region, fields);
							if (fieldRegion == null) {
								continue;
							}
							Value value = USimulationState.getRegionValue(getSimulationContext(), fieldRegion);
							traverseScopes(value, scopeEnd, fields);
						}
					}
				}
			}
		}

		private void handleAssignment(ISimpleAssignment assignment) {
			// Only temporaries are handled here; named locals are handled on their scope end.
			if (!(_lhs instanceof TemporaryVariable)) {
				return;
			}
			ILValue lhs = assignment.getDefinedVariable();
			if (lhs instanceof TemporaryVariable) {
				// A temporary that reaches a return statement within the depth limit of
				// isValueReturned is compared with every field value, and a match is recorded with
				// pattern 2.
				if (isValueReturned(lhs, assignment, 0)) {
					Value returnedValue = USimulationState.getValue(getSimulationContext(), lhs);
					for (List<IModelField> fields : _pointerFields) {
						for (Region region : getState().getDefaultTrackedSet()) {
							Region fieldRegion = getFieldRegionDeep(region, fields);
							if (fieldRegion == null) {
								continue;
							}
							Value value = USimulationState.getRegionValue(getSimulationContext(), fieldRegion);
							if (areValuesRelated(value, returnedValue)) {
								trySetViolation(
										UFormat.format(getDescriptor().getErrorMessagePatterns()[2],
												new Object[] { _lhsForViolation.getType() }),
										fields);
								return;
							}
						}
					}
				}
				// A temporary target that is not returned is ignored entirely.
				return;
			}
			IExpression rhs = assignment.getDefiningExpression();
			// For a named target holding an unknown value, the field chain on the right side is
			// rebuilt to see whether a tracked pointer field is read directly.
			if (rhs instanceof FieldAccess && USimulationState.getValue(getSimulationContext(), lhs) instanceof UnknownValue) {
				FieldAccess fieldAccess = (FieldAccess) rhs;
				ILValue parent;
				List<IModelField> fieldAccessList = new ArrayList<IModelField>();
				// Walks from the outermost access inward, stepping through dereferences. For
				// t.a->b the fields come out as [b, a] with parent t; after reversal [a, b]
				// matches a path recorded by getPointerFields.
				while (true) {
					fieldAccessList.add(fieldAccess.getField());
					parent = fieldAccess.getParent();
					if (parent instanceof PointerDeref) {
						parent = ((PointerDeref) parent).getPointer();
					}
					if (parent instanceof FieldAccess) {
						fieldAccess = (FieldAccess) parent;
						continue;
					} else {
						break;
					}
				}
				// The chain must start at the tracked variable itself; field reads from other
				// objects are ignored.
				if (!_lhs.equals(parent)) {
					return;
				}
				Collections.reverse(fieldAccessList);
				for (List<IModelField> fields : _pointerFields) {
					if (fields.equals(fieldAccessList)) {
						trySetViolation(
								UFormat.format(getDescriptor().getErrorMessagePatterns()[3],
										new Object[] { _lhsForViolation.getType(), lhs }),
								fields);
					}
				}
			}
		}

		/**
		 * For a call matched by the string-pointer-access model, the call result receives the
		 * shared string region's value, provided the call's target object is one of the tracked
		 * regions or their sub-regions, or is reached from them through pointers.
		 */
		private void trySimulateModeledMethod(MethodExit methodExit, ILValue definedVariable) {
			IMethodDescriptor descriptor = _stringPointerMatcher.getAssociatedObject(methodExit.getMethodCall(),
					methodExit.getTargetMethod(), getState().getSimulationState());
			if (descriptor != null && definedVariable != null) {
				ISimulationContext context = getState().getSimulationContext();
				ITyped targetObject = methodExit.getMethodCall().getTargetObject();
				Region targetRegion = USimulationState.getReferenceRegion(targetObject, context);
				// Only a scalar target region is handled; it is then dereferenced when possible,
				// so a reference to the wrapper resolves to the wrapper's region.
				if (!(targetRegion instanceof ScalarRegion)) {
					return;
				}
				targetRegion = USimulationState.getReferenceTargetIfCan((ScalarRegion) targetRegion, context);
				boolean bIsTracked = false;
				for (Region trackedRegion : getState().getDefaultTrackedSet()) {
					Set<Region> regions = new LinkedHashSet<Region>();
					USimulationState.getRegionWithSubRegions(getSimulationContext(), trackedRegion, regions);
					for (Region reg : regions) {
						// Follows the pointer chain starting at each sub-region until the target
						// is found, a non-scalar region is reached, or the value is not a pointer.
						while (!bIsTracked) {
							if (targetRegion.equals(reg)) {
								bIsTracked = true;
							}
							if (!(reg instanceof ScalarRegion)) {
								break;
							}
							ScalarRegion scalarReg = (ScalarRegion) reg;

							if (!scalarReg.getType().isPointer()) {
								break;
							}
							reg = USimulationState.getReferenceTargetIfCan(scalarReg, getSimulationContext());
						}
					}
				}
				if (!bIsTracked) {
					return;
				}
				Region lhsRegion = USimulationState.getRegion(context, definedVariable);
				// The result now holds the same value as any string-member path, so later return,
				// scope and assignment checks see it as related.
				USimulationState.copyValue(context, _fakeRegion, lhsRegion);
			}
		}

		/**
		 * Depth-first search over successor elements for a return statement that returns exactly
		 * this lvalue; each branch stops at its first return. Search depth is capped, so a return
		 * more than about ten elements away is never found. Example: a return three elements later
		 * with the same variable gives true.
		 */
		private boolean isValueReturned(ILValue value, IControlFlowElement element, int depth) {
			if (element instanceof IReturnStatement) {
				IReturnStatement returnStatement = (IReturnStatement) element;
				return value.equals(returnStatement.getReturnedValue());
			}
			if (depth > 10) {
				return false;
			}
			IControlFlowElement[] aNextElements = element.getPossibleNextFlowElements();
			for (int i = 0; i < aNextElements.length; i++) {
				if (isValueReturned(value, aNextElements[i], depth + 1)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Handles calls whose target is the tracked variable or a field chain of it: for
		 * _lhs.a.f(), the target a has parent _lhs, so the walk below stops there. Calls without a
		 * result, or on other objects, are ignored.
		 */
		private void handleMethodExit(MethodExit methodExit) {
			ILValue definedVariable = methodExit.getMethodCall().getDefinedVariable();
			if (definedVariable == null) {
				return;
			}
			ITyped targetObject = methodExit.getMethodCall().getTargetObject();
			if (targetObject instanceof PointerDeref) {
				targetObject = ((PointerDeref) targetObject).getPointer();
			}
			while (true) {
				if (_lhs.equals(targetObject)) {
					break;
				}
				if (targetObject instanceof FieldAccess) {
					targetObject = ((FieldAccess) targetObject).getParent();
				} else {
					return;
				}
				if (targetObject instanceof PointerDeref) {
					targetObject = ((PointerDeref) targetObject).getPointer();
				}
			}
			// The modeled pointer access is applied for every tracked variable kind; what follows
			// applies only to temporaries.
			trySimulateModeledMethod(methodExit, definedVariable);
			if (!(_lhs instanceof TemporaryVariable)) {
				return;
			}
			boolean bViolateOnReturn = definedVariable instanceof TemporaryVariable
					&& isValueReturned(definedVariable, methodExit.getMethodCall(), 0);
			// A temporary result that is not returned and that refers into the tracked object
			// becomes the new tracked object. The tracked set is replaced, the field paths are
			// recomputed for its unwrapped type, the deleted marks are reset, and _lhs is moved.
			if (definedVariable instanceof TemporaryVariable && !bViolateOnReturn) {
				Region defRegion = USimulationState.getRegion(getSimulationContext(), definedVariable);
				if (defRegion instanceof ScalarRegion) {
					defRegion = USimulationState.getReferenceTargetIfCan((ScalarRegion) defRegion, getSimulationContext());
				}
				Set<Region> regions = USimulationState.getRegionWithSubRegions(getSimulationContext(), _lhs);
				if (regions.contains(defRegion)) {
					getState().getDefaultTrackedSet().clear();
					addTracked(defRegion);
					getPointerFields(definedVariable, true);
					_lhs = (IScopedVariable) definedVariable;
				}
			} else {
				// Reached when the result is returned, or is a named variable: a returned value
				// gives pattern 2, storage in a named variable gives pattern 3.
				Value returnedValue = USimulationState.getValue(getSimulationContext(), definedVariable);
				for (List<IModelField> fields : _pointerFields) {
					for (Region region : getState().getDefaultTrackedSet()) {
						Region fieldRegion = getFieldRegionDeep(region, fields);
						if (fieldRegion == null) {
							continue;
						}
						Value value = USimulationState.getRegionValue(getSimulationContext(), fieldRegion);
						if (areValuesRelated(value, returnedValue)) {
							if (bViolateOnReturn) {
								trySetViolation(
										UFormat.format(getDescriptor().getErrorMessagePatterns()[2],
												new Object[] { _lhsForViolation.getType() }),
										fields);
							} else {
								trySetViolation(
										UFormat.format(getDescriptor().getErrorMessagePatterns()[3],
												new Object[] { _lhsForViolation.getType(), definedVariable }),
										fields);
							}
							return;
						}
					}
				}
			}
		}

		/**
		 * For each field path of each tracked region whose current value equals the given value
		 * exactly, either adds a deleted mark (true) or removes it (false). An assignment whose
		 * defined variable now holds a field's value therefore clears that field's mark.
		 */
		private void allocate(Value allocatedValue, boolean bDeallocate) {
			for (List<IModelField> fields : _pointerFields) {
				for (Region reg : getState().getDefaultTrackedSet()) {
					Region fieldRegion = getFieldRegionDeep(reg, fields);
					if (fieldRegion == null) {
						continue;
					}
					Value value = USimulationState.getRegionValue(getSimulationContext(), fieldRegion);
					if (areValuesTheSame(value, allocatedValue)) {
						if (bDeallocate) {
							_deletedPointerFields.add(new WrapperEscapeDeletedField(this, fields));
						} else {
							_deletedPointerFields.remove(new WrapperEscapeDeletedField(this, fields));
						}
					}
				}
			}
		}

		private void handleDeallocation(IDeallocation deallocation) {
			ITyped deallocatedObject = deallocation.getDeallocatedObject();
			if (!(deallocatedObject instanceof ILValue)) {
				return;
			}
			// Only lvalue targets are considered; the pointer value they hold is looked up among
			// the tracked fields.
			allocate(USimulationState.getValue(getSimulationContext(), (ILValue) deallocatedObject), true);
		}

		private void handleMethodEntering(MethodEntering methodEntering) {
			IMethodDescriptor descriptor = _freeMemoryMatcher.getAssociatedObject(methodEntering.getMethodCall(),
					methodEntering.getTargetMethod(), getState().getSimulationState());
			if (descriptor != null) {
				// The first call argument is taken as the memory being freed.
				allocate(USimulationState.getValue(getSimulationContext(), methodEntering.getMethodCall().getParameters()[0]), true);
			}
		}

		private void handleAssign(ISimpleAssignment assignment) {
			allocate(USimulationState.getValue(getSimulationContext(), assignment.getDefinedVariable()), false);
		}

		/**
		 * Previous values are cleared first; parameters whose value reads as null are left out of
		 * the map.
		 */
		private void rememberParameterValues(IParameter[] aParameters) {
			_initialParameterValues.clear();
			for (IParameter parameter : aParameters) {
				Value value = USimulationStateReading.getValue(getPath().getSimulationState(), parameter);
				if (value != null) {
					_initialParameterValues.put(parameter, value);
				}
			}
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			// At the last element of an already found violation's path the violation is raised
			// again, and no other handling is done for that element.
			for (Violation violation : _foundViolations) {
				if (element.equals(violation.getPath().getFlowPath().getLastPathElement())) {
					violate(WrapperEscapeRuleEnforcer.this, violation.getErrorMessagePattern());
					return super.preSimulation(element);
				}
			}
			// Frees and reassignments are checked before the method-graph test, so they are
			// recorded even inside simulated callees.
			if (element instanceof IDeallocation) {
				handleDeallocation((IDeallocation) element);
			} else if (element instanceof MethodEntering) {
				handleMethodEntering((MethodEntering) element);
			} else if (element instanceof ISimpleAssignment) {
				handleAssign((ISimpleAssignment) element);
			}
			// Return and scope-end checks apply only to the graph of the suspicious point.
			if (!element.getCfgElement().getCfg().equals(_methodCfg)) {
				return super.preSimulation(element);
			}
			if (element instanceof IReturnStatement) {
				handleReturnStatement((IReturnStatement) element);
			} else if (!(_lhs instanceof TemporaryVariable) && element instanceof IScopeEnd) {
				handleScopeEnd((IScopeEnd) element);
			}
			return super.preSimulation(element);
		}

		/**
		 * Method exits and assignments are checked after simulation, so the result and assigned
		 * values are already in the state; elements of other graphs only get the base handling.
		 */
		@Override
		public void postSimulation(IPathElement element) {
			if (!element.getCfgElement().getCfg().equals(_methodCfg)) {
				super.postSimulation(element);
				return;
			}
			if (element instanceof MethodExit) {
				handleMethodExit((MethodExit) element);
			} else if (element instanceof ISimpleAssignment) {
				handleAssignment((ISimpleAssignment) element);
			}
			super.postSimulation(element);
		}

		/**
		 * Whenever we copy something pointed by a tracked pointer, the value in the target
		 * location will be tracked automatically. This should be avoided whenever we're basing the
		 * analysis on pointed values, because, for instance if we're tracking pointer to the string
		 * object: X s1; p = s1; print(*p); s.type = p; delete p; After we copy the s1 to the *p,
		 * the *p will be tracked. This is no good, because otherwise we couldn't track the s1 after
		 * scope ends, thus couldn't detect that its deletion makes our *p invalid.
		 * 
		 * To prevent target from tracking when *p is being copied to, check whether source was
		 * tracked by object (not pointer) before copying.
		 */
		@Override
		public void regionCopy(Region source, Region target) {
			TrackedSet trackedSet = getState().getDefaultTrackedSet();
			// Membership is checked before the base copy, which may change the tracked set; a
			// target that was tracked while its source was not is added back afterwards.
			boolean bShouldAddTargetAgain = trackedSet.contains(target) && !trackedSet.contains(source);
			super.regionCopy(source, target);
			if (bShouldAddTargetAgain) {
				trackedSet.add(target);
			}
		}
	}

	/**
	 * Wrapper for violation of plugin, which is detected by the analyzer.
	 */
	private final static class WrapperEscapeViolation {
		/**
		 * Path for back flow and violation calculation.
		 */
		private FlowPath _violationPath = null;
		/**
		 * Violation message.
		 */
		private String _sViolationMessage = null;
		/**
		 * Detector, which had detected this violation.
		 */
		private ViolationDetector _detector = null;
		/**
		 * Pointer in the object tracked by its detector, which is the source of escape.
		 */
		private List<IModelField> _field = null;

		/**
		 * Ctor.
		 * 
		 * @param violationPath
		 *            path for back flow and violation calculation
		 * @param sViolationMessage
		 *            violation message
		 * @param detector
		 *            detector, which had detected this violation
		 * @param field
		 *            pointer in the object tracked by last tracked set of the detector on the
		 *            suspicious point, which is the source of escape.
		 */
		public WrapperEscapeViolation(FlowPath violationPath, String sViolationMessage, ViolationDetector detector,
				List<IModelField> field) {
			// Keeps a clone rather than the path object the detector keeps extending, so the
			// candidate's path stays as it was when recorded.
			_violationPath = violationPath.clone();
			_sViolationMessage = sViolationMessage;
			_detector = detector;
			_field = field;
		}

		/**
		 * @return the violation found path
		 */
		public FlowPath getViolationPath() {
			return _violationPath;
		}

		/**
		 * @return the violation message
		 */
		public String getViolationMessage() {
			return _sViolationMessage;
		}

		/**
		 * @return the detector instance which had detected this violation
		 */
		public ViolationDetector getDetector() {
			return _detector;
		}

		/**
		 * @return pointer in the object tracked by last tracked set of the detector on the
		 *         suspicious point, which contains pointer to local object.
		 */
		public List<IModelField> getField() {
			return _field;
		}
	}

	/**
	 * Key of the deleted-field set, identifying a field path as freed for one detector.
	 */
	private final class WrapperEscapeDeletedField {
		/**
		 * Detector, which had detected this field deleted.
		 */
		private ViolationDetector _detector = null;
		/**
		 * Deleted field.
		 */
		private List<IModelField> _field = null;

		/**
		 * Ctor.
		 * 
		 * @param detector
		 *            detector, which had detected this field deleted
		 * @param field
		 *            deleted field.
		 */
		public WrapperEscapeDeletedField(ViolationDetector detector, List<IModelField> field) {
			_detector = detector;
			_field = field;
		}

		/**
		 * @return the detector instance which had detected this filed deleted
		 */
		public ViolationDetector getDetector() {
			return _detector;
		}

		/**
		 * @return the deleted field.
		 */
		public List<IModelField> getField() {
			return _field;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof WrapperEscapeDeletedField)) {
				return false;
			}
			WrapperEscapeDeletedField deletedField = (WrapperEscapeDeletedField) obj;
			// Equal when both the detector and the field path are equal; field paths compare
			// element by element as lists.
			return _detector.equals(deletedField.getDetector()) && _field.equals(deletedField.getField());
		}

		@Override
		public int hashCode() {
			// Combines the same two parts that equals compares, so equal keys hash alike.
			int hash = 1;
			hash = hash * 17 + _detector.hashCode();
			hash = hash * 31 + _field.hashCode();
			return hash;
		}
	}

	/**
	 * Marks a string member as the last element of a field path. Every accessor throws
	 * UnsupportedOperationException, so the marker can only be recognised by its type, and without
	 * an equals override each instance equals only itself.
	 */
	private static final class FakeStringField implements IModelField {
		private static final long serialVersionUID = 4615276066497017373L;

		@Override
		public IModelType getDeclaringType() {
			throw new UnsupportedOperationException();
		}

		public boolean isBinary() {
			throw new UnsupportedOperationException();
		}

		@Override
		public long getFlags() {
			throw new UnsupportedOperationException();
		}

		public ILanguageDialect getLanguageDialect() {
			throw new UnsupportedOperationException();
		}

		public String getIdentifier() {
			throw new UnsupportedOperationException();
		}

		public IModelProject getProject() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getName() {
			throw new UnsupportedOperationException();
		}

		@Override
		public IModelGeneralType getGeneralType() {
			throw new UnsupportedOperationException();
		}

		@Override
		public long getOffset() {
			throw new UnsupportedOperationException();
		}

		public void processElement(ILanguageElementProcessor languageElementProcessor) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getUniqueKey() {
			throw new UnsupportedOperationException();
		}

		@Override
		public IModelAnnotation[] getAnnotations() {
			throw new UnsupportedOperationException();
		}
	}
}
