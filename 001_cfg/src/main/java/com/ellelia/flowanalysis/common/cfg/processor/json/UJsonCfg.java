/*
 * Converts flow-analysis model objects to short string tags and back, in four paired families:
 * exception blocks, variable visibility scopes, control flow elements and expressions. Each
 * get...Kind method turns an object into its tag by comparing its exact runtime class name against
 * a fixed list, and falls back to UNKNOWN with a warning. Each createNew... method reads a tag
 * under the key kind from an ICfgReadProcessor and builds the matching object. Blocks, scopes and
 * control flow elements come back empty from no-argument constructors, while most expressions
 * receive the reader and read their own remaining data. An unknown tag, or any Exception thrown
 * while reading, is logged and yields null, so callers must check the result; the class holds only
 * static constants and no mutable state.
 */
package com.ellelia.flowanalysis.common.cfg.processor.json;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROAssert;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROCatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.optimized.RODeallocation;
import com.ellelia.flowanalysis.common.cfg.element.optimized.RODefinition;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROLocalScope;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.optimized.RONoOp;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROSwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROTryBlock;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.CharConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.FixedPointConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.NamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.ExtendingCastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.util.logger.Logger;

/**
 * Has only static members, and the tag strings below are the stored vocabulary: a value produced
 * by a get method is read back only if the matching create method compares against the same
 * constant.
 */
public class UJsonCfg {

