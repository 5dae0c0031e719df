package com.ellelia.flowanalysis.common.language;

/**
 * Project scope used for type lookup. Both find methods return null when the name does not
 * resolve.
 */
public interface IModelProject extends IModelElement {

  /**
   * @param sName type name
   * @return A simple type from this project's scope with the name sName or null if none found
   * @see IModelType
   */
  IModelType findType( String sName );

  /**
   * @param sName type name
   * @return Type for provided type name resolved in current project context or null if none found.
   * @see IModelType
   */
  IModelGeneralType findGeneralType( String sName );

  /**
   * @return This projects root type (e.g. java.lang.object for java).
   */
  IModelType getRootType();

}
