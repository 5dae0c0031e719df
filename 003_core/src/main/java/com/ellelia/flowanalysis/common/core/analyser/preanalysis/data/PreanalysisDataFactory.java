/*
 * Converts method CFGs into compact records. For each method CFG it visits every control-flow
 * element, gathering method calls, throw statements, final fields, global and constant variables,
 * and exception blocks. It then computes successor edges from the entry element and from each
 * method call, and packs everything with the method's identifier, key, file path and start line
 * into a CompactCfg. Exception blocks get integer ids of the form leader index times 1000 plus
 * nesting level, and getExceptionBlock turns an id back into a block. Edges are found by a
 * breadth-first path search that stops at terminals and method entries.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactConstantVariable;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactFinalField;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlockElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.DummyMethodInfoProvider;
import com.ellelia.flowanalysis.common.cfg.visitor.ControlFlowVisitorAdapter;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.core.analyser.BreadthFirstPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.DummyExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.DummyFinalsMap;
import com.ellelia.flowanalysis.common.core.analyser.DummyGlobalsMap;
import com.ellelia.flowanalysis.common.core.analyser.DummyHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.DummyMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.DummyTerminatorsMap;
import com.ellelia.flowanalysis.common.core.analyser.NextFlowElementsProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.TerminatorsFinder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactCfg;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactExceptionBlock;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactThrowStatement;
import com.ellelia.flowanalysis.common.core.incremental.DummyIncrementalAnalysisEnvironment;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Transformation of data based on CFG into more "compact" version.
 */
public class PreanalysisDataFactory {

  /**
   * A method to transform a set of CFGs {@link ICfg} into a more compact data model {@link ICompactCfg}.
   * 
   * @param aCfgs         the array of CFG objects.
   * @param langFactory   the compact language elements builder.
   * 
   * @return the transformed array of {@link ICompactCfg} objects.
   */
  public static ICompactCfg[] createData(ICfg[] aCfgs, CompactLanguageElementsBuilder langFactory) {
    // The meter is stopped in finally, so the timing closes even if a conversion throws.
    _CREATE_DATA.start();
    try {
      // The result has the same length and order as the input. Entries for CFGs that are not
      // method CFGs stay null.
      ICompactCfg[] result = new ICompactCfg[aCfgs.length];

      for (int i = 0; i < aCfgs.length; i++) {
        result[i] = createData(aCfgs[i], langFactory);
      }
      return result;
    } finally {
      _CREATE_DATA.stop();
    }
  }

  /**
   * Creates {@link ICompactCfg} from the specified {@link ICfg}.
   * 
   * @param cfg         the analyzed CFG.
   * @param langFactory the factory for compact elements.
   * 
   * @return the compact CFG, or null if the CFG is not a method CFG.
   */
  private static ICompactCfg createData(ICfg cfg, CompactLanguageElementsBuilder langFactory) {
    if (!(cfg instanceof IMethodCfg)) {
      /*
       * only method CFGs are converted
       */
      return null;
    }
    IMethodCfg methodCfg = (IMethodCfg)cfg;

    ICfgIdentifier identifier = methodCfg.getIdentifier();

    // Insertion-ordered sets keep the elements in visit order and drop equal duplicates.
    Set<ICompactMethodCall> methodCalls = new LinkedHashSet<>();
    Set<Pair<Integer, Integer>> edges = new LinkedHashSet<>();
    Set<ICompactThrowStatement> throwStatements = new LinkedHashSet<>();

    CompactFinalFieldBuilder fieldsBuilder = new CompactFinalFieldBuilder();
    CompactGlobalsBuilder globalsBuilder = new CompactGlobalsBuilder();

    Set<ICompactExceptionBlock> exceptionBlocks = new LinkedHashSet<>();

    // Fills all the collections and builders as a side effect. exceptionBlocks is shared with the
    // visitor, so a block built while handling a call or throw is reused later.
    analyzeControlFlowElements(methodCfg, methodCalls, edges, throwStatements, fieldsBuilder, globalsBuilder,
        langFactory, exceptionBlocks);
    // A failure while processing the method itself is logged and swallowed, so the compact CFG is
    // still produced.
    try {
      langFactory.processMethod(methodCfg.getMethod());
    } catch (Exception e) {
      Logger.INSTANCE.error(e);
    }

    Set<ICompactFinalField> finalFields = fieldsBuilder.getFinalFields();
    Set<String> usedGlobalsVariables = globalsBuilder.getUsedGlobalVariables();
    Set<ICompactConstantVariable> definedConstVariables = globalsBuilder.getDefinedConstVariables();

    SourceLocation sr = getSourceLocation(methodCfg);

    // When no element carries a source location, the start line falls back to -1 and the path to a
    // fixed default.
    int startLine = sr != null ? sr.getStartLine() : -1;
    String path = sr != null ? sr.getFile().getAbsolutePath() : "";

    return new CompactCfg(identifier.getMethodIdentifier(), identifier.getVersion(), identifier.getNumOfElements(),
        methodCfg.getMethod().getUniqueKey(), path, startLine, methodCalls, edges, throwStatements, finalFields,
        definedConstVariables, usedGlobalsVariables, exceptionBlocks);
  }

