/*
 * Concrete decorator that exposes the wrapped method through the generic
 * IDecoratorForSerializableObject accessors, mapping them onto getDecorated and setDecorated of
 * the base class. The factory wraps each new method in it and can later re-point it at a pooled
 * method.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.api.IDecoratorForSerializableObject;

public class CppMethodRealDecorator extends CppMethodDecorator implements IDecoratorForSerializableObject {
	private static final long serialVersionUID = 1471968940278858258L;

	public CppMethodRealDecorator(ICppModelMethod method) {
		super(method);
	}
	
	public CppMethodRealDecorator(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		super(elementCreationProcessor, sKey);
	}

	@Override
	public Object getDecoratedObject() {
		return super.getDecorated();
	}

	@Override
	public void setDecoratedObject(Object object) {
		// The object must be an ICppModelMethod, or the cast throws a ClassCastException.
		super.setDecorated((ICppModelMethod) object);
	}

}
