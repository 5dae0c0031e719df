package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;

import java.util.Map;

/**
 * Inclusion and exclusion type range matcher. A type matches if it is not excluded and is
 * matched by the inclusion matcher.
 * @param A associated object class
 */
public class ExclusionTypeRange<A> extends AbstractExclusionTypeMatcher<A> {

   /**
    * Inlusion matcher
    */
   private AbstractSimpleMatcher _inclusionMatcher = null;

   /**
    * Constructor
    * @param excludedTypeNames exclusion type names array
    * @param matchSupertypes true to check supertypes
    * @param typesWithAssociatedObjects map in which keys represent included types names and values
    * represent associated objects assigned to them (which could be null)
    */
   public ExclusionTypeRange( String[] excludedTypeNames,
                              boolean matchSupertypes,
                              Map typesWithAssociatedObjects ) {
      super( excludedTypeNames, matchSupertypes );
      // Keys of the map are the included type names; a value may be null.
      _inclusionMatcher = UModelMatching.createSimpleMatcher( typesWithAssociatedObjects );
   }

   /**
    * @return null or associated object
    * @throws MatchNotFoundException
    */
   public A getMatchingObject( String typeQualifiedName )
         throws AbstractTypeMatcher.MatchNotFoundException {
      // Exclusion is checked first and overrides inclusion, and an excluded name is reported by
      // throwing rather than by returning null.
      if( _exclusionMatcher.matches( typeQualifiedName ) ) {
         throw new AbstractTypeMatcher.MatchNotFoundException();
      }
      // Null here means the name is not included, or it is included with no associated object.
      return (A)_inclusionMatcher.getMaskedAssociatedObject( typeQualifiedName );
   }

   @Override
   public String toString() {
      return "ExclusionTypeRange: matches " + _inclusionMatcher.toString() + ";except "
             + _exclusionMatcher;
   }

}
