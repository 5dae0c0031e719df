package com.ellelia.flowanalysis.common.language.models;

/**
 * A class that contains the constants for handling Model Dataflow xml documents.
 */
public class UModelXml {

	/**
	 * Root element
	 */
	public static final String ELEMENT_MODEL = "Model";

	/* Model elements */

	public static final String ELEMENT_GROUP = "Group";

	/**
	 * Every value in this class is matched as an exact, case-sensitive XML name, so changing a
	 * string means model documents already written with the old name are no longer recognised.
	 */
	public static final String ELEMENT_DESC = "Desc";

	public static final String ELEMENT_CLASS = "Class";

	public static final String ELEMENT_NAMESPACE = "Namespace";

	public static final String ELEMENT_METHOD = "Method";

	public static final String ELEMENT_METHODS = "Methods";

	public static final String ELEMENT_FIELD = "Field";

	public static final String ELEMENT_FIELDS = "Fields";

	public static final String ELEMENT_RETURNED = "ReturnedValue";

	public static final String ELEMENT_THIS = "This";

	public static final String ELEMENT_THROWS = "Throws";

	/**
	 * This element name differs from ATTRIBUTE_TYPE only by its capital letter. The two are kept
	 * apart only because XML names are case-sensitive.
	 */
	public static final String ELEMENT_THROWTYPE = "Type";

	public static final String ELEMENT_ATTRIBUTES = "Attributes";

	public static final String ELEMENT_PARAMETERS = "Parameters";

	public static final String ELEMENT_PARAMETER = "Parameter";

	public static final String ELEMENT_INHERIT = "Inherit";

	/**
	 * Unlike the structural elements above, which start with a capital, this and the following
	 * element names are lower-case. Keep that casing when matching them.
	 */
	public static final String ELEMENT_NULL = "null";

	public static final String ELEMENT_NONNULL = "non-null";

	public static final String ELEMENT_CONST = "const";

	public static final String ELEMENT_RESOURCE = "resource";

	public static final String ELEMENT_CORRECT_VALUE = "correctValue";

	/**
	 * does not have any defined attributes
	 */
	public static final String ELEMENT_NO_STORE = "no-store";

	/**
	 * Element Can have attributes {@link UModelXml#ATTRIBUTE_HEAP},
	 * {@link UModelXml#ATTRIBUTE_INSTANCE}
	 */
	public static final String ELEMENT_STORED = "stored";

	public static final String ELEMENT_INITIALIZER = "initializer";

	/**
	 * STREAM_BUFFER has the same string. Which one a name means depends on where it appears in the
	 * document, not on the string itself.
	 */
	public static final String ELEMENT_BUFFER = "buffer";

	/** safe number of bytes */
	public static final String ELEMENT_SIZE = "size";

	/** Zero is not allowed */
	public static final String ELEMENT_ZERO_NOT_POSSIBLE = "zeroNotPossible";

	public static final String ELEMENT_OFFSET = "offset";

	/**
	 * The name must stay exactly as documents spell it, including its length and case.
	 */
	public static final String ELEMENT_CAN_BE_EXCLUDED_WHEN_ZERO_TERMINATED = "canBeExcludedWhenZeroTerminated"; //$NON-NLS-1$

	public final static String ELEMENT_TAINTED = "tainted";

	public final static String ELEMENT_TAINTED_PARAMETER = "TaintedParameter";

	/**
	 * DANGEROUS has the same string. Both constants match the same XML name.
	 */
	public final static String ELEMENT_DANGEROUS = "dangerous";

	/**
	 * Used when there is unintended possible EACM owned method call
	 */
	public final static String ELEMENT_UNWANTED = "unwantedEACM";

	/** used to indicate if a owned EACM method call has been checked for dataflow conditions */
	public final static String ELEMENT_VALIDATED = "validated";

	/**
	 * Holds the per-method feature elements that follow, such as the tainted and verification
	 * markers.
	 */
	public final static String ELEMENT_FEATURES = "Features";

	/** Indicate that a summarized method has messages */
	public final static String ELEMENT_MESSAGES = "Messages";

	/**
	 * Used to indicate that a string does not contain a null character.
	 */
	public final static String ELEMENT_NOT_NULL_CHAR = "not-contain-null-character";

	/**
	 * Used to indicate that a tainted object should not be used as a class loader name.
	 */
	public final static String ELEMENT_TAINTED_CLASS_LOADER = "taintedClassLoader";

	/**
	 * Used to indicate that a tainted object should not be used to load a reflection object.
	 */
	public final static String ELEMENT_TAINTED_REFLECTION_OJECT_LOADER = "taintedRefObjLoader";

	/**
	 * Used to indicate that a tainted object, is being supplied as input to a getMethod() or
	 * getDeclaredMethod() call
	 * <p>
	 * Used in conjunction with {@link #ELEMENT_PARAMETER}
	 */
	public final static String ELEMENT_TAINTED_METHOD_INVOKE = "taintedMethodInvoke";

	/**
	 * Used to indicate that a primitive is a verification object.
	 */
	public final static String ELEMENT_VERIFICATION_OBJECT = "verificationObject";

