/*
 * Works out, lazily and at most once per builder, which path-building contexts can follow the
 * current element of a flow path, with the per-element logic left to subclasses through compute().
 * The inner ResultAdder turns plain elements, method calls and method returns into new contexts.
 * Each context gets its own clone of the call stack: entering a call pushes onto the clone,
 * exiting pops it, and an empty stack hands the exit to guides that find the calls to the method.
 * Static helpers narrow the exceptions a call may throw to one type per reachable catch block,
 * classify terminator calls, and collect the jumps that leave a try or catch guarded by a finally.
 * The computed collection, the finished-path indicator and the exception flag are fields written
 * while computing and read through the public getters.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlockElement;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.cfg.utils.UExceptionBlock;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IPathBuildingGuide;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IRefinedMethodCallVisitor;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IRefinedMethodVisitor;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

/**
 * Base class for building FlowPath continuations - list of PathBuildingContext.
 */
public abstract class FollowingElementsBuilder {
	
	private final PathBuildingEnvironment _pathBuildingEnvironment;
	private final FlowPath _path;
	
	/**
	 * Null means not computed yet. ensureFollowingElementsComputed fills it, with an empty list
	 * after a failed compute.
	 */
	private Collection<PathBuildingContext> _followingElements = null;
	/**
	 * Set only when exitToUnknownCallers visited at least one call site of the exited method.
	 */
	private boolean _bExitedToUnknownCallPoint = false;
	/**
	 * Stays null unless compute or exitToUnknownCallers sets it.
	 */
	private FinishedPathIndicator _finishedPathIndicator = null;
	/**
	 * True when the last compute threw. Reset before each attempt.
	 */
	private boolean _bExceptionCaught = false; 
	
	protected FollowingElementsBuilder(PathBuildingEnvironment pathBuildingEnvironment, 
				FlowPath path) { 
		
		_pathBuildingEnvironment = pathBuildingEnvironment;
		_path = path;
	}
	
	/**
	 * The first call runs compute. Later calls return the same cached collection without
	 * recomputing.
	 */
	public Collection<PathBuildingContext> getFollowingFlowElements() { 
		
		ensureFollowingElementsComputed();
		return _followingElements;
	}
	
	/**
	 * Does not trigger computation, so this is only meaningful after getFollowingFlowElements or
	 * exitedToUnknownCallPoints has run.
	 */
	public FinishedPathIndicator getFinishedPathIndicator() {
		return _finishedPathIndicator;
	}
	
	public boolean wasExceptionCaught() { 
		return _bExceptionCaught;
	}
	
	/**
	 * Walks outward from thrower through its enclosing exception blocks, and then through the call
	 * sites popped from callStack, removing from thrownTypes every type a try's catch block
	 * matches. It adds the first matched type of each catch block to result. Both thrownTypes and
	 * callStack are mutated, and thrownTypes must be non-empty on entry. Example: thrown {A, B,
	 * C}, where a catch matches A and B and nothing else matches: result gets A, C remains, and
	 * with the stack empty C is added, giving {A, C}.
	 */
	private void limitThrownExceptions(final Set<IModelGeneralType> thrownTypes,
			final Set<IModelGeneralType> result,
			final IExceptionBlockElement thrower,
			final Stack<MethodCallPathElement> callStack) {
		
		final IExceptionBlock exceptionBlock = thrower.getContainingBlock();
		
		// A null containing block means the thrower's method has no more enclosing blocks to
		// check.
		if (exceptionBlock == null) {
			// no enclosing block left: continue in the caller if it is known,
			// otherwise keep one type to preserve the possibility of
			// falling into an uncaught exception path
			if (callStack.isEmpty()) {
				// Any leftover type escapes all handlers, and the first one stands in for all of
				// them.
				result.add(thrownTypes.iterator().next());
			} else {
				// Continues at the call site below on the stack, whose own enclosing blocks are
				// checked next.
				limitThrownExceptions(thrownTypes, result, callStack.pop().getMethodCall(), callStack);
			}
			
			return;
		}
		
		// Only try blocks filter types. Other exception blocks are passed through to their
		// containing block.
		if (exceptionBlock instanceof ITryBlock) {
			final ITryBlock tryBlock = (ITryBlock) exceptionBlock;
			
			final ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
			
			for (int i=0; i < aCatchBlocks.length; i++)
			{
				final IModelGeneralType[] types = aCatchBlocks[i].getCaughtTypes();
				
				boolean wasAnyTypeCaught = false;
				
				final Iterator<IModelGeneralType> iterator = thrownTypes.iterator();
				
				while (iterator.hasNext()) {
					
					final IModelGeneralType element = iterator.next();
					
					// A catch-all block takes every remaining type.
					if (aCatchBlocks[i].isCatchAll() || UModelGeneralType.isCaught(types, element))
					{
						// only one representative type per catch block
						if (!wasAnyTypeCaught) {
							result.add(element);
							wasAnyTypeCaught = true;
						}
						// Every matched type is removed, even when it was not chosen as the
						// representative, so later catch blocks and outer blocks never see it.
						iterator.remove();
					}
				}
			}
		}
		
		// Recursing with the block itself as thrower moves the search one level out, to that
		// block's containing block.
		if (thrownTypes.size() > 0) {
			limitThrownExceptions(thrownTypes, result, exceptionBlock, callStack);
		}
	}
	
