package com.ellelia.flowanalysis.common.core.incremental;

/**
 * Maps model elements to keys that are stable across runs.
 */
public interface IPersistentLocatorProvider {

  /**
   *
   * @param iModelElement
   * @return the unique locator representing iModelElement persistently
   */
  public Object getLocator(Object iModelElement);

}
