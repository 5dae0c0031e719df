/*
 * Estimates the stack use of C++ methods along simulated forward paths and reports three kinds of
 * limit breach. Each interesting method leader starts a path. The leader matcher sums the
 * parameter type sizes, keeps path building inside the method and activates the detector. The
 * detector adds the size of each declared local variable and subtracts those sizes when a
 * non-parameter scope ends. The per-path rule state carries the running size and feeds shared
 * enforcer fields: the first oversize variable per element, the peak running size with a cloned
 * path, and the parameter total. postBuildPaths turns these fields into violations, while
 * notifySuspiciousPointAnalysisFinished and finalizeEnforce reset them.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Left abstract; the three create methods below fix the state, matcher and detector types used on
 * every path.
 */
public abstract class CppStackLimitRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Limit for the summed parameter sizes of one method header, read from the rule parameter
   * methodHeaderParametersSizeStackLimit.
   */
  private final long _allMethodHeaderParametersSizeStackLimit;
  /**
   * Sum of the parameter type sizes of the current leader; it is reset when a leader is matched
   * and after each suspicious point, and compared with its limit in postBuildPaths.
   */
  private long _allMethodHeaderParametersSize = 0; 

  private final long _allVariablesSizeStackLimit;
  private final long _singleVariableSizeStackLimit;
  
  /**
   * Copy of the path on which the peak running stack size was reached; its rule state supplies the
   * per-element byte notes for the all-variables report.
   */
  private FlowPath _allVariablesViolationPath = null;
  /**
   * Peak running stack size seen on any path of the current suspicious point, parameters included.
   * Example: parameters of 8 and 4 bytes plus nested locals of 64 and 32 give 108, so a limit of
   * 100 is exceeded.
   */
  private long _maximalAllLocalVariablesSize = 0;

  private IPathElement _methodHeaderPathElement = null;
  /**
   * Oversize single variables keyed by their declaring path element, each with its size and
   * printable name. Insertion order fixes the report order, and an element reached on several
   * paths is kept once.
   */
  private Map<IPathElement, Pair<Long, String>> _singleVariableViolationPaths = new LinkedHashMap<>();
  
  protected CppStackLimitRuleEnforcer(ParameterizableMap params) {
    super(params);
    _allMethodHeaderParametersSizeStackLimit = params.getLongValue("methodHeaderParametersSizeStackLimit");
    _allVariablesSizeStackLimit = getRuleParameters().getLongValue("allVariablesSizeStackLimit");
    _singleVariableSizeStackLimit  = getRuleParameters().getLongValue("singleVariableSizeStackLimit");
  }

  /**
   * Only method leaders can start a suspicious path, so every analysis begins at a method entry.
   */
  public boolean canBeSuspiciousPointImpl(IPathElement element) {
    return UControlFlowElement.isMethodLeader(element.getCfgElement());
  }
  
  /**
   * The size must be strictly greater than the limit, and only the first size and name seen for an
   * element are kept. Example: with a limit of 256, a 512-byte local is recorded and a 256-byte
   * one is not. ruleState is not read.
   */
  public void checkSingleVariableLimit(long iAdditionalSize, StackSizeLimitRuleState ruleState, IPathElement pathElement, String sVariableName) {
    if (iAdditionalSize > getSingleVariableSizeStackLimit()) {
      if (_singleVariableViolationPaths.get(pathElement) == null) {
        _singleVariableViolationPaths.put(pathElement, new Pair<Long, String>(iAdditionalSize, sVariableName));
      }
    }
  }

  protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath startingPath, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
    return new StackSizeLimitRuleState(startingPath, trackedSetFactory);
  }

  protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
    return new StackSizeLimitSuspiciousLeaderMatcher(state);
  }

  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
    return new StackSizeLimitViolationDetector(state);
  }
  
  @Override
  public void finalizeEnforce() {
    super.finalizeEnforce();
    // Restores entering and exiting of called methods, undoing the DONT_EXIT and DONT_ENTER
    // settings applied when a leader is matched.
    getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.ALL_METHODS);
    getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
    _singleVariableViolationPaths.clear();
    _maximalAllLocalVariablesSize = 0;
    _allVariablesViolationPath = null;
    _methodHeaderPathElement = null;
    _allMethodHeaderParametersSize = 0;
  }

  /**
   * Presents the violation from its beginning element, using its important points and per-element
   * comments.
   */
  protected IPresentationProvider createPresentationProvider(IViolation violation) {
    return new PredefinedPresentationProvider(
        violation,
        violation.getImportantPoints(), violation.getBeginning().getPathElement(),
        violation.getComments(), null);
  }
  
  protected long getSingleVariableSizeStackLimit() {
    return _singleVariableSizeStackLimit;
  }

  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    
    // Each recorded oversize variable becomes a one-element path at its declaration; message
    // pattern 0 receives the name, the size and the limit.
    for (Iterator<Map.Entry<IPathElement, Pair<Long, String>>> singleVariableIterator = _singleVariableViolationPaths.entrySet().iterator(); singleVariableIterator.hasNext();) {
      Map.Entry<IPathElement, Pair<Long, String>> singleVarEntry = singleVariableIterator.next();
      
      FlowPath path = new FlowPath(singleVarEntry.getKey());
      Violation violation = new Violation(path, path.getViolationBeginningPointer(), this, 
          UFormat.format(getDescriptor().getErrorMessagePatterns()[0], 
              singleVarEntry.getValue().getSecond(), Long.toString(singleVarEntry.getValue().getFirst()), Long.toString(getSingleVariableSizeStackLimit())
              ), 
          'P');
      
      reportViolation(violation);
    }

    // Tests the peak rather than the final size because scope ends lower the running size again;
    // _allVariablesViolationPath is set together with the peak in updateGlobalMax.
    if (_maximalAllLocalVariablesSize > _allVariablesSizeStackLimit) {
      ViolationPathComments comments = new ViolationPathComments();
      StackSizeLimitRuleState ruleState = (StackSizeLimitRuleState) _allVariablesViolationPath.getState();
      // Copies the added and removed byte notes from the peak path so the report shows where the
      // size grew.
      comments.merge(ruleState._presentationElementDescriptions);
      Violation violation = new Violation(new FinishedFlowPath(_allVariablesViolationPath), _allVariablesViolationPath.getViolationBeginningPointer(), this, 
          UFormat.format(getDescriptor().getErrorMessagePatterns()[1], 
              _methodHeaderPathElement.getCfgElement().getCfg().getMethod().getName(), Long.toString(_maximalAllLocalVariablesSize), Long.toString(_allVariablesSizeStackLimit)), 
          'P', 
          null, comments);

      reportViolation(violation);
    }
    
    // Pattern 2 receives the parameter total and its limit; the violation is placed at the method
    // leader.
    if (_allMethodHeaderParametersSize > _allMethodHeaderParametersSizeStackLimit) {
      FlowPath path = new FlowPath(_methodHeaderPathElement);
      Violation violation = new Violation(
          path, path.getViolationBeginningPointer(), this,
          UFormat.format(getDescriptor().getErrorMessagePatterns()[2], Long.toString(_allMethodHeaderParametersSize), Long.toString(_allMethodHeaderParametersSizeStackLimit)), 
          'P'
          );
      reportViolation(violation);
    }
  }
  
  @Override
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
    // Clears the per-leader accumulators after the superclass handling, so the next suspicious
    // point starts from zero and does not report this method's findings again.
    super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
    _methodHeaderPathElement = null;
    _allMethodHeaderParametersSize = 0;
    _maximalAllLocalVariablesSize = 0;
    _allVariablesViolationPath = null;
    _singleVariableViolationPaths.clear();
  }

  /**
   * Called after every addition. It keeps the highest size and clones the path at that moment,
   * because the live path continues and its later state would no longer match the peak.
   */
  protected void updateGlobalMax(long value, StackSizeLimitRuleState ruleState) {
    if (value > _maximalAllLocalVariablesSize) {
      _maximalAllLocalVariablesSize = value;
      _allVariablesViolationPath = ruleState.getPath().clone();
    }
  }
  
  /**
   * Per-path state holding the running stack size and per-element notes; clones copy both, so
   * branches diverge independently.
   */
  public class StackSizeLimitRuleState extends RuleState {
    private long _iStackSize = 0;
    private ViolationPathComments _presentationElementDescriptions = new ViolationPathComments();

    public StackSizeLimitRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    /**
     * Parameters count toward the all-variables peak but skip the single-variable check; the note
     * attaches to the current last path element.
     */
    public void addParameterToStack(long iAdditionalSize) {
      _presentationElementDescriptions.append(getPath().getLastElementPointer().getElementNumber(), UFormat.format(Messages.STACK_LIMIT_BYTES_ADDED, Long.toString(iAdditionalSize)));
      
      _iStackSize += iAdditionalSize;
      updateGlobalMax(_iStackSize, this);
    }

    /**
     * The note goes to the given element number, then the variable is checked alone against the
     * single-variable limit and the new total against the peak.
     */
    public void addToStack(long iAdditionalSize, IPathElement pathElement, Integer elementNumber, String sVariableName) {
      _presentationElementDescriptions.append(elementNumber, UFormat.format(Messages.STACK_LIMIT_BYTES_ADDED, Long.toString(iAdditionalSize)));
      
      _iStackSize += iAdditionalSize;
      
      checkSingleVariableLimit(iAdditionalSize, this, pathElement, sVariableName);
      updateGlobalMax(_iStackSize, this);
    }

    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      final StackSizeLimitRuleState clone = (StackSizeLimitRuleState) super.deepClone(clones);
      clone._iStackSize = _iStackSize;
      // A fresh container is filled so that notes appended on one branch do not appear on its
      // sibling; the comment objects themselves are shared.
      clone._presentationElementDescriptions = new ViolationPathComments();
      for (Integer element : _presentationElementDescriptions.keySet()) {
        for (ViolationPathElementComment comment : _presentationElementDescriptions.get(element)) {
          clone._presentationElementDescriptions.append(element, comment);
        }
      }
      
      return clone;
    }

    public long getStackSize() {
      return _iStackSize;
    }

    /**
     * Leaves the peak untouched, so a later drop never hides an earlier excess.
     */
    public void removeFromStack(long iSizeToRemove) {
      _presentationElementDescriptions.append(getPath().getLastElementPointer().getElementNumber(), UFormat.format(Messages.STACK_LIMIT_BYTES_REMOVED, Long.toString(iSizeToRemove)));
      
      _iStackSize -= iSizeToRemove;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Stack size = ");
      sb.append(getStackSize());
      
      return sb.toString();
    }
  }

  private final class StackSizeLimitSuspiciousLeaderMatcher extends ForwardSuspiciousPointMatcher {
    StackSizeLimitSuspiciousLeaderMatcher(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement element) {
      IControlFlowElement cfgElement = element.getCfgElement();
      if (UControlFlowElement.isInterestingMethodLeader(cfgElement)) {
        final StackSizeLimitRuleState ruleState = (StackSizeLimitRuleState) getState();
        // Remembers the leader so the header and all-variables reports can point at it and name
        // its method.
        _methodHeaderPathElement = element;
        _allMethodHeaderParametersSize = 0;

        IMethodCfg methodCfg = cfgElement.getCfg();
        MethodParameterScope parameterScope = methodCfg.getParameterScope(); 
        if (parameterScope != null) {
          IParameter[] aParameters = parameterScope.getParameters();
          if (aParameters != null) {
            for (IParameter parameter : aParameters) {
              // Each parameter adds its type size both to the header total and to the path's
              // running size.
              int iParamSize = parameter.getType().getSize();
              _allMethodHeaderParametersSize += iParamSize;
              ruleState.addParameterToStack(iParamSize);
            }
          }
        }

        // Keeps simulation inside the current method: calls are not entered and the method exit
        // does not continue into callers, so only this frame is measured.
        getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
        getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
        
        // Enables violation search on this path; returning true marks the leader as the path
        // start, and any other element returns false.
        ruleState.activateViolationSearch();
        return true;
      }

      return false;
    }
  }

  final class StackSizeLimitViolationDetector extends ForwardViolationDetector {

    public StackSizeLimitViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void postSimulation(IPathElement element) {
      final StackSizeLimitRuleState ruleState = (StackSizeLimitRuleState) getState();
      // A declaration initialised by a method call is counted after its MethodExit is simulated,
      // where the defined variable is available.
      if (element instanceof MethodExit) {
        MethodExit methodExit = (MethodExit) element;
        // The mask test requires every DECLARATION bit; only LocalVariable targets count, so
        // assignments to existing or non-local variables add nothing.
        if ((methodExit.getMethodCall().getFlags() & UCfeFlags.DECLARATION) == UCfeFlags.DECLARATION) {
          ILValue stackVariable = methodExit.getDefinedVariable();
          if (stackVariable instanceof LocalVariable) {
            ruleState.addToStack(stackVariable.getType().getSize(), element, getPath().getLastElementPointer().getElementNumber(), UExpressionDumper.getPresentationForExpression(getPath(), stackVariable));
          }
        }
      }
    }
    
    @Override
    public boolean preSimulation(IPathElement element) {
      final StackSizeLimitRuleState ruleState = (StackSizeLimitRuleState) getState();
      ILValue stackVariable = null;
      if (element instanceof ISimpleAssignment) {
        ISimpleAssignment assignment = (ISimpleAssignment) element;
        // Plain declarations add the local's type size before the element is simulated.
        if ((assignment.getFlags() & UCfeFlags.DECLARATION) == UCfeFlags.DECLARATION) {
          stackVariable = assignment.getDefinedVariable();
          if (stackVariable instanceof LocalVariable) {
            ruleState.addToStack(stackVariable.getType().getSize(), element, getPath().getLastElementPointer().getElementNumber(), UExpressionDumper.getPresentationForExpression(getPath(), stackVariable));
          }
        }
      } else if (element instanceof IScopeEnd) {
        IScopeEnd scopeEnd = (IScopeEnd) element;
        VariableVisibilityScope scope = scopeEnd.getScope();
        // The parameter scope is skipped, so parameters stay counted until the method ends; any
        // other scope end removes the sizes of its LocalVariable members, mirroring what the
        // declarations added.
        if (!(scope instanceof MethodParameterScope)) {
          // Decrement stack size
          IScopedVariable[] aVariables = scope.getMembers();
          for (int i = 0; i < aVariables.length; i++) {
            if (aVariables[i] instanceof LocalVariable) {
              ruleState.removeFromStack(aVariables[i].getType().getSize());
            }
          }
        }
      }
      
      // Always true, so simulation of every element continues.
      return true;
    }
    
    public boolean shouldProcessFurther() {
      // Path processing stops at a canceling instruction.
      return !isCancelingInstruction();
    }
  }
}
