/*
 * Provides the aggregated graphs repository on top of an ICfgRepository that reads and writes
 * graphs through a JsonLangReader. Reads of graphs, compact graphs and language data delegate to
 * that repository with the reader, and stores go to it per testable input. The constructor also
 * installs the reader on LanguageModelRepository, which is static state, so the most recently
 * constructed instance's reader is the one installed there. Identifier lists combine the input
 * scope with everything the repository holds. clear and close run the superclass step first and
 * then pass through to the repository.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.repository.ICfgRepository;
import com.ellelia.flowanalysis.common.configuration.preferences.UProperties;
import com.ellelia.flowanalysis.common.language.JsonLangReader;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JsonAggregatedGraphsRepository extends AbstractAggregatedGraphsRepository {
  
  private final ICfgRepository _repository;
  private final JsonLangReader _langReader;
  /**
   * Concurrent set of every graph identifier seen by storeImpl, so concurrent store calls can add
   * to it without extra locking. add reports whether an identifier is new.
   */
  private final Set<ICfgIdentifier> _storedIds = Collections.newSetFromMap( new ConcurrentHashMap<>() );
  
  public JsonAggregatedGraphsRepository( Collection<? extends ITestableInput> analysisScope, ICfgRepository cfgsRepository, 
                                         JsonLangReader langReader ) {
    super( analysisScope );
    _repository = cfgsRepository;
    _langReader = langReader;
    LanguageModelRepository.setLangReader( langReader );
  }
  
  @Override
  public ICfgIdentifier[] retrieveIdentifiers() {
    Set<ICfgIdentifier> identifiers = retrieveIdentifiersForInputScope(); // the default & technical way
    // Enabled unless the property is set to false. When it is on, every identifier the repository
    // holds joins the scope identifiers, and the set drops duplicates.
    if (UProperties.getBoolean( "flowanalysis.storage.prescan.additional.cfgs", true )) { //$NON-NLS-1$
      identifiers.addAll( _repository.getAllCfgIds() );
    }
    return identifiers.toArray( new ICfgIdentifier[identifiers.size()] );
  }
  
  @Override
  public ICfgIdentifier[] retrieveAllIdentifiers() {
    // A LinkedHashSet removes repeated identifiers while keeping the repository's order.
    Set<ICfgIdentifier> identifiers = new LinkedHashSet<>();
    identifiers.addAll( _repository.getAllCfgIds() );
    return identifiers.toArray( new ICfgIdentifier[identifiers.size()] );
  }
  
  @Override
  public IMethodCfg retrieve( ICfgIdentifier identifier ) {
    // A missing graph is an error here, whereas retrieveCompactCfg below returns whatever the
    // repository gives, without a null check.
    IMethodCfg cfg = _repository.retrieveCfg( identifier, _langReader );
    if (cfg == null) {
      throw new IllegalStateException( "Unable to find graph by identifier " + identifier );
    }
    return cfg;
  }
  
  @Override
  public ICompactCfg retrieveCompactCfg( ICfgIdentifier identifier ) {
    return _repository.retrieveCompactCfg( identifier, _langReader );
  }
  
  @Override
  public void readLanguageDataForElement( String modelKey ) {
    _repository.readLanguageData( modelKey, _langReader );
  }
  
  @Override
  protected void storeImpl( ITestableInput input, Collection<IMethodCfg> graphs ) {
    Collection<IMethodCfg> uniqueGraphsToStore = new ArrayList<>();
    for (IMethodCfg cfg : graphs) {
      // add returns false for identifiers already seen by an earlier call, so uniqueGraphsToStore
      // counts only new ones for the log line.
      if (_storedIds.add( cfg.getIdentifier() )) {
        uniqueGraphsToStore.add( cfg );
      }
    }
    Logger.INSTANCE.debug( UFormat.format( 
      "Storing JSON graphs for {0} : {1}, unique: {2}", //$NON-NLS-1$
      new Object[] { input.toString(), Integer.valueOf( graphs.size() ), Integer.valueOf( uniqueGraphsToStore.size() ) } ) );
    
    // The input must be an IFileTestableInput, or the cast throws ClassCastException.
    _repository.storeCfgs( (IFileTestableInput)input, graphs );
  }
  
  @Override
  protected ICfgIdentifier storeImpl( IMethodCfg cfg ) {
    Logger.INSTANCE.error( "Unsupported storeImpl() called!!!!" );
    return cfg.getIdentifier();
  }
  
  @Override
  public void clear() {
    super.clear();
    _repository.clearInMemoryData();
  }
  
  @Override
  public void close() {
    super.close();
    _repository.close();
  }

}