	/**
	 * Used to indicate a method is used for validation
	 */
	public final static String ELEMENT_VERIFICATION_METHOD = "verificationMethod";

	/**
	 * Used to indicate a primitives synchronization object.
	 */
	public final static String ELEMENT_SHARED_OBJECT = "sharedObject";

	/**
	 * Used to indicate a primitive is a new thread id
	 */
	public final static String ELEMENT_NEW_THREAD_ID = "new_thread_id";

	/**
	 * Used to indicate a {@link #ELEMENT_METHOD} is using the primitive from a previous
	 * {@link #ELEMENT_NEW_THREAD_ID} call
	 */
	public final static String ELEMENT_THREAD_ID = "thread_id";

	/** checked for NaN */
	public final static String ELEMENT_NAN_CHECKING_OBJECT = "checkedNaN";

	/** checked for Infinity */
	public final static String ELEMENT_INFINITY_CHECKING_OBJECT = "checkedInfinity";

	/* Attribute Elements */
	public static final String ATTRIBUTE_GROUPID = "groupId";

	/**
	 * The value is read from the same element that carries ATTRIBUTE_GROUPID.
	 */
	public static final String ATTRIBUTE_DEFAULT_ACTIVE = "defaultActive";

	public static final String ATTRIBUTE_NAME = "name";

	/**
	 * This attribute name differs from ELEMENT_THROWTYPE only in case.
	 */
	public static final String ATTRIBUTE_TYPE = "type";

	public static final String ATTRIBUTE_LABEL = "label";

	/**
	 * This attribute can appear on ELEMENT_STORED, as that element's comment notes.
	 */
	public static final String ATTRIBUTE_INSTANCE = "instance";

	public static final String ATTRIBUTE_INSUBCLASSES = "inSubclasses";

	public static final String ATTRIBUTE_CONSTRUCTOR = "constructor";

	public static final String ATTRIBUTE_COUNT = "count";

	/**
	 * The string is the same as a Java keyword's spelling, but here it is only an XML attribute
	 * name.
	 */
	public static final String ATTRIBUTE_OVERRIDE = "override";

	/** used in conjunction with {@link UModelXml#ELEMENT_THROWS} */
	public static final String ATTRIBUTE_THROWS_ALWAYS = "always";

	public static final String ATTRIBUTE_SEMANTICS = "semantics";

	public static final String ATTRIBUTE_OBJECT = "object";

	public static final String ATTRIBUTE_ISCLOSED = "isClosed";

	public static final String ATTRIBUTE_ISOPENED = "isOpened";

	/**
	 * Used to indicate a method is safe for use when in closed state. Mutually exclusive from
	 * {@link #ATTRIBUTE_CLOSE} {@link #ATTRIBUTE_OPEN}
	 */
	public static final String ATTRIBUTE_SAFE_METHOD = "safeMethod";

	/**
	 * This is mutually exclusive with ATTRIBUTE_SAFE_METHOD and ATTRIBUTE_OPEN, so a method should
	 * carry at most one of the three.
	 */
	public static final String ATTRIBUTE_CLOSE = "close";

	/**
	 * Used to indicate that method can be safely use in open state
	 * <p>
	 * Mutually exclusive from {@link #ATTRIBUTE_SAFE_METHOD} and {@link #ATTRIBUTE_CLOSE}
	 */
	public static final String ATTRIBUTE_OPEN = "open";

	/**
	 * This differs from ATTRIBUTE_SAFE_METHOD by only a few letters. The two are separate names
	 * and must not be swapped.
	 */
	public static final String ATTRIBUTE_SAFELY_METHOD = "safelyMethod";

	public static final String ATTRIBUTE_RECURSIVE_LOCK = "recursive";

	public static final String ATTRIBUTE_OPEN_ERROR_INDICATOR = "openErrorIndicator";

	public static final String ATTRIBUTE_CLOSE_ERROR_INDICATOR = "closeErrorIndicator";

	public static final String ATTRIBUTE_RETURN_REF_TO_RESOURCE = "returnRefToResource";

	public static final String ATTRIBUTE_CONSTRAINT = "constraint";

	/**
	 * This attribute can appear on ELEMENT_STORED.
	 */
	public static final String ATTRIBUTE_HEAP = "heap";

	/**
	 * Used when a resource was not closed successfully prior to an API call.
	 */
	public final static String ATTRIBUTE_FORBIDDEN = "forbidden";

	/**
	 * Used to indicate that a collection we are using is being iterated
	 */
	public static final String ATTRIBUTE_ITERATED_COLLECTION = "iteratedCollection";

	/**
	 * Used to indicate that a stored pointer points to a collection
	 */
	public static final String ATTRIBUTE_POINTER_COLLECTION = "pointereCollection";

	/**
	 * used to check methods get(int index)
	 */
	public static final String ATTRIBUTE_REFERENCES_COLLECTION = "refrencesToElementOfCollection";

	/**
	 * used to check methods {@code get(int index)} and respective return value
	 */
	public static final String ATTRIBUTE_PROPAGATE_PARAM_TO_RETURN = "propagateParamToReturn";

