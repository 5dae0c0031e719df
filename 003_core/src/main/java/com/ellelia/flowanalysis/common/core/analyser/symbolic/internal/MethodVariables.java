package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.UArrays;

/**
 * Local variables of the given method.
 */
public final class MethodVariables implements IMethodVariables, IRemovableSimpleLValueTable {

  /** A link with information about the assigned method */
  private final IModelMethod _method;
  /** Topmost scoped variables. */
  private ScopeVariables _topmostScopeVariables = null;
  /** The return region. */
  private Region _returnedRegion = null;
  /** A region with object on which this method was called */
  private Region _targetObjectRegion = null;
  /** An array with regions of actual parameters */
  private Region[] _aActualParameterRegions = null;

  public MethodVariables( IModelMethod method, Region targetObjectRegion, Region[] aActualParameterRegions,
                          Region returnedRegion ) {
    this( method, targetObjectRegion, aActualParameterRegions );
    _returnedRegion = returnedRegion;
  }

  public MethodVariables( IModelMethod method, Region targetObjectRegion, Region[] aActualParameterRegions,
                          PathSimulationState simulationState ) {
    this( method, targetObjectRegion, aActualParameterRegions );

    // Void methods get no returned region; for a generic return type the target object's type
    // arguments may resolve the concrete type before the region is created.
    IModelGeneralType returnGeneralType = getReturnGeneralType( method, targetObjectRegion );
    if( returnGeneralType != null ) {
      _returnedRegion = USimulationState.createRegion( simulationState, returnGeneralType );
    }
  }

  private MethodVariables( IModelMethod method, Region targetObjectRegion, Region[] aActualParameterRegions ) {
    _method = method;
    _targetObjectRegion = targetObjectRegion;
    _aActualParameterRegions = aActualParameterRegions;
  }

  @Override
  public IModelMethod getMethod() {
    return _method;
  }

  /**
   * Fetch region associated with the given simple lvalue, and remove the
   * variable from the mapping.
   * 
   * @param simpleLValue
   *          Lvalue whose region should be removed.
   * 
   * @return Current region bound to the given lvalue, or null if no lvalue was
   *         defined.
   */
  @Override
  public final Region removeVariable( ISimpleLValue simpleLValue ) {
    // Throws IllegalStateException when a this reference is used and no parameter scope is on the
    // stack; returns null when the lvalue's scope is not currently open.
    ScopeVariables scopeVariables = getScopeVariables( simpleLValue );
    return scopeVariables != null ? scopeVariables.removeVariable( simpleLValue ) : null;
  }

  /**
   * This method creates a new block scope.
   * 
   * @param scope
   *          Declaration scope which is visited.
   */
  public void addLocalsScope( VariableVisibilityScope scope ) {
    ScopeVariables scopeVariables;
    // A parameter scope starts a new chain with no enclosing scope, dropping any scopes already
    // pushed from the walk; other scopes are pushed on top of the current one.
    if( scope instanceof MethodParameterScope ) {
      scopeVariables = new Parameters( (MethodParameterScope)scope );
    } else {
      scopeVariables = new LocalVariables( scope, _topmostScopeVariables );
    }
    _topmostScopeVariables = scopeVariables;
  }

  /**
   * Replaces the last local variable scope with its parent local variable
   * scope.
   * 
   * @return The last local variable scope.
   */
  public ScopeVariables removeLastLocalsScope() {
    ScopeVariables removedVariableScope = _topmostScopeVariables;
    // Throws NullPointerException if no scope is open; calls must pair with addLocalsScope.
    _topmostScopeVariables = _topmostScopeVariables.getEnclosing();
    return removedVariableScope;
  }

  /**
   * Returns the last (topmost) variable scope.
   */
  public ScopeVariables getLastVariableScope() {
    return _topmostScopeVariables;
  }

  /**
   * Returns the number of variables hold by the maps.
   * 
   * @return The number of variables.
   */
  @Override
  public final int size() {
    int result = 0;
    // Sums over the whole chain from innermost to outermost scope, so shadowed variables in
    // different scopes are all counted.
    for( ScopeVariables scopeVariables = _topmostScopeVariables; scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ) {
      result += scopeVariables.size();
    }
    return result;
  }

  /**
   * Visit content of the hash map containing simple lvalue - region pairs.
   * 
   * @param visitor
   *          The visitor.
   */
  @Override
  public void visitSimpleLValueRegionPairs( ISimpleLValueRegionVisitor visitor ) {
    for( ScopeVariables scopeVariables = _topmostScopeVariables; scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ) {
      scopeVariables.visitSimpleLValueRegionPairs( visitor );
    }
  }

