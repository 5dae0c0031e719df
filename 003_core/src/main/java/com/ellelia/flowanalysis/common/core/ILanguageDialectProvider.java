/*
 * Maps a path element, or a pointer to one, to the language dialect that applies to it. The DUMMY
 * instance answers DummyLanguageDialect.INSTANCE for every input, and FAExtensions uses it until
 * initialized.
 */
package com.ellelia.flowanalysis.common.core;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.models.DummyLanguageDialect;

public interface ILanguageDialectProvider {

  public static final ILanguageDialectProvider DUMMY = new ILanguageDialectProvider() {
    
    @Override
    public ILanguageDialect getLanguageDialect(IFlowPathElementPointer pathElementPointer) {
      return DummyLanguageDialect.INSTANCE;
    }
    
    @Override
    public ILanguageDialect getLanguageDialect(IPathElement pathElement) {
      return DummyLanguageDialect.INSTANCE;
    }
  };

  ILanguageDialect getLanguageDialect(IFlowPathElementPointer pathElementPointer);
  
  ILanguageDialect getLanguageDialect(IPathElement pathElement);
  
}
