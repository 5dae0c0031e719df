package com.ellelia.flowanalysis.common.language;

import com.ellelia.xtest.common.api.ITestableInput;

/**
 * A language dialect is identified by getId. The LANG_ constants name the supported language
 * kinds.
 */
public interface ILanguageDialect {

  /** Unknown language type **/
  public static final String LANG_UNKNOWN = "Unknown";
  /** Commonly used model language type **/
  public static final String LANG_MODEL = "Model";
  /** C language type **/
  public static final String LANG_C = "C";
  /** C++ language type **/
  public static final String LANG_CPP = "C++";
  /** Java language type **/
  public static final String LANG_JAVA = "Java";
  /** .NET C#/VB language type **/
  public static final String LANG_NET = "C#/VB";

  /**
   * @return dialect id
   */
  String getId();

  /**
   * @param self type one
   * @param other type two
   * @return True if both types are equivalent
   */
  boolean areTypesEquivalent( IModelGeneralType self, IModelGeneralType other );

  /**
   * @param sName type name
   * @return If found primitive with given name this method returns it, otherwise null is returned
   */
  IModelGeneralType findPrimitive( String sName );

  /** @return The boolean type representation within given language model */
  IModelGeneralType getPrimitiveBoolean();

  /** @return string type of the language. */
  IModelGeneralType getStringType();

  /** @return an array of all primitive types supported by this language */
  IModelGeneralType[] getPrimitives();

  /**
   * @return string used by language to reference current object
   */
  String getThisReferenceName();

  /** @return size of a byte on this platform */
  int getSizeOfByte();

  /**
   * Return testable input name to be displayed on GUI.
   * Name can differ between languages.
   *
   * @param testableInput
   * @return name to display
   */
  String getTestableInputNameToDisplay( final ITestableInput testableInput );

  /**
   * Returns full name which would be used in views and tables.
   * For instance fully qualified type name in .NET AST model would certainly have values different than
   * getFullyQualifiedName(). GUI applications should hence use this information to create the graphical
   * representation of the name.
   */
  String getMethodNameToDisplay( final IModelMethod method );
}