	/**
	 * Returned by the get methods for any unrecognised class; no create method has a branch for
	 * this text, so an element written as UNKNOWN reads back as null.
	 */
	private static final String _UNKNOWN = "UNKNOWN";	// describes unknown object
	
	
	// CFE description tags
	private static final String _THROW        = "Throw";
	/**
	 * Compared case-sensitively in createNewCFE; changing one of these strings changes both
	 * directions at once, but data already stored with the old text would reach the warn branch
	 * and read as null.
	 */
	private static final String _UNPROCESSED  = "Unprocessed";
	private static final String _LOCK_RELEASE = "LockRelease";
	private static final String _LOCK_ACQUIRE = "LockAcquire";
	private static final String _SCOPE_END    = "ScopeEnd";
	private static final String _SCOPE_START  = "ScopeStart";
	private static final String _NOOP         = "NoOp";
	private static final String _CALL         = "Call";
	private static final String _JUMP         = "Jump";
	private static final String _DEALLOCATION = "Deallocation";
	private static final String _DEFINITION   = "Definition";
	private static final String _RETURN       = "Return";
	private static final String _SWITCH       = "Switch";
	private static final String _IF           = "If";
	private static final String _ASSERT       = "Assert";
	
	
	// expression description tags
	private static final String _EXPR_TYPE_OPERATOR      = "TypeOperator";
	/**
	 * Expression tags need only differ from one another, not from the CFE tags above, because each
	 * create method compares only against its own family; the text "Call" appears in both sets.
	 */
	private static final String _EXPR_ALLOCATION         = "Alloc";
	private static final String _EXPR_ARRAY_INIT         = "Init";
	private static final String _EXPR_CAST               = "Cast";
	private static final String _EXPR_EXT_CAST           = "ExtCast";
	private static final String _EXPR_INSTANCEOF         = "InstanceOf";
	private static final String _EXPR_BINARY_OP          = "BinaryOp";
	private static final String _EXPR_UNARY_OP           = "UnaryOp";
	private static final String _EXPR_METHOD_CALL        = "Call";
	private static final String _EXPR_ARRAY_LENGTH       = "ArrayLen";
	private static final String _EXPR_ARRAY_ELEM_ACCESS  = "ArrayAccess";
	private static final String _EXPR_FIELD_ACCESS       = "FieldAccess";
	private static final String _EXPR_POINTER_DEREF      = "PtrDeref";
	private static final String _EXPR_NAMED_VAR          = "NamedVar";
	private static final String _EXPR_GLOBAL_VAR         = "GlobalVar";
	private static final String _EXPR_STATIC_VAR_INIT_GUARD = "StaticInitGuard";
	private static final String _EXPR_LOCAL_VAR          = "LocalVar";
	private static final String _EXPR_PARAMETER          = "Param";
	private static final String _EXPR_TEMP_VAR           = "Temp";
	private static final String _EXPR_THIS_REF           = "This";
	private static final String _EXPR_VAR_WRAPPER        = "VarWrapper";
	private static final String _EXPR_BOOL_CONST         = "BoolConst";
	private static final String _EXPR_DECIMAL_CONST      = "DEcimalConst";
	private static final String _EXPR_FIXED_POINT_CONST  = "FixedPointConst";
	private static final String _EXPR_INT_CONST          = "IntConst";
	private static final String _EXPR_CHAR_CONST         = "CharConst";
	private static final String _EXPR_STRING_CONST       = "StringConst";
	private static final String _EXPR_NULL_REF           = "Null";
	private static final String _EXPR_UNKNOWN_TYPED_VALUE= "UnknownTypedValue";
	private static final String _EXPR_UNKNOWN_VALUE      = "UnknownValue";
	private static final String _EXPR_DEFAULT_VALUE_PROVIDER = "DefaultValueProvider";
	private static final String _EXPR_UNKNOWN_VALUE_PROVIDER = "UnknownValueProvider";
	private static final String _EXPR_ARRAY_INIT_VALUE_PROVIDER = "ArrayInitValueProvider";

	
	// exception blocks description tags
	private static final String _BLOCK_SCOPE   = "Scope";
	/**
	 * Tags for the four exception block classes, shared by getBlockKind and createNewBlock.
	 */
	private static final String _BLOCK_TRY     = "Try";
	private static final String _BLOCK_CATCH   = "Catch";
	private static final String _BLOCK_FINALLY = "Finally";
	
	
	// variable visibility scopes description tags
	private static final String _SCOPE_LOCAL        = "Local";
	/**
	 * Tags for the three variable visibility scope classes, shared by getScopeKind and
	 * createNewScope.
	 */
	private static final String _SCOPE_CATCH_BLOCK  = "CatchBlock";
	private static final String _SCOPE_METHOD_PARAM = "MethodParam";

	
	/**
	 * The delimiter for source locations' elements
	 */
	public static final String SOURCE_LOC_ELEM_DELIM = "#";

	
	// tag for each exception block subclass including UNKNOWN
	public static String getBlockKind(IExceptionBlock block) {
		// Exact class-name equality is used instead of instanceof, so a subclass of ROTryBlock,
		// for example, matches no branch and yields UNKNOWN, and the order of the branches has no
		// effect. A null block throws NullPointerException here, which this method does not catch.
		String sClassName = block.getClass().getName();
		// Stays UNKNOWN unless one of the branches below replaces it.
		String sId = _UNKNOWN;
		if (ROScopeBlock.class.getName().equals(sClassName)) {
			sId = _BLOCK_SCOPE;
		} else if (ROTryBlock.class.getName().equals(sClassName)) {
			sId = _BLOCK_TRY;
		} else if (ROCatchBlock.class.getName().equals(sClassName)) {
			sId = _BLOCK_CATCH;
		} else if (ROFinallyBlock.class.getName().equals(sClassName)) {
			sId = _BLOCK_FINALLY;
		} else {
			Logger.INSTANCE.warn("Unknown block class: " + sClassName);
		}
		// Never null for a non-null block: either one of the four tags or UNKNOWN.
		return sId;
	}
	
	// restores exception block from the reader
	public static IExceptionBlock createNewBlock(ICfgReadProcessor reader) {
		// Any Exception from readString is caught below, so this method does not throw one; the
		// caller gets null instead.
		try {
			// Only the tag is read here; the block is built with its no-argument constructor, so
			// the caller still has to load the block's own data from the reader.
			String sId = reader.readString("kind");
			// Constants sit on the left of equals, so a null tag matches nothing and reaches the
			// warn branch instead of throwing. Matching is case-sensitive: "Try" gives a new
			// ROTryBlock, while "try" is logged as unknown and null is returned.
			if (_BLOCK_SCOPE.equals(sId)) {
				return new ROScopeBlock();
			} else if (_BLOCK_TRY.equals(sId)) {
				return new ROTryBlock();
			} else if (_BLOCK_CATCH.equals(sId)) {
				return new ROCatchBlock();
			} else if (_BLOCK_FINALLY.equals(sId)) {
				return new ROFinallyBlock();
			} else {
				Logger.INSTANCE.warn("Unknown block kind: " + sId);
			}
		} catch (Exception e) {
			// The failure is logged and swallowed, and control falls through to the null return,
			// so a caller cannot tell a read failure from an unknown tag.
			Logger.INSTANCE.error(e);
		}
		return null;
	}

