package com.ellelia.flowanalysis.common.cfg.id;

/**
 * Bit flags: the sub ids and ids are distinct powers of two, so they can be combined with OR.
 */
public final class UCfeIds {

  /**
   * Sub id values which can be used to distinguish special types of control flow elements.
   */
  public static final int SUBID_CONDITIONAL = 1;
  /**
   * Return sub id.
   */
  public static final int SUBID_RETURN = 2;

  /** Jump sub id */
  public static final int SUBID_JUMP = 4;
  /** Throw sub id */
  public static final int SUBID_THROW = 8;

  /** Id for nop elements */
  public static final int ID_NOP = 16;
  /**
   * Scope start id
   */
  public static final int ID_SCOPE_START = 32;
  /**
   * Scope end id
   */
  public static final int ID_SCOPE_END = 64;
  /**
   * Default node id in switch
   */
  public static final int ID_SWITCH_DEFAULT = 128;
  /** Unprocessed node id */
  public static final int ID_UNPROCESSED = 256;
  /**
   * Null literal id.
   */
  public static final int ID_NULL_LITERAL = Integer.MAX_VALUE;

  /**
   * Holds constants only.
   */
  private UCfeIds() {
    // non instantiable
  }
}
