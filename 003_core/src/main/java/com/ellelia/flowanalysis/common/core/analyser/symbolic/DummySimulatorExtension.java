/*
 * Implements the simulator extension as a no-op singleton. Each callback leaves its arguments
 * unchanged, and no type is reported as retaining its value when passed to an unknown method.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.util.text.UString;

public final class DummySimulatorExtension
   implements ISimulatorExtension
{

  ///////////////////////////////////////
  // public static interface

  /**
   * Singleton instance.
   */
  public static ISimulatorExtension INSTANCE = new DummySimulatorExtension();

  ///////////////////////////////////////
  // public interface

  public void updateSimulationStateForCfg( SimulationState state, IMethodCfg graph )
  {
    // do nothing
  }

  public void updateType( RefineableGeneralType valueType, IModelType parameterType )
  {
    // do nothing
  }

  public void updateType( RefineableType valueType, IModelType type )
  {
    // do nothing
  }

  public void updateComponentType( ArrayRegion arrayRegion, IModelGeneralType componentType )
  {
    // do nothing
  }

  public void clear()
  {
    // do nothing
  }

  public String[] getTypesRetainingValueWhenPassedToUnknownMethod()
  {
    // Returns the shared empty array from UString, so the list of types is empty.
    return UString.EMPTY;
  }

  /**
   * The constructor is private and the class is final, so INSTANCE is the only object of this
   * class.
   */
  private DummySimulatorExtension()
  {
    // singleton
  }
}