  private static SourceLocation getSourceLocation(IMethodCfg methodCfg) {
    // Takes the location of the first element, in CFG iteration order, that has one.
    for (IControlFlowElement cfe : methodCfg) {
      if (cfe.getSourceLocation() != null) {
        return cfe.getSourceLocation();
      }
    }

    return null;
  }

  private static void analyzeControlFlowElements(IMethodCfg methodCfg, Set<ICompactMethodCall> methodCalls,
      Set<Pair<Integer, Integer>> edges, Set<ICompactThrowStatement> throwStatements,
      CompactFinalFieldBuilder fieldsBuilder, CompactGlobalsBuilder globalsBuilder,
      CompactLanguageElementsBuilder langFactory, Set<ICompactExceptionBlock> exceptionBlocks) {
    // A null CFG leaves every collection untouched.
    if (methodCfg == null) {
      return;
    }
    CfeVisitorAdapter visitor = new CfeVisitorAdapter(methodCalls, throwStatements, methodCfg, fieldsBuilder,
        globalsBuilder, langFactory, exceptionBlocks);

    // For each element: type-specific handling through the visitor, then accessed-value collection
    // (errors are logged, not thrown), then registration of the element's containing exception
    // block and all of its ancestors.
    for (IControlFlowElement cfe : methodCfg) {
      cfe.accept(visitor);
      try {
        globalsBuilder.processAccessedValues(cfe);
      } catch (Exception e) {
        Logger.INSTANCE.error(e);
      }
      getCompactExceptionBlock(cfe, methodCfg, exceptionBlocks, langFactory);
    }

    // Edges are resolved only after every element has been visited.
    GraphCreator graphCreator = new GraphCreator(methodCfg, edges);
    graphCreator.resolve();
  }

  /**
   * Visitor that routes method calls, simple assignments and throw statements into the collections
   * and builders it was given.
   */
  private static class CfeVisitorAdapter extends ControlFlowVisitorAdapter implements ICfgElementVisitor {

    public CfeVisitorAdapter(Set<ICompactMethodCall> methodCalls, Set<ICompactThrowStatement> throwStatements,
        IMethodCfg methodCfg, CompactFinalFieldBuilder fieldsBuilder, CompactGlobalsBuilder globalsBuilder,
        CompactLanguageElementsBuilder langFactory, Set<ICompactExceptionBlock> exceptionBlocks) {
      _methodCalls = methodCalls;
      _throwStatements = throwStatements;
      _methodCfg = methodCfg;
      _fieldsBuilder = fieldsBuilder;
      _globalsBuilder = globalsBuilder;
      _langFactory = langFactory;
      _exceptionBlocks = exceptionBlocks;
    }

    /**
     * If creating the compact call fails, the call is logged and left out of the set. The
     * final-field and globals builders still process it.
     */
    public void visit(IMethodCall methodCall) {
      ICompactMethodCall compactMethodCall = null;
      try {
        compactMethodCall = CompactMethodsCallFactory.create(methodCall, _methodCfg, _exceptionBlocks, _langFactory);
      } catch (Exception e) {
        Logger.INSTANCE.error(e);
      }
      if (compactMethodCall != null) {
        _methodCalls.add(compactMethodCall);
      }
      _fieldsBuilder.process(methodCall);
      _globalsBuilder.process(methodCall);
      try {
        _langFactory.processMethod(methodCall.getTargetMethod());
        _langFactory.processMethod(methodCall.getTargetMethod());
      } catch (Exception e) {
        Logger.INSTANCE.error(e);
      }
    }

