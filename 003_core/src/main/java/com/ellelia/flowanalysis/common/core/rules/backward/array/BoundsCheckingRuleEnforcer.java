/*
 * Checks array and pointer index bounds by simulating a path backward from an access and reporting
 * when the index may fall outside the indexes the array allows. Each rule state holds two
 * intervals: the possible values of the tracked index, and the allowed indexes derived from the
 * array's length, type and any pointer-arithmetic shift. Three tracked sets feed them: index
 * regions (set 0, built by the extension), array references (set 1) and regions holding the array
 * length (set 2). The violation detector turns simulation events into refinements and re-runs the
 * out-of-bounds check after each element. Much of the rule-specific work is delegated to an
 * IBoundsCheckingRuleExtension.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueTraverser;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.USimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ElementSimulatorException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.NoFakeUsageDetector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValuesContradictionException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.BackwardSimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.DefaultViolationPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.RuleRunner;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.backward.BackwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.MessageDumpingContext;
import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.UOverflowMessageDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the messages, the initial allowed interval and the cause dumper; the extension
 * supplies the index tracked set, the checker, the multi-element presentation and the per-event
 * hooks.
 */
public abstract class BoundsCheckingRuleEnforcer extends BackwardSimulationBasedRuleEnforcer {

  /**
   * Shared by the detector and every rule state; it receives the hooks in simulation order and
   * creates one state extension per rule state.
   */
  final IBoundsCheckingRuleExtension _extension;

  protected BoundsCheckingRuleEnforcer(IBoundsCheckingRuleExtension extension, ParameterizableMap parameters) {
    super(parameters);
    _extension = extension;
  }

  /**
   * The listener's state must be a BoundsCheckingRuleState created by this enforcer; any other
   * state type fails the cast.
   */
  protected static BoundsCheckingRuleState getRuleState(RuleListener listener) {
    return (BoundsCheckingRuleState)listener.getState();
  }

  @Override
  public boolean usesSlices() {
    return true;
  }

  @Override
  protected final IPresentationProvider createOneElementViolationPresentationProvider(IViolation violation) {
    // The single-element presentation re-runs the rule backward on the violation's own path, from
    // its end, with a fresh presentation state instead of the one stored on the path.
    return new DefaultViolationPresentationProvider(violation) {

      @Override
      protected void calculatePresentations0() throws PresentationException {
        final IViolation v = getViolation();
        final FlowPath path = v.getPath().getFlowPath();
        final BoundsCheckingRuleState boundsCheckingRuleState = (BoundsCheckingRuleState)path.getState();
        final BoundsCheckingRuleState ruleState =
          (BoundsCheckingRuleState)createPresentationRuleState(path);
        // The state transitions recorded on the original run are handed to the presentation state
        // so that the replay branches the same way; the listener created next branches them before
        // each element.
        ruleState.setStateTransitions(boundsCheckingRuleState.getStateTransitions());
        ruleState.activate(createOneElementPresentationListener(ruleState));
        // The simulation context must be set up for the backward direction on this path before the
        // runner starts.
        USimulationContext.prepareForSimulation(BackwardSimulationDirection.INSTANCE, ruleState.getPath());
        try {
          new RuleRunner(BackwardSimulationDirection.INSTANCE).runRule(path, v.getEnd());
        }
        catch (ElementSimulatorException e) {
          Logger.INSTANCE.debug(e);
        }
      }

      @Override
      public String getErrorMessage(IViolation viol, Map<String, String> trackedVariables) {
        // Messages come from the state stored on the violation's path, not from the replay state
        // built above.
        return UOverflowMessageDumper.dumpErrorMessage(getState(viol), viol, getViolationCauseDumper());
      }

      @Override
      public String getCauseMessage(IViolation viol) {
        // Null unless checkIndexOutOfBoundsViolation found a violation on that state, which sets
        // the message only once.
        return getState(viol)._causeMessage;
      }

      @Override
      public String getPointMessage(IViolation violation) {
        return getState(violation)._pointMessage;
      }
    };
  }

  @Override
  protected IPresentationProvider createPresentationProvider(IViolation violation) {
    return _extension.createPresentationProvider(violation);
  }

  protected RuleListener createOneElementPresentationListener(SimulationBasedRuleEnforcer.RuleState state) {
    return new BackwardSuspiciousPointMatcher(state) {

      // Runs before each element is initialized, so every element starts a new branch of the state
      // transitions.
      @Override
      public void preInitialization(IPathElement element) {
        getState().getStateTransitions().branch(getState());
      }
    };
  }

  @Override
  protected String[] getTrackedSetsKeys() {
    // The order fixes the tracked set indexes used by the rule state: 0 for index regions, 1 for
    // array references and 2 for length regions; only the first has a display name.
    return new String[] {
      "Tracked variables", //$NON-NLS-1$
      null,
      null
    };
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
    return new BoundsViolationDetector(state);
  }

  protected abstract String getIndexDefinedMessage();

  protected abstract String getIndexTaintedMessage();

  protected abstract String getArraySizeKnownMessage();

  /**
   * Seeds the allowed-indexes interval of every new rule state, before any array length has been
   * found.
   */
  protected abstract IntegerInterval getInitialAllowedIndexesInterval();

  protected String getErrorMessagePattern(BoundsCheckingRuleState state) {
    // The default ignores the state and takes the first pattern of the descriptor; overrides may
    // pick one by state.
    return getDescriptor().getErrorMessagePatterns()[0];
  }

  protected abstract MessageDumpingContext getViolationCauseDumper();

  @Override
  protected TrackedSet getTrackedSet(int i, Set<Region> initialSet, SimulationBasedRuleEnforcer.RuleState state) {
    // Only the index set comes from the extension; the array and length sets are plain tracked
    // sets over the initial regions.
    if (i == 0) {
      return _extension.getIndexTrackedSet(initialSet, state);
    }
    return new TrackedSet(initialSet);
  }

  protected static BoundsCheckingRuleState getState(IViolation violation) {
    return (BoundsCheckingRuleState)violation.getPath().getFlowPath().getState();
  }

