/*
 * Computes one step of a backward path search through method control-flow graphs. The step
 * produces the set of predecessor states, each a BackwardPathBuildingContext that pairs a path
 * element, a call stack and an exception-handling context. compute tries four special cases in a
 * fixed order: standing on a method exit, on a method's first element, on a finally block's first
 * element, or on a catch block's first element. If none applies, it falls back to the element's
 * plain CFG predecessors. Exception-handling contexts form a chain ending at
 * FlowPathContext.INSTANCE, and the finally and throw contexts pushed while walking backward
 * record where to resume once a finally block or exception has been traced to its source. Every
 * candidate is finally added through BackwardResultAdder, which stamps it with the context in
 * force.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.utils.UExceptionBlock;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.backward.BackwardPathBuildingContext;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.util.ExceptionsUtil;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.collections.LinkedMultiMap4;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Inherits call-stack handling, penalty rules, jump descriptors and the ResultAdder base from
 * FollowingElementsBuilder; here the walk runs backward, so a call is entered at its MethodExit
 * and left at the callee's leader.
 */
public class PreviousFlowElementsBuilder extends FollowingElementsBuilder {
	
	/////////////////////////////////////////////////////////////////////////
	// PUBLIC
	
	public PreviousFlowElementsBuilder(PathBuildingEnvironment pathBuildingEnvironment, FlowPath path) {
		// The path's backward context supplies the current element, call stack and
		// exception-handling context used by every step below, so one builder serves one step of
		// that path.
		super(pathBuildingEnvironment, path);
		_context = path.getBackwardContext();
	}
	
	/////////////////////////////////////////////////////////////////////////
	// PROTECTED

	@Override
	protected Collection<PathBuildingContext> compute() {
		Collection<PathBuildingContext> result = new LinkedHashSet<PathBuildingContext>();
		// The || chain short-circuits: the first handler that recognises the current element owns
		// the step, so at most one special case runs, and a MethodExit, for instance, never
		// reaches the leader checks.
		if (!(processMethodExit(result) || processMethodLeader(result) || processFinallyBlockLeader(result) || processCatchBlockLeader(result))) {
			processStandardElement(getCfgElement(), _context.getEHContext(), result);
		}
		// Handlers that cannot continue set a finished-path indicator and add nothing to this set.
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
		// One meter is shared by all instances, so the timings of every backward step accumulate
		// together.
		return _PERFORMANCE_METER;
	}

	/**
	 * Returns the penalty for stepping into the callee: 0 forces entry when a traced throw leads
	 * into an analysable callee or the callee always throws; Integer.MAX_VALUE when there is no
	 * graph or leader to enter; otherwise the method analysis guide's penalty for this path.
	 */
	private int shouldEnterMethod(MethodExit methodExit, IMethodCfg cfg) {
		if (cfg != null && cfg.getLeader() != null) {
			return (isThrowingMethod(methodExit) || isAlwaysThrowingMethod(cfg)) ? 0 : getMethodAnalysisGuide().getPenalty(getPath(), methodExit);
		} else {
			return Integer.MAX_VALUE;
		}
	}

	private boolean isThrowingMethod(MethodExit methodExit) {
		// Only a throw context makes entry mandatory, and only when a graph is available for the
		// target, since the traced exception was raised inside the callee.
		if(!(_context.getEHContext() instanceof ThrowFinallyContext)) {
			return false;
		}
		IModelMethod method = methodExit.getTargetMethod();
		return method != null && Configuration.isCfgAvailable(method);
	}

