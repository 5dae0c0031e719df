package com.ellelia.flowanalysis.common.language.models;

/**
 * Constant Pool
 */
public interface ILanguageModelConstants {
	// ATTRIBUTE IDS
	
	/**
	 * Type Flag:<br>
	 * Anonymous type<br>
	 */
	public static final String B_IS_ANONYMOUS_TYPE = "AnonymousType";
	/**
	 * Method flag naming a constructor; the value string is the key stored in the model, so
	 * renaming it breaks lookups.
	 */
	public static final String B_IS_CONSTRUCTOR = "Constructor";
	/**
	 * Flag key used as it stands; its value string must stay unique among attribute ids.
	 */
	public static final String B_IS_NOT_NICE = "NotNice";
	/**
	 * Type Flag:<br>
	 * Intersection type<br> 
	 */
	public static final String B_IS_INTERSECTION_TYPE = "IntersectionType";
	/**
	 * Type flag for a type variable; prefix B marks a boolean attribute id.
	 */
	public static final String B_IS_TYPE_VARIABLE = "TypeVariable";
	/**
	 * Type Flag:<br>
	 * Wildcard type<br>
	 */
	public static final String B_IS_WILDCARD = "Wildcard";
	/**
	 * Type flag for an interface type.
	 */
	public static final String B_IS_INTERFACE = "Interface";
	/**
	 * Type flag for an enum type.
	 */
	public static final String B_IS_ENUM = "Enum";
	/**
	 * Flag marking an element that comes from source rather than a binary.
	 */
	public static final String B_IS_FROM_SOURCE = "FromSource";
	/**
	 * Type Flag:<br>
	 * Lambda expression type<br>
	 */
	public static final String B_IS_LAMBDA_EXPRESSION_TYPE = "LambdaExpressionType";
	/**
	 * Flag:<br>
	 *  the parameter is a vararg parameter<br>
	 */
	public static final String B_IS_VARARGS = "VarArgs";
	/**
	 * Method flag for a lambda method; its key differs from B_IS_LAMBDA_EXPRESSION_TYPE, which
	 * flags the type.
	 */
	public static final String B_IS_LAMBDA = "LambdaMethod";
	/**
	 * Method Flag<br>
	 * The method returns void<br>
	 */
	public static final String B_IS_VOID = "Void";
	/**
	 * Flag asking for an exact match instead of a looser one.
	 */
	public static final String B_EXACT_MATCH = "ExactMatch";
	/**
	 * Boolean key "Unsigned"; B_IS_UNSIGNED below uses the different key "IsUnsigned", so the two
	 * are not interchangeable.
	 */
	public static final String B_UNSIGNED = "Unsigned";
	/**
	 * Type Flag:<br>
	 * numeric type is represented in fractional format<br>
	 */
	public static final String B_FRACT_TYPE = "FractType";
	/**
	 * Type Flag:<br>
	 * semantics of computation on numeric type is saturated arithmetics<br>
	 */
	public static final String B_SATURATED = "Saturated";
	
	public static final String I_FLAGS = "Flags";
	/**
	 * Type Integer Attribute:<br>
	 * offset value<br>
	 */
	public static final String I_OFFSET = "Offset";
	/**
	 * Type Integer Attribute:<br>
	 * storage size of type in bits<br>
	 */
	public static final String I_BIT_SIZE = "BitSize";	
	/**
	 * Type Integer Attribute:<br>
	 * offset bit remainder<br>
	 */
	public static final String I_OFFSET_BIT_REMAINDER = "OBR";
	/**
	 * Type Integer Attribute:<br>
	 * modifiers flags<br>
	 */
	public static final String I_MODIFIERS = "Modifiers";
	/**
	 * Integer size attribute, kept apart from I_BIT_SIZE, which is in bits.
	 */
	public static final String I_SIZE = "Size";
	
	/**
	 * Separate key from B_UNSIGNED; code reading one will not see a value stored under the other.
	 */
	public static final String B_IS_UNSIGNED = "IsUnsigned";	
	/**
	 * Integer length attribute.
	 */
	public static final String I_LENGTH = "Length";
	/**
	 * Integer depth attribute.
	 */
	public static final String I_DEPTH = "Depth";
	/**
	 * Integer position attribute.
	 */
	public static final String I_POSITION = "Position";
	/**
	 * Integer precision attribute.
	 */
	public static final String I_PRECISION = "Precision";
	
