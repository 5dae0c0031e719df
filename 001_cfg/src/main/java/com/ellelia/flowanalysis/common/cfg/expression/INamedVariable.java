/*
 * Simple lvalue that also carries a name and a long flags value.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

public interface INamedVariable extends ISimpleLValue {
  public String getName();
  public long getFlags();

}
