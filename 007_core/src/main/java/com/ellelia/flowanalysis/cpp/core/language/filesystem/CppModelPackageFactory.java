/*
 * Maps parser namespaces to canonical CppModelPackage instances. A ParserListener installs a
 * per-unit namespace-to-package map in the ParseContext when a model unit starts and removes it
 * when the unit finishes, so getPackage(namespace, context) must run between those two events.
 * Lookups first hit that per-unit map, then build the package with its parent namespaces resolved
 * recursively, and finally intern it in a process-wide weak pool shared by all units and by
 * deserialization.
 */
package com.ellelia.flowanalysis.cpp.core.language.filesystem;

import com.ellelia.flowanalysis.common.util.cache.WeakPool;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.parser.AbstractParserListener;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgIlHeader;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgNamespace;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScope;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_scope_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;

import java.util.HashMap;
import java.util.Map;

public class CppModelPackageFactory {

	static public class ParserListener extends AbstractParserListener {		
		@Override
		public void parseModelUnitStarted(ParseContext context, IEdgIlHeader ilHeader) {
			context.setProperty(_EDG_NAMESPACE_TO_MODEL_PACKAGE_MAP, new HashMap<IEdgNamespace, CppModelPackage>());
		}
		@Override
		public void parseModelUnitFinished(ParseContext context, IEdgIlHeader ilHeader) {
			context.removeProperty(_EDG_NAMESPACE_TO_MODEL_PACKAGE_MAP);
		}				
	}
	
	static private final String _EDG_NAMESPACE_TO_MODEL_PACKAGE_MAP = "EDG_NAMESPACE_TO_MODEL_PACKAGE_MAP";
	
	private CppModelPackageFactory() {
    	// prevents instantiation		
	}

	static public void clear() {
		_PACKAGES.clear();
	}

	@SuppressWarnings("unchecked")
	static public CppModelPackage getPackage(IEdgNamespace namespace, ParseContext context) {
		if (namespace == null) {
			return null;
		}
		
		final Map<IEdgNamespace, CppModelPackage> edgNamespaceToModelPackageMap =
			(Map<IEdgNamespace, CppModelPackage>)context.getProperty(_EDG_NAMESPACE_TO_MODEL_PACKAGE_MAP);
		
		{
			final CppModelPackage cachedObject = edgNamespaceToModelPackageMap.get(namespace); 
			if (cachedObject != null) {
				return cachedObject;
			}
		}

		// Namespaces that are class members are not modelled and abort the lookup.
		if (namespace.getIs_class_member()) {
			throw new UnsupportedOperationException();
		}
		final CppModelPackage parent;
		{
			final IEdgScope parentScope = namespace.getParent_scope();
			// Recurses only while the enclosing scope is itself a namespace, so the parent chain
			// stops at the first non-namespace scope and the outermost package gets a null parent.
			if ((parentScope != null) && (parentScope.getKind() == a_scope_kind_tag.sck_namespace.swigValue())) {
				parent = getPackage(parentScope.getAssoc_namespace(), context);
			}
			else {
				parent = null;
			}
		}
		final String sName = namespace.getName();
		final CppModelPackage notCachedPackage;
		// A fabricated or missing name means the namespace is unnamed, so the mangled name becomes
		// its identity instead.
		if (namespace.getUnnamed_entity_given_fabricated_name() || (sName == null)) {
			// unnamed namespace, identified by its mangled name
			String sMangledName = namespace.getMangled_name();
			// prepare mangled name
			sMangledName = CppMethodFactory.fixMangledName(sMangledName, null, context);
			if (sMangledName == null) {
				Logger.INSTANCE.warn("Mangled name is null.");
				// Substitutes an empty mangled name so construction can continue after the
				// warning.
				sMangledName = "";
			}
			notCachedPackage = new CppModelPackage(parent, null, sMangledName);
		}
		else {
			notCachedPackage = new CppModelPackage(parent, sName, null);
		}
		// Interns the new package so equal packages from different units or from deserialization
		// share the instance returned by the pool.
		final CppModelPackage result = getPackage(notCachedPackage);
		edgNamespaceToModelPackageMap.put(namespace, result);
		return result;
	}

	/**
	 * Synchronized because the pool is shared across all callers, including readResolve during
	 * deserialization.
	 */
	synchronized static public CppModelPackage getPackage(CppModelPackage cppModelPackage) {
		return _PACKAGES.add(cppModelPackage);
	}
	
	private static final WeakPool<CppModelPackage> _PACKAGES = new WeakPool<CppModelPackage>();
}
