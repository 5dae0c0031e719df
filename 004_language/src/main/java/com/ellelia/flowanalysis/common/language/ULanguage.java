/*
 * Static language helpers: the usual bits-per-byte value and a lookup of a dialect's "int"
 * primitive.
 */
package com.ellelia.flowanalysis.common.language;

public class ULanguage {

  /**
   * Typical size of byte.
   */
  public final static int TYPICAL_SIZE_OF_BYTE = 8;

  //////////////////////////////////////////////////////////////////////
  // Private constructors

  private ULanguage() {
  }

  public static IModelGeneralType getInt(ILanguageDialect language) {
    return language.findPrimitive("int");
  }
}
