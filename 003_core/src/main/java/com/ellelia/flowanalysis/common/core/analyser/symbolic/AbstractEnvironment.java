/*
 * Models the symbolic environment of a simulation: a table of global variables, a stack of
 * per-call variable tables whose last entry is the current method, and a region for a thrown
 * value. Some queries look only at the globals and the top frame, such as size and
 * visitSimpleLValues. Others walk every frame, such as hasSimpleLValues and
 * visitSimpleLValueRegionPairs. getRegion searches frames from the top down, filtered by scope
 * visibility and by methods already seen. visitLocalizedReferences reports each way a region is
 * reachable, numbering frames from the top starting at zero.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.Parameters;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ScopeVariables;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractEnvironment
  implements IEnvironment
{

  private ModifiableFlatSimpleLValueTable _globals = new ModifiableFlatSimpleLValueTable();

  /**
   * The end of the list is the top of the call stack.
   */
  private ArrayList<IMethodVariables> _stackVariables = new ArrayList<IMethodVariables>();

  private Region _thrownRegion = null;

  protected AbstractEnvironment()
  {
  }

  @Override
  public final ArrayList<IMethodVariables> getCallsStackVariables()
  {
    return this._stackVariables;
  }

  public IMethodVariables peekCallStackVariables()
  {
    ArrayList<IMethodVariables> callsStackVariables = getCallsStackVariables();
    // Throws IndexOutOfBoundsException on an empty stack, so callers check isEmpty first, as size
    // does.
    return callsStackVariables.get(callsStackVariables.size() - 1);
  }

  public IMethodVariables popCallStackVariables()
  {
    ArrayList<IMethodVariables> callsStackVariables = getCallsStackVariables();
    // Like peek, fails on an empty stack.
    return callsStackVariables.remove(callsStackVariables.size() - 1);
  }

  public void pushCallStackVariables(IMethodVariables methodVariables)
  {
    getCallsStackVariables().add(methodVariables);
  }

  public void setThrownRegion(Region region)
  {
    _thrownRegion = region;
  }

  public Region getThrownRegion()
  {
    return _thrownRegion;
  }

  @Override
  public final int size()
  {
    // Counts the globals plus the top frame only; variables in lower frames are not included.
    int result = globals().size();
    if( !getCallsStackVariables().isEmpty() ){
      result += peekCallStackVariables().size();
    }
    return result;
  }

  @Override
  public void visitSimpleLValueRegionPairs(ISimpleLValueRegionVisitor visitor)
  {
    globals().visitSimpleLValueRegionPairs(visitor);
    ArrayList<IMethodVariables> callsStackVariables = getCallsStackVariables();
    final int size = callsStackVariables.size();
    // Walks frames from the bottom of the stack (index 0) up to the current method.
    for( int i = 0; i < size; i++ ){
      callsStackVariables.get(i).visitSimpleLValueRegionPairs(visitor);
    }
  }

  @Override
  public final boolean hasSimpleLValues(Region region)
  {
    if( globals().hasSimpleLValues(region) ){
      return true;
    }
    ArrayList<IMethodVariables> callsStackVariables = getCallsStackVariables();
    final int size = callsStackVariables.size();
    for( int i = 0; i < size; i++ ){
      if( callsStackVariables.get(i).hasSimpleLValues(region) ){
        return true;
      }
    }
    return false;
  }

  @Override
  public final void visitSimpleLValues(ISimpleLValueVisitor visitor, Region region)
  {
    globals().visitSimpleLValues(visitor, region);
    if( !getCallsStackVariables().isEmpty() ){
      peekCallStackVariables().visitSimpleLValues(visitor, region);
    }
  }

  @Override
  public Region getRegion(ISimpleLValue simpleLValue)
  {
    // Global variables are resolved through the globals table only, never through stack frames.
    if( simpleLValue instanceof GlobalVariable ){
      return globals().getRegion(simpleLValue);
    }else{
      ArrayList<IMethodVariables> callStackVariables = getCallsStackVariables();
      final int callStackVariablesSize = callStackVariables.size();
      Set<IModelMethod> traversedMethods = new HashSet<IModelMethod>();
      // i runs from 1 to size, so the index size - i goes from the top frame down to the bottom
      // one.
      for( int i = 1; i <= callStackVariablesSize; i++ ){
        try{
          IMethodVariables variables = callStackVariables.get(callStackVariablesSize - i);
          // Frames that are not MethodVariables are always consulted. MethodVariables frames are
          // consulted only when the variable's scope is one of the frame's open scopes.
          if( !(variables instanceof MethodVariables) || containsVariableInScope((MethodVariables) variables, simpleLValue) ){
            IModelMethod method = variables.getMethod();
            // Only the topmost in-scope frame of each method is asked, so deeper recursive frames
            // of the same method are skipped. Frames without a method are always asked.
            if( method == null || traversedMethods.add(method) ){
              Region region = variables.getRegion(simpleLValue);
              if( region != null ){
                return region;
              }
            }
          }
        }catch( IllegalStateException ex ){
          /*
           * Ignored, continue with the next frame.
           */
        }
      }
      // Null when no frame produced a region, including when every frame threw
      // IllegalStateException.
      return null;
    }
  }

  private boolean containsVariableInScope(MethodVariables variables, ISimpleLValue simpleLValue)
  {
    VariableVisibilityScope scope = getScope(variables, simpleLValue);
    if( scope != null ){

      // Walks from the innermost open scope outward through the enclosing scopes.
      for( ScopeVariables scopeVariables = variables.getLastVariableScope(); scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ){
        if( scope.equals(scopeVariables.getScope()) ){
          return true;
        }
      }
    }
    return false;
  }

  private VariableVisibilityScope getScope(MethodVariables variables, ISimpleLValue simpleLValue)
  {
    if( !(simpleLValue instanceof ThisReference) ){
      return ((IScopedVariable) simpleLValue).getScope();
    }else{
      // A this-reference takes the scope of the nearest Parameters scope; if there is none, the
      // result is null and the variable counts as not in scope.
      for( ScopeVariables scopeVariables = variables.getLastVariableScope(); scopeVariables != null; scopeVariables = scopeVariables.getEnclosing() ){
        if( scopeVariables instanceof Parameters ){
          return scopeVariables.getScope();
        }
      }
    }
    return null;
  }

  @Override
  public final void visitLocalizedReferences(final ILocalizedReferenceVisitor visitor, final Region region)
  {
    visitLocalizedReferences(visitor, globals(), region, LocalizedReference.GLOBAL_VARIABLES_IDENTIFIER);

    // The top frame gets identifier 0, and the number grows toward the bottom; globals use their
    // own constant instead.
    int identifier = 0;
    final ArrayList<IMethodVariables> callsStack = getCallsStackVariables();
    final int size = callsStack.size();
    for( int i = size - 1; i >= 0; i-- ){
      IMethodVariables methodVariables = callsStack.get(i);
      if( region.equals(methodVariables.getReturnedRegion()) ){
        visitor.visitLocalizedReference(new ReturnedRegionReference(identifier, methodVariables.getMethod()));
      }
      // Checked inside the loop, so a matching thrown region is reported once per frame, each time
      // with that frame's identifier.
      if( region.equals(getThrownRegion()) ){
        visitor.visitLocalizedReference(new ThrownRegionReference(identifier));
      }
      // The target object and actual parameters are reported only for frames that hold no
      // variables yet.
      if( methodVariables.size() == 0 ){
        Region targetObjectRegion = methodVariables.getTargetObjectRegion();
        if( region.equals(targetObjectRegion) ){
          visitor.visitLocalizedReference(new TargetObjectReference(identifier, methodVariables.getMethod().getDeclaringType().getLanguageDialect().getThisReferenceName()));
        }

        Region[] aActualParameterRegions = methodVariables.getActualParameterRegions();
        if( aActualParameterRegions != null ){
          for( int j = 0; j < aActualParameterRegions.length; j++ ){
            if( region.equals(aActualParameterRegions[j]) ){
              // Only the last position can be the varargs one; with three declared parameter
              // types, that is j == 2.
              boolean isVarargsParam = UFlags.isVarargs(methodVariables.getMethod().getFlags()) && methodVariables.getMethod().getParameterGeneralTypes().length == j + 1;

              visitor.visitLocalizedReference(new ParameterReference(j, identifier, isVarargsParam));
            }
          }
        }
      }
      visitLocalizedReferences(visitor, methodVariables, region, identifier);

      identifier++;
    }
  }


  private static void visitLocalizedReferences(final ILocalizedReferenceVisitor visitor, final ISimpleLValueTable table,
    Region region, final int identifier)
  {
    // Each simple l-value bound to the region becomes a reference tagged with the caller's frame
    // identifier.
    table.visitSimpleLValues(new ISimpleLValueVisitor() {

      @Override
      public void visitSimpleLValue(ISimpleLValue variable)
      {
        visitor.visitLocalizedReference(new SimpleLValueReference(variable, identifier));
      }
    }, region);
  }


  @Override
  public ISimpleLValueTable globals()
  {
    // Returns the same table object that subclasses modify through modifiableGlobals.
    return modifiableGlobals();
  }

  protected final IModifiableSimpleLValueTable modifiableGlobals()
  {
    return _globals;
  }

  protected final void setStackVariables(ArrayList<IMethodVariables> stackVariables)
  {
    this._stackVariables = stackVariables;
  }

  protected final void setGlobals(ModifiableFlatSimpleLValueTable globals)
  {
    this._globals = globals;
  }

}
