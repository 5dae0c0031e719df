/*
 * Records, for one method, whether each parameter, the returned value and the receiver are
 * affected, each as an LValueDescriptor. The BitSet and boolean constructors convert flags into
 * AFFECTED or NOT_AFFECTED descriptors and chain down to the provider-based constructor, which
 * stores the three parts. Parameter lookups go through an ILValueDescriptorsProvider. The nested
 * SimpleLValueDescriptorsProvider backs it with an array and answers NOT_AFFECTED for any position
 * past the end.
 */
package com.ellelia.flowanalysis.common.language.models;

import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;

public class MethodDescriptor implements IMethodDescriptor, Serializable
{
	private static final long serialVersionUID = -7000233902295169409L;
	
	/**
	 * Answers per-position parameter descriptors; equality and hashing delegate to it.
	 */
	private final ILValueDescriptorsProvider _affectedParameters;
    private final LValueDescriptor _returnedValueAffected;
    private final LValueDescriptor _thisValueAffected;

	public MethodDescriptor(BitSet affectedParameters, 
							boolean bReturnValueAffected, 
							boolean bThisValueAffected)
	{
		this(
			getLValueDescriptors( affectedParameters ),
			getLValueDescriptor( bReturnValueAffected ),
			getLValueDescriptor( bThisValueAffected )
		);
	}

	public MethodDescriptor(LValueDescriptor[] aAffectedParameters, 
							LValueDescriptor returnValueAffected, 
							LValueDescriptor thisValueAffected)
	{
		this(
			new SimpleLValueDescriptorsProvider( aAffectedParameters ),
			returnValueAffected,
			thisValueAffected
		);
	}

	public MethodDescriptor(ILValueDescriptorsProvider affectedParameters, 
			LValueDescriptor returnValueAffected, 
			LValueDescriptor thisValueAffected)
	{
		_affectedParameters = affectedParameters;
		_returnedValueAffected = returnValueAffected;
		_thisValueAffected = thisValueAffected;
	}

	@Override
	public final LValueDescriptor getParameterDescriptor(int parameterIndex)
	{
		return _affectedParameters.getDescriptor( parameterIndex );
	}

	@Override
	public final LValueDescriptor getReturnedValueDescriptor()
	{
		return _returnedValueAffected;
	}

	@Override
	public final LValueDescriptor getThisValueDescriptor()
	{
		return _thisValueAffected;
	}

	@Override
    public boolean equals( Object obj )
	{
		if ( obj != null && getClass().equals( obj.getClass() ) )
		{
			MethodDescriptor other = (MethodDescriptor)obj;

			// Requires the exact same class and equal descriptors for the return value, the
			// receiver and the parameters.
			return _returnedValueAffected.equals(other._returnedValueAffected)
				&& _thisValueAffected.equals(other._thisValueAffected)
				&& _affectedParameters.equals(other._affectedParameters);
		}

		return false;
	}

	@Override
    public int hashCode()
	{
		int result = 17;
		
		result = 37 * result + _affectedParameters.hashCode();
		result = 37 * result + _returnedValueAffected.hashCode();
		result = 37 * result + _thisValueAffected.hashCode();
		
		return result;
	}
	
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();

		buf.append("params:");
		// Relies on the provider's toString; the simple provider prints its descriptors in list
		// form.
		buf.append(_affectedParameters);
		buf.append(", ret:");
		buf.append(_returnedValueAffected);
		buf.append(", this:");
		buf.append(_thisValueAffected);
		
		return buf.toString();
	}

	public static LValueDescriptor getLValueDescriptor(boolean bAffected)
	{
		return bAffected ? LValueDescriptor.AFFECTED : LValueDescriptor.NOT_AFFECTED;
	}

	public static LValueDescriptor[] getLValueDescriptors( BitSet affected )
	{
		return getLValueDescriptors( affected, LValueDescriptor.AFFECTED );
	}

	public static LValueDescriptor[] getLValueDescriptors( BitSet affected,
			LValueDescriptor affectedDescriptor)
	{
		// An empty BitSet yields the shared LValueDescriptor.EMPTY array rather than a new one.
		if ( affected.isEmpty() )
		{
			return LValueDescriptor.EMPTY;
		}
	
		// BitSet.length() is the highest set bit plus one, so trailing unaffected parameters get
		// no entry. Example: bits {0, 2} give length 3 and the array [affectedDescriptor,
		// NOT_AFFECTED, affectedDescriptor].
		LValueDescriptor[] aAffectedParameters = new LValueDescriptor[affected.length()];
		
		for ( int i = 0; i < aAffectedParameters.length; i++ )
		{
			aAffectedParameters[i] = affected.get(i) ? affectedDescriptor : LValueDescriptor.NOT_AFFECTED;
		}
	
		return aAffectedParameters;
	}
	
	public final static class SimpleLValueDescriptorsProvider 
		extends ILValueDescriptorsProvider
	{
		private static final long serialVersionUID = -2370744241939110845L;
		
		private final LValueDescriptor[] _aAffectedParameters;
		
		public SimpleLValueDescriptorsProvider(LValueDescriptor[] aAffectedParameters) {
			_aAffectedParameters = aAffectedParameters;
		}
		
		@Override
		public LValueDescriptor getDescriptor( int position )
		{
			// Positions beyond the array read as NOT_AFFECTED; when the array was built from a
			// BitSet, it stops at the last affected parameter. A negative position throws
			// ArrayIndexOutOfBoundsException.
			if ( position < _aAffectedParameters.length)
			{
			   return _aAffectedParameters[position];	
			}
		
			return LValueDescriptor.NOT_AFFECTED;
		}
		
		@Override
	    public boolean equals( Object obj )
		{
		   // Only exact SimpleLValueDescriptorsProvider instances compare equal, element by
		   // element through Arrays.equals.
		   if( obj == null || !obj.getClass().equals( SimpleLValueDescriptorsProvider.class ) )
		   {
			   return false;
		   }

		   SimpleLValueDescriptorsProvider other = (SimpleLValueDescriptorsProvider)obj;
		   
		   return Arrays.equals(_aAffectedParameters, other._aAffectedParameters);
		}

		@Override
	    public int hashCode()
		{
			int result = 17;
			
			// Folds in each element's hash in order, starting from 17, so an empty array hashes to
			// 17.
			for(int i = 0; i < _aAffectedParameters.length; i++) {
				result = 37 * result + _aAffectedParameters[i].hashCode();
			}
			
			return result;
		}
		
		@Override
		public String toString()
		{
			return Arrays.asList(_aAffectedParameters).toString();
		}
	}
}
