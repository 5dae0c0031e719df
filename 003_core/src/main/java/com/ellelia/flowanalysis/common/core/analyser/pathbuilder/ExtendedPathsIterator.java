package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPathContinuator;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext;

import java.util.Collection;
import java.util.Iterator;

/**
 * The class {@linkplain ExtendedPathsIterator} not only Iterates over paths, but builds them.
 */
public final class ExtendedPathsIterator implements Iterator<FlowPath> {

  // Variables:

  private FlowPath _path = null;
  private IPathContinuator _pathContinuator = null;
  private Iterator<PathBuildingContext> _followingElements = null;

  // Constructors:

  public ExtendedPathsIterator( FlowPath path, Collection<PathBuildingContext> followingFlowElements, IPathContinuator pathContinuator ) {
    _path = path;
    _pathContinuator = pathContinuator;
    _followingElements = followingFlowElements.iterator();
  }

  // Overridden methods:

  @Override
  public boolean hasNext() {
    return _followingElements.hasNext();
  }

  @Override
  public FlowPath next() {
    PathBuildingContext currentPathContext = _followingElements.next();

    FlowPath nextPath;
    // Every following element except the last works on a clone. The last one extends the original
    // path, which saves a copy, so the caller's path object ends up changed.
    if( _followingElements.hasNext() ) {
      //  clone only if there are more following elements (otherwise constructed path
      //  could be returned)

      nextPath = _path.clone();
    } else {
      //  there is no more elements

      nextPath = _path;
    }

    // The continuator appends the context to nextPath in place.
    _pathContinuator.add( nextPath, currentPathContext );

    return nextPath;
  }

  @Override
  public void remove() {
    // Removal is not supported, because elements are consumed only through next().
    throw new UnsupportedOperationException();
  }
}