	// ATTRIBUTE HANDLE IDS
	
	public static final String H_GENERAL_TYPE = "GeneralType";
	/**
	 * Prefix H marks a handle attribute id.
	 */
	public static final String H_MODEL_ELEMENT = "ModelElement";
	
	// COMPLEX ATTRIBUTE IDS
	
	// METHOD
	/**
	 * Method complex attribute
	 */
	public static final String M_DESTRUCTOR = "Destructor";
	
	
	// TYPE
	
	public static final String M_ELEMENT_TYPE = "ElementType";	
	/**
	 * Field and method complex attribute:<br>
	 * declaring type<br>
	 */
	public static final String M_DECLARING_TYPE = "DeclaringType";
	/**
	 * Prefix M marks a complex attribute id; this one names the declaring member.
	 */
	public static final String M_DECLARING_MEMBER = "DeclaringMember";
	/**
	 * Type complex attribute
	 */
	public static final String M_TYPE_BOUNDS = "TypeBounds";
	/**
	 * Complex attribute holding one method; M_METHODS holds a group.
	 */
	public static final String M_METHOD = "Method";

	/**
	 * Complex attribute holding the type parameters.
	 */
	public static final String M_TYPE_PARAMETERS  = "TypeParameters" ;
	/**
	 * Complex attribute pointing to the owning project.
	 */
	public static final String M_PROJECT = "Project";
	/**
	 * Complex attribute holding all methods of a type.
	 */
	public static final String M_METHODS = "Methods";
	/**
	 * Type complex attribute:
	 * intersection types
	 */
	public static final String M_INTERSECTING_TYPES = "IntersectingTypes";
	/**
	 * Type complex attribute:<br>
	 * For intersection types it contains intersection of methods of all types that takes part in intersection.
	 */
	public static final String M_INTERSECTING_METHODS = "IntersectingMethods";
	/**
	 * Complex attribute holding the super types.
	 */
	public static final String M_SUPER_TYPES = "SuperTypes";
	/**
	 * Complex attribute holding the fields of a type.
	 */
	public static final String M_FIELDS = "Fields";
	/**
	 * Complex attribute holding the context element.
	 */
	public static final String M_CONTEXT = "Context";
	/**
	 * The constant name says "Pointer" but the stored key is "PointedMember"; lookups use the key
	 * string.
	 */
	public static final String M_POINTER_MEMBER = "PointedMember";
	/**
	 * Stored key is "PointedMemberClassType" despite the constant name.
	 */
	public static final String M_POINTER_MEMBER_CLASS_TYPE = "PointedMemberClassType";
	/**
	 * Component type, such as the element type of an array.
	 */
	public static final String M_COMPONENT_TYPE = "ComponentType";
	/**
	 * Complex attribute for the by-reference type.
	 */
	public static final String M_BY_REF_TYPE = "ByRefType";
	/**
	 * Complex attribute for the const-qualified type.
	 */
	public static final String M_CONST_TYPE = "ConstType";
	/**
	 * Pointer or Reference type
	 */
	public static final String M_POINTER_TYPE = "PtrType";
	/**
	 * Complex attribute for the left-hand-side type.
	 */
	public static final String M_LHS_TYPE = "LhsType";
	/**
	 * Method referenced by a method reference.
	 */
	public static final String M_REFERENCE_METHOD = "ReferenceMethod";
	/**
	 * Generic type attribute; the key is the bare word "Type".
	 */
	public static final String M_TYPE = "Type";			
	/**
	 * IModelElement returns its parent
	 */
	public static final String M_PARENT = "Parent";
	/**
	 * Parent unit, separate from the plain M_PARENT.
	 */
	public static final String M_PARENT_UNIT = "ParentUnit";
	
	/**
	 * Type that contains this element.
	 */
	public static final String M_CONTAINING_TYPE = "ContainingType";	
	/**
	 * Type arguments of a parameterized type.
	 */
	public static final String M_TYPE_ARGUMENTS = "TypeArguments";
	/**
	 * Template arguments, kept apart from M_TYPE_ARGUMENTS.
	 */
	public static final String M_TEMPLATE_ARGUMENTS = "TemplateArguments";	
	/**
	 * Parameter types of a method.
	 */
	public static final String M_PARAMETER_TYPES = "ParameterTypes";
	/**
	 * Exception types a method declares.
	 */
	public static final String M_EXCEPTIONS_TYPES = "ExceptionTypes";	
	/**
	 * Return type of a method.
	 */
	public static final String M_RETURN_TYPE = "ReturnType";	
	/**
	 * Method invoked at a call.
	 */
	public static final String M_CALLED_METHOD = "CalledMethod";
	