	// tag for each variable visibility scope subclass including UNKNOWN
	public static String getScopeKind(VariableVisibilityScope scope) {
		// Same exact-name test as getBlockKind: an ROLocalScope gives "Local", and any other
		// class, including a subclass of one of the three, gives UNKNOWN. A null scope throws
		// NullPointerException.
		String sClassName = scope.getClass().getName();
		String sId = _UNKNOWN;
		if (ROLocalScope.class.getName().equals(sClassName)) {
			sId = _SCOPE_LOCAL;
		} else if (CatchBlockParameterScope.class.getName().equals(sClassName)) {
			sId = _SCOPE_CATCH_BLOCK;
		} else if (MethodParameterScope.class.getName().equals(sClassName)) {
			sId = _SCOPE_METHOD_PARAM;
		} else {
			Logger.INSTANCE.warn("Unknown scope class: " + sClassName);
		}
		return sId;
	}

	// restores variable visibility scope from the reader
	public static VariableVisibilityScope createNewScope(ICfgReadProcessor reader) {
		try {
			// The scope comes back empty from its no-argument constructor; any further scope data
			// has to be read by the caller.
			String sId = reader.readString("kind");
			if (_SCOPE_LOCAL.equals(sId)) {
				return new ROLocalScope();
			} else if (_SCOPE_CATCH_BLOCK.equals(sId)) {
				return new CatchBlockParameterScope();
			} else if (_SCOPE_METHOD_PARAM.equals(sId)) {
				return new MethodParameterScope();
			} else {
				Logger.INSTANCE.warn("Unknown scope kind: " + sId);
			}
		} catch (Exception e) {
			// Same handling as createNewBlock: the failure is logged and null is returned.
			Logger.INSTANCE.error(e);
		}
		return null;
	}

	// tag for each control flow element subclass including UNKNOWN
	public static String getCFEKind(IControlFlowElement element) {
		// Returns from inside each branch instead of assigning a variable; a miss logs a warning
		// and drops to the UNKNOWN return at the end. For example, an RONoOp yields "NoOp", and a
		// null element throws NullPointerException.
		String sClassName = element.getClass().getName();
		if (ROAssert.class.getName().equals(sClassName)) {
			return _ASSERT;
		} else if (ROIfStatement.class.getName().equals(sClassName)) {
			return _IF;
		} else if (ROSwitchStatement.class.getName().equals(sClassName)) {
			return _SWITCH;
		} else if (ROReturnStatement.class.getName().equals(sClassName)) {
			return _RETURN;
		} else if (RODefinition.class.getName().equals(sClassName)) {
			return _DEFINITION;
		} else if (RODeallocation.class.getName().equals(sClassName)) {
			return _DEALLOCATION;
		} else if (ROJumpInFlow.class.getName().equals(sClassName)) {
			return _JUMP;
		} else if (ROMethodCall.class.getName().equals(sClassName)) {
			return _CALL;
		} else if (RONoOp.class.getName().equals(sClassName)) {
			return _NOOP;
		} else if (ROScopeStart.class.getName().equals(sClassName)) {
			return _SCOPE_START;
		} else if (ROScopeEnd.class.getName().equals(sClassName)) {
			return _SCOPE_END;
		} else if (ROAcquireLockElement.class.getName().equals(sClassName)) {
			return _LOCK_ACQUIRE;
		} else if (ROReleaseLockElement.class.getName().equals(sClassName)) {
			return _LOCK_RELEASE;
		} else if (ROUnprocessedCodeElement.class.getName().equals(sClassName)) {
			return _UNPROCESSED;
		} else if (ROThrowStatement.class.getName().equals(sClassName)) {
			return _THROW;
		} else {
			Logger.INSTANCE.warn("Unknown CFE class: " + sClassName);
		}
		// Reached only when no branch matched, so the result is never null for a non-null element.
		return _UNKNOWN;
	}

