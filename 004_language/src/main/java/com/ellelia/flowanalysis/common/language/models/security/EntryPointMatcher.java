/*
 * A method matcher that marks entry-point methods as tainted-parameter sources. For a method whose
 * flags make it an entry point, getMaskedAssociatedObject returns one of two shared descriptors,
 * chosen by name and parameter count. Any other method yields null.
 */
package com.ellelia.flowanalysis.common.language.models.security;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;

public final class EntryPointMatcher extends AbstractMethodMatcher<TaintedDataMethodDescriptor>
{
	private EntryPointMatcher()
	{
	}
	
	@Override
	public TaintedDataMethodDescriptor getMaskedAssociatedObject(IModelMethod method, IModelType type)
	{
		// Methods not flagged as entry points get null, meaning no associated descriptor.
		if (UFlags.isEntryPoint(method.getFlags())) {
			// Only a method named "main" with exactly two parameters gets the C++ descriptor. For
			// example, main(argc, argv) takes this branch, while main with one parameter, or an
			// entry point with any other name, gets the Java/.NET descriptor.
			if ("main".equals(method.getName()) && method.getParameterGeneralTypes().length == 2) { //$NON-NLS-1$
				return _CPP_MAIN_METHOD_DESCRIPTOR;
			}
			return _JAVANET_MAIN_METHOD_DESCRIPTOR;
		}
		
		return null;
	}
	
	/**
	 * The private constructor keeps this the only instance. It is built before the two descriptors
	 * below are set, which works only while the constructor does not read them.
	 */
	public static final EntryPointMatcher INSTANCE = new EntryPointMatcher();

	/**
	 * For Java - .NET Entry Point
	 */
	private static final TaintedDataMethodDescriptor _JAVANET_MAIN_METHOD_DESCRIPTOR = 
		new TaintedDataMethodDescriptor(ModelAspectId.TAINTED_PARAMETER, 
										true,  /* isUnconditional */
										false, /* isReading */
										false, /* isEntryPoint */
										TaintedDataCategory.TAINTED_DATA_SOURCE_ENTRY_POINT,
										Messages.JAVANET_TAINTED_ENTRY_POINT_MESSAGE,
										Messages.TaintedDataCategory_TAINTED_DATA_SOURCE_ENTRY_POINT);
	/**
	 * For C++ 
	 */
	private static final TaintedDataMethodDescriptor _CPP_MAIN_METHOD_DESCRIPTOR = 
		new TaintedDataMethodDescriptor(ModelAspectId.TAINTED_PARAMETER,
										new IMethodDescriptor.LValueDescriptor[] {IMethodDescriptor.LValueDescriptor.AFFECTED,
																IMethodDescriptor.LValueDescriptor.DEREF_AFFECTED},
										IMethodDescriptor.LValueDescriptor.NOT_AFFECTED, 
										IMethodDescriptor.LValueDescriptor.NOT_AFFECTED,
										TaintedDataCategory.TAINTED_DATA_SOURCE_ENTRY_POINT,
										Messages.CPP_TAINTED_ENTRY_POINT_MESSAGE,
										Messages.TaintedDataCategory_TAINTED_DATA_SOURCE_ENTRY_POINT);
}
