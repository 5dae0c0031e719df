/*
 * Reports a function when every explored path ends abnormally and none returns normally. Abnormal
 * endings are a finishing indicator, a pending thrown exception, a call to a modeled terminator,
 * or cancellation for a loop-repeat pattern or separated code. A listener attached to path
 * building sets two shared fields as paths finish or are cancelled: a path that ends normally sets
 * the suppress flag, while any other path records its beginning. After all paths are built,
 * postBuildPaths reports once unless a path suppressed it. notifySuspiciousPointAnalysisFinished
 * then resets both fields for the next analyzed point.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FollowingElementsBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.List;

public class DeclareNoReturnRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Set when some path of the analyzed method finishes normally (no finishing indicator, no thrown
   * exception, no terminator call) or is cancelled for another reason; suppresses the violation.
   */
  private boolean _shouldNotReportViolation = false;
  /**
   * First element of a path that ended abnormally, and the place where the violation is reported.
   * It stays null until such a path is seen, and each later abnormal path overwrites it.
   */
  private IPathElement _pathElementToReportElement = null;
  /** Path builder listener notified when paths are finished or cancelled. */
  private NotifyCancelledPathsPathBuilderListener _pathBuilderListener = new NotifyCancelledPathsPathBuilderListener();
  
  /**
   * Listens to the events which indicate the end of the current traversed path and updates this enforcer status.
   */
  protected class NotifyCancelledPathsPathBuilderListener extends PathBuilderListener {  
    
    /**
     * Returns true if one of path element is a call to terminator method (i.e. abort; exit; etc.).
     */
    private boolean pathContainsMethodTerminator(FlowPath path) {
      PathBuildingEnvironment pathEnv = DeclareNoReturnRuleEnforcer.this.getPathBuildingEnvironment();
      IPathElement pathElement = null;
      // Walks backward from the last element to the first, so a terminator call anywhere on the
      // path counts.
      for (IFlowPathElementPointer pointerPathElement = path.getLastElementPointer(); pointerPathElement != null; pointerPathElement = pointerPathElement.getPrevious()) {
        pathElement = pointerPathElement.getPathElement();
        if (pathElement instanceof MethodEntering) {
          MethodEntering methodEntering = (MethodEntering) pathElement;      
          IModelMethod targetMethod = methodEntering.getTargetMethod();
          // A method counts as a terminator only when the path-building environment returns a
          // descriptor for it.
          IModelDescriptor terminatorDesc = pathEnv.getTerminatorDescriptor(targetMethod);
          if (terminatorDesc != null) { // a call to terminator method
            return true;
          }   
        }
      }      
      return false;
    }


    @Override
    public void pathFinished(FinishedFlowPath path) {
      super.pathFinished(path);
      IPathElement pathBeginning = path.getFlowPath().getFirstPathElement();
      FollowingElementsBuilder.FinishedPathIndicator indicator = path.getFinishingIndicator();
      // Thrown type still pending as the method exits; a non-null value means the path ends by an
      // exception.
      IModelGeneralType currentThrownType = path.getFlowPath().getForwardContext().getEHContext().exitMethod().getCurrentThrownType();
      
      boolean bPathContainsMethodTerminator = pathContainsMethodTerminator(path.getFlowPath());
      // A path with no indicator, no thrown type and no terminator call proves the function can
      // return, so one such path is enough to cancel the report for the whole function.
      if (indicator == null && currentThrownType == null && !bPathContainsMethodTerminator) {
        _shouldNotReportViolation = true;
      }
      else {
        _pathElementToReportElement = pathBeginning;
      }
    }
    
    public void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus) {
      super.pathCancelled(path, cancellingValidator, cancellingStatus);
      IPathElement pathBeginning = path.getFirstPathElement();
      boolean bPathContainsMethodTerminator = pathContainsMethodTerminator(path);
      
      // Loop-repeat and separate-code-parts cancellations, or a terminator on the path, count as
      // not returning. Any other cancellation reason is treated as a possible return and
      // suppresses the report.
      if (cancellingStatus == PathBuildingInstruction.CANCEL_PATH_LOOP_REPEAT_PATTERN || cancellingStatus == PathBuildingInstruction.CANCEL_PATH_SEPARATE_CODE_PARTS || bPathContainsMethodTerminator) {
        _pathElementToReportElement = pathBeginning;
      } else {
        _shouldNotReportViolation = true;
      } 
    }
    
    public void pathBuildingCancelled(IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths) {
      super.pathBuildingCancelled(cancellingValidator, cancellingStatus, cancelledPaths);

      // With a null list the state is left unchanged. Otherwise, one cancelled path without a
      // terminator is enough to suppress.
      if (cancelledPaths == null) {
        return;
      }
      
      for (FlowPath path : cancelledPaths) {
        if (!pathContainsMethodTerminator(path)) {
          _shouldNotReportViolation = true;
          return ;
        }
      }
    }
  }

  protected DeclareNoReturnRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
    super(parameters, descriptor);
  }

  protected ViolationDetector createViolationDetector(RuleState state) {
    // Uses the base class's detector unchanged.
    return new TraverseAllPathsBeginWithMethodLeaderViolationDetector(state);
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    // Always the same listener instance, so its callbacks update this enforcer's fields.
    return _pathBuilderListener;
  }
  
  @Override
  protected void postBuildPaths() {
    super.postBuildPaths();
    
    //a given function should be reported at the beginning of the function signature, thus path.getFlowPath().getFirstPathElement() is checked
    if (!_shouldNotReportViolation && _pathElementToReportElement != null) {
      reportViolation(_pathElementToReportElement);
    }
  }
  
  @Override
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
    super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
    // Resetting here keeps one analyzed point from affecting the next. Without it, a suppression
    // seen once would hide later functions.
    _pathElementToReportElement = null;
    _shouldNotReportViolation = false;
  }
  
  private void reportViolation(IPathElement pathBeginningToReport) {
    // Filters by language version, entry points, an existing no-return flag, template
    // instantiations and lambdas before any violation is built.
    if (shouldViolate(pathBeginningToReport.getCfgElement())) {
      String methodName = pathBeginningToReport.getCfgElement().getCfg().getMethod().getName();
      // Builds a one-element path from the recorded beginning, so the violation points at the
      // function start. The message fills the first pattern with the method name.
      FinishedFlowPath path = new FinishedFlowPath(new FlowPath(pathBeginningToReport));
      Violation violation = new Violation(path, path.getFlowPath().getViolationBeginningPointer(), this, UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] { methodName }), 'P');
      reportViolation(violation);
    }
  }
  
  /**
   * All five conditions must hold for a report. Failing any one of them, for example a lambda or a
   * method already flagged no-return, returns false.
   */
  boolean shouldViolate(IControlFlowElement controlFlowElement) {
    IMethodCfg methodCfg = controlFlowElement.getCfg();
    IModelMethod modelMethod = methodCfg.getMethod();
    return canReportForLanguage(methodCfg.getLanguage(), methodCfg.getLanguageVersion()) && 
    !UFlags.isEntryPoint(modelMethod.getFlags()) && !isMethodLeaderNoReturn(controlFlowElement) && 
    !UModelMethod.isMethodOrTypeTemplateInstantiation(modelMethod) && !UFlags.isLambdaMethod(modelMethod.getFlags());
  }

  /**
   * Names are compared exactly and the version must be strictly above 201100. For example, C with
   * 201112 passes, C++ with 199711 fails, and any other language name returns false.
   */
  private boolean canReportForLanguage(String sLanguage, int languageVersion) {
    if ("C".equals(sLanguage) && languageVersion > 201100) {
      return true;
    } else if ("C++".equals(sLanguage) && languageVersion > 201100) {
      return true;
    } 
    return false;
  }

  /**
   * Reads the flags of the method that owns the element's CFG, not of any called method.
   */
  private boolean isMethodLeaderNoReturn(IControlFlowElement cfgElement) {
    // flag bit marking a method already declared as no-return
    return (cfgElement.getCfg().getMethod().getFlags() & UFlags.L_FLAG_NO_RETURN) != 0L;
  }
}
