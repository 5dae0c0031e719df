package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IModifiableSimpleLValueTable;

/**
 * The interface for the simple lvalue-to-region table that supports the
 * removal operation.
 */
public interface IRemovableSimpleLValueTable
  extends IModifiableSimpleLValueTable {

  /**
   * Forgets all simple lvalues and regions held inside this table.
   * <p>
   * <b>Important:</b> It doesn't clear the table; it <i>only</i> allows
   * simulation context to <i>optionally</i> free regions/values before table
   * disposal/replacement (e.g. by another table).
   * 
   * @param context
   *          The simulation context
   */
  public void free(ISimulationContext context);

}
