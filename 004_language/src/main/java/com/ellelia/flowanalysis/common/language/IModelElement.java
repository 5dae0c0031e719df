package com.ellelia.flowanalysis.common.language;

/**
 * Common model element interface. This interface is used to handle the
 * structural model of system. It is not meant to be used for meta data extraction alone.
 */
public interface IModelElement extends IModelAtom {

  /** Empty model elements list */
  public static final IModelElement[] EMPTY = new IModelElement[ 0 ];

  /**
   * @return name of this element
   */
  String getName();

  /**
   * @return model element property dialect
   */
  ILanguageDialect getLanguageDialect();

  /**
   * @return unique model element identifier
   */
  String getIdentifier();

  /** @return The project to which this element belongs to */
  IModelProject getProject();

}
