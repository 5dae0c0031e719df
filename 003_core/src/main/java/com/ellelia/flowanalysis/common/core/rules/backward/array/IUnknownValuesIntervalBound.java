/*
 * One end of an IUnknownValuesInterval: a BigInteger constant, known, empty and fixed checks, a
 * possible range under a region matcher, and its unknown values read from a given simulation
 * state.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.rules.matchers.IRegionMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;

import java.math.BigInteger;
import java.util.Iterator;

public interface IUnknownValuesIntervalBound {

	BigInteger getConstant();

	IntegerInterval getPossibleInterval(IRegionMatcher possibleValues);

	boolean isKnown();

	boolean isEmpty();

	boolean isFixed();

	Iterator<Value> getUnknownValuesIterator(AbstractSimulationState simulationState);
}
