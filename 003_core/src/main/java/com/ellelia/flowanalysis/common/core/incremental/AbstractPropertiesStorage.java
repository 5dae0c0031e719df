package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for classes containing 'properties' of analysis objects (for example bytecode/contents/coverage). The
 * properties are stored in the corresponding repository and compared with the passed objects.
 */
abstract class AbstractPropertiesStorage {

  private final IRepository _readRepository; // Repository for storing properties to before analysis, to
                                            // compare afterwards.
  private final IRepository _writeRepository;
  /**
   * Per-locator result of the first comparison; later calls for the same locator return it without
   * re-reading or re-writing properties.
   */
  private final Map<Object, Boolean> _cache = new HashMap<>();
  private final String _name;
  private final PerformanceMeter _storePerformanceMeter;
  private final PerformanceMeter _changedPerformanceMeter;
  private final PerformanceMeter _changedSinglePerformanceMeter;
  private final IPersistentLocatorProvider _locatorProvider;

  /**
   * Constructor.
   * 
   * @param repositoryFactory
   * @param sRepositoryName
   * @param serializer
   * @param locatorProvider
   * @throws IOException
   */
  protected AbstractPropertiesStorage( JcsRepositoryFactory repositoryFactory,
                                       String sRepositoryName,
                                       ElementSerializer serializer,
                                       IPersistentLocatorProvider locatorProvider ) throws IOException {
    // Both repositories use the same name and serializer; properties are read from one and written
    // to the other, so a run compares against the previous run's data without overwriting it.
    _readRepository = repositoryFactory.getReadRepository( sRepositoryName, 0, serializer );
    try {
      _writeRepository = repositoryFactory.getWriteRepository( sRepositoryName, 0, serializer );
    } catch( IOException e ) {
      // The read repository is already open here, so it is closed before rethrowing to avoid
      // leaking it when the write side fails.
      _readRepository.close();
      throw e;
    }
    _name = sRepositoryName;
    _storePerformanceMeter = UProfiler.getImportantMeter( "AbstractPropertiesStorage.store " + sRepositoryName );
    _changedPerformanceMeter = UProfiler.getImportantMeter( "AbstractPropertiesStorage.changed " + sRepositoryName );
    _changedSinglePerformanceMeter = UProfiler.getImportantMeter( "AbstractPropertiesStorage.changedSingle " + sRepositoryName );
    _locatorProvider = locatorProvider;
  }

  /**
   * Closes storage storage (clears caches, closes read and write repositories).
   */
  public final void close() {
    // Clearing the cache means a reopened storage would recompute every comparison.
    _cache.clear();
    _readRepository.close();
    _writeRepository.close();
  }

  /**
   * Calls {@link AbstractPropertiesStorage#changed(Object)} for each element of the passed array. Returns true, if any
   * of the passed objects properties were changed.
   * 
   * @param objects
   * 
   * @return
   */
  public final boolean changed( Object[] objects ) {
    try {
      _changedPerformanceMeter.start();
      for( int i = 0; i < objects.length; i++ ) {
        if( changed( objects[ i ] ) ) {
          // Stops at the first changed object, so later objects are neither compared nor stored by
          // this call.
          return true; // a bit faster than processing the whole array, if at least one object is changed
        }
      }

      return false;
    } finally {
      _changedPerformanceMeter.stop();
    }
  }

  /**
   * Stores all passed objects' properties. They shall be compared to that set afterwards (with the
   * {@link AbstractPropertiesStorage#changed(Object[])} method.
   * 
   * @param objects
   */
  public final void store( Object[] objects ) {
    try {
      _storePerformanceMeter.start();
      for( int i = 0; i < objects.length; i++ ) {
        Object object = objects[ i ];
        // The up-to-date check is called for its side effect of writing new or differing
        // properties; its result is ignored.
        isUpToDate( object );
      }
    } finally {
      _storePerformanceMeter.stop();
    }
  }

  ////////////////////////////////////////////////////////
  // To be implemented by inheritors

  /**
   * Returns a set of object properties to be compared between runs.
   * 
   * @param analysisObject
   * 
   * @return
   */
  protected abstract Object[] getProperties( Object analysisObject );

  /**
   * Returns String representation of the passed object, for logging purposes.
   * 
   * @param object
   * 
   * @return String representation of the passed object.
   */
  protected String dumpObject( Object object ) {
    return object.toString();
  }

  private Object getLocator( Object object ) {
    return _locatorProvider.getLocator( object );
  }

  private boolean changed( Object object ) {
    _changedSinglePerformanceMeter.start();
    try {
      boolean changed = !isUpToDate( object );
      if( changed ) {
        // The message is built lazily, so the extra repository read and property computation
        // happen only when debug logging is enabled.
        Logger.INSTANCE.debug( () -> {
          Object locator = getLocator( object );
          return "Object properties changed in storage " + _name
              + ". Object = '" + dumpObject( object )
              + "', Locator = '" + (locator == null ? "null" : locator)
              + "', Locator.hashCode() = '" + (locator == null ? "---" : Integer.valueOf( locator.hashCode() )) + IStringConstants.LINE_SEPARATOR
              + "Actual properties: " + toString( getProperties( object ) ) + IStringConstants.LINE_SEPARATOR
              + "Old properties: " + getOldPropertiesString( object );
        } );
      }
      return changed;
    } finally {
      _changedSinglePerformanceMeter.stop();
    }
  }

  /**
   * Objects without a locator are always treated as changed and are never cached or stored.
   */
  private boolean isUpToDate( Object object ) {
    Object locator = getLocator( object );
    if( locator == null ) {
      return false;
    }
    Boolean result = _cache.get( locator );
    if( result == null ) {
      // Starts as not up to date; only an existing, element-wise equal property array flips it to
      // true.
      result = Boolean.FALSE;
      Object[] actualProperties = getProperties( object );
      Object[] oldProperties = (Object[])_readRepository.retrieve( locator );
      if( oldProperties != null ) {
        if( Arrays.equals( oldProperties, actualProperties ) ) {
          // Reuses the already stored array instance when contents match.
          actualProperties = oldProperties;
          result = Boolean.TRUE;
        }
      }
  
      // Only new or differing properties are written, so the write repository receives just the
      // changed entries.
      if( !result.booleanValue() ) {
        _writeRepository.store( locator, actualProperties );
      }
      // Caching happens after the write, so store() followed by changed() on the same object does
      // not store twice and returns the cached verdict.
      _cache.put( locator, result );
    }
    return result.booleanValue();
  }

  private String getOldPropertiesString( Object object ) {
    Object locator = getLocator( object );
    if( locator == null ) {
      return "Cannot get old properties - locator is null";
    }
    Object[] obtainedProperties = (Object[])_readRepository.retrieve( locator );
    return obtainedProperties == null ? "Empty properties" : toString( obtainedProperties );
  }

  private static String toString( Object[] properties ) {
    return UArrays.toString( properties );
  }

}
