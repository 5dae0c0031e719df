package com.ellelia.flowanalysis.common.language;

/**
 * Miscellaneous methods related to model elements.
 *
 */
public class UModelElement {

  private static final char _ARTIFICIAL_PREFIX = '#';

  private UModelElement() {
    // no instance
  }

  /**
   * Get the artificial name for an entity that is not in the source code.
   */
  public static String getArtificialEntityName( String sName ) {
    // The '#' prefix marks names that do not come from source code.
    return _ARTIFICIAL_PREFIX + sName;
  }

  public static boolean isTemplateInstantiation( IModelMember methodModel ) {
    return UFlags.isTemplateInstantiation( methodModel.getFlags() );
  }
}
