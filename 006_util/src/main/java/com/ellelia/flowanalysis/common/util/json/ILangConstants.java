/*
 * Holds string constants for language-specific code, all with distinct values, so a string can
 * equal at most one of them. Except for UNKNOWN and CppModelProject, each constant's value is
 * exactly its own name. Like any static final String with a literal initializer, the values are
 * inlined into the classes that use them, so a change means recompiling those classes.
 */
package com.ellelia.flowanalysis.common.util.json;

/**
 * Interface containing various constants which are useful for language specific code
 */
public interface ILangConstants {
	/**
	 * The only all-lowercase value here.
	 */
	public static final String UNKNOWN = "unknown";
  /**
   * The value "CppModelProj" is shorter than the constant name, so string comparisons must use the
   * constant rather than its name.
   */
  public static final String CppModelProject = "CppModelProj";
  public static final String CppModelField = "CppModelField";
  public static final String CppModelFile = "CppModelFile";

  public static final String FakeModelField = "FakeModelField";
  public static final String ModelFieldDecorator = "ModelFieldDecorator";
  public static final String TypedModelFieldDecorator = "TypedModelFieldDecorator";
  public static final String CppMethodDecorator = "CppMethodDecorator";
  public static final String NamedCppMethod = "NamedCppMethod";
  public static final String CppModelTypeDecorator = "CppModelTypeDecorator";
  public static final String CppPointerToMethodModelType = "CppPointerToMethodModelType";
  public static final String CppPointerToFieldModelType = "CppPointerToFieldModelType";
  /**
   * "TemplateType", "IncompleteType" and "PODType" carry no "Cpp" prefix, so a startsWith("Cpp")
   * test does not select every value here.
   */
  public static final String TemplateType = "TemplateType";
  public static final String CppModelPackage = "CppModelPackage";
  public static final String CppArrayGeneralType = "CppArrayGeneralType";
  public static final String CppByRefModelGeneralType = "CppByRefModelGeneralType";
  public static final String CppPointerWithDifferentNameGeneralType = "CppPointerWithDifferentNameGeneralType";
  /**
   * The Const, Volatile and Atomic values share the suffix "ModelGeneralType", and none of them
   * starts with "Cpp".
   */
  public static final String ConstModelGeneralType = "ConstModelGeneralType";
  public static final String VolatileModelGeneralType = "VolatileModelGeneralType";
  public static final String AtomicModelGeneralType = "AtomicModelGeneralType";
  public static final String TypedefGeneralType = "TypedefGeneralType";
  public static final String CppSimpleGeneralType = "CppSimpleGeneralType";
  public static final String CppMethodRealDecorator = "CppMethodRealDecorator";
  public static final String CppDeclaredMethod = "CppDeclaredMethod";
  public static final String CppFunctionPointerModelType = "CppFunctionPointerModelType";
  public static final String IncompleteType = "IncompleteType";
  public static final String PODType = "PODType";
  public static final String CppType = "CppType";
  public static final String CppFunctionPointerGeneralType = "CppFunctionPointerGeneralType";
  public static final String CppPointerToFieldGeneralType = "CppPointerToFieldGeneralType";
  public static final String CppMemberPointerGeneralType = "CppMemberPointerGeneralType";
  public static final String CppPointerGeneralType = "CppPointerGeneralType";
  public static final String CppEnumType = "CppEnumType";
  public static final String CppFixedPointGeneralType = "CppFixedPointGeneralType";
  /**
   * "CppVoidPrimitiveGeneralType" and "CppNullptrPrimitiveGeneralType" both end in
   * "PrimitiveGeneralType". "PrimitiveGeneralTypeDecorator" contains that text but ends in
   * "Decorator", so a suffix test tells it apart from these two.
   */
  public static final String CppVoidPrimitiveGeneralType = "CppVoidPrimitiveGeneralType";
  public static final String CppNullptrPrimitiveGeneralType = "CppNullptrPrimitiveGeneralType";
  public static final String CppEnumDecorator = "CppEnumDecorator";
  public static final String PrimitiveGeneralTypeDecorator = "PrimitiveGeneralTypeDecorator";
  public static final String CppFakeMutexMethodForWait = "CppFakeMutexMethodForWait";
  public static final String CppFakeStdBadCastType = "CppFakeStdBadCastType";
}
