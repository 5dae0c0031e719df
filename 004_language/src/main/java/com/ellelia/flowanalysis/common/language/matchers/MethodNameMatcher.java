package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

/**
 * Matches a method if it has the name matching to the name or regular expression passed as
 * the constructor parameter.
 * @param A associated object class
 */
public class MethodNameMatcher<A> extends AbstractMethodMatcher<A> {

   /**
    * A single name and several names both go through the same simple matcher, which may treat
    * names as patterns.
    */
   private ISimpleMatcher _matcher = null;

   public MethodNameMatcher( String sName ) {
      this( new String[] { sName } );
   }

   public MethodNameMatcher( String[] asNames ) {
      _matcher = UModelMatching.createSimpleMatcher( asNames );
   }

   public boolean match( IModelMethod method, IModelType type ) {
      // Only the name is checked, so overloads and the declaring type are ignored.
      return _matcher.matches( method.getName() );
   }

   @Override
   public String getStringRepresentation() {
      return _matcher.toString();
   }

}
