/*
 * Refers to a model atom either through the atom itself or through its serialized key, and fills
 * in the missing side lazily. getId asks the held atom for its unique key, while getModel looks
 * the atom up in LanguageModelRepository by key and keeps what it finds. Equality, ordering and
 * hashing all go through getId, so two identifiers match when their keys match, whichever way each
 * was built. NULL holds neither an atom nor a key.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.xtest.common.UObject;

/**
 * Standard implementation for the model identifier.
 */
class ModelId<TModel extends IModelAtom> implements IModelId<TModel> {

    /**
     * @param modelAtom model element
     */
    ModelId(final TModel modelAtom) {
        if (modelAtom == null) {
            _sModelAtomId = null;
        }
        _modelAtomReference = modelAtom;
    }

    /**
     * @param sModelAtomId serialized identifier
     */
    ModelId(final String sModelAtomId) {
        // The text "null", which toString returns when no atom is held, leaves the key unset, so
        // getId on such an identifier returns null.
        if (!"null".equals(sModelAtomId)) {
            _sModelAtomId = sModelAtomId;
        }
    }

    /**
     * @param sModelAtomId serialized identifier
     * @param modelAtom model element
     */
    ModelId(final String sModelAtomId, final TModel modelAtom) {
        _sModelAtomId = sModelAtomId;
        _modelAtomReference = modelAtom;
    }

    /**
     * @see com.ellelia.flowanalysis.common.language.models.IModelId#getId()
     */
    @Override
    public String getId() {
        // The key is taken from the atom at most once. The second check inside the lock stops two
        // threads from both computing it, and the volatile field makes the stored key visible to
        // other threads.
        if ((_sModelAtomId == null) && (_modelAtomReference != null)) {
            synchronized (this) {
                if (_sModelAtomId == null) {
                    _sModelAtomId = _modelAtomReference.getUniqueKey();
                }
            }
        }
        return _sModelAtomId;
    }

    /**
     * @see com.ellelia.flowanalysis.common.language.models.IModelId#getModel()
     */
    @Override
    public TModel getModel() {
        // If the key is null or the repository finds nothing, null is returned and the lookup is
        // tried again on the next call.
        if (_modelAtomReference != null) {
            return _modelAtomReference;
        }
        String sId = getId();
        if (sId != null) {
            _modelAtomReference = LanguageModelRepository.<TModel> retrieve(sId);
        }
        return _modelAtomReference;
    }

    @Override
    public int compareTo(final Object o) {
        // Both keys must be non-null, and the argument must be a ModelId.
        return getId().compareTo(((ModelId<?>)o).getId());
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ModelId) {
            return UObject.equals(((ModelId<?>)obj).getId(), getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        String sId = getId();
        if (sId == null) {
            return 1;
        }
        return sId.hashCode();
    }

    @Override
    public String toString() {
        return _modelAtomReference == null ? "null" : _modelAtomReference.toString();
    }

    @SuppressWarnings("unchecked")
    public static final ModelId NULL = new ModelId<IModelAtom>((IModelAtom)null);

    private TModel _modelAtomReference = null;
    private volatile String _sModelAtomId = null;
    private static final long serialVersionUID = 4285017484902931930L;
}
