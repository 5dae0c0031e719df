package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.wildcard;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.matcher.IMatcher;

import java.util.Set;

/**
 * Builds the matcher for methods that are configured not to be entered.
 */
public class UMethodSignatureWildcardMatcherCreator {
	
	private static final String CONSTRUCTOR_UTA_MARKER = "<init>"; 
	
	private UMethodSignatureWildcardMatcherCreator() {
		
	}
	
	/**
	 * Static patterns may also produce constructor matchers, while each non-static pattern yields
	 * exactly one instance-method matcher. An empty configuration yields a composite that never
	 * matches.
	 */
	public static IMatcher<IModelMethod> createExcludedMethodPatterns() {
		Set<String> notEnteredStaticMethodsPatterns = FAGlobalProperties.INSTANCE.getUtaNotEnterStaticMethod();
		Set<String> notEnteredNonstaticMethodsPatterns = FAGlobalProperties.INSTANCE.getUtaNotEnterNonstaticMethod();
		
		CompositeMethodSignatureWildcardMatcher compositeMatcher = new CompositeMethodSignatureWildcardMatcher();
		
		notEnteredStaticMethodsPatterns.forEach(pattern -> attachNotEnteredStaticMethodMatchers(pattern, compositeMatcher));
		
		notEnteredNonstaticMethodsPatterns.forEach(pattern -> compositeMatcher.attach(new NonStaticMethodSignatureWildcardMatcher(pattern)));
		
		return compositeMatcher;
	}
	
	/**
	 * <p>Creates and attaches static method matchers to given composite based on given excluded method pattern.</p> 
	 * <p>If given pattern refers to a constructor, only constructor matcher is attached.</p>
	 * <p>Otherwise, both constructor and static method matchers are attached.</p>
	 * 
	 * @param pattern Is excluded method signature pattern.
	 * @param compositeMatcher Represents composite method signature matcher.
	 */
	private static void attachNotEnteredStaticMethodMatchers(String pattern, CompositeMethodSignatureWildcardMatcher compositeMatcher) {
		if(pattern.contains(CONSTRUCTOR_UTA_MARKER)) {
			// The marker is swapped for "*" because constructor signatures have their own marker
			// stripped, e.g. "a.B.<init>" becomes "a.B.*" and matches "a.B.".
			pattern = pattern.replaceAll(CONSTRUCTOR_UTA_MARKER, "*");
			compositeMatcher.attach(new ConstructorMethodSignatureWildcardMatcher(pattern));
		} else {
			// A pattern without the marker is tried against constructors as well as static
			// methods.
			compositeMatcher.attach(new ConstructorMethodSignatureWildcardMatcher(pattern));
			compositeMatcher.attach(new StaticMethodSignatureWildcardMatcher(pattern));
		}
	}
}
