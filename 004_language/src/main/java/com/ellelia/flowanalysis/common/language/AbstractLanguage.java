/*
 * Base for language dialects that gives class-based identity, name-based type equivalence and
 * display strings, leaving the other dialect members to subclasses. Method display names are built
 * by walking declaring types recursively from the outermost inward and joining each name with the
 * overridable separator.
 */
package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.util.PathUtil;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;

public abstract class AbstractLanguage implements ILanguageDialect {

  protected AbstractLanguage() {
  }

  /**
   * Any two instances of the same concrete class are equal, and hashCode matches by hashing the
   * class, so per-instance state plays no part in comparison.
   */
  @Override
  public boolean equals( Object obj ) {
    if( obj == null ) {
      return false;
    }
    return getClass().equals( obj.getClass() );
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }

  @Override
  public boolean areTypesEquivalent( IModelGeneralType self, IModelGeneralType other ) {
    // Compares names only, so a null type or null name throws NullPointerException.
    return self.getName().equals( other.getName() );
  }

  @Override
  public String getTestableInputNameToDisplay( ITestableInput testableInput ) {
    return PathUtil.skipMiddle( TestableInputUtil.getPath( testableInput ) );
  }

  @Override
  public String getMethodNameToDisplay( IModelMethod method ) {
    final StringBuilder result = new StringBuilder();
    // For method m in Inner nested in Outer, the walk yields "Outer.Inner." and appending the name
    // gives "Outer.Inner.m".
    getPartiallyQualifiedTypeName( result, method.getDeclaringType() );
    result.append( method.getName() );
    return result.toString();
  }

  /**
   * Subclasses may override this to change the text placed between type names and before the
   * method name.
   */
  protected String getNameSeparator() {
    return ".";
  }

  /**
   * Appends partially qualified name of given type to provided StringBuilder
   *
   * @param sb - StringBuilder to append name to
   * @param type - type whose name is appended
   */
  private void getPartiallyQualifiedTypeName( StringBuilder sb, IModelType type ) {
    IModelType declaringType = type;
    if( declaringType != null ) {
      // Recursing into the declaring type first puts outer names before inner ones; it ends when a
      // declaring type is null.
      getPartiallyQualifiedTypeName( sb, type.getDeclaringType() );
      sb.append( type.getName() ).append( getNameSeparator() );
    }
  }
}
