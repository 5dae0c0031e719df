package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UMethodDescriptor;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * Determines the execution mode of binary methods. Binary methods are methods
 * which bodies have been excluded for inspection. The symbolic simulator
 * simulates binary methods in some execution mode; this class represents
 * such an execution mode.
 */

public class BinaryMethodsExecutionMode
{

  /**
   * Determines state of unknown values assigned to parameters of the method
   * descriptor.<br>
   * If false, then stored unknown values have "not null" state.<br>
   * If true, then stored unknown values have the same state as in path element
   * from which the method was called.
   */
  private final Boolean _assignUnknownValuesToParams;

  /**
   * Determines if the simulation model should be executed if available
   */
  private final boolean _useSimulationModel;

  /**
   * Chooses, for each call, the descriptor of which parameters and return value get stored.
   */
  private final IMethodCallMatcher<? extends IMethodDescriptor> _storeMatcher;

  private final IMethodDescriptor _defaultMethodDescriptor;


  /**
   * Uses the simulation model when one is available.
   */
  public BinaryMethodsExecutionMode(Boolean assignUnknownValuesToParams, boolean rememberReferenceToParametersAndReturnedValue)
  {
    this(assignUnknownValuesToParams, rememberReferenceToParametersAndReturnedValue, true);
  }


  /**
   * Initiates a new instance of <code>BinaryMethodsExecutionMode</code>.
   * Instances of this class determine how binary methods should be simulated at
   * the method entry. These are methods whose body is not provided for
   * inspection by the path simulator.
   * 
   * @param assignUnknownValuesToParams                determines type of unknown
   *          values stored as parameters values
   *          <ul>
   *          <li>{@code Boolean.TRUE} then each unknown value will be stored with
   *          state entry linked to the unknown value used in the method call as an
   *          actual parameter. This value may be <code>notNull</code> if such
   *          assertion was assigned to the unknown value in the context of the
   *          caller method. In this case, each analysis will assume, that
   *          parameters are not <code>null</code>.</li>
   *          <li>{@code Boolean.FALSE} then each unknown value will be stored with
   *          <code>notNull</code> state entry.</li>
   *          <li>{@code null} then unknown value is maybeNull</li>
   *          </ul>
   * @param rememberReferenceToParametersAndReturnedValue   If true then returned
   *          value and parameters will be copied as only unknown values and
   *          of them will be stored until later retrieval<br>
   *          If false then this information will be discard
   * @param useSimulationModel  whether the simulation model should be executed
   *          if available
   */
  public BinaryMethodsExecutionMode(Boolean assignUnknownValuesToParams, boolean rememberReferenceToParametersAndReturnedValue, boolean useSimulationModel) 
  {
    // TRUE_MATCHER with the empty descriptor means "store" is chosen for every call; FALSE_MATCHER
    // means no descriptor is ever matched, so the empty descriptor is used.
    this(assignUnknownValuesToParams, rememberReferenceToParametersAndReturnedValue ? IMethodCallMatcher.TRUE_MATCHER : IMethodCallMatcher.FALSE_MATCHER, UMethodDescriptor.EMPTY_DESCRIPTOR, useSimulationModel);
  }
  
  /**
   * @param assignUnknownValuesToParams
   *          determines type of unknown values stored as parameters values
   *          <ul>
   *          <li>{@code Boolean.TRUE} then each unknown value will be stored with
   *          state entry linked to the unknown value used in the method call as an
   *          actual parameter. This value may be <code>notNull</code> if such
   *          assertion was assigned to the unknown value in the context of the
   *          caller method. In this case, each analysis will assume, that
   *          parameters are not <code>null</code>.</li>
   *          <li>{@code Boolean.FALSE} then each unknown value will be stored with
   *          <code>notNull</code> state entry.</li>
   *          <li>{@code null} then unknown value is maybeNull</li>
   *          </ul>
   * @param storeMatcher
   *          matcher of method call elements as associated objects for which
   *          parameters and return value will be remembered in the state
   * @param defaultMethodDescriptor
   *          descriptor of the parameters and return value which will be
   *          used if the {@code storeMatcher} provides no descriptor for the method
   * @param useSimulationModel
   *          whether the simulation model should be executed if available
   */
  public BinaryMethodsExecutionMode(Boolean assignUnknownValuesToParams,IMethodCallMatcher<? extends IMethodDescriptor> storeMatcher, IMethodDescriptor defaultMethodDescriptor, boolean useSimulationModel) {
    _assignUnknownValuesToParams = assignUnknownValuesToParams;
    _storeMatcher = storeMatcher;
    _useSimulationModel = useSimulationModel;
    _defaultMethodDescriptor = defaultMethodDescriptor;
  }

  /**
   * The profiler covers only the matcher lookup and the building of the descriptor. The finally
   * block stops it even if the lookup throws.
   */
  public IMethodStoreDescriptor getMethodStoreDescriptor(MethodCallPathElement pathElement, PathSimulationState simulationState) {
    try {
      _STORE_PROFILER.start();
      final IMethodCall methodCall = pathElement.getMethodCall();
      final IMethodDescriptor matchedMethodDescriptor = _storeMatcher.getAssociatedObject(methodCall, pathElement.getTargetMethod(), simulationState);
      
      // Without a match the default descriptor applies, so the returned object never wraps null
      // unless the default itself is null.
      final IMethodDescriptor descriptor = (matchedMethodDescriptor != null) ? 
          matchedMethodDescriptor : 
            _defaultMethodDescriptor
          ;
          
      return new IMethodStoreDescriptor() {
        @Override
        public boolean isParameterValueStored(int parameterIndex)
        {
          // Queried lazily, each time it is asked, against the chosen descriptor.
          return descriptor.getParameterDescriptor(parameterIndex).isAffected();
        }

        @Override
        public boolean isReturnValueStored()
        {
          return descriptor.getReturnedValueDescriptor().isAffected();
        }
      };
    } finally {
      _STORE_PROFILER.stop();
    }
  }
  

  /**
   * Determines state of unknown values in {@link Region}s added as
   * parameters to simulation state. If false, then stored unknown values have
   * "not null" state. If true, then stored unknown values have the same state
   * as in path element from which the method was called. If null, then stored
   * unknown values are maybe null.
   * 
   * @param methodCallPathElement
   *          element
   * @return the configured state of unknown values stored as parameters
   */
  public Boolean assignUnknownValuesToParams(MethodCallPathElement methodCallPathElement)
  {
    // The path element is ignored; every call gets the same configured value, and it may be null.
    return _assignUnknownValuesToParams;
  }


  /**
   * Tells if the binary method simulation model should be executed if available
   */
  public boolean executeSimulationModel()
  {
    return _useSimulationModel;
  }

  /**
   * By elements which are able to reference others (like calling
   * methods) reference will not be stored; unknown values of parameters keep
   * the state from the calling element.
   */
  public static final BinaryMethodsExecutionMode EXECUTION_MODE_EMPTY_METHODS_DONT_STORE_REFERENCES = new BinaryMethodsExecutionMode(Boolean.TRUE, false);
     
  /**
   * By default by elements which are able to reference others (like calling
   * methods) reference will not be stored. This refers to elements which would
   * require symbolic simulation.
   */
  public static final BinaryMethodsExecutionMode EXECUTION_MODE_DEFAULT = new BinaryMethodsExecutionMode(null, false);
  
  /**
   * Shared static meter, so its measurements add up across all instances.
   */
  private static final PerformanceMeter _STORE_PROFILER = UProfiler.getMeter("BinaryMethodsExecutionMode.storeMatcher");
}
