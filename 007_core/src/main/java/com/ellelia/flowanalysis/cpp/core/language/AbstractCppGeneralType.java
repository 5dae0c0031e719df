/*
 * Base for C++ general types. It carries a byte size and a unique key that is computed lazily. It
 * builds derived types on demand: pointer, reference, const, volatile, atomic, array by length and
 * typedef by name. Each derived type is cached behind a model id in a transient field, so repeated
 * requests return the same wrapper while the id still yields its model. Equality and hashing both
 * go through the same CppTypeComparator. The size is written and read under the key "Size", and a
 * static helper turns a linked list of parser template arguments into a type array.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTemplateArg;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_templ_arg_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a C++ language general type.
 */
public abstract class AbstractCppGeneralType implements IModelGeneralType, Serializable {
	
	/**
	 * Restores a type from stored data: the size comes from the "Size" entry that processElement
	 * writes, and a non-null sKey presets the unique key so it is not recomputed later.
	 */
	public AbstractCppGeneralType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		_size = elementCreationProcessor.getInteger("Size");
		_sHashKey = sKey;
	}

	/**
	 * Creates a new type.
	 */
	public AbstractCppGeneralType() {
	}
	
	/**
	 * Only the first dimension is used as the cache key (see CppArrayGeneralType.getArrayType);
	 * the map is created lazily and is transient, so after deserialization it starts empty again.
	 */
	public synchronized IModelGeneralType getArrayType(int[] aDimensions) {
		if (_arrayTypesIds == null) {
			_arrayTypesIds = new HashMap<Integer, IModelId<IModelGeneralType>>();
		}
		return CppArrayGeneralType.getArrayType(this, _arrayTypesIds, aDimensions);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized IModelGeneralType getByRefType() {
		// The wrapper is rebuilt when none exists yet or when the stored id no longer yields a
		// model; otherwise the cached wrapper is returned, so callers see one instance per
		// derivation.
		if (_byRefTypeId == null || _byRefTypeId.getModel() == null) {
			_byRefTypeId = ModelIdFactory.getModelIdentifier(new CppByRefModelGeneralType(this));
		}
		return _byRefTypeId.getModel();
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized IModelGeneralType getConstType() {
		if (_constTypeId == null || _constTypeId.getModel() == null) {
			_constTypeId = ModelIdFactory.getModelIdentifier(new ConstModelGeneralType(this));
		}
		return _constTypeId.getModel();
	}

	/**
	 * {@inheritDoc}
	 */
	public final ILanguageDialect getLanguageDialect() {
		return CppLanguage.get();
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getNonConstType() {
		// Null at this level; ConstModelGeneralType overrides it to return its wrapped type, so
		// null here means there is no const to strip.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getVolatileType() {
		if (_volatileTypeId == null || _volatileTypeId.getModel() == null) {
			_volatileTypeId = ModelIdFactory.getModelIdentifier(new VolatileModelGeneralType(this));
		}
		return _volatileTypeId.getModel();
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getNonVolatileType() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getAtomicType() {
		if (_atomicTypeId == null || _atomicTypeId.getModel() == null) {
			_atomicTypeId = ModelIdFactory.getModelIdentifier(new AtomicModelGeneralType(this));
		}
		return _atomicTypeId.getModel();
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getNonAtomicType() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized IModelGeneralType getPointerType() {
		if (_pointerTypeId == null || _pointerTypeId.getModel() == null) {
			// Goes through createPointerType so a subclass can supply its own pointer
			// representation while still sharing this cache.
			_pointerTypeId = ModelIdFactory.getModelIdentifier(createPointerType());
		}
		return _pointerTypeId.getModel();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSize() {
		return _size;
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType[] getTypeArguments() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized IModelGeneralType getTypedef(String sName) {
		if (_typedefsIds == null) {
			_typedefsIds = new HashMap<String, IModelId<IModelGeneralType>>();
		}
		IModelId<IModelGeneralType> result = _typedefsIds.get(sName);
		// A stored id whose model is gone is rebuilt here, like the other derived-type getters.
		if (result != null && result.getModel() != null) {
			return result.getModel();
		} else {
			TypedefGeneralType typedef = new TypedefGeneralType(this, sName);
			_typedefsIds.put(sName, ModelIdFactory.getModelIdentifier(typedef));
			return typedef;
		}
	}

	public IModelGeneralType getTypedefBaseType() {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IModelTypeParameter getTypeParameter() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		// Equality and hashCode use the same comparator, which keeps them consistent for hashed
		// collections; any IModelGeneralType, not only a subclass of this class, can compare
		// equal.
		return (obj instanceof IModelGeneralType) &&
				CppTypeComparator.FULL_COMPARATOR_AFTER_TYPE_CACHED.compare(this, (IModelGeneralType) obj);
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		return CppTypeComparator.FULL_COMPARATOR_AFTER_TYPE_CACHED.hashCode(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isReference() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTypeParameter() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isVoid() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isWildcard() {
		return false;
	}

	/**
	 * Lets deserialization fill in a size when the canonical instance still holds the -1 default;
	 * see CppArrayGeneralType.readResolveImpl.
	 */
	public void setSize(int size) {
		_size = size;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String toString() {
		return getName();
	}
	
	protected IModelGeneralType createPointerType() {
		return new CppPointerGeneralType(this);
	}

	/**
	 * Non-type, pack-expansion-start and template-template arguments are expected and stay silent;
	 * only other kinds reach the debug log.
	 */
	private static boolean shouldLogUnknownTemplateArgumentKind(int kind) {
		if (kind == a_templ_arg_kind_tag.tak_nontype.swigValue()) {
			return false;
		} else if (kind == a_templ_arg_kind_tag.tak_start_of_pack_expansion.swigValue()) {
			return false;
		} else if (kind == a_templ_arg_kind_tag.tak_template.swigValue()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Walks the list through getNext and adds one entry per argument, in order. Type arguments are
	 * resolved through CppGeneralTypeFactory; a failed resolution and every non-type kind become
	 * CppLanguage.VOID_TYPE, so positions stay aligned. Example: for <int, 3> the result is [the
	 * type for int, VOID_TYPE], and the 3, a non-type kind, is not logged.
	 */
	public static IModelGeneralType[] getTemplateArguments(IEdgTemplateArg templateArg, ParseContext context) {
		Collection<IModelGeneralType> templateArguments = new ArrayList<IModelGeneralType>();
		for (; templateArg != null; templateArg = templateArg.getNext()) {
			if (a_templ_arg_kind_tag.tak_type.swigValue() == templateArg.getKind()) {
				try {
					templateArguments.add(CppGeneralTypeFactory.getType(templateArg.getType(), new TypeParseParameters(true, true, true), context));
				} catch (LanguageModelException e) {
					templateArguments.add(CppLanguage.VOID_TYPE);
					Logger.INSTANCE.warn("Template argument ignored: ", e);
				}
			} else {
				templateArguments.add(CppLanguage.VOID_TYPE);
				if (shouldLogUnknownTemplateArgumentKind(templateArg.getKind())) {
					Logger.INSTANCE.debug("Unsupported template argument kind: " + a_templ_arg_kind_tag.swigToEnum(templateArg.getKind()));
				}
			}
		}
		return UModelGeneralType.toGeneralTypeArray(templateArguments);
	}
	
	/**
	 * Computed once on first use and kept in a non-transient field, so it travels with the object
	 * when serialized; the creation constructor can preset it.
	 */
	public final String getUniqueKey() {
		if (_sHashKey == null) {
			_sHashKey = calculateUniqueKey();
		}
		return _sHashKey;
	}

	/**
	 * Writes the same "Size" entry the creation constructor reads; the subclasses here call super
	 * first and then add their own entries.
	 */
	public void processElement(ILanguageElementProcessor languageElementProcessor) {
		languageElementProcessor.processInt("Size", _size);
	}

	/**
	 * The base input is the runtime class name, hashed; subclasses start from this result, append
	 * their own parts and hash again, so types of different classes start from different inputs.
	 */
	protected String calculateUniqueKey() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName());
		return LangKeyGenUtil.hashLanguageElement(sb.toString());
	}

	private static final long serialVersionUID = -7374508128219134374L;
	
	// array types for given size
	private transient Map<Integer, IModelId<IModelGeneralType>> _arrayTypesIds;

	/**
	 * Derived-type caches are transient: after deserialization they are null and the getters
	 * rebuild them on demand.
	 */
	private transient IModelId<IModelGeneralType> _pointerTypeId = null;
	private transient IModelId<IModelGeneralType> _byRefTypeId;
	private transient IModelId<IModelGeneralType> _constTypeId;
	private transient IModelId<IModelGeneralType> _volatileTypeId;
	private transient IModelId<IModelGeneralType> _atomicTypeId;

	/**
	 * -1 marks an unknown size; CppArrayGeneralType.readResolveImpl checks for exactly this value.
	 */
	private int _size = -1;
	
	// map of typedefs for this type
	private transient Map<String, IModelId<IModelGeneralType>> _typedefsIds;

	/**
	 * Null until getUniqueKey first computes it, unless the creation constructor supplied a key.
	 */
	private String _sHashKey = null;
}
