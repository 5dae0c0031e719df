package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

/**
 * Common type for snapshots of current complete state of {@link PathBuilder}.
 *
 */
public interface IPathState {
  
}
