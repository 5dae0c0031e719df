/*
 * Declares many report and settings texts for analysis rules as public static String fields, one
 * per text, grouped by rule under short headings. No field has an initializer, so each starts as
 * null; the class's only executable code is a static initializer that passes Messages.class to
 * ExternalNLS.initExternalMessages. That block runs once, on the first access that initializes the
 * class, such as the first read of any field, so a reader always sees the state left after the
 * call returned. The JVM's class-initialization lock makes threads racing on that first access
 * wait until the block finishes, and its writes are then visible to them. Other code uses the type
 * only through its static fields.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

/**
 * Being final with a private constructor, the type can be neither created nor subclassed from
 * outside. Fields must stay static and non-final: a static final field with no initializer would
 * have to be definitely assigned in the static block, which only makes a call, so the class would
 * not compile. Callers write Messages.NAME, so renaming or removing a field breaks each such
 * reference at compile time.
 */
public final class Messages extends ExternalNLS
{

  //Not initialized usage rule (external fields)
  public static String NOT_INITIALIZED_USAGE_RULE_MESSAGE_1;
  /**
   * The numbered suffixes carry no meaning inside this class: _1 to _5 are independent fields, and
   * nothing here links them or checks that each one got a value.
   */
  public static String NOT_INITIALIZED_USAGE_RULE_MESSAGE_2;
  public static String NOT_INITIALIZED_USAGE_RULE_MESSAGE_3;
  public static String NOT_INITIALIZED_USAGE_RULE_MESSAGE_4;
  public static String NOT_INITIALIZED_USAGE_RULE_MESSAGE_5;
  /**
   * Kept as its own field instead of a sixth number, so code that wants it must name it directly.
   */
  public static String NOT_INITIALIZED_ATOMIC_USAGE_RULE_MESSAGE_1;
  /**
   * SOURCE, USAGE and VALUE label separate parts of one report. A similar suffix scheme (MESSAGE,
   * SOURCE or CAUSE, POINT, sometimes VALUE) recurs for many groups below. Each group owns its own
   * fields, so rewording one rule never touches another.
   */
  public static String NOT_INITIALIZED_USAGE_RULE_SOURCE;
  public static String NOT_INITIALIZED_USAGE_RULE_USAGE;
  public static String NOT_INITIALIZED_USAGE_RULE_VALUE;
  public static String NOT_INITIALIZED_USAGE_RULE_CONST_PARAM_CHECK_BOX_LABEL;

  //Null pointer dereference rule
  public static String NULL_POINTER_VISIBILITY_LEVEL_ALL;
  /**
   * ALL, PUBLIC and PUBLIC_PROTECTED form a trio that is repeated for unreachable code just below.
   * The copies are separate fields, so the two rules can word their levels differently.
   */
  public static String NULL_POINTER_VISIBILITY_LEVEL_PUBLIC;
  public static String NULL_POINTER_VISIBILITY_LEVEL_PUBLIC_PROTECTED;

  //Unreachable code rule
  public static String UNREACHABLE_CODE_VISIBILITY_LEVEL_ALL;
  public static String UNREACHABLE_CODE_VISIBILITY_LEVEL_PUBLIC;
  public static String UNREACHABLE_CODE_VISIBILITY_LEVEL_PUBLIC_PROTECTED;

  /**
   * Null-pointer fields resume here after the unreachable-code trio. Field order has no effect on
   * code that reads these fields, so this grouping is only for readers.
   */
  public static String NULL_POINTER_DEREFERENCE_RULE_POINT;
  public static String NULL_POINTER_DEREFERENCE_RULE_NULL_RETURNERS_TABLE_TITLE;
  public static String NULL_POINTER_DEREFERENCE_RULE_NULL_NOT_ACCEPTORS_TABLE_TITLE;
  public static String NULL_POINTER_DEREFERENCE_RULE_PARAMETERS_NUMBERS_COLUMN_TITLE;
  public static String NULL_POINTER_RULE_THRESHOLD_PARAM_NAME;
  public static String NULL_POINTER_DEREFERENCE_RULE_SEARCH_FROM_CHECK_IN_MACRO;

  /**
   * Internal-linkage and global variants come as a pair, with a separate visibility-exceptions
   * text after them. The unreachable-code group below has the same pair-plus-visibility layout.
   */
  public static String NULL_POINTER_DEREFERENCE_RULE_EXIT_INTERNAL_LINKAGE_METHODS;
  public static String NULL_POINTER_DEREFERENCE_RULE_EXIT_GLOBAL_METHODS;
  public static String NULL_POINTER_METHOD_VISIBILITY_EXCEPTIONS;

