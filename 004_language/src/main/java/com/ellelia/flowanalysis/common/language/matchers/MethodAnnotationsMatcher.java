/*
 * Supplies AbstractAnnotationsMatcher with the annotations declared on the method itself, unlike
 * ControllerAnnotationsMatcher, which reads the declaring type's annotations.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public class MethodAnnotationsMatcher extends AbstractAnnotationsMatcher {

   public MethodAnnotationsMatcher( String annotationName ) {
      super( annotationName );
   }

   @Override
   protected IModelAnnotation[] getAnnotations( IModelMethod method ) {
      return method.getAnnotations();
   }

}