	/**
	 * Collects the predecessors of element under the given context. A lone predecessor flagged as
	 * a virtual init-constructor call is skipped by recursion, so its own predecessors are used
	 * and the call never becomes a path step; with several predecessors nothing is skipped.
	 */
	private void processStandardElement(IControlFlowElement element, AbstractFlowPathContext flowPathContext, Collection<PathBuildingContext> result) {
		IControlFlowElement[] aPreviousElements = element.getPreviousFlowElements();
		int previousElementsCount = aPreviousElements.length;
		// No predecessors means the walk reached a start it cannot go back from, so the path is
		// closed instead of being left with an empty result.
		if (previousElementsCount == 0) {
			setFinishedPathIndicator(FinishedPathIndicator.NO_FOLLOWING_ELEMENTS);
		} else {
			if (previousElementsCount == 1) {
				IControlFlowElement nextElement = aPreviousElements[0];
				if (UCfeFlags.testFlag(nextElement, UCfeFlags.VIRTUAL_INIT_CONSTRUCTOR_CALL) && shouldRunVirtualConstructorAtThisPoint(_context.getCallStack())) {
					processStandardElement(nextElement, flowPathContext, result);
					return;
				}
			}
			for (int i = 0; i < previousElementsCount; i++) {
				IControlFlowElement previousElement = aPreviousElements[i];
				addJumpFinallyTerminalMethodEtc(result, previousElement, flowPathContext);
			}
		}
	}

	/**
	 * Jumps may leave try blocks, so they go through finally expansion up to the block found for
	 * the jump; every other element is added with finally contexts for the terminal.
	 */
	private void addJumpFinallyTerminalMethodEtc(Collection<PathBuildingContext> result, IControlFlowElement element, AbstractFlowPathContext finallyDescriptor) {
		if (element instanceof IJumpInFlow) {
			IExceptionBlock boundBlock = getBoundingBlockForJumpFlow((IJumpInFlow) element);
			addFinallyToTarget(result, element, finallyDescriptor, boundBlock);
		} else {
			addFinallyTerminalMethodEtc(result, element, finallyDescriptor);
		}
	}
	
	/**
	 * Adds a proper element descriptor to custom result collection.
	 * Descriptor depends on element type.
	 */
	private void addFinallyTerminalMethodEtc(Collection<PathBuildingContext> result, IControlFlowElement element, AbstractFlowPathContext finallyDescriptor) {
		// Finds the innermost finally the walk is already inside by scanning the context chain
		// toward the root sentinel; it bounds which finally blocks are wrapped below.
		IFinallyBlock boundingFinally = null;
		AbstractFlowPathContext currentDesc = finallyDescriptor;
		while (currentDesc != FlowPathContext.INSTANCE && boundingFinally == null) {
			if (currentDesc instanceof FinallyContext) {
				boundingFinally = ((FinallyContext) currentDesc).getFinally();
			}
			currentDesc = currentDesc.getPreviousContext();
		}
		// Returns and throws get no NormalFinallyContext wrappers; other elements get one for each
		// finally block that getFinallyBlocksForTerminal reports up to the bounding finally.
		if (!(element instanceof IReturnStatement || element instanceof IThrowStatement)) {
			ArrayList<IFinallyBlock> finallyBlocks = UExceptionBlock.getFinallyBlocksForTerminal(element, boundingFinally);
			// Wraps from the last list entry to the first, so the first block ends up at the head
			// of the chain: for [A, B] the result is Normal(Normal(desc, B), A).
			for (int i = finallyBlocks.size(); i > 0;) {
				IFinallyBlock finallyBlock = finallyBlocks.get(--i);
				finallyDescriptor = new NormalFinallyContext(finallyDescriptor, finallyBlock);
			}
		}
		new BackwardResultAdder(result, finallyDescriptor).addMethodEtc(element);
	}
	
	/**
	 * Handles a step standing on a MethodExit. Walking backward, it either enters the callee at
	 * its terminals or throwers, or steps over the call. Returns false for any other element so
	 * compute tries the next handler.
	 */
	private boolean processMethodExit(Collection<PathBuildingContext> result) {
		IPathElement element = getElement();
		AbstractFlowPathContext finallyDescriptor = _context.getEHContext();
		if (!(element instanceof MethodExit)) {
			// A throw context is only expected on a MethodExit; anywhere else it is logged and
			// otherwise ignored.
			if (finallyDescriptor instanceof ThrowFinallyContext) {
				if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
					Logger.INSTANCE.debug(UFormat.format("Unexpected ThrowFinallyContext spotted for element: {0}\npath: \n{1}", ((ThrowFinallyContext) finallyDescriptor).getTargetElement(), getPath()));
				} else {
					Logger.INSTANCE.debug("Unexpected ThrowFinallyContext spotted");
				}
			}
			return false;
		}
		