  //Unreachable code rule
  public static String UNREACHABLE_CODE_ARBITRARY_VALUES_ACCEPTORS_TITLE;
  /**
   * This is the second heading with this name. Together the two headings cover one rule's fields,
   * split around the null-pointer group.
   */
  public static String UNREACHABLE_CODE_INTERNAL_LINKAGE_FUNCTIONS;
  public static String UNREACHABLE_CODE_GLOBAL_FUNCTIONS;
  public static String UNREACHABLE_CODE_METHOD_VISIBILITY;

  /**
   * Stands between groups without a heading of its own. Move it with care, since its position is
   * the only hint of which group it belongs to.
   */
  public static String STORE_BY_TP_FUNCTIONS_CHECKBOX_TITLE;

  //Memory leaks rule(s)
  public static String C_MEMORY_LEAKS_RULE_MESSAGE;
  /**
   * Among the leak groups, only this one and the C_SAS group declare a VALUE field. The others
   * stop at MESSAGE, SOURCE and POINT, so code that handles leak groups alike cannot count on a
   * VALUE field.
   */
  public static String C_MEMORY_LEAKS_RULE_SOURCE;
  public static String C_MEMORY_LEAKS_RULE_POINT;
  public static String C_MEMORY_LEAKS_RULE_VALUE;

  //Misc rule(s)
  public static String C_FILE_LEAKS_RULE_MESSAGE;
  /**
   * The "Misc rule(s)" heading appears three times, over file, stream and socket leaks. Each of
   * these groups keeps the MESSAGE, SOURCE and POINT triple.
   */
  public static String C_FILE_LEAKS_RULE_SOURCE;
  public static String C_FILE_LEAKS_RULE_POINT;

  //Misc rule(s)
  public static String FSTREAM_LEAKS_RULE_MESSAGE;
  public static String FSTREAM_LEAKS_RULE_SOURCE;
  public static String FSTREAM_LEAKS_RULE_POINT;

  //Raw pointer managing
  public static String DO_NOT_MODIFY_PTR_MESSAGE;
  /**
   * This group uses CAUSE where the leak groups around it use SOURCE. Code written against one
   * spelling will not compile against the other.
   */
  public static String DO_NOT_MODIFY_PTR_CAUSE;
  public static String DO_NOT_MODIFY_PTR_POINT;

  //Misc rule(s)
  public static String SOCKET_LEAKS_RULE_MESSAGE;
  public static String SOCKET_LEAKS_RULE_SOURCE;
  public static String SOCKET_LEAKS_RULE_POINT;

  /**
   * Follows the socket group without a heading and keeps the same MESSAGE, SOURCE and POINT
   * triple.
   */
  public static String PTHREAD_RES_LEAKS_RULE_MESSAGE;
  public static String PTHREAD_RES_LEAKS_RULE_SOURCE;
  public static String PTHREAD_RES_LEAKS_RULE_POINT;

  //WinAPI rule(s)
  public static String WinAPI_USER_RES_LEAKS_RULE_MESSAGE;
  /**
   * USER, KERNEL, GDI and MISC each get a full triple. The WinAPI prefix keeps its mixed case, and
   * Java field names are case-sensitive, so references must match it exactly.
   */
  public static String WinAPI_USER_RES_LEAKS_RULE_SOURCE;
  public static String WinAPI_USER_RES_LEAKS_RULE_POINT;

  public static String WinAPI_KERNEL_RES_LEAKS_RULE_MESSAGE;
  public static String WinAPI_KERNEL_RES_LEAKS_RULE_SOURCE;
  public static String WinAPI_KERNEL_RES_LEAKS_RULE_POINT;

  public static String WinAPI_GDI_RES_LEAKS_RULE_MESSAGE;
  public static String WinAPI_GDI_RES_LEAKS_RULE_SOURCE;
  public static String WinAPI_GDI_RES_LEAKS_RULE_POINT;

  public static String WinAPI_MISC_RES_LEAKS_RULE_MESSAGE;
  public static String WinAPI_MISC_RES_LEAKS_RULE_SOURCE;
  public static String WinAPI_MISC_RES_LEAKS_RULE_POINT;

  /**
   * A lone title rather than a rule triple; it is grouped with the WinAPI fields only by position.
   */
  public static String MISC_CATEGORY_TITLE;

  //C transactions rule
  public static String C_TRANSACTIONS_RULE_MESSAGE;

  /**
   * Titles for two tables plus an option text. The column labels further down name the columns of
   * such tables.
   */
  public static String C_TRANSACTIONS_RULE_STARTERS_TABLE_TITLE;
  public static String C_TRANSACTIONS_RULE_TERMINATORS_TABLE_TITLE;
  public static String C_TRANSACTIONS_RULE_DONT_REPORT_AT_TERMINATION;

