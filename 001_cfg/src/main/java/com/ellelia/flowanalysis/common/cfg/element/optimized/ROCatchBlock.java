/*
 * Read-only catch block that keeps its caught exception types as model identifiers plus a
 * catch-all flag. It converts the identifiers back to models on request and persists both fields
 * after those handled by ROTrySubordinateBlock.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;

/**
 * Catch block implementation 
 */
public final class ROCatchBlock extends ROTrySubordinateBlock implements ICatchBlock {

  private static final long serialVersionUID = -4691595006547070635L;

  /**
   * Null after the no-argument constructor until readCfg or the copying constructor fills it;
   * getCaughtTypes throws while it is null.
   */
  private IModelId<IModelGeneralType>[] _caughtTypes = null;
  private boolean _bCatchAll = false;

  private static final String _CAUGHT_TYPES = "caughtTypes"; //$NON-NLS-1$
  private static final String _CATCH_ALL = "catchAll"; //$NON-NLS-1$

  ///////////////////////////////////////////////////////////////////////////
  // constructors
  ///////////////////////////////////////////////////////////////////////////

  public ROCatchBlock() {
    // persistence
  }

  public ROCatchBlock(FAElementsStorage storage, ICatchBlock source) {
    super(storage, source);
    // Only identifiers are stored, so each getCaughtTypes call resolves the models again.
    _caughtTypes = ModelIdFactory.getArrayOfModelIdentifiers(source.getCaughtTypes());
    _bCatchAll = source.isCatchAll();
  }

  ///////////////////////////////////////////////////////////////////////////
  // implementation
  ///////////////////////////////////////////////////////////////////////////

  /**
   * @see com.ellelia.flowanalysis.common.cfg.element.ICatchBlock#getCaughtTypes()
   */
  @Override
  public IModelGeneralType[] getCaughtTypes() {
    // Builds a new array on each call, sized to the identifier count. If the resolved list is
    // shorter, List.toArray leaves the trailing slots null.
    return LanguageModelUtils
        .arrayOfIdentifiersToListOfModels(_caughtTypes)
        .toArray(new IModelGeneralType[_caughtTypes.length]);
  }

  /**
   * @see com.ellelia.flowanalysis.common.cfg.element.ICatchBlock#isCatchAll()
   */
  @Override
  public boolean isCatchAll() {
    return _bCatchAll;
  }

  ///////////////////////////////////////////////////////////////////////////
  // persistence
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public void processCfg(ICfgProcessor processor) {
    super.processCfg(processor);
    processor.processModelIdArray(_caughtTypes, _CAUGHT_TYPES);
    // Written after the types; readCfg reads the same keys in the same order.
    processor.processBoolean(_bCatchAll, _CATCH_ALL);
  }

  @Override
  public void readCfg(ICfgReadProcessor reader) {
    super.readCfg(reader);
    // The class argument tells the reader the element type of the identifier array to build.
    _caughtTypes = reader.readModelArray(_CAUGHT_TYPES, IModelGeneralType.class);
    _bCatchAll = reader.readBoolean(_CATCH_ALL);
  }

}
