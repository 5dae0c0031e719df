/*
 * Finds a thread object that is joined or detached a second time along a path. Join, detach and
 * create call matchers are all built from one supplied model. During simulation the inner detector
 * looks at each method exit. A join or detach on an untracked region starts tracking it with the
 * action name and its position on the path; a second join or detach on a tracked region raises a
 * violation. A create call removes the region from every tracked set, so the new thread starts
 * clean.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

public class DoNotJoinOrDetachThreadEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  private final IMethodCallMatcher<ModelMethodDescriptor> joinCallMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> detachCallMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> createCallMatcher;

  /**
   * Action words placed in the message. The first action is also stored as the tracked set's type
   * value.
   */
  private static final String JOINED = Messages.DO_NOT_JOIN_OR_DETACH_JOINED;
  private static final String DETACHED = Messages.DO_NOT_JOIN_OR_DETACH_DETACHED;

  /**
   * Keys for values kept in a tracked set: the first action, and how many path elements come
   * before it.
   */
  private static final String TYPE = "type";
  private static final String NO_OF_OMITTED_ELEMENTS = "noOfOmittedElements";
  

  protected DoNotJoinOrDetachThreadEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor) {
    super(parameters, descriptor);
    // Maps each model aspect to its name in the model file; all three are read from the same
    // stream.
    IModelInterpreter[] modelInterpreters = { new SimpleModelAspectInterpreter(ModelAspectId.THREAD_JOIN, "thread_join"), new SimpleModelAspectInterpreter(ModelAspectId.THREAD_DETACH, "thread_detach"),
      new SimpleModelAspectInterpreter(ModelAspectId.THREAD_CREATE, "thread_create") };
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model }, modelInterpreters);
    joinCallMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.THREAD_JOIN));
    detachCallMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.THREAD_DETACH));
    createCallMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.THREAD_CREATE));
  }

  private class DoNotJoinOrDetachThreadViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected DoNotJoinOrDetachThreadViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);
      // Only method exits are examined; every other element is left to the base detector.
      if (element instanceof MethodExit) {
        final MethodExit methodExit = (MethodExit) element;
        final RuleState ruleState = getState();
        UAffectedElement.invokeActionOnAffectedElement(joinCallMatcher, methodExit.getMethodCall(), ruleState, new AbstractAffectedElementListener() {

          public void performAction(ILValue expression, Region region) {
            performActionForMatcher(expression, region, JOINED);
          }
        });
        UAffectedElement.invokeActionOnAffectedElement(detachCallMatcher, methodExit.getMethodCall(), ruleState, new AbstractAffectedElementListener() {

          public void performAction(ILValue expression, Region region) {
            performActionForMatcher(expression, region, DETACHED);
          }
        });
        
        // Removing the region from every tracked set means a join or detach after a new create
        // counts as a first action again. Example: join(t), create on t, then join(t) raises no
        // violation.
        UAffectedElement.invokeActionOnAffectedElement(createCallMatcher, methodExit.getMethodCall(), ruleState, new AbstractAffectedElementListener() {

          public void performAction(ILValue expression, Region region) {
            for (TrackedSet trackedSet : ruleState.getTrackedSetsArrayList()) {
              trackedSet.remove(region);
            }
          }
        });
        
      }
    }
    
    /**
     * Example: detach(t) then join(t). The detach finds no set, so it stores DETACHED and the path
     * size minus one. The join finds that set and reports with DETACHED as the type, the
     * expression for t, and JOINED.
     */
    private void performActionForMatcher(ILValue expression, Region region, String actionMessage) {
      TrackedSet trackedSet = getState().getFirstContainsTrackedSet(region);
      if (trackedSet != null) {
        // The stored element count is passed on as the number of path elements to omit from the
        // reported path.
        violateAndContinueFlow(UFormat.format(DoNotJoinOrDetachThreadEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[] { trackedSet.getValue(TYPE), UExpressionDumper.getPresentationForExpression(getPath(), expression),
          actionMessage}), ((Integer) trackedSet.getValue(NO_OF_OMITTED_ELEMENTS)).intValue());
      } else {
        final TrackedSet newTrackedSet = getState().getFirstEmptyTrackedSet();
        newTrackedSet.add(region);
        newTrackedSet.addValue(TYPE, actionMessage);
        // Path size minus one is the number of elements before the current one.
        newTrackedSet.addValue(NO_OF_OMITTED_ELEMENTS, getPath().getSize() - 1);
      }
    }

  }

 
  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new DoNotJoinOrDetachThreadViolationDetector(state);
  }

  

}
