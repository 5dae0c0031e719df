package com.ellelia.flowanalysis.common.cfg.utils;

import com.ellelia.flowanalysis.common.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.flowanalysis.common.language.ITypeInfoProvider;

/**
 * Utility class for obtaining environmental informations for CFG.
 */
public final class UConfiguration {

	/** Prohibits creating an instance. */
	private UConfiguration() { }

	/** Returns CFGs factory. */
	public static IControlFlowGraphBundleFactory getCfgBundleFactory() {
		// Null until a factory has been set.
		return _CFG_BUNDLE_FACTORY;
	}

	/** Sets CFGs factory. */
	public static void setCfgBundleFactory(IControlFlowGraphBundleFactory factory) {
		_CFG_BUNDLE_FACTORY = factory;
	}

	/** Returns TypeInfoProvider instance. */
	public static ITypeInfoProvider getTypeInfoProvider() {
	    return _TYPE_INFO_PROVIDER;
	}
	
	/** Sets TypeInfoProvider instance. */
	public static void setTypeInfoProvider(ITypeInfoProvider typeInfoProvider) {
	    _TYPE_INFO_PROVIDER = typeInfoProvider;
	}

	/**
	 * Plain static fields with no synchronization; set them before threads read them.
	 */
	private static IControlFlowGraphBundleFactory _CFG_BUNDLE_FACTORY = null;
	private static ITypeInfoProvider _TYPE_INFO_PROVIDER = null;
	
}
