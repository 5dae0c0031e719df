/*
 * Three-valued match on a method's canonical name.
 */
package com.ellelia.flowanalysis.common.util.matchers;

public interface ICompositeApiMatcher {

   Boolean isMatch(final String methodCanonicalName);
}
