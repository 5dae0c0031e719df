/*
 * Base for C++ model elements: each reports the C++ dialect, prints as its name, and builds its
 * unique key lazily on first request, then caches it. Subclasses override calculateUniqueKey to
 * add their own data.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

public abstract class CppModelElement implements IModelElement {

  private String _sHashKey = null;

  public CppModelElement () {}

  /**
   * Only the stored key is kept, so getUniqueKey returns it without recomputing.
   */
  public CppModelElement ( ILanguageElementCreationProcessor elementCreationProcessor, String sKey ) {
    _sHashKey = sKey;
  }

  public ILanguageDialect getLanguageDialect () {
    return CppLanguage.get();
  }

  public String toString () {
    return getName();
  }
  
  public final String getUniqueKey () {
    if( _sHashKey == null ) {
      _sHashKey = calculateUniqueKey();
    }
    return _sHashKey;
  }

  protected String calculateUniqueKey(){
    StringBuilder sb = new StringBuilder();
    sb.append( getClass().getName() );
    // The default key depends only on the runtime class, so two instances of a subclass that keeps
    // this method share one key.
    return LangKeyGenUtil.hashLanguageElement( sb.toString() );
  }

  private static final long serialVersionUID = 6763912385250486288L;
  public static final CppModelElement[] EMPTY = new CppModelElement[0];

}
