package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.repository.api.ISerializationPolicy;

/**
 * Set of repository for engine elements.
 */
public final class RepositoryGroup {

  private final IAggregatedGraphsRepository _graphsRepository;
  private final IPersistentLocatorProvider _methodLocatorProvider;
  private final IPersistentLocatorProvider _typeLocatorProvider;
  private final IPersistentStorage _languageStorage;

  /**
   * Creates set of repository which handles incremental data engine.
   * @param languageStorage handles language related data.
   * @param graphsRepository handles analysis results.
   * @param methodLocatorProvider encodes method as unique identifier.
   * @param typeLocatorProvider encodes type as unique identifier.
   */
  public RepositoryGroup(final IPersistentStorage languageStorage, final IAggregatedGraphsRepository graphsRepository,
                         final IPersistentLocatorProvider methodLocatorProvider, final IPersistentLocatorProvider typeLocatorProvider) {
    _languageStorage = languageStorage;
    _graphsRepository = graphsRepository;
    _methodLocatorProvider = methodLocatorProvider;
    _typeLocatorProvider = typeLocatorProvider;
  }

  /**
   * Closes all repository streams.
   */
  public void close() {
    // Either storage may be null, and close only closes those that were given.
    if (_graphsRepository != null) {
      _graphsRepository.close();
    }
    // The locator providers are not closed here; only the graphs repository and the language
    // storage are.
    if (_languageStorage != null) {
      _languageStorage.close();
    }
  }

  /**
   * Returns provider which encodes method as unique identifier.
   * @return provider which encodes method as unique identifier.
   */
  public IPersistentLocatorProvider getMethodLocatorProvider() {
    return _methodLocatorProvider;
  }

  /**
   * Returns provider which encodes type as unique identifier.
   * @return provider which encodes type as unique identifier.
   */
  public IPersistentLocatorProvider getTypeLocatorProvider() {
    return _typeLocatorProvider;
  }

  /**
   * Returns repository which handles analysis results.
   * @return repository which handles analysis results.
   */
  public IAggregatedGraphsRepository getGraphsRepository() {
    return _graphsRepository;
  }

  /**
   * For internal use only.
   */
  protected IPersistentStorage getLanguageStorage() {
    return _languageStorage;
  }

  /**
   * For internal use only.
   */
  protected ISerializationPolicy getLanguageSerializationPolicy() {
    // Throws NullPointerException when the group was built without a language storage.
    return getLanguageStorage().getSerializationPolicy();
  }

}