  /**
   * Narrows the index to the values the source type of a copy can hold, expressed against the
   * index type. A side of the intersection that equals the index type's own bound gives no extra
   * limit and becomes infinite. If the intersection is [0, 255] while the index type spans
   * [-2147483648, 2147483647], the result is [0, 255]; if it equals the index type's whole range,
   * the result is (-infinity, +infinity).
   */
  private static IntegerInterval getRefinedTypeBounds(BoundsCheckingRuleState state, IModelGeneralType fromCastType) {
    IntegerInterval initialTypeInterval = state.getIndexTypeInterval();
    int sizeOfByte = getSizeOfByte(state);
    IntegerInterval newTypeInterval =
      UIntegerInterval.getAllowableValuesBySize(fromCastType, sizeOfByte).intersectWith(initialTypeInterval);
    BigInteger low =
      newTypeInterval.getLow().equals(initialTypeInterval.getLow()) ? UIntegerInterval.MINUS_INFINITY
        : newTypeInterval.getLow();
    BigInteger high =
      newTypeInterval.getHigh().equals(initialTypeInterval.getHigh()) ? UIntegerInterval.PLUS_INFINITY
        : newTypeInterval.getHigh();
    return IntegerInterval.create(low, high);
  }

  /**
   * The byte size comes from the dialect of the current simulation context, so it is needed for
   * size-based type ranges.
   */
  protected static int getSizeOfByte(BoundsCheckingRuleState state) {
    ILanguageDialect dialect = state.getSimulationContext().getLanguageDialect();
    return dialect.getSizeOfByte();
  }

  /**
   * Two-pass presentation whose three messages are all produced by the builder passed in.
   */
  public static final class BoundsCheckingPresentationProvider extends TwoPassesPresentationProvider {

    private final BoundsCheckingInfoBuilder _builder;

    public BoundsCheckingPresentationProvider(BoundsCheckingInfoBuilder builder) {
      super(builder);
      _builder = builder;
    }

    @Override
    public String getErrorMessage(IViolation viol, Map<String, String> trackedVariables) {
      return _builder.getErrorMessage(viol);
    }

    @Override
    public String getCauseMessage(IViolation viol) {
      return _builder.getCauseMessage();
    }

    @Override
    public String getPointMessage(IViolation violation) {
      return _builder.getPoinMessage();
    }
  }

  /**
   * Receives simulation events for one rule state and translates them into refinements of the
   * index and allowed-index intervals.
   */
  protected class BoundsViolationDetector extends BackwardViolationDetector {

    protected BoundsViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
      BoundsCheckingRuleState state = getRuleState(this);
      // remove returns true only if the region was in the arrays set, so the array is refined at
      // most once per tracked reference.
      if (state.getArraysTrackedSet().remove(region)) {
        ArrayRegion arrayRegion = state.getArrayRegion();
        // getArrayRegion can return null; then neither the array type nor the allowed indexes
        // change here.
        if (arrayRegion != null) {
          state.refineArray(arrayRegion);
          // For an allocation the allowed indexes are further intersected with [0, +infinity).
          if (info.isArrayAllocation()) {
            // array allocation: allowed indexes are restricted to non-negative values
            state.refineAllowedIndexes(UIntegerInterval.ZERO_INFINITY_INTERVAL);
          }
        }
      }

      // The extension sees every assignment, tracked or not.
      _extension.regionAssignment(region, value, state);

      // Refining after the extension hook lets its changes take part in the out-of-bounds check
      // that refine runs.
      state.refine();
      // Model assignments keep the region in tracking; all others remove it through regionRemoval.
      if (!info.isModel()) {
        regionRemoval(region);
      }
    }

    @Override
    public Boolean shouldProcessMethodBody() {
      BoundsCheckingRuleState state = getRuleState(this);
      if (state.getSkipNextMethodEntering()) {
        state.setSkipNextMethodEntering(false);
        return false;
      }

      return super.shouldProcessMethodBody();
    }

    @Override
    public void subRegionBindingRemoval(SubRegionBinding binding) {
      RuleState state = getState();
      TrackedSet defaultTrackedSet = state.getDefaultTrackedSet();
      Region region = binding.getRegion();
      if (defaultTrackedSet.contains(region)) {
        defaultTrackedSet.copyForward(region, binding.getContainingRegion());
      }
    }

    @Override
    public void regionCopy(Region source, Region target) {
      BoundsCheckingRuleState state = getRuleState(this);
      PathSimulationState simulationState = state.getSimulationState();
      Value indexValue = state.getIndexValue();

      if (indexValue != null && indexValue.equals(simulationState.getValue(target))) {
        IModelGeneralType sourceRegionType = null;
        if (source instanceof ScalarRegion) {
          sourceRegionType = ((ScalarRegion)source).getType();
        }
        if (sourceRegionType != null && !state.getAllowedIndexes().getHigh().equals(UIntegerInterval.PLUS_INFINITY)) {
          state.getIndexInterval().refine(BoundsCheckingRuleEnforcer.getRefinedTypeBounds(state, sourceRegionType));
        }
      }
      super.regionCopy(source, target);
      // The extension is told after the base class has processed the copy.
      _extension.regionCopy(source, target, getState());
    }

    @Override
    public void regionValueKnown(Region region, Value value) {
      BoundsCheckingRuleState state = BoundsCheckingRuleEnforcer.getRuleState(this);
      BigInteger constant = extractConstant(value);
      if (constant != null) {
        state.getIndexInterval().replace(region, constant);
        state._allowedIndexes.replace(region, constant);
        Region trackedRegion = state.getTrackedRegion();
        Value indexValue = state.getIndexValue();
        Region trackedReferenceTarget = null;
        if (indexValue != null && state.getSimulationState().hasReferenceTarget(indexValue)) {
          trackedReferenceTarget = state.getSimulationState().getReferenceTarget(indexValue);
        }
        if (region.equals(trackedRegion) || region.equals(trackedReferenceTarget) ) {
          state.setIndexKnown(constant);
        }
      }
      else if (value instanceof UnknownValue && value.equals(state.getTrackedLength())) {
        state.getLengthTrackedSet().add(region);
      }
    }

