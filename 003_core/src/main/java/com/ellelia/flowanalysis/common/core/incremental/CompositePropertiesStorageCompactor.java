/*
 * Collects virtual-method and exited-method properties from coverage records into two compactors,
 * then copies each set from a read repository group to a write group under its own name.
 * collectCoverage is called for each coverage record before save.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.IOException;

public class CompositePropertiesStorageCompactor {

  private final PropertiesStorageCompactor _virtualMethodsCompactor;
  private final PropertiesStorageCompactor _exitedMethodsCompactor;

  /**
   * Both compactors use the method locator providers of the read and write groups.
   */
  CompositePropertiesStorageCompactor(RepositoryGroup readGroup, RepositoryGroup writeGroup) {
    IPersistentLocatorProvider readLocatorProvider = readGroup.getMethodLocatorProvider();
    IPersistentLocatorProvider writeLocatorProvider = writeGroup.getMethodLocatorProvider();
    _virtualMethodsCompactor = new PropertiesStorageCompactor(readLocatorProvider, writeLocatorProvider);
    _exitedMethodsCompactor = new PropertiesStorageCompactor(readLocatorProvider, writeLocatorProvider);
  }

  public void collectCoverage(CoverageInformation coverage) {
    MethodCallsData methodCallsData = coverage.getMethodCallsData();
    _virtualMethodsCompactor.collectProperties(methodCallsData.getVirtualMethods());
    _exitedMethodsCompactor.collectProperties(methodCallsData.getExitedMethods());
  }

  public void save(JcsRepositoryGroup readGroup, JcsRepositoryGroup writeGroup, ISerializationPolicy readPolicy, ISerializationPolicy writePolicy, IClassSerializationPolicy classSerializationPolicy)
                                                                                                                                                                                                throws IOException {
    // Each compactor's cache is cleared right after its own copy, before the next copy starts.
    _virtualMethodsCompactor.copy(readGroup, writeGroup, readPolicy, writePolicy, "virtualmethods", classSerializationPolicy);
    _virtualMethodsCompactor.clearCache();
    _exitedMethodsCompactor.copy(readGroup, writeGroup, readPolicy, writePolicy, "exitedmethods", classSerializationPolicy);
    _exitedMethodsCompactor.clearCache();
  }

}
