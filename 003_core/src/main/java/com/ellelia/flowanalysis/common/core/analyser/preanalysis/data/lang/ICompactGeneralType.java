/*
 * Read-only view of a general type: its id, four boolean traits, array dimensions and the ids of
 * five related types.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang;

public interface ICompactGeneralType {

  public String getId();
  public boolean isPrimitive();
  public boolean isByRef();
  public boolean isTypeParameter();
  public boolean isPointer();
  public int[] getDimensions();
  public String getElementTypeId();
  public String getNonConstTypeId();
  public String getSimpleTypeId();
  public String getComponentTypeId();
  public String getTypedefBaseTypeId();
}