    /**
     * Chooses the state's index extractor when the value is the tracked index value or the value
     * stored in the region the index refers to; every other value goes through the simple
     * extractor.
     */
    private BigInteger extractConstant(Value value) {
      BoundsCheckingRuleState state = BoundsCheckingRuleEnforcer.getRuleState(this);
      Value indexValue = state.getIndexValue();
      IConstantExtractor extractor = SimpleConstantExtractor.INSTANCE;
      if (indexValue != null && indexValue.equals(value)) {
        extractor = state.getIndexConstantExtractor();
      }
      else if (state.getSimulationState().hasReferenceTarget(indexValue)) {
        Region targetRegion = state.getSimulationState().getReferenceTarget(indexValue);
        indexValue = state.getSimulationState().getValue(targetRegion);
        if (indexValue != null && indexValue.equals(value)) {
          extractor = state.getIndexConstantExtractor();
        }
      }

      return extractor.extract(state, value);
    }

    @Override
    public void formulaFactFound(Region lhsRegion, Formula formula) {
      // Formula facts are passed to the extension unchanged.
      _extension.formulaFactFound(lhsRegion, formula, getRuleState(this));
    }

    @Override
    public void assignmentInLoopFound(Region lhsRegion, UnknownDependencyInLoop dependency, boolean simpleAssignment) {
      // Loop dependencies go to the same extension hook as formula facts; the simpleAssignment
      // flag is not used.
      _extension.formulaFactFound(lhsRegion, dependency, getRuleState(this));
    }

    @Override
    public void assertionFound(Value first, Operator operator, Value second) {
      BoundsCheckingRuleState state = (BoundsCheckingRuleState)getState();
      if (!UOperator.isInequalityOperator(operator) || state.isIndexKnown()) {
        return;
      }
      InequalityOperator inequalityOperator = (InequalityOperator)operator;
      Value indexValue = state.getIndexValue();
      Value bound;
      if (first.equals(indexValue)) {
        bound = second;
      }
      else {
        if (!second.equals(indexValue)) {
          return;
        }
        bound = first;
        inequalityOperator = inequalityOperator.invert();
      }
      // A less-type operator gives an upper bound and any other inequality a lower bound, each
      // strict or not as the operator says.
      if (inequalityOperator.isLessType()) {
        state.getIndexInterval().addHigh(bound, inequalityOperator.isStrict(), getSimulationContext(), false);
      }
      else {
        state.getIndexInterval().addLow(bound, inequalityOperator.isStrict(), getSimulationContext(), false);
      }
    }

    @Override
    public boolean preSimulation(IPathElement element) {
      checkRepeatedAccess(element, _METHOD_EXIT_TRAVERSER);

      _extension.preSimulation(element, getRuleState(this));
      return super.preSimulation(element);
    }

    @Override
    public void postSimulation(IPathElement element) {
      checkRepeatedAccess(element, _METHOD_ENTERING_TRAVERSER);

      BoundsCheckingRuleState state = getRuleState(this);
      _extension.postSimulation(element, state);
      state.refine();
      // Throws ValuesContradictionException when the index interval has no possible values left.
      state.checkIndexIntervalCorrectness();
    }

    @Override
    public void methodModelSimulation(MethodCallPathElement methodCallPathElement) {
      _extension.methodModelSimulation(methodCallPathElement, getRuleState(this));
    }

    @Override
    public boolean shouldProcessFurther() {
      BoundsCheckingRuleState state = getRuleState(this);
      boolean canBeRefined = canBeRefined(state.getArraysTrackedSet()) || canBeRefined(state.getLengthTrackedSet())
        || canBeRefined(state.getDefaultTrackedSet());

      return canBeRefined
        && !_extension.shouldStopSearching(state)
        && !state.isIndexInsideBounds();
    }

    /**
     * An empty set cannot refine; a single region can only if it holds a value that the no-fake
     * usage detector reports as used; two or more regions always can.
     */
    private boolean canBeRefined(TrackedSet trackedSet) {
      Set<Region> snapshot = trackedSet.getSnapshotSet();
      switch (snapshot.size()) {
        case 0 : {
          return false;
        }
        case 1 : {
          Value v = getState().getSimulationState().getValue(snapshot.iterator().next());
          return v != null && new NoFakeUsageDetector(getSimulationContext()).isUsed(v);
        }
      }
      return true;
    }

    private void checkRepeatedAccess(IPathElement element, ILValueTraverser traverser) {
      // Without a tracked index value there is nothing to compare an access with, so no traversal
      // happens.
      if (getRuleState(this).getIndexValue() == null) {
        return;
      }

      traverser.traverse(element, getRepeatedAccessChecker());
    }

    protected ILValueVisitor getRepeatedAccessChecker() {
      return new ArrayAccessChecker();
    }

    /**
     * Ends path building at an access to a tracked array whose index currently holds the same
     * value as the tracked index.
     */
    private final class ArrayAccessChecker implements ILValueVisitor {