  /**
   * Return region associated with the given RHS simple lvalue value.
   * 
   * @param simpleLValue
   *          Simple lvalue whose region should be resolved.
   * 
   * @return Registered region associated with lhs; or null, if no such binding
   *         was previously established.
   */
  @Override
  public Region getRegion( ISimpleLValue simpleLValue ) {
    ScopeVariables scopeVariables = getScopeVariables( simpleLValue );
    return scopeVariables != null ? scopeVariables.getRegion( simpleLValue ) : null;
  }

  /**
   * Assign the given region to the given left-hand-side lvalue value.
   * 
   * @param simpleLValue
   *          Left-hand-side value whose region should be explicitly set.
   * @param region
   *          Region which should be associated with simulated LHS lvalue.
   * 
   * @return true for success, false if setting failed (for example because the
   *         analyzed object is a method which doesn't define the searched
   *         <code>ISimpleLValue</code> value.
   */
  @Override
  public boolean setRegion( ISimpleLValue simpleLValue, Region region ) {
    // Unlike getRegion, this never throws: an unresolvable this reference or a scope not on the
    // stack just yields false.
    ScopeVariables variables = getScopeVariablesNoException( simpleLValue );
    if( variables != null ) {
      variables.setRegion( simpleLValue, region );
      return true;
    }
    return false;
  }

  private VariableVisibilityScope getScope( ISimpleLValue simpleLValue, boolean throwException ) {
    // Any lvalue other than ThisReference is assumed to be an IScopedVariable; another kind fails
    // with ClassCastException.
    if( simpleLValue instanceof ThisReference == false ) {
      // First case: IScopedVariable (either parameter or variable).
      return ((IScopedVariable)simpleLValue).getScope();
    }
    // Second case: ThisReference. Must find the variable scope of the
    // method parameters.
    for( ScopeVariables scopeVariables = _topmostScopeVariables; scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ) {
      if( scopeVariables instanceof Parameters ) {
        return scopeVariables.getScope();
      }
    }
    // Deal with errors (e.g. all unsupported constructs/binary
    // files or unsupported code being analyzed).
    if( throwException ) {
      throw new IllegalStateException( "Scope for this reference not found" );
    } else {
      return null;
    }
  }

