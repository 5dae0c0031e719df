package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;

public class UCfeIdentifier {

  private UCfeIdentifier() {}

  /**
   * resultInstance must be at least as long as cfeIds; it is filled in place and returned. Every
   * identifier is resolved against the incremental analysis graphs repository.
   */
  public static <T extends IControlFlowElement> T[] toElements(CfeIdentifier<T>[] cfeIds, T[] resultInstance) {
    IAggregatedGraphsRepository graphsRep = IncrementalAnalysisManager.getInstance().getGraphsRepository();
    for (int i = 0; i < cfeIds.length; ++i) {
      resultInstance[i] = cfeIds[i].getCfe(graphsRep);
    }
    return resultInstance;
  }

  /**
   * Only for ControlFlowElement List or lists whose elements are not the language elements but only of the particular type of the CFG elements!
   */
  public static IControlFlowElement[] toElements(CfeIdentifier<IControlFlowElement>[] cfeIds) {
    // Null input gives the shared empty array rather than a new one, so callers must not write
    // into it.
    if (cfeIds == null) {
      return UControlFlowElement.EMPTY;
    }

    IControlFlowElement[] result = new IControlFlowElement[cfeIds.length];
    return toElements(cfeIds, result);
  }

}
