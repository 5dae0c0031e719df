package com.ellelia.flowanalysis.common.cfg.element.utils;

import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * Various utilities and definitions associated with cfe flag types.
 */
public final class UCfeFlags {

  private UCfeFlags() { }

  public static final long LOOP_ENTERING = 1 << 0;

  public static final long SWITCH_EXPLICIT_DEFAULT = 1 << 2;
  public static final long DEALLOCATION_ARRAY = 1 << 3; // deallocation of array of objects
  public static final long CALL_VIRTUAL = 1 << 4;

  public static final long LOOP_CONDITION = 1 << 5;

  public static final long DECLARATION = 1 << 7; // assignment is a declaration statement

  public static final long DEFAULT_DEFINITION = 1 << 8; // definition was injected
                                                        // by low-level analyser as initialisation
                                                        // of some node value

  public static final long COMPILER_GENERATED = 1 << 10; // cfe element corresponds
                                                         // to code injected by the compiler

  /*
   * This flag is used to add information for control flow elements which result from macros. For
   * instance the information about macros may be in throw statement: void foo() { try { A(); }
   * catch (const int& e) { B(); } } #define A() throw 1 It is same as:
   * 
   * void foo() { try { throw 1; } catch (const int& e) { B(); } }
   */
  public static final long MACROS = 1 << 11;

  public static final long LOOP_BODY = 1 << 9;

  public static final long LOOP_BRANCH = 1 << 14;

  public static final long IF_CONTROL = 1 << 13;

  /**
   * Flags which should be in loop.
   */
  public static final long INSIDE_LOOP_FLAGS = LOOP_BODY | LOOP_BRANCH | LOOP_CONDITION;

  /**
   * Flags which should be in switch.
   */
  public static final long INSIDE_SWITCH_FLAGS = 1 << 18;

  public static final long NO_RETURN = 1 << 19;

  public static final long RETURN_VALUE_UNUSED = 1 << 21; // unused return value from function


  public static final long NEW_ALLOCATION_INITIALIZER = 1 << 22; // assignment with $new_allocation

  /**
   * Flag for method call elements which means that dereference of object is used to determine call
   * of aspectized method.
   */
  public static final long DEREFERENCE_CAST = 1 << 23;

  /**
   * CAA like second parameters or overloaded operator.
   */
  public static final long L_FLAG_AS_OPERATOR = 1 << 24;

  public static final long L_FLAG_DYNAMIC_CAST = 1 << 25;

  /**
   * Dereference in method call is taken from the base type, not from the object.
   */
  public static final long L_FLAG_NO_DEREF = 1 << 26;

  /**
   * <code>true</code> when statement/expression was injected by L that it does not correspond to
   * real statement in C or C++ file.
   */
  public static final long L_FLAG_INJECTED = 1 << 27;

  public static final long GENERATED_FOR_DELETE_OPERATION = 1 << 28;


  /**
   * Indicates that flow branch was introduced by catch(...{xxx fail code }) code
   */
  public static final long CATCH_ASSERTION_HINT = 1 << 29;

  /**
   * Indicates that element is equal plain code, it is in the same the file and in the same
   * surrounding braces.
   */
  public static final long MACROS_PLAIN = 1 << 30;

  /**
   * 1L is required here: 1 << 31 is a negative int that sign-extends to all upper bits set, so it
   * would match almost every flag word.
   */
  public static final long GENERATED_CODE = 1L << 31;

  public static final long SWITCH_CASE_CODE = 1L << 32;

  public static final long ASSERT_NOT_NULL_METHOD = 1L << 33;

  public static final long L_FLAG_DYNAMIC_CAST_INITIAL_ASSIGNMENT = 1L << 34;

  public static final long L_FLAG_USE_OF_TYPEID = 1L << 35;

  public static final long LOOP_POST_CONDITION = 1L << 36;

  public static final long METHOD_REFERENCE_GENERATED_CODE = 1L << 37;

  public static final long CONSTEXPR_IF_CONDITION = 1L << 38;

  public static final long VACUOUS_DESTRUCTOR = 1L << 39;

  public static final long SWITCH_DEREFERENCE_CALL = 1L << 40;


  /**
   * Flag for method call instructions where some function calls failed and they have failed branch.
   */
  public static final long FUNCTION_FAILED = 1L << 41;

  /**
   * Flag for method call instruction where some function succeed.
   */
  public static final long FUNCTION_SUCCESS = 1L << 42;

  /**
   * Both values fit in an int shift; flags at bit 31 and above must use 1L, since a plain int
   * shift of 31 gives a negative value that widens to all upper bits set.
   */
  public static final long VIRTUAL_INIT_CONSTRUCTOR_CALL = 1 << 17;

  public static final long TEMPORARIES_USED_LATER = 1 << 16;

  /**
   * A TreeMap keeps the names in ascending bit order, so the string built from them is stable and
   * sorted by value; flags sharing one value would keep only the last field name read.
   */
  private static final Map<Long, String> _FLAG_NAMES = new TreeMap<Long, String>();

  // maps every public flag value to its field name
  static {
    // getFields returns only public fields, so the private map is not read; every public field
    // here must be a long, or getLong fails and class loading throws.
    final Field[] aFields = UCfeFlags.class.getFields();
    for (final Field field : aFields) {
      try {
        // The combined mask INSIDE_LOOP_FLAGS is registered too, so it is printed whenever all
        // three loop bits are set.
        _FLAG_NAMES.put(Long.valueOf(field.getLong(null)), field.getName());
      } catch (final IllegalArgumentException e) {
        throw new ParasoftRuntimeException(e);
      } catch (final IllegalAccessException e) {
        throw new ParasoftRuntimeException(e);
      }
    }
  }


  /**
   * Builds a comma-separated list of the names whose bits are all present, e.g. flags 0x21 gives
   * "LOOP_ENTERING,LOOP_CONDITION"; zero or unknown bits give an empty string.
   */
  public static String getFlagsPresentation(final long flags) {
    final StringBuilder sbFlags = new StringBuilder();
    for (final Map.Entry<Long, String> entry : _FLAG_NAMES.entrySet()) {
      final long flag = entry.getKey().longValue();
      // Tests full containment, so a multi-bit mask is listed only when each of its bits is set.
      if ((flag & flags) == flag) {
        if (sbFlags.length() != 0) {
          sbFlags.append(',');
        }
        sbFlags.append(entry.getValue());
      }
    }
    return sbFlags.toString();
  }

  /**
   * Sets or clears every bit of the given mask and leaves all other bits as they were.
   */
  public static void setFlag(final ControlFlowElement cfe, final long flag,
                             final boolean bValue) {
    long flags = cfe.getFlags();
    if (bValue) {
      flags |= flag;
    } else {
      flags &= ~flag;
    }
    cfe.setFlags(flags);
  }

  public static boolean testFlag(final IControlFlowElement cfe, final long flag) {
    // With a multi-bit mask this is true only when every bit is set; a zero mask is always true.
    return (cfe.getFlags() & flag) == flag;
  }

  /**
   * Checks bitwise alternative for given set element.
   */
  public static boolean isAnyOf(final IControlFlowElement cfe, final long flags) {
    // True when at least one bit is shared; a zero mask is always false.
    return (cfe.getFlags() & flags) != 0;
  }

  /**
   * Checks whether the given flags contain {@link #L_FLAG_AS_OPERATOR}.
   */
  public static boolean isAsOperator(long flags) {
    return (flags & L_FLAG_AS_OPERATOR) != 0;
  }

  public static boolean isDynamicCast(long flags) {
    return (flags & L_FLAG_DYNAMIC_CAST) != 0;
  }
}