	/** used to check methods {@code synchronizedCollection ()} and {@code synchronizedMap} */
	public static final String ATTRIBUTE_WRAPPED_COLLECTION = "wrappedCollection";

	/**
	 * ::function {@code <collection>::push()}
	 * <p>
	 * labels: {@code model::model_collection}
	 */
	public static final String ATTRIBUTE_MODIFIED_COLLECTION = "modifiedCollection";

	/**
	 * ::function {@code <collection>::clear()}
	 * <p>
	 * NOT strictly a collection method only applied to function with
	 * {@link UModelXml#ATTRIBUTE_ITERATED_COLLECTION}
	 * <p>
	 * labels: {@code model::model_collection}
	 */
	public static final String ATTRIBUTE_MODIFIED_ITERATOR = "modifiedIterator";

	/**
	 * ::constructor {@code <collection>::<collection>()}
	 * <p>
	 * labels: {@code model::model_collection}
	 * <p>
	 * values: {@code map.list}
	 */
	public static final String ATTRIBUTE_KIND = "kind";

	/**
	 * The hyphen is part of the name, so this cannot be matched as a Java-style identifier.
	 */
	public static final String ATTRIBUTE_FORCEANALYSIS = "force-analysis";

	/** message indentification */
	public static final String ATTRIBUTE_MESSAGE = "message";

	/** legacy (non cryto) logger message */
	public static final String ATTRIBUTE_LEGACY_MESSAGE = "legacyMessage";

	/** default bundle name */
	public static final String ATTRIBUTE_BUNDLE = "bundle";

	/**
	 * The value is spelled "clazz" rather than "class", which keeps it distinct from the
	 * ELEMENT_CLASS element name "Class".
	 */
	public static final String ATTRIBUTE_CLAZZ = "clazz";

	public static final String ATTRIBUTE_ELEMENT_TYPE = "elementType";

	public static final String ATTRIBUTE_VISIBILITY = "visibility";

	public static final String ATTRIBUTE_STATIC = "static";

	/**
	 * Store information on String builder creation.
	 * <p>
	 * labels: {@code model::model_string}
	 */
	public static final String ATTRIBUTE_SB_CREATION = "SBCreation";

	/**
	 * Changes dataflow information on String builder.
	 * <p>
	 * labels: {@code model::model_string}
	 */
	public static final String ATTRIBUTE_SB_CHANGE_STATE = "SBChangeState";

	/**
	 * Stores dataflow information to returned string from string builder tostring function.
	 * <p>
	 * labels: {@code model::model_string}
	 */
	public static final String ATTRIBUTE_SB_TO_STRING = "SBToString";

	/**
	 * Stores dataflow information to string pointer on which access is executed.
	 * <p>
	 * labels: {@code model::model_string}
	 */
	public static final String ATTRIBUTE_STR_STRING_ACCESS = "strPointerAccess";

	/**
	 * Stores dataflow information to detect free for unallocated memory, double free.
	 * <p>
	 * labels: {@code model::model_free}
	 */
	public static final String ATTRIBUTE_FREE_MEMORY = "freeMemory";

	/**
	 * Stores dataflow information to allocated pointer obtained after allocation.
	 * <p>
	 * labels: {@code model::model_alloc_and_free}
	 */
	public static final String ATTRIBUTE_ALLOCATION = "allocation";

	/**
	 * Stores dataflow information to validate deallocation of memory.
	 * <p>
	 * labels: {@code model::model_alloc_and_free}
	 */
	public static final String ATTRIBUTE_DEALLOCATION = "deallocation";

	/**
	 * Stores dataflow information to functions (before starting accessing variable list).
	 * <p>
	 * labels: {@code model::model_va_args}
	 */
	public static final String ATTRIBUTE_VA_START = "vaStart";

	/**
	 * Stores dataflow information to functions (after accessing all variables from list).
	 * <p>
	 * labels: {@code model::model_va_args}
	 */
	public static final String ATTRIBUTE_VA_END = "vaEnd";

	/**
	 * Stores dataflow information to functions (during accessing variables from list).
	 * <p>
	 * labels: {@code model::model_va_args}
	 */
	public static final String ATTRIBUTE_VA_ARG = "vaArg";

	/**
	 * Stores dataflow information to functions.
	 * <p>
	 * labels: {@code model::model_va_args}
	 */
	public static final String ATTRIBUTE_VA_COPY = "vaCopy";

	/**
	 * Stores dataflow information to detect usage of va list outside of method.
	 * <p>
	 * labels: {@code model::model_va_args}
	 */
	public static final String ATTRIBUTE_VA_USE = "vaUse";

	/**
	 * Stores dataflow information to detect usage of function result without checking, pointer
	 * dereferences without NULL check, memory allocations
	 * <p>
	 * labels: {@code model::model_check_ret}
	 */
	public static final String ATTRIBUTE_CHECK_RETURN = "checkRet";

	/**
	 * List of possible flags changes.
	 * <p>
	 * labels: {@code model::model_flags}
	 */
	public static final String[] ATTRIBUTE_FLAGS_CHANGE = { "flagsChange", "precisionChange", "fillChange" };

