package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

/**
 * Base class for properties storage keyed by methods.
 */
public abstract class AbstractMethodPropertiesStorage extends AbstractPropertiesStorage {

  /**
   * Constructor.
   * 
   * @param repositoryFactory
   * @param sRepositoryName
   * @param serializer
   * @param locatorProvider
   * @throws IOException
   */
  protected AbstractMethodPropertiesStorage( JcsRepositoryFactory repositoryFactory,
                                             String sRepositoryName,
                                             ElementSerializer serializer,
                                             IPersistentLocatorProvider locatorProvider ) throws IOException {
    super( repositoryFactory, sRepositoryName, serializer, locatorProvider );
  }

  /**
   * Final so subclasses implement only the typed overload below and cannot bypass the cast.
   */
  @Override
  protected final Object[] getProperties( Object object ) {
    // The cast throws ClassCastException if anything other than an IModelMethod is passed, so this
    // storage must only be fed methods.
    return getProperties( (IModelMethod)object );
  }

  /**
   * Abstract method to get properties for given method
   * 
   * @param method
   * @return
   */
  protected abstract Object[] getProperties( IModelMethod method );

}
