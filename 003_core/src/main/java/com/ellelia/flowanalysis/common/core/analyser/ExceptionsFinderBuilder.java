package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlockElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.util.ExceptionsUtil;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.RuntimeLanguageModelException;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.ArrayMultiMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preanalysis logic implementation which provides information about thrown exceptions.
 */
public abstract class ExceptionsFinderBuilder implements IPreAnalyseLogic2 {

  /**
   * Upper bound on fixed-point rounds in analyzeMethods, so propagation over cyclic call graphs
   * cannot run forever.
   */
  private static final int _INFINITY_LOOP_PROTECTION = 1000;

  /**
   * Set whenever a method gains thrown types; analyzeMethods only runs, and only keeps iterating,
   * while this is true.
   */
  private boolean _bMapChanged = false;

  private IMethodCallGraph _callGraph = null;

  private final Set<ITryBlock> _tryBlocks = new LinkedHashSet<ITryBlock>();

  private final PerformanceMeter _postInitializePerformanceMeter;

  /**
   * Mapping between method and all exception types this method may throw.
   */
  private final ArrayMultiMap<IModelMethod, IModelGeneralType> _method2thrownTypesMap;

  /**
   * Provider for thrown types
   */
  private final IThrownTypesProvider _throwsProvider;

  /**
   * @param throwsProvider provider for thrown types
   */
  protected ExceptionsFinderBuilder(IThrownTypesProvider throwsProvider) {
    // The element class is passed so the multimap can hand back typed arrays from get and
    // entrySet.
    _method2thrownTypesMap = new ArrayMultiMap<IModelMethod, IModelGeneralType>(IModelGeneralType.class);

    _postInitializePerformanceMeter = UProfiler.getImportantMeter(this.getClass().getSimpleName() +
      ".postInitialize"); //$NON-NLS-S$
    _throwsProvider = throwsProvider;
  }

  @Override
  public void analyzeGraph(IMethodCfg graph, IProgressMonitor progressMonitor) {
    // Types caught inside the method are already removed, so the map holds only what escapes the
    // method.
    Collection<IModelGeneralType> thrownTypes = this.collectThrownTypes(graph);
    IModelMethod method = graph.getMethod();
    // addAll reports true only when a new type was added, so re-analysing an unchanged graph does
    // not retrigger propagation.
    if (_method2thrownTypesMap.addAll(method, thrownTypes)) {
      this.markMapsAsModified();
    }
    // Only try blocks with at least one unreachable catch are kept; addPossibleExceptions later
    // tries to explain those catches with unchecked exceptions.
    for (ITryBlock tryBlock : ExceptionsUtil.getAllTryBlocks(graph)) {
      if (this.doesTryBlockHaveUnreachableCatchBlocks(tryBlock)) {
        _tryBlocks.add(tryBlock);
      }
    }
  }

  /**
   * Collect exception throws in given method
   * 
   * @param graph CFG to analyze
   * @return collection of reachable thrown types
   */
  public Set<IModelGeneralType> collectThrownTypes(IMethodCfg graph) {
    IModelMethod method = graph.getMethod();
    Set<IModelGeneralType> thrownTypes = new LinkedHashSet<IModelGeneralType>();
    for (IControlFlowElement cfe : graph) {
      if (cfe instanceof IThrowStatement) {
        this.processThrowStatement(thrownTypes, method, (IThrowStatement) cfe);
      } else if (cfe instanceof IMethodCall) {
        this.processBinaryMethodCall(thrownTypes, method, (IMethodCall) cfe);
      }
    }
    return thrownTypes;
  }

  /**
   * Get result of preanalysis
   * 
   * @return {@link ExceptionsFinder} instance
   */
  public abstract ExceptionsFinder getResult();

