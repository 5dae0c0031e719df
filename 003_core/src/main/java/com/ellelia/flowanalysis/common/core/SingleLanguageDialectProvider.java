package com.ellelia.flowanalysis.common.core;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;

/**
 * Language dialect provider that returns the same dialect object regardless the path element. 
 *
 */
public class SingleLanguageDialectProvider implements ILanguageDialectProvider {

  /**
   * Stored as given; a null dialect makes both lookups return null.
   */
  private ILanguageDialect _dialect;

  /**
   * Creates provider that always return the given dialect object
   * 
   * @param dialect - fixed dialect object to return
   */
  public SingleLanguageDialectProvider(ILanguageDialect dialect) {
    // Every element gets this one dialect, which suits analysis limited to one language.
    _dialect = dialect;
  }

  @Override
  public ILanguageDialect getLanguageDialect(IFlowPathElementPointer pathElementPointer) {
    return _dialect;
  }

  @Override
  public ILanguageDialect getLanguageDialect(IPathElement pathElement) {
    return _dialect;
  }

  

}
