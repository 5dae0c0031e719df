/*
 * Keeps per-method incremental data for one cache directory in a single file named hotspots.
 * initFrom loads the previous run's map, keyed by graph identifier, and opens an empty new map.
 * Reads use the old map and writes go to the new one, and saveTo stores only the new map, so
 * graphs not written again during this run are dropped. initFrom has to run before any read, write
 * or save, because until then the maps and the rule-identifier provider are null.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class PerFileCfgDataRepository extends CfgDataRepository{
  private final ISerializationPolicy    _languageSerializationPolicy;
  private Map<ICfgIdentifier, CfgIncrementalData>     _oldFileHotSpotsMap = null;
  private HashMap<ICfgIdentifier, CfgIncrementalData> _newFileHotSpotsMap = null;
  
  private RuleIdentifiersProvider       _ruleIdentifiersProvider = null;

  public PerFileCfgDataRepository( final ISerializationPolicy languageSerializationPolicy, 
                                   final PathElementsSerializer pathElementsSerializer ){
    super( pathElementsSerializer );
    _languageSerializationPolicy = languageSerializationPolicy;
  }

  /**
   * A missing hotspots file, as on a first run, gives an empty old map, so every lookup returns
   * null.
   */
  public void initFrom( final File dir,
                        final IClassSerializationPolicy classSerializationPolicy ) throws IOException, ClassNotFoundException{
    _INIT_METER.start();
    try{
      File hotspots = getHotSpotsFile( dir );
      if( hotspots.exists() ){
        ElementSerializer serializer = new ElementSerializer( _languageSerializationPolicy, classSerializationPolicy );
        @SuppressWarnings( "unchecked" )
        Map<ICfgIdentifier, CfgIncrementalData> oldFileHotSpotsMap = 
          (Map<ICfgIdentifier, CfgIncrementalData>)serializer.deserialize( hotspots );
        _oldFileHotSpotsMap = oldFileHotSpotsMap;
      }else{
        _oldFileHotSpotsMap = Collections.emptyMap();
      }
  
      _newFileHotSpotsMap = new HashMap<ICfgIdentifier, CfgIncrementalData>();
      _ruleIdentifiersProvider = new RuleIdentifiersProvider( dir );
    }finally{
      _INIT_METER.stop();
    }
  }
  
  /**
   * Overwrites the hotspots file with this run's map, then closes the rule-identifier provider
   * opened in initFrom; if serializing throws, the provider is not closed here.
   */
  public void saveTo( final File dir, final IClassSerializationPolicy classSerializationPolicy ) throws IOException{
    _SAVE_METER.start();
    try{
      File hotspots = getHotSpotsFile( dir );
      ElementSerializer serializer = new ElementSerializer( _languageSerializationPolicy, classSerializationPolicy );
      serializer.serialize( hotspots, _newFileHotSpotsMap );
      _ruleIdentifiersProvider.close();
    }finally{
      _SAVE_METER.stop();
    }
  }


  private static File getHotSpotsFile( final File dir ){
    return new File( dir, _FILENAME );
  }

  @Override
  protected CfgIncrementalData readCfgCoverage( final IMethodCfg graph ){
    return _oldFileHotSpotsMap.get( graph.getIdentifier() );
  }

  @Override
  protected void writeCfgCoverage( final IMethodCfg graph, final CfgIncrementalData data ){
    // A second write for the same graph identifier replaces the first.
    _newFileHotSpotsMap.put( graph.getIdentifier(), data );
  }
  
  @Override
  protected RuleIdentifiersProvider getRuleIdentifiersProvider(){
    return _ruleIdentifiersProvider;
  }
  
  /**
   * Name of the hotspots file inside each cache directory; initFrom and saveTo both locate it
   * through getHotSpotsFile.
   */
  private static final String       _FILENAME   = "hotspots";
  private static final PerformanceMeter _INIT_METER = UProfiler.getMeter( "PerFileHotSpotsRepository.initFrom" );
  private static final PerformanceMeter _SAVE_METER = UProfiler.getMeter( "PerFileHotSpotsRepository.saveTo" );
}
