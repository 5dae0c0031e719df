/*
 * Detects reads of memory that may not have been written yet, during symbolic simulation of flow
 * paths. A violation detector receives allocation, assignment, copy, fact and method-exit
 * callbacks from the region-propagation simulation. It records suspect regions in tracked sets and
 * tags each set with an initialization status or a marker key. Before each path element is
 * simulated, a usage traverser walks the lvalues that element reads, and each one is checked. The
 * rule state derives a region's status recursively from its own tracked sets, its fields or
 * elements, and the binding it lies in. Tracked set zero holds reported regions, so a region is
 * not reported twice on one path.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgFlags;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.URegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.checker.RegionPropagationComments;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.core.util.UMethodInfo;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Abstract enforcer of rules that check usage of non initialized expressions. The enforcer
 * traverses all values used in all cfg elements. For every used value all its underlying
 * regions are checked if they are not initialized.
 * <p>
 * The enforcer tracks regions which potentially are not initialized, such as regions created by
 * allocation of scalars, structures or arrays without a value. Later if some of the regions are
 * assigned, provided by default value provider or initialized by an initializer method, the
 * tracked set of the region is cleared.
 */
public abstract class NotInitializedUsageRuleEnforcerNew extends RegionPropagationTraverseAllRuleEnforcer {
  
  /**
   * Once the comma-joined list of field names reaches this many characters, further names are
   * replaced by ", ..." in the point comment. The check runs before each append, so the final text
   * may be longer than this.
   */
  private static final int MAX_NUMBER_CHARS_OF_DUMPED_FIELDS_IN_COMMENTS = 20;
  
  /**
   * Indicates if enforcer shall report on usages of potentially not initialized objects that are
   * passed by reference to const methods.
   */
  public static final String REPORT_ON_CONST_PARAM = "reportIfConstParam"; //$NON-NLS-1$

  /**
   * Indicates if enforcer shall report on usages of partially not-initialized region that is copied
   * (copied by pointer, copied to parent region).
   */
  public static final String REPORT_ON_PARTIAL_NOTINIT_COPIED =
    "reportIfPartialNoninitializedCopied"; //$NON-NLS-1$

  /**
   * Indicates if the rule enforcer shall report on potentially not-initialized array element.
   */
  public static final String REPORT_ON_POTENTIALLY_NON_INIT_ARRAY_ELEMENT =
    "reportOnPotentiallyNonInitArrayElement"; //$NON-NLS-1$

  /**
   * Indicates if the rule enforcer shall report when not-initialized structure is copied to the
   * other structure
   */
  public static final String REPORT_WHEN_NON_INIT_STRUCTURE_IS_COPIED =
    "reportWhenNonInitStructureIsCopied"; //$NON-NLS-1$