  /**
   * Starting point, critical point and value are three separately named texts for one transaction
   * report.
   */
  public static String C_TRANSACTIONS_STARTING_POINT_MESSAGE;
  public static String C_TRANSACTIONS_CRITICAL_POINT_MESSAGE;
  public static String C_TRANSACTIONS_VALUE;

  /**
   * Three column labels: returned object, parameter number and this object.
   */
  public static String C_TRANSACTIONS_RULE_RETURN_TRANS_OBJ_COLUMN_LABEL;
  public static String C_TRANSACTIONS_RULE_PARAMETER_NUMBER_COLUMN_LABEL;
  public static String C_TRANSACTIONS_RULE_THIS_OBJECT_COLUMN_LABEL;

  //POSIX leaks rule(s)
  public static String C_DIRS_LEAKS_RULE_MESSAGE;
  /**
   * The POSIX heading covers eight consecutive triples, from DIRS through REG. Only the SAS triple
   * adds a VALUE field.
   */
  public static String C_DIRS_LEAKS_RULE_SOURCE;
  public static String C_DIRS_LEAKS_RULE_POINT;

  public static String C_MCAT_LEAKS_RULE_MESSAGE;
  public static String C_MCAT_LEAKS_RULE_SOURCE;
  public static String C_MCAT_LEAKS_RULE_POINT;

  public static String C_DLH_LEAKS_RULE_MESSAGE;
  public static String C_DLH_LEAKS_RULE_SOURCE;
  public static String C_DLH_LEAKS_RULE_POINT;

  public static String C_PIPE_LEAKS_RULE_MESSAGE;
  public static String C_PIPE_LEAKS_RULE_SOURCE;
  public static String C_PIPE_LEAKS_RULE_POINT;

  public static String C_SAS_LEAKS_RULE_MESSAGE;
  public static String C_SAS_LEAKS_RULE_SOURCE;
  public static String C_SAS_LEAKS_RULE_POINT;
  public static String C_SAS_LEAKS_RULE_VALUE;

  public static String C_HOSTENT_LEAKS_RULE_MESSAGE;
  public static String C_HOSTENT_LEAKS_RULE_SOURCE;
  public static String C_HOSTENT_LEAKS_RULE_POINT;

  public static String C_GLOB_LEAKS_RULE_MESSAGE;
  public static String C_GLOB_LEAKS_RULE_SOURCE;
  public static String C_GLOB_LEAKS_RULE_POINT;

  public static String C_REG_LEAKS_RULE_MESSAGE;
  public static String C_REG_LEAKS_RULE_SOURCE;
  public static String C_REG_LEAKS_RULE_POINT;

  //Buffer overflow rule(s)
  public static String BUFFER_OVERFLOW_RULE_SOURCE_ARRAY_SIZE;
  /**
   * Point and value texts for buffer overflow. The array-size source text sits just above, under
   * the heading.
   */
  public static String BUFFER_OVERFLOW_RULE_POINT;
  public static String BUFFER_OVERFLOW_RULE_ARRAY_VALUE;

  /**
   * Reading-overflow messages come in three forms: bytes, string literal and elements. The
   * writing-overflow messages below have only bytes and elements, so there is no string-literal
   * form for writing.
   */
  public static String BUFFER_READING_OVERFLOW_RULE_MESSAGE_BYTES;
  public static String BUFFER_READING_OVERFLOW_RULE_MESSAGE_STRING_LITERAL;
  public static String BUFFER_READING_OVERFLOW_RULE_MESSAGE_ELEMENTS;
  public static String BUFFER_READING_OVERFLOW_RULE_SOURCE_INDEX;
  /**
   * Each index source has a plain and a tainted form. The writing side repeats this pair, and the
   * array-index group keeps only the tainted one.
   */
  public static String BUFFER_READING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
  public static String BUFFER_READING_OVERFLOW_RULE_INDEX_VALUE;

  /**
   * Each security overflow message, for reading and for writing, has an UNKNOWN_BUFFER counterpart
   * next to it.
   */
  public static String SECURITY_BUFFER_READING_OVERFLOW_RULE_MESSAGE;
  public static String SECURITY_BUFFER_READING_OVERFLOW_RULE_MESSAGE_UNKNOWN_BUFFER;
  public static String SECURITY_BUFFER_WRITING_OVERFLOW_RULE_MESSAGE;
  public static String SECURITY_BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_UNKNOWN_BUFFER;

  public static String SECURITY_BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_BYTES;
  public static String SECURITY_BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_ELEMENTS;
  public static String BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_BYTES;
  public static String BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_ELEMENTS;
  public static String BUFFER_WRITING_OVERFLOW_RULE_SOURCE_INDEX;
  public static String BUFFER_WRITING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
  public static String BUFFER_WRITING_OVERFLOW_RULE_INDEX_VALUE;

