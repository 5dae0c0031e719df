/*
 * Indexes model methods by a signature string (method name, or an empty name for constructors,
 * then parameter type names and a varargs marker) and, per signature, by the name of the enclosing
 * type or package, so a lookup first finds a signature and then asks a type matcher about the
 * type. The constructor builds that index, rejects method-name patterns that could claim the same
 * call for the same type, turns each signature's entries into one type matcher, and passes methods
 * with their matchers to a signature matcher. A shared listener keeps the type being matched in
 * per-thread state that getMaskedAssociatedObject sets before delegating, and the listener later
 * hands that type to the matcher found by signature. For method patterns, associated objects are
 * wrapped so that return-type and modifier matchers built from the pattern must also accept the
 * method.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelType;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;
import com.ellelia.xtest.common.matchers.IMatchListener;
import com.ellelia.xtest.common.matchers.RegExpMatcher;
import com.ellelia.xtest.common.matchers.UMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * SignatureThenTypeMethodMatcher is method matcher. During instantiation it
 * performs indexation of input methods using method's signatures and qualified
 * name of the type to which the method belongs. Each signature contains a
 * method name and a method's parameter types. When the scanner needs to check
 * whether method is in the list, it creates its signature and matcher searches
 * the list for the <tt>ITypeMatcher</tt> by method's signature and asks it
 * if the given type name matches to the type name from input.
 */
