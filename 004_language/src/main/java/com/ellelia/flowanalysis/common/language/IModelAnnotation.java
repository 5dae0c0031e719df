package com.ellelia.flowanalysis.common.language;

/**
 * Model annotation element. This interface is used to encapsulate data for
 * annotation such as Java annotations or C# attributes. Annotations might be defined on
 * class, method, method parameter, property, field type and possibly other model elements.
 */
public interface IModelAnnotation extends IModelElement {

  /** Constant for special empty annotations array */
  public static final IModelAnnotation[] EMPTY = new IModelAnnotation[ 0 ];

  /**
   * Returns type of this annotation. For ABAP/sap annotation:<br>
   * &#64;RFCFBFN( NAME = EDIT_GOTO_MESSAGE )<br>
   * &#64;Ztes<br>
   * for RFCFBFN and Ztes are types.
   *
   * @return annotation type
   */
  IModelGeneralType getType();
}
