/*
 * Wraps another general type as its _Atomic form, delegating through CppGeneralTypeProxy and
 * rewriting the name and qualifier queries so atomic stays the outermost qualifier.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;

public final class AtomicModelGeneralType extends CppGeneralTypeProxy {

	public AtomicModelGeneralType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		super(elementCreationProcessor, sKey);
	}

	public AtomicModelGeneralType(IModelGeneralType proxyObject) {
		super(proxyObject);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return "_Atomic " + getProxyObject().getName();
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public IModelGeneralType getAtomicType() {
		// Already atomic, so asking again returns this instead of nesting another wrapper.
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getNonAtomicType() {
		return getProxyObject();
	}
	

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getNonConstType() {
		// Strips const from the wrapped type and reapplies atomic; null when the wrapped type has
		// no const to strip. Example: _Atomic const int becomes _Atomic int.
		IModelGeneralType type = getProxyObject().getNonConstType();
		return (type == null) ? null : type.getAtomicType();
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getNonVolatileType() {
		IModelGeneralType type = getProxyObject().getNonVolatileType();
		return (type == null) ? null : type.getAtomicType();
	}
	
	protected Object readResolve() {
		return readResolveImpl();
	}

	public IModelGeneralType readResolveImpl() {
		// A deserialized copy is replaced by whatever the wrapped type's getAtomicType returns,
		// which for an AbstractCppGeneralType is its cached wrapper.
		return getProxyObject().getAtomicType();
	}


	private static final long serialVersionUID = 4126285608127021256L;

}
