/*
 * Wraps a C++ method model behind a model identifier and forwards nearly every query to whatever
 * model that identifier resolves to. The wrapper can therefore be re-pointed at another method
 * later and keep its own identity. Each getter calls _decoratedMethodId.getModel() afresh, so
 * after setDecorated every later call follows the new method. For serialization, processElement
 * writes the identifier under the key DecoratedMethod, and the processor-based constructor reads
 * it back under the same key. Annotation queries are answered here with empty arrays and never
 * reach the wrapped method.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.ICppModelFile;

import java.io.Serializable;

/**
 * Temporary decorator for cpp method models.
 */
public class CppMethodDecorator implements ICppModelMethod, Serializable {
	private static final long serialVersionUID = 1642164937754822574L;
	/**
	 * Cached unique key. It stays null until getUniqueKey first computes it, unless the restoring
	 * constructor supplied one.
	 */
	private String _sHashKey = null;
	/**
	 * Identifier of the wrapped method. Every delegating method resolves it on each call rather
	 * than holding the model itself.
	 */
	private IModelId<ICppModelMethod> _decoratedMethodId = null;
	/**
	 * This constructor is to facilitate the creation a temporary decorator. This
	 * will be used during the initial stages of construction.
	 */
	protected CppMethodDecorator(ICppModelMethod method) {
		// Used by subclasses to wrap a method as soon as it is built. The unique key is left null
		// and is computed on demand.
		_decoratedMethodId = ModelIdFactory.getModelIdentifier(method);
	}
	
	/**
	 * Restores a decorator from serialized data. The identifier comes from the key that
	 * processElement writes, and the stored key is reused so getUniqueKey will not recompute it.
	 */
	public CppMethodDecorator(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		_decoratedMethodId = elementCreationProcessor.getModel("DecoratedMethod");
		_sHashKey = sKey;
	}

	public IModelGeneralType[] getExceptionGeneralTypes() {
		return _decoratedMethodId.getModel().getExceptionGeneralTypes();
	}

	public IModelPackage getPackage() {
		return _decoratedMethodId.getModel().getPackage();
	}

	public String[] getParameterGeneralTypeNames() {
		return _decoratedMethodId.getModel().getParameterGeneralTypeNames();
	}

	public IModelGeneralType[] getParameterGeneralTypes() {
		return _decoratedMethodId.getModel().getParameterGeneralTypes();
	}

	public String[] getParameterNames() {
		return _decoratedMethodId.getModel().getParameterNames();
	}

	public IModelGeneralType getReturnGeneralType() {
		return _decoratedMethodId.getModel().getReturnGeneralType();
	}

	public boolean isConstructor() {
		return _decoratedMethodId.getModel().isConstructor();
	}


	public String toDisplay() {
		return _decoratedMethodId.getModel().toDisplay();
	}


	public IModelType getDeclaringType() {
		return _decoratedMethodId.getModel().getDeclaringType();
	}


	public long getFlags() {
		return _decoratedMethodId.getModel().getFlags();
	}


	public IModelUnit getParentUnit() {
		return _decoratedMethodId.getModel().getParentUnit();
	}


	public boolean isBinary() {
		return _decoratedMethodId.getModel().isBinary();
	}


	public ILanguageDialect getLanguageDialect() {
		return _decoratedMethodId.getModel().getLanguageDialect();
	}


	public IModelProject getProject() {
		return _decoratedMethodId.getModel().getProject();
	}


	public boolean exists() {
		return _decoratedMethodId.getModel().exists();
	}


	public String getName() {
		return _decoratedMethodId.getModel().getName();
	}


	public IModelTypeParameter getTypeParameter(String sName) {
		return _decoratedMethodId.getModel().getTypeParameter(sName);
	}


	public IModelTypeParameter[] getTypeParameters() {
		return _decoratedMethodId.getModel().getTypeParameters();
	}


	public IModelGeneralType[] getTemplateArguments() {
		return _decoratedMethodId.getModel().getTemplateArguments();
	}

	public String toString() {
		return _decoratedMethodId.getModel().toString();
	}

	/**
	 * Returns the method that this decorator decorates
	 *
	 * @return The method decorated by this decorator.
	 */
	public ICppModelMethod getDecorated() {
		return _decoratedMethodId.getModel();
	}

	public String getSignature() {
		return _decoratedMethodId.getModel().getSignature();
	}

	public String getIdentifier() {
		return _decoratedMethodId.getModel().getIdentifier();
	}

	/**
	 * This method is to allow an already existing temporary to be "fixed" by making
	 * it decorate a fully built method
	 *
	 * @param object
	 */
	protected void setDecorated(ICppModelMethod object) {
		// Replaces only the identifier; a unique key that was already computed stays cached.
		_decoratedMethodId = ModelIdFactory.getModelIdentifier(object);
	}

	public int hashCode() {
		// Hashes on the identifier alone, which equals also compares, so equal objects share a
		// hash code.
		return getIdentifier().hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof IModelMethod)) {
			return false;
		}

		IModelMethod other = (IModelMethod) obj;

		if (!getName().equals(other.getName())) {
			return false;
		}

		return getIdentifier().equals(other.getIdentifier());
	}

	@Override
	public Object getHashEntity() {
		return _decoratedMethodId.getModel().getHashEntity();
	}

	@Override
	public void setParentUnit(ICppModelFile modelUnit) {
		_decoratedMethodId.getModel().setParentUnit(modelUnit);
	}
	
	public final String getUniqueKey() {
		// Computed on the first call and reused afterwards. The method is final, so subclasses can
		// change the key only through calculateUniqueKey.
		if (_sHashKey == null) {
			_sHashKey = calculateUniqueKey();
		}
		return _sHashKey;
	}

	public void processElement(ILanguageElementProcessor languageElementProcessor) {
		// Writes the identifier under the key that the restoring constructor reads. It then queues
		// the wrapped model so the processor also handles the method itself.
		languageElementProcessor.processString("DecoratedMethod", _decoratedMethodId.getId());
		languageElementProcessor.addToProcessingStack(_decoratedMethodId.getModel());
	}

	/**
	 * Method called to calculate the unique key for instances.
	 * @return Unique key for serialized element object.
	 */
	protected String calculateUniqueKey() {
		StringBuilder sb = new StringBuilder();
		// Prefixing the runtime class name keeps the keys of different decorator subclasses apart,
		// even when they wrap the same identifier.
		sb.append(this.getClass().getName()).append(_decoratedMethodId.getId());
		return LangKeyGenUtil.hashLanguageElement(sb.toString());
	}
	
	public IModelAnnotation[] getAnnotations() {
		// Annotations are not taken from the wrapped method; this decorator always reports none.
		return IModelAnnotation.EMPTY;
	}
	
	/**
	 * Parameter annotations are likewise always empty, whatever the index, and the index is not
	 * checked.
	 */
	public IModelAnnotation[] getParameterAnnotations(int index) {
		return IModelAnnotation.EMPTY;
	}
	
}
