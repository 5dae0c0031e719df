/*
 * Specialises the older not-initialized-usage rule for constructors: once a read of an
 * uninitialized region is found, an ExplicitInitializationDetector is activated on the shared rule
 * state to watch later assignments and copies. During simulation the suspicious-point matcher
 * stops path building from exiting methods once it is no longer active, and finalizeEnforce brings
 * back exiting into all methods. The detector ignores assignments of values that may be null and
 * of constants equal to their type's default.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.AllReferencesSimulationPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.results.api.PathElementAnnotation;

public abstract class NotInitializedUsageInConstructorRuleEnforcer extends
    NotInitializedUsageRuleEnforcerOld {

  /**
   * Kept here as well as passed to the superclass because the inner detector needs the default
   * value for a constant's type.
   */
  private final IDefaultValuesFactory _defaultValuesFactory;

  protected NotInitializedUsageInConstructorRuleEnforcer(IDefaultValuesFactory defaultValuesFactory,
      ParameterizableMap params) {
    super(defaultValuesFactory, params);
    _defaultValuesFactory = defaultValuesFactory;
  }

  @Override
  protected IPresentationProvider createPresentationProvider(IViolation violation) {
    return new AllReferencesSimulationPresentationProvider(violation);
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
    // Acts as the default definition matcher, adding a method-exit change after each simulated
    // element and an info annotation carrying the rule's additional message to its "!" point.
    return new DefaultDefinitionMatcher(state) {

      @Override
      public void postSimulation(IPathElement element) {
        super.postSimulation(element);
        // Once this matcher has been deactivated, path building is told not to exit methods;
        // finalizeEnforce undoes this.
        if (!getState().isActive(this)) {
          NotInitializedUsageInConstructorRuleEnforcer.this.getPathBuildingEnvironment()
              .setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
        }
      }

      @Override
      public PresentationInformation getPresentation() {
        return new PresentationInformation("!", getPresentationTrackedSet(),
            new PathElementAnnotation(NotInitializedUsageInConstructorRuleEnforcer.this.getDescriptor()
                .getDefaultRuleAdditionalImportantPointMessage(), "info"));
      }
    };
  }

  @Override
  final protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
    return new NotInitializedUsageDetector(state, this) {
      @Override
      protected boolean incorrectUsageFound(Region notInitializedUsedRegion) {
        final SimulationBasedRuleEnforcer.RuleState ruleState = getState();
        // Each incorrect usage activates a new explicit-initialization detector on the same rule
        // state before returning true.
        ruleState.activate(new ExplicitInitializationDetector(ruleState));
        return true;
      }

      @Override
      public PresentationInformation getPresentation() {
        // The point is labelled N while this detector is still active and P after it has been
        // deactivated.
        final String sPointDescription = getState().isActive(this) ? "N" : "P";

        return new PresentationInformation(sPointDescription, getState().getDefaultTrackedSet());
      }
    };
  }

  @Override
  public void finalizeEnforce() {
    // Resets the guide to ALL_METHODS so the DONT_EXIT set during simulation does not stay on the
    // shared path-building environment.
    getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.ALL_METHODS);
  }

  private class ExplicitInitializationDetector extends AssignmentListeningDetector {

    public ExplicitInitializationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void regionCopy(Region source, Region target) {
      // A copy is passed on only when checkViolation reports nothing for the target region.
      if (!checkViolation(target, NotInitializedUsageInConstructorRuleEnforcer.this)) {
        super.regionCopy(source, target);
      }
    }

    @Override
    public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
      // Null values, values that may be null, and constants equal to the factory's default for
      // their own type return early; every other assignment goes to the normal handling.
      if (value == null
          || value.mayRepresentNull()
          || (value instanceof Constant && value.equalValue(_defaultValuesFactory.getDefaultValue(((Constant)value).getType())))) {
        return;
      }

      super.regionAssignment(region, value, info);
    }

    @Override
    protected void assignRegion(Region region) {
      // Each assigned region is checked against this rule; the result of the check is not used
      // here.
      checkViolation(region, NotInitializedUsageInConstructorRuleEnforcer.this);
    }

    @Override
    protected String getPointDescription() {
      // Label given to points produced by this detector.
      return "C";
    }
  }

}
