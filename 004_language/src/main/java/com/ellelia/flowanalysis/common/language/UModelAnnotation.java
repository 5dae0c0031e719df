package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;

/**
 * Java annotation model utilities.
 */
public class UModelAnnotation {

  /**
   * Find annotation type and (qualified) name in object.
   *
   * @param annotations
   * @param sAnnotationName
   * @return true if annotation was found
   */
  public static boolean findAnnotationsByTypeAndName( IModelAnnotation[] annotations,
                                                      String sAnnotationName ) {
    for( IModelAnnotation annotation : annotations ) {
      // The type name is normalized from binary form with '$' to dotted form before matching, so a
      // pattern written as A.B.C matches a nested annotation A$B$C.
      if( UModelMatching.matches( sAnnotationName, getFullyQualifiedName( annotation.getType()
          .getName() ) ) ) {
        return true;
      }
    }
    // An empty annotations array yields false.
    return false;
  }

  /**
   * Changes nested type names as follows: {@code com.java.examples.A$B$C -> com.java.examples.A.B.C}
   */
  private static String getFullyQualifiedName( String annotationName ) {
    return annotationName.replace( "$", "." );
  }

}