	/**
	 * indicate function possible changes flags semantic UNDEFINED stream flags.
	 * <p>
	 * labels: {@code model::model_flags}
	 */
	public static final String ATTRIBUTE_POSSIBLE_FLAGS_CHANGE = "possibleFlagsChange";

	/**
	 * List of functions from which flags gets values.
	 * <p>
	 * labels: {@code model::model_flags}
	 */
	public static final String[] ATTRIBUTE_FLAGS_GET = { "flagsGet", "precisionGet", "fillGet" };

	/**
	 * List of functions to which flags information passed.
	 * <p>
	 * labels: {@code model::model_flags}
	 */
	public static final String[] ATTRIBUTE_FLAGS_SET = { "flagsSet", "precisionSet", "fillSet" };

	/**
	 * Stores dataflow information of stream propagation
	 * <p>
	 * labels: {@code model::model_stream_buffer}
	 */
	public static final String ATTRIBUTE_STREAM_PROPAGATION = "streamPropagation";

	/**
	 * Stores dataflow information of buffer that is destination in which stream read content
	 * <p>
	 * labels: {@code model::model_stream_buffer}
	 */
	public static final String ATTRIBUTE_SIZE = "size";

	/**
	 * Stores dataflow information of "an argument beeing a destination buffer, returns pointer to
	 * input buffer"
	 * <p>
	 * labels: {@code model::model_stream_buffer}
	 */
	public static final String ATTRIBUTE_BUFFER_COPY = "buffer_copy";

	/**
	 * Stores dataflow information of "this argument returned and is buffer input"
	 * <p>
	 * labels: {@code model::model_stream_buffer}
	 */
	public static final String ATTRIBUTE_THIS_BUFFER_RETURNED = "this_buffer_returned";

	/**
	 * Stores dataflow information of function which has its position specified as integer
	 * <p>
	 * labels: {@code model::model_stream_buffer}
	 */
	public static final String ATTRIBUTE_MODE_INT = "mode_int";

	/**
	 * Stores dataflow information of function which has its position specified as character
	 * <p>
	 * labels: {@code model::model_stream_buffer}
	 */
	public static final String ATTRIBUTE_MODE_CHAR = "mode_char";

	/**
	 * Stores dataflow information of stream.
	 * <p>
	 * labels: {@code model::model_stream}
	 */
	public static final String ATTRIBUTE_STREAM = "stream";

	/**
	 * Stores dataflow information of input stream.
	 * <p>
	 * labels: {@code model::model_stream}
	 */
	public static final String ATTRIBUTE_INPUT_STREAM = "input_stream";

	/**
	 * Stores dataflow information of output stream.
	 * <p>
	 * labels: {@code model::model_stream}
	 */
	public static final String ATTRIBUTE_OUTPUT_STREAM = "output_stream";

	/**
	 * Stores dataflow information of additional types of stream for purpose of transfering
	 * information of input to output stream when initialized with positioned stream in read/out
	 * mode.
	 * <p>
	 * labels: {@code model::model_stream}
	 */
	public static final String ATTRIBUTE_IN_OUT_POSITIONED_STREAM = "in_out_positioned_stream";

	/**
	 * Stores dataflow information of additional types of stream for purpose of transfering
	 * information of input to output stream
	 * <p>
	 * labels: {@code model::model_stream}
	 */
	public static final String ATTRIBUTE_OUT_IN_POSITIONED_STREAM = "out_in_positioned_stream";

	/**
	 * Stores dataflow information of additional types of stream for purpose of transfering
	 * information of input to output stream using 2 streams
	 * <p>
	 * labels: {@code model::model_stream}
	 */
	public static final String ATTRIBUTE_PROPAGATE_STREAM = "propagate_stream";

	/**
	 * Stores dataflow information of information that stream is closed
	 * <p>
	 * labels: {@code model::model_stream}
	 */
	public static final String ATTRIBUTE_STREAM_CLOSE = "stream_close";

	/**
	 * Stores dataflow information of information parser object on which method expat is called
	 * <p>
	 * labels: {@code model::model_xerces}
	 */
	public static final String ATTRIBUTE_THIS_PARSER = "this_parser";

	/**
	 * Stores dataflow information of new information parser created in piece of code
	 * <p>
	 * labels: {@code model::model_xerces}
	 */
	public static final String ATTRIBUTE_NEW_SAXPARSER = "new_saxparser";

	/**
	 * Stores dataflow information of information xml sax factory object on which methods are called
	 * <p>
	 * labels: {@code model::model_xerces}
	 */
	public static final String ATTRIBUTE_THIS_SAXFACTORY = "this_saxfactory";

	/**
	 * Stores dataflow information of xml reader object
	 * <p>
	 * labels: {@code model::model_xerces}
	 */
	public static final String ATTRIBUTE_THIS_XMLREADER = "this_xml_reader";

	/**
	 * Stores dataflow information of validation check on methods
	 * <p>
	 * labels: {@code model::model_xerces}
	 */
	public static final String ATTRIBUTE_VALIDATION = "validation";

