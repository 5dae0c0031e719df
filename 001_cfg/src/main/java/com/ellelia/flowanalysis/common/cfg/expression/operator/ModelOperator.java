package com.ellelia.flowanalysis.common.cfg.expression.operator;

/**
 * Constructor is protected, so subclasses can add constants to the shared operator registry.
 */
public class ModelOperator extends Operator {
  
	private static final long serialVersionUID = -7817803104568674523L;

protected ModelOperator(String presentation) {
    super(presentation);
  }
  
  /**
   * An operation that causes the memory carried by address to be discarded and then re-initialized.
   */
  public static final Operator REALLOCATION = new ModelOperator("reallocation");

}
