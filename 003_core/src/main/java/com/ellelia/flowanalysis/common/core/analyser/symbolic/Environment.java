/*
 * Holds the variable bindings of a simulation. Globals sit in a globals table and other variables
 * in a stack of per-method frames, while static globals and finals maps are shared by every
 * Environment. Writes to a global go to the globals table. Any other l-value is written to the
 * innermost frame that accepts it, searching outward. Deep cloning copies the globals table and
 * each frame through the shared clones table and keeps the frame order.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.core.analyser.DummyFinalsMap;
import com.ellelia.flowanalysis.common.core.analyser.DummyGlobalsMap;
import com.ellelia.flowanalysis.common.core.analyser.IFinalsMap;
import com.ellelia.flowanalysis.common.core.analyser.IGlobalsMap;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;

public final class Environment extends AbstractEnvironment implements IModifiableSimpleLValueTable
{

  ///////////////////////////////////////
  // public interface


  public static void setGlobalsMap (final IGlobalsMap map)
  {
    // The map is static, so replacing it affects every Environment, including existing ones.
    _GLOBALS_MAP = map;
  }


  public IGlobalsMap getGlobalsMap()
  {
    return _GLOBALS_MAP;
  }


  public static void setFinalsMap( final IFinalsMap finalMap)
  {
    FINALS_MAP = finalMap;
  }

  //TODO remove static?
  public IFinalsMap getFinalsMap()
  {
    return FINALS_MAP;
  }


  public boolean setRegion( ISimpleLValue lhsSimpleExpression, final Region region )
  {
    // Globals are recognised by their expression class, not by a lookup in the frames.
    if( lhsSimpleExpression instanceof GlobalVariable )
    {
      return modifiableGlobals().setRegion( lhsSimpleExpression, region );
    }
    else
    {
      final ArrayList<IMethodVariables> callStackVariables = getCallsStackVariables();
      // Nothing can be bound when there is no method frame, so a warning is logged and false is
      // returned.
      if( callStackVariables.isEmpty() )
      {
        Logger.INSTANCE.warn("Trying to add symbol to empty stack");
        return false;
      }

      final int callStackVariablesSize = callStackVariables.size();

      // Walks from the top frame down. With three frames, i=1 checks index 2, then index 1, then
      // index 0, stopping at the first frame whose setRegion returns true.
      for( int i = 1; callStackVariablesSize >= i; i++ )
      {
        if( ((MethodVariables)callStackVariables.get( callStackVariablesSize - i )).setRegion(
          lhsSimpleExpression, region ) )
        {
          return true;
        }
      }
    }

    // Reached when no frame accepted the variable.
    return false;
  }

  
  public Region removeVariable( ISimpleLValue lhsSimpleExpression )
  {
    if( lhsSimpleExpression instanceof GlobalVariable )
    {
      return modifiableGlobals().removeVariable( lhsSimpleExpression );
    }
    else
    {     
      // Removing a non-global only looks at the top frame, unlike setRegion, which searches
      // outward.
      return ((MethodVariables)peekCallStackVariables()).removeVariable( lhsSimpleExpression );
    }
  }

  
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
  {
    // A shallow clone is made and registered in clones before its members are cloned. Any member
    // that refers back to this environment then resolves to the clone.
    Environment clone = (Environment) super.clone();

    clones.put( this, clone );

    clone.setGlobals( (ModifiableFlatSimpleLValueTable)UDeepCloning.getClone( clones, modifiableGlobals() ) );

    final ArrayList<IMethodVariables> stackVariables = getCallsStackVariables();
    final int stackVariablesSize = stackVariables.size();
    // A new list keeps the clone from sharing the stack list with the original. Frames are cloned
    // in order, bottom frame first.
    final ArrayList<IMethodVariables> stackVariablesClone = new ArrayList<IMethodVariables>( stackVariablesSize );
    for( int i = 0; i < stackVariablesSize; ++i )
    {
      stackVariablesClone.add( (IMethodVariables)UDeepCloning.getClone( clones, (IDeepCloneable)stackVariables.get( i ) ) );
    }
    clone.setStackVariables( stackVariablesClone );

    return clone;
  }

  ////////////////////////////////////////
  // private fields

  private static IGlobalsMap _GLOBALS_MAP = DummyGlobalsMap.INSTANCE;
  /**
   * Both static maps hold dummy instances until setGlobalsMap and setFinalsMap are called.
   */
  private static IFinalsMap  FINALS_MAP = DummyFinalsMap.INSTANCE;
}
