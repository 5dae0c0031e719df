/*
 * Computes which exception types can escape each analysed method, and guesses which call inside a
 * try block feeds a catch clause that no known thrown type reaches. analyzeGraph runs once per
 * control-flow graph: it seeds each method's escaping types from its own throw statements and
 * notes try blocks that have unreachable catch clauses. postInitialize then pushes escaping types
 * from callees to callers over the call graph, first in bottom-up order and then in repeated
 * passes over methods left in cycles, and finally attributes the unreachable catches. Subclasses
 * decide what surrounding blocks catch, record throwers and build the result, and all steps share
 * the maps held in the fields.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.IThrownTypesProvider;
import com.ellelia.flowanalysis.common.core.analyser.Messages;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.UCollections;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public abstract class CompactExceptionsFinderBuilder implements ICompactPreanalysisBuilder {

	/**
	 * Joins a method unique id and a block id into one cache key; see getBlockUniqueId.
	 */
	public static final String BLOCK_UNIQUE_ID_DELIMITER = "#_" + "#_" + "#";

	protected final IThrownTypesProvider _throwsProvider;

	/**
	 * Keyed by method identifier, not unique id; values are ids of types that can escape that
	 * method. Grows during propagation, and each growth makes processMethodCall report a change.
	 */
	protected final MultiMap<String, String> _methodToThrownTypesMap;

	/**
	 * Keyed by block unique id. This class only reads it, to judge whether a try block's catch
	 * clauses are reachable.
	 */
	protected final MultiMap<String, String> _blockToThrownTypesMap;

	/**
	 * Keyed by getBlockUniqueId(method unique id, block id). findExceptionBlock fills it one whole
	 * graph at a time.
	 */
	protected final Map<String, ICompactExceptionBlock> _exceptionBlockCache;

	/**
	 * Try blocks with at least one catch clause judged unreachable when analyzeGraph saw them.
	 * They are processed in insertion order by addPossibleExceptions.
	 */
	private final Set<Pair<ICompactCfg, Integer>> _tryBlocks;

	/**
	 * Keyed by (unique id of the calling method, index of the call in its graph); values are
	 * caught types attributed to that call.
	 */
	protected final MultiMap<Pair<String, Integer>, String> _methodCallToPossibleThrownTypeMap;

	/**
	 * The first unique id seen for each method identifier wins. The dump uses it to turn
	 * identifier keys back into model atoms.
	 */
	protected final Map<String, String> _methodIdentifierToIdMap;

	/**
	 * Filled alongside _exceptionBlockCache so that the dump can fetch the full graph that owns a
	 * compact block.
	 */
	protected final Map<ICompactExceptionBlock, ICfgIdentifier> _blockToCompactCfgIdentifier;

	protected final IAggregatedGraphsRepository _graphsRepository;

	/**
	 * Upper bound on the number of fixed-point passes in analyzeMethods.
	 */
	private static final int _INFINITY_LOOP_PROTECTION = 1000;

	public CompactExceptionsFinderBuilder(IAggregatedGraphsRepository graphsRepository, IThrownTypesProvider throwsProvider) {

		_methodToThrownTypesMap = new MultiMap<>();
		_blockToThrownTypesMap = new MultiMap<>();
		_exceptionBlockCache = new HashMap<>();
		_tryBlocks = new LinkedHashSet<>();
		_methodCallToPossibleThrownTypeMap = new MultiMap<>();
		_methodIdentifierToIdMap = new LinkedHashMap<>();
		_blockToCompactCfgIdentifier = new LinkedHashMap<>();

		_graphsRepository = graphsRepository;
		_throwsProvider = throwsProvider;

	}

	protected abstract void addThrower(String sMethodIdentifier, String sThrownType, ICompactControlFlowElement element);

	protected abstract void scanAndRemoveCaughtTypes(ICompactCfg compactCfg, ICompactExceptionBlock block, ICompactControlFlowElement element, Set<String> thrownTypes);

	public abstract IExceptionsFinder getResult();

	private Set<String> collectThrownTypes(ICompactCfg compactCfg) {

		// A linked set keeps the types in throw-statement order and drops a type thrown twice.
		Set<String> thrownTypes = new LinkedHashSet<>();

		for (ICompactThrowStatement compactThrowStatement : compactCfg.getThrowStatements()) {
			processThrowStatement(thrownTypes, compactCfg, compactThrowStatement);
		}

		return thrownTypes;

	}

	private static void getAllSupertypes(Set<String> superTypes, String sTypeId) {

		// The starting type is always added, so a type unknown to the cache yields a set holding
		// only itself. Each known supertype is walked recursively.
		superTypes.add(sTypeId);
		
		ICompactType compactType = CompactLanguageElementsCache.INSTANCE.getType(sTypeId);
		if (compactType != null) {
			for (String sSuperTypeId : compactType.getSuperTypes()) {
				getAllSupertypes(superTypes, sSuperTypeId);
			}
		}

	}

	/**
	 * A caught class matches a thrown class when it is the same type or any transitive supertype
	 * of it. For example, with B extending A, catching A matches a thrown B, but catching B does
	 * not match a thrown A.
	 */
	private static boolean isCaughtSimple(String caughtSimpleTypeId, String thrownSimpleTypeId) {

		ICompactType caughtSimpleType = CompactLanguageElementsCache.INSTANCE.getType(caughtSimpleTypeId);
		ICompactType thrownSimpleType = CompactLanguageElementsCache.INSTANCE.getType(thrownSimpleTypeId);

		String sCaughtSimpleTypeId = caughtSimpleType.getId();
		if (sCaughtSimpleTypeId.equals(thrownSimpleType.getId())) {
			return true;
		}


		Set<String> superTypes = new LinkedHashSet<>();
		getAllSupertypes(superTypes, thrownSimpleType.getId());

		for (String sSuperTypeId : superTypes) {
			if (sCaughtSimpleTypeId.equals(sSuperTypeId)) {
				return true;
			}
		}

		return false;

	}

	private static boolean isCaughtPointer(ICompactGeneralType caughtType, ICompactGeneralType thrownType) {

		// Compares what the two pointers point to, not the pointer types themselves.
		ICompactGeneralType caughtElementType = CompactLanguageElementsCache.INSTANCE.getGeneralType(caughtType.getElementTypeId());
		ICompactGeneralType thrownElementType = CompactLanguageElementsCache.INSTANCE.getGeneralType(thrownType.getElementTypeId());

		// A pointer to a const element may only be caught by a pointer whose element is also
		// const. Otherwise a thrown "const X*" would match a caught "X*".
		if (thrownElementType.getNonConstTypeId() != null && caughtElementType.getNonConstTypeId() == null) {
			return false;
		}

		return isCaught(caughtType.getElementTypeId(), thrownType.getElementTypeId());

	}

	/**
	 * True as soon as any one of the caught types matches the thrown type. An empty array gives
	 * false.
	 */
	private static boolean isCaught(String[] sCaughtTypeIds, String sThrownTypeId) {

		for (String sCaughtTypeId : sCaughtTypeIds) {
			if (isCaught(sCaughtTypeId, sThrownTypeId)) {
				return true;
			}
		}

		return false;

	}

	/**
	 * Decides whether a handler of the caught type accepts the thrown type. Both types are first
	 * reduced by dropping a by-reference wrapper and then a const qualifier, and are then compared
	 * by kind: primitive, class, type parameter, array or pointer.
	 */
	private static boolean isCaught(String sCaughtTypeId, String sThrownTypeId) {

		// Identical ids match at once, before any cache lookups.
		if (sThrownTypeId.equals(sCaughtTypeId)) {
			return true;
		}

		ICompactGeneralType thrownType = CompactLanguageElementsCache.INSTANCE.getGeneralType(sThrownTypeId);
		ICompactGeneralType caughtType = CompactLanguageElementsCache.INSTANCE.getGeneralType(sCaughtTypeId);

		// By-reference is removed before const, so a "const X&" becomes X after both steps.
		if (caughtType.isByRef()) {
			caughtType = CompactLanguageElementsCache.INSTANCE.getGeneralType(caughtType.getElementTypeId());
		}
		if (thrownType.isByRef()) {
			thrownType = CompactLanguageElementsCache.INSTANCE.getGeneralType(thrownType.getElementTypeId());
		}

		if (caughtType.getNonConstTypeId() != null) {
			caughtType = CompactLanguageElementsCache.INSTANCE.getGeneralType(caughtType.getNonConstTypeId());
		}
		if (thrownType.getNonConstTypeId() != null) {
			thrownType = CompactLanguageElementsCache.INSTANCE.getGeneralType(thrownType.getNonConstTypeId());
		}

		boolean bIsCaughtPrimitive = caughtType.isPrimitive();
		boolean bIsThrownPrimitive = thrownType.isPrimitive();
		// Two primitives match only when they are the exact same type after stripping; no widening
		// is considered.
		if (bIsCaughtPrimitive && bIsThrownPrimitive) {
			return caughtType.getId().equals(thrownType.getId());
		}

		boolean bIsCaughtSimple = caughtType.getSimpleTypeId() != null;
		boolean bIsThrownSimple = thrownType.getSimpleTypeId() != null;

		// A primitive with no simple-type id can never match a non-primitive.
		if ((bIsCaughtPrimitive && !bIsCaughtSimple) || (bIsThrownPrimitive && !bIsThrownSimple)) {
			return false;
		}

		if (bIsCaughtSimple && bIsThrownSimple) {
			return isCaughtSimple(caughtType.getSimpleTypeId(), thrownType.getSimpleTypeId());
		}

		// A type-parameter handler accepts anything that reaches this point. A type-parameter
		// thrown type is accepted only by one, which is checked on the next step.
		if (caughtType.isTypeParameter()) {
			return true;
		}

		if (thrownType.isTypeParameter()) {
			return false;
		}

		if (!bIsCaughtSimple && !bIsThrownSimple) {

			int[] aCaughtDimensions = caughtType.getDimensions();
			int[] aThrownDimensions = thrownType.getDimensions();

			// Two arrays match only with equal dimension arrays element by element, and then only
			// if their component types match recursively. An array never matches a non-array.
			if (aCaughtDimensions.length > 0 && aThrownDimensions.length > 0) {

				if (aCaughtDimensions.length != aThrownDimensions.length) {
					return false;
				}

				for (int i = 0; i < aCaughtDimensions.length; i++) {
					if (aCaughtDimensions[i] != aThrownDimensions[i]) {
						return false;
					}
				}

				return isCaught(caughtType.getComponentTypeId(), thrownType.getComponentTypeId());

			}

			else if (aCaughtDimensions.length <= 0 && aThrownDimensions.length <= 0) {

				boolean bIsCaughtPointer = caughtType.isPointer();
				boolean bIsThrownPointer = thrownType.isPointer();

				if (bIsCaughtPointer && bIsThrownPointer) {
					return isCaughtPointer(caughtType, thrownType);
				}

				else if (!bIsCaughtPointer && !bIsThrownPointer) {

					// Two non-array, non-pointer, non-class types are not expected here, so this
					// case is logged and treated as not caught.
					Logger.INSTANCE.error("UModelGeneralType.isCaught(): Unexpected type received" + IStringConstants.LINE_SEPARATOR +
							"LHS type: " + caughtType.getId() + IStringConstants.LINE_SEPARATOR +
							"RHS type: " + thrownType.getId());

					return false;

				}

				return false;

			}

			return false;

		}

		return false;

	}

	/**
	 * Looks the block up in the cache. On a miss it loads every block of this graph at once, so
	 * later lookups in the same method are hits. The result is null when the graph has no block
	 * with that id.
	 */
	protected ICompactExceptionBlock findExceptionBlock(ICompactCfg compactCfg, int blockId) {

		ICompactExceptionBlock result;

		String sBlockUniqueId = getBlockUniqueId(compactCfg.getMethodUniqueId(), blockId);
		result = _exceptionBlockCache.get(sBlockUniqueId);

		if (result != null) {
			return result;
		}

		else {
			for (ICompactExceptionBlock block : compactCfg.getExceptionBlocks()) {
				_exceptionBlockCache.put(getBlockUniqueId(compactCfg.getMethodUniqueId(), block.getId()), block);
				// Each block is mapped to an identifier of the graph it came from, built from the
				// method identifier, version and element count. dumpPreanalysisData needs it to
				// retrieve the full graph.
				_blockToCompactCfgIdentifier.put(block, DefaultCfgIdentifierFactory.INSTANCE.create(compactCfg.getMethodIdentifier(), compactCfg.getVersion(), compactCfg.getNoOfElements()));
			}
		}

		return _exceptionBlockCache.get(sBlockUniqueId);

	}

	/**
	 * For example, method unique id "m" and block 4 give "m#_#_#4".
	 */
	public static String getBlockUniqueId(String sMethodUniqueId, int blockId) {
		return sMethodUniqueId + BLOCK_UNIQUE_ID_DELIMITER + blockId;
	}

	/**
	 * Removes from thrownTypes every type that one of the block's catch clauses handles. It looks
	 * only at this block's catch clauses, not at enclosing blocks, and mutates the caller's set.
	 */
	protected void removeCaughtTypes(ICompactCfg compactCfg, ICompactExceptionBlock block, Set<String> thrownTypes) {

		for (Integer id : block.getCatchBlocksIds()) {

			ICompactExceptionBlock catchBlock = findExceptionBlock(compactCfg, id);

			// A catch-all handles everything, so the set is emptied and the remaining clauses are
			// not examined.
			if (catchBlock.isCatchAll()) {
				thrownTypes.clear();
				return;
			}

			String[] sCaughtTypeIds = catchBlock.getCaughtTypeIds();
			// An explicit iterator is used so that matched types can be removed while iterating.
			Iterator<String> iter = thrownTypes.iterator();

			while (iter.hasNext()) {

				if (isCaught(sCaughtTypeIds, iter.next())) {
					iter.remove();
				}

			}

		}

	}

	private void processThrowStatement(Set<String> thrownTypes, ICompactCfg compactCfg, ICompactThrowStatement throwStatement) {

		// Each throw is judged on its own in a one-element set, so that what surrounds this
		// statement cannot affect other throws.
		String sThrownType = throwStatement.getThrownTypeId();

		Set<String> statementThrownTypes = new LinkedHashSet<>();
		statementThrownTypes.add(sThrownType);

		scanAndRemoveCaughtTypes(compactCfg, findExceptionBlock(compactCfg, throwStatement.getContainingBlockId()), throwStatement, statementThrownTypes);

		// The type survived every enclosing handler, so it escapes the method and this statement
		// is recorded as its thrower.
		if (statementThrownTypes.size() > 0) {
			thrownTypes.add(sThrownType);
			addThrower(compactCfg.getMethodIdentifier(), sThrownType, throwStatement);
		}

	}

	/**
	 * Pushes a callee's escaping types up to the calling method. It strips what the handlers
	 * around the call site catch, adds what remains to the caller's set and records the call as
	 * thrower of each remaining type. It returns true only when the caller's set grew. It mutates
	 * thrownTypes, which is why callers pass a copy.
	 */
	private boolean processMethodCall(Set<String> thrownTypes, ICompactCfg compactCfg, ICompactMethodCall methodCall) {

		boolean bChange = false;

		scanAndRemoveCaughtTypes(compactCfg, findExceptionBlock(compactCfg, methodCall.getContainingBlockId()), methodCall, thrownTypes);

		if (thrownTypes.size() > 0) {

			String sCallingMethodId = methodCall.getCompactCfg().getMethodIdentifier();

			// Registers the caller's unique id on first sight, because a caller may reach this
			// point without its own throw statements.
			if (!_methodIdentifierToIdMap.containsKey(compactCfg.getMethodIdentifier())) {
				_methodIdentifierToIdMap.put(compactCfg.getMethodIdentifier(), compactCfg.getMethodUniqueId());
			}

			if (thrownTypes.size() > 0) {
				bChange = _methodToThrownTypesMap.addAll(sCallingMethodId, thrownTypes);
			}

			for (String sThrownType : thrownTypes) {
				addThrower(compactCfg.getMethodIdentifier(), sThrownType, methodCall);
			}

		}

		return bChange;

	}

	/**
	 * Propagation runs in two phases. The bottom-up pass settles every method that is not in a
	 * call cycle. The methods it leaves are then re-propagated until no caller's set grows, or
	 * until _INFINITY_LOOP_PROTECTION passes have run.
	 */
	private void analyzeMethods(CompactMethodCallGraph callGraph, IProgressMonitor progress) {

		List<String> filteredMethods = processMethodsLinear(callGraph, progress);

		int loopCount = 0;
		while (filteredMethods.size() > 0 && loopCount < _INFINITY_LOOP_PROTECTION) {
			filteredMethods = processMethodsNonLinear(callGraph, filteredMethods, progress, loopCount);
			++loopCount;
		}

		if (loopCount >= _INFINITY_LOOP_PROTECTION) {
			Logger.INSTANCE.warn("Loop broke, more than " + _INFINITY_LOOP_PROTECTION + " iterations detected!");
		}

	}

	/**
	 * Processes methods in callee-before-caller order, using a count per caller of its calls to
	 * other methods, in the style of a topological sort. A method enters the queue once all its
	 * outgoing calls have been processed, so its escaping types are final when they are pushed to
	 * its callers. Methods never dequeued, those in or above a cycle, are returned.
	 */
	private List<String> processMethodsLinear(CompactMethodCallGraph callGraph, IProgressMonitor monitor) {

		List<String> methods = callGraph.getCalledMethodsIdentifiers();

		ProgressDisplayHints hints = ProgressDisplayHints.severity(MessageSeverity.NORMAL);
		hints.bShowTicksInIntervals = true;
		monitor.setDisplayHints(hints);
		// Two ticks per method are budgeted: one in the counting loop and one per dequeued method.
		monitor.startTask(UFormat.format(Messages.ExceptionsFinder_TASK, 1), 2 * methods.size() + 1);
		
		if(UCollections.isEmpty(methods)) {
			monitor.endTask();
			return methods;
		}

		Map<String, Integer> methodToMethodCallsCounter = new LinkedHashMap<>();

		for (String sCalledMethodIdentifier : methods) {

			List<ICompactMethodCall> calls = callGraph.getMethodCallsToMethodFromIdentifier(sCalledMethodIdentifier);

			for (ICompactMethodCall methodCall : calls) {

				String sCallingMethodIdentifier = methodCall.getCompactCfg().getMethodIdentifier();

				// Self-calls are not counted, otherwise a directly recursive method could never
				// reach zero and enter the queue.
				if (!sCalledMethodIdentifier.equals(sCallingMethodIdentifier)) {

					Integer counter = methodToMethodCallsCounter.get(sCallingMethodIdentifier);
					if (counter == null) {
						counter = 0;
					}

					methodToMethodCallsCounter.put(sCallingMethodIdentifier, counter + 1);
				}

			}

			monitor.tick();
		}

		Queue<String> methodsQueue = new LinkedList<>();

		// Methods with no counted outgoing calls are the leaves, where the bottom-up walk starts.
		for (String sMethodIdentifier : methods) {
			if (!methodToMethodCallsCounter.containsKey(sMethodIdentifier)) {
				methodsQueue.add(sMethodIdentifier);
			}
		}

		while (!methodsQueue.isEmpty()) {

			String sMethodIdentifier = methodsQueue.poll();
			// Removing it here leaves only unsettled methods in the list that is returned.
			methods.remove(sMethodIdentifier);

			Set<String> thrownTypes = _methodToThrownTypesMap.get(sMethodIdentifier);

			for (ICompactMethodCall methodCall : callGraph.getMethodCallsToMethodFromIdentifier(sMethodIdentifier)) {

				String sCallingMethodIdentifier = methodCall.getCompactCfg().getMethodIdentifier();

				Integer counter = methodToMethodCallsCounter.get(sCallingMethodIdentifier);
				if (counter == null) {
					counter = 0;
				}

				// For example, a caller with two counted calls reaches zero only after both
				// callees have been dequeued. It is queued exactly when the count hits zero.
				methodToMethodCallsCounter.put(sCallingMethodIdentifier, --counter);

				if (counter == 0) {
					methodsQueue.add(sCallingMethodIdentifier);
				}

				if (thrownTypes != null && thrownTypes.size() > 0) {
					// Passes a copy, because processMethodCall strips caught types from the set it
					// gets and would otherwise shrink the callee's stored set.
					processMethodCall(new LinkedHashSet<>(thrownTypes), methodCall.getCompactCfg(), methodCall);
				}

			}

			monitor.tick();
		}

		monitor.endTask();
		return methods;

	}

	/**
	 * Runs one fixed-point pass. Every listed method pushes its current escaping types to all of
	 * its callers. Callers whose sets grew are returned for the next pass, and a caller appears
	 * once for each call that grew its set.
	 */
	private List<String> processMethodsNonLinear(CompactMethodCallGraph callGraph, List<String> methods, IProgressMonitor monitor, int loopCount) {

		List<String> changedMethods = new ArrayList<>();

		ProgressDisplayHints hints = ProgressDisplayHints.severity(MessageSeverity.NORMAL);
		hints.bShowTicksInIntervals = true;
		monitor.setDisplayHints(hints);
		monitor.startTask(UFormat.format(Messages.ExceptionsFinder_TASK, loopCount + 2), methods.size());

		for (String sMethodIdentifier : methods) {

			Set<String> thrownTypes = _methodToThrownTypesMap.get(sMethodIdentifier);

			// A method with nothing escaping has nothing to propagate.
			if (thrownTypes == null || thrownTypes.size() == 0) {
				monitor.tick();
				continue;
			}

			for (ICompactMethodCall methodCall : callGraph.getMethodCallsToMethodFromIdentifier(sMethodIdentifier)) {
				if (processMethodCall(new LinkedHashSet<>(thrownTypes), methodCall.getCompactCfg(), methodCall)) {
					changedMethods.add(methodCall.getCompactCfg().getMethodIdentifier());
				}
			}

			monitor.tick();
		}

		monitor.endTask();
		return changedMethods;

	}

	/**
	 * Walks outward from the call's innermost block through each containing block until -1, which
	 * ends the chain. It reports whether blockId is on that chain, so calls nested deeper inside
	 * the block also count.
	 */
	private boolean isMethodCallInBlock(ICompactCfg compactCfg, ICompactMethodCall methodCall, int blockId) {
		for(int containingBlockId = methodCall.getContainingBlockId(); containingBlockId != -1;) {
			if(blockId == containingBlockId) {
				return true;
			} else {
				ICompactExceptionBlock exceptionBlock = findExceptionBlock(compactCfg, containingBlockId);
				containingBlockId = exceptionBlock.getContainingBlockId();
			}
		}
		return false;
	}

	/**
	 * Collects the calls anywhere inside the block, nested blocks included, in graph order.
	 */
	private Set<ICompactMethodCall> getMethodCallsForBlock(ICompactCfg compactCfg, int blockId) {
		Set<ICompactMethodCall> result = new LinkedHashSet<>();
		for (ICompactMethodCall compactMethodCall : compactCfg.getMethodCalls()) {
			if (isMethodCallInBlock(compactCfg, compactMethodCall, blockId)) {
				result.add(compactMethodCall);
			}
		}
		return result;
	}

	// Ranks how likely the call target is to throw: binary methods highest, then abstract/native and virtual ones
	private int getThrowPossibility(ICompactMethodCall methodCall) {
		// A target unknown to the cache scores 0.
		ICompactMethod method = CompactLanguageElementsCache.INSTANCE.getMethod(methodCall.getTargetBinaryMethodUniqueId());
		if (method == null) {
			return 0;
		}
		if (method.isBinary()) {
			return 3;
		}
		// A non-binary method scores at most 2. For example, an abstract virtual method scores 2
		// and a plain non-virtual method scores 0.
		int result = 0;
		long flags = method.getFlags();
		if (UFlags.isAbstract(flags) || UFlags.isNative(flags))
			result++;
		if (UFlags.isVirtual(flags))
			result++;
		return result;
	}

	/**
	 * Reports whether an exception of the given type, thrown by the call, would travel outward
	 * unhandled as far as the try block tryBlockId. Starting at the call's block, it climbs to
	 * each enclosing try block. It returns false as soon as an inner try has a catch-all or a
	 * clause that handles the type, and returns true on reaching tryBlockId itself.
	 */
	private boolean isExceptionCaughtHere(ICompactCfg compactCfg, ICompactMethodCall methodCall, String sThrownTypeId, int tryBlockId) {
		ICompactExceptionBlock exceptionBlock = findExceptionBlock(compactCfg, methodCall.getContainingBlockId());
		while (true) {
			// Non-try blocks, such as catch or finally bodies, are skipped while climbing. A null
			// result means the chain left the method.
			while (exceptionBlock != null && exceptionBlock.getBlockType() != ICompactExceptionBlock.BlockType.TRY_BLOCK) {
				exceptionBlock = findExceptionBlock(compactCfg, exceptionBlock.getContainingBlockId());
			}
			if (exceptionBlock == null) {
				return false;
			} else if (exceptionBlock.getId() == tryBlockId) {
				return true;
			}
			// Only catch clauses of tries nested inside the target are checked here; the target's
			// own clauses are never examined.
			for (int catchBlockId : exceptionBlock.getCatchBlocksIds()) {
				ICompactExceptionBlock catchBlock = findExceptionBlock(compactCfg, catchBlockId);
				if (catchBlock.isCatchAll()) {
					return false;
				}
				String[] sTypeIds = catchBlock.getCaughtTypeIds();
				if (isCaught(sTypeIds, sThrownTypeId)) {
					return false;
				}
			}
			exceptionBlock = findExceptionBlock(compactCfg, exceptionBlock.getContainingBlockId());
		}
	}

	/**
	 * For each recorded try block, each catch clause that none of the block's recorded thrown
	 * types reaches gets a candidate call assigned. When no types are recorded for the block,
	 * every clause counts as unreachable.
	 */
	private void addPossibleExceptions(Set<Pair<ICompactCfg, Integer>> tryBlocks) {
		for (Pair<ICompactCfg, Integer> pair : tryBlocks) {
			ICompactCfg compactCfg = pair.getFirst();
			Integer tryBlockId = pair.getSecond();
			ICompactExceptionBlock tryBlock = findExceptionBlock(compactCfg, tryBlockId);
			Set<Integer> catchBlocksIds = tryBlock.getCatchBlocksIds();
			Set<String> thrownTypes = _blockToThrownTypesMap.get(getBlockUniqueId(compactCfg.getMethodUniqueId(), tryBlockId));
			for (Integer catchBlockId : catchBlocksIds) {
				if (!isCatchBlockReachable(compactCfg, catchBlockId, thrownTypes)) {
					addPossibleExceptions(compactCfg, tryBlockId, catchBlockId);
				}
			}
		}
	}

	/**
	 * Picks, among calls inside the try block, the one with the highest throw possibility for
	 * which some caught type would reach this try. For example, a binary call scoring 3 beats an
	 * abstract virtual call scoring 2.
	 */
	private void addPossibleExceptions(ICompactCfg compactCfg, Integer tryBlockId, Integer catchBlockId) {
		ICompactMethodCall suspiciousCall = null;
		String suspiciousCaughtTypeId = null;
		String[] sCaughtTypeIds = findExceptionBlock(compactCfg, catchBlockId).getCaughtTypeIds();
		int bestMethodCallThrowPossibility = 0;

		for (ICompactMethodCall methodCall : getMethodCallsForBlock(compactCfg, tryBlockId)) {
			for (String sCaughtTypeId : sCaughtTypeIds) {
				int actualMethodCallThrowPossibility = getThrowPossibility(methodCall);
				// The comparison is strict and starts from 0. A call scoring 0 is therefore never
				// chosen, and on a tie the first call found in graph order is kept.
				if (actualMethodCallThrowPossibility > bestMethodCallThrowPossibility && isExceptionCaughtHere(compactCfg, methodCall, sCaughtTypeId, tryBlockId)) {
					bestMethodCallThrowPossibility = actualMethodCallThrowPossibility;
					suspiciousCall = methodCall;
					suspiciousCaughtTypeId = sCaughtTypeId;
				}
			}
		}

		if (suspiciousCall != null && suspiciousCaughtTypeId != null) {
			// Records the guess and then feeds the caught type through scanAndRemoveCaughtTypes as
			// if the chosen call had thrown it.
			_methodCallToPossibleThrownTypeMap.add(new Pair<String, Integer>(suspiciousCall.getCompactCfg().getMethodUniqueId(), suspiciousCall.getIndex()), suspiciousCaughtTypeId);
			Set<String> types = new LinkedHashSet<>();
			types.add(suspiciousCaughtTypeId);
			scanAndRemoveCaughtTypes(compactCfg, findExceptionBlock(compactCfg, suspiciousCall.getContainingBlockId()), suspiciousCall, types);
		}
	}

	/**
	 * A catch clause is reachable when any recorded thrown type matches it. A catch-all is
	 * reachable when at least one type is recorded.
	 */
	private boolean isCatchBlockReachable(ICompactCfg compactCfg, int catchBlockId, Set<String> thrownTypes) {
		if (thrownTypes == null) {
			return false;
		}
		ICompactExceptionBlock catchBlock = findExceptionBlock(compactCfg, catchBlockId);
		String[] sCaughtTypeIds = catchBlock.getCaughtTypeIds();
		if (thrownTypes.size() > 0 && catchBlock.isCatchAll()) {
			return true;
		}
		for (String sTypeId : thrownTypes) {
			if (isCaught(sCaughtTypeIds, sTypeId)) {
				return true;
			}
		}
		return false;
	}

	private boolean doesTryBlockHaveUnreachableCatchBlocks(ICompactCfg compactCfg, ICompactExceptionBlock tryBlock) {
		Set<Integer> catchBlocksIds = tryBlock.getCatchBlocksIds();
		if (catchBlocksIds.isEmpty()) {
			return false;
		}
		int tryBlockId = tryBlock.getId();
		Set<String> thrownTypes = _blockToThrownTypesMap.get(getBlockUniqueId(compactCfg.getMethodUniqueId(), tryBlockId));
		// When nothing is recorded as thrown into the try block, every catch clause counts as
		// unreachable.
		if (thrownTypes == null || thrownTypes.size() == 0) {
			return true;
		}
		for (Integer catchBlockId : catchBlocksIds) {
			if (!isCatchBlockReachable(compactCfg, catchBlockId, thrownTypes)) {
				return true;
			}
		}
		return false;

	}

	@Override
	public void analyzeGraph(ICompactCfg compactCfg) {

		Set<String> thrownTypes = collectThrownTypes(compactCfg);
		_methodToThrownTypesMap.addAll(compactCfg.getMethodIdentifier(), thrownTypes);
		
		if(!_methodIdentifierToIdMap.containsKey(compactCfg.getMethodIdentifier())) {
			_methodIdentifierToIdMap.put(compactCfg.getMethodIdentifier(), compactCfg.getMethodUniqueId());
		}
		
		for (ICompactExceptionBlock block : compactCfg.getExceptionBlocks()) {
			if ((block.getBlockType() == ICompactExceptionBlock.BlockType.TRY_BLOCK) && doesTryBlockHaveUnreachableCatchBlocks(compactCfg, block)) {
				_tryBlocks.add(new Pair<ICompactCfg, Integer>(compactCfg, block.getId()));
			}
		}
	}

	@Override
	public void postInitialize(IMethodCallGraph callGraph, IProgressMonitor progress) {
		// Propagation runs first, so that the caught-type recording done by the propagation step
		// is in place before unreachable catches are attributed.
		analyzeMethods((CompactMethodCallGraph) callGraph, progress);
		addPossibleExceptions(_tryBlocks);
	}

	@Override
	public void dumpPreanalysisData(PreanalysisDumper dumper) {

		// Converts each of the three maps from string ids to model objects and writes them in
		// sorted order.
		dumper.startDumpingAnalyser("ExceptionsFinderBuilder_results");
		{

			// dump _methodToThrownTypesMap
			{

				Map<IModelAtom, IModelAtom[]> methodToThrownTypesMap = new LinkedHashMap<>();

				for (Map.Entry<String, Set<String>> entry : _methodToThrownTypesMap.entrySet()) {

					// Methods with an empty set are left out of the dump.
					if (entry.getValue().size() == 0) {
						continue;
					}

					String sMethodUniqueId = _methodIdentifierToIdMap.get(entry.getKey());
					IModelAtom method = ULanguageRepository.retrieveOrRead(sMethodUniqueId);

					IModelAtom[] aThrownTypes = new IModelAtom[entry.getValue().size()];
					int index = 0;

					for (String sId : entry.getValue()) {
						aThrownTypes[index++] = ULanguageRepository.retrieveOrRead(sId);
					}

					methodToThrownTypesMap.put(method, aThrownTypes);

				}

				dumper.sortAndDumpMap(methodToThrownTypesMap, "Method_to_thrown_types_map");

			}

			// dump _blockToThrownTypesMap
			{

				Map<IExceptionBlock, IModelAtom[]> blockToThrownTypesMap = new LinkedHashMap<>();

				for (Map.Entry<String, Set<String>> entry : _blockToThrownTypesMap.entrySet()) {

					// The entry's key is a block unique id, and the graph identifier recorded when
					// the block was cached leads back to the full graph.
					ICompactExceptionBlock compactExceptionBlock = _exceptionBlockCache.get(entry.getKey());
					ICfgIdentifier cfgIdentifier = _blockToCompactCfgIdentifier.get(compactExceptionBlock);
					IMethodCfg methodCfg = _graphsRepository.retrieve(cfgIdentifier);

					IExceptionBlock block = PreanalysisDataFactory.getExceptionBlock(compactExceptionBlock, methodCfg);

					IModelAtom[] aThrownTypes = new IModelAtom[entry.getValue().size()];
					int index = 0;

					for (String sId : entry.getValue()) {
						aThrownTypes[index++] = ULanguageRepository.retrieveOrRead(sId);
					}

					blockToThrownTypesMap.put(block, aThrownTypes);

				}

				dumper.sortAndDumpMap(blockToThrownTypesMap, "Block_to_thrown_types_map");

			}

			// dump _methodCallToPossibleThrownTypeMap
			{

				Map<IMethodCall, IModelAtom[]> methodCallToPossibleThrownTypeMap = new LinkedHashMap<>();

				for (Map.Entry<Pair<String, Integer>, Set<String>> entry : _methodCallToPossibleThrownTypeMap.entrySet()) {

					IModelMethod method = (IModelMethod) ULanguageRepository.retrieveOrRead(entry.getKey().getFirst());
					// The key holds a unique id. It is resolved to a method, whose first recorded
					// graph is used to find the call by its index.
					IMethodInfo info = _graphsRepository.getMethodInfoRepository().retrieve(method.getIdentifier());

					// Entries whose method has no graph, or whose index does not denote a method
					// call, are logged and left out of the dump.
					if (info == null || info.getCfgIdentifiers().length == 0) {
						Logger.INSTANCE.error("No cfgs retrieved for method identifier " + method.getIdentifier());
						continue;
					}

					IMethodCfg methodCfg = _graphsRepository.retrieve(info.getCfgIdentifiers()[0]);
					IControlFlowElement methodCall = methodCfg.getCfe(entry.getKey().getSecond());

					if (!(methodCall instanceof IMethodCall)) {
						Logger.INSTANCE.error("Cfe retrieved is not method call. IDentifier and index: " + method.getIdentifier() +" "+ entry.getKey().getSecond());
						continue;
					}

					IModelAtom[] aThrownTypes = new IModelAtom[entry.getValue().size()];
					int index = 0;

					for (String sId : entry.getValue()) {
						aThrownTypes[index++] = ULanguageRepository.retrieveOrRead(sId);
					}

					methodCallToPossibleThrownTypeMap.put((IMethodCall) methodCall, aThrownTypes);

				}

				dumper.sortAndDumpMap(methodCallToPossibleThrownTypeMap, "Method_call_to_possible_thrown_type_map");
			}

		}
	}

}
