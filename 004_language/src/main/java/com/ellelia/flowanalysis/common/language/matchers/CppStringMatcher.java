/*
 * Recognizes C++ standard string types by testing a model type's fully qualified name against one
 * regular expression, and is shared through a singleton.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelType;

public class CppStringMatcher implements ITypeMatcher< IModelType > {

   private CppStringMatcher() {
      // empty
   }

   /*
    * Does not match any primitive.
    */
   @Override
   public boolean matchPrimitive( String sPrimitiveTypeName ) {
      return false;
   }

   @Override
   public boolean match( IModelType type ) {
      // A null type is rejected before its name is read.
      if( type == null ) {
         return false;
      }
      String qualifiedName = type.getFullyQualifiedName();
      return qualifiedName.matches( STD_STRING_REGEXP );
   }

   @Override
   public IModelType getAssociatedObject( IModelType type ) {
      return null;
   }

   /**
    * Every part before string is optional, so string, std::string, std::__cxx11::basic_string and
    * std::__1::basic_string all match. String.matches needs the whole name to match, so
    * std::string_view does not.
    */
   private static final String STD_STRING_REGEXP = "(std::)?(__[0-9]*::)?(__cxx11::)?(basic_)?string";

   public static final CppStringMatcher INSTANCE = new CppStringMatcher();

}