	/**
	 * Returns exceptions that <code>methodCall</code> or <code>method</code> 
	 * can throw. Combines the results of
	 * {@link IExceptionsFinder#getThrownTypes(IModelMethod)}
	 * and {@link IExceptionsFinder#getPossibleThrownTypes(IMethodCall)}
	 * and limits them by the enclosing catch blocks.<br>
	 * If neither of them finds any type this function returns empty array.
	 *  
	 * @param methodCall method call to be called
	 * @param method target method that <code>methodCall</code> will be resolved to
	 * @return an array of exception types
	 */
	protected IModelGeneralType[] getThrownTypes(final IMethodCall methodCall, final IModelMethod method) {
		// Types from both finder calls are merged.
		final IExceptionsFinder exceptionsFinder = getExceptionsFinder();
		final IModelGeneralType[] aThrownTypes = exceptionsFinder.getThrownTypes(method);
		final IModelGeneralType[] possibleThrownTypes = exceptionsFinder.getPossibleThrownTypes(methodCall);
		
		// When both sources are empty, the walk is skipped entirely; limitThrownExceptions needs
		// at least one type.
		if (aThrownTypes.length == 0 && possibleThrownTypes.length == 0) { 
			return IModelGeneralType.EMPTY;
		}
		
		// The LinkedHashSet drops duplicates found by both sources and keeps insertion order.
		// Declared types come first, so the representative picked per catch block is
		// deterministic.
		final Set<IModelGeneralType> thrownTypes = new LinkedHashSet<>();
		
		for (IModelGeneralType type : aThrownTypes) { 
			thrownTypes.add(type);
		}
		
		for (IModelGeneralType type : possibleThrownTypes) { 
			thrownTypes.add(type);
		}
		
		final Set<IModelGeneralType> result = new LinkedHashSet<>();
		
		// This is a copy because limitThrownExceptions pops entries; popping the path's own stack
		// would corrupt it.
		final Stack<MethodCallPathElement> callStack = new Stack<>();
		callStack.addAll(getCallStack());
		
		if (!callStack.isEmpty())
		{
			callStack.pop(); // removing enter to the method from the call stack
		}
		
		// methodCall is the starting thrower, so its own enclosing blocks are checked before any
		// caller's.
		limitThrownExceptions(thrownTypes, result, methodCall, callStack);
		
		return result.toArray(new IModelGeneralType[result.size()]);
	}
	
	protected final void setFinishedPathIndicator(FinishedPathIndicator finishedPathIndicator) {
		_finishedPathIndicator = finishedPathIndicator;
	}

	protected final FlowPath getPath() {
		return _path;
	}
	
	protected abstract IPathElement getElement();
	
	protected abstract CallStack getCallStack();
	
	protected IMethodAnalysisGuide getMethodAnalysisGuide() {
		return _pathBuildingEnvironment.getMethodAnalysisGuide();
	}

	protected final IPathBuildingGuide getPathBuildingGuide() {
		return _pathBuildingEnvironment.getPathBuildingGuide();
	}
	
	protected final IExceptionsFinder getExceptionsFinder() { 
		return _pathBuildingEnvironment.getExceptionsFinder();
	}
	