      @Override
      public void visit(ILValue lvalue) {
        if (!(lvalue instanceof ArrayElementAccess)) {
          return;
        }

        BoundsCheckingRuleState state = (BoundsCheckingRuleState)getState();

        ArrayElementAccess arrayElementAccess = (ArrayElementAccess)lvalue;
        PathSimulationState simulationState = getState().getSimulationState();

        Region arrayRegion = USimulationStateReading.getRegion(simulationState, arrayElementAccess.getArray());
        // Accesses to arrays outside the arrays tracked set are ignored.
        if (!state.getArraysTrackedSet().contains(arrayRegion)) {
          return;
        }

        ITyped index = arrayElementAccess.getIndex();
        // Only lvalue indexes have a region to read; constant or other index expressions are
        // skipped.
        if (!(index instanceof ILValue)) {
          return;
        }

        Region indexRegion = USimulationStateReading.getRegion(simulationState, (ILValue)index);
        if (indexRegion == null) {
          return;
        }

        Value indexValue = state.getIndexValue();
        if (indexValue.equals(simulationState.getValue(indexRegion))) {
          // FINISH ends path building at this element.
          getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
        }
      }
    }
  }

  /**
   * At a method exit only the variables it defines are visited; a method entering is skipped here
   * and every other element gets the default traversal.
   */
  private static final ILValueTraverser _METHOD_EXIT_TRAVERSER = new ILValueTraverser() {

    @Override
    public void traverse(IPathElement element, ILValueVisitor visitor) {
      if (element instanceof MethodExit) {
        ILValue[] definedVariables = ((MethodExit)element).getDefinedVariables();
        for (ILValue definedVariable : definedVariables) {
          definedVariable.visitAllLValues(visitor);
        }
      }
      else if (!(element instanceof MethodEntering)) {
        LValueTraverser.DEFAULT_INSTANCE.traverse(element, visitor);
      }
    }
  };

  /**
   * Visits only the defining values of a method entering's call; every other element is left
   * unvisited.
   */
  private static final ILValueTraverser _METHOD_ENTERING_TRAVERSER = new ILValueTraverser() {

    @Override
    public void traverse(IPathElement element, ILValueVisitor visitor) {
      if (element instanceof MethodEntering) {
        ISimpleExpression[] definedValues = ((MethodEntering)element).getMethodCall().getDefiningValues();
        for (ISimpleExpression definedValue : definedValues) {
          definedValue.visitAllLValues(visitor);
        }
      }
    }
  };

  /**
   * Inner state class, so it uses the enclosing enforcer's extension and abstract hooks.
   */
  public class BoundsCheckingRuleState extends BackwardSimulationBasedRuleEnforcer.BackwardRuleState {

    /**
     * Fake regions hold the array reference value and the unknown length value, so the array and
     * its length stay tracked while real regions are reassigned or removed; both are created
     * lazily with the dialect's integer type.
     */
    private ScalarRegion _fakeArrayReference = null;
    private Region _fakeLengthRegion = null;

    /**
     * Possible values of the tracked index on the path so far.
     */
    private UnknownValuesInterval _indexInterval = new UnknownValuesInterval();
    /**
     * Indexes the array allows, seeded from the enforcer and replaced once a length is known.
     */
    private UnknownValuesInterval _allowedIndexes = UnknownValuesInterval.create(getInitialAllowedIndexesInterval());
    /**
     * Registered as a context listener when the index is initialized; refine tells the index
     * interval whether a loop is being analysed.
     */
    private LoopAnalyser _loopAnalyser = new LoopAnalyser(this);
    /**
     * Once true, refineAllowedIndexes with a length value does nothing, so the first span found is
     * kept.
     */
    private boolean _bAllowedIndexSpanKnown = false;
    private RefineableGeneralType _arrayType = null;
    private IBoundsCheckingRuleExtension.IStateExtension _stateExtension = null;
    private AbstractOutOfBoundsChecker _checker = null;

    private ITyped _indexExpression = null;
    private ILValue _arrayExpression = null;
    /**
     * True only from arrayLengthKnown until the end of the current refine call, marking the step
     * where the span became known.
     */
    private boolean _bAllowedIndexSpanGetsKnownHere = false;
    /**
     * Both messages are package-visible for the presentation provider and are set once, when a
     * violation is first found.
     */
    String _causeMessage = null;
    String _pointMessage = null;
    /**
     * Prevents the same state from reporting twice.
     */
    private boolean _violationFound = false;
    private boolean _skipNextMethodEntering;

    /**
     * Must match the order of getTrackedSetsKeys.
     */
    private static final int _ARRAYS_TRACKED_SET_INDEX = 1;
    private static final int _LENGTH_TRACKED_SET_INDEX = 2;

    protected BoundsCheckingRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
      // Every rule state gets its own extension state.
      _stateExtension = _extension.createState();
    }

    public boolean shouldTaintedDataAssignmentTriggerViolation(Region region) {
      // Tainted data triggers a violation only when written to a region in the default tracked
      // set.
      return getDefaultTrackedSet().contains(region);
    }

    public boolean showAllValues() {
      return false;
    }

    public String getFunctionNameMessageParam(IViolation violation) {
      return ""; //$NON-NLS-1$
    }

    public boolean getSkipNextMethodEntering() {
      return _skipNextMethodEntering;
    }

    public void setSkipNextMethodEntering(boolean value) {
      _skipNextMethodEntering = value;
    }

    void refine() {
      // The order matters: index interval first, then the array type if more than one reference is
      // tracked, then allowed indexes from the current length, then the bounds check, and finally
      // clearing the flag set during this call.
      _indexInterval.refine(getIndexValue(), getSimulationState(), _loopAnalyser.isActive());
      if (getArraysTrackedSet().getSnapshotSet().size() > 1) {
        ArrayRegion arrayRegion = getArrayRegion();
        if (arrayRegion != null) {
          refineArrayType(arrayRegion);
        }
      }

      Value length = calculateArrayLength();
      if (length != null) {
        refineAllowedIndexes(length);
      }
      checkIndexOutOfBoundsViolation();
      _bAllowedIndexSpanGetsKnownHere = false;
    }

    void checkIndexIntervalCorrectness() {
      // A null possible interval means the collected bounds contradict each other.
      UnknownValuesInterval indexInterval = getIndexInterval();
      IntegerInterval possibleInterval = indexInterval.getPossibleInterval();
      if (possibleInterval == null) {
        throw new ValuesContradictionException("Errorneous interval", indexInterval);
      }
    }

    public final UnknownValuesInterval getIndexInterval() {
      return _indexInterval;
    }

    public final ILValue getArrayExpression() {
      return _arrayExpression;
    }

    public final ITyped getIndexExpression() {
      return _indexExpression;
    }

    public boolean isConstantIndex() {
      return getIndexConstantExtractor().extract(this, _indexExpression) != null;
    }

    boolean isIndexKnown() {
      return _indexInterval.isKnown();
    }

    void setIndexKnown(BigInteger constant) {
      // Narrows the index interval to the single constant, for example 3 to [3, 3].
      _indexInterval.refine(UIntegerInterval.createIntervalForConstant(constant), true);
    }

    final IBoundsCheckingRuleExtension.IStateExtension getStateExtension() {
      return _stateExtension;
    }

    /**
     * Stores the array expression's value in the fake reference and tracks both it and the real
     * reference region; the array expression must resolve to a ScalarRegion.
     */
    void initialize(ITyped indexExpression, ILValue arrayExpression) {
      SimulationState simulationState = getSimulationState();
      if (_fakeArrayReference == null) {
        _fakeArrayReference = FakeRegionsFactory.createUninitialized(UTypes.getIntegerType(getLanguageDialect()));
      }
      ISimulationContext context = getSimulationContext();
      simulationState.setValue(_fakeArrayReference, USimulationState.getValue(context, arrayExpression));

      TrackedSet arraysTrackedSet = getArraysTrackedSet();
      arraysTrackedSet.add(_fakeArrayReference);
      ScalarRegion arrayReferenceRegion = (ScalarRegion)USimulationState.getRegion(context, arrayExpression);

      initialize(indexExpression, arrayExpression, arrayReferenceRegion);
    }

    /**
     * Tracks the reference region and reads the array it points to; an unknown length is stored in
     * the fake length region and every region referring to it joins the length set. Allowed
     * indexes are then derived before the index is set up.
     */
    void initialize(ITyped indexExpression, ILValue arrayExpression, ScalarRegion arrayReferenceRegion) {
      this._indexExpression = indexExpression;
      this._arrayExpression = arrayExpression;

      SimulationState simulationState = getSimulationState();
      ISimulationContext context = getSimulationContext();
      TrackedSet arraysTrackedSet = getArraysTrackedSet();

      arraysTrackedSet.add(arrayReferenceRegion);
      ArrayRegion arrayRegion = USimulationState.getArrayReferenceTarget(context, arrayReferenceRegion);
      Value length = arrayRegion.getLength();

      if (_fakeLengthRegion == null) {
        _fakeLengthRegion = FakeRegionsFactory.createUninitialized(UTypes.getIntegerType(getLanguageDialect()));
      }

      if (length instanceof UnknownValue) {
        simulationState.setValue(_fakeLengthRegion, length);
        getLengthTrackedSet().add(_fakeLengthRegion);

        Collection<Region> lengthRegions = simulationState.getReferringRegions(length);
        getLengthTrackedSet().addAll(lengthRegions);
      }

      refineArray(arrayRegion);
      _bAllowedIndexSpanGetsKnownHere = false;
      initializeIndexAndState(indexExpression);
    }

    /**
     * Used when the allowed range is given directly; marking the span known keeps later lengths
     * from replacing it.
     */
    void initialize(ITyped indexExpression, IntegerInterval initialArrayInterval) {
      _allowedIndexes = UnknownValuesInterval.create(initialArrayInterval);
      _bAllowedIndexSpanKnown = true;
      initializeIndexAndState(indexExpression);
    }

    /**
     * A constant index becomes known at once; otherwise its current value is used if it is an
     * integer constant, and the interval is narrowed to the values allowed by the index type's
     * sign.
     */
    private void initializeIndexAndState(ITyped indexExpression) {
      this._indexExpression = indexExpression;

      BigInteger constant = getIndexConstantExtractor().extract(this, _indexExpression);
      if (constant != null) {
        setIndexKnown(constant);
      }
      else {
        Value index = USimulationState.getValue(getSimulationContext(), _indexExpression);
        if (index instanceof IntegerConstant) {
          setIndexKnown(((IntegerConstant)index).getValue());
        }
        _indexInterval.refine(UIntegerInterval.getAllowableValuesBySign(_indexExpression.getType()));
      }

      // A global array of const components holding a string constant makes the index known as that
      // string's length.
      if (_indexExpression instanceof GlobalVariable) {
        IModelGeneralType generalType = _indexExpression.getType();
        if (generalType != null && generalType.isArray()
            && UModelGeneralType.isConst(generalType.getComponentType())) {
          Value value = USimulationState.getValue(getSimulationContext(), _indexExpression);
          if (value != null && value instanceof StringConstant) {
            BigInteger bigInt = BigInteger.valueOf(((StringConstant)value).getLength());
            setIndexKnown(bigInt);
          }
        }
      }

      // The checker must exist before the bounds check right after it, and the loop analyser is
      // registered only after both.
      resetChecker();
      checkIndexOutOfBoundsViolation();
      getSimulationContext().addListener(_loopAnalyser);
    }

    boolean checkCanBeInitialized(ILValue arrayExpression) {
      return true;
    }

    boolean isIndexInsideBounds() {
      //first try to optimize
      Value index = getIndexValue();
      if (index instanceof NumericConstant || index instanceof UnknownValue) {
        Value length = calculateArrayLength();
        if (length instanceof NumericConstant || length instanceof UnknownValue) {
          InequalitiesGraph inequalitiesGraph = getSimulationState().getInequalitiesGraph();
          InequalityOperator compareOperator = inequalitiesGraph.compare(index, length);
          if (InequalityOperator.LESS_THAN.equals(compareOperator)) {
            if (UModelGeneralType.isUnsigned(getIndexExpression().getType())) {
              return true;
            }
            BigInteger low = _allowedIndexes.getLowBound().getConstant();
            if (low != null) {
              compareOperator = inequalitiesGraph.compare(index, UConstant.get(low, getLanguageDialect()));
              if (InequalityOperator.GREATER_THAN_OR_EQUAL.equals(compareOperator)
                  || InequalityOperator.GREATER_THAN_OR_EQUAL_IMPLICIT.equals(compareOperator)) {
                return true;
              }
            }
          }
        }
      }
      // general check against the allowed index interval
      return _checker.isInsideBounds(_allowedIndexes, getSimulationContext());
    }

    public final IOutOfBoundsChecker getOutOfBoundsChecker() {
      return _checker;
    }

    Value getIndexValue() {
      // Null when the tracked region has no value in the simulation state.
      return getSimulationState().getValue(getTrackedRegion());
    }

    Value getTrackedLength() {
      // Regions enter this set when they hold the length value, so the first one the iterator
      // yields gives it; an empty set means no tracked length.
      TrackedSet lengthTrackedSet = getLengthTrackedSet();
      if (lengthTrackedSet.isEmpty()) {
        return null;
      }
      return getSimulationState().getValue(lengthTrackedSet.iterator().next());
    }

    private void refineArray(ArrayRegion arrayRegion) {
      // The type is refined first because refineAllowedIndexes reads the component type from
      // _arrayType.
      refineArrayType(arrayRegion);
      refineAllowedIndexes(calculateArrayLength(arrayRegion));
    }

    protected void arrayLengthKnown(RefineableGeneralType arrayRegionType, BigInteger arrayLength,
      IModelGeneralType arrayElementType, BigInteger shift) {
      // Converts a length counted in arrayElementType units into units of the tracked element
      // type, then shifts it. Ten 4-byte elements viewed as 1-byte elements give 10 * 4 / 1 = 40;
      // with shift 2 the allowed indexes become [2, 41]. The division truncates, so 10 * 3 / 4
      // gives 7.
      BigInteger length = computeArraySize(arrayRegionType, arrayLength);
      long arrayComponentSize = UModelGeneralType.getArrayComponentSize(arrayElementType);
      long arayElementComponentSize = UModelGeneralType.getArrayComponentSize(getArrayElementType());
      length = length.multiply(BigInteger.valueOf(arrayComponentSize)).divide(BigInteger.valueOf(arayElementComponentSize));
      // allowed indexes are moved by the pointer arithmetics shift, if any
      BigInteger shiftValue = (shift != null) ? shift : BigInteger.ZERO;
      BigInteger nullPtrShiftAllowance = BigInteger.ZERO;
      BigInteger left = shiftValue.add(nullPtrShiftAllowance);
      BigInteger right = length2UpperIndex(length.add(shiftValue));
      _allowedIndexes = UnknownValuesInterval.create(IntegerInterval.create(left, right));
      _bAllowedIndexSpanKnown = true;
      _bAllowedIndexSpanGetsKnownHere = true;
    }

    protected BigInteger computeArraySize(RefineableGeneralType arrayRegionType, BigInteger arrayLength) {
      // Hook for subclasses; the default uses the length as given.
      return arrayLength;
    }

    protected final void resetChecker() {
      // The checker is built from the current index interval, after the optional customization of
      // that interval, and is then customized itself.
      _checker = customizeChecker(_extension.createOutOfBoundsChecker(customizeIntervalForCheck(_indexInterval), this));
    }

    protected AbstractOutOfBoundsChecker customizeChecker(AbstractOutOfBoundsChecker checker) {
      return checker;
    }

    protected IUnknownValuesInterval customizeIntervalForCheck(IUnknownValuesInterval indexInterval) {
      return indexInterval;
    }

    final TrackedSet getArraysTrackedSet() {
      // Index 1 in the tracked sets list, matching the second tracked set key.
      return getTrackedSetsArrayList().get(_ARRAYS_TRACKED_SET_INDEX);
    }

    public IModelGeneralType getArrayElementType() {
      // Requires _arrayExpression, which only the initialize overloads taking an array expression
      // set.
      return _arrayExpression.getType().getElementType();
    }

    public final boolean isAllowedIndexSpanKnown() {
      return _bAllowedIndexSpanKnown;
    }

    public final boolean isAllowedIndexSpanGetsKnownHere() {
      return _bAllowedIndexSpanGetsKnownHere;
    }

    public BigInteger getArrayElementSize() {
      return BigInteger.valueOf(UModelGeneralType.getArrayComponentSize(getArrayElementType()));
    }

    protected void checkIndexOutOfBoundsViolation() {
      // Reports at most once per state and not while the listener is cancelling; the checker
      // decides against the current allowed indexes.
      IPathElement pathElement = getPath().getFirstPathElement();
      RuleListener listener = getRuleListener();

      if (!_violationFound && !listener.isCancelingInstruction() && _checker.isOutOfBounds(_allowedIndexes, getSimulationContext())) {
        // When the path's first element is a method exit, no violation is reported; the next
        // method body is skipped instead.
        if (pathElement instanceof MethodExit) {
          // not reported on a method exit; the next method entering is skipped instead
          _skipNextMethodEntering = true;
          return;
        }

        listener.violate(BoundsCheckingRuleEnforcer.this, getErrorMessagePattern(this));
        _violationFound = true;

        if (_causeMessage == null) {
          // Messages are computed from the state at the moment of the first violation and kept
          // afterwards.
          _causeMessage = _extension.getCauseMessage(this, BoundsCheckingRuleEnforcer.this);
        }

        if (_pointMessage == null) {
          _pointMessage = _extension.getPointMessage(this, BoundsCheckingRuleEnforcer.this);
        }
      }
    }

    public boolean intervalEqualZero() {
      // Both bounds must be constants; an unbounded side gives false.
      BigInteger highBound = _indexInterval.getHighBound().getConstant();
      BigInteger lowerBound = _indexInterval.getLowBound().getConstant();
      if (highBound == null || lowerBound == null) {
        return false;
      }
      return highBound.compareTo(lowerBound) == 0 && highBound.intValue() == 0;
    }

    /**
     * @return allowed indexes as IntegerInterval
     */
    public final IntegerInterval getAllowedIndexes() {
      return _allowedIndexes.asIntegerInterval();
    }

    public IntegerInterval getIndexTypeInterval() {
      // Range of the index type from its size and sign, used as the reference range in
      // getRefinedTypeBounds.
      return UIntegerInterval.getAllowableValuesBySizeAndSign(
        getIndexExpression().getType(), getSizeOfByte(this));
    }

    TrackedSet getLengthTrackedSet() {
      return getTrackedSetsArrayList().get(_LENGTH_TRACKED_SET_INDEX);
    }

    protected IConstantExtractor getIndexConstantExtractor() {
      // Overridable so subclasses can recognize further constant forms of the index.
      return SimpleConstantExtractor.INSTANCE;
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      // The cloned intervals are put in the clone map before the checker is cloned, so objects
      // cloned later that refer to the same interval, such as a checker built from it in
      // resetChecker, can resolve to the clone.
      BoundsCheckingRuleState clone = (BoundsCheckingRuleState)super.deepClone(clones);
      clone._indexInterval = (UnknownValuesInterval)UDeepCloning.getClone(clones, _indexInterval);
      clones.put(_indexInterval, clone._indexInterval);
      clone._allowedIndexes = (UnknownValuesInterval)UDeepCloning.getClone(clones, _allowedIndexes);
      clones.put(_allowedIndexes, clone._allowedIndexes);
      clone._loopAnalyser = (LoopAnalyser)UDeepCloning.getClone(clones, _loopAnalyser);
      // The checker is null until resetChecker has run.
      if (_checker != null) {
        clone._checker = (AbstractOutOfBoundsChecker)UDeepCloning.getClone(clones, _checker);
      }
      clone._stateExtension = (IBoundsCheckingRuleExtension.IStateExtension)UDeepCloning.tryClone(clones, _stateExtension);
      return clone;
    }

    @Override
    public String toString() {
      return "Index interval: " + _indexInterval.toString()
        + IStringConstants.LINE_SEPARATOR
        + "Allowed indexes: " + _allowedIndexes
        + IStringConstants.LINE_SEPARATOR
        + super.toString();
    }

    protected boolean isSolidMemoryChunk() {
      // Only pointer-typed array expressions are treated as parts of one larger memory chunk.
      return _arrayExpression.getType().isPointer();
    }

    /**
     * For a pointer into an element of a constant-length parent array, the length runs from this
     * element to the parent's end. With element length 4, parent length 10 and tracked element
     * index 3, the result is 4 * (10 - 3) = 28; an index that is not an integer constant counts as
     * 0, giving 40.
     */
    private Value calculateArrayLength() {
      Value trackedLength = getTrackedLength();
      // in case when array repeated access refers to another part of the memory chunk
      // 'solid' array like internal[ 0 ].member = x; ... internal[ 1 ].member = y;
      if (trackedLength instanceof IntegerConstant && isSolidMemoryChunk()) {
        ArrayRegion parent = getContainingArray();
        if (parent != null) {
          Value parentLength = parent.getLength();
          if (parentLength instanceof IntegerConstant) {
            Value indexValue = null;
            TrackedSet trackedRegions = getArraysTrackedSet();
            // When several tracked sub-regions match, the last one visited gives the index.
            for (Map.Entry<Value, Region> subRegions : parent.getSubRegionsEntrySet()) {
              if (trackedRegions.contains(subRegions.getValue())) {
                indexValue = subRegions.getKey();
              }
            }
            BigInteger index = (indexValue instanceof IntegerConstant) ? ((IntegerConstant)indexValue).getValue() : BigInteger.ZERO;
            IntegerConstant constant = (IntegerConstant)trackedLength;
            return IntegerConstant
                .get(constant.getType(), constant.getValue().multiply(((IntegerConstant)parentLength).getValue().subtract(index)));
          }
        }
      }

      return trackedLength;
    }

    protected Value calculateArrayLength(ArrayRegion arrayRegion) {
      return arrayRegion.getLength();
    }

    private void refineArrayType(ArrayRegion region) {
      // A tracked array nested in a parent array takes the parent's type, so the allowed span
      // covers the whole parent.
      ArrayRegion parent = getContainingArray();
      if (parent != null) {
        _arrayType = parent.getGeneralType();
      }
      else {
        _arrayType = region.getGeneralType();
      }
    }

    private ArrayRegion getContainingArray() {
      // Looks at every region referring to the fake reference's value and returns the container of
      // the first array element binding found; null without a fake reference or such a binding.
      if (_fakeArrayReference != null) {
        AbstractSimulationState simulationState = getSimulationState();
        Collection<Region> arrayReferences = simulationState.getReferringRegions(simulationState.getValue(_fakeArrayReference));
        for (Region arrayReference : arrayReferences) {
          for (SubRegionBinding binding : simulationState.getSubRegionBindings(arrayReference)) {
            if (binding instanceof ArrayElementBinding) {
              return ((ArrayElementBinding)binding).getContainingArrayRegion();
            }
          }
        }
      }
      return null;
    }

    private void refineAllowedIndexes(Value arrayLength) {
      // Needs _arrayType set beforehand; any value that is neither numeric constant nor null must
      // be an UnknownValue.
      if (_bAllowedIndexSpanKnown) {
        return;
      }
      IModelGeneralType arrayElementType = _arrayType.getInitialComponentType();
      if (arrayLength instanceof NumericConstant) {
        // The numeric constant is taken through longValue, so a fractional length is truncated.
        arrayLengthKnown(_arrayType, BigInteger.valueOf(((NumericConstant)arrayLength).getNumber().longValue()),
          arrayElementType, null);
      }
      else if (arrayLength != null) {
        UnknownValue unknownLength = (UnknownValue)arrayLength;
        Collection<IFact> facts = getSimulationState().getFacts(unknownLength);
        // An array region among the facts of the unknown length can give a length and shift; the
        // first one that does ends the search.
        for (IFact fact : facts) {
          if (fact instanceof ArrayRegion) {
            BigInteger[] calculatedArrayLengthAndShift = findLengthAndShift(arrayElementType, (ArrayRegion)fact);
            if (calculatedArrayLengthAndShift != null) {
              arrayLengthKnown(_arrayType, calculatedArrayLengthAndShift[0], arrayElementType, calculatedArrayLengthAndShift[1]);
              return;
            }
          }
        }
        refineAllowedIndexesFromInequalities(unknownLength, _arrayType, arrayElementType);
      }
    }

    /**
     * A constant length needs no shift; otherwise pointer-arithmetic facts on the array's
     * reference are followed.
     */
    public BigInteger[] findLengthAndShift(IModelGeneralType arrayElementType, ArrayRegion region) {
      Value length = region.getLength();
      if (length instanceof IntegerConstant) {
        IntegerConstant lengthConstant = (IntegerConstant)length;
        return new BigInteger[] {lengthConstant.getValue(), BigInteger.ZERO};
      }
      return findLengthAndShiftFromFacts(arrayElementType, region, new HashSet<IFact>(), null);
    }

    /**
     * Follows pointer-arithmetic facts on the array's unknown reference, each fact at most once
     * thanks to visited, until an array with a constant length is reached. A fact reference = base
     * + 2 with base of length 10 gives shift -2, and arrayLengthKnown then allows [-2, 7].
     */
    private BigInteger[] findLengthAndShiftFromFacts(IModelGeneralType arrayElementType, ArrayRegion parent,
      Set<IFact> visited, BigInteger shift) {
      SimulationState simulationState = getSimulationState();
      Value reference = simulationState.getReference(parent);
      if (!(reference instanceof UnknownValue)) {
        return null;
      }

      Collection<IFact> facts = simulationState.getFacts((UnknownValue)reference);
      for (IFact fact : facts) {
        if (!(fact instanceof BinaryExpressionFact)) {
          continue;
        }
        BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact)fact;
        if (UOperator.isAnyOf(binaryExpressionFact.getOperator(), UOperator.POINTER_ARITHMETICS_OPERATORS) && visited.add(fact)) {
          IntegerConstant integerConstant =
            BinaryExpression.getFirstIntegerConstant(binaryExpressionFact.getExpression());
          if (integerConstant == null) {
            continue;
          }

          BigInteger[] result;
          // When the reference sits in the expression and the operator is not minus, the left-hand
          // side is the next pointer and the constant adds to the shift; otherwise the constant is
          // negated and the expression's first unknown value is followed.
          if (!binaryExpressionFact.getLeftHandSide().equals(reference)
              && !UOperator.isAnyOf(binaryExpressionFact.getOperator(), UOperator.MINUS)) {
            BigInteger calculatedShift = addShiftIfAny(integerConstant.getValue(), shift);
            result =
              findLengthAndShiftFromShiftedArray(arrayElementType, (UnknownValue)binaryExpressionFact.getLeftHandSide(),
                calculatedShift, visited);
          }
          else {
            BigInteger calculatedShift = addShiftIfAny(integerConstant.getValue().negate(), shift);
            result =
              findLengthAndShiftFromShiftedArray(arrayElementType, BinaryExpression.getFirstUnknownValue(binaryExpressionFact
                .getExpression()), calculatedShift, visited);
          }
          if (result != null) {
            return result;
          }
        }
      }

      return null;
    }

    /**
     * A null shift means no shift has been accumulated yet, so the constant is returned alone.
     */
    private BigInteger addShiftIfAny(BigInteger constant, BigInteger shift) {
      if (shift != null) {
        constant = constant.add(shift);
      }
      return constant;
    }

    /**
     * Returns the constant length with the accumulated shift when the pointer targets such an
     * array, converting the length when its component type differs from the tracked element type;
     * otherwise the search goes on through that array's own facts.
     */
    private BigInteger[] findLengthAndShiftFromShiftedArray(IModelGeneralType arrayElementType, UnknownValue possibleArray, BigInteger shift,
      Set<IFact> visited) {
      SimulationState simulationState = getSimulationState();
      Region target = simulationState.getReferenceTarget(possibleArray);
      if (target instanceof ArrayRegion) {
        ArrayRegion originalArray = (ArrayRegion)target;
        Value lengthValue = originalArray.getLength();
        if (lengthValue instanceof IntegerConstant) {
          IntegerConstant length = (IntegerConstant)lengthValue;
          IModelGeneralType originalComponentType = originalArray.getGeneralType().getInitialComponentType();
          if (!originalComponentType.equals(arrayElementType)) {
            length =
              UConstant.get(UModelGeneralType.convertArrayDimension(length.getValue().intValue(), originalComponentType,
                arrayElementType), arrayElementType.getLanguageDialect());
          }
          return new BigInteger[] {length.getValue(), shift};
        }
        return findLengthAndShiftFromFacts(arrayElementType, originalArray, visited, shift);
      }
      return null;
    }

    private void refineAllowedIndexesFromInequalities(UnknownValue length, RefineableGeneralType arrayRegionType,
      IModelGeneralType arrayElementType) {

      _allowedIndexes.addHigh(length, true, getSimulationContext(), false);
      _allowedIndexes.refine(getSimulationState());

      InequalitiesGraph inequalitiesGraph = getSimulationState().getInequalitiesGraph();
      BigInteger high = inequalitiesGraph.getLowestUpperBound(length);

      if (BigInteger.ZERO.equals(high)) {
        arrayLengthKnown(arrayRegionType, BigInteger.ZERO, arrayElementType, null);
        return;
      }

      if (high != null) {
        high = length2UpperIndex(high);
      }
      else {
        high = UIntegerInterval.PLUS_INFINITY;
      }

      refineAllowedIndexes(IntegerInterval.create(BigInteger.ZERO, high));
    }

    protected final void refineAllowedIndexes(IntegerInterval interval) {
      // When the refined interval has no intersection with the infinite interval and is not the
      // designated empty interval, the path is marked infeasible.
      _allowedIndexes.refine(interval);

      IntegerInterval allowedInterval = _allowedIndexes.asIntegerInterval();
      if (!UIntegerInterval.EMPTY_INTERVAL.equals(allowedInterval) &&
        allowedInterval.intersectWith(UIntegerInterval.INFINITE_INTERVAL) == null) {
        infeasiblePath();
      }
    }

    private void infeasiblePath() {
      // CANCEL_PATH_INFEASIBLE tells the path builder to drop this path.
      getRuleListener().getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.CANCEL_PATH_INFEASIBLE);
    }

    private BigInteger length2UpperIndex(BigInteger length) {
      // Highest valid index for a length, for example 10 gives 9.
      return length.subtract(BigInteger.ONE);
    }

    private ArrayRegion getArrayRegion() {
      // Prefers the array the fake reference points to; otherwise one is obtained from the
      // simulation state using the component type and dimension in _arrayType, which must then be
      // set.
      SimulationState simulationState = getSimulationState();
      Region result = USimulationStateReading.getReferenceTarget(simulationState, _fakeArrayReference);
      if (result instanceof ArrayRegion) {
        return (ArrayRegion)result;
      }

      IModelGeneralType componentType = _arrayType.getInitialComponentType();
      IModelGeneralType arrayType = UModelGeneralType.getArrayType(componentType, _arrayType.getArrayDimension());

      return simulationState.getArrayReferenceTarget(getSimulationContext(), componentType, arrayType, _fakeArrayReference);
    }

    private BigInteger upperIndex2Length(BigInteger upperIndex) {
      return upperIndex.add(BigInteger.ONE);
    }
  }

  /**
   * Integer constants are returned as they are and decimal constants through toBigInteger; any
   * other expression gives null.
   */
  protected static final class SimpleConstantExtractor implements IConstantExtractor {

    /**
     * Private so the single shared INSTANCE is the only one.
     */
    private SimpleConstantExtractor() {
      //can be initialized only in this class
    }

    @Override
    public BigInteger extract(BoundsCheckingRuleState state, ISimpleExpression expression) {

      if (expression instanceof IntegerConstant) {
        IntegerConstant c = (IntegerConstant)expression;
        return c.getValue();
      }

      if (expression instanceof DecimalConstant) {
        DecimalConstant c = (DecimalConstant)expression;
        return c.getValue().toBigInteger();
      }
      return null;
    }

    public static final IConstantExtractor INSTANCE = new SimpleConstantExtractor();
  }

  /**
   * Returns null when the expression yields no constant for the given state.
   */
  public interface IConstantExtractor {

    BigInteger extract(BoundsCheckingRuleState state, ISimpleExpression expression);
  }
}