	// restores control flow element from the reader
	public static IControlFlowElement createNewCFE(ICfgReadProcessor reader) {
		try {
			// As in createNewBlock, only the tag is consumed; the element is returned empty and
			// the caller fills it from the reader.
			String sId = reader.readString("kind");
			if (_ASSERT.equals(sId)) {
				return new ROAssert();
			} else if (_IF.equals(sId)) {
				return new ROIfStatement();
			} else if (_SWITCH.equals(sId)) {
				return new ROSwitchStatement();
			} else if (_RETURN.equals(sId)) {
				return new ROReturnStatement();
			} else if (_DEFINITION.equals(sId)) {
				return new RODefinition();
			} else if (_DEALLOCATION.equals(sId)) {
				return new RODeallocation();
			} else if (_JUMP.equals(sId)) {
				return new ROJumpInFlow();
			} else if (_CALL.equals(sId)) {
				return new ROMethodCall();
			} else if (_NOOP.equals(sId)) {
				return new RONoOp();
			} else if (_SCOPE_START.equals(sId)) {
				return new ROScopeStart();
			} else if (_SCOPE_END.equals(sId)) {
				return new ROScopeEnd();
			} else if (_LOCK_ACQUIRE.equals(sId)) {
				return new ROAcquireLockElement();
			} else if (_LOCK_RELEASE.equals(sId)) {
				return new ROReleaseLockElement();
			} else if (_UNPROCESSED.equals(sId)) {
				return new ROUnprocessedCodeElement();
			} else if (_THROW.equals(sId)) {
				return new ROThrowStatement();
			} else {
				Logger.INSTANCE.warn("Unknown CFE kind: " + sId);
			}
		} catch (Exception e) {
			// Logged and swallowed, so an element whose tag cannot be read turns into null.
			Logger.INSTANCE.error(e);
		}
		return null;
	}

