/*
 * Models a C++ namespace as a package whose display name and identifier are built by walking up
 * the chain of parent packages held through a model id. Instances are created either directly with
 * a parent, name and mangled name, or rebuilt from stored properties by an element creation
 * processor. Equality, hash code and the cached unique key all derive from getIdentifier(), and
 * deserialization swaps each instance for the pooled one held by CppModelPackageFactory.
 */
package com.ellelia.flowanalysis.cpp.core.language.filesystem;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;

import java.io.Serializable;

public class CppModelPackage implements IModelPackage, Serializable {

	private static final long serialVersionUID = 7716117885027875139L;

	public CppModelPackage(CppModelPackage parent, String sName, String sMangledName) {
		_parentId = ModelIdFactory.getModelIdentifier(parent);
		_sName = sName;
		_sMangledName = sMangledName;
	}
	
	/**
	 * Reads back the same "Name", "MangledName" and "Parent" keys that processElement writes, and
	 * presets the unique key so it is not recomputed.
	 */
	public CppModelPackage(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		_sName = elementCreationProcessor.getString("Name");
		_sMangledName = elementCreationProcessor.getString("MangledName");
		_parentId = elementCreationProcessor.getModel("Parent");
		_sHashKey = sKey;
	}
	
	@Override
	public ILanguageDialect getLanguageDialect() {
		return CppLanguage.get();
	}
	
	/**
	 * Callers must not ask a package for its project, because it always throws.
	 */
	@Override
	public IModelProject getProject() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Prefixes the full name of each ancestor with "::", so a package "chrono" under "std" yields
	 * "std::chrono", and an unnamed child of "std" yields "std::<unnamed>".
	 */
	@Override
	public String getName() {
		StringBuilder sb = new StringBuilder();
		if (_parentId.getModel() != null) {
			sb.append(_parentId.getModel().getName());
			sb.append("::");
		}
		sb.append(getNameImpl());
		return sb.toString();
	}

	/**
	 * Concatenates the mangled name, if any, with the parent's identifier plus "::" and then
	 * getIdentifierImpl(); unnamed namespaces are told apart by their mangled name here.
	 */
	@Override
	public String getIdentifier() {
		StringBuilder sb = new StringBuilder();
		if (_sMangledName != null) {
			sb.append(_sMangledName);
		}
		if (_parentId.getModel() != null) {
			sb.append(_parentId.getModel().getIdentifier());
			sb.append("::");
		}
		sb.append(getIdentifierImpl());
		return sb.toString();
	}

	@Override
	public String toString() {
		return getName();
	}

	String getNameImpl() {
		if (_sName == null) {
			return "<unnamed>";
		}
		else {
			return _sName;			
		}
	}

	/**
	 * Falls back to the full qualified name when no mangled name is present.
	 */
	public String getIdentifierImpl() {
		if (_sMangledName == null) {
			return getName();
		}
		return _sMangledName;
	}

	/**
	 * Two packages are equal exactly when their computed identifiers match, which keeps equals
	 * consistent with hashCode below.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CppModelPackage) {
			return (getIdentifier().equals(((CppModelPackage) obj).getIdentifier()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getIdentifier().hashCode();
	}
	
	/**
	 * Replaces a deserialized copy with the canonical pooled instance, so equal packages share one
	 * object after reading.
	 */
	protected Object readResolve() {
		return readResolveImpl();
	}

	public CppModelPackage readResolveImpl() {
		return CppModelPackageFactory.getPackage(this);
	}
	
	/**
	 * Computed lazily on first use and then reused; the creation-processor constructor may already
	 * have set it.
	 */
	@Override
	public final String getUniqueKey() {
		if (_sHashKey == null) {
			_sHashKey = calculateUniqueKey();
		}
		return _sHashKey;
	}
	private String _sHashKey = null;
	
	/**
	 * Pushes the parent onto the processing stack so the whole ancestor chain is stored along with
	 * this package.
	 */
	@Override
	public void processElement(ILanguageElementProcessor languageElementProcessor) {
		languageElementProcessor.processString("Name", _sName);
		languageElementProcessor.processString("MangledName", _sMangledName);
		languageElementProcessor.processString("Parent", _parentId.getId());
		languageElementProcessor.addToProcessingStack(_parentId.getModel());
	}
	
	/**
	 * Prefixes the class name before hashing so a package cannot share a key with a different
	 * element type that has the same identifier.
	 */
	protected String calculateUniqueKey() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName());
		sb.append(getIdentifier());
		return LangKeyGenUtil.hashLanguageElement(sb.toString());
	}
	
	private final IModelId<CppModelPackage> _parentId;
	private final String _sName;
	private final String _sMangledName;
}
