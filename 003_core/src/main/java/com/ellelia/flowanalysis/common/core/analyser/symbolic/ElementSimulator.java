/*
 * Drives the symbolic simulation of one path element along a flow path. process sets loop and
 * current-element state on the caller's context, then wraps that context in an internal decorator.
 * It resolves the regions the element reads, lets the loop executor act before and after, and
 * hands the element to the visitor executor the subclass supplies. The listener can stop the work
 * at two points. Symbolic simulation exceptions go to a subclass hook, and any other throwable
 * becomes a SimulationRuntimeException. ForwardElementExecutor does the forward handling of method
 * entry and exit, throws, scope ends, definitions and jumps.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IDefinitionCfe;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.OneElementChecker;
import com.ellelia.flowanalysis.common.cfg.element.visitor.PathElementVisitorAdapter;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.loops.ILoopExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.MethodEnteringSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.MethodExitingSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.MethodSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.ScopeBoundaryExecutor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.UDefinitionSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.core.rules.presentation.Util;
import com.ellelia.flowanalysis.common.core.util.UErrno;
import com.ellelia.flowanalysis.common.core.util.UVolatile;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

public abstract class ElementSimulator implements IPathElementSimulator
{
  ///////////////////////////////////////
  // public interface

  public boolean process (final ISimulationContext context ,
                          final IFlowPathElementPointer pathElement ) throws ElementSimulatorException
  {
      // Returns false when the listener declines the element, either before initialization or at
      // pre-simulation, and true otherwise, including after a caught symbolic exception.
      // throwException runs last, so a subclass can still raise an ElementSimulatorException.
      final ISimulationListener listener = context.getListener();

      final IPathElement element = pathElement.getPathElement();
      // The meter is stopped in the finally block, so early returns and errors still end the
      // timing.
      _simuationPerformanceMeter.start();
      try
      {
        final ILoopExecutor loopExecutor = context.getLoopExecutor();

        final LoopDescriptor loopDesc = element.getCfgElement().getLoopDescriptor();

        // This is set on the caller's context, not on the internal decorator, which is only
        // created inside initializeSimulationContext below.
        context.setLoopBeginning( loopDesc, element );
        context.setCurrentElement (pathElement);

        listener.preInitialization( element );

        // After this call, _context and _element refer to the current element, and every later
        // step reads those fields.
        initializeSimulationContext( context, pathElement );

        // The listener is asked with the raw element before any region is resolved.
        if( ! listener.shouldPerformSimulation( element ) )
        {
          return false;
        }

        prepareElementForSimulation();

        loopExecutor.preSimulate( context );

        // The listener can still cancel here, after regions are resolved and the loop executor's
        // pre-step has run.
        if( ! listener.preSimulation( _element ) )
        {
          return false;
        }

        // If a subclass reports an earlier exception through isExceptionThrown, the visitor step
        // is skipped, but the loop executor's simulate still runs.
        if( ! isExceptionThrown() )
        {
          _executor.visit( _element );
        }

        loopExecutor.simulate( context );
      }
      catch( SymbolicSimulationException e )
      {
        // A symbolic exception is handed to the subclass hook. process then goes on to
        // throwException and returns true unless that hook raises.
        exceptionThrown( e );
      }
      catch( final Throwable exception )
      {
          // Any other throwable is reported to the listener and rethrown as a
          // SimulationRuntimeException, which skips throwException and the return.
          listener.simulationError();
          rethrowException( element, context, exception );
      }finally
      {
          _simuationPerformanceMeter.stop( listener );
      }

      throwException();
      return true;
  }

  /**
   * The field is static, so every ElementSimulator instance starts and stops this same meter.
   */
  private static final PerformanceMeter _simuationPerformanceMeter = UProfiler.getMeter( "Forward simulation" );

  ///////////////////////////////////////
  // protected interface

  protected IPathElement _element = null;
  /**
   * Replaced on each process call with a fresh decorator. The executor inner classes read it as
   * well.
   */
  protected ISimulationContext _context;
  /**
   * Resolved once, when each simulator instance is constructed.
   */
  protected final ISimulatorExtension _extension = FAExtensions.getSimulatorExtension();

  /**
   * The subclass must call this before process reaches the visitor step, because the executor
   * field starts as null.
   */
  protected final void setExecutor( OneElementChecker executor )
  {
    _executor = executor;
  }

  protected ElementSimulator()
  {
    // protect
  }

  /**
      Called to prepare the simulation context and the underlying element for execution.

      @param   context The context to decorate.
      @param   pathElementPointer Pointer to the element to execute on.
   */
  protected void initializeSimulationContext( ISimulationContext context,
                                              IFlowPathElementPointer pathElementPointer )
  {
    // A new decorator is built for each element. It captures the listener when it is created and
    // adds the simulation state to its text form.
    _context = new InternalSimulationContext( context );

    _element = pathElementPointer.getPathElement();

    // Adjusts the new decorated context for the scopes the element enters, passing the extension
    // along.
    SimulationDirection.updateSimulationContextForEnteredScope( _context, _element, _extension );
  }

  /**
   * Called to check if it is required to throw exception. This method is called at the end of
   * {@link #process(ISimulationContext, IFlowPathElementPointer) process} method.
   * Default implementation does nothing.
   * 
   * @throws ElementSimulatorException if this simulator raised exception
   */
  protected void throwException() throws ElementSimulatorException
  {
    // Empty
  }

  /**
      check if we have encountered some exception
   */
  protected abstract boolean isExceptionThrown();

  /**
   * The default ignores the exception. Subclasses can record it so that isExceptionThrown and
   * throwException can act on it.
   */
  protected void exceptionThrown( SymbolicSimulationException exception )
  {
    // Empty
  }

  /**
   * Resolves the regions of the values accessed by the element before it is simulated.
   */
  protected void prepareElementForSimulation()
  {
    // Method exit elements get no region resolution for their accessed values.
    if( _element instanceof MethodExit )
    {
      return;
    }

    ISimpleExpression[] aAccessedValues = _element.getCfgElement().getAccessedValues();
    for( ISimpleExpression accessedValue : aAccessedValues )
    {
      // For an array length read, the region of the array reference is fetched and its value
      // dereferenced before simulation. The cast expects that reference to sit in a ScalarRegion.
      if( accessedValue instanceof ArrayLengthAccess )
      {
        Region arrayRegion = USimulationState.getRegion( _context, ((ArrayLengthAccess)accessedValue).getArray() );
        _context.getSimulationState().getRegionValueForDereference( _context, (ScalarRegion)arrayRegion );
      }
      else if( accessedValue instanceof ILValue )
      {
        // Other l-values are only looked up here, and the returned region is not used.
        USimulationState.getRegion( _context, (ILValue)accessedValue );
      }
    }
  }

  protected class ForwardElementExecutor extends ElementExecutor
  {
    public void visit( MethodEntering methodEntering )
    {
      MethodEnteringSimulator.enter( methodEntering, _context );
    }

    public void visit( IThrowStatement throwStatement )
    {
      ITyped thrownValue = throwStatement.getThrownValue();

      PathSimulationState state = _context.getSimulationState();
      // A fresh region of the thrown value's type receives the value through the assignment
      // simulator, and is then stored as the environment's thrown region.
      Region thrownRegion = USimulationState.createRegion( state, thrownValue.getType() );

      IAssignmentSimulator assignSimulator = USimulationState.processRhsSimpleExpression(
        _context, thrownValue );
      assignSimulator.simulate( _context, thrownRegion );

      state.getEnvironment().setThrownRegion( thrownRegion );
    }

    public void visit( IScopeEnd scopeEnd )
    {
      VariableVisibilityScope scope = scopeEnd.getScope();

      if( scope instanceof MethodParameterScope )
      {
        // At the end of MethodParameter scope (i.e. the last element of Method),
        // CopyTrackings between MethodParameters and its counterparts in CallStack.
        MethodVariables methodVariables = (MethodVariables)_context.getSimulationState().getEnvironment().peekCallStackVariables();
        Region[] aActualParameterRegions = methodVariables.getActualParameterRegions();
        IParameter[] aFormalParameters = ((MethodParameterScope)scope).getParameters();

        // Only positions present in both arrays are paired, so a mismatch between actual regions
        // and formal parameters cannot index out of bounds.
        int length = Math.min( aActualParameterRegions.length, aFormalParameters.length );
        for( int i = 0; i < length; ++i )
        {
          IParameter formalParameter = aFormalParameters[ i ];
          Region formalParameterRegion = USimulationState.getRegion( _context, formalParameter );
          
          // Non-scalar formals always copy tracking. Scalar formals copy it only when the formal's
          // current value equals the actual's value, so a formal whose value now differs keeps its
          // tracking to itself.
          if( ! (formalParameterRegion instanceof ScalarRegion) ||
            USimulationState.getRegionValue( _context, formalParameterRegion ).equalValue(
            USimulationState.getRegionValue( _context, aActualParameterRegions[ i ] ) ) )
          {
            _context.getListener().copyTracking( formalParameterRegion, aActualParameterRegions[ i ] );
          }
        }
      }

      // The scope is closed only after the parameter loop, which still looks up the regions of the
      // formal parameters.
      ScopeBoundaryExecutor.endScope( _context, scope );
    }

    public void visit( MethodExit methodExit )
    {
      // The extension sees the state for the exited method's graph before the exit simulation
      // changes that state.
      _extension.updateSimulationStateForCfg( _context.getSimulationState(), methodExit.getCfgElement().getCfg() );
      MethodExitingSimulator.exit( methodExit, _context );

      UErrno.setErrnoToUnknown( _context );
      UVolatile.setVolatileToUnknown( _context );
    }

    protected void visitDefinitionCfe( IDefinitionCfe definition )
    {
      UDefinitionSimulator.simulateForward( definition, _context );
    }

    public void visit( IJumpInFlow jumpInFlow )
    {
      // A jump with no next element removes no counters.
      if ( jumpInFlow.getNextFlowElement() != null )
      {
        //If we jumped out of nested loop and current loop header
        //is the part of outer loop body, we should remove
        //loop counters for current loop header.
        LoopDescriptor thisLoopDesc = jumpInFlow.getLoopDescriptor();
        LoopDescriptor nextLoopDesc = jumpInFlow.getNextFlowElement().getLoopDescriptor();
        // If the next element is outside any loop, its descriptor is null, and by the equals
        // contract null never counts as equal, so this loop's counters are removed.
        if ( thisLoopDesc != null && ! thisLoopDesc.equals( nextLoopDesc ) )
        {
          _context.removeLoopCounters( thisLoopDesc.getLoopHeader() );
        }
      }
    }
  }

  protected abstract class ElementExecutor extends PathElementVisitorAdapter
  {
    public final void postVisit ( final IPathElement element)
    {
      // Reports the _element field set for this run, not the visitor's argument.
      _context.getListener().postSimulation( _element );
    }

    public void visit( IReturnStatement returnStatement )
    {
      // A return without a value skips return-value processing and the post hook.
      if( returnStatement.getReturnedValue() == null )
      {
        return;
      }

      MethodSimulator.processReturnStatement( _context, returnStatement );
      postReturnStatementProcessing();
    }

    /**
     * Hook for subclasses, called only after a return that carries a value has been processed.
     */
    protected void postReturnStatementProcessing()
    {
      // do nothing
    }
  }

  ////////////////////////////////////////
  // private methods

  private static void rethrowException( final IPathElement pathElement,
                                        final ISimulationContext context,
                                        final Throwable throwable )
  {
    // Under unit tests, a flag records that a simulation error happened before the exception is
    // thrown.
    if( UTesting.isUnitTesting() )
    {
      UTesting.setSimulationErrorOccured( true );
    }

    // With either verbose option on, the throwable is logged and kept as the cause, and the
    // message names the path element.
    if ( FALoggingOptions.INSTANCE.isDebugVerboseLogging() || FALoggingOptions.INSTANCE.isDebugVerboseSimulationErrorLogging())
    {
      Logger.INSTANCE.debug( throwable );
      String errorMessage = "Simulation error. Path element: " + UPathElement.elementToString( pathElement );
      throw new SimulationRuntimeException( errorMessage, context, throwable );
    } else
    {
      // Otherwise the message keeps only the exception's class name, its message and one stack
      // trace line chosen by Util, and no cause is attached.
      String msg =  UFormat.format( "Simulation error ({0}): {1}",
                                    new String[]{ throwable.getClass().getName(),
                                    throwable.getMessage() } );
      // show the first Parasoft line of the stack trace
      if (throwable.getStackTrace().length > 0) {
        msg += IStringConstants.LINE_SEPARATOR + Util.getFirstParasoftStackTraceLine(throwable.getStackTrace());
      }
      throw new SimulationRuntimeException( msg, context, null );
    }
  }

  ///////////////////////////////////////
  // private inner classes

  private static final class InternalSimulationContext extends SimulationContextAdapter
  {
    private InternalSimulationContext( ISimulationContext decorated )
    {
      super( decorated );

      // The listener is read once here and stored, so a later listener change on the decorated
      // context is not seen through this decorator.
      _listener = decorated.getListener();
    }

    public ISimulationListener getListener()
    {
      return _listener;
    }

    @Override
    public String toString()
    {
      // Appends the current simulation state to the decorated context's text form.
      return super.toString() + IStringConstants.LINE_SEPARATOR +
             "Simulation state:" + IStringConstants.LINE_SEPARATOR + getSimulationState();
    }

    private final ISimulationListener _listener;
  }

  ///////////////////////////////////////
  // private fields

  private OneElementChecker _executor = null;
}
