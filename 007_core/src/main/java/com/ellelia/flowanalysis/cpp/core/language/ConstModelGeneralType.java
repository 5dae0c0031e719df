/*
 * Wraps another general type as its const form; the name gets a "const " prefix, and the
 * non-volatile and non-atomic queries are answered on the wrapped type with const put back on top.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;

/**
 * Represents a const type for a C++ language type.
 */
public final class ConstModelGeneralType extends CppGeneralTypeProxy {

	public ConstModelGeneralType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		super(elementCreationProcessor, sKey);
	}

	/**
	 * Creates a new const type.
	 */
	public ConstModelGeneralType(IModelGeneralType proxyObject) {
		super(proxyObject);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return "const " + getProxyObject().getName();
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public IModelGeneralType getConstType() {
		// Const of const stays a single wrapper rather than nesting.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getNonConstType() {
		return getProxyObject();
	}
	

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getNonVolatileType() {
		// Removes volatile below the const and puts const back on top. Example: const volatile int
		// yields const int; if the wrapped type has nothing to strip, the result is null.
		IModelGeneralType type = getProxyObject().getNonVolatileType();
		return (type == null) ? null : type.getConstType();
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getNonAtomicType() {
		IModelGeneralType type = getProxyObject().getNonAtomicType();
		return (type == null) ? null : type.getConstType();
	}
	
	protected Object readResolve() {
		return readResolveImpl();
	}
	
	public IModelGeneralType readResolveImpl() {
		// Deserialization resolves to the wrapper produced by the wrapped type's getConstType,
		// which for an AbstractCppGeneralType is its cached instance.
		return getProxyObject().getConstType();
	}


	private static final long serialVersionUID = 4126285608127021256L;

}
