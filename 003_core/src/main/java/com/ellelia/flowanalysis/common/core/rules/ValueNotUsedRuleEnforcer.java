/*
 * Finds local variables, and optionally parameters, whose assigned value is never read before it
 * is overwritten or the method ends. When simulation reaches an element for which
 * isInterestingMethodLeader holds, initCfg scans that method's CFG once. It records each candidate
 * definition together with the elements that read its value and those that redefine it, found by
 * breadth-first search. After path building, analyzePaths checks the path tree held by the
 * listener. A definition is reported when no path from it reaches a usage and no usage is
 * reachable from any cancelled or finished path point; optionally, a path on which the value is
 * unused or overwritten is reported too. The definition list and the listener tree hold state for
 * one suspicious point and are cleared when its analysis finishes.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.utils.UCfg;
import com.ellelia.flowanalysis.common.cfg.utils.UCfg.BreadthFirstSearchTreeBuilder;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.ValueNotUsedPathBuilderListener.Node;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.JustDontCancelForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Stream;

/**
 * Path building is kept inside the analysed method: it neither exits it nor enters called methods,
 * so every search below stays within one method's CFG.
 */
public class ValueNotUsedRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Collects the tree of path nodes built during simulation; analyzePaths reads its root, and the
   * tree is reset after each suspicious point.
   */
  private ValueNotUsedPathBuilderListener _pathBuilderListener = new ValueNotUsedPathBuilderListener();

  /**
   * Candidate definitions of the current method, filled by initCfg; while the list is non-empty it
   * also keeps initCfg from running again, until notifySuspiciousPointAnalysisFinished clears it.
   */
  private final List<SingleVariableDefinition> _variableDefinitions = new ArrayList<>();

  private final boolean _reportOnPrimitivesDeclarations;
  private final boolean _reportIfVariableNotUsedOnAnyPath;
  private final boolean _reportOnVariablesDeclarations;
  private final boolean _reportOnVariablesDefaultDeclarations;
  private final boolean _reportOnNullPointer;
  private final boolean _reportOnParameters;
  private final boolean _reportOnScopeStart;


  public ValueNotUsedRuleEnforcer(final ParameterizableMap parameters, final IRuleDescriptor descriptor) {
    super(parameters, descriptor);
    _reportOnVariablesDeclarations = parameters.getBooleanValue("reportOnVariableDeclarations");
    // Both declaration sub-options depend on reportOnVariableDeclarations: when that is false they
    // are false whatever their own parameters say.
    _reportOnPrimitivesDeclarations = _reportOnVariablesDeclarations && parameters.getBooleanValue("reportOnPrimitivesDeclarations");
    _reportOnVariablesDefaultDeclarations = _reportOnVariablesDeclarations && parameters.getBooleanValue("reportOnVariableDefaultDeclarations");
    // For this parameter and for reportOnNullPointer below, a missing value is read as false.
    Boolean reportOnAnyPath = parameters.getBooleanValue("reportVariableNotUsedOnAllPaths");
    _reportIfVariableNotUsedOnAnyPath = reportOnAnyPath == null ? false : reportOnAnyPath.booleanValue();
    Boolean reportOnNullPointer = parameters.getBooleanValue("reportOnNullPointer");
    _reportOnNullPointer = reportOnNullPointer == null ? false : reportOnNullPointer.booleanValue();
    _reportOnParameters = parameters.getBooleanValue("reportOnParameters");
    _reportOnScopeStart = parameters.getBooleanValue("reportOnScopeStart");
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return _pathBuilderListener;
  }

  @Override
  public IPresentationProvider getPresentationProvider(final IViolation violation) {
    return new ValueNotUsedPresentationProvider(violation.getPath(), violation);
  }

  @Override
  protected ViolationDetector createViolationDetector(final RuleState state) {
    return new JustDontCancelForwardViolationDetector(state);
  }

  /**
   * Depth-first walk of the whole tree that collects every node whose CFG element equals the given
   * element. The root (null element) and method-entering nodes are never matched, but their
   * children are still visited. One definition can therefore yield several nodes, one for each
   * place it appears in the tree.
   */
  private void collectNodes(final Node actNode, final IControlFlowElement element, final List<Node> nodes) {
    IPathElement pathElement = actNode.getElement();
    if (pathElement != null && !(pathElement instanceof MethodEntering)) {
      if (pathElement.getCfgElement().equals(element)) {
        nodes.add(actNode);
      }
    }

    for (Node nextNode : actNode.getNextNodes()) {
      collectNodes(nextNode, element, nodes);
    }
  }

  /**
   * Returns true as soon as any branch below reaches a usage of the definition's value. A branch
   * ends at an overwrite, which is recorded. A method exit counts as an overwrite only when it
   * throws no types, and then its method entering is recorded as well; a method entering never
   * ends a branch. A branch that reaches a leaf without either yields false.
   */
  private boolean traverseIfUsed(final Node actNode, final SingleVariableDefinition startDefinition, final Set<IPathElement> overwrites) {

    IPathElement pathElement = actNode.getElement();
    IControlFlowElement cfe = pathElement.getCfgElement();
    if (startDefinition._usages.contains(cfe)) {
      return true;
    }
    if (startDefinition._overwrites.contains(cfe) && !(pathElement instanceof MethodEntering) && (!(pathElement instanceof MethodExit) || (((MethodExit)pathElement).getThrownTypes().length == 0))) {
      if (pathElement instanceof MethodExit) {
        overwrites.add(UPathElement.getMethodEntering((MethodExit)pathElement));
      }
      overwrites.add(pathElement);
      return false;
    }
    for (Node nextNode : actNode.getNextNodes()) {
      if (traverseIfUsed(nextNode, startDefinition, overwrites)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects the CFG elements of all cancelled or finished nodes. isAfterDefinition turns true
   * below a node of the definition itself. From then on, an overwriting node stops the walk of its
   * subtree. That node is still collected if it is cancel or finish itself, because that check
   * runs first.
   */
  private void collectCancelElements(final Node actNode, final Set<IControlFlowElement> cancelElements, final SingleVariableDefinition definition, boolean isAfterDefinition) {
    if (actNode.isCancel() || actNode.isFinish()) {
      cancelElements.add(actNode.getElement().getCfgElement());
    }
    if (isAfterDefinition && definition._overwrites.contains(actNode.getElement().getCfgElement())) {
        return;
    }
    if (actNode.getElement() != null && !(actNode.getElement() instanceof MethodEntering)) {
      if (definition._element.equals(actNode.getElement().getCfgElement())) {
        isAfterDefinition = true;
      }
    }
    for (Node nextNode : actNode.getNextNodes()) {
      collectCancelElements(nextNode, cancelElements, definition, isAfterDefinition);
    }
  }

  /**
   * Decides from the built paths whether the definition's value is never read. Returns null when
   * it is or may be read; otherwise returns a violation listing the overwrites that replace the
   * value.
   */
  private Violation getViolationIfShouldReport(final Node root, final SingleVariableDefinition definition) {
    List<Node> nodes = new ArrayList<>();
    collectNodes(root, definition._element, nodes);
    // The definition lies on no built path but is used somewhere in the CFG, so nothing here
    // proves its value unused.
    if (nodes.size() == 0 && definition._usages.size() > 0) {
      return null;
    }

    Set<IPathElement> overwrites = new LinkedHashSet<>();
    // The search starts at each successor of every occurrence rather than at the occurrence
    // itself, so the definition does not end its own search. Any usage reached cancels the report.
    for (Node node : nodes) {
      for (Node nextNode : node.getNextNodes()) {
        if (traverseIfUsed(nextNode, definition, overwrites)) {
          return null;
        }
      }
    }

    // No overwrite was met on the paths, so all statically found overwrites are listed instead.
    // For each method entering, its method exit is added too.
    if (overwrites.size() == 0) {
      for (IControlFlowElement element : definition._overwrites) {
        IPathElement pathElement = UPathElement.getElement(element);
        overwrites.add(pathElement);
        if (pathElement instanceof MethodEntering) {
          overwrites.add(UPathElement.getMethodExit((MethodEntering)pathElement));
        }
      }
    }

    // A parameter scope start that is never overwritten is not reported here.
    if (definition._element instanceof IScopeStart && overwrites.size() == 0) {
      return null;
    }

    LoopDescriptor descriptor = definition._element.getLoopDescriptor();
    // Without overwrites, a usage in the same loop as the definition may read the value on a later
    // iteration, so nothing is reported.
    if (overwrites.size() == 0 && descriptor != null && definition._usages.stream().anyMatch((usage) -> descriptor.equals(usage.getLoopDescriptor()))) {
      return null;
    }
    // a declaration with a default value that is never overwritten reports the variable, not its value
    boolean variableNotValue = _reportOnVariablesDefaultDeclarations && overwrites.size() == 0 && UCfeFlags.testFlag(definition._element, UCfeFlags.DECLARATION) &&
        UCfeFlags.testFlag(definition._element, UCfeFlags.DEFAULT_DEFINITION) && isTypePrimitiveOrPointer(definition._variable.getType());

    // Pattern 2 serves the variable-not-value case and pattern 0 every other case. For example, an
    // int declared with its default value and never written again takes pattern 2 when default
    // declarations are reported.
    return createViolation(getDescriptor().getErrorMessagePatterns()[variableNotValue ? 2 : 0], definition, overwrites, variableNotValue);
  }

  /**
   * Result of one branch of the any-path search. A null result means the branch reached a usage,
   * or it ran out of nodes without reaching a finish.
   */
  private static enum OverwrittenOrNotUsed {
    OVERWRITTEN,
    NOT_USED
  }

  /**
   * Depth-first search for the first branch that ends without reading the value. A usage returns
   * null, so the caller tries the next sibling. An overwrite is recorded and returns OVERWRITTEN;
   * a finish node returns NOT_USED. path is popped on backtracking but not on a non-null result,
   * so after NOT_USED it holds the whole unused branch, finish node included; an overwriting
   * element is never pushed.
   */
  private OverwrittenOrNotUsed traverseIfOverwrittenOrNotUsed(final Node actNode, final SingleVariableDefinition startDefinition, final Stack<IPathElement> path, final Set<IPathElement> overwrites) {
    IPathElement pathElement = actNode.getElement();
    IControlFlowElement cfe = pathElement.getCfgElement();
    if (startDefinition._usages.contains(cfe)) {
      return null;
    }
    if (startDefinition._overwrites.contains(cfe) ) {
      overwrites.add(pathElement);
      return OverwrittenOrNotUsed.OVERWRITTEN;
     }
    path.add(actNode.getElement());
    if(actNode.isFinish()){
      return OverwrittenOrNotUsed.NOT_USED;
    }
    for (Node nextNode : actNode.getNextNodes()) {
      OverwrittenOrNotUsed nextResult = traverseIfOverwrittenOrNotUsed(nextNode, startDefinition, path, overwrites);
      if (nextResult != null) {
        return nextResult;
      }
    }
    path.pop();
    return null;
  }

  /**
   * Reports values lost on only some paths. Each successor of each occurrence gets a fresh stack
   * and set. Each OVERWRITTEN branch is reported as soon as it is found, so one definition can
   * yield several reports. The first NOT_USED branch is reported with its full path and ends the
   * method.
   */
  private void reportIfShouldOnDefinitionOnAnyPath(final Node root, final SingleVariableDefinition definition) {
    List<Node> nodes = new ArrayList<>();
    collectNodes(root, definition._element, nodes);
    for (Node node : nodes) {
      for (Node nextNode : node.getNextNodes()) {
        Stack<IPathElement> path = new Stack<>();
        Set<IPathElement> overwrites = new LinkedHashSet<>();
        OverwrittenOrNotUsed nodeResult = traverseIfOverwrittenOrNotUsed(nextNode, definition, path, overwrites);
        if (nodeResult == OverwrittenOrNotUsed.NOT_USED) {
          // Overwrites are added only just before OVERWRITTEN is returned, so this set is empty
          // here and every scope-start definition returns without a report.
          if (definition._element instanceof IScopeStart && overwrites.size() == 0) {
            return;
          }
          reportViolation(createPathViolation(definition, path));
          return;
        } else if (nodeResult == OverwrittenOrNotUsed.OVERWRITTEN) {
          reportViolation(createViolation(getDescriptor().getErrorMessagePatterns()[1], definition, overwrites, false));
        }
      }
    }
  }

  /**
   * Anchors the violation at the definition's path element and formats the message pattern with
   * the variable. The definition is attached as a named path, labelled by pattern 5 in the
   * variable-not-value case and by pattern 3 otherwise.
   */
  private Violation createViolation(final String sMessagePattern, final SingleVariableDefinition definition, final Set<IPathElement> overwrites, boolean variableNotValue) {
    FlowPath path = new FlowPath(UPathElement.getElement(definition._element));
    String sMessage = UFormat.format(sMessagePattern, definition._variable);
    Violation violation = new Violation(new FinishedFlowPath(path), this, sMessage);
    if(variableNotValue) {
      violation.addNamedPath(getDescriptor().getErrorMessagePatterns()[5], path);
    } else {
      violation.addNamedPath(getDescriptor().getErrorMessagePatterns()[3], path);
    }

    // Overwrites are chained into one named path in the set's insertion order, leaving out
    // elements with no source location. For example, overwrites A (no location), B and C yield the
    // path B then C. If every overwrite lacks a location, no overwrite path is added.
    if (overwrites.size() > 0) {
      FlowPath overwritesPath = null;
      for (IPathElement element : overwrites) {
        if (element.getCfgElement().getSourceLocation() == null) {
          continue;
        }
        if (overwritesPath == null) {
          overwritesPath = new FlowPath(element);
        } else {
          overwritesPath.appendLast(element);
        }
      }
      if (overwritesPath != null) {
        violation.addNamedPath(getDescriptor().getErrorMessagePatterns()[4], overwritesPath);
      }
    }

    violation.setCompletedPath(path, path.getViolationBeginningPointer());
    violation.setMergeNamedPaths(false);
    return violation;
  }

  /**
   * Builds the path for the any-path case: the definition first, then the stack contents in push
   * order, since Stack iterates from bottom to top. The message comes from pattern 1.
   */
  private Violation createPathViolation(final SingleVariableDefinition definition, final Stack<IPathElement> stack) {
    FlowPath path = new FlowPath(UPathElement.getElement(definition._element));
    for (IPathElement element : stack) {
      path.appendLast(element);
    }
    String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[1], definition._variable);

    return new Violation(new FinishedFlowPath(path), this, sMessage);
  }

  /**
   * Runs after path building, once per recorded definition of the current method, and reports at
   * most through one of the two checks below.
   */
  private void analyzePaths() {
    // analyze definitions of one variable
    Node root = _pathBuilderListener.getRoot();
    for (SingleVariableDefinition definition : _variableDefinitions) {
      Violation violation = getViolationIfShouldReport(root, definition);
      boolean reported = false;
      if (violation != null) {
        // A violation found on the paths is only reported if no usage can be reached in the CFG
        // from any point where a path was cancelled or finished.
        Set<IControlFlowElement> cancelElements = new HashSet<>();
        collectCancelElements(root, cancelElements, definition, false);

        // The search stops at overwrites that are not usages themselves, and never at the
        // definition element. For example, with overwrites {X, Y} and usages {Y}, only X stops it.
        Set<IControlFlowElement> possiblyReachableElements = new HashSet<>(definition._overwrites);
        possiblyReachableElements.removeAll(definition._usages);
        possiblyReachableElements.remove(definition._element);

        BreadthFirstSearchTreeBuilder builder = new BreadthFirstSearchTreeBuilder();
        for (IControlFlowElement element : possiblyReachableElements) {
          builder.addStopElement(element);
        }

        boolean isUsagePossiblyReachableFromCancelElements = false;
        // Each search from a cancel element ends when the builder returns null or a usage is
        // found. After a usage is found, later cancel elements are not searched.
        for (IControlFlowElement cancelElement : cancelElements) {
          builder.addStartElement(cancelElement);
          while (!isUsagePossiblyReachableFromCancelElements) {
            IControlFlowElement element = builder.get();
            if (element == null) {
              break;
            }
            if (definition._usages.contains(element)) {
              isUsagePossiblyReachableFromCancelElements = true;
            }
          }
          builder.clear();
        }

        if (!isUsagePossiblyReachableFromCancelElements) {
          reportViolation(violation);
          reported = true;
        }
      }
      // also report values not used on some of the paths
      if (_reportIfVariableNotUsedOnAnyPath && !reported) {
        reportIfShouldOnDefinitionOnAnyPath(root, definition);
      }
    }
  }

  /**
   * The paths are analysed after the base class finishes its own post-processing.
   */
  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    analyzePaths();
  }

  /**
   * Clears the per-method state, so the next suspicious point builds definitions from its own CFG.
   */
  @Override
  public void notifySuspiciousPointAnalysisFinished(final IControlFlowElement suspiciousPoint) {
    super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
    _variableDefinitions.clear();
    _pathBuilderListener.reset();
  }

  @Override
  public boolean canBeSuspiciousPointImpl(final IPathElement element) {
    // Only elements for which isInterestingMethodLeader holds can start this analysis.
    return UControlFlowElement.isInterestingMethodLeader(element.getCfgElement());
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(final RuleState state) {
    return new ValueNotUsedSPM(state);
  }

  /**
   * Prepares the rule whenever a possible suspicious point is simulated.
   */
  private final class ValueNotUsedSPM extends ForwardSuspiciousPointMatcher {
    private ValueNotUsedSPM(final RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(final IPathElement element) {
      if (ValueNotUsedRuleEnforcer.this.canBeSuspiciousPoint(element)) {
        RuleState state = getState();
        if (state.isActive(this)) {
          if (!_variableDefinitions.isEmpty() || initCfg(element.getCfgElement().getCfg())) {
            ValueNotUsedRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
            ValueNotUsedRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
            state.activateViolationSearch();
          }
        }
      }

      return super.preSimulation(element);
    }
  }

  // true if a try block lies between the overwrite and the declaration's block
  private static boolean isInInnerTryBlock(final IControlFlowElement overwriteElement, final IExceptionBlock declarationElementBlock) {
    // Walks the containing blocks outward from the overwrite; a try block that is also a scope
    // block does not count. For example, with the overwrite in try block T inside declaration
    // block D, T sets the flag and reaching D returns true. If the walk never reaches the
    // declaration's block, the result is false.
    boolean wasTryBlock = false;
    for (IExceptionBlock block = overwriteElement.getContainingBlock(); block != null; block = block.getContainingBlock()) {
      if (block.equals(declarationElementBlock)) {
        return wasTryBlock;
      }
      if (block instanceof ITryBlock && !(block instanceof IScopeBlock)) {
        wasTryBlock = true;
      }
    }
    return false;
  }

  /**
   * Volatile, captured or dynamic-type variables are never candidates; this check is applied to
   * parameters as well.
   */
  private boolean shouldVariableBeExcludedBecauseOfFlags(final long flags) {
    return UFlags.isVolatile(flags)
        || UFlags.isCaptured(flags)
        || UFlags.isDynamicType(flags);
  }

  /**
   * Filters which elements may start a checked definition. Scope starts depend only on
   * reportOnScopeStart. Any other element must be a single definition and pass each of the
   * exclusions below in turn.
   */
  private boolean canBeViolationPoint(final IControlFlowElement element) {
    if (element instanceof IScopeStart) {
      return _reportOnScopeStart;
    }
    else if (!(element instanceof ISingleDefinition)) {
      return false;
    }

    final ISingleDefinition definition = (ISingleDefinition)element;
    // only local variables, and parameters if enabled
    if (!(definition.getDefinedVariable() instanceof LocalVariable) &&
        !(definition.getDefinedVariable() instanceof IParameter && _reportOnParameters) ) {
      return false;
    }
    if (!_reportOnVariablesDeclarations && UCfeFlags.testFlag(definition, UCfeFlags.DECLARATION)) {
      return false;
    }
    // Even with declarations enabled, default-valued declarations of primitive or pointer types
    // need their own option.
    if (!_reportOnVariablesDefaultDeclarations && UCfeFlags.testFlag(definition, UCfeFlags.DECLARATION) && UCfeFlags.testFlag(definition, UCfeFlags.DEFAULT_DEFINITION) &&
        isTypePrimitiveOrPointer(definition.getDefinedVariable().getType())) {
      return false;
    }
    final INamedVariable locVar = (INamedVariable)definition.getDefinedVariable();
    final IModelGeneralType type = locVar.getType();
    final IExpression definingExpression = definition.getDefiningExpression();

    // final primitive or string declarations
    if (UCfeFlags.testFlag(definition, UCfeFlags.DECLARATION) && UFlags.isFinal(locVar.getFlags())&&
        (isTypePrimitive(type) || "java.lang.String".equals(type.getName()) || "System.String".equals(type.getName())
        )) {
      return false;
    }

    // Const primitive types are skipped whether or not the element is a declaration.
    if (type.isPrimitive() && UModelGeneralType.isConst(type)) {
      return false;
    }

    if (shouldVariableBeExcludedBecauseOfFlags(locVar.getFlags())) {
      return false;
    }

    // Null-reference assignments are never reported; zero pointers below are reported only when
    // reportOnNullPointer is set.
    if (NullReference.INSTANCE.equals(definingExpression)) {
      return false;
    }

    if (type.isPointer() && UConstant.isZero(definingExpression) && !_reportOnNullPointer) {
      return false;
    }

    // initialization with IntPtr.Zero
    if (definingExpression instanceof GlobalVariable) {
      final GlobalVariable glob = (GlobalVariable)definingExpression;
      if ("System.IntPtr".equals(glob.getType().getName()) && "Zero".equals(glob.getName())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Decides whether overwrites of this definition count as usages, which keeps them from marking
   * its value as dead. This holds for default definitions, for declarations whose expression is a
   * DefaultValueProvider, and for declarations of primitive-like types when
   * reportOnPrimitivesDeclarations is off.
   */
  private boolean considerOverwriteAsUsage(final IControlFlowElement element, final ILValue variable, final IExpression definingExpression) {
    if (UCfeFlags.testFlag(element, UCfeFlags.DEFAULT_DEFINITION)) {
      return true;
    }
    if (UCfeFlags.testFlag(element, UCfeFlags.DECLARATION) && definingExpression instanceof DefaultValueProvider) {
      return true;
    }
    if (!_reportOnPrimitivesDeclarations && UCfeFlags.testFlag(element, UCfeFlags.DECLARATION)) {
      IModelGeneralType type = variable.getType();
      if (isTypePrimitive(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Breadth-first search from the definition over the CFG. It records which elements read the
   * value and which overwrite it, stopping at each of them and at scope ends whose scope contains
   * the variable. Scope starts of by-ref variables are skipped and record nothing.
   */
  private void analyzePossibleViolationPoint(final IControlFlowElement element, final ILValue variable, final Map<IControlFlowElement, Set<ILValue>> usedValuesMap, final List<IScopeEnd> scopeEnds) {
    if (element instanceof IScopeStart) {
      if (variable.getType().isByRef()) {
        return;
      }
    }

    SingleVariableDefinition singleVar = new SingleVariableDefinition(element, variable);

    BreadthFirstSearchTreeBuilder builder = new BreadthFirstSearchTreeBuilder();
    builder.addStartElement(element);
    for (IScopeEnd scopeEnd : scopeEnds) {
      if (Arrays.stream(scopeEnd.getScope().getMembers()).anyMatch(expr -> variable.equals(expr))) {
        builder.addStopElement(scopeEnd);
      }
    }

    // skip the start element itself
    IControlFlowElement elem = builder.get();

    boolean startElementAnalyzed = false;
    // Computed once from the definition element and passed to every analyzeElement call.
    boolean considerOverwriteAsUsage = element instanceof ISingleDefinition && considerOverwriteAsUsage(element, variable, ((ISingleDefinition)element).getDefiningExpression());
    while (true) {

      elem = builder.get();
      if (elem == null) {
        break;
      }

      boolean shouldStop = analyzeElement(elem, singleVar, builder, variable, usedValuesMap, considerOverwriteAsUsage);
      // a loop leads back to the definition: analyze the definition element itself once
      if (!shouldStop && // element wasn't stopped
          !startElementAnalyzed &&  // definition element not analyzed yet
          !UCfeFlags.testFlag(element, UCfeFlags.DECLARATION) && // not a declaration
          UCfg.getNextElements(elem).contains(element)) { // the definition is an outgoing edge
        // For example, a non-declaration i = i + 1 in a loop body is reached again through the
        // loop. Analysing it as an element makes it a usage of its own value, because it reads i;
        // an assignment that does not read the variable is recorded as overwriting its own earlier
        // value instead.
        analyzeElement(element, singleVar, builder, variable, usedValuesMap, considerOverwriteAsUsage);
        startElementAnalyzed = true;
      }
    }
    // Recorded even when the search found no usage and no overwrite, so every candidate reaches
    // analyzePaths.
    _variableDefinitions.add(singleVar);
  }

  /**
   * Returns true when elem stops the search. A read takes precedence, so an element that both
   * reads and redefines the variable counts only as a usage. A redefinition is an overwrite, and
   * also a usage when overwrites count as usages or a try block lies between it and the
   * definition's block.
   */
  private boolean analyzeElement(final IControlFlowElement elem, final SingleVariableDefinition singleVar, final BreadthFirstSearchTreeBuilder builder, final ILValue variable, final Map<IControlFlowElement, Set<ILValue>> usedValuesMap, final boolean considerOverwriteAsUsage) {
    if (usedValuesMap.get(elem).contains(variable)) {
      singleVar._usages.add(elem);
      builder.addStopElement(elem);
      return true;
    }
    else if (elem instanceof ISingleDefinition && variable.equals(((ISingleDefinition)elem).getDefinedVariable())) {
      if (considerOverwriteAsUsage || isInInnerTryBlock(elem, singleVar._element.getContainingBlock())) {
        singleVar._usages.add(elem);
      }
      singleVar._overwrites.add(elem);
      builder.addStopElement(elem);
      return true;
    }
    return false;
  }

  /**
   * Builds, with the visitor, the set of values each element reads, plus the list of scope ends,
   * and then records a definition for each candidate element. It returns false and records nothing
   * if any element is unprocessed code; the map is built before that check.
   */
  private boolean initCfg(final IMethodCfg cfg) {
    final Map<IControlFlowElement, Set<ILValue>> usedValuesMap = new HashMap<>();
    final List<IScopeEnd> scopeEnds = new ArrayList<>();
    ValueNotUsedVisitor visitor = new ValueNotUsedVisitor(false);
    for (IControlFlowElement element : cfg.getElements()) {
      usedValuesMap.put(element, visitor.getUsedValues(element));
      if (element instanceof IScopeEnd) {
        scopeEnds.add((IScopeEnd)element);
      }
    }
    if (Stream.of(cfg.getElements()).anyMatch(element -> element instanceof IUnprocessedCodeElement)) {
      return false;
    }
    for (IControlFlowElement element : cfg.getElements()) {
      if (canBeViolationPoint(element)) {
        if (element instanceof ISingleDefinition) {
          ISingleDefinition definition = (ISingleDefinition)element;
          analyzePossibleViolationPoint(definition, definition.getDefinedVariable(), usedValuesMap, scopeEnds);
        }
        else if (element instanceof IScopeStart && _reportOnParameters && _reportOnScopeStart) {
          IScopeStart scopeStart = (IScopeStart)element;
          if (scopeStart.getScope() instanceof MethodParameterScope) {
            for (IScopedVariable variable : scopeStart.getScope().getMembers()) {
              long flags = ((INamedVariable)variable).getFlags();
              if (!shouldVariableBeExcludedBecauseOfFlags(flags)) {
                analyzePossibleViolationPoint(scopeStart, variable, usedValuesMap, scopeEnds);
              }
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Treats enums in any dialect, and structs in the dotnet dialect, like primitives.
   */
  private static boolean isTypePrimitive(final IModelGeneralType type) {
    if (type.isPrimitive()) {
      return true;
    }
    final IModelType simpleType = type.getSimpleType();
    if (simpleType != null) {
      if (UFlags.isEnum(simpleType.getFlags())) {
        return true;
      }
      if ("dotnet".equals(type.getLanguageDialect().getId()) && UFlags.isStruct(simpleType.getFlags())) {
        return true;
      }
    }
    return false;
  }

  private static boolean isTypePrimitiveOrPointer(final IModelGeneralType type) {
    return type.isPointer() || isTypePrimitive(type);
  }

  /**
   * One candidate definition: its element, its variable, and the elements the search found reading
   * or overwriting its value. The sets keep insertion order, which fixes the order of the fallback
   * overwrites in reports.
   */
  private static class SingleVariableDefinition {
    private final IControlFlowElement _element;
    private final ILValue _variable;
    private final Set<IControlFlowElement> _usages = new LinkedHashSet<>();
    private final Set<IControlFlowElement> _overwrites = new LinkedHashSet<>();

    private SingleVariableDefinition(final IControlFlowElement element, final ILValue variable) {
      _element = element;
      _variable = variable;
    }
  };
}