  @Override
  public void postInitialize(IProgressMonitor progress) throws InitializationFailedException {
    _postInitializePerformanceMeter.start();
    UTLoggerWrapper.debug(Logger.INSTANCE, "ExceptionsFinder.postInitialize started"); //$NON-NLS-S$
    try {
      // Order matters: checked types are propagated through the call graph first, so that
      // getSetOfThrownTypes sees the final sets when unreachable catches are examined.
      this.analyzeMethods(_callGraph.getMethods(), progress);
      this.addPossibleExceptions(progress);
      UTLoggerWrapper.debug(Logger.INSTANCE, "ExceptionsFinder.postInitialize finished successfully"); //$NON-NLS-S$
    } catch (RuntimeLanguageModelException e) {
      Logger.INSTANCE.warn(e);
      // A language-model failure leaves the map partly filled, so it is cleared rather than handed
      // out as a result.
      clearCache();
      throw new InitializationFailedException("Initialization failed in ExceptionsFinder", e);//$NON-NLS-S$
    } finally {
      // A cancelled run also leaves partial data, so the cache is dropped on that path too.
      if (progress.isCanceled()) {
        clearCache();
      }
      UTLoggerWrapper.debug(Logger.INSTANCE, "ExceptionsFinder.postInitialize finished"); //$NON-NLS-S$
      _postInitializePerformanceMeter.stop();
    }
  }

  @Override
  public void preInitialize(IParasoftServiceContext context, IProgressMonitor progressMonitor)
      throws InitializationFailedException {
    _throwsProvider.initialize(context, progressMonitor);
  }

  public void setMethodCallGraph(IMethodCallGraph callGraph) {
    _callGraph = callGraph;
  }

