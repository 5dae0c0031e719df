/*
 * Type matcher that ORs an array of delegates: match, matchPrimitive and getAssociatedObject try
 * each delegate in array order and stop at the first positive result, and an empty array never
 * matches. Passing false to super turns off the inherited supertype walk; each delegate applies
 * its own supertype setting.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelType;

public class CompositeOrAbstractTypeMatcher<A> extends AbstractTypeMatcher<A> {

  // Fields

  private AbstractTypeMatcher<A>[] _aMatchers = null;

  // Constructors

  public CompositeOrAbstractTypeMatcher(AbstractTypeMatcher<A>[] aMatchers) {

    super(false);

    _aMatchers = aMatchers;
  }

  /**
   * Returns true if one matcher produce a positive result.
   */
  public boolean match(IModelType type) {

    for (AbstractTypeMatcher<A> matcher : _aMatchers) {

      if (matcher.match(type)) {

        return true;
      }
    }
    return false;
  }

  public boolean matchPrimitive(String sPrimitiveTypeName) {

    for (AbstractTypeMatcher<A> matcher : _aMatchers) {

      if (matcher.matchPrimitive(sPrimitiveTypeName)) {

        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first non-null object from the delegates, passing the same listener to each.
   */
  public A getAssociatedObject(IModelType type,
                               ITypeMatchListener<A> listener) {

    for (AbstractTypeMatcher<A> matcher : _aMatchers) {

      A associatedObject = matcher.getAssociatedObject(type, listener);

      if (associatedObject != null) {

        return associatedObject;
      }
    }
    return null;
  }

  /**
   * The lookup methods above delegate rather than call this, so the base name lookup is not needed
   * here.
   */
  protected A getMatchingObject(String sTypeQualifiedName) throws MatchNotFoundException {

    throw new UnsupportedOperationException();
  }
}
