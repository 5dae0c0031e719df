package com.ellelia.flowanalysis.common.cfg.id;

/**
 * This interface is used to allow identification of created values and objects.
 */
public interface IIdentifiable {
  /** @return value or object identifier */
  public int getId();
}