	// tag for each expression subclass including UNKNOWN
	public static String getExprKind(IExpression expr) {
		// Same exact class-name matching: NamedVariable, GlobalVariable, LocalVariable and
		// Parameter each need their own branch, and an object of any unlisted class, even a
		// subclass of a listed one, is tagged UNKNOWN.
		String sClassName = expr.getClass().getName();
		if (TypeOperatorExpression.class.getName().equals(sClassName)) {
			return _EXPR_TYPE_OPERATOR;
		} else if (AllocationExpression.class.getName().equals(sClassName)) {
			return _EXPR_ALLOCATION;
		} else if (ArrayInitExpression.class.getName().equals(sClassName)) {
			return _EXPR_ARRAY_INIT;
		} else if (CastOperatorExpression.class.getName().equals(sClassName)) {
			return _EXPR_CAST;
		} else if (ExtendingCastOperatorExpression.class.getName().equals(sClassName)) {
			return _EXPR_EXT_CAST;
		} else if (InstanceofOperatorExpression.class.getName().equals(sClassName)) {
			return _EXPR_INSTANCEOF;
		} else if (BinaryOperatorExpression.class.getName().equals(sClassName)) {
			return _EXPR_BINARY_OP;
		} else if (UnaryOperatorExpression.class.getName().equals(sClassName)) {
			return _EXPR_UNARY_OP;
		} else if (ROMethodCall.class.getName().equals(sClassName)) {
			return _EXPR_METHOD_CALL;
		} else if (ArrayLengthAccess.class.getName().equals(sClassName)) {
			return _EXPR_ARRAY_LENGTH;
		} else if (ArrayElementAccess.class.getName().equals(sClassName)) {
			return _EXPR_ARRAY_ELEM_ACCESS;
		} else if (FieldAccess.class.getName().equals(sClassName)) {
			return _EXPR_FIELD_ACCESS;
		} else if (PointerDeref.class.getName().equals(sClassName)) {
			return _EXPR_POINTER_DEREF;
		} else if (NamedVariable.class.getName().equals(sClassName)) {
			return _EXPR_NAMED_VAR;
		} else if (GlobalVariable.class.getName().equals(sClassName)) {
			return _EXPR_GLOBAL_VAR;
		} else if (StaticVariableInitializationGuard.class.getName().equals(sClassName)) {
			return _EXPR_STATIC_VAR_INIT_GUARD;
		} else if (LocalVariable.class.getName().equals(sClassName)) {
			return _EXPR_LOCAL_VAR;
		} else if (Parameter.class.getName().equals(sClassName)) {
			return _EXPR_PARAMETER;
		} else if (TemporaryVariable.class.getName().equals(sClassName)) {
			return _EXPR_TEMP_VAR;
		} else if (ThisReference.class.getName().equals(sClassName)) {
			return _EXPR_THIS_REF;
		} else if (VariableWrapper.class.getName().equals(sClassName)) {
			return _EXPR_VAR_WRAPPER;
		} else if (BooleanConstant.class.getName().equals(sClassName)) {
			return _EXPR_BOOL_CONST;
		} else if (DecimalConstant.class.getName().equals(sClassName)) {
			return _EXPR_DECIMAL_CONST;
		} else if (FixedPointConstant.class.getName().equals(sClassName)) {
			return _EXPR_FIXED_POINT_CONST;
		} else if (IntegerConstant.class.getName().equals(sClassName)) {
			return _EXPR_INT_CONST;
		} else if (CharConstant.class.getName().equals(sClassName)) {
			return _EXPR_CHAR_CONST;
		} else if (StringConstant.class.getName().equals(sClassName)) {
			return _EXPR_STRING_CONST;
		} else if (NullReference.class.getName().equals(sClassName)) {
			return _EXPR_NULL_REF;
		} else if (UnknownTypedValue.class.getName().equals(sClassName)) {
			return _EXPR_UNKNOWN_TYPED_VALUE;
		} else if (UnknownValue.class.getName().equals(sClassName)) {
			return _EXPR_UNKNOWN_VALUE;
		} else if (DefaultValueProvider.class.getName().equals(sClassName)) {
			return _EXPR_DEFAULT_VALUE_PROVIDER;
		} else if (UnknownValueProvider.class.getName().equals(sClassName)) {
			return _EXPR_UNKNOWN_VALUE_PROVIDER;
		} else if (ArrayInitValueProvider.class.getName().equals(sClassName)) {
			return _EXPR_ARRAY_INIT_VALUE_PROVIDER;
		} else {
			Logger.INSTANCE.warn("Unknown expression class: " + sClassName);
		}
		// Reached only when no branch matched; getExprKind never returns null for a non-null
		// argument.
		return _UNKNOWN;
	}

