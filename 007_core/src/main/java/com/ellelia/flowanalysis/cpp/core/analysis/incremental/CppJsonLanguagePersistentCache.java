/*
 * Serializes references to language model atoms without storing the atoms themselves. On write, an
 * atom is replaced by a small memento holding its unique key. On read, the key is looked up again
 * in LanguageModelRepository. Any CppModelField result is then normalized through
 * UModelField.resolveField. No repository is held, so closing has nothing to release.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.incremental;

import com.ellelia.flowanalysis.common.core.incremental.IPersistentStorage;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.cpp.core.language.CppModelField;
import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.IOException;
import java.io.Serializable;

public final class CppJsonLanguagePersistentCache implements IPersistentStorage {
  private ISerializationPolicy _policyForExternalReferences = null;

  @Override
  public void close() {
    //do nothing
  }

  /**
   * Synchronized, so concurrent first calls still create and share a single policy instance.
   */
  @Override
  public synchronized ISerializationPolicy getSerializationPolicy() {
    if (_policyForExternalReferences == null) {
      _policyForExternalReferences = createExternalPolicy();
    }
    return _policyForExternalReferences;
  }
  
  private ISerializationPolicy createExternalPolicy() {
    return new ISerializationPolicy() {
      public Object replaceObject(Object obj) throws IOException {
        // Only model atoms are replaced; every other object is serialized as is.
        if(obj instanceof IModelAtom) {
          return new ModelAtomMemento(((IModelAtom)obj).getUniqueKey());
        }
        return obj;
      }

      public Object resolveObject(Object obj) throws IOException {
        Object result = obj;
        if(obj instanceof ModelAtomMemento) {
          result = LanguageModelRepository.retrieve(((ModelAtomMemento)obj).getUniqueId());
        }
        // This also applies to a CppModelField that was serialized directly and not through a
        // memento.
        if (result instanceof CppModelField) {
          result = UModelField.resolveField((CppModelField)result);
        }
        return result;
      }

      public void close() {
        // Closing the policy closes this storage, which does nothing.
        CppJsonLanguagePersistentCache.this.close();
      }
    };
  }

  /**
   * Carries only the key string; the fixed serialVersionUID keeps stored mementos readable.
   */
  private final static class ModelAtomMemento implements Serializable {
    private static final long serialVersionUID = 2367390934893906689L;

    public ModelAtomMemento(String sUniqueId) {
      _sUniqueId = sUniqueId;
    }
    
    public String getUniqueId() {
      return _sUniqueId;
    }
    
    private final String _sUniqueId;
  }
}
