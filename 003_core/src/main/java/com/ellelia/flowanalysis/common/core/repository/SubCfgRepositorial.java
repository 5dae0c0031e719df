/*
 * Serializable pair of a read-write CFG and an optional outmost exception block range provider,
 * both fixed at construction and exposed through final getters.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;

import java.io.Serializable;

/**
 * Wraps a CFG together with its outmost block range provider.
 */
public class SubCfgRepositorial implements Serializable {

  private static final long serialVersionUID = 1L;

  private final IRWCfg _cfg;
  private final IExceptionBlockSourceRangeProvider _outmostBlockRangeProvider;

  public SubCfgRepositorial(IRWCfg cfg) {
    // The one-argument form leaves the range provider null, so callers of
    // getOutmostBlockRangeProvider must allow for null.
    this(cfg, null);
  }

  public SubCfgRepositorial(IRWCfg cfg, IExceptionBlockSourceRangeProvider outmostBlockRangeProvider) {
    _cfg = cfg;
    _outmostBlockRangeProvider = outmostBlockRangeProvider;
  }

  final public IRWCfg getGraph() {
    return _cfg;
  }

  final public IExceptionBlockSourceRangeProvider getOutmostBlockRangeProvider() {
    return _outmostBlockRangeProvider;
  }

}
