/*
 * Classifies the mode argument of a file-open call as read, write, read-write or unknown, using
 * the call's mode expressions and the current path simulation state. The public getOpenMode
 * resolves the single mode expression to an integer constant or to a string constant read from
 * simulated memory. A private overload then checks that value against a read list and a write
 * list. A value in both lists is read-write, a value in one list is read or write, and a value in
 * neither is unknown.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class UOpenFileMode {

	/**
	 * Every '+' mode here also appears in the write list, which is what makes it READ_WRITE.
	 */
	private static final List<String> OPEN_READ_MODE_STRING = Collections
			.unmodifiableList(Arrays.asList("r", "rb", //$NON-NLS-1$ //$NON-NLS-2$
					"r+", "rb+", //$NON-NLS-1$ //$NON-NLS-2$
					"r+b", "w+", //$NON-NLS-1$ //$NON-NLS-2$
					"wb+", "w+b", //$NON-NLS-1$ //$NON-NLS-2$
					"a+", "ab+", //$NON-NLS-1$ //$NON-NLS-2$
					"a+b")); //$NON-NLS-1$
	private static final List<String> OPEN_WRITE_MODE_STRING = Collections
			.unmodifiableList(Arrays.asList("w", "wb", //$NON-NLS-1$ //$NON-NLS-2$
					"a", "ab", //$NON-NLS-1$ //$NON-NLS-2$
					"r+", "rb+", //$NON-NLS-1$ //$NON-NLS-2$
					"r+b", "w+", //$NON-NLS-1$ //$NON-NLS-2$
					"wb+", "w+b", //$NON-NLS-1$ //$NON-NLS-2$
					"a+", "ab+", //$NON-NLS-1$ //$NON-NLS-2$
					"a+b")); //$NON-NLS-1$

	/**
	 * Values are matched exactly, so a combination such as 1 | 8 = 9 is in neither list and yields
	 * UNKNOWN.
	 */
	private static final List<Integer> OPEN_READ_MODE_INT = Collections.unmodifiableList(Arrays.asList(
			0, //O_RDONLY
			2 //O_RDWR
			));
	
	private static final List<Integer> OPEN_WRITE_MODE_INT = Collections.unmodifiableList(Arrays.asList(
			1, // O_WRONLY
			2, // O_RDWR
			8 //O_APPEND
			));

	public static enum OpenMode {
		READ, WRITE, READ_WRITE, UNKNOWN
	}

	public static OpenMode getOpenMode(List<ISimpleExpression> modes, PathSimulationState simulationState, boolean bIntegerMode) {
		// Any count of mode arguments other than exactly one, including none, gives UNKNOWN before
		// the list is indexed.
		if (modes.size() != 1) {
			return OpenMode.UNKNOWN;
		}
		
		ISimpleExpression mode = modes.get(0);
		
		if (bIntegerMode) {
			// -1 remains when the mode is neither an integer constant nor an lvalue holding one,
			// and -1 is in no list, so the result is UNKNOWN.
			int modeValueInteger = -1;
			if (mode instanceof ILValue) {
				Region modeRegion = USimulationStateReading.getRegion(simulationState, (ILValue) mode);
				Value modeValue = USimulationStateReading.getRegionValue(simulationState, modeRegion);
				if (modeValue instanceof IntegerConstant) {
					modeValueInteger = ((IntegerConstant) modeValue).getValue().intValue();
				}
			} else if (mode instanceof IntegerConstant) {
				modeValueInteger = ((IntegerConstant) mode).getValue().intValue();
			}
			return getOpenMode(modeValueInteger);
		}

		// String modes are read only through an lvalue, and a scalar region is first followed to
		// its reference target so the string constant it points to is read. Anything else falls
		// through to UNKNOWN.
		if (mode instanceof ILValue) {
			Region modeRegion = USimulationStateReading.getRegion(simulationState, (ILValue) mode);
			if (modeRegion instanceof ScalarRegion) {
				modeRegion = USimulationStateReading.getReferenceTarget(simulationState, modeRegion);
			}
			Value modeValue = USimulationStateReading.getRegionValue(simulationState, modeRegion);
			if (modeValue instanceof StringConstant) {
				String modeString = ((StringConstant) modeValue).getStringValue();
				// Surrounding whitespace is dropped so " rb " matches "rb".
				modeString = modeString.trim();
				return getOpenMode(modeString);
			}
		}

		return OpenMode.UNKNOWN;
	}

	private static OpenMode getOpenMode(String openModeString) {
		// Example: "r+" is in both lists so READ_WRITE, "r" is only here so READ, and "w" is only
		// in the write list so WRITE.
		if (OPEN_READ_MODE_STRING.contains(openModeString)) {
			return OPEN_WRITE_MODE_STRING.contains(openModeString) ? OpenMode.READ_WRITE : OpenMode.READ;
		} else if (OPEN_WRITE_MODE_STRING.contains(openModeString)) {
			return OpenMode.WRITE;
		} else {
			return OpenMode.UNKNOWN;
		}
	}
	
	private static OpenMode getOpenMode(int openModeInteger) {
		if(OPEN_READ_MODE_INT.contains(Integer.valueOf(openModeInteger))) {
			return OPEN_WRITE_MODE_INT.contains(Integer.valueOf(openModeInteger)) ? OpenMode.READ_WRITE : OpenMode.READ;
		} else if (OPEN_WRITE_MODE_INT.contains(Integer.valueOf(openModeInteger))) {
			return OpenMode.WRITE;
		} else {
			return OpenMode.UNKNOWN;
            		}

	}

}
