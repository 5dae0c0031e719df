/*
 * Reports a value whose region a constructor stores as a raw pointer after an earlier matched call
 * has already stored that region. A model read from the given stream defines which calls store raw
 * pointers. After each method exit in the simulated path, the detector asks which regions that
 * call affected. The first store of a region is recorded in an empty tracked set along with its
 * path position. A later matching constructor call on a tracked region raises a violation that
 * points back to that position.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

/**
 * C++ smart pointer value enforcer.
 */
public class CppSmartPointerValueEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{

  // Matches method calls that store raw pointers.
  private final IMethodCallMatcher<ModelMethodDescriptor> _storedRawPointersMatcher;

  /**
   * Reads the model stream with one interpreter for the raw-pointer-store aspect, then wraps that
   * aspect's modeler in the matcher shared by every detector this enforcer creates.
   */
  protected CppSmartPointerValueEnforcer( InputStream model, ParameterizableMap parameters,
      IRuleDescriptor descriptor )
  {
    super(parameters, descriptor);
    final IModelInterpreter[] aModelInterpreters = { new SimpleModelAspectInterpreter(
        ModelAspectId.SMART_POINTER_STORE_RAW_POINTER, "smart_pointer_store_raw_pointer" ) };

    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model }, aModelInterpreters);
    this._storedRawPointersMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
        builder.getModeler( ModelAspectId.SMART_POINTER_STORE_RAW_POINTER ));
  }

  /**
   * The base class calls this to get a detector bound to the given rule state; each detector uses
   * this enforcer's matcher.
   */
  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state )
  {
    return new CppSmartPointerValueVD(state);
  }

  private class CppSmartPointerValueVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {
    /**
     * Key under which a tracked set keeps the path position of the first store; it is read back as
     * an Integer when reporting.
     */
    private final static String PATH_SIZE = "pathSize";

    protected CppSmartPointerValueVD( SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      super(ruleState);
    }

    @Override
    public void postSimulation( final IPathElement element )
    {
      super.postSimulation(element);

      // Stores are checked at method exits, where the exited call and its target method can be
      // reached from the element.
      if (element instanceof MethodExit) {
        final MethodExit methodExiting = (MethodExit)element;
        final IMethodCall methodCall = methodExiting.getMethodCall();
        final IModelMethod modelMethod = methodCall.getTargetMethod();

        UAffectedElement.invokeActionOnAffectedElement(_storedRawPointersMatcher, methodCall, getState(),
            false, new AbstractAffectedElementListener() {
          @Override
          public void performAction(
              final ILValue storedRawPointer, final Region regionWithRawPointer )
          {
            // methods carrying this model flag are skipped
            if ( (modelMethod.getFlags() & UFlags.L_FLAG_COPY_CONSTRUCTOR) > 0L ) {
              return;
            }
            // A non-null result means an earlier matched call already stored this region.
            TrackedSet trackedSet = getState().getFirstContainsTrackedSet(regionWithRawPointer);
            // Only constructors report; a first store, or any other matching call, goes to the
            // else branch and is recorded. Example: a constructor storing region R at path size 5
            // records 4, and a later constructor storing R reports with 4.
            if (trackedSet != null && modelMethod.isConstructor()) {
              final String sMessage =
                  UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                      new Object[] { UExpressionDumper.getPresentationForExpression(
                          getPath(), storedRawPointer ) } );

              // The recorded position of the first store is handed to the violation together with
              // the message, and the flow continues.
              violateAndContinueFlow(sMessage, ((Integer) trackedSet.getValue(PATH_SIZE)).intValue());
            } else {
              TrackedSet tr = getState().getFirstEmptyTrackedSet();
              // The region and the path size minus one are kept so that later calls find this set
              // through getFirstContainsTrackedSet.
              tr.add(regionWithRawPointer);
              tr.addValue(PATH_SIZE, getPath().getSize()-1);
            }
          }
        });
      }
    }
  }
}
