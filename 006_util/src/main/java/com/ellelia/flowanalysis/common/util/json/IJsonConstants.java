/*
 * Holds the string names of JSON object keys, passed as the sKey or sId argument of the
 * BaseJsonWriter and BaseJsonReader methods. A reader finds a value only under the exact string
 * the writer used, so changing a value here makes JSON written earlier unreadable under that key.
 * The values are compile-time constants, so classes that use them embed the text and must be
 * recompiled after a change.
 */
package com.ellelia.flowanalysis.common.util.json;

/**
 * Interface consist of all JSON keys
 */
public interface IJsonConstants {
	/**
	 * KEY_VERSION is "version" and KEY_CFG_VERSION is "cfgVersion"; these are separate keys, and
	 * one does not stand in for the other.
	 */
	public static final String KEY_VERSION = "version";
	public static final String KEY_CFGS = "cfgs";
	public static final String KEY_INPUT = "input";
	/**
	 * JSON keys are case-sensitive, so "id" here and "cfgID" under KEY_CFG_ID never collide, and
	 * "cfgID" must keep its uppercase letters.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_FULLY_QUALIFIED_NAME = "fqname";
	public static final String KEY_IS_BINARY = "isBinary";
	public static final String KEY_ELEMENTS = "elements";
	public static final String KEY_KEY = "key";
	public static final String KEY_KIND = "kind";
	public static final String KEY_METHODS = "methods";
	/**
	 * "types" here and "type" under KEY_TYPE differ by one letter only.
	 */
	public static final String KEY_TYPES = "types";

  public static final String KEY_GENERAL_TYPES = "genTypes";
  public static final String KEY_FLAGS = "flags";

  public static final String KEY_TYPE = "type";
  public static final String KEY_VALUE = "value";
	public static final String KEY_IS_CREATED_ONLY_BY_CONSTRUCTOR = "isCreatedOnlyByConstructor";
	/**
	 * "mId" is a different key from "methodId" under KEY_CFG_METHOD_ID.
	 */
	public static final String KEY_METHOD_IDENTIFIER = "mId";
  public static final String KEY_CONTAINING_BLOCK_ID = "blockId";
  /**
   * Several values are shorter than their constant names, such as "contNamesp" or "fqname", so use
   * the constant, not a string built from its name.
   */
  public static final String KEY_CONTAINING_NAMESPACE = "contNamesp";
  public static final String KEY_CONTAINING_TYPE = "contType";
  public static final String KEY_PARAMETER_TYPES = "paramTypes";
  public static final String KEY_TYPE_PARAMETERS = "typeParams";

	public static final String KEY_SUPERTYPES = "superTypes";

	public static final String KEY_CFG_METHOD_ID="methodId";
	public static final String KEY_CFG_VERSION ="cfgVersion";
	public static final String KEY_NO_OF_ELEMENTS = "noOfElements";
	public static final String KEY_CFG_METHOD_UNIQUE_ID = "methodUniqueId";

	public static final String KEY_COMPACT_METHOD_CALLS = "calls";
	public static final String KEY_EDGES = "edges";
	public static final String KEY_COMPACT_THROW_STATEMENTS = "throwStmts";
	public static final String KEY_COMPACT_FINALS = "finals";

	public static final String KEY_COMPACT_USED_GLOBALS = "usedGlobals";
	public static final String KEY_COMPACT_CONSTS = "consts";

	public static final String KEY_COMPACT_TARGET_OBJECT_TYPE = "targetObjType";
	public static final String KEY_COMPACT_BINARY_TARGET_METHOD = "binTargetMethod";
	public static final String KEY_COMPACT_SOURCE_TARGET_METHOD = "souTargetMethod";

	public static final String KEY_COMPACT_EXCEPTION_BLOCKS = "excBlocks";

	public static final String KEY_BLOCK_TYPE = "blockType";

	public static final String KEY_CATCH_BLOCKS_IDS = "catchBlocksIds";

  public static final String KEY_IS_CATCH_ALL = "isCatchAll";

  public static final String KEY_CAUGHT_TYPE_ID = "caughtTypeId";

	public static final String KEY_IS_PRIMITIVE = "isPrimitive";

	public static final String KEY_IS_BY_REF = "isByRef";

	public static final String KEY_IS_TYPE_PARAMETER = "isTypeParam";

  public static final String KEY_IS_POINTER = "isPointer";

	public static final String KEY_DIMENSIONS = "dimensions";

	public static final String KEY_ELEMENT_TYPE = "elementType";

  public static final String KEY_NON_CONST_TYPE = "nonConstType";

  public static final String KEY_SIMPLE_TYPE = "simpleType";

  public static final String KEY_COMPONENT_TYPE = "componentType";

  public static final String KEY_TYPEDEF_BASE_TYPE = "typedefType";

	public static final String KEY_CFG_START_LINE = "startLine";

	public static final String KEY_CFG_ABSOLUTE_PATH = "absolutePath";

	public static final String KEY_CFG_ID = "cfgID";

}
