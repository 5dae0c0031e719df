/*
 * Turns routines from the EDG parser into C++ method models and passes them through a static
 * WeakPool. createCppMethod derives the name, package, declaring type and a flag word from the
 * routine, and createMethod wraps the result in a CppMethodRealDecorator. getMethod(routine,
 * context) remembers its result per routine in a map kept on the ParseContext. ParserListener
 * creates that map when a unit starts and removes it when the unit finishes, so lookups must
 * happen between those two calls. Static functions declared in another file are pooled only at
 * unit end, and their decorators are then re-pointed at the pooled method.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.cache.WeakPool;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFile;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackageFactory;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.ICppModelFile;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppSourceRangeFactory;
import com.ellelia.flowanalysis.cpp.core.parser.AbstractParserListener;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgIlHeader;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgParamType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgRoutineTypeSupplement;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScope;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgSourcePosition;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTypeVariantRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_name_linkage_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_scope_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_special_function_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_access_specifier_tag;
import com.ellelia.flowanalysis.cpp.core.parser.FatalILDataException;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.flowanalysis.cpp.core.parser.UEdg;
import com.ellelia.xtest.cpp.util.string.UString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CppMethodFactory {
	
	/**
	 * OR-ed as one value into the flags of conversion routines.
	 */
	private static final long _FLAGS_OPERATOR_CONVERSION_OPERATOR = 201326592L;
	
	private CppMethodFactory() {
	}
	
	/**
	 * Empties the static method pool that every caller of this class shares.
	 */
	public static void clear() {
		_METHODS.clear();
	}

	/**
	 * Returns the given method unchanged when the cached full comparator finds its parameter types
	 * equal to those read from the routine's parameter list. Otherwise it wraps the method in a
	 * DeclaredMethod that carries the routine's types. Parameters with a null type are skipped, so
	 * the built array can be shorter than the list.
	 */
	public static ICppModelMethod createDeclaredMethod(final IEdgRoutine routine, final ICppModelMethod method,
			final ParseContext context) throws LanguageModelException {
		IEdgTypeVariantRoutine routineType = UEdg.getRoutineType(routine);
		IEdgRoutineTypeSupplement routineTypeSupplement = routineType.getExtra_info();
		List<IModelGeneralType> parameterTypes = new ArrayList<>();
		for (IEdgParamType parameter = routineTypeSupplement.getParam_type_list(); parameter != null; parameter = parameter
				.getNext()) {
			IEdgType directType = parameter.getType();
			if (directType != null) {
				parameterTypes.add(CppGeneralTypeFactory.getType(directType, directType.getSize(), context));
			}
		}
		IModelGeneralType[] aParameterTypes = UModelGeneralType.toGeneralTypeArray(parameterTypes);
		return CppTypeComparator.FULL_COMPARATOR_AFTER_TYPE_CACHED.compare(method.getParameterGeneralTypes(),
				aParameterTypes) ? method : new DeclaredMethod(method, aParameterTypes);
	}
	
	
	/**
	 * Returns the method already recorded for this routine in the current unit, if there is one.
	 * Otherwise it builds the method: a static function from another file stays unpooled and is
	 * queued in UNCACHED_METHODS, while any other method is pooled at once. Either way the result
	 * is recorded, so later calls for the same routine in this unit get the same object. Needs the
	 * properties set by ParserListener.parseModelUnitStarted.
	 */
	public static ICppModelMethod getMethod(final IEdgRoutine routine, final ParseContext context)
			throws LanguageModelException {
		Map<IEdgRoutine, ICppModelMethod> edgRoutineToModelMethodMap = (Map<IEdgRoutine, ICppModelMethod>)context.getProperty("EDG_ROUTINE_TO_MODEL_METHOD_MAP");
		ICppModelMethod cachedMethod = edgRoutineToModelMethodMap.get(routine);
		if (cachedMethod != null) {
			return cachedMethod;
		}
		
		CppMethodRealDecorator method = createMethod(routine, context);
		
		ICppModelMethod result;
		if (isStaticFromHeader(routine, getSourceRangeFactory(context))) {
			((List<CppMethodRealDecorator>)context.getProperty("UNCACHED_METHODS")).add(method);
			result = method;
		} else {
			result = getMethod(method);
		}
		edgRoutineToModelMethodMap.put(routine, result);
		
		return result;
	}

	
	/**
	 * True only for a routine with no this-class whose declaration position lies in a file other
	 * than the one being parsed. A FatalILDataException is rethrown, and any other failure while
	 * reading the routine type counts as not static.
	 */
	public static boolean isStaticFromHeader(final IEdgRoutine routine, final CppSourceRangeFactory sourceRangeFactory) {
		try {
			if (routine.getType().getRoutine().getExtra_info().getThis_class() != null) {
				return false; // this is not static method
			}
		} catch (FatalILDataException ex) {
			throw ex;
		} catch (Throwable e) {
			return false;
		}
		
		return sourceRangeFactory.isPositionFromDifferentFile(routine.getDecl_position());
	}
	
	
	/**
	 * Synchronized because the pool is static and shared. Returns whatever the pool's add yields,
	 * and callers use that in place of the argument.
	 */
	public static synchronized ICppModelMethod getMethod(final ICppModelMethod method) {
		return _METHODS.add(method);
	}
	
	
	/**
	 * Builds a named method from parts that are already resolved, wraps it in a
	 * CppMethodRealDecorator and passes it through the pool, bypassing the per-unit routine map.
	 */
	public static ICppModelMethod getOrCreateMethod(final CppModelFile parentUnit,
			final IModelGeneralType returnType, final String name, final String sMangledName,
			final IModelGeneralType[] aParameterTypes, final String[] asParameterNames, final long flags,
			final CppModelPackage modelPackage, final IModelType declaringType) {
		return getMethod(new CppMethodRealDecorator(
				new NamedCppMethod(parentUnit, returnType, name, sMangledName,
								   aParameterTypes, asParameterNames, flags, modelPackage, declaringType)));
	}

	
	/**
	 * Maps an EDG access specifier value to the matching UFlags visibility flag. Any other value
	 * gives 0, so no visibility flag is added.
	 */
	public static long getAccessModifierFlag(final long access) {
		if (access == an_access_specifier_tag.as_private.swigValue()) {
			return UFlags.L_FLAG_PRIVATE;
		} else if (access == an_access_specifier_tag.as_protected.swigValue()) {
			return UFlags.L_FLAG_PROTECTED;
		} else if (access == an_access_specifier_tag.as_public.swigValue()) {
			return UFlags.L_FLAG_PUBLIC;
		}
		return 0L;
	}

	
	/**
	 * Delegates to the source range factory stored on the context, so it needs the
	 * SOURCE_RANGE_FACTORY property.
	 */
	public static String fixMangledName(final String mangledName, final IEdgSourcePosition position,
			final ParseContext context) {
		return getSourceRangeFactory(context).fixMangledName(mangledName, position,context);
	}

	/**
	 * Builds the model with the declaration flag set when the routine is not defined, then wraps
	 * it in a new decorator.
	 */
	static CppMethodRealDecorator createMethod(final IEdgRoutine routine, final ParseContext context)
			throws LanguageModelException {
		if (routine == null) {
			throw new LanguageModelException("Null routine");
		}

		boolean bIsDefined = routine.getIs_defined();
		CppMethodRealDecorator methodForDeclaration = new CppMethodRealDecorator(createCppMethod(routine, !bIsDefined, context));
		// A defined routine is attached to the parsed file unless it has internal linkage or is
		// inline. createCppMethod may already have set that parent from the declaration position.
		if (bIsDefined && !UFlags.isInternalLinkage(methodForDeclaration.getFlags()) && !UFlags.isInline(methodForDeclaration.getFlags())) { //if method is defined we have to set this method to file
			methodForDeclaration.setParentUnit(context.getParsedFile());
		}

		return methodForDeclaration;
	}

	
	private static ICppModelMethod createCppMethod(final IEdgRoutine routine, final boolean bDeclaration, final ParseContext context)
			throws LanguageModelException {
		String sName = routine.getName();
		boolean isTemplateFunction = routine.getIs_template_function();		
		IEdgTypeVariantRoutine routineType = UEdg.getRoutineType(routine);

		// Supplies the return type, parameter types, parameter names and default-value markers
		// used below.
		MethodInfo methodInfo = new MethodInfo(routineType, isTemplateFunction, context);

		long flags = 0;

		flags |= getAccessModifierFlag(routine.getAccess());

		// Template functions are flagged inline, as well as those EDG marks inline.
		if (routine.getIs_inline() || isTemplateFunction) {
			flags |= UFlags.L_FLAG_INLINE;
		}

		IEdgScope parent = routine.getParent_scope();

		boolean bClassMember = routine.getIs_class_member();
		
		IEdgRoutineTypeSupplement extraInfo = routineType.getExtra_info();

		boolean bVarArgs = extraInfo.getHas_ellipsis();
		if(bVarArgs) {
			flags |= UFlags.L_FLAG_VARARGS;
		}
		if((extraInfo.getQualifiers() & 1L) != 0
				|| extraInfo.getIs_const()) {
			flags |= UFlags.L_FLAG_CONST;
		}
		if(extraInfo.getValue_returned_by_cctor()) {
			flags |= UFlags.L_FLAG_VALUE_RETURNED_BY_CCTOR;
		}
		// The length check limits the lookup at index 1 to routines with at least two parameters.
		// Example: f(int a, int b = 0) has two parameter types with the second marked, so the flag
		// is set; f(int a = 0) has only one and is not flagged.
		if(methodInfo._aParameterTypes.length > 1 && methodInfo._parametersWithDefaultValue.get(1)) { // second parameter has default value
			flags |= UFlags.L_FLAG_ARGUMENTS_AFTER_FIRST_HAVE_DEFAULT_VALUES;
		}

		
		ICppModelFile parentUnit = null;
		IModelType declaringType;
		CppModelPackage modelPackage;
		if (bClassMember) {
			// Members take their declaring type from the type of the class scope, and they never
			// get a package.
			declaringType = CppGeneralTypeFactory.getType(parent.getAssoc_type(), context).getSimpleType();
			modelPackage = null;
			
			if (extraInfo.getThis_class() == null) {
				flags |= UFlags.L_FLAG_STATIC;
			}
			if (routine.getPure_virtual()) {
				flags |= UFlags.L_FLAG_ABSTRACT;
			}
			if (routine.getCompiler_generated()) {
				flags |= UFlags.L_FLAG_SYNTHETIC;
			}
			if (routine.getIs_virtual()) {
				flags |= UFlags.L_FLAG_VIRTUAL;
			}
		} else {
			declaringType = null;
			// Free functions get a package only when they are declared directly in a namespace
			// scope.
			if (parent.getKind() == a_scope_kind_tag.sck_namespace.swigValue()) {
				modelPackage = CppModelPackageFactory.getPackage(parent.getAssoc_namespace(), context);
			} else {
				modelPackage = null;
			}
			flags |= UFlags.L_FLAG_STATIC; // static flag is added to all global functions
			if (routine.getIs_main()) {
				flags |= UFlags.L_FLAG_ENTRY_POINT;
			}
		}
		
		// Walks from the routine's scope out through each enclosing scope and stops at the first
		// namespace whose unnamed entity was given a fabricated name; that gives internal linkage.
		// The do-while reads the parent scope before any null test.
		IEdgScope checked = parent;
		do {
			if (checked.getKind() == a_scope_kind_tag.sck_namespace.swigValue()
					&& checked.getAssoc_namespace().getUnnamed_entity_given_fabricated_name()) {
				flags |= UFlags.L_FLAG_INTERNAL_LINKAGE;
				break;
			}
			checked = checked.getParent();
		} while (checked != null);
		if (routine.getName_linkage() == a_name_linkage_kind_tag.nlk_internal.swigValue()){
			flags |= UFlags.L_FLAG_INTERNAL_LINKAGE;
		}
		

		CppSourceRangeFactory sourceRangeFactory = getSourceRangeFactory(context);
		// The parent unit is the parsed file only when the declaration sits in that file;
		// otherwise it stays null.
		if (!sourceRangeFactory.isPositionFromDifferentFile(routine.getDecl_position())) {
			parentUnit = context.getParsedFile();
		}

		// Only implicit declarations, built for an undefined routine, are marked incomplete.
		if (bDeclaration && routine.getIs_implicit_declaration()) {
			flags |= UFlags.L_FLAG_INCOMPLETE;
		}

		String mangledName = fixMangledName(routine.getMangled_name(), routine.getDecl_position(), context);
		
		// C++ linkage is set for class members, for routines scoped in a namespace, and for
		// routines in a C++ external linkage context.
		if(bClassMember || (parent.getKind() == a_scope_kind_tag.sck_namespace.swigValue()) ||
		   (routine.getSurrounding_name_linkage_state() == a_name_linkage_kind_tag.nlk_cplusplus_external.swigValue())) {
			flags |= UFlags.L_FLAG_CPP_LINKAGE;
		}
		
		if(routine.getIs_lambda()) {
			flags |= UFlags.L_FLAG_LAMBDA_METHOD;
		}
		if(routine.getIs_noreturn()) {
			flags |= UFlags.L_FLAG_NO_RETURN;
		}
		
		// Set when the declaring type is a C++ model type that has type arguments.
		if (declaringType instanceof AbstractCppModelType && ((AbstractCppModelType) declaringType).getTypeArguments().length > 0) {
			flags |= UFlags.L_FLAG_METHOD_FROM_TEMPLATE_CLASS;
		}
		
		if (routine.getIsCopyConstructor()) {
			flags |= UFlags.L_FLAG_COPY_CONSTRUCTOR;
		}
		if (routine.getIsMoveConstructor()) {
			flags |= UFlags.L_FLAG_MOVE_CONSTRUCTOR;
		}
		if (routine.getIsCopyAssignmentOperator()) {
			flags |= UFlags.L_FLAG_COPY_ASSIGNMENT_OPERATOR;
		}
		if (routine.getIsMoveAssignmentOperator()) {
			flags |= UFlags.L_FLAG_MOVE_ASSIGNMENT_OPERATOR;
		}
		if (routine.getIsTrivial()) {
			flags |= UFlags.L_FLAG_TRIVIAL_METHOD;
		}
		
		if (routine.getIs_noexcept()) {
			flags |= UFlags.L_FLAG_NO_EXCEPT;
		}

		if (routine.getIs_constexpr()) {
			flags |= UFlags.L_FLAG_CONSTEXPR;
		}

		if (routine.getIs_maybe_unused()) {
			flags |= UFlags.L_FLAG_MAYBE_UNUSED;
		}
		
		// The special kind adds at most one of the constructor, conversion, destructor or operator
		// flags.
		short specialKind = (short) routine.getSpecial_kind();
		if (specialKind == a_special_function_kind_tag.sfk_constructor.swigValue()) {
			flags |= UFlags.L_FLAG_CONSTRUCTOR;
		} else if (specialKind == a_special_function_kind_tag.sfk_conversion.swigValue()) {
			// conversion flag together with the operator flag
			flags |= _FLAGS_OPERATOR_CONVERSION_OPERATOR;
		} else if (specialKind == a_special_function_kind_tag.sfk_destructor.swigValue()) {
			flags |= UFlags.L_FLAG_DESTRUCTOR;
			// Destructors return here with the name '~' plus the class name, a void return type,
			// no parameters, no package and no template arguments, and they skip the entry-point
			// check below. Example: in class Foo the destructor is named ~Foo.
			return new NamedCppMethod(parentUnit, CppLanguage.VOID_TYPE,
					'~' + declaringType.getName(), mangledName, IModelGeneralType.EMPTY, UString.NO_LINES, flags, null,
					declaringType);
		} else if (specialKind == a_special_function_kind_tag.sfk_operator.swigValue()) {
			flags |= UFlags.L_FLAG_OPERATOR;
		}

		// A nameless constructor takes its class's name; any other nameless routine gets an empty
		// name.
		if (sName == null) {
			if (specialKind == a_special_function_kind_tag.sfk_constructor.swigValue()) {
				sName = declaringType.getName();
			} else {
				Logger.INSTANCE.warn("routine name is not set, defaulting to empty");
				sName = "";
			}
		}
		
		ICppModelMethod modelMethod = new NamedCppMethod(parentUnit, methodInfo._returnType, sName,
				mangledName, methodInfo._aParameterTypes, methodInfo._asParameterNames, flags, modelPackage,
				declaringType, AbstractCppGeneralType.getTemplateArguments(routine.getTemplate_arg_list(), context),
				context.getParsedFile().getProject());
		// The matcher works on a built method, so a match leads to a second construction with the
		// entry-point flag added, and the first instance is dropped.
		if (_ENTRY_POINT_MATCHER.match(modelMethod)) {
			// if the method is a main entry point
			flags |= UFlags.L_FLAG_ENTRY_POINT;
			// Regenerate the method including main flag
			modelMethod = new NamedCppMethod(parentUnit, methodInfo._returnType, sName, mangledName,
					methodInfo._aParameterTypes, methodInfo._asParameterNames, flags, modelPackage, declaringType,
					AbstractCppGeneralType.getTemplateArguments(routine.getTemplate_arg_list(), context),
					context.getParsedFile().getProject());
		}
		
		return modelMethod;
	}

	private static CppSourceRangeFactory getSourceRangeFactory(final ParseContext context) {
		return (CppSourceRangeFactory) context.getProperty("SOURCE_RANGE_FACTORY");
	}

	/**
	 * Static pool shared by every caller; only clear empties it.
	 */
	private static final WeakPool<ICppModelMethod> _METHODS = new WeakPool<ICppModelMethod>();

	/**
	 * Matcher taken from the entry-point model. createCppMethod uses it to recognise entry points
	 * beyond those EDG marks as main.
	 */
	private static final AbstractMethodMatcher<IModelDescriptor> _ENTRY_POINT_MATCHER = UModels.getModeler(ModelAspectId.ENTRY_POINT_MODEL);

	/**
	 * Creates and removes the per-unit context properties that the factory reads.
	 * parseModelUnitStarted must run before any getMethod(routine, context) call in a unit.
	 */
	public static class ParserListener extends AbstractParserListener {
		private final CppSourceRangeFactory _sourceRangeFactory;

		public ParserListener(final CppSourceRangeFactory sourceRangeFactory) {
			_sourceRangeFactory = sourceRangeFactory;	
		}

		@Override
		public void parseModelUnitStarted(final ParseContext context, final IEdgIlHeader ilHeader) {
			// A fresh map and a fresh list for each unit keep routine lookups and deferred methods
			// from carrying over between units.
			context.setProperty("EDG_ROUTINE_TO_MODEL_METHOD_MAP", new LinkedHashMap<IEdgRoutine, ICppModelMethod>());
			context.setProperty("UNCACHED_METHODS", new ArrayList<CppMethodRealDecorator>());
			context.setProperty("SOURCE_RANGE_FACTORY", _sourceRangeFactory);
		}
		
		@Override
		public void parseModelUnitFinished(final ParseContext context, final IEdgIlHeader ilHeader) {
			// Pools each deferred method and re-points its decorator at the wrapped model of the
			// pooled method, so anyone holding the decorator sees the shared instance. Null
			// entries are skipped.
			List<CppMethodRealDecorator> uncachedMethods = (List<CppMethodRealDecorator>)context.getProperty("UNCACHED_METHODS");
			for (CppMethodRealDecorator method : uncachedMethods) {
				if (method != null) {
					CppMethodRealDecorator cached = (CppMethodRealDecorator) CppMethodFactory.getMethod(method);
					method.setDecorated(cached.getDecorated());
				}
			}
			
			// Removed last, so any getMethod(routine, context) call after this point finds no map.
			context.removeProperty("EDG_ROUTINE_TO_MODEL_METHOD_MAP");
			context.removeProperty("UNCACHED_METHODS");
			context.removeProperty("SOURCE_RANGE_FACTORY");
		}
	}
}