  public static String ARRAY_INDEX_OUT_OF_BOUNDS_RULE_SOURCE_TAINTED_INDEX;

  /**
   * A group label, followed by three option texts for storing by third-party functions: any,
   * hosting parameters and name pattern.
   */
  public static String RESOURCE_LEAKS_GROUP_LABEL;

  public static String RESOURCE_LEAKS_THIRD_PARTY_FUNCS_STORE_ANY;
  public static String RESOURCE_LEAKS_THIRD_PARTY_FUNCS_STORE_HOSTING_PARAMS;
  public static String RESOURCE_LEAKS_THIRD_PARTY_FUNCS_STORE_NAME_PATTERN;

  //Freed memory usage
  public static String FREED_MEMORY_USAGE_RULE_MESSAGE;
  /**
   * Apart from the usual triple, two comparison texts follow: comparing with zero and comparing
   * with a pointer.
   */
  public static String FREED_MEMORY_USAGE_RULE_SOURCE;
  public static String FREED_MEMORY_USAGE_RULE_USAGE;
  public static String FREED_MEMORY_USAGE_RULE_VALUE;
  public static String FREED_MEMORY_USAGE_COMPARING_WITH_ZERO;
  public static String FREED_MEMORY_USAGE_COMPARING_WITH_POINTER;

  //Bad free function (external fields)
  public static String BAD_FREE_FUNCTION_RULE_CAUSE;
  public static String BAD_FREE_FUNCTION_RULE_POINT;
  /**
   * Two option labels, one for a text box and one for case sensitivity, sit next to the cause and
   * point texts.
   */
  public static String BAD_FREE_FUNCTION_CHECKED_TEXTBOX_LABEL;
  public static String BAD_FREE_FUNCTION_CASE_SENSITIVE_CHECKBOX_LABEL;

  //Invalid memory deallocation rule (external fields)
  public static String INVALID_MEMORY_DEALLOCATION_RULE_MESSAGE_1;
  public static String INVALID_MEMORY_DEALLOCATION_RULE_MESSAGE_2;
  /**
   * LEGACY sits beside the two numbered messages as a third independent field that must be chosen
   * by name.
   */
  public static String INVALID_MEMORY_DEALLOCATION_RULE_MESSAGE_LEGACY;
  public static String INVALID_MEMORY_DEALLOCATION_RULE_USAGE;

  //Invalid usage of non-zero-terminated string rule (external fields)
  public static String INVALID_USAGE_OF_NZTS_RULE_MESSAGE;
  public static String INVALID_USAGE_OF_NZTS_RULE_MESSAGE_UNINITIALIZED;
  public static String INVALID_USAGE_OF_NZTS_RULE_USAGE;
  /**
   * A COMMENT text is kept separate from MESSAGE and USAGE. The UNINITIALIZED variant is a second
   * message, not a suffix on the first.
   */
  public static String INVALID_USAGE_OF_NZTS_RULE_COMMENT;

  //Tainted data rule (external fields)
  public static String TaintedDataRuleParameters_TaintedInputSystem;

  /**
   * From here on, names mix camel case with upper case. References must use each name exactly as
   * spelled, since Java matches field names case-sensitively.
   */
  public static String ModifiedContainerIteratorUsage_POINT;
  public static String ModifiedContainerIteratorUsage_CAUSE;
  public static String ModifiedContainerIteratorUsage_RULE;
  public static String ModifiedContainerIteratorUsage_TRACKED_ENUMERATORS;
  public static String ModifiedContainerIteratorUsage_TRACKED_CONTAINER;
  public static String ModifiedContainerIteratorUsage_MESSAGE_0;
  public static String ModifiedContainerIteratorUsage_MESSAGE_1;
  public static String ModifiedContainerIteratorUsage_MESSAGE_2;
  public static String ModifiedContainerIteratorUsage_MESSAGE_3;

  public static String IteratorOutOfBoundsRule_CAUSE;
  public static String IteratorOutOfBoundsRule_POINT;
  public static String ReadOnlyStreamRule_MESSAGE;
  public static String ReadOnlyStreamRule_POINT;
  public static String ReadWriteAccessStream_MESSAGE;
  public static String ReadWriteAccessStream_CAUSE;
  public static String ReadWriteAccessStream_POINT;

  /**
   * PathStart_POINT carries no rule prefix, so unlike the fields around it, it is not tied to any
   * one group by name.
   */
  public static String PathStart_POINT;
  public static String IteratorOutOfBoundsRule_TRACKING_VARIABLES;
  public static String IteratorOutOfBoundsRule_ERROR_MESSAGE_0;
  public static String IteratorOutOfBoundsRule_ERROR_MESSAGE_1;

