package com.ellelia.flowanalysis.common.cfg.utils;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * Defines and manages flags for CFGs
 * 
 */
public final class UCfgFlags {

	/** Prohibits creating an instance. */
	private UCfgFlags() { }

	/**
	 * Checks whether specified CFG is a code model.
	 */
	public static boolean isCodeModel(IMethodCfg cfg) {
		// Flags are bit masks; a CFG may carry several of them at once.
		return (cfg.getFlags() & CODE_MODEL) != 0;
	}

	/**
	 * Checks whether specified CFG is a pseudofunctions of statements in global scope (e.g. field initializers).
	 */
	public static boolean isTopLevelStatement(IMethodCfg cfg) {
		return (cfg.getFlags() & TOP_LEVEL_STATEMENT) != 0;
	}

	/**
	 * Elements of the Code Model.
	 */
	public static final char CODE_MODEL = 0b1;
	/**
	 * Elements of the global scope.
	 */
	public static final char TOP_LEVEL_STATEMENT = 0b10;
	/**
	 * Each constant must be a distinct single bit, because the static block maps values to names
	 * and equal values would overwrite each other.
	 */
	public static final char CODE_MODEL_BD_PB_SBONE = 0b100;
	public static final char CODE_MODEL_BD_RES_LEAKS = 0b1000;
	/**
	 * Select all elements in global scope, except elements that are in methods of classes.
	 */
	public final static char CODE_MODEL_GLOBAL = 0b10000;
	/**
	 * Technical CFGs that represent binary methods.
	 */
	public static final char BINARY_METHOD = 0b100000;

	private static final Map<Character, String> _FLAG_NAMES = new TreeMap<>();
	static {
		// Picks up every public field by reflection, so adding a public field that is not a char
		// makes getChar fail and class loading throw.
		for (Field field : UCfgFlags.class.getFields()) {
			try {
				_FLAG_NAMES.put(field.getChar(null), field.getName());
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new ParasoftRuntimeException(e);
			}
		}
	}

	/**
	 * Returns string with names of active flags for specified states.
	 */
	public static String getFlagsPresentation(char flags) {
		StringBuilder sbFlags = new StringBuilder();
		// TreeMap walks the flags in ascending bit order, so for flags 0b101 the result is
		// "CODE_MODEL,CODE_MODEL_BD_PB_SBONE".
		for (Map.Entry<Character, String> entry : _FLAG_NAMES.entrySet()) {
			char flag = entry.getKey();
			// A flag is listed only if all of its bits are set; a flags value of zero gives an
			// empty string.
			if ((flag & flags) == flag) {
				if (sbFlags.length() != 0) {
					sbFlags.append(',');
				}
				sbFlags.append(entry.getValue());
			}
		}
		return sbFlags.toString();
	}

}
