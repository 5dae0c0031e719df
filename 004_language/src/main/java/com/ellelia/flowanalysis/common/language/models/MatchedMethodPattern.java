/*
 * Describes a method pattern used for matching. It adds four things to what ModelMethod keeps:
 * whether the parameter count is left open, with -1 marking that, whether matches may come from
 * subclasses, optional modifiers and an optional return type name. Each constructor forwards its
 * name, count and type names to the superclass and sets these four final fields, so an instance
 * never changes after construction. equals, hashCode and toString add these fields to the
 * superclass view, and createConstructor builds an unnamed constructor pattern.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.matchers.ModelModifier;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UArrays;

public class MatchedMethodPattern extends ModelMethod
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * True when the pattern accepts any number of parameters. It is set from a count of -1, or by
	 * the constructors that take no count.
	 */
	private final boolean _isParametersCountUndefined;
	private final boolean _inSublasses;
	private final ModelModifier[] _modelModifiers;
	private final String _returnTypeName;

	/**
	 * Creates matched method
	 * @param methodName it's name
	 * @param inSubclasses if it is in superclass or it is exactly in this class
	 */
	public MatchedMethodPattern(String methodName, boolean inSubclasses) {
		// Passes -1 as the count and no known parameter types, so any arity matches.
		super(methodName, -1, inSubclasses, false, UString.NO_LINES, null);

		_isParametersCountUndefined = true;
		_inSublasses = inSubclasses;
		_modelModifiers = null;
		_returnTypeName = null;
	}

	/**
	 * Creates matched method
	 * @param methodName it's name
	 * @param inSubclasses if it is in superclass or it is exactly in this class
	 * @param signature method signature with generic types
	 */
	public MatchedMethodPattern(String methodName, boolean inSubclasses, String signature) {
		super(methodName, inSubclasses, signature);

		// The count is marked undefined even though a signature is given.
		_isParametersCountUndefined = true;
		_inSublasses = inSubclasses;
		_modelModifiers = null;
		_returnTypeName = null;
	}

	public MatchedMethodPattern(String methodName, int parametersCount, boolean inSubclasses) {
		super(methodName, parametersCount, inSubclasses, false, UString.NO_LINES, null);

		// Only -1 counts as undefined; any other value, including 0, is kept as a fixed count.
		_isParametersCountUndefined = parametersCount == -1;
		_inSublasses = inSubclasses;
		_modelModifiers = null;
		_returnTypeName = null;
	}

	public MatchedMethodPattern(String methodName, 
			int parametersCount, 
			boolean inSubclasses,
			String[] knownParameterGeneralTypeNames) {
		super(methodName, parametersCount, inSubclasses, false, knownParameterGeneralTypeNames, null);

		_isParametersCountUndefined = parametersCount == -1;
		_inSublasses = inSubclasses;
		_modelModifiers = null;
		_returnTypeName = null;
	}

	public MatchedMethodPattern(String methodName, 
			int parametersCount, 
			boolean inSubclasses,
			boolean isConstructor) {
		super(methodName, parametersCount, inSubclasses, isConstructor, UString.NO_LINES, null);

		_isParametersCountUndefined = parametersCount == -1;
		_inSublasses = inSubclasses;
		_modelModifiers = null;
		_returnTypeName = null;
	}

	public MatchedMethodPattern(String methodName,
							 int parametersCount, 
							 boolean inSubclasses,
							 boolean isConstructor,
							 String[] knownParameterGeneralTypeNames,
							 ModelModifier[] modifiers) {
		super(methodName, parametersCount, inSubclasses, isConstructor, knownParameterGeneralTypeNames, null);

		_isParametersCountUndefined = parametersCount == -1;
		_inSublasses = inSubclasses;
		_modelModifiers = modifiers;
		_returnTypeName = null;
	}

	public MatchedMethodPattern(String methodName,
								int parametersCount, 
								boolean inSubclasses,
								String[] knownParameterGeneralTypeNames,
								ModelModifier[] modifiers,
								String returnedGeneralTypeName) {
		// This form always builds a non-constructor pattern. It is the only constructor that sets
		// a return type name.
		super(methodName, parametersCount, inSubclasses, false, knownParameterGeneralTypeNames, null);

		_isParametersCountUndefined = parametersCount == -1;
		_inSublasses = inSubclasses;
		_modelModifiers = modifiers;
		_returnTypeName = returnedGeneralTypeName;
	}

	public MatchedMethodPattern(String methodName, MatchedMethodPattern other) {
		// Copies every field of other except the name; the modifiers array is shared, not cloned.
		super(methodName, other);

		_isParametersCountUndefined = other._isParametersCountUndefined;
		_inSublasses = other._inSublasses;
		_modelModifiers = other._modelModifiers;
		_returnTypeName = other._returnTypeName;
	}

	/**
	 * @return if it is in superclass or it is exactly in this class
	 */
	public boolean matchInSubclasses() {
		return _inSublasses;
	}

	public boolean isParametersCountUndefined() {
		return _isParametersCountUndefined;
	}

	public String getReturnTypeName() {
		return _returnTypeName;
	}

	public ModelModifier[] getModifiers() {
		return _modelModifiers;
	}

	@Override
	public boolean equals(Object obj) {
		// Beyond what ModelMethod.equals checks, this requires the exact same class, modifiers
		// with equal contents as judged by UArrays.equalContents, and equal return type names,
		// where two nulls match.
		if (super.equals(obj) && getClass().equals(obj.getClass())) {
			MatchedMethodPattern other = (MatchedMethodPattern) obj;

			if(!UArrays.equalContents(_modelModifiers, other._modelModifiers)) {
				return false;
			}
			
			return _returnTypeName != null ? _returnTypeName.equals(other._returnTypeName) :
												other._returnTypeName == null;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Mixes in the two flags as 0 or 1, treats null modifiers or a null return type as 0, and
		// uses the multiplier 37 at each step.
		int result = super.hashCode();
		result = 37 * result + (_inSublasses ? 1 : 0);
		result = 37 * result + (_isParametersCountUndefined ? 1 : 0);
		result = 37 * result + ( _modelModifiers != null ? UArrays.hashCode(_modelModifiers) : 0);
		result = 37 * result + ( _returnTypeName != null ? _returnTypeName.hashCode() : 0);
		
		return result;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder( getName() );
		sb.append( "[" );
		// Example: name foo, an undefined count, subclass matching on and no declaring type give
		// foo[...],defInSubclasses=true. If getNumberOfParameters returns 2, subclass matching is
		// off and the declaring type is a.B, the result is foo[2],defInSubclasses=false,a.B.
		if (isParametersCountUndefined())
		{
			sb.append( "..." );	
		}
		else
		{
			sb.append( getNumberOfParameters() );
		}
		sb.append( "]" );
		
		sb.append(",");
		
		if (matchInSubclasses())
			sb.append( "defInSubclasses=true" );
		else
			sb.append( "defInSubclasses=false" );
		if (getDeclaringType() != null)
		{
			sb.append(",");
			sb.append( getDeclaringType().getFullyQualifiedName() );
		}
		
		return sb.toString();
	}

	/**
	 * Shared zero-length array to return instead of allocating an empty one.
	 */
	public static final MatchedMethodPattern[] EMPTY = new MatchedMethodPattern[0];

	public static MatchedMethodPattern createConstructor(int parametersCount, 
														String[] knownParameterGeneralTypeNames,
														ModelModifier[] modifiers) {
		// Builds a pattern with a null name, no subclass matching and the constructor flag set;
		// the return type name stays null.
		return new MatchedMethodPattern(
				null, 
				parametersCount, 
				false,
				true, 
				knownParameterGeneralTypeNames,
				modifiers);

	}
}
