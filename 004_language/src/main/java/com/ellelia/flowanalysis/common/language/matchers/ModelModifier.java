/*
 * Maps each access and static modifier to a predicate over a member's flag bits, so callers test a
 * modifier with match(flags) and leave the bit decoding to UFlags.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.UFlags;

public enum ModelModifier {

  PUBLIC(new PublicMatcher()),
  DEFAULT(new DefaultMatcher()),
  PROTECTED(new ProtectedMatcher()),
  PRIVATE(new PrivateMatcher()),
  STATIC(new StaticMatcher()),
  NONSTATIC(new NonStaticMatcher())
  ;

  private FlagsMatcher _flagsMatcher;

  ModelModifier( FlagsMatcher flagsMatcher ) {
    _flagsMatcher = flagsMatcher;
  }

  public boolean match( long flags ) {
    return _flagsMatcher.match( flags );
  }

  private interface FlagsMatcher {
    public boolean match( long flags );
  }

  private static class PublicMatcher implements FlagsMatcher {

    @Override
    public boolean match( long flags ) {
      return UFlags.isPublic( flags );
    }

  }

  private static class ProtectedMatcher implements FlagsMatcher {

    @Override
    public boolean match( long flags ) {
      return UFlags.isProtected( flags );
    }

  }

  private static class DefaultMatcher implements FlagsMatcher {

    @Override
    public boolean match( long flags ) {
      // Default access is the absence of all three access flags, so a flags value with none of
      // public, protected or private set matches DEFAULT.
      return !UFlags.isPrivate( flags ) && !UFlags.isProtected( flags ) && !UFlags.isPublic( flags );
    }

  }

  private static class PrivateMatcher implements FlagsMatcher {

    @Override
    public boolean match( long flags ) {
      return UFlags.isPrivate( flags );
    }

  }

  private static class StaticMatcher implements FlagsMatcher {

    @Override
    public boolean match(  long flags ) {
      return UFlags.isStatic( flags );
    }

  }

  private static class NonStaticMatcher implements FlagsMatcher {

    @Override
    public boolean match( long flags ) {
      // Exact complement of STATIC, so every flags value matches exactly one of the two.
      return !UFlags.isStatic( flags );
    }

  }
}