public class SignatureThenTypeMethodMatcher<A, M extends IModelMethod>
	extends AbstractMethodMatcher<A> {

	/**
	 * Shared with _signatureMatcher. It holds, for each thread, the type stored by reset, and
	 * reads it back when the signature matcher reports a hit.
	 */
	private final TypeMatchingListener<A> _listener;
	/**
	 * Built once in the constructor. Every lookup and the string form go through it.
	 */
	private final AbstractMethodMatcher<A> _signatureMatcher;

	/**
	 * The order of steps matters: the signature map must exist before the ambiguity check and
	 * type-range building read it. createSignatureMap calls the overridable matchInSubclasses and
	 * buildAssociatedObject, so subclass overrides run during construction and must not depend on
	 * subclass state.
	 */
	private SignatureThenTypeMethodMatcher(
			M[] methods,
			String[] excludeTypes,
			Map<M, A> associatedObjects,
			TypeMatchingListener<A> listener ) {

		// Throws IllegalArgumentException when two methods share both signature and enclosing name
		// within the same subclass-matching group.
		Map<String, Pair> map = createSignatureMap( methods, associatedObjects );
		checkAmbiguity( associatedObjects, map );
		// Produces exactly one type matcher per signature key of the map.
		Map<String, ITypeMatcher<?>> typerangesMap = createTypeRanges( map, excludeTypes );
		_listener = listener;
		// Methods that share a signature are mapped to the same type matcher instance.
		_signatureMatcher = MethodSignatureMatcher.createModelMethodMatcher(
			methods, associateMethodsWithTypeRanges( methods, typerangesMap ), _listener );
	}

	@Override
	public A getMaskedAssociatedObject( IModelMethod method, IModelType argHint ) {

		// The type to match is resolved from the method and the hint by UMethodMatcher.
		IModelType hint = UMethodMatcher.getTypeForMatching( method, argHint );
		// Must come before the delegation, because the listener's getMatchingObject reads the type
		// stored here for the current thread, and in the pattern case the method as well.
		_listener.reset( method, hint );
		return _signatureMatcher.getMaskedAssociatedObject( method, hint );
	}

	@Override
	public String getStringRepresentation() {

		return _signatureMatcher.toString();
	}

	/**
	 * The default puts virtual methods into the in-subclasses group, which is the second map of
	 * the signature's Pair; the pattern subclass asks the pattern instead.
	 */
	protected boolean matchInSubclasses( M method ) {

		return UFlags.isVirtual( method.getFlags() );
	}

	/**
	 * The default reads the varargs flag; the pattern subclass asks the pattern instead.
	 */
	protected boolean isParametersCountUndefined( M method ) {

		return UFlags.isVarargs( method.getFlags() );
	}

	/**
	 * Each Pair holds two maps from enclosing name to associated object: the first for methods
	 * matched only in their own type, the second for methods also matched in subclasses. Example:
	 * non-virtual foo(int) in a.A and virtual foo(int) in b.B give key "foo(int,)" with first
	 * {a.A} and second {b.B}.
	 */
	private Map<String, Pair> createSignatureMap(
		M[] methodsArray, Map<M, A> associatedObjectsMap ) {

		Map<String, Pair> result = new HashMap<String, Pair>();
		for( M method: methodsArray ) {
			String signature = getSignature( method );
			Pair pair = result.get( signature );
			if( pair == null ) {
				pair = new Pair( new HashMap<String, Object>(), new HashMap<String, Object>() );
				result.put( signature, pair );
			}
			@SuppressWarnings( "unchecked" )
				Map<String, A> mapToUse = (Map<String, A>)( matchInSubclasses( method )
					? pair.getSecond()
					: pair.getFirst() );
			String enclosingName = getEnclosingEntityFullName( method );
			// Only a duplicate within the same group is rejected, so one enclosing name can appear
			// once in each of the two maps.
			if( mapToUse.containsKey( enclosingName ) ) {
				throw new IllegalArgumentException( "Two methods with the same signatures and " +
					"enclosing entities are passed to method matcher:" +
					IStringConstants.LINE_SEPARATOR + " Enclosing entity name: " +
					enclosingName + ", signature: " + signature );
			}
			// The stored value is whatever buildAssociatedObject returns; in the pattern subclass
			// that is a wrapper, not the raw object.
			mapToUse.put( enclosingName, (A)buildAssociatedObject( method, associatedObjectsMap ) );
		}
		return result;
	}

	/**
	 * Methods generated for every given type are concatenated into one array. An empty type array
	 * yields a matcher with no methods, while a null array fails on its length.
	 */
	public static <A> AbstractMethodMatcher<A> create(
		IModelType[] classOrInterfaceNames, String[] excludeTypes, Map<IModelMethod, A> associatedObjectsMap ) {

		IModelMethod[] methods = IModelMethod.EMPTY;
		for( int i = 0; i < classOrInterfaceNames.length; i++ ) {
			methods = UArrays.concatenate( methods,
				UMethodMatcher.generateMethodsArray( classOrInterfaceNames[i], associatedObjectsMap ) );
		}

		return new SignatureThenTypeMethodMatcher<A, IModelMethod>( methods, excludeTypes,
			associatedObjectsMap, new TypeMatchingListener<A>() );
	}

	/**
	 * Pattern inputs get the pattern subclass and a listener chained to
	 * AdditionalMethodInfoMatchingListener, so the wrappers can see the method being matched.
	 */
	public static <A> AbstractMethodMatcher<A> create(
		MatchedMethodPattern[] methods,
		String[] excludeTypes,
		Map<MatchedMethodPattern, A> associatedObjects ) {

		return new SignatureThenTypeMethodPatternMatcher<A>( methods, excludeTypes,
			associatedObjects, new TypeMatchingListener<A>(
				new AdditionalMethodInfoMatchingListener<A>() ) );
	}

	/**
	 * Each parameter type is followed by a comma, and varargs adds "..." before the closing
	 * parenthesis. Example: put with parameters java.lang.String and int, varargs, gives
	 * "put(java.lang.String,int,...)"; with no parameters the result is "put()".
	 */
	public static <M extends IModelMethod> String getSignature( M method, String methodName ) {

		StringBuilder signature = new StringBuilder();
		signature.append( methodName ).append( "(" );
		String[] paramterTypes = method.getParameterGeneralTypeNames();
		for( int i = 0; i < paramterTypes.length; i++ ) {
			signature.append( paramterTypes[i] ).append( "," );
		}
		if( UFlags.isVarargs( method.getFlags() ) ) {
			signature.append( "..." );
		}
		signature.append( ")" );
		return signature.toString();
	}
	
	/**
	 * Constructors use an empty name, so a constructor taking int has the signature "(int,)".
	 * Constructors of different types therefore share a key and are told apart only by enclosing
	 * name.
	 */
	private static String getSignature( IModelMethod method ) {
		
		String methodName = "";
		if( !method.isConstructor() ) {
			methodName = method.getName();
		}
		return getSignature( method, methodName );
	}

	/**
	 * The fully qualified declaring type name is used when there is one, otherwise the package
	 * name. A method with neither gets "", so all such methods share one key.
	 */
	private static String getEnclosingEntityFullName( IModelMethod method ) {

		IModelType type = method.getDeclaringType();
		if( type == null ) {
			IModelPackage methodPackage = method.getPackage();
			if( methodPackage != null ) {
				return methodPackage.getName();
			}
			return "";
		}
		return UModelType.getFullyQualifiedName( method.getDeclaringType() );
	}

	/**
	 * Null and empty exclusion arrays are treated alike. Each non-empty group becomes a TypeRange,
	 * or an ExclusionTypeRange when exclusions exist, flagged false for own-type-only and true for
	 * subclasses.
	 */
	private static Map<String, ITypeMatcher<?>> createTypeRanges(
		Map<String, Pair> map, String[] excludeTypes ) {

		HashMap<String, ITypeMatcher<?>> typerangesMap = new HashMap<String, ITypeMatcher<?>>();
		boolean noExclusions = excludeTypes == null || excludeTypes.length == 0;
		for( Iterator<Entry<String, Pair>> iterator2 = map.entrySet().iterator(); iterator2.hasNext(); ) {
			Entry<String, Pair> entry = iterator2.next();

			Pair pair = entry.getValue();

			Collection<ITypeMatcher<?>> result = new ArrayList<ITypeMatcher<?>>();
			Map<String, Object> notInSubclasses = (Map<String, Object>)pair.getFirst();
			Map<String, Object> inSubclasses = (Map<String, Object>)pair.getSecond();

			if( noExclusions ) {
				if( !notInSubclasses.isEmpty() ) {
					result.add( new TypeRange<Object>( notInSubclasses, false ) );
				}
				if( !inSubclasses.isEmpty() ) {
					result.add( new TypeRange<Object>( inSubclasses, true ) );
				}
			} else {
				if( !notInSubclasses.isEmpty() ) {
					result.add(
						new ExclusionTypeRange<Object>( excludeTypes, false, notInSubclasses ) );
				}
				if( !inSubclasses.isEmpty() ) {
					result.add( new ExclusionTypeRange<Object>( excludeTypes, true, inSubclasses ) );
				}
			}
			//register exactly one matcher for each method signature
			ITypeMatcher<?> typeMatcher;
			// The list holds one or two matchers and is never empty, because createSignatureMap
			// creates a Pair only when it also puts an entry into one of its maps.
			if( result.size() == 1 ) {
				typeMatcher = result.iterator().next();
			} else {
				typeMatcher = new CompositeOrAbstractTypeMatcher<Object>(
					result.toArray( new AbstractTypeMatcher[result.size()] ) );
			}
			typerangesMap.put( entry.getKey(), typeMatcher );
		}
		return typerangesMap;
	}

	/**
	 * The signature is recomputed the same way as in createSignatureMap, so every method finds the
	 * matcher built for its key.
	 */
	private static Map<IModelMethod, ITypeMatcher<?>> associateMethodsWithTypeRanges(
		IModelMethod[] methodsArray, Map<String, ITypeMatcher<?>> typerangesMap ) {

		Map<IModelMethod, ITypeMatcher<?>> result = new HashMap<IModelMethod, ITypeMatcher<?>>();
		for( int i = 0; i < methodsArray.length; i++ ) {
			IModelMethod method = methodsArray[i];
			result.put( method, typerangesMap.get( getSignature( method ) ) );
		}
		return result;
	}

	/**
	 * A null map or a missing key yields maskNull(null), so no method is stored with a bare null
	 * value.
	 */
	protected Object buildAssociatedObject( M method, Map<M, A> associatedObjectsMap ) {

		return UMatcher.maskNull( associatedObjectsMap != null ? associatedObjectsMap.get( method ) : null );
	}

	/**
	 * A null map skips the whole check. Constructors are left out because they have no name to
	 * compare. Method names are grouped, and each method keeps the Pair of enclosing names built
	 * for its signature.
	 */
	private static <A> void checkAmbiguity(
		Map<? extends IModelMethod, A> associatedObjectsMap, Map<String, Pair> signatureMap ) {

		if( null == associatedObjectsMap ) {
			return;
		}

		Map<String/*method name*/, Map<IModelMethod, Pair>/*signature parts*/> names2parameters =
			new HashMap<String, Map<IModelMethod, Pair>>();
		for( IModelMethod method: associatedObjectsMap.keySet() ) {
			if( method.isConstructor() ) {
				continue;
			}

			String name = method.getName();
			Map<IModelMethod, Pair> methods2signatures = names2parameters.get( name );
			if( null == methods2signatures ) {
				methods2signatures = new HashMap<IModelMethod, Pair>();
				names2parameters.put( name, methods2signatures );
			}
			methods2signatures.put( method, signatureMap.get( getSignature( method ) ) );
		}

		int size = names2parameters.size();
		Map<String, Map<IModelMethod, Pair>> exactEntities = UCollection.createHashMap( size );
		Map<String, Map<IModelMethod, Pair>> startsWithEntities = UCollection.createHashMap( size );
		Map<String, Map<IModelMethod, Pair>> regexpEntities = UCollection.createHashMap( size );
		// Splits the names into three maps. Later loops treat startsWith keys as prefixes and
		// regexp keys as regular expressions.
		UModelMatching.sortMatchingStrings( exactEntities, startsWithEntities, regexpEntities,
			names2parameters, true, UModelMatching.EMPTY_RESOLVER );

		// Each exact name is tested against every prefix and every regex. A hit is an error only
		// if the finder also sees compatible parameters and a shared enclosing type name.
		for( Entry<String, Map<IModelMethod, Pair>> checkedEntry: exactEntities.entrySet() ) {
			String checkedString = checkedEntry.getKey();
			Map<IModelMethod, Pair> checkedMap = checkedEntry.getValue();
			for( Entry<String, Map<IModelMethod, Pair>> referenceEntry: startsWithEntities.entrySet() ) {
				String prefix = referenceEntry.getKey();
				// Example: exact name getName under prefix get; the message then shows the prefix
				// as get*.
				if( checkedString.startsWith( prefix ) ) {
					TypeAndParametersAmbiguityFinder ambiguityFinder =
						new TypeAndParametersAmbiguityFinder( checkedMap, referenceEntry.getValue() );
					if( ambiguityFinder.ambiguityFound() ) {
						throw new IllegalArgumentException( buildAmbiguityDescription( ambiguityFinder,
							checkedString, checkedString, prefix + '*' ) );
					}
				}
			}
			for( Entry<String, Map<IModelMethod, Pair>> referenceEntry: regexpEntities.entrySet() ) {
				String regex = referenceEntry.getKey();
				// A new RegExpMatcher is built for every exact name and regex pair.
				AbstractSimpleMatcher<Object> regexMatcher =
					(AbstractSimpleMatcher)new RegExpMatcher( regex, true, IMatchListener.TRUE_LISTENER );
				if( regexMatcher.matches( checkedString ) ) {
					TypeAndParametersAmbiguityFinder ambiguityFinder =
						new TypeAndParametersAmbiguityFinder( checkedMap, referenceEntry.getValue() );
					if( ambiguityFinder.ambiguityFound() ) {
						throw new IllegalArgumentException( buildAmbiguityDescription( ambiguityFinder,
							checkedString, checkedString, "regex:" + regex ) );
					}
				}
			}
		}

		// Copied to an array so each unordered pair of prefixes is compared once, with j starting
		// after i.
		@SuppressWarnings( "unchecked" )
		Entry<String, Map<IModelMethod, Pair>>[] startsWithEntriesArray =
			new Entry[startsWithEntities.size()];
		startsWithEntriesArray = startsWithEntities.entrySet().toArray( startsWithEntriesArray );
		for( int i = 0; i < startsWithEntriesArray.length; i++ ) {
			Entry<String, Map<IModelMethod, Pair>> checkedEntry = startsWithEntriesArray[i];
			String checkedPrefix = checkedEntry.getKey();
			int checkedPrefixLength = checkedPrefix.length();
			Map<IModelMethod, Pair> checkedMap = checkedEntry.getValue();
			for( int j = i + 1; j < startsWithEntriesArray.length; j++ ) {
				Entry<String, Map<IModelMethod, Pair>> referenceEntry = startsWithEntriesArray[j];
				String referencePrefix = referenceEntry.getKey();
				// Two prefixes conflict when the shorter is a prefix of the longer. Example: get
				// and getN conflict, and getN, the longer one, is reported as the ambiguous name.
				boolean isAmbiguous = checkedPrefixLength < referencePrefix.length()
					? referencePrefix.startsWith( checkedPrefix )
					: checkedPrefix.startsWith( referencePrefix );
				if( isAmbiguous ) {
					String ambiguousMethodName = checkedPrefixLength > referencePrefix.length()
						? checkedPrefix
						: referencePrefix;
					TypeAndParametersAmbiguityFinder ambiguityFinder =
						new TypeAndParametersAmbiguityFinder( checkedMap, referenceEntry.getValue() );
					if( ambiguityFinder.ambiguityFound() ) {
						throw new IllegalArgumentException( buildAmbiguityDescription( ambiguityFinder,
							ambiguousMethodName, checkedPrefix + '*', referencePrefix + '*' ) );
					}
				}
			}
		}
	}

	/**
	 * Example message: "Ambiguity of the input data: method a.A.getName(int,) will be matched for
	 * both:", then a line separator and "getName(int,) and get*(int,)". The two signatures are
	 * rebuilt with the shown pattern names in place of the method names.
	 */
	private static String buildAmbiguityDescription(
		TypeAndParametersAmbiguityFinder ambiguityFinder, String ambiguousMethodName,
		String checkedMethodName, String referenceMethodName ) {

		final String checkedMethodSignature =
			getSignature( ambiguityFinder.getCheckedMethod(), checkedMethodName );
		final String referenceMethodSignature =
			getSignature( ambiguityFinder.getReferenceMethod(), referenceMethodName );
		StringBuilder errorText = new StringBuilder();
		errorText.append( "Ambiguity of the input data: method " )
			.append( ambiguityFinder.getAmbiguousTypeName() )
			.append( "." ).append( ambiguousMethodName )
			.append( ambiguityFinder.getAmbiguousParameterSet() )
			.append( " will be matched for both:" ).append( IStringConstants.LINE_SEPARATOR )
			.append( checkedMethodSignature ).append( " and " ).append( referenceMethodSignature );
		return errorText.toString();
	}

	/**
	 * All work happens in the constructor, which stops at the first pair of methods with
	 * compatible parameters and a shared enclosing name. When nothing is found, the method fields
	 * keep the last pair compared, or null for an empty map.
	 */
	public static class TypeAndParametersAmbiguityFinder {
		private boolean _ambiguityFound = false;
		private IModelMethod _checkedMethod;
		private IModelMethod _referenceMethod;
		/**
		 * Stays "" until a compatible parameter set is found. It may be set by a pair that later
		 * fails the type test, so its getter checks _ambiguityFound.
		 */
		private String _lastAmbiguousParameterSet = "";
		private String _lastAmbiguousTypeName = "";

		public TypeAndParametersAmbiguityFinder( Map<IModelMethod, Pair> map1,
			Map<IModelMethod, Pair> map2 ) {
			Iterator<Entry<IModelMethod, Pair>> iterator = map1.entrySet().iterator();
	
			while( iterator.hasNext() ) {
				Entry<IModelMethod, Pair> checkedEntry = iterator.next();
				_checkedMethod = checkedEntry.getKey();
				Pair checkedValue = checkedEntry.getValue();
	
				Iterator<Entry<IModelMethod, Pair>> iterator2 = map2.entrySet().iterator();
				while( iterator2.hasNext() ) {
					Entry<IModelMethod,Pair> referenceEntry = iterator2.next();
					_referenceMethod = referenceEntry.getKey();
					// Parameters are tested first; the type-name intersection is tested only for
					// pairs whose parameters could match the same call.
					if( testParameterSetsAmbiguity() ) {
						if( testTypeSetsIntersect( checkedValue, referenceEntry.getValue() ) ) {
							_ambiguityFound = true;
							return;
						}
					}
				}
			}
		}

		public boolean ambiguityFound() {
			return _ambiguityFound;
		}

		public String getAmbiguousParameterSet() {
			if( _ambiguityFound ) {
				return _lastAmbiguousParameterSet;
			}
			return "";
		}

		public String getAmbiguousTypeName() {
			if( _ambiguityFound ) {
				return _lastAmbiguousTypeName;
			}
			return "";
		}

		public IModelMethod getCheckedMethod() {
			return _checkedMethod;
		}

		public IModelMethod getReferenceMethod() {
			return _referenceMethod;
		}

		/**
		 * Pads a shorter varargs parameter list with nulls up to the longer length, or returns
		 * null when the shorter list is not varargs. Example: varargs (String) against
		 * (String,int) gives [[String,null],[String,int]]; non-varargs (String) against
		 * (String,int) gives null. Lists of equal length are returned unpadded.
		 */
		public static String[][] getNormalizedParamterSets(
			IModelMethod method1, IModelMethod method2 ) {
			IModelMethod[] methods = new IModelMethod[] { method1, method2 };
			String[][] result = new String[][] { UString.EMPTY, UString.EMPTY };
			boolean[] methodIsVararg = new boolean[] { false, false };
			for( int i = 0; i < result.length; i++ ) {
				result[i] = methods[i].getParameterGeneralTypeNames();
				methodIsVararg[i] = UFlags.isVarargs( methods[i].getFlags() );
			}
	
			int length = Math.max( result[0].length, result[1].length );
			for( int i = 0; i < result.length; i++ ) {
				String[] processedParameterSet = result[i];
				if( length > processedParameterSet.length ) {
					if( methodIsVararg[i] ) {
						String[] normalizedParameterSet = new String[length];
						System.arraycopy( processedParameterSet, 0, normalizedParameterSet, 0,
							processedParameterSet.length );
						result[i] = normalizedParameterSet;
					} else {
						return null;
					}
				}
			}
	
			return result;
		}

		/**
		 * A null slot from varargs padding acts as a wildcard that takes the other method's type.
		 * Example: [String,null] with [String,int] records "(String,int,)" and returns true, while
		 * two differing non-null types return false at once.
		 */
		private boolean testParameterSetsAmbiguity() {

			String[][] parameterSet = getNormalizedParamterSets( _checkedMethod, _referenceMethod );
	
			if( null == parameterSet ) {
				return false;
			}
	
			int length = parameterSet[0].length;
			String[] conflictParameterSet = new String[length];
			for( int i = 0; i < length; i++ ) {
				String firstParameter = parameterSet[0][i];
				String secondParameter = parameterSet[1][i];
	
				if( null == firstParameter ) {
					conflictParameterSet[i] = secondParameter;
				} else if( null == secondParameter ) {
					conflictParameterSet[i] = firstParameter;
				} else if( firstParameter.equals( secondParameter ) ) {
					conflictParameterSet[i] = firstParameter;
				} else {
					return false;
				}
			}
	
			StringBuilder conflictingParametersString = new StringBuilder();
			conflictingParametersString.append( '(' );
			for( int i = 0; i < length; i++ ) {
				conflictingParametersString.append( conflictParameterSet[i] ).append( ',' );
			}
			conflictingParametersString.append( ')' );
			_lastAmbiguousParameterSet = conflictingParametersString.toString();
	
			return true;
		}

		/**
		 * Any enclosing name common to the two Pairs counts, whichever group, own-type-only or
		 * subclasses, it sits in on either side.
		 */
		private boolean testTypeSetsIntersect( Pair pair1, Pair pair2 ) {
	
			String[] typeNames1 = getTypesFromPair( pair1 );
			String[] typeNames2 = getTypesFromPair( pair2 );
	
			for( int i = 0; i < typeNames1.length; i++ ) {
				String checkedType = typeNames1[i];
				for( int j = 0; j < typeNames2.length; j++ ) {
					if( checkedType.equals( typeNames2[j] ) ) {
						_lastAmbiguousTypeName = checkedType;
						return true;
					}
				}
			}
	
			return false;
		}

		/**
		 * Joins the keys of both maps, own-type-only names first.
		 */
		private static String[] getTypesFromPair( Pair pair ) {
	
			Map<String, Object> notInSubclasses = (Map<String, Object>)pair.getFirst();
			Map<String, Object> inSubclasses = (Map<String, Object>)pair.getSecond();
			String[] notInSubclassesTypeMatches = new String[notInSubclasses.size()];
			notInSubclassesTypeMatches = notInSubclasses.keySet().toArray( notInSubclassesTypeMatches );
	
			String[] inSubclassesTypeMatches = new String[inSubclasses.size()];
			inSubclassesTypeMatches = inSubclasses.keySet().toArray( inSubclassesTypeMatches );
	
			return UArrays.concatenate( notInSubclassesTypeMatches,
				inSubclassesTypeMatches );
		}
	}

	/**
	 * Adds the current method to the type-match callback. TRUE_LISTENER ignores the method and
	 * returns each stored object unchanged; it serves the plain model-method matchers.
	 */
	private interface IAdditionalMethodInfoMatchingListener<A> extends ITypeMatchListener<A> {

		public static final IAdditionalMethodInfoMatchingListener TRUE_LISTENER =
			new IAdditionalMethodInfoMatchingListener() {

				public void setAdditionalInfo( IModelMethod method ) {
					//do nothing
				}

				public Object getTypeMatchingObject( Object object, boolean exactTypeMatch ) {

					return object;
				}
			};

		void setAdditionalInfo( IModelMethod method );
	}

	/**
	 * getMatchingObject receives what the signature matcher found and asks it for the associated
	 * object of the type that reset stored for this thread. A null object, meaning no signature
	 * hit, gives null.
	 */
	private static class TypeMatchingListener<A> implements IMatchListener<A> {

		private static class DataForMatching {

			private IModelType _currentlyMatchedType;
		}

		/**
		 * ThreadLocal keeps separate stored types for threads that use one matcher at the same
		 * time. initialValue creates the holder on a thread's first access.
		 */
		private final ThreadLocal<DataForMatching> _dataForMatching =
			new ThreadLocal<DataForMatching>() {

				@Override
				protected DataForMatching initialValue() {

					return new DataForMatching();
				}
			};
		private IAdditionalMethodInfoMatchingListener<A> _listener;

		public TypeMatchingListener() {
			this( IAdditionalMethodInfoMatchingListener.TRUE_LISTENER );
		}

		public TypeMatchingListener( IAdditionalMethodInfoMatchingListener<A> listener ) {
			_listener = listener;
		}

		public void reset( IModelMethod method, IModelType newType ) {
			_dataForMatching.get()._currentlyMatchedType = newType;
			_listener.setAdditionalInfo( method );
		}

		@SuppressWarnings( "unchecked" )
		public A getMatchingObject( Object object ) {

			if( object == null ) {
				return null;
			}
			// The object is expected to be the type matcher registered for the signature by
			// associateMethodsWithTypeRanges.
			AbstractTypeMatcher<A> typeMatcher = (AbstractTypeMatcher<A>)object;
			return typeMatcher.getAssociatedObject(
				_dataForMatching.get()._currentlyMatchedType, _listener );
		}
	}

	/**
	 * Stores the method from reset per thread so that each AssociatedObjectWrapper can test it
	 * once the type has matched.
	 */
	private static class AdditionalMethodInfoMatchingListener<A>
		implements IAdditionalMethodInfoMatchingListener<A> {

		private static class DataForMatching {

			private IModelMethod _currentlyMatchedMethod;
		}

		private final ThreadLocal<DataForMatching> _dataForMatching =
			new ThreadLocal<DataForMatching>() {

				@Override
				protected DataForMatching initialValue() {

					return new DataForMatching();
				}
			};

		public void setAdditionalInfo( IModelMethod method ) {
			_dataForMatching.get()._currentlyMatchedMethod = method;
		}

		@SuppressWarnings( "unchecked" )
		public A getTypeMatchingObject( Object object, boolean exactTypeMatch ) {

			// In the pattern case every stored value is an AssociatedObjectWrapper built by
			// SignatureThenTypeMethodPatternMatcher.
			return ( (AssociatedObjectWrapper<A>)object ).getAssociatedObject(
				_dataForMatching.get()._currentlyMatchedMethod, exactTypeMatch );
		}
	}

	/**
	 * The base wrapper returns its object for any method. The nested functional wrapper first runs
	 * matchers built from the pattern.
	 */
	private static class AssociatedObjectWrapper<A> {

		private final A _associatedObject;

		private AssociatedObjectWrapper( A associatedObject ) {
			_associatedObject = associatedObject;
		}

		@SuppressWarnings( "unchecked" )
		public static <A> AssociatedObjectWrapper<A> create(
			MatchedMethodPattern method, A associatedObject ) {
			// The loop removes every occurrence of TrueMethodMatcher.INSTANCE, so only matchers
			// that impose a condition remain. With none left, the plain wrapper is used.
			List<AbstractMethodMatcher<Object>> matchers = new ArrayList<AbstractMethodMatcher<Object>>( 2 );
			matchers.add( ReturnTypeMethodMatcher.<Object>create( method ) );
			matchers.add( ModifiersMethodMatcher.<Object>create( method ) );
			while( matchers.remove( TrueMethodMatcher.INSTANCE ) );
			if( 0 != matchers.size() ) {
				return new FunctionalAssociatedObjectWrapper<A>(
					matchers.toArray( new AbstractMethodMatcher[matchers.size()] ),
					associatedObject );
			}
			return new AssociatedObjectWrapper<A>( associatedObject );
		}

		@SuppressWarnings( "unused" )
		public A getAssociatedObject( IModelMethod method, boolean exactTypeMatch ) {
			return _associatedObject;
		}

		@Override
		public String toString() {

			return _associatedObject.toString();
		}

		private static class FunctionalAssociatedObjectWrapper<A> extends AssociatedObjectWrapper<A> {

			private final AbstractMethodMatcher<A> _matcher;

			private FunctionalAssociatedObjectWrapper(
				AbstractMethodMatcher<A>[] matchers, A associatedObject ) {

				super( associatedObject );
				// The remaining matchers are combined into one matcher through
				// CompositeAndMethodMatcher.
				_matcher = CompositeAndMethodMatcher.create( matchers );
			}

			@Override
			public A getAssociatedObject( IModelMethod method, boolean exactTypeMatch ) {

				// Return type and modifiers are checked whether the type matched exactly or
				// through a subclass.
				if( !_matcher.match( method ) ) {
					// null here means the method is rejected even though its signature and type
					// matched.
					return null;
				}
				return super.getAssociatedObject( method, exactTypeMatch );
			}

			@Override
			public String toString() {
				return _matcher.toString();
			}
		}
	}

	/**
	 * Takes the subclass-matching and parameter-count choices from the pattern itself instead of
	 * the method flags, and wraps every associated object.
	 */
	private static class SignatureThenTypeMethodPatternMatcher<A>
		extends SignatureThenTypeMethodMatcher<A, MatchedMethodPattern> {

		private SignatureThenTypeMethodPatternMatcher(
			MatchedMethodPattern[] methods,
			String[] excludeTypes,
			Map<MatchedMethodPattern, A> associatedObjects,
			TypeMatchingListener<A> listener ) {

			super( methods, excludeTypes, associatedObjects, listener );
		}

		@Override
		protected Object buildAssociatedObject( MatchedMethodPattern method,
			Map<MatchedMethodPattern, A> associatedObjectsMap ) {
			// The superclass masks null first, so the wrapper receives the masked object.
			return AssociatedObjectWrapper.create( method,
				super.buildAssociatedObject( method, associatedObjectsMap ) );
		}

		@Override
		protected boolean matchInSubclasses( MatchedMethodPattern method ) {
			return method.matchInSubclasses();
		}

		@Override
		protected boolean isParametersCountUndefined( MatchedMethodPattern method ) {

			return method.isParametersCountUndefined();
		}
	}
}
