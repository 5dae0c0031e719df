/*
 * Combines a turned-on matcher and a turned-off matcher over strings, and gives the same decision
 * both as a boolean and as a three-valued answer.
 */
package com.ellelia.flowanalysis.common.util.matchers;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;

public class CompositeApiMatcher<A> implements ISimpleMatcher<A>, ICompositeApiMatcher {

   private final ISimpleMatcher<A> _apiTurnedOnMatcher;
   private final ISimpleMatcher<A> _apiTurnedOffMatcher;

   public CompositeApiMatcher(ISimpleMatcher<A> apiTurnedOnMatcher, ISimpleMatcher<A> apiTurnedOffMatcher) {
      _apiTurnedOnMatcher = apiTurnedOnMatcher;
      _apiTurnedOffMatcher = apiTurnedOffMatcher;
   }

   @Override
   public boolean matches(String value) {
      // A value matches when turned on or when not turned off, so a value that neither matcher
      // recognizes also matches.
      return _apiTurnedOnMatcher.matches(value) || !_apiTurnedOffMatcher.matches(value);
   }

   @Override
   public A getAssociatedObject(String value) {
      return _apiTurnedOnMatcher.getAssociatedObject(value);
   }

   @Override
   public Boolean isMatch(final String methodCanonicalName) {
      // The turned-on matcher wins over the turned-off one; null means neither of them decides.
      if (_apiTurnedOnMatcher.matches(methodCanonicalName)) {
         return Boolean.TRUE;
      } else if (_apiTurnedOffMatcher.matches(methodCanonicalName)) {
         return Boolean.FALSE;
      } else {
         return null;
      }
   }
}
