package com.ellelia.flowanalysis.common.language.matchers;

/**
 * This interface allows further specification of the problem raised for the type that is to be
 * matched
 * @param <A>
 */
public interface ITypeMatchListener<A> {

   /**
    * @return null when match should not be accepted; returns some non-null object in case when
    * match should be accepted.
    */
   public A getTypeMatchingObject( final Object matchedObject,
                                   final boolean requiresExactTypeMatch );

   /**
    * Will accept type if allows the matched object to be accepted for the given otherwise
    * specified conditions listed as the method parameters.
    */
   public static final ITypeMatchListener TRUE_LISTENER  = new ITypeMatchListener<Object>() {

                                                            // Accepts every match by passing the matched object
                                                            // back unchanged; a null matched object still gives
                                                            // null, which counts as rejection.
                                                            public Object getTypeMatchingObject( Object matchedObject,
                                                                                                 boolean requiresExactTypeMatch ) {
                                                               return matchedObject;
                                                            }

                                                         };

   /**
    * Will reject type always.
    */
   public static final ITypeMatchListener FALSE_LISTENER = new ITypeMatchListener<Object>() {

                                                            // Returning null rejects every match, whatever the
                                                            // arguments.
                                                            public Object getTypeMatchingObject( Object matchedObject,
                                                                                                 boolean requiresExactTypeMatch ) {
                                                               return null;
                                                            }

                                                         };

}
