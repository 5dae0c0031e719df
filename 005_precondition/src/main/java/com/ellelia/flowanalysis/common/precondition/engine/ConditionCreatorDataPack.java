/*
 * Mutable state shared while conditions are built along one analysed path. It holds the current
 * path index, the constructor calls and temporary-variable assignments recorded so far (each with
 * its path index), the this-reference stack and the trace. Callers set the current index before
 * recording or querying, because recorded indices and array-access lookups are taken from it. An
 * index pointing at a method exit is moved back to the method entry that opens the same call.
 */
package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.creator.ExpressionInfo;
import com.ellelia.flowanalysis.common.precondition.condition.provider.ThisReferenceArgumentStack;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public class ConditionCreatorDataPack
{
  /**
   * Keyed by the temporary variable a constructor call targets; a later constructor call for the
   * same variable replaces the earlier entry.
   */
  private Map<TemporaryVariable, ExpressionInfo> _ctorsMethodCallMap = new HashMap<TemporaryVariable, ExpressionInfo>();
  private Map<TemporaryVariable, ExpressionInfo> _tempVariableAssignment = new HashMap<TemporaryVariable, ExpressionInfo>();
  private ThisReferenceArgumentStack _thisReferenceArgumentStack = new ThisReferenceArgumentStack();
  private Trace _trace = new Trace();
  /**
   * Set by the caller as it moves along the path; the condition factory reads this value minus one
   * to build arguments for the preceding element.
   */
  private int _currentPathIndex;
  private boolean _isMethodExitFromEnteredMethod;
  /**
   * Supplies the analysed path and the known array accesses.
   */
  private PreconditionRuleState _state;

  public ConditionCreatorDataPack( final PreconditionRuleState state )
  {
    _state = state;
  }

  public void setCurrentPathIndex( final int currentPathIndex )
  {
    _currentPathIndex = currentPathIndex;
  }

  public int getCurrentPathIndex()
  {
    return _currentPathIndex;
  }

  /**
   * Walks backwards from a MethodExit, counting nested exit/entry pairs, and returns the index of
   * the MethodEntering at count zero. Example: with 0 Entering A, 1 Entering B, 2 Exit B, 3 Exit
   * A, starting from 3 the walk sees Exit B (count 1), then Entering B (count 0), then Entering A
   * at count 0, and returns 0. A missing or non-exit element returns the index unchanged. If no
   * matching entry is found, the index of the first path element is returned.
   */
  public int swapIfIsIndexOfMethodExit( int pathIndex )
  {
    IFlowPathElementPointer elementPointer = _state.getPath().getElementPointer( pathIndex );
    if( elementPointer != null && elementPointer.getPathElement() instanceof MethodExit ) {
      int methodExitsCounter = 0;
      while( elementPointer.hasPrevious() ) {
        pathIndex--;
        elementPointer = elementPointer.getPrevious();
        IPathElement element = elementPointer.getPathElement();
        if( element instanceof MethodExit ) {
          ++methodExitsCounter;
        } else if( element instanceof MethodEntering && methodExitsCounter > 0 ) {
          --methodExitsCounter;
        } else if( element instanceof MethodEntering && methodExitsCounter == 0 ) {
          return pathIndex;
        }
      }
    }
    return pathIndex;
  }

  public boolean isMethodExitFromEnteredMethod()
  {
    return _isMethodExitFromEnteredMethod;
  }

  public void setIsMethodExitFromEnteredMethod( boolean isMethodExitFromEnteredMethod )
  {
    _isMethodExitFromEnteredMethod = isMethodExitFromEnteredMethod;
  }

  public ExpressionInfo getCtorData( final TemporaryVariable tmpVar )
  {
    return _ctorsMethodCallMap.get( tmpVar );
  }

  public void collectCtorMethodCall( final MethodEntering methodEntering )
  {
    IMethodCall methodCall = methodEntering.getMethodCall();
    IModelMethod targetMethod = methodCall.getTargetMethod();
    ITyped targetObject = methodCall.getTargetObject();
    // Only constructor calls whose target object is a temporary variable are recorded; any other
    // call is ignored.
    if( targetMethod.isConstructor() && targetObject instanceof TemporaryVariable ) {
      int cfeIndex = swapIfIsIndexOfMethodExit( _currentPathIndex );
      ExpressionInfo exprInfo = new ExpressionInfo( methodCall, cfeIndex );
      _ctorsMethodCallMap.put( (TemporaryVariable)targetObject, exprInfo );
    }
  }

  public ArrayElementAccess swapToKnownArrayElementAccessIfExist( final ArrayElementAccess unknownArrayElementAccess )
  {
    // Asks the rule state for an access known at the current index; when there is none, the given
    // access is returned as is.
    final ArrayElementAccess knownArrayElAccess = _state.getKnownArrayAccess( _currentPathIndex,
                                                                              unknownArrayElementAccess );
    if( knownArrayElAccess != null ) {
      return knownArrayElAccess;
    }
    return unknownArrayElementAccess;
  }

  public ThisReferenceArgumentStack getThisReferenceArgumentStack()
  {
    return _thisReferenceArgumentStack;
  }

  public Trace getTrace()
  {
    return _trace;
  }

  public void putTemporaryVariableAssignement( final TemporaryVariable tempVar, final ILValue value )
  {
    // The recorded index is the current index, moved back to the matching method entry when it
    // points at a method exit.
    int cfeIndex = swapIfIsIndexOfMethodExit( _currentPathIndex );
    ExpressionInfo exprInfo = new ExpressionInfo( value, cfeIndex );
    _tempVariableAssignment.put( tempVar, exprInfo );
  }

  /**
   * Looks the value up among the temporary-variable keys using its equals/hashCode, and returns
   * null when nothing was recorded for it.
   */
  public ExpressionInfo findTempVariableAssignToValue( final ILValue value )
  {
    return _tempVariableAssignment.get( value );
  }

  /**
   * A constructor call together with the arguments made of its parameters, from which an
   * allocation argument is described.
   */
  public static class CtorData
  {
    private final IMethodCall _methodCall;
    private final Argument[] _params;

    public CtorData( final IMethodCall methodCall, final Argument[] params )
    {
      _methodCall = methodCall;
      _params = params;
    }

    public IMethodCall getMethodCall()
    {
      return _methodCall;
    }

    public Argument[] getParams()
    {
      return _params;
    }
  }
}