  /**
   * Cause, point, comment, tracking variables and a single numbered message make up this group.
   * Numbering starts at 0, as it does in the IteratorOutOfBounds group.
   */
  public static String InvalidIteratorComparisionRule_CAUSE;
  public static String InvalidIteratorComparisionRule_POINT;
  public static String InvalidIteratorComparisionRule_COMMENT;
  public static String InvalidIteratorComparisionRule_TRACKING_VARIABLES;
  public static String InvalidIteratorComparisionRule_ERROR_MESSAGE_0;

  /**
   * The first message has no number and the next three run from 2 to 4, so there is no field
   * ending in 1.
   */
  public static String TAINTED_BUFFER_INPUT_ERROR_MESSAGE;
  public static String TAINTED_BUFFER_INPUT_ERROR_MESSAGE2;
  public static String TAINTED_BUFFER_INPUT_ERROR_MESSAGE3;
  public static String TAINTED_BUFFER_INPUT_ERROR_MESSAGE4;
  public static String TAINTED_BUFFER_INPUT_CAUSE;
  public static String TAINTED_BUFFER_INPUT_POINT;
  public static String TAINTED_CONSOLE_ERROR_MESSAGE;
  public static String TAINTED_LOOP_MESSAGE;
  public static String TAINTED_LOOP_POINT;

  public static String NON_ZERO_TERMINATED_STRING_MSG_1;
  public static String DO_NOT_CALL_ERROR_MESSAGE_1;
  public static String DO_NOT_CALL_ERROR_MESSAGE_2;
  public static String DO_NOT_CALL_CAUSE_POINT;

  /**
   * Message numbers run from 0 to 2, and two further texts cover bytes added and bytes removed.
   */
  public static String STACK_LIMIT_CAUSE;
  public static String STACK_LIMIT_POINT;
  public static String STACK_LIMIT_MESSAGE_0;
  public static String STACK_LIMIT_MESSAGE_1;
  public static String STACK_LIMIT_MESSAGE_2;
  public static String STACK_LIMIT_BYTES_ADDED;
  public static String STACK_LIMIT_BYTES_REMOVED;

  /**
   * Placed among the missing-lock fields, but named for the tainted-data rule.
   */
  public static String TaintedDataRule_VALIDATING_FUNCTIONS_TABLE_TITLE;
  public static String MISSING_LOCK_ERROR_MESSAGE_1;
  public static String MISSING_LOCK_ERROR_MESSAGE_2;
  public static String MISSING_LOCK_ERROR_MESSAGE_3;

  //old messages for missing lock
  public static String MISSING_LOCK_ERROR_MESSAGE_1_OLD;
  /**
   * The OLD messages are kept alongside the current ones at 263–265, so both sets remain readable
   * at once.
   */
  public static String MISSING_LOCK_ERROR_MESSAGE_2_OLD;
  public static String MISSING_LOCK_CAUSE_POINT;

  public static String NANINF_POINT;
  /**
   * Division, infinity and NaN messages each come in a numbered pair, and all six share one POINT
   * text.
   */
  public static String NANINF_DIVISION_MESSAGE_1;
  public static String NANINF_DIVISION_MESSAGE_2;
  public static String NANINF_FUNCTION_INF_MESSAGE_1;
  public static String NANINF_FUNCTION_INF_MESSAGE_2;
  public static String NANINF_FUNCTION_NAN_MESSAGE_1;
  public static String NANINF_FUNCTION_NAN_MESSAGE_2;

  public static String BAD_PARAM_POINT;
  public static String BAD_PARAM_MESSAGE_1;
  public static String BAD_PARAM_MESSAGE_2;
  public static String BAD_PARAM_MESSAGE_3;

  /**
   * Each _GCC field mirrors a plain field above it one for one. The CTYPE group below repeats this
   * layout, and nothing here picks between the two sets.
   */
  public static String BAD_PARAM_MESSAGE_1_GCC;
  public static String BAD_PARAM_MESSAGE_2_GCC;
  public static String BAD_PARAM_MESSAGE_3_GCC;

  public static String CTYPE_MESSAGE_1;
  public static String CTYPE_MESSAGE_2;
  public static String CTYPE_MESSAGE_3;

  public static String CTYPE_MESSAGE_1_GCC;
  public static String CTYPE_MESSAGE_2_GCC;
  public static String CTYPE_MESSAGE_3_GCC;

  public static String EOF_COMP_CAUSE;
  public static String EOF_COMP_POINT;
  public static String EOF_COMP_MESSAGE;

  /**
   * Four message forms share the single POINT text that closes the group.
   */
  public static String MCCSTR_MESSAGE_ONE_ARG;
  public static String MCCSTR_MESSAGE_TWO_ARG;
  public static String MCCSTR_MESSAGE_STRING_LITERAL;
  public static String MCCSTR_MESSAGE_ARRAY_VARIABLE;
  public static String MCCSTR_POINT;