    @Override
    public void visit(ISimpleAssignment definition) {
      _fieldsBuilder.process(definition);
      _globalsBuilder.process(definition);
      // Calling super keeps the adapter's default handling of assignments after this class's own
      // processing.
      super.visit(definition);
    }

    public void visit(IThrowStatement throwStatement) {
      // Resolving the block also registers it and its ancestors in _exceptionBlocks.
      ICompactExceptionBlock exceptionBlock = getCompactExceptionBlock(throwStatement, _methodCfg, _exceptionBlocks,
          _langFactory);

      IModelGeneralType thrownType = throwStatement.getThrownValue().getType();
      // A throw outside any exception block records no compact throw, but its thrown type is still
      // registered below.
      if (exceptionBlock != null) {
        // The compact throw stores the throw element's CFG index, the thrown type's unique key and
        // the enclosing block's id.
        _throwStatements.add(new CompactThrowStatement(_methodCfg.getCfeIndex(throwStatement),
            thrownType.getUniqueKey(), exceptionBlock.getId()));
      }

      _langFactory.processGeneralType(thrownType);
    }

    private final Set<ICompactMethodCall> _methodCalls;
    private final Set<ICompactThrowStatement> _throwStatements;
    private final IMethodCfg _methodCfg;
    private final CompactFinalFieldBuilder _fieldsBuilder;
    private final CompactGlobalsBuilder _globalsBuilder;
    private final CompactLanguageElementsBuilder _langFactory;
    private final Set<ICompactExceptionBlock> _exceptionBlocks;
  }

  /**
   * Computes edges as pairs of (source index, target index). The source is -1 for the CFG leader,
   * and the target is -2 for a terminal.
   */
  private static class GraphCreator {

    private GraphCreator(IMethodCfg methodCfg, Set<Pair<Integer, Integer>> edges) {
      _methodCfg = methodCfg;
      _edges = edges;
    }

    private void resolve() {
      // The leader is built first with source -1, then each method call with its own CFG index.
      // Only these elements ever appear as edge sources.
      build(_methodCfg.getLeader(), -1);
      for (IControlFlowElement cfe : _methodCfg) {
        if (!(cfe instanceof IMethodCall)) {
          continue;
        }

        build(cfe, _methodCfg.getCfeIndex(cfe));
      }
    }

    private void build(IControlFlowElement cfe, int index) {
      // The returned set is reused by the next query, so it is copied into _edges right away.
      Set<IControlFlowElement> nextElements = _leaderVerifier.getNextElements(cfe);
      for (IControlFlowElement element : nextElements) {
        if (_leaderVerifier._terminals.contains(element)) {
          // -2 marks an edge to a terminal element
          _edges.add(new Pair<Integer, Integer>(index, -2));
        } else {
          _edges.add(new Pair<Integer, Integer>(index, _methodCfg.getCfeIndex(element)));
        }
      }
    }

    private final IMethodCfg _methodCfg;
    private final Set<Pair<Integer, Integer>> _edges;
    private final NextElementBuilder _leaderVerifier = new NextElementBuilder();
  }

  public static ICompactExceptionBlock getCompactExceptionBlock(IExceptionBlockElement cfe, IMethodCfg cfg,
      Set<ICompactExceptionBlock> exceptionBlocks, CompactLanguageElementsBuilder langFactory) {
    // Looks up the element's containing block; an element with no block yields null.
    return getCompactExceptionBlock(cfe.getContainingBlock(), cfg, exceptionBlocks, langFactory);
  }