  /**
   * Used in isArrayRegionLengthEqualToZero. If the simulation state cannot break "length <= 0",
   * the array is taken to have no elements, and accesses to it are not checked.
   */
  private static final LValueSimpleConstraint LESS_THAN_OR_EQUAL_ZERO =
    new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.LESS_THAN_OR_EQUAL, BigInteger.ZERO);

  /**
   * Matches calls described by the initializer model. At a method exit, every affected region and
   * its reference target are marked as initialized.
   */
  protected final AbstractMethodMatcher<IMethodDescriptor> _initializerMethodMatcher;

  /**
   * Matches calls described by the atomic-store model that the constructor builds from the
   * supplied stream. It only marks regions initialized when the call's source text contains
   * atomic_init.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _atomicStoreMethodMatcher;
  /**
   * The usage traverser is shared by all detectors of this enforcer. It holds no state, and the
   * visitor passed on each call decides what happens to each visited lvalue.
   */
  private final UsageTraverser _usageTraverser = new UsageTraverser();
  /**
   * Tracked-set key whose value is the model type whose fields a method without CFG is taken to
   * have initialized on the tracked region.
   */
  private static final String INITIALIZED_REGION_SUB_TYPE_FIELDS =
    "INITIALIZED_REGION_SUB_TYPE_FIELDS"; //$NON-NLS-1$
  /**
   * Tracked-set key whose value is an InitializationStatus. The sets found by
   * getIteratorOfTrackedSetsWithInitStatus are read through this key.
   */
  private static final String INITIALIZATION_STATUS = "InitializationStatus"; //$NON-NLS-1$
  /**
   * Marker key without a value. It is added when a tracked scalar is copied into an array region,
   * so that the array's status is consulted when the scalar reads as not initialized at all.
   */
  private static final String CHECK_USAGE_OF_ARRAY_REGION = "CHECK_USAGE_OF_ARRAY_REGION"; //$NON-NLS-1$
  /**
   * Key for the single tracked set that collects arrays passed to a one-parameter #init method.
   * isElementKnown consults it for first and last elements.
   */
  private static final String INITIALIZED_ARRAY_BY_INIT_METHOD =
    "INITIALIZED_ARRAY_BY_INIT_METHOD"; //$NON-NLS-1$

  /**
   * Builds the two method matchers at construction time. The initializer matcher comes from the
   * shared model registry. The atomic-store matcher is built from the given stream, with one
   * interpreter under ATOMIC_STORE that reads the affected value named atomic_store_object.
   */
  public NotInitializedUsageRuleEnforcerNew(ParameterizableMap parameters,
                                            IRuleDescriptor descriptor,
                                            InputStream storeAtomicModelStream) {
    super(parameters, descriptor);
    _initializerMethodMatcher = UModels.getModeler(ModelAspectId.INITIALIZER_MODEL);
    IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] {
      new SingleAffectedValueInterpreter(ModelAspectId.ATOMIC_STORE, "atomic_store_object") }; //$NON-NLS-1$
    IModelersBuilder<ModelMethodDescriptor> builder = UModels
      .buildModel(new InputStream[] { storeAtomicModelStream }, aModelInterpreters);
    _atomicStoreMethodMatcher =
      new MethodCallMatcher<>(builder.getModeler(ModelAspectId.ATOMIC_STORE));
  }

  protected abstract boolean shouldReportOnAtomicType();

  protected abstract boolean shouldReportOnNonAtomicType();

  /**
   * When this returns true, every method entering also checks arguments passed to const parameters
   * of methods without an analysed CFG.
   */
  protected abstract boolean reportOnConstParam();

  /**
   * Combined with the copy flag in shouldReportViolation. It enables reports on partially
   * initialized regions, and on array elements of unknown status, when they are copied.
   */
  protected abstract boolean reportOnPartialNotInitCopied();

  /**
   * When false, copying a structure region that is tracked as not initialized is never reported,
   * whatever its status.
   */
  protected abstract boolean reportWhenNonInitStructureIsCopied();

  /**
   * When true, an array element whose status is ARRAY_ELEMENT_UNKNOWN_INIT_STATUS is reported even
   * when it is not copied.
   */
  protected abstract boolean reportOnPotentiallyNonInitArrayElement();

  /**
   * Decides whether a call's target object is a function pointer. In that case the target itself
   * is visited as a read value rather than only the pointers and indices inside it.
   */
  protected abstract boolean isFunctionPointerType(IModelGeneralType generalType);
  
  /**
   * Returns true if the input region should be tracked as not initialized.<br>
   */
  protected abstract boolean shouldTrackNotInitializedRegion(Region region);

  /**
   * Returns true if a violation should be reported on input {@code region}.
   * 
   * @param region checked region
   * @param simulationState of currently processed path.
   */
  protected abstract boolean shouldReportOnRegionType(Region region,
                                                      PathSimulationState simulationState);
  
  /**
   * Supplies the message creator for arguments passed to const parameters. The method name is
   * given so that it can appear in the message.
   */
  protected abstract IViolationMessageCreator getViolationMessageCreatorForReportingOnConstParam(String methodName);

  /**
   * Return violation message creator that will be used to report a violation.
   */
  protected abstract IViolationMessageCreator changeMsgCreatorIfNecessary(InitializationStatus status,
                                                                          boolean bIsCopied,
                                                                          IViolationMessageCreator msgCreator);
  
  /**
   * Index 1 is the partial-initialization message chosen in saveTrackedRegionInfo. Indices 1 to 4
   * are also the templates that constructPointComment fills with the point name and the field
   * lists.
   */
  @Override
  protected String[] getTrackedVariableMessages() {
    return new String[] { Messages.NOT_INITIALIZED_RULE_TRACKED_MESSAGE_1,
      Messages.NOT_INITIALIZED_RULE_TRACKED_MESSAGE_2, Messages.NOT_INITIALIZED_RULE_TRACKED_MESSAGE_3,
      Messages.NOT_INITIALIZED_RULE_TRACKED_MESSAGE_4, Messages.NOT_INITIALIZED_RULE_TRACKED_MESSAGE_5 };
  }

  /**
   * The rule state has to be a NotInitRuleState, because the detector casts getState() to it
   * throughout.
   */
  @Override
  protected RuleState createRuleState(FlowPath startingPath,
                                      ITrackedSetFactory trackedSetFactory) {
    return new NotInitRuleState(startingPath, trackedSetFactory);
  }
  
  /**
   * A new detector is created for each rule state, and it wraps that state.
   */
  @Override
  protected RegionPropagationTraverseAllVD createViolationDetector(RuleState state) {
    return new NotInitializedUsageVD(state);
  }

  /**
   * Reacts to simulation callbacks by tracking allocations without a value and by clearing or
   * re-tagging tracked sets when regions are written. Before an element is simulated, it checks
   * every lvalue the element reads against the state's derived initialization status.
   */
  protected class NotInitializedUsageVD extends
                                       RegionPropagationTraverseAllVD {

    public NotInitializedUsageVD(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * After the base class saves the cause information, this switches the tracked-variable message
     * to index 1 if any region in the CAUSE_POINTER set is partially initialized.
     */
    @Override
    protected void saveTrackedRegionInfo(IPathElement element) {
      super.saveTrackedRegionInfo(element);
      // No tracked set carrying the CAUSE_POINTER key means there is no cause to describe, so
      // nothing changes.
      TrackedSet trackedSet = this.getState().getFirstTrackedSetContainedKeyValue("CAUSE_POINTER"); //$NON-NLS-1$
      if (trackedSet == null) {
        return;
      }
      NotInitRuleState notInitState = ((NotInitRuleState)this.getState());
      // getInitializationStatus normally clears tracked sets of regions it finds fully
      // initialized. This is switched off while the status is only queried here, so that the cause
      // set is not changed while it is being read.
      notInitState._bShouldCleanInitializedRegions = false;
      boolean existRegionPartialyInitialized = trackedSet.getContainer().stream().anyMatch(region -> 
      {
        InitializationStatus initStatus =  notInitState.getInitializationStatus(region);
        return initStatus == InitializationStatus.PARTIALY_INITIALIZED;
      });
      
      // The cleaning flag is turned back on before returning, so later status queries clear
      // initialized regions again.
      notInitState._bShouldCleanInitializedRegions = true;
      if(existRegionPartialyInitialized) {
        getPath().getSimulationState().setTrackVariableMessageIndex(getPath(), 1);
      }
    }
    
    @Override
    public boolean preSimulation(IPathElement element) {
      // Declarations of local variables are recorded per path. valueUsage uses this set to report
      // reads of locals whose declaration was never simulated on this path.
      if (element.getCfgElement() instanceof ISingleDefinition
          && UPathElement.isDeclaration(element)) {
        ILValue defined = ((ISingleDefinition)element.getCfgElement()).getDefinedVariable();
        if (defined instanceof LocalVariable) {
          ((NotInitRuleState)getState())._declaredLocalVariables.add((LocalVariable)defined);
        }
      }

      // Usages are checked before super.preSimulation applies this element, so reads are judged
      // against the state from before its own writes.
      if (isPotentialPointElement(element)) {
        checkValueUsage(element);
      }

      // At a method exit, initializer models and methods without CFG mark regions as initialized
      // before the exit is simulated.
      if (element instanceof MethodExit) {
        findInitializedRegions((MethodExit)element);
      }

      return super.preSimulation(element);
    }

    @Override
    public void postSimulation(IPathElement element) {
      // This runs after the base simulation, so the element's own effects are already in the
      // state.
      super.postSimulation(element);

      // Default definitions are skipped here, because the assigned value is synthesised rather
      // than written by the code.
      if (element instanceof ISingleDefinition && !isDefaultDefinition(element)) {
        checkAssignementToAtomic((ISingleDefinition)element);
      }

      if (element instanceof MethodExit) {
        // Arrays handed to a one-parameter #init method are recorded only after the exit has been
        // simulated, so the parameter region can be resolved in the current state.
        trackInitializedArrayByInitMethod(((MethodExit)element).getMethodCall());
      }
    }

    /**
     * Writing to an atomic variable, or to a field inside an atomic structure, counts as a read of
     * the defined variable. It is checked with the copy flag false.
     */
    public void checkAssignementToAtomic(ISingleDefinition singleDef) {
      ILValue defVar = singleDef.getDefinedVariable();
      if (UModelGeneralType.isAtomic(defVar.getType())
          || UValue.isFieldOfAtomicStructTraverse(defVar)) {
        _usageTraverser.visitUsage(defVar, false,
                                   (value, bIsCopied) -> valueUsage(value, bIsCopied));
      }
    }

    /**
     * Tracks the array passed as the only parameter of an {@code #init} method as initialized by
     * that method.
     */
    private void trackInitializedArrayByInitMethod(IMethodCall methodCall) {
      IModelMethod targetMethod = methodCall.getTargetMethod();
      // Only a method named #init with exactly one parameter qualifies. Other calls return here
      // without any tracking.
      if (!targetMethod.getName().equals("#init") || targetMethod.getParameterNames().length != 1) { //$NON-NLS-1$
        return;
      }

      // The parameter is a reference, so the array itself is the reference target of the
      // parameter's region. If either lookup yields null, nothing is recorded.
      Region scalarArrayRegion = USimulationStateReading.getRegion((AbstractSimulationState)getPath().getSimulationState(), methodCall.getParameters()[0]);
      Region arrayRegion = scalarArrayRegion != null
          ? USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), scalarArrayRegion)
          : null;
      if (arrayRegion != null){
        TrackedSet trackedset =
          getState().getFirstTrackedSetContainedKeyValue(INITIALIZED_ARRAY_BY_INIT_METHOD);
        // The first such array claims an empty tracked set and gives it the marker key. Later
        // arrays join the same set.
        if (trackedset == null) {
          trackedset = getState().getFirstEmptyTrackedSet();
          trackedset.addEmptyValue(INITIALIZED_ARRAY_BY_INIT_METHOD);
        }
        trackedset.add(arrayRegion);
      }
    }

    /**
     * Decides whether the element can read values. Elements of code-model CFGs are never checked.
     * Every single definition is checked unless it is defined from a temporary variable. Any other
     * element is checked only when it accesses at least one value.
     */
    private boolean isPotentialPointElement(IPathElement element) {
      if(UCfgFlags.isCodeModel(element.getCfgElement().getCfg())) {
        return false;
      }
      if (element.getCfgElement() instanceof ISingleDefinition) {
        ISingleDefinition singDef = (ISingleDefinition)element.getCfgElement();
        IExpression defExpr = singDef.getDefiningExpression();

        if (defExpr instanceof TemporaryVariable) {
          return false;
        }
        return true;
      }
      return element.getCfgElement().getAccessedValues().length == 0 ? false : true;
    }

    @Override
    public void copyTracking(Region source,
                             Region target) {
      super.copyTracking(source, target);
      // When a scalar's content is copied into an array region, the scalar's tracked set gets the
      // CHECK_USAGE_OF_ARRAY_REGION marker. valueUsage then consults the array's status instead of
      // "not initialized at all".
      if((source instanceof ScalarRegion) && (target instanceof ArrayRegion)) {
        TrackedSet ts = getState().getFirstContainsTrackedSet(source);
        if (ts != null) {
          ts.addEmptyValue(CHECK_USAGE_OF_ARRAY_REGION);
        }
      }
    }
    
    @Override
    public void initializeReference(Region region,
                                    Region targetRegion) {
      super.initializeReference(region, targetRegion);

      // A reference whose tracked set is fully initialized passes that status to the region it now
      // points to, by adding the target to the same set.
      TrackedSet trackedSet = getState().getFirstContainsTrackedSet(region);
      if (trackedSet != null && trackedSet.containsKeyValue(INITIALIZATION_STATUS,
                                                            InitializationStatus.FULLY_INITIALIZED)) {
        trackedSet.add(targetRegion);
      }
    }

    @Override
    public void arrayAllocation(ArrayRegion arrayRegion,
                                IValueProvider valueProvider) {
      super.arrayAllocation(arrayRegion, valueProvider);

      // The simple type is taken from the array region. isCfgOfDefaultCtorAvailable returns false
      // for a null type.
      IModelType simpleInitialType = URegion.getSimpleType(arrayRegion);
      // A default value provider initializes the array. An array-init provider also does, unless
      // the element type has a parameterless constructor with an analysed CFG, because that
      // constructor's own simulation then decides. For example, an int array with an array-init
      // provider is initialized at once.
      if (valueProvider instanceof DefaultValueProvider || (valueProvider instanceof ArrayInitValueProvider && !isCfgOfDefaultCtorAvailable(simpleInitialType))) {
        notifyInitializedRegion(arrayRegion);
      } else {
        trackNotInitializedRegionIfIsSupicious(arrayRegion);
      }
    }
    
    private boolean isCfgOfDefaultCtorAvailable(IModelType modelType) {
      if(modelType == null) {
        return false;
      }
      // Scans all methods of the type for a constructor without parameters whose CFG is available.
      // The first match returns true.
      for (IModelMethod modelMethod : modelType.getMethods()) {
        if((modelMethod.isConstructor()) && (modelMethod.getParameterNames().length == 0)) {
          if(Configuration.isCfgAvailable(modelMethod)) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public void scalarAllocation(ScalarRegion scalarRegion,
                                 IValueProvider valueProvider) {
      super.scalarAllocation(scalarRegion, valueProvider);

      // Only an allocation with the unknown-value provider makes a scalar suspect. Any other
      // provider leaves the tracking unchanged.
      if (UnknownValueProvider.getInstance().equals(valueProvider)) {
        trackNotInitializedRegionIfIsSupicious(scalarRegion);
      }
    }

    @Override
    public void structureAllocation(StructureRegion structureRegion,
                                    IValueProvider valueProvider) {
      super.structureAllocation(structureRegion, valueProvider);

      // Unknown content makes the structure suspect, a default provider makes it initialized, and
      // other providers change nothing.
      if (UnknownValueProvider.getInstance().equals(valueProvider)) {
        trackNotInitializedRegionIfIsSupicious(structureRegion);
      } else if (valueProvider instanceof DefaultValueProvider) {
        notifyInitializedRegion(structureRegion);
      }
    }

    @Override
    public void regionAssignment(Region region,
                                 Value value,
                                 RegionAssignmentInfo info) {
      super.regionAssignment(region, value, info);

      // The cases are tested in order and at most one applies. A default definition of a local
      // makes the region suspect. Assigning an array allocation marks it ARRAY_ALLOCATED_MEMORY,
      // which is never reported. Otherwise a non-atomic region becomes initialized by the
      // assignment.
      if (isDefaultInitializationOfLocalVariable(region)) {
        trackNotInitializedRegionIfIsSupicious(region);
      } else if (isArrayAllocatedMemoryToPointer()) {
        NotInitRuleState ruleState = (NotInitRuleState)this.getState();
        ruleState.trackInitStatus(region, InitializationStatus.ARRAY_ALLOCATED_MEMORY);
      } else if (regionCanBeInitializedByAssignment(region)) {
        notifyInitializedRegion(region);
      }
    }

    @Override
    public void regionCopy(Region source,
                           Region target) {
      super.regionCopy(source, target);

      // The source's tracked set is looked up among the sets that carry an initialization status,
      // so set zero of reported regions is skipped.
      TrackedSet trackedSet = findTrackedSet(source);
      if (trackedSet != null) {
        // Copying fully initialized content into a target that lies in an array element at an
        // unknown index marks the whole array as having unknown elements initialized.
        if (trackedSet.containsKeyValue(INITIALIZATION_STATUS, InitializationStatus.FULLY_INITIALIZED)) {
          checkArrayElementBindings(target);
        }
      } else if ( hasSubRegionBinding(target) && regionCanBeInitializedByAssignment(target) ) {
          notifyInitializedRegion(target);
      }
    }

    private boolean hasSubRegionBinding(Region region) {
      return UCollection.isNonEmpty(getPath().getSimulationState().getSubRegionBindings(region));
    }

    /**
     * Returns the first set, in index order from 1, that contains the region, or null if there is
     * none.
     */
    private TrackedSet findTrackedSet(Region region) {
      NotInitRuleState ruleState = (NotInitRuleState)getState();
      ListIterator<TrackedSet> iterator = ruleState.getIteratorOfTrackedSetsWithInitStatus();
      while (iterator.hasNext()) {
        TrackedSet trackedSet = iterator.next();
        if (trackedSet.contains(region)) {
          return trackedSet;
        }
      }

      return null;
    }

    @Override
    public void formulaFactFound(Region lhsRegion,
                                 Formula formula) {
      // Any formula fact learnt about a region is treated as evidence that the region holds a
      // value.
      super.formulaFactFound(lhsRegion, formula);
      notifyInitializedRegion(lhsRegion);
    }
    
    private boolean isCallToAtomicInitMacro(MethodEntering methodEntering) {
      // Relies on the original source text at the call location. A null source text gives false.
      SourceLocation sourceLocation = methodEntering.getCfgElement().getSourceLocation();
      String source = SourceUtil.getSource(sourceLocation);
      return source != null && source.contains("atomic_init"); //$NON-NLS-1$
    }
    
    private void checkIsCallToAtomicInitMacro(final MethodEntering methodEntering) {
      IMethodCall methodCall = methodEntering.getMethodCall();
      // For each region affected by an atomic-store model call, the region is marked initialized
      // only when the call site is the atomic_init macro. Other atomic stores leave it as it is.
      UAffectedElement.invokeActionOnAffectedElement(_atomicStoreMethodMatcher, methodCall,
                                                        getState(), false,
                                                        new AbstractAffectedElementListener() {
        @Override
        public void performAction(ILValue value,
                                  Region region) {
          if (isCallToAtomicInitMacro(methodEntering)) {
            notifyInitializedRegion(region);
          }
        }
      });
    }
    
    protected void checkValueUsageOfMethodEntering(MethodEntering methodEntering) {
      // Const-parameter checks run before the atomic_init handling, so an atomic_init argument is
      // checked in its old state.
      if (reportOnConstParam()) {
        checkConstParameters(methodEntering);
      }
      
      checkIsCallToAtomicInitMacro(methodEntering);
    }
    
    private void checkValueUsage(IPathElement element) {
      // Every read lvalue of the element goes through valueUsage with its copy flag. Method
      // enterings get the extra checks afterwards.
      _usageTraverser.traverse(element, (value, bIsCopied) -> valueUsage(value, bIsCopied));
      if(element instanceof MethodEntering) {
        checkValueUsageOfMethodEntering((MethodEntering)element);
      }
      NotInitRuleState state = (NotInitRuleState)getState();
      // The suspicious-set cache is valid only during one element's checks. It is cleared
      // afterwards because later callbacks change the tracked sets.
      state.clearCache();
    }

    private void checkConstParameters(MethodEntering methodEntering) {
      IMethodCall methodCall = methodEntering.getMethodCall();
      IModelMethod targetMethod = methodCall.getTargetMethod();
      // Methods with an analysed CFG are skipped, because their bodies are simulated and the reads
      // inside them are checked there.
      if (Configuration.isCfgAvailable(targetMethod)) {
        return;
      }
      IModelGeneralType[] aParameterGeneralTypes = targetMethod.getParameterGeneralTypes();
      ISimpleExpression[] aParameters = methodCall.getParameters();

      IMethodDescriptor constDescriptor =
        UMethodInfo
          .getMethodDescriptor(methodEntering, ModelAspectId.CONST_MODEL,
                              getPath().getSimulationContext().getGuide()
                                .getMethodInfoProvider());

      // Only lvalue arguments are checked. Constants passed as arguments are skipped.
      for (int i = 0; i < aParameters.length; i++) {
        ISimpleExpression parameterExpression = aParameters[i];
        if (parameterExpression instanceof ILValue) {
          ILValue parameter = (ILValue)parameterExpression;
          boolean isConst = false;
          boolean bShouldCheckRefRegion = false;
          // A declared pointer-to-const parameter makes the argument const, and the pointee is
          // checked when the parameter type is an array, pointer or by-ref type. Otherwise the
          // const model may mark the argument index as affected, and then the argument's own type
          // decides whether the pointee is checked.
          if (i < aParameterGeneralTypes.length
              && UModelGeneralType.isPointerToConstant(aParameterGeneralTypes[i])) {
            isConst = true;
            bShouldCheckRefRegion = UModelGeneralType.isArrayOrPointerOrByRef(aParameterGeneralTypes[i]);
          } else if (constDescriptor.getParameterDescriptor(i).isAffected()) {
            bShouldCheckRefRegion = UModelGeneralType.isArrayOrPointerOrByRef(parameter.getType());
            isConst = true;
          }

          if (isConst) {
            Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), parameter);
            String sMethodName = targetMethod.getName();
            if (bShouldCheckRefRegion) {
              Region refRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region);
              // An array target is checked as the parameter itself. Any other target is checked as
              // the dereference *parameter, so the message names the pointee.
              if (refRegion instanceof ArrayRegion) {
                valueUsage(parameter, refRegion,
                           getViolationMessageCreatorForReportingOnConstParam(sMethodName),
                           false);
              } else {
                PointerDeref pointerDeref = PointerDeref.get(parameter);
                valueUsage(pointerDeref, refRegion,
                           getViolationMessageCreatorForReportingOnConstParam(sMethodName), 
                           false);
              }
            } else {
              // For a non-reference const argument, the argument's own region is checked.
              valueUsage(parameter, region, getViolationMessageCreatorForReportingOnConstParam(sMethodName),
                         false);
            }
          }
        }
      }
    }

    /**
     * This is the entry used by the traverser. The region is resolved in the current simulation
     * state, and the default message creator is used.
     */
    protected void valueUsage(ILValue value,
                              boolean bIsCopied) {
      Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), value);
      valueUsage(value, region, DEFAULT_MSG_CREATOR, bIsCopied);
    }

    /**
     * Filters out reads that must not be checked, in this order. No region, a region type the
     * subclass excludes, a non-atomic region that already holds a constant or unknown typed value,
     * a zero-length array, an element of a zero-length array, a scalar of array type, or a region
     * already reported on this path.
     */
    private boolean shouldCheckInitializationStatus(ILValue value, Region region) {
      if (region == null) {
        return false;
      }

      if (!shouldReportOnRegionType(region, getPath().getSimulationState())) {
        return false;
      }

      if (regionValueIsConstOrUnknownTypeValue(region)
          && regionCanBeInitializedByAssignment(region)) {
        // region already holds a value, so it is considered to be initialized
        return false;
      }

      if (isArrayRegionLengthEqualToZero(region)) {
        return false;
      }

      if (isAccessOnArrayLengthEqualZero(value)) {
        return false;
      }

      if(region instanceof ScalarRegion && ((ScalarRegion) region).getType().isArray()) {
        return false;
      }
      
      if (isReported(value, region)) {
        return false;
      }

      return true;
    }

    /**
     * Walks through field and array-element accesses down to the base local variable. Dereferences
     * and every other lvalue give null.
     */
    private LocalVariable getLocalVariable(ILValue value) {
      if (value instanceof LocalVariable) {
        return (LocalVariable)value;
      } else if (value instanceof FieldAccess) {
        return getLocalVariable(((FieldAccess)value).getParent());
      } else if (value instanceof ArrayElementAccess) {
        return getLocalVariable(((ArrayElementAccess)value).getArray());
      }
      return null;
    }

    private void valueUsage(ILValue value,
                            Region region,
                            IViolationMessageCreator msgCreator,
                            boolean bIsCopied) {
      if (!shouldCheckInitializationStatus(value, region)) {
        return;
      }

      NotInitRuleState state = (NotInitRuleState)getState();
      // These are the status sets that contain the region or contain a region that includes it.
      // They are computed once per region until clearCache runs.
      List<TrackedSet> suspiciousTrackedSets = state.getSuspiciousTrackedSets(region);
      TrackedSet trackedSourceOfNonInitValue = findTrackedSourceOfNonInitValue(suspiciousTrackedSets);
      // With no tracked cause, a read is still reported if the region has no value at all and it
      // belongs to a local whose declaration was never simulated on this path. The violation
      // points at the path's first element. It is skipped if any recorded local has an empty name.
      if(trackedSourceOfNonInitValue == null) {
        if(USimulationStateReading.getRegionValue(getPath().getSimulationState(), region) == null) {
          LocalVariable localVar = getLocalVariable(value);
          if (localVar != null
              && !state._declaredLocalVariables.contains(localVar)
              && !state._declaredLocalVariables.stream()
                .anyMatch(var -> (var.getName().length() == 0))) {
            FlowPath path = getPath().clone();
            String sExprName =
              UExpressionDumper.getPresentationForExpression(state.getPath(), value);
            String sMessage = msgCreator.createViolationMessage(sExprName, getDescriptor());
            RegionPropagationViolation violation =
              new RegionPropagationViolation(new FinishedFlowPath(path),
                                             NotInitializedUsageRuleEnforcerNew.this,
                                             sMessage, path.getFirstElementPointer(), RegionPropagationComments.EMPTY);
            violateAndContinueFlow(violation);
            trackAsReported(region);
          }
        }
        return;
      }
      
      // Computing the status may clear tracked sets of regions it finds fully initialized, which
      // changes later queries.
      InitializationStatus status = state.getInitializationStatus(region);
      
      // A region that looks not initialized at all, and that was copied into an array, takes the
      // array's status instead. The array's elements may have been initialized.
      if(status == InitializationStatus.NOT_INITIALIZED_AT_ALL){
        Region additionalRegionTocheck = findAdditionalRegionToCheckInitializationStatus(suspiciousTrackedSets);
        if(additionalRegionTocheck != null) {
          status = state.getInitializationStatus(additionalRegionTocheck);
        }
      }
      
      // The status, the region kind and the copy flag decide whether to report. See the switch in
      // shouldReportViolation.
      if (!shouldReportViolation(status, region, bIsCopied)) {
        return;
      }

      String sExprName = UExpressionDumper.getPresentationForExpression(state.getPath(), value);

      String sPointComment = null;
      if (shouldTrackPresentation()) {
        // The point comment lists missing fields, so it is built only for partially initialized
        // regions and only when presentation tracking is enabled.
        if(status == InitializationStatus.PARTIALY_INITIALIZED) {
          sPointComment = constructPointComment(region, sExprName);
        }
      }
      // The subclass may switch to a message that fits the status or the copy. Then the violation
      // is raised with the tracked cause set, and the region is recorded as reported.
      msgCreator = changeMsgCreatorIfNecessary(status, bIsCopied, msgCreator);
      violateAndRunRegionPropagationSimulation(sExprName, msgCreator, region,
                                               trackedSourceOfNonInitValue, sPointComment);
      trackAsReported(region);
    }

    /**
     * Returns the dotted names of fields that are not initialized (first) and partially
     * initialized (second). Fields that should be initialized but have no sub region, or have any
     * other status, count as not initialized. For example, with a fully initialized, b missing and
     * c a partial structure whose x is missing, the result is not initialized [b, c.x] and partial
     * [].
     */
    private Pair<List<String>, List<String>> getListOfNotInitializedAndPartiallyInitializedFields(Region region, String fieldNamePreffix) {
      if (!(region instanceof StructureRegion)) {
        // A region that is not a structure has no fields, so both lists are empty.
        return new Pair<>(Collections.<String> emptyList(), Collections.<String> emptyList());
      }
      NotInitRuleState ruleState = (NotInitRuleState)getState();
      StructureRegion structureRegion = (StructureRegion)region;
      IModelType simpleType = URegion.getSimpleType(structureRegion);
      Collection<Pair<IModelField, Region>> subRegions = ruleState.getSubRegions(structureRegion);

      // The collection starts with every field that needs a value. Fully or partially initialized
      // fields are removed from it, and whatever is left is reported as not initialized.
      Collection<IModelField> fieldsNeedsToBeInitialized =
          ruleState.getFieldsShouldBeInitialized(simpleType);
      List<String> notInitializedFields = new ArrayList<String>();
      List<String> partiallyInitializedFields = new ArrayList<String>();
      for (Pair<IModelField, Region> entry : subRegions) {
        InitializationStatus status = ruleState.getInitializationStatus(entry.getSecond());
        if (status == InitializationStatus.FULLY_INITIALIZED) {
          fieldsNeedsToBeInitialized.remove(entry.getFirst());
        } else if (status == InitializationStatus.PARTIALY_INITIALIZED) {
          fieldsNeedsToBeInitialized.remove(entry.getFirst());
          // A partial structure field is expanded into its own fields under the prefix "name.". A
          // partial field of any other kind is listed by its own name.
          if (entry.getSecond() instanceof StructureRegion) {
            String sFieldNamePreffix = entry.getFirst().getName() + "."; //$NON-NLS-1$
            Pair<List<String>, List<String>> pair = getListOfNotInitializedAndPartiallyInitializedFields(entry.getSecond(), sFieldNamePreffix);
            notInitializedFields.addAll(pair.getFirst());
            partiallyInitializedFields.addAll(pair.getSecond());
          } else {
            String sName = fieldNamePreffix + entry.getFirst().getName();
            partiallyInitializedFields.add(sName);
          }
        }
      }
      for (IModelField field : fieldsNeedsToBeInitialized) {
        String sName = fieldNamePreffix + field.getName();
        notInitializedFields.add(sName);
      }
      return new Pair<List<String>, List<String>>(notInitializedFields, partiallyInitializedFields);
    }
    
    /**
     * Returns null for regions that are not structures, so no point comment is attached to the
     * violation.
     */
    private String constructPointComment(Region region, String sPointName) {
      if (!(region instanceof StructureRegion)) {
        return null;
      }

      Pair<List<String>, List<String>> pair = getListOfNotInitializedAndPartiallyInitializedFields(region, ""); //$NON-NLS-1$
      List<String> notInitializedFields = pair.getFirst();
      List<String> partiallyInitializedFields = pair.getSecond();
      // Orders names by length, shortest first. Collections.sort is stable, so names of equal
      // length keep their order.
      Comparator<String> shortestFirst = (s1, s2) -> {
        if (s1.length() < s2.length()) {
          return -1;
        } else if (s1.length() > s2.length()) {
          return 1;
        }
        return 0;
      };
      Collections.sort(notInitializedFields, shortestFirst);
      Collections.sort(partiallyInitializedFields, shortestFirst);

      StringBuilder sbNotInit = createStringBuilderOfFieldNames(notInitializedFields);
      StringBuilder sbPartiallyInit = createStringBuilderOfFieldNames(partiallyInitializedFields);

      // Chooses a template by which lists are non-empty. Both lists use message 4, only missing
      // fields use 2, only partial fields use 3, and neither uses 1, which names the point alone.
      if (sbNotInit.length() != 0 && sbPartiallyInit.length() != 0) {
        return UFormat.format(getTrackedVariableMessages()[4],
                              new Object[] { sPointName, sbNotInit, sbPartiallyInit });
      } else if (sbNotInit.length() != 0) {
        return UFormat.format(getTrackedVariableMessages()[2], new Object[] { sPointName, sbNotInit });
      } else if (sbPartiallyInit.length() != 0) {
        return UFormat.format(getTrackedVariableMessages()[3],
                              new Object[] { sPointName, sbPartiallyInit });
      }
      return UFormat.format(getTrackedVariableMessages()[1],
                            new Object[] { sPointName });
    }

    /**
     * Joins names with ", " until the text reaches the character limit. For example, alpha, beta,
     * gamma, delta, omega gives "alpha, beta, gamma, delta, ...", because the length is 25 when
     * omega is reached.
     */
    private StringBuilder createStringBuilderOfFieldNames(List<String> fields) {
      if (fields.size() == 0) {
        return new StringBuilder();
      }

      StringBuilder sb = new StringBuilder();
      sb.append(fields.get(0));
      boolean bExistMoreFields = false;
      for (int i = 1; i < fields.size(); ++i) {
        if (sb.length() >= MAX_NUMBER_CHARS_OF_DUMPED_FIELDS_IN_COMMENTS) {
          bExistMoreFields = true;
          break;
        }
        sb.append(", ").append(fields.get(i)); //$NON-NLS-1$
      }

      if (bExistMoreFields) {
        sb.append(", ...");  //$NON-NLS-1$
      }

      return sb;
    }

    /**
     * Looks only at suspicious sets that carry the CHECK_USAGE_OF_ARRAY_REGION marker, and returns
     * the first array region found in them, or null.
     */
    private Region findAdditionalRegionToCheckInitializationStatus(List<TrackedSet> suspiciousTrackedSets) {
      for (TrackedSet ts : suspiciousTrackedSets) {
        if(!ts.containsKey(CHECK_USAGE_OF_ARRAY_REGION)) {
          continue;
        }
        for (Region r : ts) {
          if(r instanceof ArrayRegion) {
            return r;
          }
        }
      }
      return null;
    }

    /**
     * Constants and unknown typed values count as held values. Plain unknown values and null do
     * not.
     */
    private boolean regionValueIsConstOrUnknownTypeValue(Region region) {
      Value regionValue = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
      return (regionValue instanceof Constant) || (regionValue instanceof UnknownTypedValue);
    }
    
    /**
     * Scans from the last suspicious set to the first, so the highest-indexed set that satisfies
     * hasCause() is used as the violation's source.
     */
    private TrackedSet findTrackedSourceOfNonInitValue(List<TrackedSet> suspiciousTrackedSets) {
      for (int i = suspiciousTrackedSets.size()-1; i >= 0; i--) {
        TrackedSet ts = suspiciousTrackedSets.get(i);
        if (hasCause().test(ts)) {
          return ts;
        }
      }
      return null;
    }

    /**
     * A region counts as reported if it is in set zero. For an element access, the array it is
     * taken from is checked too, recursively, so a[1] is skipped once a has been reported.
     */
    private boolean isReported(ILValue value,
                               Region region) {
      NotInitRuleState ruleState = (NotInitRuleState)this.getState();
      TrackedSet ts = ruleState.getTsWithReportedRegions();
      if (ts.contains(region)) {
        return true;
      } else if (value instanceof ArrayElementAccess) {
        ArrayElementAccess arrayElementAccess = (ArrayElementAccess)value;
        ILValue array = arrayElementAccess.getArray();
        Region arrayRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), array);
        return arrayRegion != null ? isReported(array, arrayRegion) : false;
      }
      return false;
    }

    /**
     * The subclass chooses which regions are tracked. A newly tracked set is tagged
     * NOT_INITIALIZED_AT_ALL. If track returns null, nothing is tagged.
     */
    private void trackNotInitializedRegionIfIsSupicious(Region region) {
      if (!shouldTrackNotInitializedRegion(region)) {
        return;
      }

      TrackedSet trackedSet = track(region);
      if (trackedSet != null) {
        trackedSet.addValue(INITIALIZATION_STATUS, InitializationStatus.NOT_INITIALIZED_AT_ALL);
      }
    }

    /**
     * Marks both the variable's region and the region it refers to. A null at either step is
     * ignored by notifyInitializedRegion.
     */
    private void notifyInitializedVarWithRef(ITyped var) {
      Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), var);
      Region refRegion = region != null ? USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region) : null;
      notifyInitializedRegion(region);
      notifyInitializedRegion(refRegion);
    }

    /**
     * A region bound inside a structure or array keeps a tracked set tagged FULLY_INITIALIZED, so
     * that parents can count it. A free-standing region instead has its tracked sets, and those of
     * its sub regions, cleared.
     */
    protected void notifyInitializedRegion(Region region) {
      if (region == null) {
        return;
      }

      NotInitRuleState ruleState = (NotInitRuleState)this.getState();
      if (ruleState.hasSubBinding(region)) {
        ruleState.trackInitStatus(region, InitializationStatus.FULLY_INITIALIZED);
        checkArrayElementBindings(region);
      } else {
        ruleState.deepTrackedSetsCleaner(region);
      }

    }
    
    /**
     * If the region sits in an array element at an unknown index, possibly through nested fields,
     * the containing array is marked as having unknown elements initialized.
     */
    private void checkArrayElementBindings(Region region) {
      NotInitRuleState ruleState = (NotInitRuleState)this.getState();
      ArrayElementBinding arrayBindingAtUnknownKey = findRootArrayBinding(region);
      if (arrayBindingAtUnknownKey == null) {
        return;
      }

      unknownArrayIndexAssignedInLoop(arrayBindingAtUnknownKey.getContainingArrayRegion(), ruleState);
    }
    
    @Override
    public void unknownArrayIndexAssignedInLoop(ArrayRegion region) {
      unknownArrayIndexAssignedInLoop(region, (NotInitRuleState)getState());
    }

    private void unknownArrayIndexAssignedInLoop(ArrayRegion region, NotInitRuleState ruleState) {
      // An array already tagged fully initialized keeps that status. Otherwise the status of its
      // set is overwritten with UNKNOWN_ARRAY_ELEMENTS_INITIALIZED.
      TrackedSet trackedSet = getFirstContainsTrackedSet(region);
      if (trackedSet != null
          && trackedSet.containsKeyValue(INITIALIZATION_STATUS, InitializationStatus.FULLY_INITIALIZED)) {
        return;
      }
      ruleState.trackInitStatus(region, InitializationStatus.UNKNOWN_ARRAY_ELEMENTS_INITIALIZED);
    }
    
    @Override
    public void unknownValueAssignedInNthLoopIteration(Region region) {
      // An untracked region needs no status, so only regions that are already tracked are marked
      // fully initialized here.
      if (getFirstContainsTrackedSet(region) == null) {
        return;
      }
      NotInitRuleState ruleState = (NotInitRuleState)this.getState();
      ruleState.trackInitStatus(region, InitializationStatus.FULLY_INITIALIZED);
    }
    
    /**
     * Returns the first array-element binding at an unknown index. A field binding ends the search
     * at this level, and the parent's result is returned, even when it is null.
     */
    private ArrayElementBinding findRootArrayBinding(Region region) {
      for (SubRegionBinding binding : getPath().getSimulationState().getSubRegionBindings(region)) {
        if ((binding instanceof ArrayElementBinding) && (binding.getSubRegionKey() instanceof UnknownValue)) {
          return (ArrayElementBinding)binding;
        } else if (binding instanceof FieldBinding) {
          return findRootArrayBinding(((FieldBinding)binding).getParentRegion());
        }
      }
      return null;
    }

    /**
     * Records, on the region's tracked set, the type whose fields a call initialized. If the
     * region is untracked, it is put in an empty set.
     */
    private void trackRegionWhenSubTypeFieldsAreInitialized(Region region,
                                                            IModelType subTypeWithInitializedFields) {
      if(region == null){
        return;
      }
      
      TrackedSet trackedSet = getState().getFirstContainsTrackedSet(region);

      Object trackedSubType = null;
      if (trackedSet != null) {
        trackedSubType = trackedSet.getValue(INITIALIZED_REGION_SUB_TYPE_FIELDS);
      } else {
        trackedSet = getState().getFirstEmptyTrackedSet();
        trackedSet.add(region);
      }

      // The stored type is replaced only when it is missing or is a supertype of the new one, so
      // the most derived type is kept. With Base stored, Derived replaces it. With Derived stored,
      // Base is ignored.
      if (trackedSubType == null || (trackedSubType instanceof IModelType
          && ((IModelType)trackedSubType).isAssignableFrom(subTypeWithInitializedFields))) {
        trackedSet.addValue(INITIALIZED_REGION_SUB_TYPE_FIELDS, subTypeWithInitializedFields);
      }
    }

    private void findInitializedRegions(MethodExit methodExit) {
      IMethodCall methodCall = methodExit.getMethodCall();
      IModelMethod modelMethod = methodCall.getTargetMethod();

      // A call without an analysed CFG is assumed to initialize the object it is called on.
      if (!Configuration.isCfgAvailable(modelMethod)) {
        notifyInitializedTargetObject(methodCall);
      }

      UAffectedElement.invokeActionOnAffectedElement(_initializerMethodMatcher, methodCall,
                                                     getState(), false,
                                                     new AbstractAffectedElementListener() {
                                                       @Override
                                                       public void performAction(ILValue value,
                                                                                 Region region) {
                                                         // The reference target is resolved before either
                                                         // region is notified, because notifying may clear
                                                         // tracked state.
                                                         Region refRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region);
                                                         notifyInitializedRegion(region);
                                                         notifyInitializedRegion(refRegion);
                                                       }
                                                     });
    }

    private void notifyInitializedTargetObject(IMethodCall methodCall) {
      IModelMethod method = methodCall.getTargetMethod();
      ITyped targetObject = methodCall.getTargetObject();
      // The target's type is reduced to its simple type. For a static call, or a type without a
      // simple form, nothing happens.
      IModelType targetObjSimpleType =
          (targetObject != null) ? UModelGeneralType.getTargetSimpleType(targetObject.getType())
              : null;
      if (targetObjSimpleType != null) {
        IModelType declaringType = method.getDeclaringType();
        if (declaringType == null) {
          return;
        } else if (declaringType.equals(targetObjSimpleType)) {
          notifyInitializedVarWithRef(targetObject);
        } else {
          Region targetObjectRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), targetObject);
          Region refTargetObjectRegion = targetObjectRegion != null ? USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), targetObjectRegion) : null;
          trackRegionWhenSubTypeFieldsAreInitialized(targetObjectRegion, declaringType);
          trackRegionWhenSubTypeFieldsAreInitialized(refTargetObjectRegion, declaringType);
        }
      }
    }

    /**
     * Atomic regions, and sub regions of atomic structures, are not initialized by an ordinary
     * assignment.
     */
    private boolean regionCanBeInitializedByAssignment(Region region) {
      return (!URegion.isRegionTypeAtomic(region)
          && !URegion.isSubRegionOfAtomicStructRegion(region, getPath().getSimulationState()));
    }

    /**
     * Recurses through nested element accesses. For a[i][j], the arrays behind a[i] and then a are
     * tested, and any zero-length array gives true.
     */
    private boolean isAccessOnArrayLengthEqualZero(ILValue value) {
      if (!(value instanceof ArrayElementAccess)) {
        return false;
      }
      ArrayElementAccess arrayElementAccess = (ArrayElementAccess)value;
      ILValue array = arrayElementAccess.getArray();
      Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), array);
      Region refToArryRegion = region != null ? USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region) : null;
      if (isArrayRegionLengthEqualToZero(refToArryRegion)) {
        return true;
      }
      return isAccessOnArrayLengthEqualZero(array);
    }

    private boolean isArrayRegionLengthEqualToZero(Region region) {
      if (!(region instanceof ArrayRegion)) {
        return false;
      }
      Value value = ((ArrayRegion)region).getLength();
      // The name holds the negation. The result is true when the constraint "length <= 0" can be
      // broken, that is, when the length may be positive.
      boolean bCanBeGratherThanZero =
        ULValueConstraint.canConstraintBeBroken(getState(), value, LESS_THAN_OR_EQUAL_ZERO);
      return !bCanBeGratherThanZero;
    }

    /**
     * True only when the last path element is a default definition of a variable that is neither a
     * field nor a global, and it defines exactly the given region.
     */
    private boolean isDefaultInitializationOfLocalVariable(Region region) {
      IPathElement lastPathEl = getPath().getLastPathElement();
      if (!(lastPathEl instanceof ISingleDefinition)) {
        return false;
      }
      ISingleDefinition singleDef = (ISingleDefinition)lastPathEl;
      ILValue definedVariable = singleDef.getDefinedVariable();
      if ((definedVariable instanceof FieldAccess) || (definedVariable instanceof GlobalVariable)) {
        return false;
      }

      if (!isDefaultDefinition(lastPathEl)) {
        return false;
      }

      Region defVarRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), definedVariable);
      return URegion.areEquals(defVarRegion, region);
    }

    /**
     * True when the last path element assigns an allocation expression whose operand type is an
     * array, as in p = allocate t[n].
     */
    private boolean isArrayAllocatedMemoryToPointer() {
      IPathElement lastPathEl = getPath().getLastPathElement();
      if (!(lastPathEl instanceof ISingleDefinition)) {
        return false;
      }
      ISingleDefinition singleDef = (ISingleDefinition)lastPathEl;
      // definedVariable = allocate (array) t[length]
      IExpression defExpr = singleDef.getDefiningExpression();

      if (!(defExpr instanceof AllocationExpression)) {
        return false;
      }
      AllocationExpression allocationExpr = (AllocationExpression)defExpr;
      IModelGeneralType operandType = allocationExpr.getTypeOperand();
      return operandType.isArray();
    }

    /**
     * Injected default definitions are excluded, so only genuine default definitions take this
     * path.
     */
    private boolean isDefaultDefinition(IPathElement element) {
      return UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.DEFAULT_DEFINITION)
          && !UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.L_FLAG_INJECTED);
    }

    private boolean shouldReportViolation(InitializationStatus status, Region region, boolean bIsCopied) {
      // Copying a structure is not reported at all when the subclass disables reports on structure
      // copies.
      if (bIsCopied && region instanceof StructureRegion && !reportWhenNonInitStructureIsCopied()) {
        return false;
      }

      // A partial region is reported only when it is copied, partial-copy reporting is on, and it
      // is not a union. A partial union is normal, because only one member is written.
      boolean bIsUnion = region instanceof StructureRegion && URegion.isUnion(region);
      boolean bShouldReportUsageOfPartiallyInit =
          !bIsUnion && bIsCopied && reportOnPartialNotInitCopied();

      // Only NOT_INITIALIZED_AT_ALL is reported unconditionally. PARTIALY_INITIALIZED and
      // ARRAY_ELEMENT_UNKNOWN_INIT_STATUS depend on the options, and every other status, including
      // UNKNOWN_ARRAY_ELEMENTS_INITIALIZED, is never reported.
      switch (status) {
      case FULLY_INITIALIZED:
      case INIT_BY_3RD_PARTY_METHOD_CALL:
      case NOT_INITIALIZED_FIELD_OF_PARTIALLY_INITIALIZED_UNION:
      case ARRAY_ALLOCATED_MEMORY:
        return false;
      case NOT_INITIALIZED_AT_ALL:
        return true;
      case PARTIALY_INITIALIZED:
        return bShouldReportUsageOfPartiallyInit;
      case ARRAY_ELEMENT_UNKNOWN_INIT_STATUS:
        return bShouldReportUsageOfPartiallyInit ||
               reportOnPotentiallyNonInitArrayElement();
      default:
        return false;
      }
    }

    /**
     * Regions added here make isReported return true, so the same region is not reported again on
     * this path.
     */
    private void trackAsReported(Region causeRegion) {
      NotInitRuleState ruleState = (NotInitRuleState)getState();
      TrackedSet tsReportedRegions = ruleState.getTsWithReportedRegions();
      tsReportedRegions.add(causeRegion);
    }
  }

  /**
   * State that manages information about tracked regions. TS which is on the first index contains
   * already reported regions. The following tracked sets carry the initialization status of
   * tracked regions.
   */
  private class NotInitRuleState extends RuleState {
    /**
     * Index of the first tracked set that carries initialization data. Set zero is kept for
     * regions that have been reported.
     */
    private static final int TS_WITH_INIT_STATE_BEGINING_INDEX = 1;

    /**
     * Per-region list of suspicious tracked sets. It is filled lazily by getSuspiciousTrackedSets
     * and emptied by clearCache after each checked element.
     */
    private Map<Region, List<TrackedSet>> _regionToSuspiciousTrackedSetsCache = new HashMap<>();
    /**
     * Collects regions found fully initialized during one top-level getInitializationStatus call.
     * It is cleared at the start of each call.
     */
    private Set<Region> _setOfInitializedRegions = new LinkedHashSet<>();
    /**
     * if true the initializedRegions should be cleared {@link #_setOfInitializedRegions}. This flag
     * should be ON when we are not checking usage of pointer.
     */
    private boolean _bShouldCleanInitializedRegions = true;

    /**
     * Locals whose declaration was simulated on this path. It is copied when the state is cloned,
     * so branches keep separate sets.
     */
    private Set<LocalVariable> _declaredLocalVariables = new HashSet<>();

    public NotInitRuleState(FlowPath path,
                            ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    public TrackedSet getTsWithReportedRegions() {
      // Relies on at least one tracked set existing. Index zero is never handed out by
      // getFirstEmptyTrackedSet.
      return getTrackedSetsArrayList().get(0);
    }

    @Override
    public TrackedSet getFirstEmptyTrackedSet() {
      // Skips set zero so that reported regions are never reused. An empty set may still hold keys
      // from earlier use, so its values are cleared before it is returned.
      ArrayList<TrackedSet> trackedSetList = getTrackedSetsArrayList();
      for (int i=TS_WITH_INIT_STATE_BEGINING_INDEX; i < trackedSetList.size(); ++i) {
        TrackedSet trackedSet = trackedSetList.get(i);
        if(trackedSet.isEmpty()) {
          trackedSet.clearValues();
          return trackedSet;
        }
      }
      return addNewTrackedSet();
    }

    public ListIterator<TrackedSet> getIteratorOfTrackedSetsWithInitStatus() {
      ArrayList<TrackedSet> trackedSetList = getTrackedSetsArrayList();
      // With only the reported-regions set present, there is nothing to iterate. Otherwise
      // iteration starts at index 1.
      return trackedSetList.size() > 1 ? trackedSetList.listIterator(TS_WITH_INIT_STATE_BEGINING_INDEX) : Collections.<TrackedSet>emptyListIterator();
    }

    public List<TrackedSet> getSuspiciousTrackedSets(Region region) {
      List<TrackedSet> result = _regionToSuspiciousTrackedSetsCache.get(region);
      if (result == null) {
        ListIterator<TrackedSet> iterator = getIteratorOfTrackedSetsWithInitStatus();
        result = createListOfSuspiciousTrackedSets(region, iterator);
        _regionToSuspiciousTrackedSetsCache.put(region, result);
      }

      return result;
    }

    /**
     * A set is suspicious if it holds the region itself, or holds a region that the simulation
     * state says contains it. Sets keep their index order in the result.
     */
    public List<TrackedSet> createListOfSuspiciousTrackedSets(Region suspiciousRegion,
                                                              ListIterator<TrackedSet> iterator) {
      List<TrackedSet> output = new ArrayList<>();
      while (iterator.hasNext()) {
        TrackedSet ts = iterator.next();
        if (ts.contains(suspiciousRegion) ||
            ts.anyTrackedRegionContains(suspiciousRegion, getSimulationState())) {
          output.add(ts);
        }
      }
      return output;   
    }
    
    public void clearCache() {
      _regionToSuspiciousTrackedSetsCache.clear();
    }
    
    /**
     * Reuses the first set containing the region, or claims an empty one. The status value on that
     * set is overwritten, and it applies to every region in the set.
     */
    public void trackInitStatus(Region region, InitializationStatus status) {
      TrackedSet trackedSet = this.getFirstContainsTrackedSet(region);
      if (trackedSet == null) {
        trackedSet = getFirstEmptyTrackedSet();
        trackedSet.add(region);
      }
      trackedSet.addValue(INITIALIZATION_STATUS, status);
    }

    /**
     * The visited map is new for each query. Afterwards, regions found fully initialized are
     * removed from tracking, unless saveTrackedRegionInfo has turned cleaning off.
     */
    public InitializationStatus getInitializationStatus(Region region) {
      _setOfInitializedRegions.clear();
      InitializationStatus result = getInitializationStatus(region, new HashMap<>());
      if(_bShouldCleanInitializedRegions) {
        clearTrackedSets(_setOfInitializedRegions);
      }
      return result;
    }

    private InitializationStatus getInitializationStatus(Region region,
                                                         Map<Region, InitializationStatus> visited) {
      InitializationStatus status = createInitializationStatus(region, visited);
      // Only fully initialized results are collected for cleaning. That includes results found on
      // sub regions while the status of a parent was computed.
      if (status == InitializationStatus.FULLY_INITIALIZED) {
        _setOfInitializedRegions.add(region);
      }
      return status;
    }

    private InitializationStatus createInitializationStatus(Region region,
                                                            Map<Region, InitializationStatus> visited) {
      // A region met again while it is still being computed has a null entry. Such a cycle is
      // resolved as NOT_INITIALIZED_AT_ALL, and a finished entry is reused.
      if (visited.containsKey(region)) {
        if (visited.get(region) == null) {
          visited.put(region, InitializationStatus.NOT_INITIALIZED_AT_ALL);
        }
        return visited.get(region);
      }

      visited.put(region, null);

      List<TrackedSet> suspiciousTrackedSets = getSuspiciousTrackedSets(region);
      // Explicit tags win first: a suspicious set tagged FULLY_INITIALIZED or
      // ARRAY_ALLOCATED_MEMORY decides at once. Otherwise structures and arrays are computed from
      // their parts, and other regions from the binding they lie in.
      InitializationStatus status = findFullyInitOrArrayAllocatedMemoryStatus(suspiciousTrackedSets);
      if (status != null) {
        visited.put(region, status);
        return status;
      }

      if (region instanceof StructureRegion) {
        status =
            getInitializationStatusForStructureRegion((StructureRegion)region, visited);
        visited.put(region, status);
        return status;
      }
      if (region instanceof ArrayRegion) {
        status = getInitializationStatusForArrayRegion((ArrayRegion)region, visited);
        visited.put(region, status);
        return status;
      }

      // checkStatusByBindings can return null when an array-element binding gives no answer. The
      // null check then falls through to NOT_INITIALIZED_AT_ALL.
      status = checkStatusByBindings(region, visited);
      if (status != null) {
        visited.put(region, status);
        return status;
      }
      visited.put(region, InitializationStatus.NOT_INITIALIZED_AT_ALL);
      return InitializationStatus.NOT_INITIALIZED_AT_ALL;
    }

    private InitializationStatus
        getInitializationStatusForStructureRegion(StructureRegion structureRegion,
                                                  Map<Region, InitializationStatus> visited) {

      // The containing binding is checked first. Lying in an array element of unknown status, or
      // in an unwritten union member, overrides the structure's own fields.
      InitializationStatus status = checkStatusByBindings(structureRegion, visited);
      if (status == InitializationStatus.ARRAY_ELEMENT_UNKNOWN_INIT_STATUS
          || status == InitializationStatus.NOT_INITIALIZED_FIELD_OF_PARTIALLY_INITIALIZED_UNION) {
        return status;
      }
      
      IModelType simpleType = URegion.getSimpleType(structureRegion);
      Collection<IModelField> fieldsToInitialize = getFieldsShouldBeInitialized(simpleType);   
      // A structure with no field that needs a value counts as fully initialized.
      if (fieldsToInitialize.size() == 0) {
        return InitializationStatus.FULLY_INITIALIZED;
      }
      
      Map<Region, InitializationStatus> mapOfSubRegionsInitStatus =
          getMapOfSubRegionInitializationStatus(structureRegion, visited);
      Map<InitializationStatus, Integer> stats = getSubRegionInitStats(mapOfSubRegionsInitStatus);
      // For example, with three fields to initialize, three fully initialized sub regions give
      // FULLY_INITIALIZED. Two give PARTIALY_INITIALIZED, as does a type recorded for fields
      // initialized by a method without CFG.
      if (allSubRegionsFullyInitialized(stats, fieldsToInitialize.size())) {
        return InitializationStatus.FULLY_INITIALIZED;
      } else if (anySubRegionsInitialized(stats) || findTypeWithInitializedFields(structureRegion) != null) {
        return InitializationStatus.PARTIALY_INITIALIZED;
      }
      // status is null only when a binding gave no answer, and then the result is
      // NOT_INITIALIZED_AT_ALL.
      return status != null ? status : InitializationStatus.NOT_INITIALIZED_AT_ALL;
    }

    private Collection<IModelField> getFieldsShouldBeInitialized(IModelType simpleType) {
      // The instance fields of the type, minus those that need no value. A null type gives an
      // empty list.
      Collection<IModelField> fields = simpleType != null ? UModelField.getAllInstanceFields(simpleType) : Collections.<IModelField>emptyList();
      for (IModelField field : new ArrayList<>(fields)) {
        if(!fieldShouldBeInitialized(field)) {
          fields.remove(field);
        }
      }
      return fields;
    }
    
    private boolean fieldShouldBeInitialized(IModelField field) {
      IModelGeneralType genType = field.getGeneralType();
      IModelType simpleType = genType.getSimpleType();
      // Primitive, array, pointer and by-ref fields, and fields without a simple type, need a
      // value. A structured field needs one only if its type declares at least one field.
      if (genType.isPrimitive()
          || UModelGeneralType.isArrayOrPointerOrByRef(genType)
          || simpleType == null){
        return true;
      }
      return simpleType.getFields().length > 0;
    }

    private InitializationStatus
        getInitializationStatusForArrayRegion(ArrayRegion arrayRegion,
                                              Map<Region, InitializationStatus> visited) {

      // Unknown-index writes are tracked on the array itself or on arrays reached from it by
      // pointer moves, and either case gives UNKNOWN_ARRAY_ELEMENTS_INITIALIZED.
      boolean bArrayContainsUnknownElementInitialized =
          arrayContainsUnknownElementInitialized(arrayRegion)
              || movedArrayContainsUnknownElementInitialized(arrayRegion);
      if (bArrayContainsUnknownElementInitialized) {
        return InitializationStatus.UNKNOWN_ARRAY_ELEMENTS_INITIALIZED;
      }

      Set<SubRegionBinding> subBindings =
          URegion.getSubRegionBinding(arrayRegion, getPath().getSimulationState());
      // If the array itself lies in a parent, a decisive status from that binding is returned. An
      // element of unknown status in the parent becomes UNKNOWN_ARRAY_ELEMENTS_INITIALIZED.
      for(SubRegionBinding subBinding : subBindings) {
        InitializationStatus status = checkStatusByBindings(subBinding, visited);
        if(status == InitializationStatus.FULLY_INITIALIZED
           || status == InitializationStatus.INIT_BY_3RD_PARTY_METHOD_CALL
           || status == InitializationStatus.UNKNOWN_ARRAY_ELEMENTS_INITIALIZED
           || status ==InitializationStatus.NOT_INITIALIZED_FIELD_OF_PARTIALLY_INITIALIZED_UNION){
          return status;
        } else if(status == InitializationStatus.ARRAY_ELEMENT_UNKNOWN_INIT_STATUS) {
          return InitializationStatus.UNKNOWN_ARRAY_ELEMENTS_INITIALIZED;
        }
      }

      Map<Region, InitializationStatus> mapOfSubRegionsInitStatus =
          getMapOfSubRegionInitializationStatus(arrayRegion, visited);
      Map<InitializationStatus, Integer> stats = getSubRegionInitStats(mapOfSubRegionsInitStatus);
      // Full initialization needs a constant length. For example, length 4 with four fully
      // initialized in-range elements gives FULLY_INITIALIZED. An unknown length gives -1, and
      // then at most PARTIALY_INITIALIZED is reached.
      int maxArrayLength = getArrayMaxLength(arrayRegion);
      if (maxArrayLength != -1 && allSubRegionsFullyInitialized(stats, maxArrayLength)) {
        return InitializationStatus.FULLY_INITIALIZED;
      } else if (anySubRegionsInitialized(stats)) {
        return InitializationStatus.PARTIALY_INITIALIZED;
      }
      InitializationStatus status = checkStatusByBindings(arrayRegion, visited);
      return status != null ? status : InitializationStatus.NOT_INITIALIZED_AT_ALL;
    }

    private InitializationStatus checkStatusByBindings(Region region,
                                                       Map<Region, InitializationStatus> visited) {
      // Returns the first binding result that is not NOT_INITIALIZED_AT_ALL, which can be null.
      // With no binding, or all results negative, it returns NOT_INITIALIZED_AT_ALL.
      for (SubRegionBinding binding : getPath().getSimulationState().getSubRegionBindings(region)) {
        InitializationStatus status = checkStatusByBindings(binding, visited);
        if (status != InitializationStatus.NOT_INITIALIZED_AT_ALL) {
          return status;
        }
      }
      return InitializationStatus.NOT_INITIALIZED_AT_ALL;
    }

    private InitializationStatus checkStatusByBindings(SubRegionBinding binding,
                                                       Map<Region, InitializationStatus> visited) {
      // Only field and array-element bindings give a status. Any other binding kind gives null.
      if (binding instanceof FieldBinding) {
        return getInitializationStatusBasedOnFieldBinding((FieldBinding)binding, visited);
      } else if (binding instanceof ArrayElementBinding) {
        return getInitializationStatusBasedOnArrayElementBinding((ArrayElementBinding)binding,
                                                                 visited);
      }
      return null;
    }

    private InitializationStatus
        getInitializationStatusBasedOnFieldBinding(FieldBinding fieldBinding,
                                                   Map<Region, InitializationStatus> visited) {
      StructureRegion parent = fieldBinding.getParentRegion();
      IModelField field = fieldBinding.getSourceField();
      // If a method without CFG was recorded as initializing a type that declares this field,
      // possibly through supertypes, the field counts as initialized by that call.
      IModelType type = findTypeWithInitializedFields(parent);
      if (type != null && UModelField.findFieldIncludingSupertypes(field.getName(), type) != null) {
        return InitializationStatus.INIT_BY_3RD_PARTY_METHOD_CALL;
      }
      boolean bIsUnion = URegion.isUnion(parent);
      InitializationStatus structInitializationStatus = getInitializationStatus(parent, visited);
      // The parent's status passes down to the field in most cases. A partial union leaves its
      // other members unwritten. A partial non-union structure, or one not initialized at all,
      // falls through to the field's own status.
      switch (structInitializationStatus) {
      case PARTIALY_INITIALIZED:
        if (bIsUnion) {
          return InitializationStatus.NOT_INITIALIZED_FIELD_OF_PARTIALLY_INITIALIZED_UNION;
        }
        break;
      case FULLY_INITIALIZED:
      case NOT_INITIALIZED_FIELD_OF_PARTIALLY_INITIALIZED_UNION:
      case INIT_BY_3RD_PARTY_METHOD_CALL:
      case ARRAY_ELEMENT_UNKNOWN_INIT_STATUS:
        return structInitializationStatus;
      default:
        break;
      }
      return getInitializationStatus(fieldBinding.getRegion(), visited);
    }

    private InitializationStatus
        getInitializationStatusBasedOnArrayElementBinding(ArrayElementBinding arrayElementBinding,
                                                          Map<Region, InitializationStatus> visited) {

      ArrayRegion arrayRegion = arrayElementBinding.getContainingArrayRegion();
      Value index = arrayElementBinding.getIndex();
      Value length = arrayRegion.getLength();
      InitializationStatus arrayInitializationStatus = getInitializationStatus(arrayRegion, visited);
      // A whole-array status passes down to the element. For an array with unknown elements
      // written, only the first or last element of an #init-initialized array is treated as known.
      // A partial array gives unknown status when the index or length is unknown, and otherwise
      // null.
      switch (arrayInitializationStatus) {
      case FULLY_INITIALIZED:
      case INIT_BY_3RD_PARTY_METHOD_CALL:
      case NOT_INITIALIZED_FIELD_OF_PARTIALLY_INITIALIZED_UNION:
        break;
      case UNKNOWN_ARRAY_ELEMENTS_INITIALIZED:
        if (!isElementKnown(arrayElementBinding)) {
          return InitializationStatus.ARRAY_ELEMENT_UNKNOWN_INIT_STATUS;
        }
        break;
      case PARTIALY_INITIALIZED:
        if (index instanceof UnknownValue || length instanceof UnknownValue) {
          return InitializationStatus.ARRAY_ELEMENT_UNKNOWN_INIT_STATUS;
        }
        return null;
      default:
        return null;
      }
      return arrayInitializationStatus;

    }

    /**
     * True only for arrays recorded as passed to #init, and only at index 0 or at length - 1 when
     * the length is constant. For example, with length 5, indexes 0 and 4 are known and 2 is not.
     */
    private boolean isElementKnown(ArrayElementBinding arrayElementBinding) {
      ArrayRegion arrayRegion = arrayElementBinding.getContainingArrayRegion();
      TrackedSet ts = getFirstTrackedSetContainedKeyValue(INITIALIZED_ARRAY_BY_INIT_METHOD);
      if (ts != null && ts.contains(arrayRegion)) {
        Value index = arrayElementBinding.getIndex();
        Value length = arrayRegion.getLength();
        if (!(index instanceof IntegerConstant)) {
          return false;
        }
        int indexInt = ((IntegerConstant)index).getValue().intValue();
        if (indexInt != 0
            && (!(length instanceof IntegerConstant)
                || indexInt != ((IntegerConstant)length).getValue().intValue() - 1)) {
          return false;
        }
        return true;
      }
      return false;
    }
    
    /**
     * Returns the first suspicious set, in index order, whose status is FULLY_INITIALIZED or
     * ARRAY_ALLOCATED_MEMORY. Other statuses give null.
     */
    private InitializationStatus findFullyInitOrArrayAllocatedMemoryStatus(List<TrackedSet> suspiciousTrackedSet) {
      for (TrackedSet ts : suspiciousTrackedSet) {
        Object value = ts.getValue(INITIALIZATION_STATUS);
        if (value != null && (value.equals(InitializationStatus.FULLY_INITIALIZED)|| value.equals(InitializationStatus.ARRAY_ALLOCATED_MEMORY))) {
          return (InitializationStatus)value;
        }
      }     
      return null;
    }
    
    private boolean arrayContainsUnknownElementInitialized(ArrayRegion arrayRegion) {
      ListIterator<TrackedSet> iterator = getIteratorOfTrackedSetsWithInitStatus();
      while(iterator.hasNext()) {
        TrackedSet ts = iterator.next();
        if (ts.containsKeyValue(INITIALIZATION_STATUS,
                                InitializationStatus.UNKNOWN_ARRAY_ELEMENTS_INITIALIZED)
            && ts.contains(arrayRegion)) {
          return true;
        }
      }
      
      return false;
    }

    private boolean movedArrayContainsUnknownElementInitialized(ArrayRegion arrayRegion) {
      List<ArrayRegion> movedArrays = URegion.getArrayRegionsMovedByPointer(arrayRegion, getSimulationState());
      for (ArrayRegion movedArray : movedArrays) {
        if (arrayContainsUnknownElementInitialized(movedArray)) {
          return true;
        }
      }
      return false;
    }

    /**
     * -1 stands for a length that is not constant. Callers test for it before comparing counts or
     * indexes.
     */
    private int getArrayMaxLength(ArrayRegion arrayRegion) {
      Value length = arrayRegion.getLength();
      if (length instanceof IntegerConstant) {
        return ((IntegerConstant)length).getValue().intValue();
      }
      return -1;
    }

    private Map<Region, InitializationStatus>
        getMapOfSubRegionInitializationStatus(ArrayRegion arrayRegion,
                                              Map<Region, InitializationStatus> visited) {
      Map<Region, InitializationStatus> result = new HashMap<>();
      Collection<Region> subRegions = getSubRegions(arrayRegion);
      for (Region subRegion : subRegions) {
        InitializationStatus status = getInitializationStatus(subRegion, visited);
        result.put(subRegion, status);
      }
      return result;
    }

    /**
     * Fields that need no value are skipped, so the count of fully initialized entries can be
     * compared with getFieldsShouldBeInitialized.
     */
    private Map<Region, InitializationStatus>
        getMapOfSubRegionInitializationStatus(StructureRegion structureRegion,
                                              Map<Region, InitializationStatus> visited) {
      Map<Region, InitializationStatus> result = new HashMap<>();
      Collection<Pair<IModelField, Region>> subRegions = getSubRegions(structureRegion);
      for (Pair<IModelField, Region> entry : subRegions) {
        IModelField subRegionField = entry.getFirst();
        if(!fieldShouldBeInitialized(subRegionField)) {
          continue;
        }
        InitializationStatus status =
            getInitializationStatus(entry.getSecond(), visited);
        result.put(entry.getSecond(), status);
      }
      return result;
    }

    private List<Pair<IModelField, Region>> getSubRegions(StructureRegion structureRegions) {
      List<Pair<IModelField, Region>> result = new ArrayList<>();
      for (java.util.Map.Entry<IModelField, Region> entry : structureRegions.getSubRegionsEntrySet()) {
        // A field holding a reference to an array is replaced by the array region, so the array's
        // elements decide the field's status.
        Region subRegion = swapScalarRegionTypeOfArrayToArrayRegionIfExist(entry.getValue());
        result.add(new Pair<>(entry.getKey(), subRegion));
      }
      return result;
    }

    private List<Region> getSubRegions(ArrayRegion arrayRegion) {
      List<Region> regions = new ArrayList<>();
      for (java.util.Map.Entry<Value, Region> entry : arrayRegion.getSubRegionsEntrySet()) {
        Value index = entry.getKey();

        // Elements at constant indexes at or beyond a constant length are ignored. For example,
        // with length 3, index 3 is skipped.
        if (isIndexOutOfArray(index, arrayRegion)) {
          continue;
        }

        Region subRegion =
            swapScalarRegionTypeOfArrayToArrayRegionIfExist(entry.getValue());
        regions.add(subRegion);
      }
      return regions;
    }

    private boolean isIndexOutOfArray(Value index, ArrayRegion arrayRegion) {
      int arrayMaxLength = getArrayMaxLength(arrayRegion);
      if(arrayMaxLength == -1)
        return false;
      
      if (index instanceof IntegerConstant) {
        int indexIntValue = ((IntegerConstant)index).getValue().intValue();
        return indexIntValue >= arrayMaxLength;
      }
      
      return false;
    }

    /**
     * Returns the type recorded under INITIALIZED_REGION_SUB_TYPE_FIELDS for the region, or null
     * if none is recorded or the value is not a model type.
     */
    private IModelType findTypeWithInitializedFields(StructureRegion region) {
      TrackedSet trackedSet = findTrackedSetWithInitializedFields(region);
      if (trackedSet != null) {
        Object trackedType = trackedSet.getValue(INITIALIZED_REGION_SUB_TYPE_FIELDS);
        return trackedType instanceof IModelType ? (IModelType)trackedType : null;
      }
      return null;
    }

    private TrackedSet findTrackedSetWithInitializedFields(Region region) {
      // Unlike the status lookups, this scans from set zero onwards.
      for (TrackedSet ts : getTrackedSetsArrayList()) {
        if(ts.containsKey(INITIALIZED_REGION_SUB_TYPE_FIELDS) && ts.contains(region)) {
          return ts;
        }
      }
      return null;
    }

    /**
     * Counts how many sub regions have each status. The counts feed the fully-initialized and
     * any-initialized tests.
     */
    private Map<InitializationStatus, Integer>
        getSubRegionInitStats(Map<Region, InitializationStatus> mapOfSubRegionsInitStatus) {
      Map<InitializationStatus, Integer> mapOfStats = new HashMap<>();
      for (InitializationStatus status: mapOfSubRegionsInitStatus.values()) {
        Integer count = mapOfStats.get(status);
        if(count == null) {
          count = 0;
        }
        mapOfStats.put(status, ++count);
      }

      return mapOfStats;
    }
    
    private Region swapScalarRegionTypeOfArrayToArrayRegionIfExist(Region subRegion) {
      Region refRegion = USimulationStateReading.getReferenceTarget(getSimulationState(), subRegion);
      if(refRegion instanceof ArrayRegion) {
        return refRegion;
      }
      return subRegion;
    }

    private boolean allSubRegionsFullyInitialized(Map<InitializationStatus, Integer> subRegionStats,
                                                  int expectedFields) {
      // Fully initialized only when the number of FULLY_INITIALIZED sub regions equals the
      // expected count. A missing key means none.
      return subRegionStats.containsKey(InitializationStatus.FULLY_INITIALIZED)
          && subRegionStats.get(InitializationStatus.FULLY_INITIALIZED).intValue() == expectedFields;
    }

    private boolean anySubRegionsInitialized(Map<InitializationStatus, Integer> subRegionStats) {
      // Any status that shows some write counts. NOT_INITIALIZED_AT_ALL, union-member,
      // array-allocation and null entries do not.
      return subRegionStats.containsKey(InitializationStatus.FULLY_INITIALIZED)
          || subRegionStats.containsKey(InitializationStatus.PARTIALY_INITIALIZED)
          || subRegionStats.containsKey(InitializationStatus.ARRAY_ELEMENT_UNKNOWN_INIT_STATUS)
          || subRegionStats.containsKey(InitializationStatus.INIT_BY_3RD_PARTY_METHOD_CALL)
          || subRegionStats.containsKey(InitializationStatus.UNKNOWN_ARRAY_ELEMENTS_INITIALIZED);
    }
    
    /**
     * Regions bound inside a parent keep their tracked sets, so that the parent can still count
     * them as initialized.
     */
    private void clearTrackedSets(Set<Region> setOfRegions) {
      for (Region region : setOfRegions) {
        if (!hasSubBinding(region)){
          deepTrackedSetsCleaner(region);
        }
      }
    }
    
    private void deepTrackedSetsCleaner(Region region) {
      deepTrackedSetsCleaner(region, new HashSet<Region>());
    }
    
    private void deepTrackedSetsCleaner(Region region,
                                        Set<Region> visited) {    
      // The visited set stops the recursion on cyclic or shared sub regions.
      if (!visited.add(region)) {
        return;
      }

      clearTrackedSets(region, visited);

      // Cleaning descends into the in-range array elements and the structure fields, so a written
      // aggregate stops tracking its parts.
      if (region instanceof ArrayRegion) {
        Collection<Region> subRegions = getSubRegions((ArrayRegion)region);
        for (Region subRegion : subRegions) {
          deepTrackedSetsCleaner(subRegion, visited);
        }
      }

      if (region instanceof StructureRegion) {
        Collection<Pair<IModelField, Region>> subRegions =
            getSubRegions((StructureRegion)region);
        for (Pair<IModelField, Region> entry : subRegions) {
          deepTrackedSetsCleaner(entry.getSecond(), visited);
        }
      }

    }

    private void clearTrackedSets(Region region, Set<Region> initializedRegions) {
      ListIterator<TrackedSet> iterator = getIteratorOfTrackedSetsWithInitStatus();
      while (iterator.hasNext()) {
        TrackedSet ts = iterator.next();
        // A set is emptied only if none of its regions is bound in a parent outside the regions
        // being cleaned. Emptying a set frees it for reuse.
        if (ts.contains(region) && !anyTrackedRegionHasSubBindingExcludingInitParent(ts, initializedRegions)) {
          ts.clear();
        }
      }
    }
    
    private boolean anyTrackedRegionHasSubBindingExcludingInitParent(TrackedSet trackedSet,
                                                                     Set<Region> initializedRegions) {
      for(Region trackedRegion : trackedSet) {
        if (hasSubBindingExcludingInitParent(trackedRegion, initializedRegions)) {
          return true;
        }
      }
      return false;
    }

    private boolean hasSubBinding(Region region) {
      return hasSubBindingExcludingInitParent(region, Collections.<Region> emptySet());
    }

    private boolean hasSubBindingExcludingInitParent(Region region,
                                                     Set<Region> initializedRegions) {

      // For an array, the bindings of the regions referring to it are examined, because the array
      // is reached through those references. Other regions use their own bindings.
      if (region instanceof ArrayRegion) {
        Collection<Region> refRegions =
            USimulationStateReading.getReferringRegions(getPath().getSimulationState(), region);
        for (Region ref : refRegions) {
          for (SubRegionBinding subBinding : getPath().getSimulationState().getSubRegionBindings(ref)) {
            if (!initializedRegions.contains(subBinding.getContainingRegion())) {
              return true;
            }
          }
        }

      } else {
        for (SubRegionBinding subBinding : getPath().getSimulationState().getSubRegionBindings(region)) {
          if (!initializedRegions.contains(subBinding.getContainingRegion())) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      NotInitRuleState state = (NotInitRuleState)super.deepClone(clones);
      // The cache maps and lists are new objects, so changing them in one cloned path state does
      // not touch the other. The cached region keys and tracked-set entries are carried over as
      // they are.
      state._regionToSuspiciousTrackedSetsCache = new HashMap<>();
      for (Map.Entry<Region, List<TrackedSet>> entry : _regionToSuspiciousTrackedSetsCache.entrySet()) {
        state._regionToSuspiciousTrackedSetsCache.put(entry.getKey(), new ArrayList<>(entry.getValue()));
      }

      state._setOfInitializedRegions = new LinkedHashSet<>(_setOfInitializedRegions);
      state._declaredLocalVariables = new HashSet<>(_declaredLocalVariables);
      return state;
    }

  }

  /**
   * FULLY_INITIALIZED, INIT_BY_3RD_PARTY_METHOD_CALL,
   * NOT_INITIALIZED_FIELD_OF_PARTIALLY_INITIALIZED_UNION and ARRAY_ALLOCATED_MEMORY suppress
   * reports. NOT_INITIALIZED_AT_ALL reports. The two array-element values and PARTIALY_INITIALIZED
   * depend on options, as handled in shouldReportViolation.
   */
  protected enum InitializationStatus {
    FULLY_INITIALIZED,
    NOT_INITIALIZED_AT_ALL,
    PARTIALY_INITIALIZED,
    INIT_BY_3RD_PARTY_METHOD_CALL,
    ARRAY_ELEMENT_UNKNOWN_INIT_STATUS,
    UNKNOWN_ARRAY_ELEMENTS_INITIALIZED,
    NOT_INITIALIZED_FIELD_OF_PARTIALLY_INITIALIZED_UNION,
    ARRAY_ALLOCATED_MEMORY  
  }

  /**
   * Turns an element into the set of lvalues it reads, each with a copy flag that is true when the
   * value is passed, returned, thrown or assigned as a whole.
   */
  private final class UsageTraverser {
    public void traverse(IPathElement element,
                         ILValueUsageVisitor visitor) {
      IControlFlowElement cfe = element.getCfgElement();
      if (cfe instanceof IMethodCall) {
        traverse((IMethodCall)cfe, visitor);
      } else if (cfe instanceof ISingleDefinition) {
        traverse((ISingleDefinition)cfe, visitor);
      } else if (cfe instanceof IReturnStatement) {
        traverse((IReturnStatement)cfe, visitor);
      } else if (cfe instanceof IThrowStatement) {
        traverse((IThrowStatement)cfe, visitor);
      } else {
        traverseAccesedValues(cfe, visitor);
      }
    }

    /**
     * The result variable and target object are not read themselves, but the pointers and indices
     * inside them are. Every argument is visited as copied.
     */
    private void traverse(IMethodCall methodCall,
                          ILValueUsageVisitor visitor) {
      ITyped targetObject = methodCall.getTargetObject();
      ILValue defVar = methodCall.getDefinedVariable();
      if (defVar != null) {
        visitDereferencedAndIndices(defVar, false, visitor);
      }
      // A function-pointer target is read, because its value is called.
      if (targetObject instanceof ILValue && isFunctionPointerType(targetObject.getType())) {
        visitUsage(targetObject, false, visitor);
      } else {
        visitDereferencedAndIndices(targetObject, false, visitor);
      }
      ISimpleExpression[] parameters = methodCall.getParameters();

      Arrays.stream(parameters)
            .forEach(parameter -> visitUsage(parameter, true, visitor));
    }

    private void traverse(ISingleDefinition definition,
                          ILValueUsageVisitor visitor) {
      ILValue defVar = definition.getDefinedVariable();
      // An atomic defined variable is visited as a read in full. Any other defined variable
      // contributes only the pointers and indices inside it.
      if (UModelGeneralType.isAtomic(defVar.getType())) {
        visitUsage(defVar, false, visitor);
      } else {
        visitDereferencedAndIndices(defVar, false, visitor);
      }

      IExpression definingExpression = definition.getDefiningExpression();
      if (definingExpression instanceof OperatorExpression) {
        Operator operator = ((OperatorExpression)definingExpression).getOperator();
        // Taking an address does not read the operand, so only its inner pointers and indices are
        // checked, and nothing else of the expression.
        if (operator == UnaryOperator.ADDRESS) {
          visitDereferencedAndIndices(definingExpression.getValues()[0], false, visitor);
          return;
        }
      }
      // A plain copy from an lvalue passes the copy flag. Operator expressions read each accessed
      // value without it.
      if (definingExpression instanceof ILValue) {
        visitUsage((ILValue)definingExpression, true, visitor);
      } else {
        ISimpleExpression[] accessedValues = definition.getAccessedValues();
        Arrays.stream(accessedValues).forEach(value -> visitUsage(value, false, visitor));
      }
    }

    private void traverse(IReturnStatement returnStatement,
                          ILValueUsageVisitor visitor) {
      // Returned and thrown values leave the method, so both are visited as copied.
      ISimpleExpression returnedValue = returnStatement.getReturnedValue();
      visitUsage(returnedValue, true, visitor);
    }

    private void traverse(IThrowStatement throwStatement,
                          ILValueUsageVisitor visitor) {
      ISimpleExpression returnedValue = throwStatement.getThrownValue();
      visitUsage(returnedValue, true, visitor);
    }

    private void traverseAccesedValues(IControlFlowElement cfe,
                                       ILValueUsageVisitor visitor) {
      ISimpleExpression[] accessedValues = cfe.getAccessedValues();
      Arrays.stream(accessedValues).forEach(value -> visitUsage(value, false, visitor));
    }

    /**
     * For *p, p is read. For s.f, the parent is read if it is atomic, and is otherwise walked
     * further. For a[i], a is read unless it has a non-atomic array type, and i is always read.
     */
    private void visitDereferencedAndIndices(ISimpleExpression expression,
                                             boolean bIsCopied,
                                             ILValueUsageVisitor visitor) {
      if (expression instanceof PointerDeref) {
        visitUsage(((PointerDeref)expression).getPointer(), bIsCopied, visitor);
      } else if (expression instanceof FieldAccess) {
        ILValue parentVariable = ((FieldAccess)expression).getParent();
        if (UModelGeneralType.isAtomic(parentVariable.getType())) {
          visitUsage(parentVariable, bIsCopied, visitor);
        } else {
          visitDereferencedAndIndices(parentVariable, bIsCopied, visitor);
        }
      } else if (expression instanceof ArrayElementAccess) {
        ArrayElementAccess arrayElementAccess = (ArrayElementAccess)expression;
        ILValue array = arrayElementAccess.getArray();
        if ((array.getType().isArray()) && (!UModelGeneralType.isAtomic(array.getType()))) {
          visitDereferencedAndIndices(array, bIsCopied, visitor);
        } else {
          visitUsage(array, bIsCopied, visitor);
        }
        ITyped index = arrayElementAccess.getIndex();
        visitUsage(index, bIsCopied, visitor);
      }
    }

    private void visitUsage(ISimpleExpression expression,
                            boolean bIsCopied,
                            ILValueUsageVisitor visitor) {
      // Globals and this references are never reported. Inner reads are visited before the value
      // itself, so for *p, p is visited first and then *p.
      if (expression instanceof ILValue && !(expression instanceof GlobalVariable)
          && !(expression instanceof ThisReference)) {
        ILValue value = (ILValue)expression;
        visitDereferencedAndIndices(value, bIsCopied, visitor);
        visitor.visit(value, bIsCopied);
      }
    }
  }

  @FunctionalInterface
  private interface ILValueUsageVisitor {
    void visit(ILValue value, boolean bIsCopied);
  }

}