	/**
	 * Stores dataflow information of pre sign check
	 * <p>
	 * labels: {@code model::model_sign}
	 */
	public static final String ATTRIBUTE_PRE_SIGNED = "preSigned";

	/**
	 * Stores dataflow information of post sign check
	 * <p>
	 * labels: {@code model::model_sign}
	 */
	public static final String ATTRIBUTE_POST_SIGNED = "postSigned";

	/**
	 * Stores dataflow information of pre seal check
	 * <p>
	 * labels: {@code model::model_sign}
	 */
	public static final String ATTRIBUTE_PRE_SEALED = "preSealed";

	/**
	 * Stores dataflow information of post seal check
	 * <p>
	 * labels: {@code model::model_sign}
	 */
	public static final String ATTRIBUTE_POST_SEALED = "postSealed";

	/**
	 * Stores dataflow information of this argument of doPriviledge
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_THIS_DO_PRIVILEGED = "this_doPrivlieged";

	/**
	 * Stores dataflow information of delete file or path
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_DELETE_TEMP_FILE_OR_PATH = "delete_temp_file_or_path";

	/**
	 * Stores dataflow information of this argument of path to file
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_PATH_TO_FILE_THIS = "path_to_file_this";

	/**
	 * Stores dataflow information of returned argument of path to file
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_PATH_TO_FILE_RETURNED = "path_to_file_returned";

	/**
	 * Stores dataflow information of returned temp file or path
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_RETURNED_TEMP_FILE_OR_PATH = "returned_temp_file_or_path";

	/**
	 * Stores dataflow information of returned file stream
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_FILE_STREAM = "file_stream";

	/**
	 * Stores dataflow information of "this argument returned and is used to get absolute path"
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_THIS_GET_ABSOLUTE_PATH = "get_absolute_path_this";

	/**
	 * Stores dataflow information of "returned is used when returned value is used to get absolute
	 * path"
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_RETURNED_VALUE_GET_ABSOLUTE_PATH = "get_absolute_path_returned_value";

	/**
	 * Stores dataflow information of other get_absolute_file
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_GET_ABSOLUTE_FILE = "get_absolute_file";

	/**
	 * Stores dataflow information of other get_canonical_file
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_GET_CANONICAL_FILE = "get_canonical_file";

	/**
	 * Stores dataflow information of "this argument returned and is used to get path"
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_THIS_GET_PATH = "get_path_this";

	/**
	 * Stores dataflow information of "returned is used when returned value is used to get path"
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_RETURNED_VALUE_GET_PATH = "get_path_returned_value";

	/**
	 * Stores dataflow information of name of the file
	 * <p>
	 * labels: {@code model::model_privilege}
	 */
	public static final String ATTRIBUTE_FILE_NAME = "file_name";

	/**
	 * Stores dataflow information of information for ctime and asctime functions
	 * <p>
	 * labels: {@code model::model_invalid_pointers}
	 */
	public static final String ATTRIBUTE_INVALID_RETURN_CTIME_ASCTIME = "inv_return_ctime_asctime";

	/**
	 * Stores dataflow information of information for gmtime and localtime functions
	 * <p>
	 * labels: {@code model::model_invalid_pointers}
	 */
	public static final String ATTRIBUTE_INVALID_RETURN_GMTIME_LOCALTIME = "inv_return_gmtime_localtime";

	/**
	 * Stores dataflow information of information for getenv function
	 * <p>
	 * labels: {@code model::model_invalid_pointers}
	 */
	public static final String ATTRIBUTE_INVALID_RETURN_GETENV = "inv_return_getenv";

	/**
	 * Stores dataflow information of information for strerror function
	 * <p>
	 * labels: {@code model::model_invalid_pointers}
	 */
	public static final String ATTRIBUTE_INVALID_RETURN_STRERROR = "inv_return_strerror";

	/**
	 * Stores dataflow information of information for localeconv function
	 * <p>
	 * labels: {@code model::model_invalid_pointers}
	 */
	public static final String ATTRIBUTE_INVALID_RETURN_LOCALECONV = "inv_return_localeconv";

	/**
	 * Stores dataflow information of information for setlocale function
	 * <p>
	 * labels: {@code model::model_invalid_pointers}
	 */
	public static final String ATTRIBUTE_INVALID_RETURN_SETLOCALE = "inv_return_setlocale";

	/**
	 * Stores dataflow information of "checkMethodName"
	 * <p>
	 * labels: {@code model::model_securerandom}
	 */
	public static final String ATTRIBUTE_CHECK_METHOD_NAME = "checkMethodName";

	/**
	 * Stores dataflow information of "seed_srand"
	 * <p>
	 * labels: {@code model::model_random}
	 */
	public static final String ATTRIBUTE_SEED_SRAND = "seed_srand";

	/**
	 * Stores dataflow information of "seed_srandom"
	 * <p>
	 * labels: {@code model::model_random}
	 */
	public static final String ATTRIBUTE_SEED_SRANDOM = "seed_srandom";

	/**
	 * Stores dataflow information of "rand"
	 * <p>
	 * labels: {@code model::model_random}
	 */
	public static final String ATTRIBUTE_RAND = "rand";

