package com.ellelia.flowanalysis.common.core.rules;

/**
 * Class represents state of {@link StateMachine}.
 * @see StateMachine
 * 
 */
public class State implements Cloneable {

  private String _violationPointMessage = null;
  private String _causeMessage = null;
  
  /**
   * The penalty defaults to 0 until it is set.
   */
  private int _penalty = 0;

  // ---------------------------
  // CONSTRUCTORS
  // ---------------------------

  /**
   * Creates new {@link State} object.
   */
  public State( ) {
    //no-op
  }

  // ---------------------------
  // PUBLIC INTERFACE
  // ---------------------------

  public Object clone( ) throws CloneNotSupportedException {
    return super.clone( );
  }

  /**
   * Sets message that will be presented on the report in the case of violation
   * found.
   * @param message violation point message.
   */
  public final void setViolationPointMessage(String message) {
    _violationPointMessage = message;
  }

  /**
   * Sets message that will be presented on the report in the case of violation
   * cause found.
   * @param message cause message.
   */
  public final void setCauseMessage(String message) {
    _causeMessage = message;
  }

  /**
   * Returns 'Violation Point' message.
   * @return 'Violation Point' message.
   */
  public final String getViolationPointMessage( ) {
    return _violationPointMessage;
  }

  /**
   * Returns 'Cause Point' message.
   * @return 'Cause Point' message
   */
  public final String getCauseMessage( ) {
    return _causeMessage;
  }
  
  public int getPenalty( ) {
    return _penalty;
  }
  
  public void setPenalty(int penalty) {
    this._penalty = penalty;
  }
}
