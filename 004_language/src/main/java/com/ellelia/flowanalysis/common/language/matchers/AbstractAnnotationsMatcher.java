/*
 * Method matcher in which subclasses choose which annotations to inspect through getAnnotations,
 * and a method matches when UModelAnnotation finds the configured name among them.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelAnnotation;

public abstract class AbstractAnnotationsMatcher extends AbstractMethodMatcher<IModelMethod> 
{
  private final String _annotationName;
  
  public AbstractAnnotationsMatcher(String annotationName)
  {
    _annotationName = annotationName;
  }
  
  protected abstract IModelAnnotation[] getAnnotations(IModelMethod method);
  
  public boolean match( IModelMethod method, IModelType type )
  {
    // Overrides match directly, so the caller type is ignored and getMaskedAssociatedObject is not
    // consulted.
    return UModelAnnotation.findAnnotationsByTypeAndName(getAnnotations(method), _annotationName);
  }
}