	// restores expression from the reader
	public static IExpression createNewExpression(ICfgReadProcessor reader) {
		try {
			// The tag is read first and the same reader is then handed to the chosen constructor,
			// which reads the expression's remaining data itself, unlike the other create methods,
			// which only build empty objects.
			String sId = reader.readString("kind");
			if (_EXPR_TYPE_OPERATOR.equals(sId)) {
				return new TypeOperatorExpression(reader);
			} else if (_EXPR_ALLOCATION.equals(sId)) {
				return new AllocationExpression(reader);
			} else if (_EXPR_ARRAY_INIT.equals(sId)) {
				return new ArrayInitExpression(reader);
			} else if (_EXPR_CAST.equals(sId)) {
				return new CastOperatorExpression(reader);
			} else if (_EXPR_EXT_CAST.equals(sId)) {
				return new ExtendingCastOperatorExpression(reader);
			} else if (_EXPR_INSTANCEOF.equals(sId)) {
				return new InstanceofOperatorExpression(reader);
			} else if (_EXPR_BINARY_OP.equals(sId)) {
				BinaryOperator bop = BinaryOperator.AND;
				InequalityOperator iop = InequalityOperator.GREATER_THAN;
				return new BinaryOperatorExpression(reader);
			} else if (_EXPR_UNARY_OP.equals(sId)) {
				UnaryOperator uop = UnaryOperator.ADDRESS;
				return new UnaryOperatorExpression(reader);
			} else if (_EXPR_ARRAY_LENGTH.equals(sId)) {
				return new ArrayLengthAccess(reader);
			} else if (_EXPR_ARRAY_ELEM_ACCESS.equals(sId)) {
				// The freshly read object is passed to ArrayElementAccess.get and that call's
				// return value is the result, so the caller may receive a different instance from
				// the one just constructed.
				return ArrayElementAccess.get(new ArrayElementAccess(reader));
			} else if (_EXPR_FIELD_ACCESS.equals(sId)) {
				return new FieldAccess(reader);
			} else if (_EXPR_POINTER_DEREF.equals(sId)) {
				return new PointerDeref(reader);
			} else if (_EXPR_NAMED_VAR.equals(sId)) {
				return new NamedVariable(reader);
			} else if (_EXPR_GLOBAL_VAR.equals(sId)) {
				// Global variables and static initialization guards both go through
				// GlobalVariable.getGlobalVariable, whose return value replaces the freshly read
				// object.
				return GlobalVariable.getGlobalVariable(new GlobalVariable(reader));
			} else if (_EXPR_STATIC_VAR_INIT_GUARD.equals(sId)) {
				return GlobalVariable.getGlobalVariable(new StaticVariableInitializationGuard(reader));
			} else if (_EXPR_LOCAL_VAR.equals(sId)) {
				return new LocalVariable(reader);
			} else if (_EXPR_PARAMETER.equals(sId)) {
				return new Parameter(reader);
			} else if (_EXPR_TEMP_VAR.equals(sId)) {
				return new TemporaryVariable(reader);
			} else if (_EXPR_THIS_REF.equals(sId)) {
				// Only the type of the read ThisReference is kept; the returned object comes from
				// ThisReference.get for that type, and the temporary instance is discarded.
				return ThisReference.get(new ThisReference(reader).getType());
			} else if (_EXPR_VAR_WRAPPER.equals(sId)) {
				return new VariableWrapper(reader);
			} else if (_EXPR_BOOL_CONST.equals(sId)) {
				// Boolean, decimal and integer constants are passed through their class's get
				// method, whereas fixed-point, char and string constants below are returned
				// exactly as constructed.
				return BooleanConstant.get(new BooleanConstant(reader));
			} else if (_EXPR_DECIMAL_CONST.equals(sId)) {
				return DecimalConstant.get(new DecimalConstant(reader));
			} else if (_EXPR_FIXED_POINT_CONST.equals(sId)) {
				return new FixedPointConstant(reader);
			} else if (_EXPR_INT_CONST.equals(sId)) {
				return IntegerConstant.get(new IntegerConstant(reader));
			} else if (_EXPR_CHAR_CONST.equals(sId)) {
				return new CharConstant(reader);
			} else if (_EXPR_STRING_CONST.equals(sId)) {
				return new StringConstant(reader);
			} else if (_EXPR_NULL_REF.equals(sId)) {
				// No reader call for this tag: the shared NullReference.INSTANCE is returned, so
				// nothing past the tag is consumed by this method.
				return NullReference.INSTANCE;
			} else if (_EXPR_UNKNOWN_TYPED_VALUE.equals(sId)) {
				return new UnknownTypedValue(reader);
			} else if (_EXPR_UNKNOWN_VALUE.equals(sId)) {
				// Built without the reader, so nothing beyond the tag is read for it, and each
				// occurrence yields a new object.
				return new UnknownValue();
			} else if (_EXPR_DEFAULT_VALUE_PROVIDER.equals(sId)) {
				// This tag and the unknown-value-provider tag return shared objects, a static
				// field and getInstance, without reading further, while ArrayInitValueProvider
				// below reads its own data from the reader.
				return DefaultValueProvider.INSTANCE;
			} else if (_EXPR_UNKNOWN_VALUE_PROVIDER.equals(sId)) {
				return UnknownValueProvider.getInstance();
			} else if (_EXPR_ARRAY_INIT_VALUE_PROVIDER.equals(sId)) {
				return new ArrayInitValueProvider(reader);
			} else {
				Logger.INSTANCE.warn("Unknown expression kind: " + sId);
			}
		} catch (Exception e) {
			// An Exception from any expression constructor is logged here and turns the whole
			// expression into null rather than reaching the caller.
			Logger.INSTANCE.error(e);
		}
		// Reached both after an unknown tag and after a caught exception.
		return null;
	}


}
