/*
 * Gives access to the object a decorator wraps and lets it be replaced.
 */
package com.ellelia.flowanalysis.cpp.core.language.api;

public interface IDecoratorForSerializableObject {

   public Object getDecoratedObject();

   public void setDecoratedObject( Object obj );
}
