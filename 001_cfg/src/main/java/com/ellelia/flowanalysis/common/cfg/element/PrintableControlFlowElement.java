package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.LocalizedTmpVarDumper;

/**
 * Implementation of {@link IControlFlowElement} that provides an annotated textual dump via toString.
 */
public abstract class PrintableControlFlowElement implements IControlFlowElement {
  private static final long serialVersionUID = 1L;

  /**
   * A new dumper is built on every call, so printing holds no shared state between calls.
   */
  public String toString() {
    return
    new CfeDumper( new LocalizedTmpVarDumper() ).dumpAnnotated( this );
  }
}
