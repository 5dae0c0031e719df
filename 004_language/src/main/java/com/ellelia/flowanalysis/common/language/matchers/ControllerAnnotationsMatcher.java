/*
 * Matches methods by the annotations on their declaring type rather than on the method itself. It
 * feeds those annotations to AbstractAnnotationsMatcher, which checks them for the named
 * annotation.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;

public class ControllerAnnotationsMatcher extends AbstractAnnotationsMatcher {
   public ControllerAnnotationsMatcher( String annotationName ) {
      super( annotationName );
   }

   @Override
   protected IModelAnnotation[] getAnnotations( IModelMethod method ) {
      // A method with no declaring type gives IModelAnnotation.EMPTY, so the base class gets an
      // empty array rather than null.
      IModelType declaringType = method.getDeclaringType();
      return declaringType != null ? declaringType.getAnnotations() : IModelAnnotation.EMPTY;
   }
}
