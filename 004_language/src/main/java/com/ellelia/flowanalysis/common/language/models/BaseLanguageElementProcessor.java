/*
 * Partial element processor that queues model atoms and then drains the queue in first-in,
 * first-out order through processModel. Atoms are deduplicated by unique key, so each key is
 * queued at most once over the processor's lifetime. A flag stops a nested processStack call from
 * draining the same queue again.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelAtom;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public abstract class BaseLanguageElementProcessor implements ILanguageElementProcessor
{

  protected final LinkedHashSet<String>                   _modelsKeys;
  protected final LinkedHashMap<String, IModelAtom>       _models;

  private final LinkedList<IModelAtom>                    _processingStack = new LinkedList<>();
  private boolean                                         _bInProcessingStack = false;

  /**
   * Holds the key of every atom ever queued and is never cleared, so an atom that has already left
   * the queue is still not queued again.
   */
  private final LinkedHashSet<String>                     _processedElementsKeys;

  protected BaseLanguageElementProcessor()
  {
    _models = new LinkedHashMap<>();
    _modelsKeys = new LinkedHashSet<>();
    _processedElementsKeys = new LinkedHashSet<>();
  }

  @Override
  public void processModel( IModelAtom element )
  {
    processModel( element, true );

  }

  @Override
  public void addToProcessingStack( IModelAtom modelAtom )
  {
    if( modelAtom == null ) {
      return;
    }
    String sKey = modelAtom.getUniqueKey();
    if( _processedElementsKeys.contains( sKey ) ) {
      return;
    }
    _processedElementsKeys.add( sKey );
    _processingStack.add( modelAtom );
  }

  public void processStack()
  {
    // A call made while the queue is draining, for example from inside processModel, returns at
    // once; the outer loop still reaches any atoms queued meanwhile.
    if( _bInProcessingStack ) {
      return;
    }
    _bInProcessingStack = true;
    while( !_processingStack.isEmpty() ) {
      IModelAtom modelAtom = _processingStack.pollFirst();
      processModel( modelAtom );
    }
    _bInProcessingStack = false;
  }

  @Override
  public Collection<IModelAtom> getProcessedElements()
  {
    // Returns the map's live values view, not a copy.
    return _models.values();
  }

}
