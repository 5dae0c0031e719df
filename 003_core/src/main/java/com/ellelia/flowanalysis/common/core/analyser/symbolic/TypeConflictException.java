package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

/**
 * The exception which is thrown when type conflict occurs.
 */
public class TypeConflictException extends SymbolicSimulationException {
	
	private static final long serialVersionUID = -1L;

	public TypeConflictException(RefineableType.CheckResult checkResult, IModelGeneralType conflictType) {
		// With an extended type in the result the message says the type is T2; otherwise it names
		// the denied type as what it is not.
		this(prepareMessage(checkResult, conflictType));
	}
	
	public TypeConflictException(String sMessage) {
		super(sMessage);
	}

	public static TypeConflictException createCanntBeNotType1BecauseItIsType2(
			IMethodCall methodCall, IModelType definedType) {
		// T1 here is a description built from the overridden method, not a type name.
		return new TypeConflictException(formatCantBeType1BecauseItIsType2Message(
				"unknown type overriding method " + methodCall.getTargetMethod(), //$NON-NLS-N$
				definedType.getFullyQualifiedName()));
	}
	
	public static TypeConflictException createCanntBeNotType1BecauseItIsType2(
			IModelGeneralType type1, RefineableGeneralType type2) {
		return new TypeConflictException(formatCantBeNotType1BecauseItIsType2Message(
			UModelGeneralType.getName(type1), type2.toString()));
	}

	public static TypeConflictException createNewExtendedTypeDeniedTypeConflict(
			IModelType newExtendedType, IModelType deniedType) {
		return new TypeConflictException(formatCantBeType1BecauseItIsNotType2Message(
				newExtendedType.getFullyQualifiedName(), deniedType.getFullyQualifiedName()));
	}

	public static TypeConflictException createNewDeniedTypeExtendedTypeConflict(
			IModelType newDeniedType, IModelType extendedType) {
		return new TypeConflictException(formatCantBeNotType1BecauseItIsType2Message(
				newDeniedType.getFullyQualifiedName(), extendedType.getFullyQualifiedName()));
	}
	
	public static TypeConflictException createNewExtendedTypeExtendedTypeConflict(
			IModelType newExtendedType, IModelType extendedType) {
		return new TypeConflictException(formatCantBeType1BecauseItIsType2Message(
				newExtendedType, extendedType));
	}
	
	public static TypeConflictException createNewExtendedTypeKnownTypeConflict(
			IModelType newExtendedType, IModelType knownType) {
		return new TypeConflictException(formatCantBeType1BecauseItIsType2Message(
				newExtendedType, knownType));
	}

	/**
	 * When the result has no extended type, its denied type is used; getDeniedType is then
	 * expected to be non-null.
	 */
	private static String prepareMessage(RefineableType.CheckResult checkResult, IModelGeneralType conflictType) {
		String sGeneralTypeName = UModelGeneralType.getName(conflictType);
		IModelGeneralType extendedType = checkResult.getExtendedType();
		if (extendedType != null) {
			return formatCantBeType1BecauseItIsType2Message(
					sGeneralTypeName, extendedType.getName());
		} else {
			return formatCantBeType1BecauseItIsNotType2Message(sGeneralTypeName,
					checkResult.getDeniedType().getName());	
		}
	}

	/**
	 * Type1 can not be type1 because it is type2.
	 * @param type1 type1
	 * @param type2 type2 
	 * @return Formated message
	 */
	private static String formatCantBeType1BecauseItIsType2Message(
			IModelType type1, IModelType type2) {
		return formatCantBeType1BecauseItIsType2Message(type1.getFullyQualifiedName(),
				type2.getFullyQualifiedName());
	}
	
	/**
	 * Type can not be type1 because it is type2.
	 * @param sType1Name type1 
	 * @param sType2Name type2
	 * @return Formated message
	 */
	public static String formatCantBeType1BecauseItIsType2Message(String sType1Name,
			String sType2Name) {
		return formatTwoTypesMessage(
				"Type cannot be T1 because it is T2", sType1Name, sType2Name);
	}
	
	/**
	 * Type can not be refined to not be type1 because it is type2.
	 * @param sType1Name type1 
	 * @param sType2Name type2
	 * @return Formated message
	 */
	public static String formatCantBeNotType1BecauseItIsType2Message(String sType1Name,
			String sType2Name) {
		return formatTwoTypesMessage(
				"Type can not be refined to don't be T1 because it is T2", sType1Name, sType2Name);
	}
	
	/**
	 * Type can not be type1 because it is not type2.
	 * @param sType1Name type1 
	 * @param sType2Name type2
	 * @return Formated message
	 */
	public static String formatCantBeType1BecauseItIsNotType2Message(String sType1Name,
			String sType2Name) {
		return formatTwoTypesMessage(
				"Type cannot be T1 because it is not T2", sType1Name, sType2Name);
	}

	/**
	 * Formats message for two types:<br>
	 * head message, [Line break]<br>
	 * T1: type1Name, T2: type2Name <br>
	 * 
	 * @param sHeadMessage head message
	 * @param sType1Name name of type 1
	 * @param sType2Name name of type 2
	 * @return Formated message
	 */
	private static String formatTwoTypesMessage(String sHeadMessage,
			String sType1Name, String sType2Name) {
		// Example: head "Type cannot be T1 because it is T2" with names A and B gives the head, a
		// line break, then "T1: A, T2: B".
		return formatMessageWithHead(sHeadMessage, "T1: {0}, T2: {1}", //$NON-NLS-N$
				new Object[] { sType1Name, sType2Name });
	}
}