		MethodExit callExit = (MethodExit) element;
		IMethodCall methodCall = callExit.getMethodCall();
		final IModelMethod targetMethod = callExit.getTargetMethod();
		// With no resolved target there is nothing to enter, so the call is stepped over.
		if (targetMethod == null) {
			exitMethod(result, finallyDescriptor, methodCall, targetMethod);
			return true;
		}
		
		if (processTerminator(callExit)) {
			return true;
		}
		
		final FlowPath path = getPath();
		IMethodCfg cfg;
		// A target with several candidate graphs cannot be resolved for this path, which ends it.
		try {
			cfg = MultipleGraphsInfoRetriever.retrieve(targetMethod, getMethodInfoProvider(), path);
		} catch (MultipleGraphsException e) {
			setFinishedPathIndicator(FinishedPathIndicator.CANNOT_CONTINUE_PATH);
			return true;
		}
		boolean bAlwaysThrowsMethod = getExceptionsFinder().isAlwaysThrows(targetMethod);
		
		// A callee that always throws cannot have returned normally, so unless the context is
		// tracing a throw, this path is impossible.
		if (!finallyDescriptor.isLeadingToThrow() && bAlwaysThrowsMethod) {
			setFinishedPathIndicator(FinishedPathIndicator.CANNOT_CONTINUE_PATH);
			return true;
		}
		
		int penalty = shouldEnterMethod(callExit, cfg);
		// A possible terminator resets whatever penalty was computed, including Integer.MAX_VALUE,
		// to 0.
		if(shouldEnterPossibleTerminator(callExit.getTargetMethod(), penalty)) {
			penalty = 0;
		}
		
		if (UMethodAnalysisGuide.shouldEnterMethod(penalty, path)) {
			// A nonzero penalty is recorded on the top call-stack element and taken off the path's
			// remaining penalty; for example, a state penalty of 10 and a penalty of 3 leave 7.
			if (penalty != 0) {
				getCallStack().peekElement().setPenalty(penalty);
				path.getState().setPenalty(path.getState().getPenalty() - penalty);
			}
			// When tracing a throw, the throw context is popped and replaced by contexts for each
			// element inside the callee that throws one of the traced types.
			if (finallyDescriptor instanceof ThrowFinallyContext) {
				IModelGeneralType[] aThrownTypes   = ((ThrowFinallyContext) finallyDescriptor).getThrownTypes();
				AbstractFlowPathContext finallyContext = finallyDescriptor.getPreviousContext();
				buildFinallyThrowContexts(finallyContext, result, null, getThrowersToTypesMap(callExit, aThrownTypes));
			}
			else {
				// On a normal return, the walk resumes at the callee's non-throw terminals.
				createReturnFinallyContextsForGraph(finallyDescriptor, cfg, result);
			}
		} else {
			// When the guide refuses entry, the call is stepped over instead.
			exitMethod(result, finallyDescriptor, methodCall, targetMethod);
		}
		
