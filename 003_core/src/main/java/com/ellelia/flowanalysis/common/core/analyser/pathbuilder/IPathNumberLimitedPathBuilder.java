package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

/**
 * This interface should be implemented by {@linkplain IPathBuilder} instances capable restricting
 * number of paths, returned by method
 * {@linkplain IPathBuilder#getNext(com.ellelia.flowanalysis.common.core.analyser.ITimeValidator)}. Such builders
 * should respect number of allowed paths specified using method
 * {@link #setMaxPathsCount(int)}. After the number of paths created by path builder reaches number of
 * allowed paths like it was specified by {@link #setMaxPathsCount(int)} an instance of {@link
 * PathsNumberValidator} should be reported to builders listener registered via method {@link
 * IPathBuilder#setListener(com.ellelia.flowanalysis.common.core.analyser.pathbuilder.listener.IPathBuilderListener)},
 * giving the builders listener opportunity to react to this situation.
 * 
 */
public interface IPathNumberLimitedPathBuilder {

  /**
   * Sets maximum number of paths to return. After this number of paths is reached
   * {@linkplain IPathBuilder#getNext(com.ellelia.flowanalysis.common.core.analyser.ITimeValidator)} returns
   * <code>null</code> result.
   * 
   * @param maxPathsCount maximum number of paths to return
   */
  void setMaxPathsCount( int maxPathsCount );

}
