/*
 * Static helpers that describe and classify precondition arguments by their runtime type. The
 * name, kind, signature and description-type getters test for VariableDescriptionArgument,
 * ParentableVariableArgument or TypedArgument. When the test fails they fall back to a plainer
 * getter or to the string "unknown", so callers can pass any argument without casting it first.
 * splitByParent walks the parent chain recursively through getParent and lists the outermost
 * ancestor first. The boolean predicates recognise boolean and zero integer constants,
 * pointer-typed arguments, enum members, dereferences of integer constants and local array
 * initialisers.
 */
package com.ellelia.flowanalysis.common.precondition.argument.utils;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.ArrayInitArgument;
import com.ellelia.flowanalysis.common.precondition.argument.PointerDerefArgument;
import com.ellelia.flowanalysis.common.precondition.argument.SimpleLValueArgument;
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentOld;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.ParentableVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.BooleanConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.presentation.UPresentation;
import com.ellelia.flowanalysis.common.precondition.argument.unary.AddressOfArgument;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class UArgument {

	/**
	 * Each argument's chain is appended in input order, so an empty input gives an empty list.
	 * Nothing is de-duplicated: two arguments that share a parent each contribute that parent, so
	 * it appears twice.
	 */
	public static List<VariableDescriptionArgument> splitByParent(List<VariableDescriptionArgument> arguments) {
		List<VariableDescriptionArgument> result = new ArrayList<VariableDescriptionArgument>();
		for (VariableDescriptionArgument arg : arguments) {
			result.addAll(splitByParent(arg));
		}
		return result;
	}

	/**
	 * The root of the chain comes first. For an argument a whose parent is b, whose parent is c,
	 * the result is [c, b, a]. An argument that cannot have a parent gives a one-element list.
	 */
	public static List<VariableDescriptionArgument> splitByParent(VariableDescriptionArgument argument) {
		List<VariableDescriptionArgument> result = new ArrayList<VariableDescriptionArgument>();
		splitByParent(argument, result);
		return result;
	}

	/**
	 * Arguments that are not variable descriptions have no name, so their presentation string
	 * stands in for one.
	 */
	public static String getName(Argument argument) {
		if (argument instanceof VariableDescriptionArgument) {
			return ((VariableDescriptionArgument) argument).getName();
		}

		return argument.getPresentation();
	}

	/**
	 * Only parentable arguments can build a name that includes their parents; any other variable
	 * argument answers with its own name.
	 */
	public static String getNameWithParent(VariableDescriptionArgument argument) {
		if (argument instanceof ParentableVariableArgument) {
			return ((ParentableVariableArgument) argument).getNameWithParent();
		}

		return argument.getName();
	}

	public static String getKindWithParent(VariableDescriptionArgument argument) {
		if (argument instanceof ParentableVariableArgument) {
			return ((ParentableVariableArgument) argument).getKindWithParent();
		}

		return argument.getKind();
	}

	public static String getSignatureWithParent(VariableDescriptionArgument argument) {
		if (argument instanceof ParentableVariableArgument) {
			return ((ParentableVariableArgument) argument).getSignatureWithParent();
		}

		return argument.getSignature();
	}

	public static String getVarDescTypeWithParent(VariableDescriptionArgument argument) {
		if (argument instanceof ParentableVariableArgument) {
			return ((ParentableVariableArgument) argument).getVarDescTypeWithParent();
		}

		return argument.getVariableDescriptionType();
	}

	/**
	 * The cast routes the call to the VariableDescriptionArgument overload. Without it, overload
	 * resolution would pick this Argument overload again and recurse until the stack overflows.
	 */
	public static String getKindWithParent(Argument argument) {
		if (argument instanceof VariableDescriptionArgument) {
			return getKindWithParent((VariableDescriptionArgument) argument);
		}

		return "unknown";
	}

	/**
	 * Any non-variable argument, such as a constant, reports "unknown" rather than null.
	 */
	public static String getSignature(Argument argument) {
		if (argument instanceof VariableDescriptionArgument) {
			return ((VariableDescriptionArgument) argument).getSignature();
		}

		return "unknown";
	}

	/**
	 * The test here is against TypedArgument, not VariableDescriptionArgument, so a typed argument
	 * that is not a variable description still gets its own description type.
	 */
	public static String getVariableDescriptionType(Argument argument) {
		if (argument instanceof TypedArgument) {
			return ((TypedArgument) argument).getVariableDescriptionType();
		}

		return "unknown";
	}

	/**
	 * A by-reference type is unwrapped once to its element type, then const is stripped, so the
	 * presentation shows the referred-to type. Only one level is unwrapped, and a null type
	 * throws.
	 */
	public static String getPresentationType(IModelGeneralType type) {
		if (type.isByRef()) {
			type = type.getElementType();
		}
		return UPresentation.getTypePresentation(UModelGeneralType.stripConst(type));
	}

	/**
	 * AddressOfArgument is checked first and counts as a pointer without looking at any type.
	 * Other typed arguments ask their model type, and untyped ones answer false.
	 */
	public static boolean isPointerType(Argument argument) {
		if (argument instanceof AddressOfArgument) {
			return true;
		}

		if (argument instanceof TypedArgument) {
			return ((TypedArgument) argument).getType().isPointer();
		}

		return false;
	}

	/**
	 * A non-boolean argument is neither a true constant nor a false constant, so both this
	 * predicate and isFalseConstant return false for it.
	 */
	public static boolean isTrueConstant(Argument argument) {
		return argument instanceof BooleanConstantArgument && ((BooleanConstantArgument) argument).getValue();
	}

	public static boolean isFalseConstant(Argument argument) {
		return argument instanceof BooleanConstantArgument && !((BooleanConstantArgument) argument).getValue();
	}

	public static boolean isZeroConstant(Argument argument) {
		return argument instanceof IntegerConstantArgument && ((IntegerConstantArgument) argument).intValue() == 0;
	}

	/**
	 * This matches a dereference whose direct parent is an integer constant. A dereference of a
	 * variable or of a nested expression does not match.
	 */
	public static boolean isPointerDerefOfIntegerConstant(Argument argument) {
		if (argument instanceof PointerDerefArgument &&
				((PointerDerefArgument) argument).getParent() instanceof IntegerConstantArgument) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true only when all of these hold: the argument is a SimpleLValueArgument, the simple
	 * type of its value carries the enum flag, the value is a GlobalVariable, and that variable's
	 * enclosing element is the enum type itself. A global variable of enum type that is declared
	 * elsewhere returns false.
	 */
	public static boolean isEnumValueArgument(Argument argument) {
		if (argument instanceof SimpleLValueArgument) {
			final SimpleLValueArgument argumentType = (SimpleLValueArgument) argument;
			final ILValue value = argumentType.getValue();
			final IModelGeneralType type = value.getType();
			final IModelType simpleType = type.getSimpleType();
			if (simpleType != null && UFlags.isEnum(simpleType.getFlags())) {
				// Any lvalue of enum type that is not a global variable, such as a local variable,
				// is not treated as an enum member.
				if (!(value instanceof GlobalVariable)) {
					return false;
				}

				final IModelElement enclosingElement = ((GlobalVariable) value).getEnclosingElement();

				return enclosingElement.equals(simpleType);

			}
		}
		return false;
	}

	/**
	 * Element accesses of the old form are peeled recursively down to their array. An access such
	 * as init[i][j] on an array initialiser reduces to init and returns true.
	 */
	public static boolean isLocalArrayInit(Argument argument) {
		if (argument instanceof ArrayInitArgument) {
			return true;
		}

		if (argument instanceof ArrayElementAccessArgumentOld) {
			ArrayElementAccessArgumentOld access = (ArrayElementAccessArgumentOld) argument;
			return isLocalArrayInit(access.getArrayArgument());
		}

		return false;
	}

	/**
	 * An argument without a type cannot be primitive, so it returns false.
	 */
	public static boolean isPrimitiveTypeArgument(Argument argument) {
		if (!(argument instanceof TypedArgument)) {
			return false;
		}

		TypedArgument argumentType = (TypedArgument) argument;
		IModelGeneralType type = argumentType.getType();
		return type.isPrimitive();

	}

	/**
	 * The parent is recursed into before the argument itself is added, which puts ancestors ahead
	 * of descendants. The recursion stops where getParent returns null, and its depth equals the
	 * length of the chain.
	 */
	private static void splitByParent(VariableDescriptionArgument argument, List<VariableDescriptionArgument> output) {
		VariableDescriptionArgument parent = getParent(argument);

		if (parent != null) {
			splitByParent(parent, output);
		}

		output.add(argument);
	}

	/**
	 * Returns null both for arguments that cannot have a parent and for a parentable argument at
	 * the root of its chain.
	 */
	public static VariableDescriptionArgument getParent(VariableDescriptionArgument argument) {
		if (argument instanceof ParentableVariableArgument) {
			return ((ParentableVariableArgument) argument).getParent();
		}

		return null;
	}
}
