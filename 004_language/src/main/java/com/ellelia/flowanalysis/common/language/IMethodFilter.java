package com.ellelia.flowanalysis.common.language;

/**
 * Method filter used to filter out methods which do not pass it.
 */
public interface IMethodFilter {

  /**
   * Should return true if method should pass through filter.
   *
   * @param method to pass through filter
   * @return boolean
   */
  public boolean accept( IModelMethod method );

}