	public IMethodInfoProvider getMethodInfoProvider() { 
		return _pathBuildingEnvironment.getMethodInfoProvider();
	}

	
	/**
	 * Returns true only when every terminal is a throw or an unreachable scope end, and at least
	 * one throw has a source location. Null or empty terminals give false.
	 */
	protected static boolean isAlwaysThrowingMethod(IMethodCfg methodCfg) {
		final IPossibleTerminal[] terminals = methodCfg.getTerminals();
		
		int iThrowStatements = 0;
		int iPossibleThrows = 0;
		
		if (terminals != null && terminals.length > 0) {
			for (int i=0; i < terminals.length; i++) {
				// Throws with a source location count as real throws. Throws without one are
				// counted separately as possible throws.
				if (terminals[i] instanceof IThrowStatement) { 
					IThrowStatement throwStatement = (IThrowStatement) terminals[i];
					SourceLocation location = throwStatement.getSourceLocation();
					
					if (location != null) {
						iThrowStatements++;
					} else { 
						// throw without source location counted as possible throw
						iPossibleThrows++;
					}
				} else if (terminals[i] instanceof IScopeEnd) {
					IScopeEnd scopeEnd = (IScopeEnd) terminals[i];
					
					IControlFlowElement[] aprevCFEs = scopeEnd.getPreviousFlowElements();
					
					// A scope end with no predecessors, or whose single predecessor is itself an
					// unreachable scope end, cannot be reached. It is skipped but still counted in
					// terminals.length.
					if (aprevCFEs.length == 0) {
						continue;
					} else if (aprevCFEs.length == 1 && aprevCFEs[0] instanceof IScopeEnd) {
						IScopeEnd reallyScopeEnd = (IScopeEnd) aprevCFEs[0]; 
						IControlFlowElement[] aprevprevCFEs = reallyScopeEnd.getPreviousFlowElements();
						
						if (aprevprevCFEs.length == 0) {
							continue;
						}
					}
					// Any reachable scope end, or any other kind of terminal, means the method can
					// finish normally.
					return false;
				} else {
					return false;
				}
			}
			
			
			// The minus one lets one terminal go uncounted. Example: 2 located throws plus 1
			// unreachable scope end gives 2 >= 3 - 0 - 1 = 2, so true. Example: 1 located throw, 1
			// unlocated throw and 2 unreachable scope ends gives 1 >= 4 - 1 - 1 = 2, which is
			// false.
			if (iThrowStatements > 0
					&& iThrowStatements >= terminals.length - iPossibleThrows - 1)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Maps the target method's terminator descriptor to an indicator. It returns null when there
	 * is no descriptor or the descriptor's aspect is none of the three terminator kinds.
	 */
	protected final FinishedPathIndicator getFinishedPathTerminatorIndicator(MethodCallPathElement element) { 
		final IModelDescriptor terminatorDescriptor = _pathBuildingEnvironment.getTerminatorDescriptor(element.getTargetMethod());
		
		if (terminatorDescriptor == null) {
			// Without a descriptor, a call flagged NO_RETURN counts as a plain terminator, but
			// only when the global property enables it.
			if ((element.getMethodCall().getFlags() & UCfeFlags.NO_RETURN) != 0L) { 
				if(FAGlobalProperties.INSTANCE.shouldConsiderNoreturnFunctionTerminators()) {
					return FinishedPathIndicator.ENCOUNTER_TERMINATOR;
				}
			}
			return null;
		}

		final ModelAspectId modelAspectId = terminatorDescriptor.getModelAspectId(); 
		
		if (modelAspectId == ModelAspectId.TERMINATOR_MODEL) { 
			return FinishedPathIndicator.ENCOUNTER_TERMINATOR;
		} else if (modelAspectId == ModelAspectId.DEBUG_TERMINATOR_MODEL) {
			return FinishedPathIndicator.ENCOUNTER_DEBUG_TERMINATOR;
		} else if (modelAspectId == ModelAspectId.THREAD_TERMINATOR_MODEL) {
			return FinishedPathIndicator.ENCOUNTER_THREAD_TERMINATOR;
		}
		
		return null;
	}
	
	/**
	 * True only when a descriptor exists and its aspect is FUNCTIONS_TO_ANALYZE.
	 */
	protected final boolean shouldAnalyzeFunction(MethodCallPathElement element) {
		final IModelDescriptor terminatorDescriptor = _pathBuildingEnvironment.getAlwaysAnalyzeFunctionDescriptor(element.getTargetMethod());
		
		if (terminatorDescriptor != null &&
			terminatorDescriptor.getModelAspectId() == ModelAspectId.FUNCTIONS_TO_ANALYZE) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * With the threshold of 21, a penalty of 20 allows entering if the method has a
	 * possible-terminator descriptor, while 21 does not. A non-positive threshold turns entering
	 * off.
	 */
	protected final boolean shouldEnterPossibleTerminator(IModelMethod method, int penalty) { 
		return _POSSIBLE_TERMINATOR_ENTER_THRESHOLD > 0
			&& penalty < _POSSIBLE_TERMINATOR_ENTER_THRESHOLD
			&& _pathBuildingEnvironment.getPossibleTerminatorDescriptor(method) != null;
	}
	
	protected abstract Collection<PathBuildingContext> compute(); 
	
	protected abstract PerformanceMeter getPerformanceMeter();
	
	/**
	 * Unlike getFinishedPathIndicator, this forces computation first, because the flag is only set
	 * during compute.
	 */
	public boolean exitedToUnknownCallPoints() { 
		ensureFollowingElementsComputed();
		return _bExitedToUnknownCallPoint;
	}
	
	/**
	 * True only when the innermost call on the stack targets a ThisReference. An empty stack gives
	 * false.
	 */
	protected static boolean shouldRunVirtualConstructorAtThisPoint(CallStack callStack) {
		if (callStack.size() > 0) {
			MethodCallPathElement methodCall = callStack.peekElement();
			
			if (methodCall.getMethodCall().getTargetObject() instanceof ThisReference) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null result from compute leaves the cache empty, so compute runs again on the next call.
	 */
	private void ensureFollowingElementsComputed() {
		if (_followingElements != null) { 
			return;
		}
		
		PerformanceMeter performanceMeter = getPerformanceMeter();
		performanceMeter.start();
		
		try {
			_bExceptionCaught = false;
			// The flag is cleared first, so it reflects only this attempt.
			_followingElements = compute();
		} catch (Exception e) {
			// Any Exception becomes an empty result. The path then has no continuations, and the
			// failure is logged together with the path.
			_followingElements = Collections.emptyList();
			
			_bExceptionCaught = true;
			Logger.INSTANCE.warn("Problem computation following elements for path"); 
			Logger.INSTANCE.warn("Path: " + getPath());
			Logger.INSTANCE.warn(e);
		} finally {
			// The meter is stopped whether compute returns or throws.
			performanceMeter.stop();
		}
	}
	
	/**
	 * This is an inner class, so it reads the enclosing builder's call stack, path, environment
	 * and result fields. Each add clones the stack so that continuations never share one.
	 */
	abstract class ResultAdder {
		
		/**
		 * This is the collection that new contexts belong in; subclasses fill it in addElement.
		 */
		final Collection<PathBuildingContext> _result;
		
		ResultAdder(Collection<PathBuildingContext> result) { 
			_result = result;
		}
		
		private void addStackPreservingElement(IPathElement element) { 
			// A clone keeps the stack unchanged, so the element continues in the same method as
			// the current one.
			addElement(element, (CallStack) getCallStack().clone());
		}

		protected abstract PathBuildingContext addElement(IPathElement element, CallStack callStack);
		
		protected abstract void addMethodEntering(IMethodCall methodCall, IModelMethod method, 
				final Collection<IModelType> deniedTypes);
		
		/**
		 * Pushes the entering element onto a cloned stack, so the new context runs inside the
		 * called method. Its denied types may be null.
		 */
		protected final void addMethodEntering(MethodCallPathElement methodEntering, 
				final Collection<IModelType> deniedTypes) {
			CallStack callStack = (CallStack) getCallStack().clone();
			callStack.add(methodEntering);
			
			addElement(methodEntering, callStack)
				.setDeniedTypes(deniedTypes);
		}
		
		protected final void addMethodExit(IMethodCall methodCall, IModelMethod targetMethod,
				final Collection<IModelType> deniedTypes) {
			addMethodExit(methodCall, targetMethod, 0, deniedTypes); 
		}
		
		/**
		 * Method calls fan out into one entering per target the guide reports. Any other element
		 * keeps the current stack.
		 */
		protected final void addMethodEtc(IControlFlowElement element) {
			if (element instanceof IMethodCall) {
				enterPossibleCallTargets((IMethodCall)element);
			} else { 
				addStackPreservingElement((IPathElement)element);
			}
		}
		
		/**
		 * Each target the guide visits yields its own entering context, with the denied types
		 * passed along when the visitor gets them.
		 */
		protected final void enterPossibleCallTargets(final IMethodCall methodCall) {
			
			visitCallTargets(methodCall, new IRefinedMethodVisitor() {
				@Override
				public void visit(IModelMethod method) {
					addMethodEntering(methodCall, method, null);
				}

				@Override
				public void visit(IModelMethod method, Collection<IModelType> deniedTypes) {
					addMethodEntering(methodCall, method, deniedTypes);
				}
			});
		}
		
		/**
		 * With a known caller, the penalty of the entry that entered this method is added to the
		 * path state, then the method exits through that call. Example: state penalty 5 and entry
		 * penalty 3 give 8, and the exit element also carries 3.
		 */
		protected final void exitMethod(IModelMethod method) { 
			CallStack callStack = getCallStack();
			
			// An empty stack means the caller is not known from this path.
			if (callStack.isEmpty()) {
				exitToUnknownCallers(method);
			} else {
				final MethodCallPathElement methodCallPathElement = callStack.peekElement();
				
				final int penalty = methodCallPathElement.getPenalty();
				if (penalty != 0) {
					getPath().getState().setPenalty(getPath().getState().getPenalty() + penalty);
				}
				
				addMethodExit(methodCallPathElement.getMethodCall(), methodCallPathElement.getTargetMethod(), penalty, null);
			}
		}
		
		protected final void exitMethod(IControlFlowElement element) { 
			exitMethod(element.getCfg().getMethod());
		}
		
		protected abstract MethodCallPathElement createMethodExit(IMethodCall methodCall, IModelMethod targetMethod);
		
			
		/**
		 * The exit is added with a cloned stack whose top entry is popped, returning the path to
		 * the caller's frame.
		 */
		private void addMethodExit(IMethodCall methodCall, IModelMethod targetMethod, int penalty,
				final Collection<IModelType> deniedTypes) {
			
			final MethodCallPathElement methodExit = createMethodExit(methodCall, targetMethod);
			methodExit.setPenalty(penalty);
			
			CallStack callStack = (CallStack) getCallStack().clone();
			callStack.popElement();
			
			addElement(methodExit, callStack)
				.setDeniedTypes(deniedTypes);
		}
		
		/**
		 * When the guide declines unknown exits, at most one known exit is added, and no indicator
		 * is set if there is none. Otherwise every guided call site to the method becomes an exit.
		 * Finding none, or hitting multiple graphs, marks the path as unable to continue.
		 */
		private void exitToUnknownCallers(IModelMethod method) {
			
			final IMethodExitingGuide methodExitingGuide = _pathBuildingEnvironment.getMethodExitingGuide();
			
			if (!methodExitingGuide.shouldExitToUnknownCallPoint(_path, method)) {
				final IMethodCall knownExit = methodExitingGuide.getKnownExit(_path, method);
				
				if (knownExit != null) {
					addMethodExit(knownExit, method, null);
				}
				
				return;
			}
			
			try {
				final GuidedMethodCallVisitor visitor = new GuidedMethodCallVisitor(method);
				
				getPathBuildingGuide().visitMethodCallsToMethod(_path.getSimulationState(), method, visitor);
				
				if (visitor._methodsVisited == 0) {
					_finishedPathIndicator = FinishedPathIndicator.CANNOT_CONTINUE_PATH;
				} else { 
					_bExitedToUnknownCallPoint = true;
				}
			} catch (MultipleGraphsException e) {
				Logger.INSTANCE.debug(() -> "There are multiple graphs for: " + method);
						
				_finishedPathIndicator = FinishedPathIndicator.CANNOT_CONTINUE_PATH;
			}
		}
		
		private void visitCallTargets(final IMethodCall methodCall, IRefinedMethodVisitor visitor) {
			getPathBuildingGuide().visitPossibleCallTargets(_path, methodCall, visitor); 
		}
		
		/**
		 * Counts the call sites it turns into exits. When the method has several CFGs, it accepts
		 * only calls to the single method the retriever picks for this path.
		 */
		private final class GuidedMethodCallVisitor implements IRefinedMethodCallVisitor { 
			private int _methodsVisited = 0;
			private IModelMethod _onlyTarget = null;
			
			GuidedMethodCallVisitor(IModelMethod method) throws MultipleGraphsException { 
				this(method, Configuration.getScopedMethodInfoProvider().getMultipleGraphsInfoRetriever());
			}
			
			private GuidedMethodCallVisitor(IModelMethod method, MultipleGraphsInfoRetriever retriever) throws MultipleGraphsException { 
				
				IMethodInfo methodInfo = getMethodInfoProvider().getMethodInfo(method);
				
				// Only methods with more than one CFG need a single target; retrieve may throw
				// MultipleGraphsException, which exitToUnknownCallers handles.
				if (methodInfo.getCfgs().length > 1) { 
					_onlyTarget = MultipleGraphsInfoRetriever.retrieve(method, getMethodInfoProvider(), _path).getMethod(); 
				}
			}

			@Override
			public void visit(IMethodCall methodCall, Collection<IModelType> deniedTypes, IModelMethod method) {
				 
				if (_onlyTarget != null) {
					// only one target is known, so only calls to
					// that method are allowed
					if (_onlyTarget != methodCall.getTargetMethod()) { 
						return;
					}
				}
				
				_methodsVisited++;
				
				addMethodExit(methodCall, method, deniedTypes);
			}
		}
	}
	
	/**
	 * Records why a path stopped growing. TERMINATORS groups the three values produced by
	 * terminator calls.
	 */
	public enum FinishedPathIndicator implements Serializable { 
		NO_FOLLOWING_ELEMENTS,
		CANNOT_CONTINUE_PATH,
		ENCOUNTER_TERMINATOR,
		ENCOUNTER_DEBUG_TERMINATOR,
		ENCOUNTER_THREAD_TERMINATOR;
		
		public static final EnumSet<FinishedPathIndicator> TERMINATORS = EnumSet.of(
				ENCOUNTER_TERMINATOR, 
				ENCOUNTER_DEBUG_TERMINATOR,
				ENCOUNTER_THREAD_TERMINATOR);
	}
	
	/*
	 * Code below is responsible for checking if all cfg elements 
	 * (jumps like break, continue, etc.) that are in block that has 
	 * finally were run before jump into next method/function.
	 * We are iterating through all elements again which may cause some 
	 * performance issues. 
	 */
	private static final int _DEFAULT_POSSIBLE_TERMINATOR_ENTER_THRESHOLD = 21;
	/**
	 * Read once when the class loads, from a getter that returns the default of 21.
	 */
	private static final int _POSSIBLE_TERMINATOR_ENTER_THRESHOLD = getPossibleTermintorEnterThreshold();
	
	/**
	 * Removes, in place, any jump that leads back to the finally's leader or never leaves its
	 * bounding block. Example: a break with a next element outside the try is kept, while a
	 * continue whose target stays inside the try is removed.
	 */
	protected static void filterJumpDescriptorsForFinally(final IFinallyBlock finallyBlock, 
			final Collection<JumpDescriptor> jumpDescriptors) { 
		
		final Iterator<JumpDescriptor> jumpIterator = jumpDescriptors.iterator();
		
		while (jumpIterator.hasNext()) { 
			final JumpDescriptor jumpDescriptor = jumpIterator.next();
			
			final IControlFlowElement[] aNextElements = jumpDescriptor.getJump().getPossibleNextFlowElements();
			boolean bLeadsOutOfBound = false;
			boolean bLeadsToFinallyLeader = false;
			
			for (IControlFlowElement nextElement : aNextElements) { 
				if (!UExceptionBlock.contains(jumpDescriptor.getBoundingBlock(), nextElement)) {
					bLeadsOutOfBound = true;
				}
				
				// Reaching the leader decides removal, so the scan stops there.
				if (finallyBlock.getLeader().equals(nextElement)) { 
					bLeadsToFinallyLeader = true;
					break;
				}
			}
			
			// do not track: bringing back directly to finally leader or 
			// staying inside the bounding block
			if (bLeadsToFinallyLeader || !bLeadsOutOfBound) {  
				jumpIterator.remove();
			}
		}
	}
	
	/**
	 * Walks from the jump target's containing block outward and returns the first block that also
	 * contains the jump. Passing through a finally returns the try or catch holding the jump
	 * instead. A null target, or a jump that no enclosing block contains, returns null.
	 */
	protected static IExceptionBlock getBoundingBlockForJumpFlow(final IJumpInFlow jumpStatement) { 
		final IControlFlowElement targetElement = jumpStatement.getNextFlowElement();
		
		if (targetElement == null) { 
			return null;
		}
		// for while, gotos and break/continue logic is the same
		// we can go to statement right after try/catch or back to the loop start (for continue)
		
		IExceptionBlock containingBlock;
		for (containingBlock = targetElement.getContainingBlock(); containingBlock != null; 
				containingBlock = containingBlock.getContainingBlock()) {
			if (UExceptionBlock.contains(containingBlock, jumpStatement)) {
				return containingBlock;
			}
			
			// returning try if it contains jump
			// returning one of the catches if jump in catch
			if (containingBlock instanceof IFinallyBlock) {
				final IFinallyBlock finallyBlock = (IFinallyBlock) containingBlock;
				
				final ITryBlock tryBlock = finallyBlock.getTryBlock();
				
				if (UExceptionBlock.contains(tryBlock, jumpStatement)) { 
					return tryBlock;
				} else {
					for (ICatchBlock catchBlock : tryBlock.getCatchBlocks()) {
						if (UExceptionBlock.contains(catchBlock, jumpStatement)) {
							return catchBlock;
						}
					}
					// the jump is expected to lie in the try or one of its catches
					throw new IllegalArgumentException("invalid jump");
				}
			}
		}
		
		// no enclosing block contains the jump: method level
		return containingBlock;
	}
	
	/**
	 * Scans every element of the current CFG for jumps inside the finally's try or in its first
	 * matching catch. It pairs each jump with that bounding block, then keeps only the jumps that
	 * filterJumpDescriptorsForFinally leaves. The order of the result follows the CFG's iteration
	 * order.
	 */
	protected static Collection<JumpDescriptor> findJumpDescriptors(
			final IControlFlowElement currentElement, final IFinallyBlock finallyBlock) {
		
		final Collection<JumpDescriptor> result = new LinkedList<>();
		
		final ITryBlock tryBlock = finallyBlock.getTryBlock();
		final ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
		
		for (IControlFlowElement cfe : currentElement.getCfg()) {
			if (cfe instanceof IJumpInFlow) { 
				if (UExceptionBlock.contains(tryBlock, cfe)) {
					result.add(new JumpDescriptor(tryBlock, (IJumpInFlow) cfe));
				} else {
					for (int i = 0; i < aCatchBlocks.length; i++) {
						if (UExceptionBlock.contains(aCatchBlocks[i], cfe)) {
							result.add(new JumpDescriptor(aCatchBlocks[i], (IJumpInFlow) cfe));
							break;
						}
					}
				}
			}
		}
		
		filterJumpDescriptorsForFinally(finallyBlock, result);
		
		return result;
	}
	
	/**
	 * Pairs a jump with the try or catch block it sits in, which is the block it must leave to
	 * need the finally.
	 */
	protected static final class JumpDescriptor { 
		private IExceptionBlock _boundingBlock = null;
		private IJumpInFlow _jump = null; 
		
		public JumpDescriptor(IExceptionBlock boundBlock, IJumpInFlow jump) { 
			_boundingBlock = boundBlock;
			_jump = jump;
		}
		
		public IJumpInFlow getJump() { 
			return _jump;
		}
		
		public IExceptionBlock getBoundingBlock() { 
			return _boundingBlock;
		}
	}

	private static int getPossibleTermintorEnterThreshold() { 
		return _DEFAULT_POSSIBLE_TERMINATOR_ENTER_THRESHOLD;
	}
}
