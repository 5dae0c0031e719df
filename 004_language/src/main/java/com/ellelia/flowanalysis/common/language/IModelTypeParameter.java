package com.ellelia.flowanalysis.common.language;

/**
 * A type parameter with the constraints as used by C# generics.
 */
public interface IModelTypeParameter extends IModelElement {

  /** Empty typeparameter array */
  public static final IModelTypeParameter[] EMPTY = new IModelTypeParameter[0];

  /** @return The bounds of the type (from "where T : ..." or just "<T>" as every .NET type implicitly has Object as
   *         base class) */
  IModelGeneralType[] getBounds();

  /** @return The declaring member */
  IModelParameterizableMember getDeclaringMember();
}
