/*
 * A lightweight general type known only by a name and an optional simple type. Queries for derived
 * forms (pointer, const, array and similar) return null, qualifier checks return false, and
 * several operations throw `UnsupportedOperationException`. Equality and hashing depend only on
 * the name.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;

import java.io.Serializable;

public class ModelGeneralType implements IModelGeneralType, Serializable {

	private static final long serialVersionUID = 1L;
	
	private final IModelType _simpleType;
	private final String _sName;

	/**
	 * Copies only the name from the original type; the simple type supplied here may differ from
	 * the original's.
	 */
	public ModelGeneralType(final IModelGeneralType originalType, final IModelType simpleType) {
		this(originalType.getName(), simpleType);
	}

	public ModelGeneralType(final String name, final IModelType simpleType) {
		_simpleType = simpleType;
		_sName = name;
	}

	@Override
	public final IModelType getSimpleType() {
		return _simpleType;
	}

	@Override
	public IModelGeneralType getArrayType(final int[] dimensions) {
		// Derived-type lookups return null, so callers must handle a missing result rather than
		// expect a new type.
		return null;
	}

	@Override
	public IModelGeneralType getByRefType() {
		return null;
	}

	@Override
	public IModelGeneralType getComponentType() {
		// Throws even for names that `isArray()` accepts, so check before asking for a component
		// type.
		throw new UnsupportedOperationException();
	}

	@Override
	public int[] getDimensions() {
		// A new empty array on each call, so callers may modify it.
		return new int[0];
	}

	@Override
	public IModelGeneralType getElementType() {
		return null;
	}

	@Override
	public ILanguageDialect getLanguageDialect() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final String getName() {
		return _sName;
	}

	@Override
	public IModelGeneralType getPointerType() {
		return null;
	}

	@Override
	public IModelProject getProject() {
		return null;
	}

	@Override
	public int getSize() {
		// -1 signals that the size is unknown.
		return -1;
	}

	@Override
	public IModelGeneralType[] getTypeArguments() {
		return IModelGeneralType.EMPTY;
	}

	@Override
	public IModelTypeParameter getTypeParameter() {
		return null;
	}

	@Override
	public boolean isArray() {
		// Judged only from the name. For example, "int[]" is an array, while "int" or a name
		// without brackets is not.
		return _sName.endsWith("[]");
	}

	@Override
	public boolean isByRef() {
		return false;
	}

	@Override
	public boolean isPointer() {
		return false;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isReference() {
		return false;
	}

	@Override
	public boolean isSimple() {
		// True only when a simple type was supplied at construction.
		return _simpleType != null;
	}

	@Override
	public boolean isTypeParameter() {
		return false;
	}

	@Override
	public boolean isVoid() {
		return false;
	}

	@Override
	public boolean isWildcard() {
		return false;
	}

	@Override
	public final String toString() {
		return _sName;
	}

	@Override
	public IModelGeneralType getConstType() {
		return null;
	}

	@Override
	public IModelGeneralType getNonConstType() {
		return null;
	}

	@Override
	public IModelGeneralType getVolatileType() {
		return null;
	}

	@Override
	public IModelGeneralType getNonVolatileType() {
		return null;
	}

	@Override
	public IModelGeneralType getAtomicType() {
		return null;
	}

	@Override
	public IModelGeneralType getNonAtomicType() {
		return null;
	}

	@Override
	public IModelGeneralType getTypedef(final String typedefName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IModelGeneralType getTypedefBaseType() {
		return null;
	}

	@Override
	public boolean equals(final Object other) {
		// Requires the same runtime class. Two instances with the same name are equal even when
		// their simple types differ.
		if (other != null && other.getClass() == this.getClass()) {
			return this.getName().equals(((ModelGeneralType) other).getName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the name alone, matching `equals`.
		return this.getName().hashCode();
	}

	@Override
	public boolean isIntersectionType() {
		return false;
	}

	@Override
	public String getUniqueKey() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void processElement(final ILanguageElementProcessor languageElementProcessor) {
		throw new UnsupportedOperationException();
	}
}
