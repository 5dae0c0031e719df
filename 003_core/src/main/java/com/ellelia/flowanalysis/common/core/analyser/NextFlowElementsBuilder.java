/*
 * Computes the successors of the current element on a forward flow path, each as a
 * PathBuildingContext that pairs the next element with a call stack and an exception-handling
 * context. compute sends the element to one handler by kind: method exits, throws, method
 * entering, if and switch statements (pruned by values known in the simulation state), jumps and
 * returns. Any other element goes through the finally-terminal check, then the method-terminal
 * check, then plain successors. Abrupt exits go through computeFinallyFollowers, which walks
 * outward through the containing try, catch and finally blocks and lets the context decide where
 * control lands. ForwardResultAdder writes every successor into one result set, tagged with the
 * context it was built with.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.utils.UExceptionBlock;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.ForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.JumpForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.NextElement;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.NormalForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.ReturnForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.ThrowForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.UnknownForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.ITransferProvider;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.State;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.core.util.ExceptionsUtil;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class NextFlowElementsBuilder extends FollowingElementsBuilder {

  /**
   * Forward context of the path, read once at construction; getElement and getCallStack both
   * answer from it, so a builder always describes one fixed position.
   */
  private final PathBuildingContext _context;

  /**
   * Shared by all builders, so timings from every path add up under one meter.
   */
  private final static PerformanceMeter _PERFORMANCE_METER =
    UProfiler.getMeter("Computing next flow elements"); //$NON-NLS-1$

  public NextFlowElementsBuilder(PathBuildingEnvironment pathBuildingEnvironment, FlowPath path) {
    super(pathBuildingEnvironment, path);
    _context = path.getForwardContext();
  }

  @Override
  protected Collection<PathBuildingContext> compute() {
    IPathElement element = getElement();
    ForwardEHContext ehContext = _context.getEHContext();

    // Insertion order is kept and an equal context added twice is stored once, so handlers may add
    // the same follower more than once.
    Set<PathBuildingContext> result = new LinkedHashSet<PathBuildingContext>();

    // Each handler returns false unless the element has its own type, so at most one of them adds
    // followers; the chain stops at the first that returns true.
    if (   followMethodExit(result, element, ehContext) //
        || followThrowStatement(result, element, ehContext) //
        || followMethodEntering(result, element, ehContext) //
        || followIfStatement(result, element, ehContext) //
        || followSwitchStatement(result, element, ehContext) //
        || followJumpInFlow(result, element, ehContext) //
        || followReturn(result, element, ehContext)) {
      // all handled
    }
    else {
      // Elements no handler claimed are treated as control flow elements and may still be
      // terminals of a finally block or of the method.
      followPossibleTerminal(result, (IControlFlowElement)element, ehContext);
    }

    return result;
  }

  @Override
  protected CallStack getCallStack() {
    return _context.getCallStack();
  }

  @Override
  protected IPathElement getElement() {
    return _context.getElement();
  }

  @Override
  protected PerformanceMeter getPerformanceMeter() {
    return _PERFORMANCE_METER;
  }

  private boolean followIfStatement(Collection<PathBuildingContext> result, IPathElement element, ForwardEHContext context) {
    if (!(element instanceof IIfStatement)) {
      return false;
    }

    IIfStatement ifStatement = (IIfStatement)element;
    FlowPath path = getPath();
    AbstractSimulationState simulationState = path.getSimulationState();
    // The guide returns null when the condition has no known value in the current simulation
    // state; both branches are then followed as ordinary successors.
    Boolean controlValue = getPathBuildingGuide().getBooleanValue(simulationState, ifStatement.getControlValue());
    if (controlValue == null) {
      followNormalElement(result, ifStatement, context);
    }
    else {
      // A known value prunes the other branch, e.g. true keeps only the then element and drops the
      // else path for this flow path.
      IControlFlowElement nextElement =
        controlValue.booleanValue() ? ifStatement.getThenFlowElement() : ifStatement.getElseFlowElement();
      new ForwardResultAdder(result, context).addMethodEtc(nextElement);
    }
    return true;
  }

  private boolean followSwitchStatement(Collection<PathBuildingContext> result, IPathElement element, ForwardEHContext context) {
    if (!(element instanceof ISwitchStatement)) {
      return false;
    }

    ISwitchStatement switchStatement = (ISwitchStatement)element;
    AbstractSimulationState simulationState = getPath().getSimulationState();
    // As for if statements, a null constant means the selector is unknown and every successor of
    // the switch is followed.
    Constant controlValue = getPathBuildingGuide().getConstantValue(simulationState, switchStatement.getControlValue());
    if (controlValue == null) {
      followNormalElement(result, switchStatement, context);
    }
    else {
      // A constant matching no case yields null here, so the default element is taken instead; a
      // matching case gives that case's element only.
      SwitchCase switchCase = switchStatement.getCase(controlValue);
      final IControlFlowElement nextFlowElement;
      if (switchCase != null) {
        nextFlowElement = switchCase.getFlowElement();
      }
      else {
        nextFlowElement = switchStatement.getDefaultFlowElement();
      }
      new ForwardResultAdder(result, context).addMethodEtc(nextFlowElement);
    }
    return true;
  }

  private boolean followJumpInFlow(Collection<PathBuildingContext> result, IPathElement element, ForwardEHContext context) {
    if (!(element instanceof IJumpInFlow)) {
      return false;
    }
    IJumpInFlow jumpInFlow = (IJumpInFlow)element;
    // The jump is both the element the walk starts from and the jump whose bounding block is used.
    followJumpInFlow(result, jumpInFlow, jumpInFlow, context);
    return true;
  }

  /**
   * Element and jump are separate because constructFinallyContexts replays a jump found earlier
   * while starting the walk from a finally terminal.
   */
  private void followJumpInFlow(Collection<PathBuildingContext> result, IControlFlowElement element, IJumpInFlow jumpElement, ForwardEHContext context) {
    IExceptionBlock boundingBlock = FollowingElementsBuilder.getBoundingBlockForJumpFlow(jumpElement);
    // Wraps the incoming context so that, while blocks are passed on the way out, the bounding
    // block tells where the jump stops.
    context = new JumpForwardEHContext(context, jumpElement, boundingBlock);
    // The walk starts at the element's own containing block, so a finally between the jump and its
    // target is entered first.
    computeFinallyFollowers(result, element, context, element.getContainingBlock());
  }

  /**
   * For normal elements getting followers would be enough. However, if an terminal element is processed, the handling is
   * slightly different:
   * <ul>
   * <li>if there is following finally, handle it.
   * <li>otherwise call {@code followPossibleMethodTerminal(...)}.
   * </ul>
   */
  private void followPossibleTerminal(Collection<PathBuildingContext> result, IControlFlowElement element, ForwardEHContext context) {
    // A terminal of a finally block must resume wherever the finally was entered from, so it is
    // checked before method terminals and plain successors.
    if (followFinallyTerminal(result, element, context)) {
      // handled
    }
    else {
      followPossibleMethodTerminal(result, element, context);
    }
  }

  private void followPossibleMethodTerminal(Collection<PathBuildingContext> result, IControlFlowElement element, ForwardEHContext context) {
    if (followMethodTerminal(result, element, context)) {
      // handled
    }
    else {
      followNormalElement(result, element, context);
    }
  }

  private void followNormalElement(Collection<PathBuildingContext> result, IControlFlowElement element, ForwardEHContext context) {
    // The single-successor check lets one flagged virtual constructor call be folded into the
    // current step.
    IControlFlowElement[] possibleNextElements = element.getPossibleNextFlowElements();
    if (possibleNextElements.length == 1) {
      IControlFlowElement nextElement = possibleNextElements[0];
      // When the call stack says the virtual init constructor should run here, element is replaced
      // by that successor, so the loop below iterates the successor's own successors and the
      // flagged element is never added as a follower.
      if (UCfeFlags.testFlag(nextElement, UCfeFlags.VIRTUAL_INIT_CONSTRUCTOR_CALL)
          && shouldRunVirtualConstructorAtThisPoint(_context.getCallStack())) {
        // this statement should be run immediately
        element = nextElement;
      }
    }
    for (IControlFlowElement possibleNextElement : element.getPossibleNextFlowElements()) {
      // Each successor gets its own context, so a finally entered for one successor does not carry
      // over to the later ones.
      ForwardEHContext nextContext = NormalForwardEHContext.possiblyEnterFinallyNormally(possibleNextElement, context);
      new ForwardResultAdder(result, nextContext).addMethodEtc(possibleNextElement);
    }
  }

  private boolean followMethodExit(Collection<PathBuildingContext> result, IPathElement element, ForwardEHContext context) {
    if (!(element instanceof MethodExit)) {
      return false;
    }

    // The call that led into the method, used as the position in the caller where the flow
    // resumes.
    IMethodCall methodCall = ((MethodExit)element).getMethodCall();
    // Pops back to the caller's context; everything after this point is computed in the caller.
    ForwardEHContext contextInCaller = context.exitMethod();
    // A pending thrown type means the callee ended by an exception, so it keeps propagating
    // outward from the call site; otherwise the call site is followed like an ordinary element
    // that may itself be a terminal.
    if (context.getCurrentThrownType() != null) {
      computeFinallyFollowers(result, methodCall, contextInCaller);
    }
    else {
      followPossibleTerminal(result, methodCall, contextInCaller);
    }
    return true;
  }

  /**
   * If {@code element} is one of the {@linkplain IFinallyBlock#getTerminals() terminals} of a
   * {@linkplain IFinallyBlock finally block} then finds this block, computes the followers of the
   * finally block with {@code context} and puts them into {@code result}.
   */
  private boolean followFinallyTerminal(Collection<PathBuildingContext> result, IControlFlowElement element, ForwardEHContext context) {
    // Null when the element is not a terminal of any finally block.
    IFinallyBlock finallyBlockForTerminal = UExceptionBlock.getFinallyBlockForTerminal(element);
    if (finallyBlockForTerminal == null) {
      return false;
    }
    computeFinallyFollowers(result, element, context, finallyBlockForTerminal);
    return true;
  }

  /**
   * Rebuilds every way the finally may have been entered when the context no longer knows it:
   * jumps that pass through the finally, normal and return exits of the try, exits of each catch,
   * and exceptions leaving the try or its catches. Each path starts from an unknown context.
   */
  private void constructFinallyContexts(Collection<PathBuildingContext> result, IControlFlowElement element, IFinallyBlock finallyBlock) {
    ITryBlock tryBlock = finallyBlock.getTryBlock();
    // Each jump recorded for this finally is replayed as if it had just left the terminal element.
    for (JumpDescriptor jumpDescriptor : findJumpDescriptors(element, finallyBlock)) {
      followJumpInFlow(result, element, jumpDescriptor.getJump(), UnknownForwardEHContext.INSTANCE);
    }

    // One processor serves the try and all catches, so its flags allow at most one return follower
    // and one normal follower for this finally.
    final FinallyExitProcessor finallyExitProcessor = new FinallyExitProcessor(result, element, finallyBlock);
    finallyExitProcessor.handleTerminals(tryBlock.getTerminals());
    // Collects the types thrown out of catch blocks; a set, so a type thrown from several catches
    // is handled once.
    final Collection<IModelGeneralType> typesThrownOutOfCatch = new LinkedHashSet<IModelGeneralType>();
    final IExceptionsFinder exceptionsFinder = getExceptionsFinder();
    // The listener is called for each caught type, so the terminals of that catch are followed and
    // whatever the catch itself throws is gathered.
    Collection<IModelGeneralType> thrownTypes =
      ExceptionsUtil.getUncaughtTypes(exceptionsFinder, tryBlock, new ExceptionsUtil.ICaughtTypeListener() {
        public void typeCaught(IModelGeneralType caughtType, ICatchBlock catchBlock) {
          finallyExitProcessor.handleTerminals(catchBlock.getTerminals());
          typesThrownOutOfCatch.addAll(Arrays.asList(exceptionsFinder.getThrownTypes(catchBlock)));
        }
      });
    // Uncaught types from the try and types thrown out of catches are merged, and each one is then
    // propagated as its own exception path.
    thrownTypes.addAll(typesThrownOutOfCatch);
    for (IModelGeneralType expType : thrownTypes) {
      finallyExitProcessor.handleExceptionThrownOut(expType);
    }
  }

  private boolean followThrowStatement(Collection<PathBuildingContext> result, IPathElement element, ForwardEHContext context) {
    if (!(element instanceof IThrowStatement)) {
      return false;
    }

    IThrowStatement throwStatement = (IThrowStatement)element;
    // The static type of the thrown value picks the handlers that can catch it during the walk.
    IModelGeneralType thrownType = throwStatement.getThrownValue().getType();
    // The walk starts from the throw statement's containing block, so enclosing catches and
    // finally blocks are tried before the method is left.
    computeFinallyFollowers(result, throwStatement, new ThrowForwardEHContext(context, thrownType));
    return true;
  }

  private boolean followReturn(Collection<PathBuildingContext> result, IPathElement element, ForwardEHContext context) {
    if (!(element instanceof IReturnStatement)) {
      return false;
    }

    // The return context wraps the context preceding the current one, not the current one itself.
    ReturnForwardEHContext returnContext = new ReturnForwardEHContext(context.getPreviousContext());
    IReturnStatement returnStatement = (IReturnStatement)element;
    // Any finally blocks around the return are entered before the method exits.
    computeFinallyFollowers(result, returnStatement, returnContext);
    return true;
  }

  /**
   * Adds the {@linkplain IExceptionBlock#getLeader() leader of} {@code block} to
   * {@code result} with the given {@code context}.
   */
  private void addBlockLeader(Collection<PathBuildingContext> result, IExceptionBlock block, ForwardEHContext context) {
    new ForwardResultAdder(result, context).addMethodEtc(block.getLeader());
  }

  /**
   * Puts to {@code result} (with the given {@code context}) the followers of {@code element}, which is a
   * method terminal, as if {@code ForwardResultAdder.exitMethod(IControlFlowElement)}
   * was called.
   *
   * @return whether {@code element} is a method terminal
   */
  private boolean followMethodTerminal(Collection<PathBuildingContext> result, IControlFlowElement element, ForwardEHContext context) {
    // Elements that do not end the method are left to plain successor handling by the caller of
    // this method.
    if (!UControlFlowElement.isMethodTerminal(element)) {
      return false;
    }
    // Exiting through the adder pops to the caller, as for any method end.
    new ForwardResultAdder(result, context).exitMethod(element);
    return true;
  }

  private boolean followMethodEntering(Collection<PathBuildingContext> result, IPathElement element, ForwardEHContext context) {
    if (!(element instanceof MethodEntering)) {
      return false;
    }
    MethodEntering methodEntering = (MethodEntering)element;
    IMethodCall methodCall = methodEntering.getMethodCall();
    // Retrieve called method
    IModelMethod method = methodEntering.getTargetMethod();
    if (method == null) {
      // With no target only the exit of the call is added, in a normal context, and nothing is
      // entered or thrown.
      new ForwardResultAdder(result, new NormalForwardEHContext(context)).addMethodExit(methodCall, method, null);
      return true;
    }

    // Non-null when the target method finishes the path, e.g. a terminating call the rule tracks.
    FinishedPathIndicator terminatorIndicator = getFinishedPathTerminatorIndicator(methodEntering);
    boolean shouldVisitFunction = shouldAnalyzeFunction(methodEntering);
    // A terminator that must not be entered finishes the path at once with no followers.
    if (terminatorIndicator != null && shouldNotEnterTerminator(methodEntering.getTargetMethod())) {
      setFinishedPathIndicator(terminatorIndicator);
      return true;
    }

    NormalForwardEHContext contextInCalledMethod = new NormalForwardEHContext(context);
    // Exception types the call may throw; each can become its own exit path further down.
    IModelGeneralType[] aThrownTypes = getThrownTypes(methodCall, method);

    FlowPath path = getPath();
    // Such a method is entered even when the guide finds it uninteresting, so its throws are
    // followed inside the body.
    boolean bIsThrowingMethodWithBody = aThrownTypes.length > 0 && !UModelMethod.isBodyless(method);
    // Check if called method always throws exception
    boolean bAlwaysThrowsMethod = getExceptionsFinder().isAlwaysThrows(method);
    boolean bShouldEnterToMethod = getMethodAnalysisGuide().enterToMethods(path, methodEntering);

    // When the exceptions finder cannot tell, the method's graph is inspected directly.
    if (!bAlwaysThrowsMethod) {
      // Check if called method always throws exception
      IMethodCfg methodCfg = null;
      try {
        methodCfg = MultipleGraphsInfoRetriever.retrieve(methodEntering.getTargetMethod(),
                                                         getMethodInfoProvider(),
                                                         path);
      }
      catch (MultipleGraphsException e) {
        // ignore
      }
      if (methodCfg != null) {
        bAlwaysThrowsMethod = isAlwaysThrowingMethod(methodCfg);
      }
    }

    int penalty = getMethodAnalysisGuide().getPenalty(path, methodEntering);

    IControlFlowElement methodLeader = null;
    // A forced visit or an entered terminator clears the penalty before the guide decides whether
    // the method may be of interest.
    if (shouldVisitFunction || shouldEnterPossibleTerminator(method, penalty)) {
      penalty = 0;
    }
    boolean bMethodCanBeInteresting = UMethodAnalysisGuide.shouldEnterMethod(penalty, path);
    // A throwing method with a body clears the penalty only after that decision, so it is entered
    // anyway without changing whether it counts as interesting.
    if (bIsThrowingMethodWithBody) {
      penalty = 0;
    }
    if (bMethodCanBeInteresting || bIsThrowingMethodWithBody) {
      IMethodCfg cfg;
      try {
        cfg = MultipleGraphsInfoRetriever.retrieve(method, getMethodInfoProvider(), path);
      }
      catch (MultipleGraphsException e) {
        // TODO A new path starting with method entering and followed one of possible leaders should be computed
        // TODO additionally together with a result MethodCallPathElement. In this NormalForwardEHContext.bExitCurrentMethod=true.
        if(bShouldEnterToMethod && FAGlobalProperties.INSTANCE.isEnteringIntoMultipleCfgsEnabled()){
          // add all possible cfgs
          IMethodCfg[] cfgs = getMethodInfoProvider().getMethodInfo(method).getCfgs();
          // Sorting first makes the order of the added leaders, and so of the result set, the same
          // on every run.
          MultipleGraphsInfoRetriever.sortCfgs(cfgs);
          for (IMethodCfg oneOf : cfgs) {
            new ForwardResultAdder(result, contextInCalledMethod).addMethodEtc(oneOf.getLeader());
          }
        }
        // The result was empty when this handler began, so empty here means no leader was added;
        // the plain exit then keeps the path alive.
        if(result.isEmpty()) {
          new ForwardResultAdder(result, contextInCalledMethod).addMethodExit(methodCall, method, null);  
        }
      
        // Returns early, so the thrown-type exits and the terminator handling below are not
        // applied.
        return true;
      }

      if (cfg != null) {
        methodLeader = cfg.getLeader();
      }
    }

    /*
     * Add exit from the function in 2 cases:
     * 1. Function shouldn't be processed according to method analysis guide
     * 2. Function should be processed but cfg is missing OR it is not interesting. Needed for generic methods cfg.
     */
    if (   (   (!bMethodCanBeInteresting || methodLeader == null)
            && !bAlwaysThrowsMethod
            || getMethodAnalysisGuide().allowPathWithoutMethodEntering(path, methodEntering)
            || !bShouldEnterToMethod)
        && !shouldVisitFunction || shouldVisitFunction && methodLeader == null) {
      // A terminator gets no plain exit here; its path either enters the body or is finished
      // below.
      if (terminatorIndicator != null) {
        // empty
      }
      else {
        new ForwardResultAdder(result, contextInCalledMethod).addMethodExit(methodCall, method, null);
      }
    }

    if (methodLeader != null) {
      // Enter method
      if (penalty != 0) {
        // The penalty moves from the path to the current call frame, e.g. state penalty 10 with
        // call penalty 3 leaves 7 on the state and 3 on the frame.
        getCallStack().peekElement().setPenalty(penalty);
        path.getState().setPenalty(path.getState().getPenalty() - penalty);
      }
      // The leader is added only for a forced visit or when the guide allows entering; the penalty
      // above is moved either way.
      if (shouldVisitFunction || bShouldEnterToMethod) {
        new ForwardResultAdder(result, contextInCalledMethod).addMethodEtc(methodLeader);
      }
    }

    // When the body is not followed and the call is not a terminator, or entering is not allowed,
    // each declared exception becomes its own exit path.
    boolean bShouldBuildPathWithThrowExceptionContext =
        (methodLeader == null && terminatorIndicator == null) || !bShouldEnterToMethod;
    if (bShouldBuildPathWithThrowExceptionContext) {
      // If the method is not analyzed add throw exception to contextInCalledMethod context
      for (IModelGeneralType type : aThrownTypes) {
        ThrowForwardEHContext throwContext = new ThrowForwardEHContext(contextInCalledMethod, type);
        // The throw context makes createMethodExit record that type, e.g. two thrown types give
        // two exits next to any plain exit.
        new ForwardResultAdder(result, throwContext).addMethodExit(methodCall, method, null);
      }
    }

    // A terminator that produced no follower finishes the path so it is not left dangling.
    if (result.isEmpty() && terminatorIndicator != null) {
      // Didn't find the terminator in the function and this is a terminator execution so
      // check path state is finished
      setFinishedPathIndicator(terminatorIndicator);
    }

    return true;
  }

  private boolean shouldNotEnterTerminator(IModelMethod targetMethod) {
    // Artificial methods are never entered as terminators.
    if (UFlags.isArtificial(targetMethod.getFlags())) {
      return true;
    }

    State state = getPath().getState();
    if (state instanceof SimulationBasedRuleEnforcer.RuleState) {
      SimulationBasedRuleEnforcer.RuleState ruleState = (SimulationBasedRuleEnforcer.RuleState)state;
      // Composite rules always enter the terminator.
      if (ruleState.getEnforcer().getDescriptor() instanceof CompositeRule) {
        return false;
      }

      // A listener with an empty transfer provider, made only to ask whether the rule wants the
      // method body processed.
      RuleListener dummyListener = new RuleListener(ruleState) {

        @Override
        public ITransferProvider getTransferProvider() {
          return _EMPTY_TRANSFER_PROVIDER;
        }

        @Override
        public PresentationInformation getPresentation() {
          return new PresentationInformation("N", getState().getTrackedSetsArrayList()); //$NON-NLS-1$
        }

      };

      // Only an explicit true enters the body; null or false keep the terminator closed.
      Boolean bRet = dummyListener.shouldProcessMethodBody();
      if (bRet != null && bRet.booleanValue()) {
        return false;
      }
      return true;
    }
    // States that are not rule states always enter the terminator.
    return false;
  }

  private void computeFinallyFollowers(Collection<PathBuildingContext> result, IControlFlowElement currentElement, ForwardEHContext ehContext) {
    computeFinallyFollowers(result, currentElement, ehContext, currentElement.getContainingBlock());
  }

  /**
   * Walks out through the enclosing exception blocks of {@code currentElement}, starting at {@code currentBlock},
   * and puts the resulting followers into {@code result}.
   */
  private void computeFinallyFollowers(Collection<PathBuildingContext> result, IControlFlowElement currentElement, ForwardEHContext ehContext, IExceptionBlock currentBlock) {
    while (true) {
      // The context may stop the walk at this block: a returned element is the next follower,
      // while a returned null element ends the walk and leads to the final exit decision below.
      NextElement nextElement = ehContext.passEHBlock(currentBlock, currentElement);
      if (nextElement != null) {
        if (nextElement._element != null) {
          new ForwardResultAdder(result, nextElement._context).addMethodEtc(nextElement._element);
          return;
        }
        break;
      }
      // A null block means the outermost block has been left.
      if (currentBlock == null) {
        break;
      }

      if (currentBlock instanceof ITryBlock || currentBlock instanceof ICatchBlock) {
        ITryBlock tryBlock;
        if (currentBlock instanceof ITryBlock) {
          tryBlock = (ITryBlock)currentBlock;
          // Leaving a try lets the context name a direct target, which ends the walk.
          nextElement = ehContext.exitTryBlock(tryBlock);
          if (nextElement != null) {
            new ForwardResultAdder(result, nextElement._context).addMethodEtc(nextElement._element);
            return;
          }
        }
        else {
          // A catch leads to the finally of the try it belongs to.
          tryBlock = ((ICatchBlock)currentBlock).getTryBlock();
        }
        // leaving try or catch enters the finally block, if any
        IFinallyBlock finallyBlock = tryBlock.getFinallyBlock();
        if (finallyBlock != null) {
          // The finally leader is added with a context that records how the finally was entered,
          // so its terminals can later resume the right way.
          addBlockLeader(result, finallyBlock, ehContext.enterFinally(finallyBlock));
          return;
        }
      }
      else {
        IFinallyBlock finallyBlock = (IFinallyBlock)currentBlock;
        Boolean isBreakingFlow = ehContext.isBreakingFlow();
        // Null means the context does not know why the finally was entered, so every possible exit
        // is rebuilt, unless the element is a terminal of an outer finally.
        if (isBreakingFlow == null) {
          if (isNotFinallyTerminal(currentElement, currentBlock.getContainingBlock())) {
            constructFinallyContexts(result, currentElement, finallyBlock);
            return;
          }
        }
        else if (!isBreakingFlow.booleanValue()
            && isNotFinallyTerminal(currentElement, currentBlock.getContainingBlock())) {
          followPossibleMethodTerminal(result, currentElement, ehContext.exitFinally(finallyBlock));
          return;
        }
        // A breaking flow, or a terminal of an outer finally, leaves this finally and keeps
        // walking outward.
        ehContext = ehContext.exitFinally(finallyBlock);
      }
      // Moves one level out; the loop ends through a return, a null block or a stop from the
      // context.
      currentBlock = currentBlock.getContainingBlock();
    }

    Boolean isBreakingFlow = ehContext.isBreakingFlow();
    // A breaking flow that passed every block leaves the method; otherwise the element is followed
    // as a possible method terminal.
    if (isBreakingFlow != null && isBreakingFlow.booleanValue()) {
      new ForwardResultAdder(result, ehContext).exitMethod(currentElement);
    }
    else {
      followPossibleMethodTerminal(result, currentElement, ehContext);
    }
  }

  /**
   * @return whether {@code element} is not a terminal of the nearest finally block enclosing {@code startingBlock}
   *         (true when there is no such block)
   */
  private static boolean isNotFinallyTerminal(IControlFlowElement element, IExceptionBlock startingBlock) {
    // The starting block itself is tested first, then each containing block until a finally block
    // or null is reached.
    while (!(startingBlock instanceof IFinallyBlock)) {
      if (startingBlock == null) {
        return true;
      }
      startingBlock = startingBlock.getContainingBlock();
    }
    // Compares with the finally's terminal list, which holds the elements that end that block.
    return !UArrays.contains(startingBlock.getTerminals(), element);
  }

  /**
   * Turns the terminals of a try or catch into followers of a finally terminal, replaying each
   * kind of exit once.
   */
  private class FinallyExitProcessor {

    // has been found an exit from finally by a return
    private boolean _bReturnFound = false;
    // has been found a normal method terminal
    private boolean _bNormalFound = false;

    private final Collection<PathBuildingContext> _result;
    private final IControlFlowElement _element;
    private final IFinallyBlock _finallyBlock;

    public FinallyExitProcessor(Collection<PathBuildingContext> result, IControlFlowElement element, IFinallyBlock finallyBlock) {
      _result = result;
      _element = element;
      _finallyBlock = finallyBlock;
    }

    /**
     * Throw terminals are skipped since their types reach handleExceptionThrownOut through the
     * uncaught and catch types.
     */
    private void handleTerminals(IControlFlowElement[] aTerminals) {
      for (IControlFlowElement terminal : aTerminals) {
        if (terminal instanceof IThrowStatement) {
          continue;
        }
        if (terminal instanceof IReturnStatement) {
          if (_bReturnFound) {
            continue;
          }
          // A return is replayed from an unknown context, starting at the finally block itself so
          // that outer finally blocks are still entered.
          ReturnForwardEHContext returnContext = new ReturnForwardEHContext(UnknownForwardEHContext.INSTANCE);
          computeFinallyFollowers(_result, _element, returnContext, _finallyBlock);
          _bReturnFound = true;
          continue;
        }
        // Only terminals that are neither throws nor returns reach this check. So the first such
        // terminal adds the normal follower once.
        if (!_bNormalFound) {
          followPossibleMethodTerminal(_result, _element, UnknownForwardEHContext.INSTANCE);
          _bNormalFound = true;
        }
      }
    }

    private void handleExceptionThrownOut(IModelGeneralType thrownType) {
      // Each exception leaving the try or a catch is propagated from the terminal's containing
      // block with its own throw context.
      ThrowForwardEHContext throwContext = new ThrowForwardEHContext(UnknownForwardEHContext.INSTANCE, thrownType);
      computeFinallyFollowers(_result, _element, throwContext, _element.getContainingBlock());
    }
  }

  /**
   * Adds followers to the shared result, tagging each one with the context this adder was created
   * with.
   */
  class ForwardResultAdder extends ResultAdder {

    private final ForwardEHContext _ehContext;

    ForwardResultAdder(Collection<PathBuildingContext> result, ForwardEHContext context) {
      super(result);
      _ehContext = context;
    }

    @Override
    protected PathBuildingContext addElement(IPathElement element, CallStack callstack) {
      // The call stack comes from the base adder; the context is this adder's.
      PathBuildingContext context = new PathBuildingContext(element, callstack, _ehContext);
      _result.add(context);
      return context;
    }

    @Override
    protected void addMethodEntering(IMethodCall methodCall, IModelMethod targetMethod, Collection<IModelType> deniedTypes) {
      MethodEntering methodEntering = new MethodEntering(methodCall, targetMethod);
      addMethodEntering(methodEntering, deniedTypes);
    }

    @Override
    protected MethodCallPathElement createMethodExit(IMethodCall methodCall, IModelMethod targetMethod) {
      // A pending thrown type is recorded on the exit so followMethodExit in the caller keeps
      // propagating it; none gives an empty array.
      IModelGeneralType thrownType = _ehContext.getCurrentThrownType();
      return new MethodExit(methodCall, targetMethod, thrownType != null ? new IModelGeneralType[] { thrownType }
                                                                        : IModelGeneralType.EMPTY);
    }
  }

}
