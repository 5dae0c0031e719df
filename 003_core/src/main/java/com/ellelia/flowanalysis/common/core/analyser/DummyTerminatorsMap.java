/*
 * Supplies the matchers for definite and for possible terminators. Both return the same shared
 * FalseMethodMatcher.INSTANCE, and only this class's INSTANCE exists.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;

public final class DummyTerminatorsMap implements ITerminatorsMap {
	private DummyTerminatorsMap(){
		
	}

	public AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher() {
		return FalseMethodMatcher.INSTANCE;
	}

	public AbstractMethodMatcher<IModelDescriptor> getPossibleTerminatorMatcher() {
		return FalseMethodMatcher.INSTANCE;
	}
	
	
	public static DummyTerminatorsMap INSTANCE= new DummyTerminatorsMap();
}
