/*
 * Region operations use double dispatch: each operation's accept passes itself to visit, and Java
 * overloading picks the method for its concrete class. There is one method per operation kind.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

/**
 * An interface for visitors over region operations.
 */
public interface IRegionOperationVisitor {

  public abstract void visit(ObjectFieldSelection objectFieldSelection);

  public abstract void visit(PointerFieldSelection pointerFieldSelection);

  public abstract void visit(PointerDereference pointerDereference);

  /**
   * Known-index and unknown-index array accesses have separate methods, so a visitor can read the
   * index constant directly in the known case.
   */
  public abstract void visit(KnownIndexArrayElementAccessOperation knownIndexArrayElementAccessOperation);

  public abstract void visit(UnknownIndexArrayElementAccessOperation unknownIndexArrayElementAccessOperation);

  public abstract void visit(KnownSecondOperandArithmeticOperation arithmeticOperation);

  public abstract void visit(UnknownSecondOperandArithmeticOperation unknownSecondOperandArithmeticOperation);

}
