/*
 * Sub-CFG repositorial over a read-write graph that adds one flag: whether its throws model is
 * complete. The flag starts false, and its final accessors cannot be overridden by subclasses.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;

public class ModelCfgRepositorial extends SubCfgRepositorial {
  
  private static final long serialVersionUID = 1L;
  
  private boolean _bCompletedThrowsModel = false;
  
  // /////////////////////////////////////////////////////////////////
  
  public ModelCfgRepositorial(IRWCfg cfg) {
    super(cfg);
  }
  
  // /////////////////////////////////////////////////////////////////
  
  final public void setCompletedThrowsModel(boolean bCompleteThrowsModel) {
    _bCompletedThrowsModel = bCompleteThrowsModel;
  }
  
  final public boolean isCompletedThrowsModel() {
    return _bCompletedThrowsModel;
  }
  
}
