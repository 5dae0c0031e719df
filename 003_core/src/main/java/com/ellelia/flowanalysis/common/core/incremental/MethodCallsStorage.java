/*
 * Persists call-graph properties for two groups of methods and later reports whether they changed:
 * virtual methods are tied to their possible call targets, exited methods to their callers. Each
 * group has its own AbstractMethodPropertiesStorage subclass under its own repository name, and
 * both read properties from the graph set through setMethodCallGraph. That graph must therefore be
 * set before either storage asks for properties.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

public class MethodCallsStorage {
	private IMethodCallGraph _methodCallGraph;
	private VirtualMethodsStorage _virtualMethodsStorage;
	private ExitedMethodsStorage _exitedMethodsStorage;
	/**
	 * Repository names; the same strings are declared in MethodCallsTracker.
	 */
	public static final String VIRTUAL_METHODS_STORAGE_NAME = "virtualmethods"; //$NON-NLS-1$
	public static final String EXITED_METHODS_STORAGE_NAME = "exitedmethods"; //$NON-NLS-1$

	MethodCallsStorage( JcsRepositoryFactory repositoryFactory, ElementSerializer serializer, IPersistentLocatorProvider locatorProvider)
			throws IOException {
		_virtualMethodsStorage = new VirtualMethodsStorage( repositoryFactory, serializer, locatorProvider);
		_exitedMethodsStorage = new ExitedMethodsStorage( repositoryFactory, serializer, locatorProvider);
	}

	/**
	 * MethodCallsTracker passes its undecorated graph here, so looking up properties does not add
	 * to the tracker's own recorded sets.
	 */
	void setMethodCallGraph(IMethodCallGraph methodCallGraph) {
		_methodCallGraph = methodCallGraph;
	}

	public void close() {
		_virtualMethodsStorage.close();
		_exitedMethodsStorage.close();
	}

	public void store( MethodCallsData methodCallsData) {
		// Each array goes to its own storage; neither store checks for null arrays here.
		_virtualMethodsStorage.store( methodCallsData.getVirtualMethods());
		_exitedMethodsStorage.store( methodCallsData.getExitedMethods());
	}

	/**
	 * Returns <code>true</code> if the stored properties of any of the given virtual or exited
	 * methods have changed.
	 */
	public boolean shouldRerunAnalysis( MethodCallsData data) {
		// Virtual methods are checked first, and the exited storage is consulted only if they are
		// unchanged.
		if (_virtualMethodsStorage.changed( data.getVirtualMethods())) {
			return true;
		}
		if (_exitedMethodsStorage.changed( data.getExitedMethods())) {
			return true;
		}
		return false;
	}

	/**
	 * A virtual method's properties are the possible call targets of a call to it on its own
	 * declaring type.
	 */
	private final class VirtualMethodsStorage extends AbstractMethodPropertiesStorage {
		VirtualMethodsStorage( JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
				IPersistentLocatorProvider locatorProvider) throws IOException {
			super( repositoryFactory, VIRTUAL_METHODS_STORAGE_NAME, serializer, locatorProvider);
		}

		@Override
		protected Object[] getProperties( IModelMethod method) {
			return _methodCallGraph.getPossibleCallTargets(
					new CallTarget( method, method.getDeclaringType()));
		}
	}

	/**
	 * An exited method's properties are the methods that call it.
	 */
	private final class ExitedMethodsStorage extends AbstractMethodPropertiesStorage {
		ExitedMethodsStorage( JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
				IPersistentLocatorProvider locatorProvider) throws IOException {
			super( repositoryFactory, EXITED_METHODS_STORAGE_NAME, serializer, locatorProvider);
		}

		@Override
		protected Object[] getProperties( IModelMethod method) {
			return _methodCallGraph.getMethodsCallingMethod( method);
		}
	}
}
