package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelType;

/**
 * Defines a matcher to match type definitions
 * @param <A> the type of the associated object
 */
public interface ITypeMatcher<A> {

   /**
    * @param type type
    * @return true if the type passed as a parameter is matching, false otherwise
    */
   boolean match( IModelType type );

   /**
    * @param sPrimitiveTypeName primitive type name
    * @return true if the primitive type name passed as a parameter is matching, false otherwise
    */
   boolean matchPrimitive( String sPrimitiveTypeName );

   /**
    * Return masked associated object for the matched type.
    * @param type type
    * @return masked associated object for the matched type (can be null)
    */
   A getAssociatedObject( IModelType type );

   /**
    * Constant matcher that does not match any type.
    */
   public static final ITypeMatcher< IModelType > FALSE_MATCHER = new ITypeMatcher< IModelType >() {

                                                                   // Rejects every type and every primitive and has no
                                                                   // associated object.
                                                                   public boolean match( IModelType type ) {
                                                                      return false;
                                                                   }

                                                                   public boolean matchPrimitive( String primitiveTypeName ) {
                                                                      return false;
                                                                   }

                                                                   public IModelType getAssociatedObject( IModelType type ) {
                                                                      return null;
                                                                   }
                                                                };

   /**
    * Constant matcher that matches any type.
    */
   public static final ITypeMatcher< IModelType > TRUE_MATCHER  = new ITypeMatcher< IModelType >() {

                                                                   // Accepts every type and every primitive, yet still
                                                                   // returns a null associated object, so callers must
                                                                   // not take null to mean no match.
                                                                   public boolean matchPrimitive( String sPrimitiveTypeName ) {
                                                                      return true;
                                                                   }

                                                                   public boolean match( IModelType type ) {
                                                                      return true;
                                                                   }

                                                                   public IModelType getAssociatedObject( IModelType type ) {
                                                                      return null;
                                                                   }
                                                                };
}
