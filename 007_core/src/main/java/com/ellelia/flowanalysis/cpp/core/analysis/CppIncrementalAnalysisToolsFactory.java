/*
 * Supplies the C++ tools for incremental analysis: a per-file cache directory under the global
 * cache directory, and a RepositoryGroup. The group joins the language storage and graphs
 * repository passed to the constructor with a method locator provider and a type locator provider.
 * Methods are keyed by a serializable wrapper compared on the method and its declaring type, while
 * every request for a type locator throws.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.flowanalysis.common.core.incremental.IPersistentLocatorProvider;
import com.ellelia.flowanalysis.common.core.incremental.IPersistentStorage;
import com.ellelia.flowanalysis.common.core.incremental.RepositoryGroup;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;

import java.io.File;
import java.io.Serializable;

public class CppIncrementalAnalysisToolsFactory implements IIncrementalAnalysisToolsFactory {

	private final IAggregatedGraphsRepository _graphsRepository;
	
	private final IPersistentStorage _languageStorage;
	
	public CppIncrementalAnalysisToolsFactory(IAggregatedGraphsRepository graphsRepository, IPersistentStorage languageStorage) {
		_graphsRepository = graphsRepository;
		_languageStorage = languageStorage;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisToolsFactory#getPerFileCacheDir(com.ellelia.xtest.common.api.ITestableInput)
	 */
	@Override
  public File getPerFileCacheDir(ITestableInput input) {
		// The input must be an ISourceFileScope, otherwise the cast throws ClassCastException; the
		// directory comes from the cache root and that file's element id.
		return ConfigurationUtil.getDataStorageForElement(
		        new File(FAGlobalProperties.INSTANCE.getBdCacheDirectory()),
		        ConfigurationUtil.getSourceFileElementId((ISourceFileScope) input));
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisToolsFactory#createRepositoryGroup()
	 */
	@Override
  public RepositoryGroup createRepositoryGroup() {
		IPersistentLocatorProvider methodLocatorProvider = createMethodLocatorProvider();
		IPersistentLocatorProvider typeLocatorProvider = createTypeLocatorProvider();
		return new RepositoryGroup(_languageStorage, _graphsRepository, methodLocatorProvider, typeLocatorProvider);
  }
	
	private static IPersistentLocatorProvider createMethodLocatorProvider() {
		return new IPersistentLocatorProvider() {
      @Override
			public Object getLocator(Object object) {
      	// Any object that is not an IModelMethod fails this cast.
      	IModelMethod method = (IModelMethod)object;
        CppMethodLocator locator = new CppMethodLocator(method);
	      return locator;
      }
		};
	}
	
	private static IPersistentLocatorProvider createTypeLocatorProvider() {
		return new IPersistentLocatorProvider() {
      @Override
			public Object getLocator(Object object) {
	      // Every call throws regardless of the argument, so a C/C++ run fails at the point where
	      // it asks for a type locator.
	      throw new IllegalStateException("Type hierarchy changes are not supported in C/C++");
      }
		};
	}
	
	private final static class CppMethodLocator implements Serializable {
		
		CppMethodLocator(IModelMethod method) {
			_method = method;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof CppMethodLocator)) {
				return false;
			}
			CppMethodLocator other = (CppMethodLocator) obj;
			// Declaring types go through UObject.equals rather than a direct call, since hashCode
			// below treats a null declaring type as possible.
			return _method.equals(other._method)
				&& UObject.equals(_method.getDeclaringType(), other._method.getDeclaringType());
		}
		
		@Override
		public int hashCode() {
			int result = _method.hashCode();
			IModelType type = _method.getDeclaringType();
			if (type != null) {
				// XOR with the declaring type's hash keeps hashCode consistent with equals; with
				// no declaring type, only the method's hash is used.
				result ^= type.hashCode();
			}
			return result;
		}
		
		private static final long serialVersionUID = 1L;
		private final IModelMethod _method;		
	}
}