		return true;
	}

	/**
	 * Steps over a call; a pending throw context is dropped first so the new step keeps the
	 * context that enclosed it.
	 */
	private void exitMethod(Collection<PathBuildingContext> result, AbstractFlowPathContext finallyDescriptor, IMethodCall methodCall, final IModelMethod targetMethod) {
		if (finallyDescriptor instanceof ThrowFinallyContext) {
			finallyDescriptor = finallyDescriptor.getPreviousContext();
		}
		new BackwardResultAdder(result, finallyDescriptor).addMethodExit(methodCall, targetMethod, null);
	}
	
	/**
	 * Throw terminals are skipped because a normal return cannot end at them; returns take every
	 * enclosing finally block (no bounding block), and other terminals take the jump or plain
	 * route.
	 */
	private void createReturnFinallyContextsForGraph(AbstractFlowPathContext currentContext, IMethodCfg graph, Collection<PathBuildingContext> result) {
		IPossibleTerminal[] terminals = graph.getTerminals();
		for (int i = 0, length = terminals.length; i < length; i++) {
			IControlFlowElement terminal = terminals[i];
			if (!(terminal instanceof IThrowStatement)) {
				if (terminal instanceof IReturnStatement) {
					addFinallyToTarget(result, terminal, currentContext, null);
				} else {
					addJumpFinallyTerminalMethodEtc(result, terminal, currentContext);
				}
			}
		}
	}

	/**
	 * At a method's first element the walk can go two ways: to in-method predecessors, and out to
	 * the caller through the adder's exitMethod. Both are added, so the step can branch.
	 */
	private boolean processMethodLeader(Collection<PathBuildingContext> result) {
		IControlFlowElement element = getCfgElement();
		if (!UControlFlowElement.isMethodLeader(element)) {
			return false;
		}
		AbstractFlowPathContext finallyDescriptor = _context.getEHContext();
		processStandardElement(element, finallyDescriptor, result);
		new BackwardResultAdder(result, finallyDescriptor).exitMethod(element);
		return true;
	}
	
	/**
	 * Handles case in which current element leads to one of catch blocks
	 */
	private boolean processCatchBlockLeader(Collection<PathBuildingContext> result) {
		IControlFlowElement element = getCfgElement();
		ICatchBlock catchBlock = getCatchBlockForLeader(element);
		if (catchBlock == null) {
			return false;
		}
		ITryBlock boundingBlock = catchBlock.getTryBlock();
		MultiMap<IControlFlowElement, IModelGeneralType> throwDescriptors;
		IModelGeneralType[] caughtTypes = catchBlock.getCaughtTypes();
		// Maps each element in the try block that may throw a type matching a caught type to those
		// matching types.
		throwDescriptors = getThrowersToTypesMap(boundingBlock, caughtTypes);
		
		// Drops the types whose catching block for this try is not this catch (another catch, or
		// none), because such exceptions never arrive here; throwers left with no types are
		// removed too.
		for (
			Iterator<Set<IModelGeneralType>> iter = throwDescriptors.values().iterator(); 
			iter.hasNext();
		) {
			Set<IModelGeneralType> types = iter.next();
			
			for(
				Iterator<IModelGeneralType> typesIter = types.iterator();
				typesIter.hasNext();
			) {
				IModelGeneralType type    = typesIter.next();
				ICatchBlock realCatchingblock = ExceptionsUtil.getCatchingBlock(type, boundingBlock);
				if (! (realCatchingblock != null && realCatchingblock.equals(catchBlock) )) {
					typesIter.remove();
				}
			}
			if (types.size() == 0) {
				iter.remove();
			}
		}
		
		// No thrower can reach this catch, so there is no way backward into it.
		if (throwDescriptors.isEmpty()) {
			setFinishedPathIndicator(FinishedPathIndicator.CANNOT_CONTINUE_PATH);
		} else {
			buildFinallyThrowContexts(_context.getEHContext(), result, boundingBlock, throwDescriptors);
		}
		return true;
	}
	
	/**
	 * Turns each thrower into a predecessor. A method call gets a ThrowFinallyContext holding its
	 * types, so the later MethodExit step enters the callee only to follow those exceptions; other
	 * throwers keep the given context. Finally blocks between a thrower and boundingBlock are
	 * traced through addFinallyToTarget.
	 */
	private void buildFinallyThrowContexts(AbstractFlowPathContext             flowPathContext, 
										   Collection<PathBuildingContext>     result,    
										   ITryBlock                           boundingBlock, 
										   MultiMap<IControlFlowElement, IModelGeneralType> throwersToTypes
	) {
		for (
			Iterator<Map.Entry<IControlFlowElement, Set<IModelGeneralType>>> iter = throwersToTypes.entrySet().iterator();
			iter.hasNext();
		) {
			Map.Entry<IControlFlowElement, Set<IModelGeneralType>> descriptor         = iter.next();
			IControlFlowElement                    exceptionGenerator = descriptor.getKey();
			AbstractFlowPathContext                       targetContext      = flowPathContext;
			if (exceptionGenerator instanceof IMethodCall) {
				targetContext = new ThrowFinallyContext(
					exceptionGenerator, 
					UModelGeneralType.toGeneralTypeArray(descriptor.getValue()),
					flowPathContext,
					null
				);
			}
			addFinallyToTarget(result, exceptionGenerator, targetContext, boundingBlock);
		}
	}
	
	/**
	 * @param bound either element throwing exception or exception block
	 */
	@SuppressWarnings("unchecked")
	private MultiMap<IControlFlowElement, IModelGeneralType> getThrowersToTypesMap(Object bound, IModelGeneralType[] caughtTypes) {
		// With caughtTypes null every thrown type is kept; otherwise only the types isTypeCaught
		// accepts are kept, each mapped from every element that generates it.
		MultiMap<IControlFlowElement, IModelGeneralType> throwersToTypes = (MultiMap) new LinkedMultiMap4();
		IModelGeneralType[] thrownTypes = getThrownTypes(bound);
		boolean noTypeFiltering = caughtTypes == null;
		for (int i = 0, thrownTypesCount = thrownTypes.length; i < thrownTypesCount; i++) {
			final IModelGeneralType type = thrownTypes[i];
			if (noTypeFiltering || isTypeCaught(type, caughtTypes)) {
				IControlFlowElement[] throwers = getExceptionGenerators(bound, type);
				for (IControlFlowElement thrower : throwers) {
					throwersToTypes.add(thrower, type);
				}
			}
		}
		return throwersToTypes;
	}
	
	/**
	 * Returns true only if exception represented by type will be always caught by
	 * one of exception types listed in aCaughtTypes array.
	 */
	private static boolean isTypeCaught(IModelGeneralType type, IModelGeneralType[] aCaughtTypes) {
		for (int i = 0; i < aCaughtTypes.length; i++) {
			// For a by-reference caught type, its element type is checked as well as the type
			// itself.
			if (aCaughtTypes[i].isByRef()) {
				if (UModelGeneralType.isCaught(aCaughtTypes[i].getElementType(), type)) {
					return true;
				}
			}
			if (UModelGeneralType.isCaught(aCaughtTypes[i], type)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * bound is a method call element or an exception block; a call with no resolved target throws
	 * nothing.
	 */
	private IModelGeneralType[] getThrownTypes(Object obj) {
		if( obj instanceof MethodCallPathElement ) {
			IModelMethod targetMethod = ((MethodCallPathElement)obj).getTargetMethod();
			if( targetMethod == null ) {
				return IModelGeneralType.EMPTY;
			}
			return getExceptionsFinder().getThrownTypes(targetMethod);
		}
		
		return getExceptionsFinder().getThrownTypes((IExceptionBlock)obj);
	}
	
	/**
	 * Unlike getThrownTypes, an unrecognised object is logged and yields no generators.
	 */
	private IControlFlowElement[] getExceptionGenerators(Object obj, IModelGeneralType type) {
		if( obj instanceof MethodCallPathElement ) {
			IModelMethod targetMethod = ((MethodCallPathElement)obj).getTargetMethod();
			if( targetMethod == null ) {
				return UControlFlowElement.EMPTY;
			}
			return getExceptionsFinder().getExceptionGenerators(targetMethod, type);
		} else if (obj instanceof IExceptionBlock) {
			return getExceptionsFinder().getExceptionGenerators((IExceptionBlock)obj, type);
		} else {
			Logger.INSTANCE.warn("Unknown element instance received. Excepted IMethodCall or IExceptionBlock but received: " + obj.getClass());
			return UControlFlowElement.EMPTY;
		}
	}
	
	/**
	 * Handles a step standing on a finally block's first element. At the root context, every way
	 * into the finally is possible. Under a breaking context, the walk returns to the element
	 * recorded when the finally was entered. Under any other context, one context is popped.
	 */
	private boolean processFinallyBlockLeader(Collection<PathBuildingContext> result) {
		IControlFlowElement element = getCfgElement();
		IFinallyBlock finallyBlock = UExceptionBlock.getFinallyBlockForLeader(element);
		if (finallyBlock == null) {
			return false;
		}
		AbstractFlowPathContext flowPathContext = _context.getEHContext();
		// At the root context the finally was not entered through a recorded target, so four
		// sources are added: jumps out of the try, exceptions escaping it, returns inside it, and
		// ordinary predecessors.
		if (flowPathContext == FlowPathContext.INSTANCE) {
			// add contexts: jumps, uncaught exceptions, returns and standard predecessors
			proceedToJumpStatements(element, finallyBlock, flowPathContext, result);
			ITryBlock tryBlock = finallyBlock.getTryBlock();
			proceedToUncaughtExceptions(tryBlock, flowPathContext, result);
			proceedToReturnStatements(element, tryBlock, flowPathContext, result);
			processStandardElement(element, flowPathContext, result);
		} else {
			AbstractFlowPathContext previousContext = flowPathContext.getPreviousContext();
			if (flowPathContext instanceof BreakingFinallyContext) {
				// go to jump start statement
				BreakingFinallyContext breakingFinallyContext = (BreakingFinallyContext) flowPathContext;
				IControlFlowElement targetElement = breakingFinallyContext.getTargetElement();
				// A breaking context recorded for a different finally is logged but still
				// followed.
				if (!finallyBlock.equals(breakingFinallyContext.getFinally())) {
					Logger.INSTANCE.debug(UFormat.format("Unexpected BreakingFinallyContext spotted for element: {0}\npath: \n{1}", targetElement, getPath()));
				}
				addFinallyTerminalMethodEtc(result, targetElement, previousContext);
			} else {
				// Any other context is popped, and the ordinary predecessors are followed.
				processStandardElement(element, previousContext, result);
			}
		}
		return true;
	}
	
	/**
	 * Each jump found for this finally is expanded up to its own bounding block.
	 */
	private void proceedToJumpStatements(IControlFlowElement element, IFinallyBlock finallyBlock, AbstractFlowPathContext context, Collection<PathBuildingContext> result) {
		for (FollowingElementsBuilder.JumpDescriptor jumpDescriptor : FollowingElementsBuilder.findJumpDescriptors(element, finallyBlock)) {
			addFinallyToTarget(result, jumpDescriptor.getJump(), context, jumpDescriptor.getBoundingBlock());
		}
	}
	
	/**
	 * Only return statements lying inside the try block lead into its finally.
	 */
	private void proceedToReturnStatements(IControlFlowElement element, ITryBlock tryBlock, AbstractFlowPathContext flowPathContext, Collection<PathBuildingContext> result) {
		IMethodCfg graph = element.getCfg();
		IPossibleTerminal[] terminals = graph.getTerminals();
		for (int i = 0, length = terminals.length; i < length; i++) {
			final IControlFlowElement terminal = terminals[i];
			IReturnStatement returnStatement = getReturnFromTry(tryBlock, terminal);
			if (returnStatement != null) {
				addFinallyToTarget(result, returnStatement, flowPathContext, tryBlock);
			}
		}
	}
	
	private static IReturnStatement getReturnFromTry(ITryBlock tryBlock, IControlFlowElement element) {
		if (element instanceof IReturnStatement && UExceptionBlock.contains(tryBlock, element)) {
			return (IReturnStatement) element;
		}
		return null;
	}
	
	/**
	 * Collects throwers whose exceptions leave the try block and run the finally. Types that no
	 * catch of this try handles stay. Handled types are removed and their catch block remembered.
	 * Then everything thrown from within those catch blocks is added.
	 */
	private void proceedToUncaughtExceptions(ITryBlock tryBlock, AbstractFlowPathContext flowPathContext, Collection<PathBuildingContext> result) {
		
		MultiMap<IControlFlowElement, IModelGeneralType> uncaughtGenerators 
			= getThrowersToTypesMap(tryBlock, null);
		
		Collection<ICatchBlock> reachableCatchBlocks = new LinkedHashSet<ICatchBlock>();
		for (
			Iterator<Set<IModelGeneralType>> iter = uncaughtGenerators.values().iterator(); 
			iter.hasNext();
		) {
			Set<IModelGeneralType> types = iter.next();
			
			for(
				Iterator<IModelGeneralType> typesIter = types.iterator();
				typesIter.hasNext();
			) {
				IModelGeneralType type    = typesIter.next();
				ICatchBlock catchingBlock = ExceptionsUtil.getCatchingBlock(type, tryBlock);
				if (catchingBlock != null) {
					reachableCatchBlocks.add(catchingBlock);
					typesIter.remove();
				}
			}
			if (types.size() == 0) {
				iter.remove();
			}
		}
		
		// The catch blocks come from a LinkedHashSet, so each is processed once, in first-seen
		// order.
		for (ICatchBlock catchBlock : reachableCatchBlocks) {
			uncaughtGenerators.addAll(getThrowersToTypesMap(catchBlock, null));
		}
		
		buildFinallyThrowContexts(flowPathContext, result, tryBlock, uncaughtGenerators);
			
		
	}
	
	/**
	 * Expands a target through each finally block between it and boundingBlock, in the order
	 * getFinallyBlocks returns them. At each finally, every current target paired with every
	 * current context becomes a BreakingFinallyContext recording where to resume. The targets then
	 * become that finally's non-throw, non-return terminals. Example: for one target, a finally F1
	 * with 2 such terminals and then F2 with 3, there is 1 context and 2 targets after F1, then 2
	 * contexts and 3 targets after F2, so 6 results are added.
	 */
	private void addFinallyToTarget(Collection<PathBuildingContext> result, IControlFlowElement target, AbstractFlowPathContext targetContext, IExceptionBlock boundingBlock) {
		AbstractFlowPathContext[] finallyDescs = new AbstractFlowPathContext[] {targetContext};
		ArrayList<IControlFlowElement> targets = new ArrayList<IControlFlowElement>(1);
		targets.add(target);

		ArrayList<IFinallyBlock> finallyBlocks = UExceptionBlock.getFinallyBlocks(target, boundingBlock);
		for (int i = 0, finallyBlocksCount = finallyBlocks.size(); i < finallyBlocksCount; i++) {
			IFinallyBlock finallyBlock = finallyBlocks.get(i);
			int size = targets.size();
			// Sized as contexts times targets, the number of pairs filled in below.
			AbstractFlowPathContext[] newFinallyDescs = new AbstractFlowPathContext[finallyDescs.length * size];
			int current = 0;
			for (int iTarget = 0; iTarget < size; iTarget++) {
				target = targets.get(iTarget);
				for (AbstractFlowPathContext finallyDesc : finallyDescs) {
					newFinallyDescs[current++] = new BreakingFinallyContext(target, finallyDesc, finallyBlock);
				}
			}
			
			IControlFlowElement[] terminals = finallyBlock.getTerminals();
			int terminalsCount = terminals.length;
			targets = new ArrayList<IControlFlowElement>(terminalsCount);
			for (int j = 0; j < terminalsCount; j++) {
				final IControlFlowElement terminal = terminals[j];
				if (terminal instanceof IThrowStatement || terminal instanceof IReturnStatement) {
					continue;
				}
				targets.add(terminal);
			}
			
			finallyDescs = newFinallyDescs;
		}
		
		// With no finally blocks, this adds the original target once under targetContext;
		// otherwise each remaining terminal is paired with every context built above.
		int size = targets.size();
		for (int iTarget = 0; iTarget < size; iTarget++) {
			target = targets.get(iTarget);
			for (AbstractFlowPathContext finallyDesc : finallyDescs) {
				addFinallyTerminalMethodEtc(result, target, finallyDesc);
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	// PRIVATE
	
	/**
	 * Returns first catch block, which contains provided leader as a first
	 * element of a catch block
	 * 
	 * @param element is start element of a catch block
	 */
	private static ICatchBlock getCatchBlockForLeader(IControlFlowElement element) {
		// Climbs outward while element is also the leader of each enclosing block; the first block
		// that does not start at element ends the search with null.
		for (IExceptionBlock containingBlock = element.getContainingBlock(); containingBlock != null; containingBlock = containingBlock.getContainingBlock()) {
			if (!containingBlock.getLeader().equals(element)) {
				return null;
			}
			if (containingBlock instanceof ICatchBlock) {
				return (ICatchBlock) containingBlock;
			}
		}
		return null;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// DEFINITIONS

	////////////////////////////////////////
	// PRIVATE
	private class BackwardResultAdder extends FollowingElementsBuilder.ResultAdder {

		/**
		 * Each adder stamps every context it adds with the exception-handling context given here.
		 */
		BackwardResultAdder(
			Collection<PathBuildingContext> result, 
			AbstractFlowPathContext        context
		) {
			super(result);

			_ehContext = context;
		}

		/**
		 * Each added element becomes a backward context built from the given call stack and the
		 * stored context, and is placed in the shared result collection.
		 */
		@Override
		protected PathBuildingContext addElement(IPathElement element, CallStack callstack) {
			PathBuildingContext context = new BackwardPathBuildingContext(
				element, 
				callstack, 
				_ehContext
			);

			_result.add(context);

			return context;
		}

		/**
		 * Entering a callee backward means reaching its MethodExit. When a throw is being traced,
		 * the call is entered only if it can raise one of the traced types; a null result drops
		 * this branch.
		 */
		@Override
		protected void addMethodEntering(IMethodCall methodCall, IModelMethod targetMethod, Collection<IModelType> deniedTypes) {
			MethodExit methodExit = getMethodEntering(methodCall, targetMethod, _ehContext);
			if( methodExit != null ) {
				addMethodEntering(methodExit, deniedTypes);
			}
		}

		/**
		 * Leaving a callee backward lands on its MethodEntering element.
		 */
		@Override
		protected MethodCallPathElement createMethodExit(IMethodCall methodCall, IModelMethod targetMethod) {
			return new MethodEntering( methodCall, targetMethod );
		}

		/**
		 * Outside a throw context, any call yields a plain MethodExit. Under one, the exit carries
		 * only the types that are both traced and thrown by the callee: traced {A, B} and thrown
		 * {B, C} give {B}. No overlap, or no target, gives null.
		 */
		private MethodExit getMethodEntering(IMethodCall methodCall, IModelMethod targetMethod, AbstractFlowPathContext finallyDescriptor) {
			if( !(finallyDescriptor instanceof ThrowFinallyContext) ) {
				return new MethodExit(methodCall, targetMethod);
			}
			if( targetMethod == null) {
				return null;
			}
			IModelGeneralType[] possibleThrownTypes = ((ThrowFinallyContext)finallyDescriptor).getThrownTypes();
			IModelGeneralType[] methodThrownTypes = getThrownTypes(methodCall, targetMethod);
			List<IModelGeneralType> commonThrownTypes = UArrays.getCommonDistinctElementsAsList(possibleThrownTypes, methodThrownTypes);
			int size = commonThrownTypes.size();
			if( size > 0 ) {
				return new MethodExit(methodCall, targetMethod, commonThrownTypes.toArray(new IModelGeneralType[size]) );
			}
			return null;
		}

		/**
		 * The context attached to every element this adder adds.
		 */
		private final AbstractFlowPathContext _ehContext;
	}

	////////////////////////////////////////
	// PRIVATE
	private final BackwardPathBuildingContext _context;

	////////////////////////////////////////
	// CONSTANTS
	private static final PerformanceMeter _PERFORMANCE_METER = UProfiler.getMeter("Computing previous flow elements");

}