  /**
   * Numbering starts at 0 and runs to 4. Index, source and tainted-source texts follow, as in the
   * buffer overflow groups.
   */
  public static String SIZESTR_MESSAGE_0;
  public static String SIZESTR_MESSAGE_1;
  public static String SIZESTR_MESSAGE_2;
  public static String SIZESTR_MESSAGE_3;
  public static String SIZESTR_MESSAGE_4;
  public static String SIZESTR_RULE_INDEX_VALUE;
  public static String SIZESTR_RULE_SOURCE_INDEX;
  public static String SIZESTR_RULE_SOURCE_TAINTED_INDEX;
  public static String SIZESTR_POINT;

  /**
   * Three numbered messages, from 0 to 2, with no cause or point text in this group.
   */
  public static String ERRNO_MESSAGE_0;
  public static String ERRNO_MESSAGE_1;
  public static String ERRNO_MESSAGE_2;

  public static String INVENV_CAUSE;
  public static String INVENV_POINT;
  public static String INVENV_MESSAGE_0;

  /**
   * Three numbered violation messages, from 1 to 3, with no cause or point text.
   */
  public static String SECURITY_RAND_MESSAGE_VIOLATION_1;
  public static String SECURITY_RAND_MESSAGE_VIOLATION_2;
  public static String SECURITY_RAND_MESSAGE_VIOLATION_3;

  /**
   * Two comment texts, OPEN and LSTAT, sit beside a main message and a third-party message.
   */
  public static String TRS_SYMLINK_MESSAGE;
  public static String TRS_SYMLINK_THIRD_PARTY_MESSAGE;
  public static String TRS_SYMLINK_COMMENT_OPEN;
  public static String TRS_SYMLINK_COMMENT_LSTAT;
  public static String TRS_SYMLINK_CAUSE_MESSAGE;
  public static String TRS_SYMLINK_POINT_MESSAGE;

  public static String PUTENV_WITH_LOCAL_VAR_MESSAGE;
  public static String PUTENV_WITH_LOCAL_VAR_POINT;

  /**
   * Receive and send forms stand next to the general point and message texts.
   */
  public static String BYTE_ORDER_POINT_MESSAGE;
  public static String BYTE_ORDER_POINT_MESSAGE_RECV;
  public static String BYTE_ORDER_CAUSE_MESSAGE_RECV;
  public static String BYTE_ORDER_MESSAGE;
  public static String BYTE_ORDER_MESSAGE_SEND;

  /**
   * Besides the usual texts, a two-path message and separate parent and child path labels are
   * provided.
   */
  public static String TRS_FORKFILE_CAUSE_MESSAGE;
  public static String TRS_FORKFILE_POINT_MESSAGE;
  public static String TRS_FORKFILE_MESSAGE;
  public static String TRS_FORKFILE_MESSAGE_TWO_PATHS;
  public static String TRS_FORKFILE_PARENT_PATH;
  public static String TRS_FORKFILE_CHILD_PATH;

  public static String TRS_ARG_MESSAGE;
  public static String TRS_ARG_POINT;

  public static String TRS_DESTROY_LOCK_MESSAGE;
  public static String TRS_DESTROY_LOCK_POINT;

  public static String TRS_BITLOCK_MESSAGE_1;
  public static String TRS_BITLOCK_MESSAGE_2;
  public static String TRS_BITLOCK_POINT;

  public static String TRS_FRC_MESSAGE;
  public static String TRS_FRC_CAUSE;
  public static String TRS_FRC_POINT;

  public static String VLASIZE_MESSAGE_LTZ;
  public static String VLASIZE_MESSAGE_NOUPPER;
  public static String VLASIZE_MESSAGE_BOTH;
  public static String VLASIZE_POINT;

  /**
   * JOINED and DETACHED are state labels, declared after the usual message, cause and point texts.
   */
  public static String DO_NOT_JOIN_OR_DETACH_MESSAGE;
  public static String DO_NOT_JOIN_OR_DETACH_CAUSE;
  public static String DO_NOT_JOIN_OR_DETACH_POINT;
  public static String DO_NOT_JOIN_OR_DETACH_JOINED;
  public static String DO_NOT_JOIN_OR_DETACH_DETACHED;

  public static String STREAMINOUT_MESSAGE;
  public static String STREAMINOUT_WRITE;
  public static String STREAMINOUT_READ;

  public static String FSETPOS_MESSAGE;
  public static String FSETPOS_MESSAGE_2;
  public static String FSETPOS_POINT;
  public static String FSETPOS_FGETPOS_LOCATION;