	/**
	 * Stores dataflow information of "random"
	 * <p>
	 * labels: {@code model::model_random}
	 */
	public static final String ATTRIBUTE_RANDOM = "random";

	/**
	 * Stores dataflow information of "lstat_name"
	 * <p>
	 * labels: {@code model::model_buffer_overflow}
	 */
	public static final String ATTRIBUTE_LSTAT_NAME = "lstat_name";

	/**
	 * Stores dataflow information of "open_desc_name"
	 * <p>
	 * labels: {@code model::model_buffer_overflow}
	 */
	public static final String ATTRIBUTE_OPEN_DESC_NAME = "open_desc_name";

	/**
	 * Stores dataflow information of "open_stream_name"
	 * <p>
	 * labels: {@code model::model_buffer_overflow}
	 */
	public static final String ATTRIBUTE_OPEN_STREAM_NAME = "open_stream_name";

	/**
	 * Stores dataflow information of "use_desc"
	 * <p>
	 * labels: {@code model::model_buffer_overflow}
	 */
	public static final String ATTRIBUTE_USE_DESC = "use_desc";

	/**
	 * Stores dataflow information of "use_stream"
	 * <p>
	 * labels: {@code model::model_buffer_overflow}
	 */
	public static final String ATTRIBUTE_USE_STREAM = "use_stream";

	/**
	 * Stores dataflow information of "fstat_desc"
	 * <p>
	 * labels: {@code model::model_buffer_overflow}
	 */
	public static final String ATTRIBUTE_FSTAT_DESC = "fstat_desc";

	/**
	 * Stores dataflow information of "fileno_stream_arg"
	 * <p>
	 * labels: {@code model::model_buffer_overflow}
	 */
	public static final String ATTRIBUTE_FILENO_STREAM_ARG = "fileno_stream_arg";

	/**
	 * Stores dataflow information of "fdopen_desc"
	 * <p>
	 * labels: {@code model::model_buffer_overflow}
	 */
	public static final String ATTRIBUTE_FDOPEN_DESC = "fdopen_desc";

	/**
	 * Stores dataflow information of "close_stream"
	 * <p>
	 * labels: {@code model::model_buffer_overflow}
	 */
	public static final String ATTRIBUTE_CLOSE_STREAM = "close_stream";

	/**
	 * Stores dataflow information of information for putenv function
	 * <p>
	 * labels: {@code model::model_invalid_pointers}
	 */
	public static final String ATTRIBUTE_PUTENV_STRING = "string";

	/**
	 * Stores dataflow information of "byte buffer is copied and endianness changed"
	 * <p>
	 * labels: {@code model::model_byte_order_change}
	 */
	public static final String ATTRIBUTE_BYTEORD_BUFFER = "byte_buffer";

	/**
	 * Stores dataflow information of "validation which occurs in htonl function call"
	 * <p>
	 * labels: {@code model::model_byte_order_change}
	 */
	public static final String ATTRIBUTE_HTONL_RETURN = "htonl_validated";

	/**
	 * Stores dataflow information of "validation which occurs in htons function call"
	 * <p>
	 * labels: {@code model::model_byte_order_change}
	 */
	public static final String ATTRIBUTE_HTONS_RETURN = "htons_validated";

	/**
	 * Stores dataflow information of "during ntohl, argument is propagated to return"
	 * <p>
	 * labels: {@code model::model_byte_order_change}
	 */
	public static final String ATTRIBUTE_NTOHL_ARG = "ntohl_arg";

	/**
	 * Stores dataflow information of "during ntohs, argument is propagated to return"
	 * <p>
	 * labels: {@code model::model_byte_order_change}
	 */
	public static final String ATTRIBUTE_NTOHS_ARG = "ntohs_arg";

	/**
	 * Stores dataflow information of "validation which occurs in ntohl function call"
	 * <p>
	 * labels: {@code model::model_byte_order_change}
	 */
	public static final String ATTRIBUTE_NTOHL_RETURN = "ntohl_validated";

	/**
	 * Stores dataflow information of "validation which occurs in ntohs function call"
	 * <p>
	 * labels: {@code model::model_byte_order_change}
	 */
	public static final String ATTRIBUTE_NTOHS_RETURN = "ntohs_validated";

	/**
	 * Stores dataflow information of "buffer is sent using socket and includes validation"
	 * <p>
	 * labels: {@code model::model_byte_order_change}
	 */
	public static final String ATTRIBUTE_BUFFER_SEND = "byte_buffer_send";

	/**
	 * Stores dataflow information of "fork"
	 * <p>
	 * labels: {@code model::model_resource_leak}
	 */
	public static final String ATTRIBUTE_FORK = "fork";

	/**
	 * Stores dataflow information of "use file descriptor or stream"
	 * <p>
	 * labels: {@code model::model_resource_leak}
	 */
	public static final String ATTRIBUTE_USE_DESC_OR_STREAM = "use_desc_or_stream";

	/**
	 * Stores dataflow information of "use stdin"
	 * <p>
	 * labels: {@code model::model_resource_leak}
	 */
	public static final String ATTRIBUTE_USE_STDIN = "use_stdin";