  private boolean isCatchBlockReachable(ICatchBlock catchBlock, Collection<IModelGeneralType> thrownTypes) {
    // Null means nothing is known to be thrown in the block, so every catch counts as unreachable.
    if (thrownTypes == null) {
      return false;
    }
    // A catch-all is reachable as soon as anything at all is thrown; with an empty set it still
    // falls through to false.
    if (thrownTypes.size() > 0 && catchBlock.isCatchAll()) {
      return true;
    }
    for (IModelGeneralType type : thrownTypes) {
      if (UModelGeneralType.isCaught(catchBlock.getCaughtTypes(), type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param tryBlock Try block to analyze
   * @return whether try block has unreachable catch blocks
   */
  private boolean doesTryBlockHaveUnreachableCatchBlocks(ITryBlock tryBlock) {
    ICatchBlock[] catchBlocks = tryBlock.getCatchBlocks();
    if(catchBlocks.length == 0) {
      return false;
    }
    Collection<IModelGeneralType> thrownTypes = this.getSetOfThrownTypes(tryBlock);
    // If any kind of exception can be thrown in try block then all catch blocks are reachable
    // contrary to this if there is no thrown exception then all catch blocks are unreachable,
    // but method isCatchBlockReachable can be used on both cases, because false will be
    // returned on all blocks anyway...
    for (ICatchBlock catchBlock : catchBlocks) {
      if (!this.isCatchBlockReachable(catchBlock, thrownTypes)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Looks for all possible exception throws in given try blocks
   * 
   * @param tryBlocks Try blocks to analyze
   */
  private void addPossibleExceptions(Set<ITryBlock> tryBlocks) {
    for (ITryBlock tryBlock : tryBlocks) {
      // Reassigned on every method call inside the loop and not used after it.
      IModelMethod method = null;
      // block has unreachable catch blocks, so need to check does it have some thrown catched
      // exception type
      ICatchBlock[] catchBlocks = tryBlock.getCatchBlocks();
      Collection<IModelGeneralType> thrownTypes = this.getSetOfThrownTypes(tryBlock);
      for (ICatchBlock catchBlock : catchBlocks) {
        if (!this.isCatchBlockReachable(catchBlock, thrownTypes)) {
          for (IModelGeneralType caughtType : catchBlock.getCaughtTypes()) {
            // need to get real catched exception
            IMethodCall suspiciousCall = null;
            // Only catches whose type maps to an unchecked exception can be explained; any other
            // unreachable catch is left as it is.
            IModelGeneralType caughtUncheckedType = ExceptionsUtil.getUncheckedExceptionType(caughtType);
            if (caughtUncheckedType != null) {
              // Starting at zero means a call whose possibility is zero can never be chosen.
              int bestMethodCallThrowPossibility = 0;
              for (IControlFlowElement element : tryBlock) {
                if (!(element instanceof IMethodCall)) {
                  continue;
                }
                IMethodCall methodCall = (IMethodCall) element;
                method = methodCall.getTargetMethod();
                // ask for possible exceptions throw by this method
                int actualMethodCallThrowPossibility = FAExtensions.getCfgLanguageTools()
                    .canThrowUncheckedExceptions(method);

                // catched exception in catch block should be excepted by method call
                // use only one suspicious method call which has highest possibility
                if (actualMethodCallThrowPossibility > bestMethodCallThrowPossibility &&
                    ExceptionsUtil.isExceptionCaughtHere(methodCall, caughtUncheckedType, tryBlock)) {
                  bestMethodCallThrowPossibility = actualMethodCallThrowPossibility;
                  suspiciousCall = methodCall;
                }
              }
              if (suspiciousCall != null) {
                this.addPossibleThrownType(suspiciousCall, caughtUncheckedType);
                // The chosen type is run through the catch scan from the call's position, so the
                // throwers along its path are recorded by the subclass.
                Collection<IModelGeneralType> collection = new LinkedHashSet<IModelGeneralType>();
                collection.add(caughtUncheckedType);
                this.scanAndRemoveCaughtTypes(suspiciousCall, collection);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Looks for all reachable catch blocks of caught exceptions in methods
   * 
   * @param progress Progress monitor for GUI
   */
  private void addPossibleExceptions(IProgressMonitor progress) {
    this.addPossibleExceptions(_tryBlocks);
  }

  private void addThrowers(IModelMethod method, IMethodCall call, Collection<IModelGeneralType> thrownTypes) {
    for (IModelGeneralType type : thrownTypes) {
      this.addThrower(method, type, call);
    }
  }

  /**
   * Propagates thrown types from methods to their callers until nothing changes.
   * 
   * @param methods methods to analyze
   * @param progress progress monitor
   */
  private void analyzeMethods(List<IModelMethod> methods, IProgressMonitor progress) {

    // Skips the whole propagation when analyzeGraph added nothing.
    if (!this.areMapsModified()) {
      return;
    }

    final TreeMethodCallsVisitor treeMethodCallsVisitor = new TreeMethodCallsVisitor(_callGraph);
    // The linear pass propagates along call chains with no cycles; only the methods stuck in
    // cycles come back for the iterative loop.
    Collection<IModelMethod> filteredMethods = treeMethodCallsVisitor.processMethodsLinear(methods, progress);

    // Starts at 2 because pass 1 is the linear pass; the value is also shown in the progress task
    // title.
    int loopCount = 2;

    // link method calls - collect all method's callers
    final InvestigateMethodCallsVisitor investigateMethodCallsVisitor= new InvestigateMethodCallsVisitor(_callGraph);

    // Each round visits only the methods whose sets changed in the previous round, and stops when
    // a round adds nothing or the cap is reached.
    while (this.areMapsModified() && loopCount < _INFINITY_LOOP_PROTECTION) {
      this.markMapsAsUnmodified();

      investigateMethodCallsVisitor.processMethods(filteredMethods, loopCount, progress);

      filteredMethods = investigateMethodCallsVisitor.getChanges();

      loopCount++;
    }
    // The loop exits with loopCount equal to the cap, so this strict check never fires even when
    // the cap is what ended it.
    if (loopCount > _INFINITY_LOOP_PROTECTION) {
      Logger.INSTANCE.warn("Loop broke, more than 1000 iterations detected!");//$NON-NLS-S$
    }
  }

  private boolean areMapsModified() {
    return _bMapChanged;
  }

  private void markMapsAsModified() {
    _bMapChanged = true;
  }

  private void markMapsAsUnmodified() {
    _bMapChanged = false;
  }

  private void processBinaryMethodCall(Set<IModelGeneralType> thrownTypes, IModelMethod method, IMethodCall methodCall) {
    IModelMethod targetMethod = methodCall.getTargetMethod();
    IModelGeneralType[] aThrownTypes = this._throwsProvider.getThrownTypes(targetMethod);
    // in case when this thrown types aren't analyzed
    if (aThrownTypes.length == 0) {
      return;
    }
    // remove these thrown types which aren't thrown here
    Collection<IModelGeneralType> collection = new LinkedHashSet<IModelGeneralType>();
    collection.addAll(Arrays.asList(aThrownTypes));
    // The set is filtered in place by the catch blocks around the call; whatever remains escapes
    // the calling method.
    this.scanAndRemoveCaughtTypes(methodCall, collection);

    if (collection.size() == 0) {
      return;
    }
    // add types - but only these that are thrown
    thrownTypes.addAll(collection);
    this.addThrowers(method, methodCall, collection);
  }

  private void processThrowStatement(Set<IModelGeneralType> thrownTypes, IModelMethod method, IThrowStatement throwStatement) {
    IModelGeneralType type = throwStatement.getThrownValue().getType();
    // A one-element list lets the single thrown type go through the same collection-based catch
    // filter as method calls.
    Collection<IModelGeneralType> thrownException = new ArrayList<IModelGeneralType>(1);
    thrownException.add(type);
    this.scanAndRemoveCaughtTypes(throwStatement, thrownException);
    if (thrownException.size() > 0) {
      thrownTypes.add(type);
      this.addThrower(method, type, throwStatement);
    }
  }

  private void scanAndRemoveCaughtTypes(IControlFlowElement thrower, Collection<IModelGeneralType> thrownTypes) {
    // The thrower serves as both the block to start scanning from and the throwing element.
    this.scanAndRemoveCaughtTypes(thrower, thrower, thrownTypes);
  }

  /**
   * Specify whether possible thrown type should be added
   * 
   * @param methodCall suspicious method call
   * @param caughtException caught unchecked exception type
   */
  protected abstract void addPossibleThrownType(IMethodCall methodCall, IModelGeneralType caughtException);

  /**
   * Specify thrower of given type for given method
   * 
   * @param method method which throws
   * @param typeBinding type which is thrown
   * @param thrower throwing cfe
   */
  protected abstract void addThrower(IModelMethod method, IModelGeneralType typeBinding, IControlFlowElement thrower);

  /**
   * Specify cache clearing
   */
  protected void clearCache() {
    _method2thrownTypesMap.clear();
  }

  /**
   * @return map of thrown types for given method
   */
  protected ArrayMultiMap<IModelMethod, IModelGeneralType> getMethod2thrownTypesMap() {
    return _method2thrownTypesMap;
  }

  /**
   * Specify how to get thrown types in given block
   * 
   * @param tryBlock necessary exception catch block
   * @return thrown types for given catch block
   */
  protected abstract Collection<IModelGeneralType> getSetOfThrownTypes(IExceptionBlock tryBlock);

  /**
   * @return throws provider
   */
  protected IThrownTypesProvider getThrownTypesProvider() {
    return _throwsProvider;
  }

  /**
   * Specify how scan and remove caught types
   * 
   * @param targetBlock target catch block
   * @param thrower where thrown value was thrown
   * @param thrownTypes raw thrown types
   */
  protected abstract void scanAndRemoveCaughtTypes(IExceptionBlockElement targetBlock, IControlFlowElement thrower, Collection<IModelGeneralType> thrownTypes);

  /**
   * Pushes each method's thrown types into its callers again and again; used for methods on call
   * cycles, which the linear pass cannot order.
   */
  private class InvestigateMethodCallsVisitor {

    /**
     * changedMethods contains methods which have changed in thrown map in last iteration
     */
    private Collection<IModelMethod> _changedMethods = new LinkedHashSet<IModelMethod>();

    private IMethodCallGraph _methodsCallsProvider = null;

    public InvestigateMethodCallsVisitor(IMethodCallGraph methodsCallsProvider) {
      _methodsCallsProvider = methodsCallsProvider;
    }

    /**
     * Get changes since last iteration
     * 
     * @return methods whose thrown types changed
     */
    public final Collection<IModelMethod> getChanges() {
      // Returns the set itself, not a copy; processMethods replaces it at the start of each
      // non-empty round.
      return _changedMethods;
    }

    public void processMethods(Collection<IModelMethod> methods, int loopCount, IProgressMonitor progress) {
      int methodCount = methods.size();
      // For an empty input the previous change set is kept, not cleared, but analyzeMethods only
      // gets here when the maps were modified.
      if (methodCount <= 0) {
        return;
      }
      _changedMethods = new LinkedHashSet<IModelMethod>();

      ProgressDisplayHints hints = ProgressDisplayHints.severity(MessageSeverity.NORMAL);
      hints.bShowTicksInIntervals = true;
      progress.setDisplayHints(hints);
      progress.startTask(
          UFormat.format(Messages.ExceptionsFinder_TASK, loopCount), methods.size());
      try {
        for (IModelMethod method : methods) {
          if (progress.isCanceled()) {
            // Returning during cancellation leaves the round partly done; the finally block still
            // ends the progress task.
            return;
          }
          // visit method
          this.visitMethod(method);
          progress.tick();
        }
      } finally {
        progress.endTask();
      }
    }

    public void visitMethod(IModelMethod method) {
      IModelGeneralType[] thrownTypes = _method2thrownTypesMap.get(method);
      if (thrownTypes == null) {
        return;
      }
      List<IModelGeneralType> thrownTypesList = Arrays.asList(thrownTypes);

      // find all callers of this method
      List<IMethodCall> calls = _methodsCallsProvider.getMethodCallsToMethod(method);
      for (IMethodCall call : calls) {
        this.processMethodCall(thrownTypesList, call);
      }
    }

    private void processMethodCall(Collection<IModelGeneralType> thrownTypes, IMethodCall methodCall) {
      Collection<IModelGeneralType> typesThrownByCall = new LinkedHashSet<IModelGeneralType>(thrownTypes);

      scanAndRemoveCaughtTypes(methodCall, typesThrownByCall);
      if (typesThrownByCall.size() == 0) {
        return;
      }

      IModelMethod destinationMethod = methodCall.getCfg().getMethod();
      // A caller counts as changed only when it gains a type, which is what lets the fixed-point
      // loop end.
      if (_method2thrownTypesMap.addAll(destinationMethod, typesThrownByCall)) {
        _changedMethods.add(destinationMethod);
        markMapsAsModified();
      }
      // Throwers are recorded even when no new type was added, so the subclass may receive the
      // same call more than once over several rounds.
      addThrowers(destinationMethod, methodCall, typesThrownByCall);
    }
  }

  /**
   * Represents method call traversal - structure allow for each given method to go over
   * all outedges and increment _iInDegree and then process outedges once again to decrement
   * iInDegree
   */
  private class TreeMethodCallsVisitor {

    private IMethodCallGraph _methodsCallsProvider = null;

    public TreeMethodCallsVisitor(IMethodCallGraph methodsCallsProvider) {
      _methodsCallsProvider = methodsCallsProvider;
    }

    /**
     * A Kahn-style topological walk from callees toward callers: a caller is queued only once all
     * its callees have been processed, so each method's set is complete before it is pushed
     * upward.
     */
    private int runBreadthFirstSearch(LinkedList<IModelMethod> methodsQueue, Map<IModelMethod, TreeElementDescriptor> exceptionCallTree, IProgressMonitor progress) {
      int iCntVisited = 0;
      while (!methodsQueue.isEmpty()) {
        progress.tick();
        IModelMethod method = methodsQueue.removeFirst();
        iCntVisited++;
        // take appropriate entry in map, contains also inDegree of this object updated at Phase 1
        TreeElementDescriptor treeElementDescriptor = exceptionCallTree.get(method);
        // get destination -> update inDegree and if inDegree is 0, then add this method
        // into methodQueue (add last provides semantics as in BFS)
        for (IModelMethod destinationMethod : treeElementDescriptor.outEdges) {
          TreeElementDescriptor destinationMethodTreeElementDescriptor = exceptionCallTree.get(destinationMethod);
          // Self-edges never added to the in-degree, yet this still decrements on them; the
          // self-edge is first in the list, so it runs before any other edge of the method.
          --destinationMethodTreeElementDescriptor.iInDegree;
          if (destinationMethodTreeElementDescriptor.iInDegree == 0) {
            methodsQueue.addLast(destinationMethod);
          }
        }
        // method that was found in methodQueue once again processed
        // check set of thrownTypes of this method
        IModelGeneralType[] thrownTypes = _method2thrownTypesMap.get(method);
        if (thrownTypes == null) {
          continue;
        }
        List<IModelGeneralType> thrownTypesList = Arrays.asList(thrownTypes);
        List<IMethodCall> calls = _methodsCallsProvider.getMethodCallsToMethod(method);
        for (IMethodCall call : calls) {
          // process method call propagates thrownTypes to all them
          this.processMethodCall(thrownTypesList, call);
        }
      }
      // The visit count tells the caller whether methods were left on cycles and never queued.
      return iCntVisited;
    }

    private void handleNotAnalyzedMethods(List<IModelMethod> unhandledMethods, Map<IModelMethod, TreeElementDescriptor> exceptionCallTree) {
      // in case that tree not all creatures has been visited, iterate through it to find inDegree > 0
      Iterator<Map.Entry<IModelMethod, TreeElementDescriptor>> iteratorToFindLeftElements = exceptionCallTree.entrySet().iterator();
      while (iteratorToFindLeftElements.hasNext()) {
        final Map.Entry<IModelMethod, TreeElementDescriptor> entry = iteratorToFindLeftElements.next(); 
        // Methods with in-degree above zero after the walk lie on, or behind, a call cycle.
        if (entry.getValue().iInDegree > 0) {
          // use those methods as initialization
          unhandledMethods.add(entry.getKey());
        }
      }
    }

    private void analyzeMethod(IModelMethod throwingMethod, Map<IModelMethod, TreeElementDescriptor> exceptionCallTree, IProgressMonitor progress) {

      IModelMethod[] callingMethods = _methodsCallsProvider.getMethodsCallingMethod(throwingMethod);
      // A method no caller reaches has no out edges but keeps its in-degree 0 entry, so the walk
      // can still start from it.
      if (callingMethods.length == 0) {
        progress.tick();
        return;
      }

      TreeElementDescriptor source = exceptionCallTree.get(throwingMethod);
      for (IModelMethod destinationMethod : callingMethods) {
        TreeElementDescriptor dest = exceptionCallTree.get(destinationMethod);
        // Callers outside the analysed set are skipped, so edges never point at methods missing
        // from the map.
        if (dest != null) {
          if (throwingMethod.equals(destinationMethod)) {
            // self recursive call - handle it as architectural deadlock - first to visit
            source.outEdges.addFirst(destinationMethod);
            continue;
          }
          dest.iInDegree++;
          source.outEdges.addLast(destinationMethod);
        }
      }
      progress.tick(); 
    }

    /**
     * Preprocessing step that optimizes further analysis.
     * 
     * @param methods methods to process
     * @param progress progress monitor
     * @return methods which could not be visited because of call cycles
     */
    public List<IModelMethod> processMethodsLinear(Collection<IModelMethod> methods, IProgressMonitor progress) {
      List<IModelMethod> unhandledMethods = new ArrayList<IModelMethod>();

      ProgressDisplayHints hints = ProgressDisplayHints.severity(MessageSeverity.NORMAL);
      hints.bShowTicksInIntervals = true;
      progress.setDisplayHints(hints);

      // two phases + 1 stopping
      progress.startTask(UFormat.format(Messages.ExceptionsFinder_TASK, 1),  ((2 * methods.size()) + 1));

      int methodCount = methods.size();
      if (methodCount <= 0) {
        progress.endTask();
        return unhandledMethods;
      }

      // create map for complete step
      LinkedHashMap<IModelMethod, TreeElementDescriptor> exceptionCallTree = new LinkedHashMap<IModelMethod, TreeElementDescriptor>();
      // Phase 0 - initialize map for further ops
      for (IModelMethod method : methods) {
        // Every method needs an entry before phase 1, because analyzeMethod looks up both ends of
        // each edge.
        exceptionCallTree.put(method, new TreeElementDescriptor(0, new LinkedList<IModelMethod>()));
      }

      // Phase 1 - create a directed graph - pushing edges, so each node knows how much edges has to be visited before it may be used
      for (IModelMethod throwingMethod : methods) {
        this.analyzeMethod(throwingMethod, exceptionCallTree, progress);
      }

      // Phase 2 - go through all creatures in map, finding these which has inDegree = 0 and make BFS from these methods simultaneously
      LinkedList<IModelMethod> methodsQueue = new LinkedList<IModelMethod>();
      Iterator<Map.Entry<IModelMethod, TreeElementDescriptor>> iterator = exceptionCallTree.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<IModelMethod, TreeElementDescriptor> entry = iterator.next();
        if (entry.getValue().iInDegree == 0) {
            methodsQueue.addLast(entry.getKey());
        }
      }

      try {
        // phase 2 and 3
        int iCntVisited = this.runBreadthFirstSearch(methodsQueue, exceptionCallTree, progress);

        // phase 4
        if (iCntVisited < methods.size()) {
          this.handleNotAnalyzedMethods(unhandledMethods, exceptionCallTree);
        }
        progress.tick();
      } finally {
        progress.endTask();
      }

      return unhandledMethods;
    }

    private void processMethodCall(Collection<IModelGeneralType> thrownTypes, IMethodCall methodCall) {
      Collection<IModelGeneralType> typesThrownByCall = new LinkedHashSet<IModelGeneralType>(thrownTypes);

      scanAndRemoveCaughtTypes(methodCall, typesThrownByCall);
      if (typesThrownByCall.size() == 0) {
        return;
      }

      IModelMethod destinationMethod = methodCall.getCfg().getMethod();
      // The change flag is not touched here; this pass works from the dependency order rather than
      // from change tracking.
      _method2thrownTypesMap.addAll(destinationMethod, typesThrownByCall);
      addThrowers(destinationMethod, methodCall, typesThrownByCall);
    }

    protected class TreeElementDescriptor {

      public int iInDegree = 0;

      public final LinkedList<IModelMethod> outEdges;

      TreeElementDescriptor(int inDegree, LinkedList<IModelMethod> outEdgesList) {
        this.iInDegree = inDegree;
        this.outEdges = outEdgesList;
      }
    }
  }
  
  @Override
  public void dumpPreanalysisData(PreanalysisDumper dumper) {
    dumper.startDumpingAnalyser("ExceptionsFinderBuilder_results"); //$NON-NLS-S$
    
    // dump thrown types
    ArrayMultiMap<IModelMethod, IModelGeneralType> method2thrownTypesMap
      = new ArrayMultiMap<IModelMethod, IModelGeneralType>(IModelGeneralType.class);
    Iterator<Map.Entry<IModelMethod, IModelGeneralType[]>> iter = _method2thrownTypesMap.entrySet().iterator();
    while(iter.hasNext()) {
      Map.Entry<IModelMethod, IModelGeneralType[]> entry = iter.next();
      // Methods with empty type arrays are left out so the dump lists only methods that throw.
      if(entry.getValue().length > 0) {
        method2thrownTypesMap.put(entry.getKey(), entry.getValue());
      }
    }
    
    dumper.sortAndDumpMap(method2thrownTypesMap, "Method_to_thrown_types_map"); //$NON-NLS-S$
  }
}
