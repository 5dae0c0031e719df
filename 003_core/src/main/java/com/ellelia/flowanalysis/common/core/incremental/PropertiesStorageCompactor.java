package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies only those elements, which are used at the moment.
 * Allows to free disk space from elements obtained for previously analyzed code.
 */
public final class PropertiesStorageCompactor {

  private final IPersistentLocatorProvider _readLocatorProvider;
  private final IPersistentLocatorProvider _writeLocatorProvider;
  /**
   * Keyed by read locator, so an object collected twice yields one entry and is copied at most
   * once.
   */
  private final Map<Object, CacheEntry> _cache = new HashMap<>();

  PropertiesStorageCompactor(final IPersistentLocatorProvider readLocatorProvider,
                             final IPersistentLocatorProvider writeLocatorProvider) {
    _readLocatorProvider = readLocatorProvider;
    _writeLocatorProvider = writeLocatorProvider;
  }

  /**
   * Collects elements used by specified objects.
   * @param aObjects objects to be analyzed.
   */
  public final void collectProperties(final Object[] aObjects) {
    if (aObjects == null) {
      return;
    }
    for (int i = 0; i < aObjects.length; i++) {
      collectProperties(aObjects[i]);
    }
  }

  /**
   * Copies elements used by indexed objects from one repository to another.
   * @param readRepositoryGroup source repository group.
   * @param writeRepositoryGroup target repository group.
   * @param readSerializationPolicy serialization policy of the source repository.
   * @param writeSerializationPolicy serialization policy of the target repository.
   * @param aRepositoryName name of repository to be handled.
   * @param classSerializationPolicy class serialization policy used by both repositories.
   * @throws IOException if cannot copy data, exception caught during copying is re-thrown.
   */
  public void copy(final JcsRepositoryGroup readRepositoryGroup,
                   final JcsRepositoryGroup writeRepositoryGroup,
                   final ISerializationPolicy readSerializationPolicy,
                   final ISerializationPolicy writeSerializationPolicy,
                   final String aRepositoryName,
                   final IClassSerializationPolicy classSerializationPolicy) throws IOException {
    Logger.INSTANCE.debug("Copy cached data started for " + aRepositoryName);
    IRepository readRepository = null, writeRepository = null;
    try {
      // Both repositories are created inside the try so that whichever one was opened is still
      // closed if the other fails to open.
      readRepository = createRepository(readRepositoryGroup, aRepositoryName, readSerializationPolicy, classSerializationPolicy);
      writeRepository = createRepository(writeRepositoryGroup, aRepositoryName, writeSerializationPolicy, classSerializationPolicy);
      copy(readRepository, writeRepository);
    } finally {
      // If closing the read repository throws, the write repository is not closed and the finish
      // message is not logged.
      if (readRepository != null) readRepository.close();
      if (writeRepository != null) writeRepository.close();
      Logger.INSTANCE.debug("Copy cached data finished for " + aRepositoryName);
    }
  }

  /**
   * Collected locators stay across copies until cleared, so a second copy without clearing writes
   * the same set again.
   */
  public void clearCache() {
    _cache.clear();
  }

  // Remembers the write locator for the read locator of the given object.
  private void collectProperties(final Object object) {
    // Objects without a read locator have nothing stored in the source repository and are skipped.
    final Object readLocator = _readLocatorProvider.getLocator(object);
    if (readLocator == null) {
      return;
    }
    CacheEntry entry = _cache.get(readLocator);
    if (entry == null) {
      Object writeLocator = _writeLocatorProvider.getLocator(object);
      // An equal write locator is replaced by the read locator instance, so both sides share one
      // object.
      if (readLocator.equals(writeLocator)) {
        writeLocator = readLocator;
      }
      entry = new CacheEntry(writeLocator);
    }
    // Storing an entry that is already present leaves the map unchanged, so repeated collection is
    // harmless.
    _cache.put(readLocator, entry);
  }

  // Stores collected properties to the new repository.
  private void copy(final IRepository readRepository, final IRepository writeRepository) {
    // Only collected locators are visited, so elements never collected are left out of the target
    // repository.
    for (Map.Entry<Object, CacheEntry> keyEntry : _cache.entrySet()) {
      final Object readLocator = keyEntry.getKey();
      final Object[] properties = (Object[]) readRepository.retrieve(readLocator);
      // A collected locator with no stored data in the source is skipped rather than written as
      // null.
      if (properties == null) {
        continue;
      }
      final CacheEntry cacheEntry = keyEntry.getValue();
      writeRepository.store(cacheEntry.getWriteLocator(), properties);
    }
  }

  private static IRepository createRepository(final JcsRepositoryGroup repositoryGroup,
                                              final String repositoryName,
                                              final ISerializationPolicy serializationPolicy,
                                              final IClassSerializationPolicy classSerializationPolicy) throws IOException {
    // Both repositories share one class serialization policy, so only the element serialization
    // policy differs between source and target.
    return repositoryGroup.createRepository(repositoryName, 0,
        new ElementSerializer(serializationPolicy, classSerializationPolicy));
  }

  private static final class CacheEntry {

    private final Object _writeLocator;

    CacheEntry(final Object writeLocator) {
      _writeLocator = writeLocator;
    }

    Object getWriteLocator() {
      return _writeLocator;
    }

  }

}