  private static ICompactExceptionBlock getCompactExceptionBlock(IExceptionBlock exceptionBlock, IMethodCfg cfg,
      Set<ICompactExceptionBlock> exceptionBlocks, CompactLanguageElementsBuilder langFactory) {
    // A null block ends the recursion once the outermost enclosing block has been passed.
    if (exceptionBlock == null) {
      return null;
    }

    int exceptionBlockId = getExceptionBlockId(exceptionBlock, cfg);
    // A linear search by id means that a block already converted is returned as is, so each id is
    // stored only once.
    for (ICompactExceptionBlock block : exceptionBlocks) {
      if (block.getId() == exceptionBlockId) {
        return block;
      }
    }

    Set<Integer> catchBlocks = new LinkedHashSet<>();
    boolean bIsCatchAll = false;
    String[] sCaughtTypes = UString.EMPTY;
    ICompactExceptionBlock.BlockType blockType = null;
    // For a try block, its catch blocks are converted first, recursively, and their ids are stored
    // in order.
    if (exceptionBlock instanceof ITryBlock) {
      for (ICatchBlock catchBlock : ((ITryBlock)exceptionBlock).getCatchBlocks()) {
        ICompactExceptionBlock catchCompactBlock = getCompactExceptionBlock(catchBlock, cfg, exceptionBlocks,
            langFactory);
        catchBlocks.add(catchCompactBlock.getId());
      }
      blockType = ICompactExceptionBlock.BlockType.TRY_BLOCK;
    } else if (exceptionBlock instanceof ICatchBlock) {
      ICatchBlock catchBlock = (ICatchBlock)exceptionBlock;
      bIsCatchAll = catchBlock.isCatchAll();
      IModelGeneralType[] caughtTypes = catchBlock.getCaughtTypes();
      // Each caught type is registered with the language factory and kept as its unique key.
      for (IModelGeneralType caughtType : caughtTypes) {
        langFactory.processGeneralType(caughtType);
      }
      sCaughtTypes = Arrays.stream(caughtTypes).map(t -> t.getUniqueKey()).toArray(String[]::new);
      blockType = ICompactExceptionBlock.BlockType.CATCH_BLOCK;
    } else {
      // Any block that is neither a try nor a catch is treated as a finally block.
      blockType = ICompactExceptionBlock.BlockType.FINALLY_BLOCK;
    }

    IExceptionBlock parentBlock = exceptionBlock.getContainingBlock();
    // The parent is converted recursively, so every ancestor is already in the set; a top-level
    // block gets parent id -1.
    ICompactExceptionBlock parentCompactBlock = getCompactExceptionBlock(parentBlock, cfg, exceptionBlocks, langFactory);
    int parentBlockId = getCompactExceptionBlockId(parentCompactBlock);

    ICompactExceptionBlock block = new CompactExceptionBlock(exceptionBlockId, parentBlockId, blockType, catchBlocks,
        bIsCatchAll, sCaughtTypes);
    // The block is added only after its parents and catch children, so those come earlier in the
    // insertion-ordered set.
    exceptionBlocks.add(block);
    return block;
  }

  public static int getCompactExceptionBlockId(ICompactExceptionBlock block) {
    return block == null ? -1 : block.getId();
  }

  /**
   * Count position ID of {@link IExceptionBlock}.
   * 
   * @param  exceptionBlock the exception block
   * @param  cfg            the method CFG containing the block
   * @return                a number which represents an exception block, -1 if the given block is empty
   *                        (no children) or its leader is not contained in it.
   */
  public static int getExceptionBlockId(IExceptionBlock exceptionBlock, IMethodCfg cfg) {
    IControlFlowElement leader = exceptionBlock.getLeader();
    if (leader == null) {
      Logger.INSTANCE.warn("Cannot construct ExeptionBlockIdentifier for empty exception block"); //$NON-NLS-1$
      return -1;
    }

    int containingBlockLeaderIndex = cfg.getCfeIndex(leader);
    // The level counts how many steps outward from the leader's innermost block this block lies;
    // it is 0 when it is that innermost block.
    int containingBlockLevel = getExceptionBlockLevel(leader, exceptionBlock);
    if (containingBlockLevel == -1) {
      return -1;
    }

    // Example: leader index 12 and level 1 give 12 * 1000 + 1 = 12001. getExceptionBlock can
    // decode this only while the level stays below the multiplier.
    return containingBlockLeaderIndex * (_EXCEPTION_BLOCK_ID_MULTIPLIER) + containingBlockLevel;
  }

  private static int getExceptionBlockLevel(IControlFlowElement leader, IExceptionBlock block) {
    int i = 0;
    IExceptionBlock containingBlock = leader.getContainingBlock();
    // Walks outward through the enclosing blocks until the target block is found or none remain.
    while (containingBlock != null) {
      if ((block.equals(containingBlock))) {
        return i;
      } else {
        i++;
        containingBlock = containingBlock.getContainingBlock();
      }
    }

    Logger.INSTANCE.warn("Exception block leader is not contained in its exception block "); //$NON-NLS-1$
    return -1;
  }

