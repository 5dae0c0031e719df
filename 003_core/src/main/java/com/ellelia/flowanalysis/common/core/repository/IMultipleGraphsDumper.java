package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;

/**
 * Collects methods that ended up with more than one graph so they can be logged; EMPTY is used
 * when verbose profiling is off.
 */
interface IMultipleGraphsDumper {
  
  void add(String sMethodId, IMethodInfo info);
  
  void dump();
  
  void clear();
  
  static final IMultipleGraphsDumper EMPTY = new IMultipleGraphsDumper() {
    
    public void add(String sMethodId, IMethodInfo info) {
      // this method does nothing
    }
    
    public void dump() {
      // this method does nothing
    }
    
    public void clear() {
      // this method does nothing
    }
  };
  
}