  /**
   * Are there any lvalues pointing to the Region?
   */
  @Override
  @SuppressWarnings( "hiding" )
  public boolean hasSimpleLValues( Region region ) {
    // With no scopes open, only the call-site regions (parameters, target object and return) count
    // as referenced; once scopes exist only the scope tables are checked, not these regions.
    // Throws NullPointerException if region is null here.
    if( _topmostScopeVariables == null ) {
      if( _aActualParameterRegions != null && UArrays.contains( _aActualParameterRegions, region ) ) {
        return true;
      }
      if( region.equals( _targetObjectRegion ) ) {
        return true;
      }
      if( region.equals( _returnedRegion ) ) {
        return true;
      }
      return false;
    }
    for( ScopeVariables scopeVariables = _topmostScopeVariables; scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ) {
      if( scopeVariables.hasSimpleLValues( region ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Visit all lvalues assigned to the given region.
   * 
   * @param visitor
   *          Visitor used for referencing.
   * @param region
   *          Region whose simple lvalues are visited.
   */
  @Override
  public void visitSimpleLValues( ISimpleLValueVisitor visitor, Region region ) {
    for( ScopeVariables scopeVariables = _topmostScopeVariables; scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ) {
      scopeVariables.visitSimpleLValues( visitor, region );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones )
    throws CloneNotSupportedException {
    // The clone is registered before cloning its fields so cycles back to this object resolve to
    // the clone instead of recursing.
    MethodVariables clone = (MethodVariables)super.clone();
    clones.put( this, clone );
    if( _targetObjectRegion != null ) {
      clone._targetObjectRegion = UDeepCloning.getClone( clones, _targetObjectRegion );
    }

    if( _topmostScopeVariables != null ) {
      clone._topmostScopeVariables = UDeepCloning.getClone( clones, _topmostScopeVariables );
    }

    if( _returnedRegion != null ) {
      clone._returnedRegion = UDeepCloning.getClone( clones, _returnedRegion );
    }
    if( _aActualParameterRegions != null ) {
      // A fresh array is needed because super.clone shares the original array; copyValues fills it
      // with per-element clones.
      clone._aActualParameterRegions = new Region[_aActualParameterRegions.length];
      UDeepCloning.copyValues( clones, _aActualParameterRegions, clone._aActualParameterRegions );
    }
    return clone;
  }

  /**
   * Fetch the return region.
   * 
   * @return The return region.
   */
  @Override
  public Region getReturnedRegion() {
    return _returnedRegion;
  }

  /**
   * Set the topmost scope variable.
   * 
   * @param topmostScopeVariables
   *          Topmost scope variables.
   */
  void setTopmostScopeVariables( ScopeVariables topmostScopeVariables ) {
    _topmostScopeVariables = topmostScopeVariables;
  }

  /**
   * Fetch the region associated with the this pointer.
   * 
   * @return The region associated with the this pointer.
   */
  @Override
  public Region getTargetObjectRegion() {
    return _targetObjectRegion;
  }

  @Override
  public Region[] getActualParameterRegions() {
    return _aActualParameterRegions;
  }

  @Override
  public void free( ISimulationContext context ) {
    // Local variables:

    for( ScopeVariables scopeVariables = _topmostScopeVariables; scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ) {
      scopeVariables.free( context );
    }

    // Other regions:

    if( _returnedRegion != null ) {
      SimulationState.removeRegion( _returnedRegion, context );
    }
    if( _targetObjectRegion != null ) {
      SimulationState.removeRegion( _targetObjectRegion, context );
    }
    if( _aActualParameterRegions != null ) {
      for( int i = 0; i < _aActualParameterRegions.length; i++ ) {
        SimulationState.removeRegion( _aActualParameterRegions[i], context );
      }
    }
  }

  private static IModelGeneralType getReturnGeneralType( IModelMethod method, Region targetObjectRegion ) {
    IModelGeneralType returnType = method.getReturnGeneralType();

    if( returnType != null && returnType.isVoid() == false ) {
      if( targetObjectRegion instanceof ScalarRegion && returnType.isTypeParameter() ) {
        return resolveGenericReturnGeneralType( returnType, ((ScalarRegion)targetObjectRegion).getType() );
      }
      return returnType;
    }
    return null;
  }

  private static IModelGeneralType resolveGenericReturnGeneralType( IModelGeneralType returnType,
                                                                    IModelGeneralType targetType ) {
    IModelTypeParameter returnTypeParam = returnType.getTypeParameter();
    IModelGeneralType[] aTypeArguments = targetType.getTypeArguments();
    if( targetType.isSimple() && aTypeArguments != null ) {
      IModelTypeParameter[] aTypeParams = targetType.getSimpleType().getTypeParameters();
      if( aTypeArguments.length == aTypeParams.length ) {
        for( int i = 0; i < aTypeParams.length; i++ ) {
          // An argument with an empty name is treated as unresolved and skipped. Example: for
          // List<String> with parameter E at index 0, a return type E resolves to String.
          if( aTypeParams[i].equals( returnTypeParam ) && aTypeArguments[i].getName().length() > 0 ) {
            return aTypeArguments[i];
          }
        }
      }
      // A raw type or a parameter/argument count mismatch falls back to the unresolved type
      // parameter.
      return returnType;
    }
    return returnType;
  }

  /**
   * Sets the region of the object on which this method was called
   */
  public void setTargetObjectRegion( Region targetObjectRegion ) {
    _targetObjectRegion = targetObjectRegion;
  }

  /**
   * Clears the returned region and returns the previous one.
   */
  public Region setNullReturnedRegion() {
    // Ownership of the previous region passes to the caller; free will no longer remove it.
    Region returnedRegion = _returnedRegion;
    _returnedRegion = null;
    return returnedRegion;
  }

  private ScopeVariables getScopeVariables( ISimpleLValue simpleLValue ) {
    // Passing true makes an unresolvable this reference throw instead of returning null.
    VariableVisibilityScope scope = getScope( simpleLValue, true );
    for( ScopeVariables scopeVariables = _topmostScopeVariables; scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ) {
      // Scopes are matched by equality, and the innermost matching scope wins.
      if( scope.equals( scopeVariables.getScope() ) ) {
        return scopeVariables;
      }
    }
    return null;
  }

  private ScopeVariables getScopeVariablesNoException( ISimpleLValue simpleLValue ) {
    VariableVisibilityScope scope = getScope( simpleLValue, false );
    if( scope == null ) {
      return null;
    }
    for( ScopeVariables scopeVariables = _topmostScopeVariables; scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ) {
      if( scope.equals( scopeVariables.getScope() ) ) {
        return scopeVariables;
      }
    }
    return null;
  }

}