  /**
   * The signal message and its cause text are kept as separate fields next to the general message.
   */
  public static String NORETURN_MESSAGE;
  public static String NORETURN_MESSAGE_SIGNAL;
  public static String CAUSE_MESSAGE_SIGNAL;

  public static String THREAD_CREATES_THREAD_MESSAGE;
  public static String THREAD_CREATES_THREAD_POINT_MESSAGE;

  public static String THREAD_CREATES_TSS_MESSAGE;
  public static String THREAD_CREATES_TSS_POINT_MESSAGE;

  public static String THREAD_CREATES_SYNCHRONIZATION_OBJECTS_MESSAGE;
  public static String THREAD_CREATES_SYNCHRONIZATION_OBJECTS_POINT;

  public static String THREAD_DESTROYES_SYNCHRONIZATION_OBJECTS_MESSAGE;
  public static String THREAD_DESTROYES_SYNCHRONIZATION_OBJECTS_POINT;

  public static String PATH_NAME_SIGNALREGISTRATION;
  public static String NORETURN_PATH_NAME_SIGNALDEFINITION;

  /**
   * The indexes 0 to 2 recur across MESSAGE, PATH_NAME_POINT and POINT. Nothing in this class ties
   * equal indexes together, so adding a fourth case means declaring one field in each set.
   */
  public static String SIGHAN_MESSAGE_0;
  public static String SIGHAN_MESSAGE_1;
  public static String SIGHAN_MESSAGE_2;

  public static String SIGHAN_PATH_NAME_POINT_0;
  public static String SIGHAN_PATH_NAME_POINT_1;
  public static String SIGHAN_PATH_NAME_POINT_2;

  public static String SIGHAN_POINT_0;
  public static String SIGHAN_POINT_1;
  public static String SIGHAN_POINT_2;

  public static String PATH_NAME_HANDLER_DEFINITION;
  public static String PATH_NAME_HANDLER_REGISTRATION;

  /**
   * Exception, terminator and return-to-caller messages share one cause text,
   * CAUSE_MESSAGE_HANDLER.
   */
  public static String HANDLER_MESSAGE_EXCEPTION_1;
  public static String HANDLER_MESSAGE_EXCEPTION_2;
  public static String HANDLER_MESSAGE_TERMINATOR;
  public static String HANDLER_MESSAGE_RETURN_TO_CALLER_1;
  public static String HANDLER_MESSAGE_RETURN_TO_CALLER_2;
  public static String CAUSE_MESSAGE_HANDLER;

  /**
   * Five handler names: exit, terminate, unexpected, new and signal.
   */
  public static String EXIT_HANDLER_NAME;
  public static String TERMINATE_HANDLER_NAME;
  public static String UNEXPECTED_HANDLER_NAME;
  public static String NEW_HANDLER_NAME;
  public static String SIGNAL_HANDLER_NAME;

  public static String RESET_STRINGS_FGETPOS_MESSAGE;
  public static String RESET_STRINGS_FGETPOS_CAUSE;
  public static String RESET_STRINGS_FGETPOS_POINT;

  public static String SMART_POINTER_VALUE_MESSAGE;
  public static String SMART_POINTER_VALUE_POINT;
  public static String SMART_POINTER_VALUE_CAUSE;

  public static String SUBSEQ_FRWD_MESSAGE_1;
  public static String SUBSEQ_FRWD_MESSAGE_2;
  public static String SUBSEQ_FRWD_CAUSE;
  public static String SUBSEQ_MOVE_MESSAGE_1;
  public static String SUBSEQ_MOVE_MESSAGE_2;
  public static String SUBSEQ_MOVE_CAUSE;
  public static String SUBSEQ_USE_POINT;

  /**
   * Each of the two pointer groups here has a plain message and an AGGRESSIVE message.
   */
  public static String PTRCMP_POINT;
  public static String PTRCMP_MESSAGE;
  public static String PTRCMP_MESSAGE_AGGRESSIVE;

  public static String PTRSUB_POINT;
  public static String PTRSUB_MESSAGE;
  public static String PTRSUB_MESSAGE_AGGRESSIVE;

  public static String POLARR_POINT;
  public static String POLARR_CAUSE;
  public static String POLARR_MESSAGE_1;
  public static String POLARR_MESSAGE_2;

  /**
   * NOEXCEPT_MESSAGE has no point or cause fields of its own.
   */
  public static String EMPCON_MESSAGE;
  public static String EMPCON_POINT;
  public static String EMPCON_CAUSE;
  public static String NOEXCEPT_MESSAGE;

