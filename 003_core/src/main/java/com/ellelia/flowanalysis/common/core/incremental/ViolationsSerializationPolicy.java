/*
 * Converts violation data for serialization and back. Language model atoms go to the inherited
 * extracting policy. Control flow elements are swapped for a small CfeMemento holding the
 * element's numeric id and graph identifier. On reading, mementos become live objects again
 * through the same PathElementsSerializer that issued the ids, so the serializer must still
 * resolve the ids it handed out.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.repository.api.IMemento;
import com.ellelia.xtest.repository.impl.SerializationException;

import java.io.IOException;
import java.io.Serializable;

class ViolationsSerializationPolicy extends ObjectsExtractingSerializationPolicy {

  private final PathElementsSerializer _pathElementsSerializer;

  ViolationsSerializationPolicy( Object[] languageElements, PathElementsSerializer pathElementsSerializer ) {
    super( new IdentityHashMap(), languageElements );
    _pathElementsSerializer = pathElementsSerializer;
  }

  /**
   * Any object that is neither an atom nor a control flow element is written unchanged.
   */
  public Object replaceObject( Object obj ) throws IOException {
    if( obj instanceof IModelAtom ) {
      return super.replaceObject( obj );
    }
    if( obj instanceof IControlFlowElement ) {
      return new CfeMemento( (IControlFlowElement)obj, _pathElementsSerializer );
    }
    return obj;
  }

  public Object resolveObject( Object obj ) throws IOException {
    if( obj instanceof IMemento ) {
      return ( (IMemento)obj ).restoreObject();
    }
    // Checked after IMemento because CfeMemento does not implement that interface; anything else
    // falls through to the inherited resolution.
    if( obj instanceof CfeMemento ) {
      return ( (CfeMemento)obj ).getCfe( _pathElementsSerializer );
    }
    return super.resolveObject( obj );
  }

  private static final class CfeMemento implements Serializable {
    private static final long       serialVersionUID = 1L;

    private final int               _cfeId;
    private final ICfgIdentifier    _graphId;


    /**
     * Only the id and the graph identifier are stored, so the element itself is never written into
     * the stream.
     */
    CfeMemento( IControlFlowElement cfe, PathElementsSerializer pathElementsSerializer ) throws SerializationException {
      _cfeId = pathElementsSerializer.getCfeId( cfe );
      _graphId = cfe.getCfg().getIdentifier();
    }

    public IControlFlowElement getCfe( PathElementsSerializer pathElementsSerializer ) throws SerializationException {
      return pathElementsSerializer.getCfe( _cfeId, _graphId );
    }
  }

}