  /**
   * Reverses getExceptionBlockId. For id 12001: level = 12001 % 1000 = 1 and leader index = (12001
   * - 1) / 1000 = 12. The walk starts at element 12's innermost block and steps outward once.
   */
  public static IExceptionBlock getExceptionBlock(ICompactExceptionBlock compactBlock, IMethodCfg methodCfg) {
    int id = compactBlock.getId();
    int containingBlockLevel = id % _EXCEPTION_BLOCK_ID_MULTIPLIER;
    int containingBlockLeaderIndex = (id - containingBlockLevel) / _EXCEPTION_BLOCK_ID_MULTIPLIER;

    IControlFlowElement leader = methodCfg.getCfe(containingBlockLeaderIndex);
    IExceptionBlock block = leader.getContainingBlock();

    while (containingBlockLevel > 0) {
      block = block.getContainingBlock();
      containingBlockLevel -= 1;
    }

    return block;
  }

  /**
   * Listener that steers a breadth-first path search from one element and collects the first
   * terminal or method-entry elements reached on each path. One instance is reused per
   * GraphCreator, and its state is reset on each query.
   */
  private static final class NextElementBuilder extends PathGrowthListener {

    public NextElementBuilder() {
      // The path builder is wired with dummy call-graph, handler, exception, terminator, globals
      // and finals providers, plus a method matcher named FalseMethodMatcher. The search is shaped
      // by the pathGrown callbacks below.
      _pathBuilder = new BreadthFirstPathBuilder(
          new NextFlowElementsProvider(new PathBuildingEnvironment(new DummyIncrementalAnalysisEnvironment(
              DummyMethodCallGraph.INSTANCE, DummyHandlersMap.INSTANCE, DummyExceptionsFinder.INSTANCE),
              DummyMethodInfoProvider.INSTANCE, new TerminatorsFinder.InternalPathBuildingGuide(), null,
              DummyTerminatorsMap.INSTANCE, FalseMethodMatcher.INSTANCE, DummyGlobalsMap.INSTANCE,
              DummyFinalsMap.INSTANCE, DummyHandlersMap.INSTANCE)));
      // Registering itself is what makes pathGrown receive every extension of every path.
      _pathBuilder.addPathGrowthListener(this);
    }

    @Override
    public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
      IPathElement pathElement = event.getLastAdded().getPathElement();
      IControlFlowElement element = pathElement.getCfgElement();

      // A path of size 1 holds only the start element, which is never recorded as its own
      // successor.
      if (event.getPath().getSize() == 1) {
        /*
         * skipping first element
         */
        return PathBuildingInstruction.CONTINUE_PATH;
      }
      // Reaching a terminal or a method entry records that element and cancels the path, so the
      // search does not go past it.
      if (_terminals.contains(element) || pathElement instanceof MethodEntering) {
        /*
         * stop at the terminal or entry element
         */
        _result.add(element);
        return PathBuildingInstruction.CANCEL_PATH_INVALID;
      } else {
        // _visitedElements is keyed by path element, so each one is expanded at most once per
        // query. This keeps the search finite when the CFG has loops.
        if (_visitedElements.add(pathElement)) {
          /*
           * element visited not earlier
           */
          return PathBuildingInstruction.CONTINUE_PATH;
        } else {
          /*
           * element visited earlier, it means that it can be loop or there will be more than once occurrence of
           * the same element in the path
           */
          return PathBuildingInstruction.CANCEL_PATH_REPEAT_ELEMENT;
        }
      }
    }

    public Set<IControlFlowElement> getNextElements(IControlFlowElement cfe) {
      // _cfe is assigned here; none of the code shown in this file reads it.
      _cfe = cfe;
      // Terminals are taken from the queried element's own CFG on every call.
      _terminals = new HashSet<>(Arrays.asList(_cfe.getCfg().getTerminals()));

      // Both sets are cleared per query, so _result holds only this element's successors and is
      // the same set instance each time.
      _visitedElements.clear();
      _result.clear();
      _pathBuilder.buildPaths(cfe, EmptyProgressMonitor.getInstance());
      return _result;
    }

    private final BreadthFirstPathBuilder _pathBuilder;
    private Set<IControlFlowElement> _result = new LinkedHashSet<>();

    private final Set<IPathElement> _visitedElements = new LinkedHashSet<>();

    private Set<IControlFlowElement> _terminals;
    private IControlFlowElement _cfe;
  }

  /**
   * Id multiplier: the block level sits in the low digits and the leader index above them.
   */
  private static int _EXCEPTION_BLOCK_ID_MULTIPLIER = 1000;
  private static final PerformanceMeter _CREATE_DATA = UProfiler.getMeter("PreanalysisDataFactory.createData()"); //$NON-NLS-1$

}