  /**
   * A run of short groups, each with a MESSAGE and a POINT and sometimes a CAUSE, declared one
   * after another without headings.
   */
  public static String RES_BADDEALLOC_MESSAGE;
  public static String RES_BADDEALLOC_CAUSE;
  public static String RES_BADDEALLOC_POINT;
  public static String RES_CSP_MESSAGE;
  public static String RES_CSP_POINT;
  public static String OVERLAP_MESSAGE;
  public static String OVERLAP_POINT;
  public static String ARRPTR_MESSAGE;
  public static String ARRPTR_POINT;
  public static String XXEXRC_MESSAGE;
  public static String XXEXRC_CAUSE;
  public static String XXEXRC_POINT;
  public static String INSUFMEM_MESSAGE;
  public static String INSUFMEM_POINT;

  /**
   * Three violation texts, generic, value and returned, share one point text and one point
   * comment.
   */
  public static String NEGATIVE_PARAM_POINT;
  public static String NEGATIVE_PARAM_VIOL_GENERIC;
  public static String NEGATIVE_PARAM_VIOL_VALUE;
  public static String NEGATIVE_PARAM_VIOL_RETURNED;
  public static String NEGPARAM_POINT_COMMENT;

  public static String NORETDECL_MESSAGE;

  /**
   * This group and the VDTOR group below share the same seven suffixes in the same order.
   */
  public static String VCTOR_PointMessage;
  public static String VCTOR_CauseMessage;
  public static String VCTOR_TrackedVariableMessage;
  public static String VCTOR_ViolationMsgPattern;
  public static String VCTOR_ViolationMsgPatternPure;
  public static String VCTOR_ViolationMsgDynamicCast;
  public static String VCTOR_ViolationMsgTypeid;

  public static String VDTOR_PointMessage;
  public static String VDTOR_CauseMessage;
  public static String VDTOR_TrackedVariableMessage;
  public static String VDTOR_ViolationMsgPattern;
  public static String VDTOR_ViolationMsgPatternPure;
  public static String VDTOR_ViolationMsgDynamicCast;
  public static String VDTOR_ViolationMsgTypeid;

  public static String PATHBUF_PointMessage;
  public static String PATHBUF_ViolationMessage;

  /**
   * A single header text with no rule prefix.
   */
  public static String Function_Header;

  public static String MEMOPT_PointMessage;
  public static String MEMOPT_ViolationMessage;

  /**
   * The same triple of message, cause and point texts used by many groups above.
   */
  public static String UNGETC_ZERO_POSITION_MESSAGE;
  public static String UNGETC_ZERO_POSITION_CAUSE;
  public static String UNGETC_ZERO_POSITION_POINT;

  //Mutex locking
  public static String MTX_TIMED_LOCK_MESSAGE; // Mutex locking (timed)
  /**
   * Point and comment texts for timed locking; the message above already carries its own inline
   * note.
   */
  public static String MTX_TIMED_LOCK_POINT;
  public static String MTX_TIMED_LOCK_COMMENT;

  // Thread data race
  public static String THREAD_DATA_RACE_MESSAGE_0;
  /**
   * Messages run from 0 to 3, and there are two point texts, 0 and 1.
   */
  public static String THREAD_DATA_RACE_MESSAGE_1;
  public static String THREAD_DATA_RACE_MESSAGE_2;
  public static String THREAD_DATA_RACE_MESSAGE_3;
  public static String THREAD_DATA_RACE_CAUSE;
  public static String THREAD_DATA_RACE_POINT_0;
  public static String THREAD_DATA_RACE_POINT_1;

  // Non-active union field usage
  public static String NON_ACTIVE_UNION_FIELD_IS_USED_CASUE_MESSAGE_1;
  /**
   * Point and numbered messages follow a cause text, with a separate violation-comment field at
   * the end.
   */
  public static String NON_ACTIVE_UNION_FIELD_IS_USED_POINT_MESSAGE;
  public static String NON_ACTIVE_UNION_FIELD_IS_USED_MESSAGE_01;
  public static String NON_ACTIVE_UNION_FIELD_IS_USED_MESSAGE_02;
  public static String NON_ACTIVE_UNION_FIELD_IS_VIOL_COMMENTS_1;

  public static String LIFETIME_MESSAGE;
  public static String LIFETIME_POINT_MESSAGE;
  /**
   * The last field before the static block. Static initializers run in textual order, so a field
   * with an initializer declared after that block would overwrite any value the call gave it,
   * while a field without an initializer is unaffected by where it sits.
   */
  public static String LIFETIME_COMMENT;

  static {
    // initialize resource bundle
    ExternalNLS.initExternalMessages(Messages.class);
  }

  /**
   * If the static block's call throws, class initialization fails with
   * ExceptionInInitializerError. Every later access to Messages then throws NoClassDefFoundError,
   * so a failure there disables every rule text at once.
   */
  private Messages(){}

}
