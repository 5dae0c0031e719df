/*
 * Base for method information that holds exactly one CFG: subclasses supply getCfg, and getCfgs
 * wraps it in a new one-element array on each call.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;

/**
 * Method information backed by a single CFG.
 */
public abstract class SourceMethodInfo implements IMethodInfo {

  private static final long serialVersionUID = 1L;

  protected SourceMethodInfo() {
    super();
  }

  @Override
  public IMethodCfg[] getCfgs() {
    return new IMethodCfg[]{getCfg()};
  }

  public abstract IMethodCfg getCfg();

  public boolean isRegular() {
    return true;
  }

}