	/**
	 * Stores dataflow information of "use stdout"
	 * <p>
	 * labels: {@code model::model_resource_leak}
	 */
	public static final String ATTRIBUTE_USE_STDOUT = "use_stdout";

	/**
	 * Stores dataflow information of "destroy locked mutex"
	 * <p>
	 * labels: {@code model::model_pthread_lock}
	 */
	public static final String ATTRIBUTE_DESTROY_LOCK = "destroy";

	/**
	 * Stores dataflow information of "wait for conditional function with locked mutex"
	 * <p>
	 * labels: {@code model::model_pthread_lock}
	 */
	public static final String ATTRIBUTE_WAIT_COND_LOCK = "wait_cond";

	/**
	 * Stores dataflow information of "no double lock"
	 * <p>
	 * labels: {@code model::model_pthread_lock}
	 */
	public static final String ATTRIBUTE_NO_DLOCK_METHOD = "no_dlock";

	/**
	 * Stores dataflow information of "append argument of StringBuilder class"
	 * <p>
	 * labels: {@code model::model_string_builder}
	 */
	public static final String STRING_BUILDER_APPEND_ARG = "append_arg";

	/**
	 * Stores dataflow information of "append this argument of StringBuilder class"
	 * <p>
	 * labels: {@code model::model_string_builder}
	 */
	public static final String STRING_BUILDER_APPEND_THIS = "append_this";

	/**
	 * Stores dataflow information of "returned of ToString method"
	 * <p>
	 * labels: {@code model::model_string_builder}
	 */
	public static final String STRING_BUILDER_TO_STRING_RETURN = "to_string_return";

	/**
	 * Stores dataflow information of "this argument of ToString method"
	 * <p>
	 * labels: {@code model::model_string_builder}
	 */
	public static final String STRING_BUILDER_TO_STRING_THIS = "to_string_this";

	/**
	 * From here on, the constant names drop the ELEMENT_ and ATTRIBUTE_ prefixes. Whether a string
	 * is an element or an attribute follows from where it is used, not from the constant's name.
	 */
	public static final String FUNCTION_PARAMETER = "function_param";

	public static final String BUFFERED_PARAM = "buffered_param";

	/**
	 * The constant name and its string differ ("VREADOBJ" versus "read_obj_this"). Documents are
	 * matched against the string.
	 */
	public static final String VREADOBJ_THIS = "read_obj_this";

	public static final String DEFAULT_READ_OBJ = "default_read_obj";

	public static final String ELEMENT_ALLOCATED_PTR = "allocated_ptr";

	/**
	 * The string is matched exactly as spelled here, so correcting its spelling would stop
	 * existing documents from matching.
	 */
	public static final String ELEMENT_REALLOCATED_PTR = "realloceted_ptr";

	public static final String THREAD_JOIN = "thread_join";

	public static final String THREAD_DETACH = "thread_detach";

	public static final String THREAD_CREATE = "thread_create";

	public static final String ATTRIBUTE_FGETPOS = "fgetpos";

	public static final String ATTRIBUTE_FSETPOS = "fsetpos";

	/**
	 * SIGNAL_HANDLER has the same string. A lookup by value cannot tell the two apart.
	 */
	public static final String SIGNAL = "signal";

	/**
	 * The numbered safe levels, like this strict one, are separate names. Nothing in this class
	 * orders them or relates one to another.
	 */
	public static final String ASYNCHRONOUS_SAFE_STRICT = "safeStrict";

	public static final String ASYNCHRONOUS_SAFE01 = "safe01";

	public static final String ASYNCHRONOUS_SAFE03 = "safe03";

	public static final String ASYNCHRONOUS_SAFE04 = "safe04";

	public static final String ASYNCHRONOUS_SAFE08 = "safe08";

	public static final String ASYNCHRONOUS_SAFE13 = "safe13";

	public static final String ASYNCHRONOUS_SAFE16 = "safe16";

	/**
	 * This is the same string as ELEMENT_BUFFER.
	 */
	public static final String STREAM_BUFFER = "buffer";

	public static final String HANDLER = "handler";

	public static final String EXIT_HANDLER = "exit";

	public static final String UNEXPECTED_HANDLER = "unexpected";

	public static final String TERMINATE_HANDLER = "terminate";

	/**
	 * "new" is a plain XML name here, not a Java keyword.
	 */
	public static final String NEW_HANDLER = "new";

	/**
	 * This is the same string as SIGNAL.
	 */
	public static final String SIGNAL_HANDLER = "signal";

	public static final String THREAD_ENTRY_HANDLER = "thread_entry";

	public static final String DELEGATE_REMOVE_HANDLER = "delegate_remove";

	public static final String SMART_POINTER_STORE_RAW_POINTER = "smart_pointer_store_raw_pointer";

	public static final String MOVE_ARGUMENT = "move_arg";

	public static final String ASSIGNMENT = "assignment";

	public static final String INDEX_ARRAY_OPERATOR = "index_array_operator";

	public static final String ARRAY_INDEX_UPPER_RANGE_FUNCTION = "array_upper_range_function";

