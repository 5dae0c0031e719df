/*
 * Applies type matchers to symbolic regions whose types may be only partly known. A private
 * MatchingMethod wraps one TypeMatcherHelper strategy, either association lookup or boolean match,
 * and resolves the region's type before invoking it. Scalar regions go straight to the helper.
 * Compound regions are unwrapped through array components when asked, then tried on their defined
 * type or, failing that, on their extended types. The public methods choose the strategy, and
 * matchRegionType turns the result into a boolean.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.TypeMatcherHelper;

import java.util.ArrayList;

public final class UTypeMatcher {

	/**
	 * Helper methods from {@link TypeMatcherHelper} that allow matching against types used in
	 * symbolic analyser.
	 */
	private static final MatchingMethod ASSOCIATED_OBJECT = new MatchingMethod(
			TypeMatcherHelper.ASSOCIATED_OBJECT);
	private static final MatchingMethod MATCH = new MatchingMethod(TypeMatcherHelper.MATCH);

	private UTypeMatcher() {
		// hidden constructor
	}

	/**
	 * Helper class that matches matcher against multiple values.
	 */
	private static final class MatchingMethod {
		private final TypeMatcherHelper _helper;

		MatchingMethod(TypeMatcherHelper helper) {
			_helper = helper;
		}

		/**
		 * Returns matching result for the whole refineable type or {@code null} if it doesn't match.
		 */
		private Object getMatchResult(ITypeMatcher matcher, RefineableType type) {
			// first always try defined
			IModelType definedType = type.getDefined();
			// A defined type settles the result even when the helper returns null for it; extended
			// types are consulted only when none is defined.
			if (definedType != null) {
				return _helper.invoke(matcher, definedType);
			} else {
				// if no defined try all extended types in original order until first match found
				ArrayList<IModelType> extendedTypes = type.getExtendedTypes();
				int length = extendedTypes.size();
				// List order decides: if extended types [A, B] both match, A's result is returned;
				// if none match, null.
				for (int i = 0; i < length; ++i) {
					IModelType extendedType = extendedTypes.get(i);
					Object associatedObject = _helper.invoke(matcher, extendedType);
					if (associatedObject != null) {
						return associatedObject;
					}
				}
			}
			return null;
		}

		Object getMatchResult(ITypeMatcher matcher, Region region, boolean bMatchArrays) {
			if (region instanceof ScalarRegion) {
				return _helper.getMatchResult(matcher, ((ScalarRegion)region).getType(), bMatchArrays);
			} else {
				return getMatchResult(matcher, ((CompoundRegion)region).getGeneralType(), bMatchArrays);
			}
		}

		private Object getMatchResult(ITypeMatcher matcher, RefineableGeneralType type, boolean bMatchArrays) {
			if (bMatchArrays) {
				// With bMatchArrays, nested arrays are peeled to their innermost known component,
				// so a two-dimensional array of T is matched as T. If a component is not yet
				// known, the initial component type goes to the helper instead.
				while (type.isArray()) {
					RefineableGeneralType componentType = type.getComponentType();
					if (componentType == null) {
						return _helper.getMatchResult(matcher, type.getInitialComponentType(), bMatchArrays);
					}
					type = componentType;
				}
			}

			RefineableType simpleType = type.getSimpleType();
			// A general type with no simple part yields no result.
			return simpleType == null ? null : getMatchResult(matcher, simpleType);
		}
	}

	public static Object getRegionTypeAssociatedObject(ITypeMatcher matcher, Region region, boolean bMatchArrays) {
		return ASSOCIATED_OBJECT.getMatchResult(matcher, region, bMatchArrays);
	}

	public static Object getAssociatedObject(ITypeMatcher matcher, IModelGeneralType type, boolean bMatchArrays) {
		return TypeMatcherHelper.ASSOCIATED_OBJECT.getMatchResult(matcher, type, bMatchArrays);
	}

	public static Object getAssociatedObjectForTypeOrElement(ITypeMatcher matcher, IModelGeneralType type) {
		type = UModelGeneralType.getRootElementType(type);
		return getAssociatedObject(matcher, type, false);// we already calculated the root element type

	}

	public static boolean matchRegionType(ITypeMatcher matcher, Region region, boolean bMatchArrays) {
		Object matchResult = MATCH.getMatchResult(matcher, region, bMatchArrays);
		// Only a Boolean true counts; a null result from an unmatched or unresolved type gives
		// false.
		return matchResult instanceof Boolean && ((Boolean)matchResult).booleanValue();
	}
}
