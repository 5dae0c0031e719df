package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;
import com.ellelia.xtest.common.matchers.IMatchListener;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.TrueMatcher;
import com.ellelia.xtest.common.matchers.UMatcher;

import java.util.Arrays;
import java.util.Map;

/**
 * Matches a specific method, declared in a set of certain types, by its parameters only.
 * @param A associated object class
 */
public class MethodParameterTypeNamesMatcher<A> extends AbstractSingleAssociatedObjectMethodMatcher<A> {

   /**
    * Array of matchers used to match the name of each method parameter type. Each matcher matches
    * one method parameter type name.
    */
   @SuppressWarnings( "unchecked" )
   private final ISimpleMatcher<A>[] _parameterNamesMatchers;

   private MethodParameterTypeNamesMatcher( String[] parameterGeneralTypeNames,
                                            Object maskedAssociatedObject,
                                            IMatchListener<A> listener ) {
      super( maskedAssociatedObject, listener );

      // One matcher per parameter position, in declaration order.
      _parameterNamesMatchers = new AbstractSimpleMatcher[parameterGeneralTypeNames.length];

      // Create matchers
      for( int i = 0; i < parameterGeneralTypeNames.length; i++ ) {
         String sParameterName = parameterGeneralTypeNames[i];

         ISimpleMatcher<A> matcher;
         if( sParameterName != null ) {
            // A parameter type name may be a name or a pattern.
            matcher = UModelMatching.createSimpleMatcher( sParameterName );
         }
         else {
            // Unknown parameter type.
            matcher = TrueMatcher.INSTANCE;
         }

         _parameterNamesMatchers[i] = matcher;
      }
   }

   /**
    * Creates new matcher that will match a method according to specified parameter general type
    * names. If all parameters are unknown, the returned matcher will match any method and will
    * return specified associated object.
    * @param parameterGeneralTypeNames types of method parameters
    * @param maskedAssociatedObject associated object to match
    * @param listener match listener
    * @return matcher object
    */
   public static <A> AbstractSingleAssociatedObjectMethodMatcher<A> create(
                                                                            String[] parameterGeneralTypeNames,
                                                                            Object maskedAssociatedObject,
                                                                            IMatchListener<A> listener ) {
      // When no parameter type is known, a matcher that accepts every method is returned in place
      // of one that checks types.
      if( allParametersUnknown( parameterGeneralTypeNames ) ) {
         return new TrueMethodMatcher<A>( maskedAssociatedObject, listener );
      }

      return new MethodParameterTypeNamesMatcher<A>( parameterGeneralTypeNames,
                                                     maskedAssociatedObject,
                                                     listener );
   }

   /**
    * Creates new method matcher that will match specified method according to its parameter types.
    * @param method method to match.
    * @param associatedObjectsMap map containing associated object to return (if such object is
    * declared for specified method in the map)
    * @param listener match listener
    * @return matcher object
    */
   public static <A> AbstractMethodMatcher<A> create( IModelMethod method,
                                                      Map associatedObjectsMap,
                                                      IMatchListener<A> listener ) {
      String[] parameterGeneralTypeNames = method.getParameterGeneralTypeNames();
      // A null map or a missing entry is masked, so a method without an entry can still match with
      // a masked null object.
      Object maskedAssociatedObject = buildAssociatedObject( method, associatedObjectsMap );
      return create( parameterGeneralTypeNames, maskedAssociatedObject, listener );
   }

   @Override
   public A getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
      String[] methodParameterTypeNames = method.getParameterGeneralTypeNames();

      // Only the shorter list is compared, so extra parameters on either side are ignored; for
      // example, two matchers against a method with three parameters check just the first two.
      int length = Math.min( _parameterNamesMatchers.length, methodParameterTypeNames.length );

      for( int i = 0; i < length; i++ ) {
         ISimpleMatcher matcher = _parameterNamesMatchers[i];
         // The first parameter that does not match rejects the whole method.
         if( !matcher.matches( methodParameterTypeNames[i] ) ) {
            return null;
         }
      }

      // The same object is returned for every method that matches.
      return getMaskedAssociatedObject();
   }

   @Override
   public String getStringRepresentation() {
      StringBuilder output = new StringBuilder();
      output.append( Arrays.asList( _parameterNamesMatchers ) );
      output.append( "=" ).append( super.getStringRepresentation() );
      return output.toString();
   }

   /**
    * Returns true for an empty array as well, so a method with no parameters is matched by the
    * accepting matcher.
    */
   private static boolean allParametersUnknown( String[] parameterGeneralTypeNames ) {
      for( int i = 0; i < parameterGeneralTypeNames.length; i++ ) {
         if( parameterGeneralTypeNames[i] != null ) {
            return false;
         }
      }
      return true;
   }

   private static Object buildAssociatedObject( IModelMethod method, Map associatedObjectsMap ) {
      return UMatcher.maskNull( associatedObjectsMap != null ? associatedObjectsMap.get( method ) : null );
   }

}
