/*
 * Finds preconditions for entry-point methods by walking every path from a method leader,
 * simulating it symbolically and building condition results into a recipe kept on each path's rule
 * state. canBeSuspiciousPointImpl picks an entry point, loads its precondition inputs and fills
 * the output builder. A PreConditionVD is created per path; its postSimulation prepares state and
 * analyses each coverable element, and a recipe is handed to the shared collector when the path
 * reaches an input line and file. The path listener records how paths end and drops recipes of
 * paths ending in an exception raised by a call into a method that was not entered. postBuildPaths
 * saves one output per entry point, and notifySuspiciousPointAnalysisFinished resets the
 * collector, errors, lines to cover and covered lines before the next one.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.ForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.ThrowForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleRunnerFactory;
import com.ellelia.flowanalysis.common.core.rules.RuleCheckingContext;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.util.UFlowPathUtil;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.condition.provider.CompositeConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.condition.provider.ConditionalConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.condition.provider.ExceptionThrowConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.condition.provider.IConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.condition.provider.InstanceofConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.condition.provider.NotEqualZeroConditionCreator;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionResolver;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.engine.RecipeCollector;
import com.ellelia.flowanalysis.common.precondition.engine.results.IRecipeResults;
import com.ellelia.flowanalysis.common.precondition.engine.results.RecipeResults;
import com.ellelia.flowanalysis.common.precondition.engine.rule.guide.PreconditionMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.UMethodKind;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.flowanalysis.common.precondition.io.PreconditionInput;
import com.ellelia.flowanalysis.common.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutput;
import com.ellelia.flowanalysis.common.precondition.io.output.PreconditionOutputBuilder;
import com.ellelia.flowanalysis.common.precondition.io.output.Recipe;
import com.ellelia.flowanalysis.common.precondition.io.output.controller.IPreconditionResultsController;
import com.ellelia.flowanalysis.common.precondition.io.output.controller.PreconditionResultsControllerFactory;
import com.ellelia.flowanalysis.common.precondition.utils.UPrecondition;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PreconditionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{

  /**
   * Taken from the settings once; queried in canBeSuspiciousPointImpl with the entry point's
   * signature, file path and CFG.
   */
  private final IPreconditionInputProvider _inputProvider;
  /**
   * Replaced for every candidate entry point; an empty list rejects the method, and matchElement
   * tests path elements against these inputs' lines and files.
   */
  private List<PreconditionInput> _inputsOfEntryPoint;

  /**
   * Read once at construction; a method with any kind in this set is not analysed.
   */
  private Set<String> _excludedEntryPointMethodKinds;
  /**
   * Start lines of elements analysed while the simulated call stack has one entry; lines found in
   * saved recipes for the entry file are removed, and whatever is left is logged in
   * postBuildPaths. Insertion order is kept, but the log sorts through a TreeSet.
   */
  private Set<Integer> _enforcerCoveredLines = new LinkedHashSet<Integer>();

  private final IPreconditionSettings _preconditionSettings;

  /**
   * Identifier of the entry point's CFG, used as the key when the output is saved.
   */
  private ICfgIdentifier _currentIdentifier;

  /**
   * Shared by all paths of the current entry point; it gains recipes of paths that reach an input
   * line and loses them when such a path ends in an exception from a non-entered call.
   */
  private RecipeCollector _recipeCollector;

  /**
   * Flags filled by the path listener and by simulationError, then passed into the output.
   */
  private AnalysisErrors _analysisErrors;

  /**
   * Holds entry point file, method, kinds, target object type and lines to cover; build joins
   * these with the collected recipes.
   */
  private PreconditionOutputBuilder _preconditionOutputBuilder;

  /**
   * Profiler meter timing each postSimulation call, stopped in a finally block.
   */
  private static final PerformanceMeter _POST_SIMULATION_METER = UProfiler.getMeter("PreconditionRuleEnforcer.postSimulation");

  /**
   * The base class gets an empty ParameterizableMap; all collectors are created here once and
   * cleared per entry point rather than recreated.
   */
  public PreconditionRuleEnforcer(IPreconditionSettings preconditionSettings, IRuleDescriptor ruleDescriptor) {
    super(new ParameterizableMap(), ruleDescriptor);
    _recipeCollector = new RecipeCollector();
    _analysisErrors = new AnalysisErrors();
    _preconditionOutputBuilder = new PreconditionOutputBuilder();
    _inputProvider = preconditionSettings.getInputProvider();
    _excludedEntryPointMethodKinds = FAGlobalProperties.INSTANCE.getUtaExcludedEntryPointMethodKinds();
    _preconditionSettings = preconditionSettings;

  }

  /**
   * The operator factory is a process-wide singleton, so every initialize call re-initialises it
   * with this enforcer's presentation provider after the base setup.
   */
  @Override
  public void initialize(RuleCheckingContext context, PathBuildingEnvironment pathBuildingEnvironment,
      IPathBuilderFactory forwardPathBuilderFactory, IRuleRunnerFactory forwardRuleRunnerFactory) {
    super.initialize(context, pathBuildingEnvironment, forwardPathBuilderFactory, forwardRuleRunnerFactory);
    ConditionOperatorFactory.getInstance().init(_preconditionSettings.getOperatorPresentationProvider());
  }

  /**
   * Time cancellation sets the timeout flag; count and length cancellations set the path-limits
   * flag; any other status leaves the flags unchanged.
   */
  private void notifyCancellingStatus(PathBuildingInstruction cancellingStatus) {
    if (cancellingStatus == PathBuildingInstruction.CANCEL_PATH_BUILDING_TIME) {
      _analysisErrors._bTimeout = true;
    }
    if (cancellingStatus == PathBuildingInstruction.CANCEL_PATH_BUILDING_COUNT
        || cancellingStatus == PathBuildingInstruction.CANCEL_PATH_LENGTH
        || cancellingStatus == PathBuildingInstruction.CANCEL_PATH_BUILDING_LENGTH) {
      _analysisErrors._bPathLimits = true;
    }
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    // Each call returns a fresh listener; its methods write a status string into the path's
    // PreconditionRuleState.
    return new PathBuilderListener() {
      @Override
      public void pathFinished(FinishedFlowPath finishedPath) {
        ForwardEHContext eventHandlingContext = finishedPath.getFlowPath().getForwardContext().getEHContext();

        FlowPath forwardPath = finishedPath.getFlowPath();
        PreconditionRuleState conditionState = (PreconditionRuleState) forwardPath.getState();

        // A throw context means the path ended with an exception propagating out, which is handled
        // apart from normal completion.
        if (eventHandlingContext instanceof ThrowForwardEHContext) {
          ThrowForwardEHContext throwForwardContext = (ThrowForwardEHContext) eventHandlingContext;
          pathFinishedByExceptionThrown(forwardPath, throwForwardContext);
        } else {
          conditionState.setPathStatus("FINISHED");
        }
      }

      @Override
      public void pathCancelled(FlowPath p, IPathGrowthListener validator, PathBuildingInstruction status) {

        // FINISH is not a cancellation, so it neither sets error flags nor marks the path
        // cancelled.
        if (status != PathBuildingInstruction.FINISH) {
          notifyCancellingStatus(status);
          PreconditionRuleState conditionState = (PreconditionRuleState) p.getState();
          conditionState.setPathStatus("CANCELLED");
        }
      }

      @Override
      public void pathBuildingCancelled(IPathGrowthListener validator, PathBuildingInstruction status,
          List<FlowPath> cancelledPaths) {

        if (status != PathBuildingInstruction.FINISH) {
          // A null or empty list sets no error flag even when the status is a cancellation;
          // otherwise the same flag is set once per path.
          if (cancelledPaths != null) {
            for (FlowPath flowPath : cancelledPaths) {
              notifyCancellingStatus(status);
              PreconditionRuleState conditionState = (PreconditionRuleState) flowPath.getState();
              conditionState.setPathStatus("CANCELLED");
            }
          }
        }
      }

      // The recipe is dropped only when the last recorded exception cause was a call into a method
      // that was not entered and its type matches the thrown type; otherwise the status records
      // the thrown type's identifier, or "?" when it has no simple type.
      private void pathFinishedByExceptionThrown(FlowPath forwardPath, ThrowForwardEHContext throwForwardContext) {
        PreconditionRuleState conditionState = (PreconditionRuleState) forwardPath.getState();
        IModelGeneralType modelGeneralType = throwForwardContext.getCurrentThrownType();
        if (conditionState.isLastExceptionCauseIsCallToNonEnteredMethod()
            && conditionState.isLastExceptionCauseTypeMatch(modelGeneralType)) {
          _recipeCollector.remove(conditionState.getRecipe());
        } else {
          IModelType exceptionType = modelGeneralType.getSimpleType();
          String sExceptionType = exceptionType != null ? exceptionType.getIdentifier() : "?";
          conditionState.setExceptionThrownPathStatus(sExceptionType);
        }
      }
    };
  }

  /**
   * Accepts only method leaders with a source location and at least one precondition input, and
   * rejects excluded kinds. The builder's file, method and kinds are set before the input check,
   * so they hold this method's values even when it is rejected.
   */
  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement pathElement) {
    IControlFlowElement cfe = pathElement.getCfgElement();
    IMethodCfg cfg = cfe.getCfg();
    IModelMethod method = cfg.getMethod();
    if (!UControlFlowElement.isMethodLeader(cfe))
      return false;

    // Falls back to the first located element in the CFG when the leader itself has no location.
    SourceLocation location = getSourceLocationForElement(cfe);
    if (location == null) {
      return false;
    }

    Set<String> currentEntryPointMethodKinds = UMethodKind.getMethodKinds(method);
    String sEntryPointMethod = UPrecondition.getSignature(method);
    String sEntryPointFile = UPrecondition.getFilePath(location);

    String sEntryPointMethodKinds = UMethodKind.getCommaSeparatedMethodKinds(currentEntryPointMethodKinds);

    _preconditionOutputBuilder.setEntryPointFile(sEntryPointFile);
    _preconditionOutputBuilder.setEntryPointMethod(sEntryPointMethod);
    _preconditionOutputBuilder.setEntryPointMethodKinds(sEntryPointMethodKinds);

    IMethodCfg classCfg = cfg;
    _currentIdentifier = classCfg.getIdentifier();

    // Inputs are looked up by signature plus file path, the same keys written to the output.
    _inputsOfEntryPoint = _inputProvider.getPreconditionInputs(sEntryPointMethod, sEntryPointFile, classCfg);
    if (_inputsOfEntryPoint.size() < 1)
      return false;

    // Clears a target type left from the previous entry point before initializeMethodFromBaseType
    // may set a new one.
    _preconditionOutputBuilder.setTargetObjectType(null);

    // Runs after the kinds string was built, so the output still lists "abstractType" while the
    // exclusion check below no longer sees it once a target type is found.
    initializeMethodFromBaseType(method, currentEntryPointMethodKinds);

    return !isInputMethodExcluded(currentEntryPointMethodKinds);
  }

  /**
   * The first input whose named type resolves in the project and inherits this method without
   * overriding it becomes the target type; inputs without a type name are skipped.
   */
  private void initializeMethodFromBaseType(IModelMethod method, Set<String> currentEntryPointMethodKinds) {
    for (PreconditionInput input : _inputsOfEntryPoint) {
      String sType = input.getTargetObjectType();
      if (sType == null)
        continue;
      IModelType targetObjectType = method.getProject().findType(sType);

      if (targetObjectType != null && isNotOverridenMethod(method, targetObjectType)) {
        _preconditionOutputBuilder.setTargetObjectType(targetObjectType);
        currentEntryPointMethodKinds.remove("abstractType");
        break;
      }
    }
  }

  /**
   * Null only when neither the element nor any element of its CFG has a location.
   */
  private static SourceLocation getSourceLocationForElement(IControlFlowElement cfe) {
    SourceLocation location = cfe.getSourceLocation();
    if (location == null) {
      location = getSourceLocationForCFG(cfe.getCfg());
    }
    return location;
  }

  /**
   * Walks the CFG in its iteration order and returns the first non-null location.
   */
  private static SourceLocation getSourceLocationForCFG(IMethodCfg cfg) {
    for (IControlFlowElement elem : cfg) {
      if (elem.getSourceLocation() != null) {
        return elem.getSourceLocation();
      }
    }
    return null;
  }

  /**
   * True when the method's kinds and the excluded kinds share at least one entry.
   */
  private boolean isInputMethodExcluded(Set<String> currentEntryPointMethodKinds) {
    return !Collections.disjoint(currentEntryPointMethodKinds, _excludedEntryPointMethodKinds);
  }

  /**
   * All four must hold: a declaring type exists, differs from the target, is a supertype of it,
   * and the lowest method found for the target is this same method object. Example: m declared in
   * A, target B extends A without overriding m gives true; if B overrides m the lowest method
   * differs and it gives false.
   */
  private static boolean isNotOverridenMethod(IModelMethod method, IModelType targetObjectType) {
    IModelType declaringType = method.getDeclaringType();
    return declaringType != null && !declaringType.equals(targetObjectType)
        && UModelType.isAssignableFrom(declaringType, targetObjectType)
        && (method == UModelMethod.findTheLowestMethod(targetObjectType, method));
  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    // Saving also subtracts recipe lines from the covered lines, so when output is hidden every
    // covered line is reported in the warning below.
    if (!shouldHideOutputs()) {
      saveOutputs();
    }
    // Anything left is a line that was analysed at call depth one but appears in no saved recipe
    // for the entry file.
    if (_enforcerCoveredLines.size() > 0) {
      Logger.INSTANCE.warn(String.format("No conditions for file %s for method %s for lines %s",
          _preconditionOutputBuilder.getEntryPointFile(), _preconditionOutputBuilder.getEntryPointMethod(),
          new TreeSet<Integer>(_enforcerCoveredLines)));
    }
  }

  /**
   * Resets per-entry-point state; the inputs, identifier and target type are not reset here but
   * are overwritten by the next canBeSuspiciousPointImpl.
   */
  @Override
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement currentSuspPnt) {
    super.notifySuspiciousPointAnalysisFinished(currentSuspPnt);
    _recipeCollector.clear();
    _preconditionOutputBuilder.clearLinesToCover();
    _analysisErrors.clear();
    _enforcerCoveredLines.clear();
  }

  /**
   * Output is hidden only when the global setting asks for it and no recipe was collected.
   */
  private boolean shouldHideOutputs() {
    return FAGlobalProperties.INSTANCE.shouldHideEntriesWithEmptyPaths() && _recipeCollector.isEmpty();
  }

  /**
   * Also called from simulationError for a path of size one, so it can run before path building
   * ends.
   */
  private void saveOutputs() {
    PreconditionOutput output = _preconditionOutputBuilder.build(_recipeCollector.getRecipes(), _analysisErrors);
    IPreconditionResultsController controller = PreconditionResultsControllerFactory.INSTANCE.getController();
    controller.saveOutput(_currentIdentifier, output);
    clearEnforcerCoveredLines(output.getRecipes());
  }

  /**
   * Recipe paths map file paths to line sets; only entries whose key equals the entry point file
   * are subtracted.
   */
  private void clearEnforcerCoveredLines(List<Recipe> recipes) {
    String entryPointFile = _preconditionOutputBuilder.getEntryPointFile();

    for (Recipe recipe : recipes) {
      for (Map.Entry<String, Set<Integer>> entry : recipe.getPath().entrySet()) {
        if (entryPointFile.equals(entry.getKey())) {
          _enforcerCoveredLines.removeAll(entry.getValue());
        }
      }
    }
  }

  /**
   * The state copies entry file and method from the builder when the path is created, so
   * canBeSuspiciousPointImpl must have filled them first.
   */
  @Override
  protected RuleState createRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
    return new PreconditionRuleState(this, path, trackedSetFactory, _preconditionSettings.getCoverableLinesStrategy(),
        _preconditionOutputBuilder.getEntryPointFile(),
        _preconditionOutputBuilder.getEntryPointMethod());
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState ruleState) {
    return new PreConditionVD(ruleState);
  }

  /**
   * Lines to cover are the start lines of all coverable, located elements in the entry point's
   * CFG; the old set is cleared first.
   */
  private void setLinesToCover(IMethodCfg cfg) {
    _preconditionOutputBuilder.clearLinesToCover();
    ICoverableLinesStrategy coverableLinesStrategy = _preconditionSettings.getCoverableLinesStrategy();
    for (IControlFlowElement controlFlowElement : cfg) {
      if (coverableLinesStrategy.isCFECoverable(controlFlowElement)) {
        SourceLocation location = controlFlowElement.getSourceLocation();
        if (location != null) {
          _preconditionOutputBuilder.addLinesToCover(location.getStartLine());
        }
      }
    }
  }

  /**
   * Flags are written directly by the enclosing enforcer; clear is private so only it can reset
   * them between entry points.
   */
  public static class AnalysisErrors {
    private boolean _bSimulatioErrors;
    private boolean _bTimeout;
    private boolean _bPathLimits;

    public boolean existPathLimits() {
      return _bPathLimits;
    }

    public boolean existSimulatioErrors() {
      return _bSimulatioErrors;
    }

    public boolean existTimeout() {
      return _bTimeout;
    }

    private void clear() {
      _bSimulatioErrors = false;
      _bTimeout = false;
      _bPathLimits = false;
    }

  }

  /**
   * One detector per path; it configures the shared environment and simulation context when built
   * and analyses each simulated element.
   */
  private class PreConditionVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    /**
     * Kept apart from the composite because runtimeExceptionFound analyses with this creator
     * alone; it is also attached to the composite.
     */
    private IConditionsCreator _conditionalIConditionsCreator;
    private final IConditionsCreator _compositeIConditionsCreator;

    protected PreConditionVD(RuleState ruleState) {
      super(ruleState);

      // The first path element is the entry method's leader, so its CFG is the entry point's.
      IPathElement pathElementAtBeginning = getPath().getFirstPathElement();
      IMethodCfg cfg = pathElementAtBeginning.getCfgElement().getCfg();
      IModelMethod method = cfg.getMethod();
      IModelType methodDeclaringType = method.getDeclaringType();

      // These are set on the environment shared by all paths, and each new detector sets them
      // again and recomputes the lines to cover.
      PreconditionRuleEnforcer.this.getPathBuildingEnvironment()
          .setMethodAnalysisGuide(new PreconditionMethodAnalysisGuide(_preconditionSettings));
      PreconditionRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
      setLinesToCover(cfg);
      // With a target type, "this" is simulated as an instance of it; for example, A.m with target
      // B gets B's type applied to the value of A's this reference.
      IModelType thisType = _preconditionOutputBuilder.getTargetObjectType() != null
          ? _preconditionOutputBuilder.getTargetObjectType()
          : methodDeclaringType;

      if (thisType != null) {
        Value delegateValueOfThis = USimulationState.getValue(getSimulationContext(),
            ThisReference.get(methodDeclaringType));

        USimulationState.applyTypeInformation(getSimulationContext(), delegateValueOfThis, thisType.toGeneralType(),
            true);
      }
      _compositeIConditionsCreator = createCompositeIConditionsCreator();
    }

    /**
     * The null comparison creator comes from the settings and is bound to this path's rule state;
     * the conditional creator is stored in its field as a side effect here.
     */
    private IConditionsCreator createCompositeIConditionsCreator() {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();

      _conditionalIConditionsCreator = new ConditionalConditionsCreator(_preconditionSettings);
      CompositeConditionsCreator compositeConditionsCreator = new CompositeConditionsCreator();
      compositeConditionsCreator.attach(_preconditionSettings.getNullComparisonConditionCreator(preconditionRuleState));
      compositeConditionsCreator.attach(new NotEqualZeroConditionCreator(_preconditionSettings));
      compositeConditionsCreator.attach(new ExceptionThrowConditionsCreator(_preconditionSettings));
      compositeConditionsCreator.attach(new InstanceofConditionsCreator(_preconditionSettings));
      compositeConditionsCreator.attach(_conditionalIConditionsCreator);
      return compositeConditionsCreator;
    }

    /**
     * A path holding only its first element has nothing else to save, so output is written right
     * away.
     */
    @Override
    public void simulationError() {
      super.simulationError();
      PreconditionRuleEnforcer.this._analysisErrors._bSimulatioErrors = true;
      if (getPath().getSize() == 1) {
        PreconditionRuleEnforcer.this.saveOutputs();
      }
    }

    @Override
    public void errorNullPointerDereference(Region reference) {
      super.errorNullPointerDereference(reference);
      runtimeExceptionFound("NULL_POINTER_DEREFERENCE");
    }

    /**
     * Java floating-point division by zero yields infinity or NaN and throws nothing, so only
     * other divisors count as a runtime exception.
     */
    @Override
    public void errorDivisionByZero(ISimpleExpression divisor) {
      super.errorDivisionByZero(divisor);

      if (divisor instanceof ITyped) {
        if (UModelGeneralType.isFloatingPointType(((ITyped) divisor).getType()))
          return;
      }
      runtimeExceptionFound("DIVISION_BY_ZERO");
    }

    @Override
    public void errorInvalidCast() {
      super.errorInvalidCast();
      runtimeExceptionFound("INVALID_CAST");
    }

    /**
     * The flag stops later analysis through shouldAnalyze and shouldProcessFurther; the last
     * element is analysed with the conditional creator only, and the status is set after that
     * analysis.
     */
    private void runtimeExceptionFound(String sPathStatus) {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
      preconditionRuleState.setFoundRuntimeException(true);
      analyzeElement(getPath().getLastPathElement(), _conditionalIConditionsCreator);
      preconditionRuleState.setPathStatus(sPathStatus);
    }

    /**
     * Element is skipped after a runtime exception or uninitialised static, when not coverable,
     * and when the path is only the leader; otherwise the strategy decides whether the path covers
     * it.
     */
    private boolean shouldAnalyze(IPathElement pathElement) {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();

      if (preconditionRuleState.isAnyStaticVariableNotInitialized() || preconditionRuleState.foundRuntimeException())
        return false; // Static variable is not initialized or runtime exception was found

      ICoverableLinesStrategy coverableLinesStrategy = _preconditionSettings.getCoverableLinesStrategy();

      if (!coverableLinesStrategy.isCFECoverable(pathElement.getCfgElement()))
        return false;
      FlowPath path = getPath();
      if (path.getSize() < 2)
        return false;
      return coverableLinesStrategy.isPathElementCovered(pathElement, path);
    }

    /**
     * Stops extending the path once a static guard shows uninitialised or a runtime exception was
     * found.
     */
    @Override
    public boolean shouldProcessFurther() {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
      return !preconditionRuleState.isAnyStaticVariableNotInitialized()
          && !preconditionRuleState.foundRuntimeException();
    }

    /**
     * A guard whose simulated value is the integer constant 1 counts as not initialised;
     * non-constant values never do.
     */
    private boolean isAnyStaticVariableNotInitialized() {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
      for (StaticVariableInitializationGuard staticVariable : preconditionRuleState.getListOfStaticGuardVariables()) {
        Value staticVariableValue = USimulationStateReading.getValue(getPath().getSimulationState(), staticVariable);
        if (staticVariableValue instanceof IntegerConstant) {
          if (((IntegerConstant) staticVariableValue).getValue().intValue() == 1) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Maps each array access with a symbolic index to the same access with the constant index
     * known from simulation; for example a[i] with i simulated as 3 maps to a[3].
     */
    private Map<ArrayElementAccess, ArrayElementAccess> collectUnknownToKnownArrayIndexesMap(IPathElement pathElement) {
      final Map<ArrayElementAccess, ArrayElementAccess> result = new HashMap<ArrayElementAccess, ArrayElementAccess>();

      LValueTraverser.DEFAULT_INSTANCE.traverse(pathElement,
          value -> fillUnknownToKnownArrayIndexesMap(value, result));
      return result;
    }

    private void fillUnknownToKnownArrayIndexesMap(ILValue value,
        Map<ArrayElementAccess, ArrayElementAccess> unknownToKnownArrayIndexesMap) {
      if (!(value instanceof ArrayElementAccess))
        return;

      ArrayElementAccess arrayElementAccess = (ArrayElementAccess) value;
      ITyped index = arrayElementAccess.getIndex();

      // A constant index already is known, so no mapping is added.
      if (index instanceof IntegerConstant)
        return;

      PathSimulationState simulationState = getPath().getSimulationState();
      Region indexRegion = USimulationStateReading.getRegion(simulationState, index);
      // A missing region gives a null value, and the access is then skipped.
      Value indexValue = indexRegion != null ? USimulationStateReading.getRegionValue(simulationState, indexRegion)
          : null;

      if (indexValue instanceof IntegerConstant) {
        ArrayElementAccess knownArrayElementAccess = ArrayElementAccess.get(arrayElementAccess.getArray(),
            (IntegerConstant) indexValue);
        unknownToKnownArrayIndexesMap.put(arrayElementAccess, knownArrayElementAccess);
      }
    }

    /**
     * True when any input of the entry point matches both the element's line and its file.
     */
    private boolean matchElement(IPathElement element) {
      int line = UPrecondition.getLine(element.getCfgElement().getSourceLocation());

      String sFilePath = UPrecondition.getFilePath(element.getCfgElement().getSourceLocation());

      for (PreconditionInput input : _inputsOfEntryPoint) {
        if (input.matchLine(line) && input.matchLineFile(sFilePath)) {
          return true;
        }
      }
      return false;
    }

    /**
     * State is updated before the analysis gate, so static guards, exception causes and array
     * indexes are tracked even for elements that are not analysed.
     */
    @Override
    public void postSimulation(IPathElement pathElement) {
      _POST_SIMULATION_METER.start();
      try {
        super.postSimulation(pathElement);
        removePrevPathElementLineIfIsNotCoverable();
        prepareForSimulation(pathElement);
        findExceptionCause(pathElement);
        if (!shouldAnalyze(pathElement))
          return;
        analyzeElement(pathElement, _compositeIConditionsCreator);
        SourceLocation loc = pathElement.getCfgElement().getSourceLocation();
        // Only elements simulated with exactly one call stack entry are counted as covered by this
        // enforcer.
        if (loc != null && getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() == 1) {
          _enforcerCoveredLines.add(loc.getStartLine());
        }
      } finally {
        _POST_SIMULATION_METER.stop();
      }
    }

    /**
     * Only a path that already has a recipe is affected; the previous element's line is removed
     * from it when the strategy says that element is not coverable after the current one.
     */
    private void removePrevPathElementLineIfIsNotCoverable() {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
      if (!preconditionRuleState.existRecipe())
        return;

      IFlowPathElementPointer previousElementPtr = getPath().getLastElementPointer().getPrevious();
      IPathElement prevElement = previousElementPtr != null ? previousElementPtr.getPathElement() : null;
      ICoverableLinesStrategy coverableLinesStrategy = _preconditionSettings.getCoverableLinesStrategy();

      if (prevElement != null && !coverableLinesStrategy.isPrevPathElementCoverable(getPath().getLastPathElement(),
          prevElement)) {
        preconditionRuleState.removeCoveredLine(prevElement);
      }
    }

    /**
     * The collector decides whether the recipe is actually added.
     */
    private void tryToSaveOutputPath(IPathElement pathElement) {
      if (matchElement(pathElement)) {
        PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
        Recipe outputPath = preconditionRuleState.getRecipe();
        _recipeCollector.tryToAddPath(outputPath);
      }
    }

    /**
     * Records thrown types and whether the current pointer is an exit from a non-entered method;
     * pathFinishedByExceptionThrown compares these with the type finally thrown.
     */
    private void findExceptionCause(IPathElement pathElement) {
      IModelGeneralType[] types = pathElement.getThrownTypes();
      if (types.length > 0) {
        boolean isCallToNonEnteredMethod = UFlowPathUtil
            .isMethodExitFromNonEnteredMethod(getPath().getLastElementPointer());
        PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
        preconditionRuleState.setLastExceptionCause(types, isCallToNonEnteredMethod);
      }
    }

    /**
     * Updates the path state from the current and previous elements before any analysis.
     */
    private void prepareForSimulation(IPathElement pathElement) {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
      IFlowPathElementPointer lastPathPtr = preconditionRuleState.getPath().getLastElementPointer();
      IPathElement prevElement = lastPathPtr.hasPrevious()
          ? lastPathPtr.getPrevious().getPathElement()
          : null;

      if (pathElement instanceof IIfStatement) {
        collectStaticGuardVariable((IIfStatement) pathElement);
      }
      if (pathElement instanceof MethodExit) {
        preconditionRuleState.exitFromMethodCall();
      }

      // A catch parameter holds the caught exception, which Java never passes as null, so it is
      // tracked as non-null just after its scope starts.
      if (prevElement instanceof IScopeStart) {
        IScopeStart scopeStart = (IScopeStart) prevElement;

        VariableVisibilityScope scope = scopeStart.getScope();
        IParameter parameter = scope instanceof CatchBlockParameterScope
            ? ((CatchBlockParameterScope) scope).getParameter()
            : null;

        if (parameter != null) {
          preconditionRuleState.trackNonNullValue((ILValue) parameter);
        }
      }

      // Recomputed on every element because guard values change as simulation advances;
      // shouldAnalyze reads the stored result.
      boolean isAnyStaticVariableNotInitialized = isAnyStaticVariableNotInitialized();

      preconditionRuleState.setIsAnyStaticVariableNotInitialized(isAnyStaticVariableNotInitialized);

      Map<ArrayElementAccess, ArrayElementAccess> unknownToKnownArrayIndexesMap = collectUnknownToKnownArrayIndexesMap(
          pathElement);
      for (Map.Entry<ArrayElementAccess, ArrayElementAccess> entry : unknownToKnownArrayIndexesMap.entrySet()) {
        preconditionRuleState.saveKnownArrayIndexes(entry.getKey(), entry.getValue());
      }
    }

    /**
     * The previous element was passed before the recipe existed, so when it matches an input the
     * new recipe is offered to the collector at once.
     */
    private void createAndInitOutputPath() {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
      preconditionRuleState.createAndInitRecipe();
      if (matchPrevLastElement()) {
        Recipe outputPath = preconditionRuleState.getRecipe();
        _recipeCollector.tryToAddPath(outputPath);
      }
    }

    private boolean matchPrevLastElement() {
      IFlowPathElementPointer prevPathPtr = getPath().getLastElementPointer();
      prevPathPtr = prevPathPtr.getPrevious();
      if (prevPathPtr == null)
        return false;
      return matchElement(prevPathPtr.getPathElement());
    }

    /**
     * Creates the recipe lazily on the first analysed element. When conditions are found the
     * recipe is deep-cloned and results go on the clone, so a recipe object already given to the
     * collector is not altered.
     */
    private void analyzeElement(IPathElement pathElement, IConditionsCreator conditionsCreator) {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
      if (!preconditionRuleState.existRecipe()) {
        createAndInitOutputPath();
      }

      try {
        IRecipeResults recipeResult = createConditionsIfNeeded(conditionsCreator);

        if (!recipeResult.isEmpty()) {
          Recipe clone = UDeepCloning.getClone(new IdentityHashMap(), preconditionRuleState.getRecipe());
          preconditionRuleState.setRecipe(clone);
          clone.setRecipeResults(recipeResult);
        }
      } catch (PreconditionException | CloneNotSupportedException e) {
        Logger.INSTANCE.warn(e.getMessage());
      }
      preconditionRuleState.addCoveredLine(pathElement);
      tryToSaveOutputPath(pathElement);

    }

    /**
     * The creator decides from the last element pointer and the state's data pack; when it
     * declines, the shared empty result is returned.
     */
    private IRecipeResults createConditionsIfNeeded(IConditionsCreator creator) throws PreconditionException {
      FlowPath fpath = getPath();

      PreconditionRuleState state = (PreconditionRuleState) fpath.getState();
      ConditionCreatorDataPack creatorDataPack = new ConditionCreatorDataPack(state);

      if (creator.shouldCreateConditions(fpath.getLastElementPointer(), creatorDataPack)) {
        return new ConditionResolver(creator, creatorDataPack, _preconditionSettings).createConditions(fpath);
      }

      return RecipeResults.EMPTY;
    }

    /**
     * A static initialisation guard used as an if condition is recorded so
     * isAnyStaticVariableNotInitialized can read its value later.
     */
    private void collectStaticGuardVariable(IIfStatement ifStatement) {
      PreconditionRuleState preconditionRuleState = (PreconditionRuleState) getState();
      ISimpleExpression controlValue = ifStatement.getControlValue();
      if (controlValue instanceof StaticVariableInitializationGuard) {
        preconditionRuleState.addStaticGuardVariable((StaticVariableInitializationGuard) controlValue);

      }
    }

  }

}
