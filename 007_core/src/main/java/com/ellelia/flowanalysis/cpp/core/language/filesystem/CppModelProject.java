/*
 * Represents an analysis project identified by a project id and name, and resolves general type
 * names against the C++ primitive types. The nested Factory keeps one instance per project id in a
 * synchronized weak map, so repeated requests for the same id return the same object.
 * processElement stores the name and id under the keys the creation-processor constructor reads
 * back, and the unique key extends the inherited key with the identifier.
 */
package com.ellelia.flowanalysis.cpp.core.language.filesystem;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.CppModelElement;
import com.ellelia.flowanalysis.cpp.core.language.CppPrimitiveGeneralType;

import java.io.Serializable;
import java.util.WeakHashMap;

public class CppModelProject extends CppModelElement implements IModelProject, Serializable {

	private CppModelProject(String sProjectName, String sProjectId) {
		super();
		_sProjectName = sProjectName;
		_sProjectId = sProjectId;
	}

	private static final long serialVersionUID = 7527640059791034958L;
	
	public CppModelProject(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		super(elementCreationProcessor, sKey);
		_sProjectName = elementCreationProcessor.getString("Name");
		_sProjectId = elementCreationProcessor.getString("Identifier");
	}

	@Override
	public IModelProject getProject() {
		return this;
	}

	@Override
	public IModelType findType(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Checks typedefs registered on every primitive first, in the order getPrimitives() returns
	 * them, so a typedef name resolves before any primitive lookup; then asks the dialect for a
	 * primitive of that name, else returns null.
	 */
	@Override
	public IModelGeneralType findGeneralType(String name) {
		for (IModelGeneralType iModelGeneralType : CppLanguage.get().getPrimitives()) {
			final CppPrimitiveGeneralType cppPrimitive = (CppPrimitiveGeneralType) iModelGeneralType; 
			final IModelGeneralType typedef = cppPrimitive.getTypedefIfExists(name);
			if (typedef != null) {
				return typedef;
			}
		}
		IModelGeneralType result = getLanguageDialect().findPrimitive(name);
		if (result != null) {
			return result;
		}
		return null;
	}

	@Override
	public String getIdentifier() {
		return _sProjectId;
	}

	@Override
	public String getName() {
		return _sProjectName;
	}

	/**
	 * A project has no root type, so callers receive null.
	 */
	@Override
	public IModelType getRootType() {
		return null;
	}

	/**
	 * Matching id and name make two projects equal; any other case falls back to the inherited
	 * equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CppModelProject) {
			final CppModelProject other = (CppModelProject)obj;
			if (_sProjectId.equals(other._sProjectId) && _sProjectName.equals(other._sProjectName)) {
				return true;
			}
		}
		return super.equals(obj);
	}

	/**
	 * Both fields must be non-null, since equals and hashCode call methods on them; the hash
	 * combines them as id.hashCode() * 31 + name.hashCode().
	 */
	@Override
	public int hashCode() {
		return _sProjectId.hashCode() * 31 + _sProjectName.hashCode();
	}

	public static class Factory {
		private static final String _UNNAMED_PROJECT = "<unnamed>";
		
		/**
		 * Keyed by id alone, so getInstance("A", "p1") followed by getInstance("B", "p1") returns
		 * the project named "A" and the second name is ignored.
		 */
		synchronized static public IModelProject getInstance(String sProjectName, String sProjectId) {
			IModelProject project = _PROJECTS.get(sProjectId);
			if (project == null) {
				project = new CppModelProject(sProjectName, sProjectId);
				_PROJECTS.put(sProjectId, project);
			}
			return project;
		}
		
		synchronized static public IModelProject getEmptyInstance() {
			// Uses "<unnamed>" for both name and id, so every call shares one empty project while
			// it stays in the map.
			return getInstance(_UNNAMED_PROJECT, _UNNAMED_PROJECT);
		}
		
		/**
		 * A WeakHashMap holds its keys weakly, so an entry can be dropped once no other reference
		 * to the id string remains, and a later request then builds a new project.
		 */
		private static final WeakHashMap<String, IModelProject> _PROJECTS = new WeakHashMap<String, IModelProject>();  		
	}

	@Override
	public void processElement(ILanguageElementProcessor languageElementProcessor) {
		languageElementProcessor.processString("Name", _sProjectName);
		languageElementProcessor.processString("Identifier", _sProjectId);
	}

	/**
	 * Appends the identifier to the inherited key and hashes again, so projects with different ids
	 * get different keys.
	 */
	@Override
	protected String calculateUniqueKey() {
		final StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
		sb.append(getIdentifier());
		return LangKeyGenUtil.hashLanguageElement(sb.toString());		
	}

	private final String _sProjectName;
	private final String _sProjectId;
}