	/** ::parameter use this for the parameter of inequality */
	public static final String INEQUALITY_PARAMETER = "ineqParam";

	/** ::AttributeElement */
	public static final String RELATED_VALUE = "relatedValue";

	/** ::ValueElement */
	public static final String EMPTY_CONTAINER = "emptyContainer";

	/** ::ValueElement */
	public static final String GET_ITERATOR = "getIterator";

	/**
	 * This pairs with GET_ITERATOR, but the two are distinct names.
	 */
	public static final String RET_ITERATOR = "retIterator";

	/**
	 * This is the same string as ELEMENT_DANGEROUS.
	 */
	public static final String DANGEROUS = "dangerous";

	public static final String GET_SET_FROM_COLLECTION = "get_set";

	public static final String USE_COLLECTION = "use_collection";

	public static final String GET_ITER_FROM_COLLECTION = "get_iter";

	public static final String GET_OBJECT_FROM_ITER = "get_obj";

	/**
	 * The constant name and its value differ: the string is "zero-terminated". Documents must use
	 * that exact string.
	 */
	public static final String NOT_ZERO_TERMINATED_STRING = "zero-terminated";

	public static final String ATTRIBUTE_RANDOM_ENGINE = "random_engine";

	public static final String ATTRIBUTE_OPERATOR_DISTRIBUTION = "operator_distribution";

	public static final String ATTRIBUTE_RANDOM_DEVICE = "random_device";

	public static final String ATTRIBUTE_INIT_LIST = "init_list";

	public static final String ATTRIBUTE_SEED_SEQ = "seed_seq";

	public static final String SHARED_POINTER_DEREFERENCE_OPERATOR = "shared_pointer_deref";

	public static final String SHARED_POINTER_EQUAL_OPERATOR = "shared_pointer_equal";

	public static final String SHARED_POINTER_COPY_CONSTRUCTOR = "shared_pointer_copy_constructor";

	public static final String SHARED_POINTER_RESET = "shared_pointer_reset";

	public static final String SHARED_POINTER_SWAP = "shared_pointer_swap";

	public static final String ATTRIBUTE_ENGINE_OPERATOR = "engine_operator";

	public static final String BUFFER_DEST = "buffer_dest";

	public static final String BUFFER_SRC = "buffer_src";

	public static final String BUFFER_BYTE_SIZE = "buffer_byte_size";

	public static final String STD_ARRAY_OPERATOR = "std_array_operator";

	public static final String SMART_POINTER = "smart_pointer";

	public static final String SMART_POINTER_CONSTRUCTOR = "smart_pointer_constructor";

	public static final String RAW_POINTER_TRANSITION = "raw_pointer_transition";

	public static final String SMART_POINTER_TRANSITION = "smart_pointer_transition";

	public static final String PROPAGATE_FROM = "propagate_from";

	public static final String PROPAGATE_TO = "propagate_to";

	public static final String SALT_ARRAY = "salt";

	/**
	 * This and ATTRIBUTE_INVOKE_OBJECT start with a capital, unlike most attribute names here, and
	 * must be matched in that case.
	 */
	public static final String ATTRIBUTE_INVOKE_DELEGATE = "InvokeDelegate";

	public static final String ATTRIBUTE_INVOKE_OBJECT = "InvokeObject";

	public static final String SETTER_THIS = "setterFunctionThis";

	public static final String SETTER_PARAM = "setterFunctionValue";

	public static final String PARSER_OBJECT = "parserObject";

	public static final String PARSER_CTOR = "parserCtor";

	public static final String ELEMENT_PROPAGATE = "propagate";

	public static final String ATTRIBUTE_INIT_MUTEX = "initMutex";

	public static final String ATTRIBUTE_INIT_MUTEX_TYPE = "initMutexType";

	public static final String ATTRIBUTE_STREAM_POSITION_ZERO = "stream_position_zero";

	public static final String ATTRIBUTE_UNCHANGED_STREAM_POSITION = "unchanged_stream_position";

	public static final String ATTRIBUTE_FSEEK = "fseek";

	public static final String ATTRIBUTE_UNGETC = "ungetc";

	public static final String ATTRIBUTE_UNWANTED_METHOD_CALL = "unwanted_method_call";

	/**
	 * The constant name and its string differ; the string is "atomic_store_object". The string is
	 * what appears in documents.
	 */
	public static final String ATTRIBUTE_UNSAFE_USAGE = "atomic_store_object";

	public static final String ATTRIBUTE_MUST_BE_ZERO = "mustBeZero";

	/**
	 * The constant name is spelled "ASTERIKS" but the value is "asteriskIgnoresData". Documents
	 * use the value.
	 */
	public static final String ATTRIBUTE_ASTERIKS_IGNORES_DATA = "asteriskIgnoresData";

	public static final String ATTRIBUTE_COLLECTION_INDEX = "collectionIndex";

	/**
	 * The hyphen is part of the name, as in ATTRIBUTE_FORCEANALYSIS.
	 */
	public static final String ATTRIBUTE_STRING_FORMAT = "string-format";

}
