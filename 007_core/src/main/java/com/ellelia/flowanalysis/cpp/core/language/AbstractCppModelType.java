/*
 * Base for C++ model types with supertypes, methods, a copy constructor and a destructor. It
 * gathers the transitive supertype set from each subclass's direct supertypes and uses that set to
 * answer assignability. It also caches a unique key that the subclass computes once. Static
 * helpers decide whether a parameter type is passed by reference, based on whether its simple type
 * has a non-synthetic copy constructor.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.xtest.common.cache.IUnique;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractCppModelType implements IModelType, Serializable, IUnique {
	
	/**
	 * The creation processor is not read here; only the stored key is kept.
	 */
	public AbstractCppModelType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		_sHashKey = sKey;
	}
	
	protected AbstractCppModelType() {
		
	}

	/**
	 * {@inheritDoc}
	 */
	public final IModelType[] getAllSupertypes() {
		// A LinkedHashSet keeps discovery order and drops supertypes reached twice, so a shared
		// base in a diamond appears once.
		Set<IModelType> allSupertypes = new LinkedHashSet<IModelType>();
		addAllSupertypes(allSupertypes);
		return allSupertypes.toArray(new IModelType[allSupertypes.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelAnnotation[] getAnnotations() {
		return IModelAnnotation.EMPTY;
	}

	/**
	 * {@inheritDoc}
	 */
	public abstract IModelMethod getCopyConstructor();

	/**
	 * {@inheritDoc}
	 */
	public abstract IModelMethod getDestructor();
	
	public ILanguageDialect getLanguageDialect() {
		return CppLanguage.get();
	}

	public abstract String getMangledName();

	/**
	 * {@inheritDoc}
	 */
	public abstract IModelType[] getSupertypes();

	/**
	 * {@inheritDoc}
	 */
	public abstract IModelGeneralType[] getTypeArguments();

	/**
	 * {@inheritDoc}
	 */
	public final IModelTypeParameter getTypeParameter(String name) {
		// These model types expose no type parameters; instantiation details come through
		// getTypeArguments instead.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final IModelTypeParameter[] getTypeParameters() {
		return IModelTypeParameter.EMPTY;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isAssignableFrom(IModelType type) {
		// True when this type matches the argument itself or any of its transitive supertypes.
		// Example: with B deriving from A, A.isAssignableFrom(B) finds A among B's supertypes,
		// while B.isAssignableFrom(A) is false unless A lists B somewhere above it.
		if (CppTypeComparator.BINARY_COMPARATOR.compare(this, type)) {
			return true;
		} else {
			IModelType[] allSupertypes = type.getAllSupertypes();
			for (int i = 0; i < allSupertypes.length; i++) {
				if (CppTypeComparator.BINARY_COMPARATOR.compare(this, allSupertypes[i])) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isBinary() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public abstract CppSimpleGeneralType toGeneralType();

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return getName();
	}

	public static boolean passParameterByRef(IModelGeneralType parameterType) {
		// Only simple types qualify, so arrays and pointers (whose isSimple is false) are passed
		// by value. A simple type is passed by reference only when its copy constructor exists and
		// is not synthetic.
		if (!parameterType.isSimple()) {
			return false;
		} else {
			// Assumes the simple type is an AbstractCppModelType; any other implementation fails
			// this cast.
			IModelMethod copyConstructor = ((AbstractCppModelType) parameterType.getSimpleType()).getCopyConstructor();
			if (copyConstructor == null || UFlags.isSynthetic(copyConstructor.getFlags())) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	public static IModelMethod getCopyConstructor(IModelGeneralType generalType) throws LanguageModelException {
		AbstractCppModelType modelType = (AbstractCppModelType) generalType.getSimpleType();
		// Returns null when the general type has no simple type, as for arrays and pointers.
		return modelType == null ? null : modelType.getCopyConstructor();
	}
	
	public static AbstractCppModelType[] toArray(Collection<? extends AbstractCppModelType> types) {
		int size = types.size();
		// An empty collection returns the shared EMPTY array instead of allocating a new one.
		return size == 0 ? EMPTY : types.toArray(new AbstractCppModelType[size]);
	}
	
	/**
	 * Package-private, so only code in this package can set the destructor and methods after
	 * construction.
	 */
	abstract void setDestructor(ICppModelMethod destructor);
	
	abstract void setMethods(ICppModelMethod[] methods);
	
	private void addAllSupertypes(Set<IModelType> types) {
		// Direct supertypes are added before recursing, so for direct supertypes A and B where A
		// derives from C the order is A, B, C. The cast requires subclasses to return an
		// AbstractCppModelType array.
		AbstractCppModelType[] aSupertypes = (AbstractCppModelType[]) getSupertypes();

		types.addAll(Arrays.asList(aSupertypes));
		for (int i = 0; i < aSupertypes.length; i++) {
			aSupertypes[i].addAllSupertypes(types);
		}
	}

	/**
	 * Computed once by the subclass's calculateUniqueKey and then reused; a key passed to the
	 * creation constructor skips the computation.
	 */
	public final String getUniqueKey() {
		if (_sHashKey == null) {
			_sHashKey = calculateUniqueKey();
		}
		return _sHashKey;
	}

	protected abstract String calculateUniqueKey();

	private static final long serialVersionUID = 5225241732170739991L;

	public static final CppModelTypeDecorator[] EMPTY = new CppModelTypeDecorator[0];
	
	private String _sHashKey = null;
}
