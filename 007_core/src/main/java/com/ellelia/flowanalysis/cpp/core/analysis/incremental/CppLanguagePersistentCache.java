/*
 * Persists C++ language objects in a repository named "language" inside the given repository
 * group. The internal CppSerializationPolicy receives this cache and serializes the repository's
 * elements. The external policy delegates to it and also normalizes CppModelField results through
 * UModelField.resolveField. retrieve and store give Integer-keyed access to the repository. close
 * flushes the internal policy, then closes the repository, then saves the class policy.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.incremental;

import com.ellelia.flowanalysis.common.core.incremental.IPersistentStorage;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.cpp.core.language.CppModelField;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.IOException;

public final class CppLanguagePersistentCache implements IPersistentStorage {
  private IRepository _persistentRepository = null;
  private ISerializationPolicy _policyForExternalReferences = null;
  private CppSerializationPolicy _policyForInternalReferences;
  private IClassSerializationPolicy _classSerializationPolicy = null;

  private static final String _NAME = "language"; //$NON-NLS-1$

  public CppLanguagePersistentCache(JcsRepositoryGroup writeGroup, IClassSerializationPolicy classSerializationPolicy) throws IOException {
    // Built first, because the repository's ElementSerializer on the next line needs it.
    _policyForInternalReferences = new CppSerializationPolicy(this);
    _persistentRepository = writeGroup.createRepository(_NAME, 0,
            new ElementSerializer(_policyForInternalReferences, classSerializationPolicy));
    _classSerializationPolicy = classSerializationPolicy;
  }

  @Override
  public void close() {
    // Stores units and clears the element table before the repository is closed, then nulls the
    // policy so a second close skips this step.
    if (_policyForInternalReferences != null) {
      _policyForInternalReferences.storeUnits();
      _policyForInternalReferences.clearElementsTable();
      _policyForInternalReferences = null;
    }
    if (_persistentRepository != null) {
      _persistentRepository.close();
      _persistentRepository = null;
    }
    // The class policy is not nulled, so each close call saves it again.
    if (_classSerializationPolicy != null)
        _classSerializationPolicy.save();
  }

  //We need an EXTERNAL policy (to access model fields), not the internal one we have available here
  @Override
  public synchronized ISerializationPolicy getSerializationPolicy() {
    // Synchronized lazy creation gives all callers one shared external policy.
    if (_policyForExternalReferences == null) {
      _policyForExternalReferences = createExternalPolicy();
    }
    return _policyForExternalReferences;
  }

  /**
   * After close the repository field is null, so retrieve and store then throw
   * NullPointerException.
   */
  protected Object retrieve(Integer id) {
    return _persistentRepository.retrieve(id);
  }

  protected void store(Object object, Integer id) {
    _persistentRepository.store(id, object);
  }
  
  private ISerializationPolicy createExternalPolicy() {
    return new ISerializationPolicy() {
      // Replacement is left entirely to the internal policy.
      public Object replaceObject(Object obj) throws IOException {
        return _policyForInternalReferences.replaceObject(obj);
      }

      public Object resolveObject(Object obj) throws IOException {
        Object result = _policyForInternalReferences.resolveObject(obj);
        // Fields resolved by the internal policy are normalized here, which the internal policy
        // alone does not do.
        if (result instanceof CppModelField) {
          result = UModelField.resolveField((CppModelField)result);
        }
        return result;
      }

      public void close() {
        // Closing this policy closes the whole cache, including its repository.
        CppLanguagePersistentCache.this.close();
      }
    };
  }
}
