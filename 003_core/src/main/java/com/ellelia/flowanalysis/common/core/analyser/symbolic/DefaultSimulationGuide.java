package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.repository.Configuration;

/**
 * Provides the default value of symbolic simulation properties.
 */
public class DefaultSimulationGuide
   implements ISimulationGuide
{

  ///////////////////////////////////////
  // public interface

  /**
   * Returns default value of {@link #getBinaryMethodsExecutionMode()}.
   * 
   * @return <code>BinaryMethodsExecutionMode.EXECUTION_MODE_DEFAULT</code>
   */
  public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode()
  {
    // Binary methods are run in the default mode unless another guide overrides this.
    return BinaryMethodsExecutionMode.EXECUTION_MODE_DEFAULT;
  }

  /**
   * Returns default value of {@link #initializeNotUsedFields()}.
   * 
   * @return <code>false</code>
   */
  public boolean initializeNotUsedFields()
  {
    return false;
  }

  /**
   * Returns default value of {@link #undefinedBehaviorAllowed()}.
   * 
   * @return <code>false</code>
   */
  public boolean undefinedBehaviorAllowed()
  {
    return false;
  }

  /**
   * @return <code>Configuration.getScopedMethodInfoProvider()</code>
   */
  public IMethodInfoProvider getMethodInfoProvider()
  {
    // Read on each call, so the guide follows whatever provider is scoped at that moment.
    return Configuration.getScopedMethodInfoProvider();
  }

  /**
   * Returns default value of {@link #canBeRemoved(Region)}.
   * 
   * @return <code>true</code>
   */
  public boolean canBeRemoved( Region region )
  {
    // By default any region may be dropped from the state.
    return true;
  }

  /**
   * Shared instance; the class holds no state, so one object serves every caller.
   */
  public static final DefaultSimulationGuide INSTANCE = new DefaultSimulationGuide();
  
}
