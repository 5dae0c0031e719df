package com.ellelia.flowanalysis.common.language;

/**
 * Member which can have type parameters as supported by C#.
 */
public interface IModelParameterizableMember extends IModelMember {

  /** Empty parameterizable member array */
  public static final IModelParameterizableMember[] EMPTY = new IModelParameterizableMember[0];

  /** @return The type parameters of the member or an empty array if it doesn't have any. */
  IModelTypeParameter[] getTypeParameters();

  /**
   * @return The declared type parameter with the sName.
   * @throws IllegalArgumentException - if no such type parameter exists.
   */
  IModelTypeParameter getTypeParameter( String sName );

}
