package com.ellelia.flowanalysis.common.cfg.expression.operator;

/**
 * The flag is fixed for each constant; only SWAP turns it off.
 */
public class CollectionOperator extends Operator {
	private static final long serialVersionUID = -737725835134412039L;
  private final boolean _shouldExecuteEmptyMethod;

  private CollectionOperator(String presentation, boolean shouldExecuteEmptyMethod) {
    super(presentation);
    _shouldExecuteEmptyMethod = shouldExecuteEmptyMethod;
  }

  @Override
  public boolean shouldExecuteEmptyMethod() {
    return _shouldExecuteEmptyMethod;
  }

  //The argument in all the below operators is the array or pointer.
  //Mainly specifies that the size of the parameter has changed.
  public static final Operator NEW_SIZE = new CollectionOperator("new_size", true);
  //Used to declare a swap operation on two arrays or pointers of compatible types
  public static final Operator SWAP = new CollectionOperator("swap", false);
  //Used to declare the arrays.size() operator where size is known to be 1 lower.
  public static final Operator DECREASE_SIZE = new CollectionOperator("decrease_size", true); 
  //Used to declare the arrays.size() operator where size is known to be 1 higher.
  public static final Operator INCREASE_SIZE = new CollectionOperator("increase_size", true);
  //Used to declare pointers.size() operator where size is known for the pointer
  public static final Operator SIZE_CHECK = new CollectionOperator("size_check", true);
  //Used to declare pointers.empty() operator where it is known whether the pointer is empty
  public static final Operator EMPTY_CHECK = new CollectionOperator("empty_check", true);
}