	/**
	 * Interface method a lambda or reference implements.
	 */
	public static final String M_INTERFACE_METHOD = "InterfaceMethod";
	/**
	 * Sub types tied to a method reference.
	 */
	public static final String M_METHOD_REFERENCE_SUBTYPES = "MethodReferenceSubTypes";	

	/**
	 * Model simple type
	 */
	public static final String M_SIMPLE_TYPE = "SimpleType";
	/**
	 * M_PROXY_OBJECT points to the underlying object that is wrapped by the proxy class.
	 */
	public static final String M_PROXY_OBJECT = "ProxyObject";
	
	/**
	 * Single field; M_FIELDS holds the whole group.
	 */
	public static final String M_FIELD = "Field";	
	/**
	 * Object wrapped by a decorator, apart from the method and type variants below.
	 */
	public static final String M_DECORATED_OBJECT = "DecoratedObject";

	/**
	 * method attribute: decorated method<br>
	 */
	public static final String M_DECORATED_METHOD = "DecoratedMethod";	
	/**
	 * type attribute: decorated type<br>
	 */
	public static final String M_DECORATED_TYPE = "DecoratedType";
	/**
	 * The constant name is M_PACKAGE but the stored key is "DeclaringPackage".
	 */
	public static final String M_PACKAGE = "DeclaringPackage";
	/**
	 * Implementation element.
	 */
	public static final String M_IMPLEMENTATION = "Implementation";	
	/**
	 * Annotations of the element.
	 */
	public static final String M_ANNOTATIONS = "Annotations";	
	/**
	 * Annotations per parameter.
	 */
	public static final String M_PARAMS_ANNOTATIONS = "ParamsAnnotations";
	
	// ATTRIBUTE STRING IDS
	
	public static final String S_DESCRIPTOR = "Descriptor";
	/**
	 * Prefix S marks a string attribute id; this one holds a jar path.
	 */
	public static final String S_JAR_PATH = "JarPath";
	/**
	 * Plain name, apart from the qualified, binary and mangled forms below.
	 */
	public static final String S_NAME = "Name";
	/**
	 * Mangled name.
	 */
	public static final String S_MANGLED_NAME = "MangledName";
	/**
	 * Identifier string.
	 */
	public static final String S_IDENTIFIER = "Identifier";
	/**
	 * Signature string.
	 */
	public static final String S_SIGNATURE = "Signature";
	/**
	 * Fully qualified name.
	 */
	public static final String S_QUALIFIED_NAME = "QualifiedName";
	/**
	 * Parameter names.
	 */
	public static final String S_PARAMETER_NAMES = "ParameterNames";
	/**
	 * Binary name.
	 */
	public static final String S_BINARY_NAME = "BinaryName";
	/**
	 * Simple key string.
	 */
	public static final String S_SIMPLE_KEY = "SimpleKey";
	/**
	 * Exception names as a string.
	 */
	public static final String S_EXCEPTIONS_NAMES = "ExceptionsNames";	
	/**
	 * attribute with String value
	 */	
	public static final String S_NAME_EXTENSION = "NameExtension";
	/**
	 * File name only; S_FILE_ABSOLUTE_PATH holds the full path.
	 */
	public static final String S_FILE_NAME = "FileName";
	
	/** 
	 * file attribute:<br> 
	 * file absolute path<br>
	 */
	public static final String S_FILE_ABSOLUTE_PATH = "FileAbsolutePath";
	/**
	 * The constant name is singular but the stored key is plural "MembersValuePairs".
	 */
	public static final String S_MEMBERS_VALUE_PAIR = "MembersValuePairs";
	
	/**
	 * type instance attribute specifying type instance usage as map key<br> 
	 */
	public static final String S_MAP_KEY = "MapKey";	

	/**
	 * type instance attribute specifying type instance usage as map value<br> 
	 */
	public static final String S_MAP_VALUE = "MapValue";
}
