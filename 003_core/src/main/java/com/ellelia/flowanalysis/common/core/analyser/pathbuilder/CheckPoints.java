package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelReferenceMethod;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.UObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Algorithms for building paths containing given sequence of program elements as a sub-path.
 *
 * <H3>Cloning</H3>
 * The cloning is shallow.
 */
public final class CheckPoints implements Cloneable
{

  public CheckPoints( Collection<IPathElement> checkPoints )
  {
    // The list is copied, so later changes to the caller's collection do not affect these
    // checkpoints.
    _checkPointList = new ArrayList<IPathElement>( checkPoints );
    _nextCheckPointIndex = 0;
  }


  public CheckPoints (CheckPoints checkPoints)
  {
    // The copy constructor copies the list, whereas clone() shares it with the source object.
    _checkPointList = (ArrayList<IPathElement>) checkPoints._checkPointList.clone();
    _nextCheckPointIndex = checkPoints._nextCheckPointIndex;
  }

  /**
   * @return The current path element which is a checkpoint
   */
  public IPathElement current()
  {
    // Index 0 means no checkpoint has been visited yet, so there is no current element.
    if ( _nextCheckPointIndex == 0 ) {
      return null;
    }
    return _checkPointList.get( _nextCheckPointIndex - 1 );
  }

  /**
   * Moves the checkpoints index to the next position. The element returned by next() becomes current() now.
   */
  public void moveNext()
  {
    _nextCheckPointIndex++;
  }

  /**
   * @return The next element to be visited.
   */
  public IPathElement next()
  {
    // Precondition: hasNext() must be true, otherwise get() throws.
    return _checkPointList.get( _nextCheckPointIndex );
  }


  /**
   * @return true if there are checkpoint element to be visited.
   */
  public boolean hasNext()
  {
    return _nextCheckPointIndex < _checkPointList.size();
  }

  /**
   * Moves next if path element equals check point.
   *
   * @param element path element possibly being a check point
   */
  public void visitNextPathElement( IPathElement element )
  {
    // Once every checkpoint is visited, later elements are ignored and the index stays at the list
    // size.
    if ( !hasNext() ) {
      return;
    }
    if ( compareWithNext( element ) ) {
      moveNext();
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int PRIME = 31;
    int result = 0;
    result = PRIME * result + _nextCheckPointIndex;
    result = PRIME * result + _checkPointList.hashCode();
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj )
  {
    // An exact class check, not instanceof, so only plain CheckPoints objects compare equal.
    if ( obj == null ||
         obj.getClass() != CheckPoints.class) {
      return false;
    }
    CheckPoints other = (CheckPoints)obj;
    return (_nextCheckPointIndex == other._nextCheckPointIndex) &&
           _checkPointList.equals( other._checkPointList );
  }

  /**
   * Clones the checkpoints
   */
  @Override
  public CheckPoints clone()
  {
    try {
      // This is a shallow copy: the clone shares _checkPointList with the source, so add() on
      // either one changes both.
      return (CheckPoints)super.clone();
    } catch ( CloneNotSupportedException e ) {
      throw new ParasoftRuntimeException( e );
    }
  }
  
  @Override
  public String toString() {
    return dump(new CfeDumper(new LocalizedTmpVarDumper()));
  }

  /**
   * Checks if next() will return last element in checkpoints list.
   *
   * @return true if next() will return last element in checkpoints list.
   */
  public boolean isNextTheLast()
  {
    // Example: with 3 checkpoints and index 2, next() returns the last one and this is true.
    return ( _checkPointList.size() - _nextCheckPointIndex == 1 );
  }

  public String dump( CfeDumper cfeDumper )
  {
    return cfeDumper.dumpCollection( _checkPointList );
  }

  /**
   * Returns number of MethodEntering/MethodExit nesting in current visited checkpoints.
   *
   * @return - number of MethodEntering/MethodExit nesting in current visited check points.
   */
  public int getCheckPointsStackSize()
  {
    int callStackSize = 0;
    // Only visited checkpoints count. An exit without a matching entering is ignored and never
    // drives the count below zero.
    for ( int i = 0; i < _nextCheckPointIndex; i++ ) {
      IPathElement nextCheckPoint = _checkPointList.get( i );
      if ( nextCheckPoint instanceof MethodEntering ) {
        callStackSize++;
      } else if ( nextCheckPoint instanceof MethodExit ) {
        if ( callStackSize > 0 ) {
          callStackSize--;
        }
      }
    }
    return callStackSize;
  }

  public void add( IPathElement element )
  {
    _checkPointList.add( element );
  }

  public List<IPathElement> getList()
  {
    // A read-only view; use add() to extend the list.
    return Collections.unmodifiableList( _checkPointList );
  }

  private boolean compareWithNext( IPathElement element )
  {
    IPathElement nextCheckPoint = next();
    // Plain equality applies unless both elements are method calls.
    if ( !(nextCheckPoint instanceof MethodCallPathElement) || !(element instanceof MethodCallPathElement)) {
      return element.equals( nextCheckPoint );
    }

    MethodCallPathElement nextCheckPointMethod = (MethodCallPathElement)nextCheckPoint;
    MethodCallPathElement elementMethod = (MethodCallPathElement)element;
    IMethodCall nextCheckPointMethodCall = nextCheckPointMethod.getMethodCall();
    boolean bAreMethodCallsEqual = nextCheckPointMethodCall.equals( elementMethod.getMethodCall() );
    IModelMethod elementTargetMethod = elementMethod.getTargetMethod();
    // For the last checkpoint, when the element's target method is not a reference method: if the
    // checkpoint's target matches its call's target, the call and the exact element class must
    // match; otherwise full equality is required.
    if ( isNextTheLast() &&
         !(elementTargetMethod instanceof IModelReferenceMethod) ) {
      if ( UObject.equals( nextCheckPointMethod.getTargetMethod(),
                           nextCheckPointMethodCall.getTargetMethod() ) ) {
        return bAreMethodCallsEqual &&
               nextCheckPointMethod.getClass() == elementMethod.getClass();
      } else {
        return element.equals( nextCheckPoint );
      }
    }
    IModelMethod nextCheckPointTargetMethod = nextCheckPointMethod.getTargetMethod();

    // Otherwise, match when the calls are equal and the target methods are equal, where two nulls
    // count as equal.
    return bAreMethodCallsEqual &&
           UObject.equals( nextCheckPointTargetMethod, elementTargetMethod );
  }

  private final ArrayList<IPathElement> _checkPointList;
  private int                           _nextCheckPointIndex;
}
