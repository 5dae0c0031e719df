/*
 * Turns parser type descriptions (IEdgType) into model general types by picking a parser from a
 * table indexed by the type's kind byte. Results are cached per parse context under a key pairing
 * a parser-chosen parameter key with the EDG type, and failures are cached too so that later
 * lookups rethrow them. Class, struct and union types are built in two phases: a sized placeholder
 * is registered and queued, and when the outermost such creation unwinds, the queued types are
 * finalized and then pending simple types, methods and enums are pooled. Per-unit maps and queues
 * live in ParseContext properties that ParserListener installs when a unit starts and removes when
 * it finishes, while the static pools persist until clearCache.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.PrimitiveGeneralType;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFileFactory;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackageFactory;
import com.ellelia.flowanalysis.cpp.core.language.utils.UCppModelMethod;
import com.ellelia.flowanalysis.cpp.core.parser.AbstractParserListener;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgBasedTypeListMember;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgClassTypeSupplement;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgField;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgIlHeader;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgScope;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTemplateParamCoordinate;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTemplateParamTypeSupplement;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgType;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTypeVariantArray;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTypeVariantInteger;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTypeVariantPointer;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTypeVariantPtrToMember;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTypeVariantTemplateParam;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgTypeVariantTyperef;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_based_type_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_float_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_scope_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_special_function_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_type_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_integer_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.FatalILDataException;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.flowanalysis.cpp.core.parser.UEdg;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static-only factory: all state is either in the static pools below or in ParseContext properties
 * installed by ParserListener.
 */
public class CppGeneralTypeFactory {

  private CppGeneralTypeFactory() {}

  /**
   * Synchronized on the class, the same lock that getSimpleGeneralType and cacheEnum use, so a
   * clear cannot interleave with a pool lookup. It empties this class's static pools and those of
   * the related method, file, package, comparator, fixed-point and language caches; the
   * per-context maps are untouched.
   */
  public synchronized static void clearCache() {
    _SIMPLE_GENERAL_TYPES.clear();
    CppMethodFactory.clear();
    CppModelFileFactory.clear();
    CppModelPackageFactory.clear();
    CppTypeComparator.FULL_COMPARATOR.clearCache();
    CppTypeComparator.FULL_BINARY_COMPARATOR.clearCache();
    CppFixedPointGeneralType.clear();
    _ENUMS.clear();
    CppLanguage.clearCaches();
  }

  /**
   * Convenience entry point that parses with a TypeParseParameters whose three flags are all
   * false, then takes the name and size from the EDG type itself.
   */
  public static IModelGeneralType getType(IEdgType type, ParseContext context)
      throws LanguageModelException {
    return getType(type, new TypeParseParameters(false, false, false), context);
  }

  /**
   * Rejects a null type up front, because the delegate reads type.getName() and type.getSize()
   * before any parser sees it.
   */
  public static IModelGeneralType getType(IEdgType type, TypeParseParameters typeParseParameters,
      ParseContext context) throws LanguageModelException {
    if (type == null) {
      throw new LanguageModelException("Null type");
    }
    return getType(type, typeParseParameters, type.getName(), context);
  }

  /**
   * Like the default overload, but the caller's size replaces type.getSize(). It is only written
   * onto a result whose size is still -1, so it cannot overwrite a size a parser already set.
   */
  public static IModelGeneralType getType(IEdgType type, int size, ParseContext context)
      throws LanguageModelException {
    if (type == null) {
      throw new LanguageModelException("type is null");
    }
    return getType(type, new TypeParseParameters(false, false, false), size, type.getName(),
        context);
  }

  /**
   * Interns simple general types by their hash entity, and the first instance registered wins.
   * When an equal type is already pooled, the pooled instance is returned and the newcomer's
   * decorator is pointed at the pooled decorated type, so anyone still holding the newcomer shares
   * the same underlying model type.
   */
  public synchronized static CppSimpleGeneralType getSimpleGeneralType(CppSimpleGeneralType type) {
    _GENERAL_TYPES_POOL_ADD_PM.start();
    try {
      CppSimpleGeneralType cachedType = _SIMPLE_GENERAL_TYPES.get(type.getHashEntity());
      if (cachedType != null) {
        CppSimpleGeneralType result = cachedType;
        type.getSimpleType()
            .setDecoratedType(result.getSimpleType().getDecoratedType());
        return result;
      } else {
        _SIMPLE_GENERAL_TYPES.put(type.getHashEntity(), type);
        return type;
      }
    } finally {
      // Stopping in finally keeps the meter balanced even if getHashEntity or the decorator calls
      // throw.
      _GENERAL_TYPES_POOL_ADD_PM.stop();
    }
  }

  /**
   * Same interning scheme for enum decorators, keyed by the decorator's own equality: a duplicate
   * is redirected to the cached decorated object and the cached decorator is returned.
   */
  public synchronized static CppEnumDecorator cacheEnum(CppEnumDecorator decorator) {
    CppEnumDecorator cached = _ENUMS.get(decorator);
    if (cached != null) {
      decorator.setDecoratedObject(cached.getDecoratedObject());
      return cached;
    } else {
      _ENUMS.put(decorator, decorator);
      return decorator;
    }
  }

  /**
   * Maps the field index the parser used back to a model field, using the array stored by
   * rememberFieldsForType for this type. An index past the end is logged and yields null, as does
   * an empty slot; otherwise the slot is passed through UModelField.resolveField.
   */
  public static IModelField getFieldByOriginalIndex(IEdgType type, int index, ParseContext context)
      throws LanguageModelException {
    IModelField[] aFields = getFields(context).get(type);
    if (index >= aFields.length) {
      Logger.INSTANCE.warn(UFormat.format("Invalid field index for {0}: {1} (fields.length == {2})",
          new Object[] {type.getName(), index, aFields.length}));
      return null;
    }
    IModelField modelField = aFields[index];
    if (modelField == null) {
      return null;
    } else {
      return UModelField.resolveField(modelField);
    }
  }

  /**
   * Reverse of getFieldByOriginalIndex: the position of the field in the stored array for the
   * type, found with UArrays.indexOf.
   */
  public static int getOriginalIndexByField(IEdgType type, IModelField field,
      ParseContext context) {
    return UArrays.indexOf(getFields(context).get(type), field);
  }

  /**
   * Looks up the model field recorded by rememberField for this EDG field; a field never recorded
   * gives null, as HashMap.get does.
   */
  public static IModelField getModelField(IEdgField field, ParseContext context) {
    return getEdgFieldsToModels(context).get(field);
  }

  /**
   * Prefers the pointer type the parser already lists in the type's based-types chain. Only when
   * no pointer entry exists is the pointer built from the type's own general type.
   */
  public static IModelGeneralType getPointerBasedOnType(IEdgType type, ParseContext context)
      throws LanguageModelException {
    IModelGeneralType basedType = getBasedType(type,
        a_based_type_kind_tag.btk_pointer, context);
    if (basedType != null) {
      return basedType;
    }
    return getType(type, context).getPointerType();
  }

  /**
   * Same as getPointerBasedOnType, but looks for a reference entry in the based-types chain and
   * falls back to getByRefType.
   */
  public static IModelGeneralType getByRefBasedOnType(IEdgType type, ParseContext context)
      throws LanguageModelException {
    IModelGeneralType basedType = getBasedType(type,
        a_based_type_kind_tag.btk_reference, context);
    if (basedType != null) {
      return basedType;
    }
    return getType(type, context).getByRefType();
  }

  /**
   * Parses with the middle flag set and the template flag as given. The typeref parser uses this
   * to get the declaring class of a class-member typedef.
   */
  static IModelGeneralType getInternalRefType(IEdgType type, boolean passedThroughTemplate,
      ParseContext context) throws LanguageModelException {
    return getType(type,
        new TypeParseParameters(false, true, passedThroughTemplate),
        context);
  }

  /**
   * Stores the fields as an array, so list position becomes the original index that
   * getFieldByOriginalIndex and getOriginalIndexByField use. A second call for the same type
   * replaces the earlier array.
   */
  static void rememberFieldsForType(IEdgType type, List<IModelField> fields,
      ParseContext context) {
    getFields(context).put(type, fields.toArray(IModelField.EMPTY));
  }

  static void rememberField(IEdgField field, IModelField modelField, ParseContext context) {
    getEdgFieldsToModels(context).put(field, modelField);
  }

  /**
   * Fills in the size from the EDG type itself before reaching the main lookup.
   */
  private static IModelGeneralType getType(IEdgType type, TypeParseParameters typeParseParameters,
      String name, ParseContext context) throws LanguageModelException {
    return getType(type, typeParseParameters, type.getSize(), name, context);
  }

  /**
   * Main lookup. It checks the per-context cache first, then runs the kind's parser, caches the
   * outcome, and finally fills in the size. A cached failure is rethrown instead of being parsed
   * again.
   */
  private static IModelGeneralType getType(IEdgType type, TypeParseParameters typeParseParameters,
      int size, String name, ParseContext context) throws LanguageModelException {
    // A null name becomes empty, so the parsers (for example the typeref parser's name.equals)
    // never see null.
    if (name == null) {
      name = ""; //$NON-NLS-1$
    }

    // The matching stop is in finally, so nested getType calls made from inside a parser are also
    // measured and always balanced.
    _TYPES_CREATION_METER.start();
    try {
      byte byteKind = type.getKind();
      // Kinds outside the table, negative or at least tk_unknown+1, are rejected before indexing
      // _PARSER.
      if (byteKind < 0 || byteKind >= _PARSER.length) {
        throw new LanguageModelException(
            UFormat.format("kind equals {0}. It is out of range of _PARSER",
                new Object[] {byteKind}));
      }

      AbstractTypeParser parser = _PARSER[byteKind];
      // The key pairs the parser's view of the parameters with the type. Parsers whose result
      // ignores the parameters return a constant, so every parameter combination shares one cache
      // entry for that type.
      Pair<Object, IEdgType> key = new Pair<>(
          parser.getKeyForParameters(typeParseParameters), type);
      Object cachedObject = getEdgTypeToGeneralTypeMap(context).get(key);
      // A cached general type is returned as is. Cached LanguageModelException, RuntimeException
      // and Error values are thrown again, so a type that failed once fails the same way for the
      // rest of the unit without running its parser or logging again.
      if (cachedObject instanceof IModelGeneralType) {
        return (IModelGeneralType)cachedObject;
      } else if (cachedObject instanceof LanguageModelException) {
        throw (LanguageModelException)cachedObject;
      } else if (cachedObject instanceof RuntimeException) {
        throw (RuntimeException)cachedObject;
      } else if (cachedObject instanceof Error) {
        throw (Error)cachedObject;
      }
      IModelGeneralType result = null;
      try {
        // The class, struct and union parser puts its own placeholder into the map under this same
        // key before returning. A recursive request for the same type therefore hits the cache
        // above instead of recursing forever.
        result = parser.parse(type, typeParseParameters, name, context);
      } catch (FatalILDataException e) {
        // Fatal IL data errors are propagated without being cached.
        throw e;
      } catch (LanguageModelException lme) {
        getEdgTypeToGeneralTypeMap(context).put(key, lme);
        throw lme;
      } catch (Throwable t) {
        // Any other throwable is cached as is and wrapped for this caller. Later lookups rethrow
        // it from the branches above when it is a RuntimeException or an Error.
        getEdgTypeToGeneralTypeMap(context).put(key, t);
        throw new LanguageModelException(t);
      }

      // A parser signals an unusable type by returning null. This becomes an exception but is not
      // cached, so a later call runs the parser again.
      if (result == null) {
        throw new LanguageModelException("Null type"); //$NON-NLS-1$
      }

      // The result is cached before the size is set; the size updates mutate that same cached
      // object.
      getEdgTypeToGeneralTypeMap(context).put(key, result);
      if (isTyperefToRoutine(type)) {
        // For a typeref chain that ends in a routine, the size is applied to the result's element
        // type rather than to the result itself.
        setSize(result.getElementType(), size);
      } else {
        // An array whose first dimension is -1 is returned without a size, and without the warning
        // below.
        if (result instanceof CppArrayGeneralType && ((CppArrayGeneralType) result).getDimensions()[0] == -1){
          return result;
        }
        setSize(result, size);
        // setSize only writes unset sizes on PrimitiveGeneralType or AbstractCppGeneralType, so
        // the size stays -1 for other classes or when the given size is itself -1.
        if (result.getSize() == -1) {
          Logger.INSTANCE.warn("Size isn't set for " + result.getClass().getName());
        }
      }
      return result;
    } finally {
      _TYPES_CREATION_METER.stop();
    }
  }

  /**
   * Walks the type's singly linked based-types list and parses the first entry whose kind matches.
   * A null type or no match gives null, which tells the callers to build the type themselves.
   */
  private static IModelGeneralType getBasedType(IEdgType type, a_based_type_kind_tag basedTypeKind,
      ParseContext context) throws LanguageModelException {
    if (type == null) {
      return null;
    }
    int kindValue = basedTypeKind.swigValue();
    for (IEdgBasedTypeListMember basedType = type.getBased_types();
        basedType != null;
        basedType = basedType.getNext()) {
      if (basedType.getKind() == kindValue) {
        return getType(basedType.getBased_type(), context);
      }
    }
    return null;
  }

  /**
   * Runs during the outermost drain. The first pass pools every pending simple type, which can
   * redirect its decorator to an already pooled one; only after that does the second pass add the
   * decorators to the unit's SIMPLE_TYPES set. The list is then cleared so nothing is pooled
   * twice.
   */
  private static void cacheSimpleTypes(ParseContext context) {
    ArrayList<CppSimpleGeneralType> nonCachedSimpleGeneralTypes =
        (ArrayList<CppSimpleGeneralType>)context.getProperty(_NON_CACHED_SIMPLE_GENERAL_TYPES);
    for (CppSimpleGeneralType type : nonCachedSimpleGeneralTypes) {
      getSimpleGeneralType(type);
    }
    for (CppSimpleGeneralType type : nonCachedSimpleGeneralTypes) {
      getSimpleTypes(context).add(type.getSimpleType());
    }
    nonCachedSimpleGeneralTypes.clear();
  }

  /**
   * Cache key for class, struct and union types: Boolean true only when both the pointer flag and
   * the simple flag are set, otherwise false. Each such type therefore has at most two entries,
   * one for the eager creation below and one for the deferred placeholder.
   */
  private static Object getKeyForSimpleTypeParameters(TypeParseParameters typeParseParameters) {
    return typeParseParameters.isPassedThroughPointer()
        && typeParseParameters.isPassedThroughSimple();
  }

  /**
   * Builds a class, struct or union general type, eagerly or deferred depending on the parameters.
   * The deferred path keeps a depth counter in the context, and when the outermost call unwinds it
   * drains every queue this factory fills during creation.
   */
  @SuppressWarnings("unchecked")
  private static CppSimpleGeneralType createSimpleType(IEdgType type, String sName,
      TypeParseParameters typeParseParameters, ParseContext context) {
    Pair<Object, IEdgType> key = new Pair<>(
        getKeyForSimpleTypeParameters(typeParseParameters), type);
    // Eager path: the model type is created immediately with the last create argument set to true,
    // and a creation failure is only logged. The object is still sized, cached and queued, so
    // callers get a usable shell.
    if (typeParseParameters.isPassedThroughPointer()
        && typeParseParameters.isPassedThroughSimple()) {
      // a type reached through a pointer is created fully right away
      CppSimpleGeneralType result =
          (CppSimpleGeneralType)getEdgTypeToGeneralTypeMap(context)
              .get(key);
      if (result != null) {
        return result;
      }
      result = new CppSimpleGeneralType();
      try {
        CppModelTypeFactory.create(type, sName, result, true, context);
      } catch (LanguageModelException e) {
        Logger.INSTANCE.error(e);
      }
       result.setSize(type.getSize());
      getEdgTypeToGeneralTypeMap(context).put(key, result);
      // remembered for later caching
      ((ArrayList<CppSimpleGeneralType>)context.getProperty(_NON_CACHED_SIMPLE_GENERAL_TYPES))
        .add(result);
      return result;
    }

    // Depth counts nested deferred creations in this context and is 0 when none is running.
    int iDepth = (Integer)context.getProperty(_TYPE_DEPTH);
    try {
      context.setProperty(_TYPE_DEPTH, UInteger.get(iDepth + 1));

      CppSimpleGeneralType result = new CppSimpleGeneralType();
      result.setSize(type.getSize());
      // The placeholder is cached before its contents exist, which breaks cycles such as a struct
      // that refers to itself through a member. Filling it in is left to
      // finishSimpleTypesCreation.
      getEdgTypeToGeneralTypeMap(context).put(key, result);
      ((List<UnfinishedSimpleGeneralType>)context.getProperty(_UNFINISHED_SIMPLE_GENERAL_TYPES))
        .add(new UnfinishedSimpleGeneralType(type, result, sName));
      return result;
    } finally {
      // The depth read here is already incremented, so 1 means this call is the outermost deferred
      // creation. For example, entering at 0 raises it to 1, the drain runs, and it is restored to
      // 0; a call made during finalization raises it from 1 to 2, only restores it to 1, and its
      // queued work is picked up by the loop already draining.
      if ((Integer)context.getProperty(_TYPE_DEPTH) == 1) {
        try {
          // Order matters: types are finalized first, which queues methods; their pending types
          // are then pooled; then methods are processed; and enums queued along the way are pooled
          // last. Depth stays at 1 throughout, so work created during the drain is deferred into
          // these same queues instead of triggering a nested drain.
          finishSimpleTypesCreation(context);
          cacheSimpleTypes(context);
          finishMethodCreation(context);
          cacheEnums(context);
        } finally {
          // Restored in finally so that a failing drain still leaves the counter at its entry
          // value, and later calls in the unit are not treated as nested.
          context.setProperty(_TYPE_DEPTH, UInteger.get(iDepth));
        }
      } else {
        context.setProperty(_TYPE_DEPTH, UInteger.get(iDepth));
      }
    }
  }

  /**
   * Pools the enums the integer parser deferred while depth was above 0. The return value is
   * unused because cacheEnum already redirects a duplicate decorator onto the pooled object.
   */
  private static void cacheEnums(ParseContext context) {
    Collection<CppEnumDecorator> uncachedEnums =
        (Collection<CppEnumDecorator>)context.getProperty(_UNCACHED_ENUMS);
    for (CppEnumDecorator enumDecorator : uncachedEnums) {
      cacheEnum(enumDecorator);
    }
    uncachedEnums.clear();
  }

  /**
   * Passes each method queued by finalizeCreation to CppMethodFactory.getMethod, then clears the
   * queue so a later drain does not repeat them.
   */
  private static void finishMethodCreation(ParseContext context) {
    Collection<ICppModelMethod> unfinishedMethods =
        (Collection<ICppModelMethod>)context.getProperty(_UNFINISHED_METHODS);
    for (ICppModelMethod method : unfinishedMethods) {
      CppMethodFactory.getMethod(method);
    }
    unfinishedMethods.clear();
  }

  /**
   * Finalizes every queued placeholder and moves it to the pending-pool list that cacheSimpleTypes
   * consumes next.
   */
  private static void finishSimpleTypesCreation(ParseContext context) {
    ArrayList<CppSimpleGeneralType> nonCachedSimpleGeneralTypes =
        (ArrayList<CppSimpleGeneralType>)context.getProperty(_NON_CACHED_SIMPLE_GENERAL_TYPES);
    List<UnfinishedSimpleGeneralType> unfinishedSimpleGeneralTypes =
        (List<UnfinishedSimpleGeneralType>)context.getProperty(_UNFINISHED_SIMPLE_GENERAL_TYPES);

    // Only a capacity hint; the loop can still append more than this, because finalizing can queue
    // new types.
    nonCachedSimpleGeneralTypes.ensureCapacity(nonCachedSimpleGeneralTypes.size()
        + unfinishedSimpleGeneralTypes.size());

    // types are taken from the end of the list; types created while
    // finalizing are appended and processed in turn until none remain
    while (!unfinishedSimpleGeneralTypes.isEmpty()) {
      // Removing from the end costs O(1) on an ArrayList and processes the most recently queued
      // type first.
      UnfinishedSimpleGeneralType unfinishedType = unfinishedSimpleGeneralTypes
          .remove(unfinishedSimpleGeneralTypes.size() - 1);
      try {
        unfinishedType.finalizeCreation(context);
      } catch (FatalILDataException e) {
        throw e;
      } catch (Throwable e) {
        // A non-fatal failure leaves that type partly built and is only logged. The remaining
        // types are still finalized.
        Logger.INSTANCE.warn("Failed to finalize creation of simple type", e);
      }
      // Added even when finalization failed, so the placeholder is still pooled and published with
      // the unit.
      nonCachedSimpleGeneralTypes.add(unfinishedType._generalType);
    }
  }

  /**
   * Follows typeref links until a non-typeref kind is reached. The result is true only if that
   * kind is a routine; a missing typeref variant ends the walk with false.
   */
  private static boolean isTyperefToRoutine(IEdgType type) {
    while (type != null) {
      short kind = (short)type.getKind();
      if (kind == a_type_kind_tag.tk_routine.swigValue()) {
        return true;
      } else if (kind == a_type_kind_tag.tk_typeref.swigValue()) {
        IEdgTypeVariantTyperef typeref = type.getTyperef();
        type = (typeref != null) ? typeref.getType() : null;
      } else {
        type = null;
      }
    }
    return false;
  }

  /**
   * Writes a size only when none is set yet (-1) and only on the two classes that expose setSize;
   * a size already present is kept.
   */
  private static void setSize(IModelGeneralType type, int size) {
    if (type.getSize() == -1) {
      if (type instanceof PrimitiveGeneralType) {
        ((PrimitiveGeneralType)type).setSize(size);
      } else if (type instanceof AbstractCppGeneralType) {
        ((AbstractCppGeneralType)type).setSize(size);
      }
    }
  }

  ///////// STATIC

  private final static Map<Object, CppSimpleGeneralType> _SIMPLE_GENERAL_TYPES =
    new LinkedHashMap<Object, CppSimpleGeneralType>();
  /**
   * Maps each enum decorator to the first equal decorator seen, which is the canonical instance
   * that cacheEnum returns.
   */
  private final static Map<CppEnumDecorator, CppEnumDecorator> _ENUMS =
    new HashMap<CppEnumDecorator, CppEnumDecorator>();
  /**
   * One parser per type kind, indexed by the kind byte; filled in by the static initializer below.
   */
  private final static AbstractTypeParser[] _PARSER;

  /**
   * Indexed by integer kind. Slots that the initializer does not fill stay null, and the integer
   * parser reports those kinds as not supported.
   */
  private final static IModelGeneralType[] _INTEGER_TYPES =
    new PrimitiveGeneralType[an_integer_kind_tag.ik_last.swigValue()];
  /**
   * Same scheme for floating kinds, indexed by float kind.
   */
  private final static IModelGeneralType[] _FLOAT_TYPES =
    new PrimitiveGeneralType[a_float_kind_tag.fk_last.swigValue()];

  // typeref qualifier flags
  private final static int TQ_CONST = 1;
  /**
   * Bits of the typeref qualifier mask tested by the typeref parser; any other bit set on its own
   * leaves the type unqualified.
   */
  private final static int TQ_VOLATILE = 2;
  private final static int TQ_ATOMIC = 8;

  /**
   * Profiler meters for pool interning and for type creation, used in start/stop pairs in
   * getSimpleGeneralType and getType.
   */
  private final static PerformanceMeter _GENERAL_TYPES_POOL_ADD_PM =
    UProfiler.getMeter("CppGeneralTypeFactory.getSimpleGeneralType"); //$NON-NLS-1$
  private final static PerformanceMeter _TYPES_CREATION_METER =
    UProfiler.getMeter("CppGeneralTypeFactory.getType"); //$NON-NLS-1$

  static {
    // Each entry is looked up by its spelling in the language's primitive table, except int, which
    // uses the shared INT_TYPE constant.
    _INTEGER_TYPES[an_integer_kind_tag.ik_char.swigValue()] =
        CppLanguage.get().findPrimitive("char"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_signed_char.swigValue()] =
        CppLanguage.get().findPrimitive("signed char"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_unsigned_char.swigValue()] =
        CppLanguage.get().findPrimitive("unsigned char"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_short.swigValue()] =
        CppLanguage.get().findPrimitive("short"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_unsigned_short.swigValue()] =
        CppLanguage.get().findPrimitive("unsigned short"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_int.swigValue()] =
        CppLanguage.INT_TYPE;
    _INTEGER_TYPES[an_integer_kind_tag.ik_unsigned_int.swigValue()] =
        CppLanguage.get().findPrimitive("unsigned int"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_long.swigValue()] =
        CppLanguage.get().findPrimitive("long"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_unsigned_long.swigValue()] =
        CppLanguage.get().findPrimitive("unsigned long"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_long_long.swigValue()] =
        CppLanguage.get().findPrimitive("long long"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_unsigned_long_long.swigValue()] =
        CppLanguage.get().findPrimitive("unsigned long long"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_bit.swigValue()] =
        CppLanguage.get().findPrimitive("bit"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_vxtc_packb.swigValue()] =
        CppLanguage.get().findPrimitive("__packb"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_vxtc_unsigned_packb.swigValue()] =
        CppLanguage.get().findPrimitive("unsigned __packb"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_vxtc_packhw.swigValue()] =
        CppLanguage.get().findPrimitive("packhw"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_vxtc_unsigned_packhw.swigValue()] =
        CppLanguage.get().findPrimitive("unsigned __packhw"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_custom_int_1_t.swigValue()] =
        CppLanguage.get().findPrimitive("__int40_t"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_custom_int_unsigned_1_t.swigValue()] =
        CppLanguage.get().findPrimitive("unsigned __int40_t"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_custom_int_2_t.swigValue()] =
        CppLanguage.get().findPrimitive("__int20_t"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_custom_int_unsigned_2_t.swigValue()] =
        CppLanguage.get().findPrimitive("unsigned __int20_t"); //$NON-NLS-1$

    _INTEGER_TYPES[an_integer_kind_tag.ik_int128.swigValue()] =
        CppLanguage.get().findPrimitive("__int128_t"); //$NON-NLS-1$
    _INTEGER_TYPES[an_integer_kind_tag.ik_unsigned_int128.swigValue()] =
        CppLanguage.get().findPrimitive("__uint128_t"); //$NON-NLS-1$

    // Float slots are filled the same way, by spelling lookup in the language's primitive table.
    _FLOAT_TYPES[a_float_kind_tag.fk_float16.swigValue()] =
        CppLanguage.get().findPrimitive("_Float16"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_fp16.swigValue()] =
        CppLanguage.get().findPrimitive("_fp16"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_float.swigValue()] =
        CppLanguage.get().findPrimitive("float"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_float32x.swigValue()] =
        CppLanguage.get().findPrimitive("_Float32x"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_double.swigValue()] =
        CppLanguage.get().findPrimitive("double"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_float64x.swigValue()] =
        CppLanguage.get().findPrimitive("_Float64x"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_long_double.swigValue()] =
        CppLanguage.get().findPrimitive("long double"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_float80.swigValue()] =
        CppLanguage.get().findPrimitive("__float80"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_float128.swigValue()] =
        CppLanguage.get().findPrimitive("__float128"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_std_bfloat16.swigValue()] =
        CppLanguage.get().findPrimitive("std::bfloat16_t"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_std_float16.swigValue()] =
        CppLanguage.get().findPrimitive("std::float16_t"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_std_float32.swigValue()] =
        CppLanguage.get().findPrimitive("std::float32_t"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_std_float64.swigValue()] =
        CppLanguage.get().findPrimitive("std::float64_t"); //$NON-NLS-1$
    _FLOAT_TYPES[a_float_kind_tag.fk_std_float128.swigValue()] =
        CppLanguage.get().findPrimitive("std::float128_t"); //$NON-NLS-1$

    // Initialize
    _PARSER = new AbstractTypeParser[a_type_kind_tag.tk_unknown.swigValue() + 1];
    // Every slot, including tk_unknown, first gets a fallback that warns and throws. Because
    // getType caches that exception, the warning is logged once per key in a context, and the
    // specific parsers below then overwrite their own kinds.
    UArrays.setValueToAll(_PARSER, new AbstractTypeParser() {
      @Override
      public IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters,
          String name, ParseContext context) throws LanguageModelException {
        String message = "Type '" //$NON-NLS-1$
            + a_type_kind_tag.swigToEnum(type.getKind())
            + "' is not supported yet."; //$NON-NLS-1$
        Logger.INSTANCE.warn(message);
        throw new LanguageModelException(message);
      }
    });

    // void maps to one shared constant, and the constant key gives one cache entry per type
    // whatever the parameters.
    _PARSER[a_type_kind_tag.tk_void.swigValue()] =
        new AbstractTypeParser() {
      @Override
      public IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters,
          String name, ParseContext context) {
        return CppLanguage.VOID_TYPE;
      }

      @Override
      Object getKeyForParameters(TypeParseParameters typeParseParameters) {
        return a_type_kind_tag.tk_void;
      }
    };

    // Integer kinds resolve to shared primitives, or to an enum decorator wrapped around the
    // primitive when the parser marks the type as an enum.
    _PARSER[a_type_kind_tag.tk_integer.swigValue()] =
        new AbstractTypeParser() {
      @Override
      public IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters,
          String name, ParseContext context) throws LanguageModelException {
        IEdgTypeVariantInteger integerType = type.getInteger();
        // A missing integer variant returns null, which getType turns into a "Null type"
        // exception.
        if (integerType == null) {
          return null;
        }
        CppPrimitiveGeneralType implementation =
            (CppPrimitiveGeneralType)getIntType(integerType);
        if (integerType.getEnum_type()) {
          CppEnumDecorator enumType =
              createEnum(type, implementation, name, context);
          // Outside any deferred class creation the enum is pooled at once. Otherwise it is
          // queued, and the unpooled decorator returned here is redirected to the pooled object
          // when the drain runs cacheEnums.
          if (((Integer)context.getProperty(_TYPE_DEPTH)).intValue() == 0) {
            enumType = cacheEnum(enumType);
          } else {
            ((Collection<CppEnumDecorator>)context.getProperty(_UNCACHED_ENUMS))
                .add(enumType);
          }
          return enumType;
        } else {
          return implementation;
        }
      }

      @Override
      Object getKeyForParameters(TypeParseParameters typeParseParameters) {
        return a_type_kind_tag.tk_integer;
      }

      // The enum's owner comes from the parent scope: the enclosing class's general type for a
      // class, struct or union scope, the package for a namespace, and no owner for any other
      // scope or when there is no parent.
      private CppEnumDecorator createEnum(
          IEdgType type,
          CppPrimitiveGeneralType implementation,
          String name,
          ParseContext context) throws LanguageModelException {
        IEdgScope parent = type.getParent_scope();
        if (parent != null) {
          short kind = (short)parent.getKind();
          if (kind == a_scope_kind_tag.sck_class_struct_union.swigValue()) {
            return CppEnumType.get(
                name,
                getType(parent.getAssoc_type(), context),
                implementation);
          } else if (kind == a_scope_kind_tag.sck_namespace.swigValue()) {
            return CppEnumType.get(
                name,
                CppModelPackageFactory.getPackage(parent.getAssoc_namespace(), context),
                implementation);
          }
        }
        return CppEnumType.get(name, implementation);
      }

      // The bool, wchar_t, char16_t and char32_t flags are checked in that order before the
      // integer kind table, so those types map to their dedicated constants whatever their kind.
      private IModelGeneralType getIntType(IEdgTypeVariantInteger integerType)
          throws LanguageModelException {
        if (integerType.getBool_type()) {
          return CppLanguage.BOOL_TYPE;
        }
        if (integerType.getWchar_t_type()) {
          return CppLanguage.WCHAR_T_TYPE;
        }
        if (integerType.getChar16_t_type()) {
          return CppLanguage.CHAR16_T_TYPE;
        }
        if (integerType.getChar32_t_type()) {
          return CppLanguage.CHAR32_T_TYPE;
        }
        short integerKind = (short)integerType.getInt_kind();
        IModelGeneralType result = _INTEGER_TYPES[integerKind];
        if (result == null) {
          throw new LanguageModelException(
              "Integer type '" //$NON-NLS-1$
                  + an_integer_kind_tag.swigToEnum(integerKind)
                  + "' is not supported yet."); //$NON-NLS-1$
        }
        return result;
      }
    };

    // Float kinds index the float table directly; an empty slot is reported as not supported, and
    // the constant key shares one cache entry per type.
    _PARSER[a_type_kind_tag.tk_float.swigValue()] =
        new AbstractTypeParser() {
      @Override
      public IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters,
          String name, ParseContext context) throws LanguageModelException {
        int floatKind = type.getFloat_kind();

        IModelGeneralType result = _FLOAT_TYPES[floatKind];
        if (result == null) {
          throw new LanguageModelException("Float type '" //$NON-NLS-1$
              + a_float_kind_tag.swigToEnum(floatKind) + "' is not supported yet."); //$NON-NLS-1$
        }
        return result;
      }

      @Override
      Object getKeyForParameters(TypeParseParameters typeParseParameters) {
        return a_type_kind_tag.tk_float;
      }
    };

    // Resolves the pointee with the pointer flag set and then wraps it as a pointer or a
    // reference. It uses the default key, so results are cached per parameters value.
    _PARSER[a_type_kind_tag.tk_pointer.swigValue()] =
        new AbstractTypeParser() {
      @Override
      public IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters,
          String name, ParseContext context) throws LanguageModelException {
        IEdgTypeVariantPointer pointer = type.getPointer();
        if (pointer == null) {
          throw new LanguageModelException("Null pointer"); //$NON-NLS-1$
        }

        boolean isReference = pointer.getIs_reference();
        type = pointer.getType();

        IModelGeneralType result = getType(type,
            typeParseParameters.createWithPassedThroughPointer(true),
            context);
        type = UEdg.unref(type);
        // When the pointee, after UEdg.unref, is a routine, its general type is returned without
        // wrapping, because the routine parser already returns a pointer type.
        if (type.getKind() != a_type_kind_tag.tk_routine.swigValue()) {
          if (isReference) {
            result = result.getByRefType();
          } else {
            result = result.getPointerType();
          }
        }
        return result;
      }
    };

    // Builds an array type from the element type, which is parsed with the same parameters.
    _PARSER[a_type_kind_tag.tk_array.swigValue()] =
        new AbstractTypeParser() {
      @Override
      public IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters,
          String name, ParseContext context) throws LanguageModelException {
        IEdgTypeVariantArray array = type.getArray();
        if (array == null) {
          return null;
        }
        // Starts unbounded and only gets a fixed bound when the array is complete, not
        // variable-length and not template-dependent. The count must also be nonzero or explicitly
        // zero: a count of 0 with bound_is_zero gives {0}, while a count of 0 without it stays
        // unbounded.
        int[] aDimensions = IModelGeneralType.UNBOUNDED_ONE_DIMENSIONAL_ARRAY;
        if (!type.getIncomplete() && !array.getIs_variable_size_array()
            && !array.getIs_template_dependent_size_array()) {
          long length = array.getNumber_of_elements();
          if (length != 0 || array.getBound_is_zero()) {
            aDimensions = new int[] {(int)length};
          }
        }
        return getType(array.getElement_type(),
            typeParseParameters,
            context)
            .getArrayType(aDimensions);
      }
    };

    // Function types become synthetic simple types; SyntheticSimpleTypeParser returns their
    // pointer type.
    _PARSER[a_type_kind_tag.tk_routine.swigValue()] =
        new SyntheticSimpleTypeParser() {
      @Override
      CppSimpleGeneralType parse(IEdgType type, ParseContext context)
          throws LanguageModelException {
        return CppFunctionPointerGeneralType.get(type, context);
      }
    };

    // Pointer-to-member types become synthetic simple types. The pointee kind is checked directly,
    // without unref: a routine gives a member-function pointer, and anything else gives a pointer
    // to a field.
    _PARSER[a_type_kind_tag.tk_ptr_to_member.swigValue()] =
        new SyntheticSimpleTypeParser() {
      @Override
      CppSimpleGeneralType parse(IEdgType type, ParseContext context)
          throws LanguageModelException {
        IEdgTypeVariantPtrToMember pointer = type.getPtr_to_member();
        if (pointer == null) {
          throw new LanguageModelException("Null pointer"); //$NON-NLS-1$
        }
        IEdgType pointerType = pointer.getType();
        if (pointerType == null) {
          throw new LanguageModelException("Null type"); //$NON-NLS-1$
        }

        if (pointerType.getKind() == a_type_kind_tag.tk_routine.swigValue()) {
          return CppFunctionPointerGeneralType.getPtrToMember(type, context);
        } else {
          return CppPointerToFieldGeneralType.getPtrToField(type, context);
        }
      }
    };

    // One parser instance is shared by class, struct and union. It always defers to
    // createSimpleType and uses the Boolean key that createSimpleType also uses for its own map
    // entries.
    AbstractTypeParser classStructUnionParser = new AbstractTypeParser() {
      @Override
      public IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters,
          String name, ParseContext context) {
        return createSimpleType(type, name, typeParseParameters, context);
      }

      @Override
      Object getKeyForParameters(TypeParseParameters typeParseParameters) {
        return getKeyForSimpleTypeParameters(typeParseParameters);
      }
    };

    _PARSER[a_type_kind_tag.tk_class.swigValue()] = classStructUnionParser;
    _PARSER[a_type_kind_tag.tk_struct.swigValue()] = classStructUnionParser;
    _PARSER[a_type_kind_tag.tk_union.swigValue()] = classStructUnionParser;

    _PARSER[a_type_kind_tag.tk_typeref.swigValue()] =
        new AbstractTypeParser() {
      @Override
      public IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters,
          String name, ParseContext context) throws LanguageModelException {
        IEdgTypeVariantTyperef typerefInfo = type.getTyperef();
        if (typerefInfo == null) {
          Logger.INSTANCE.warn("Typerefinfo is null"); //$NON-NLS-1$
          return null;
        }
        long qualifiers = typerefInfo.getQualifiers();
        // With no qualifiers and the template-instantiation flag set, the typedef is transparent
        // and the referenced type is returned, parsed with the same parameters.
        if (qualifiers == 0 && typeParseParameters.isPassedThroughTemplateInstantiation()) {
          // unqualified typedefs reached through a template instantiation
          // resolve directly to the referenced type
          return getType(
              typerefInfo.getType(),
              typeParseParameters,
              context);
        }

        IEdgType typeref = typerefInfo.getType();
        // A referenced type without a name of its own is parsed under the typedef's name, so an
        // anonymous type takes the name it was declared with.
        IModelGeneralType generalType = (typeref.getName() == null)
            ? getType(typeref, typeParseParameters, name, context)
                : getType(typeref, typeParseParameters, context);

        // Qualifiers are always applied in the order const, volatile, atomic. For example, a mask
        // of 3 (const and volatile) yields getConstType().getVolatileType(); a mask with only bits
        // outside the three flags reaches the final else and returns the type unqualified.
        if ((qualifiers & TQ_CONST) != 0
            && (qualifiers & TQ_VOLATILE) != 0
            && (qualifiers & TQ_ATOMIC) != 0) {
          return generalType.getConstType().getVolatileType().getAtomicType();
        } else if ((qualifiers & TQ_CONST) != 0 && (qualifiers & TQ_VOLATILE) != 0) {
          return generalType.getConstType().getVolatileType();
        } else if ((qualifiers & TQ_CONST) != 0 && (qualifiers & TQ_ATOMIC) != 0) {
          return generalType.getConstType().getAtomicType();
        } else if ((qualifiers & TQ_VOLATILE) != 0 && (qualifiers & TQ_ATOMIC) != 0) {
          return generalType.getVolatileType().getAtomicType();
        } else if ((qualifiers & TQ_CONST) != 0) {
          return generalType.getConstType();
        } else if ((qualifiers & TQ_VOLATILE) != 0) {
          return generalType.getVolatileType();
        } else if ((qualifiers & TQ_ATOMIC) != 0) {
          return generalType.getAtomicType();
        } else if (qualifiers == 0) {
          // check whether current typeref is declared in some scope (not necessary class)
          IEdgScope parent = type.getParent_scope();
          // An unqualified typedef with a parent scope becomes a TypedefGeneralType owned by its
          // namespace's package, or by its declaring class when it is a class member. If that
          // owner cannot be resolved, the code falls through to the plain typedef below.
          if (parent != null) {
            if (parent.getKind() == a_scope_kind_tag.sck_namespace.swigValue()) {
              // namespace scope
              IModelPackage modelPackage =
                  CppModelPackageFactory.getPackage(parent.getAssoc_namespace(), context);
              if (modelPackage != null) {
                return new TypedefGeneralType(generalType, name, modelPackage);
              }
            } else if (type.getIs_class_member()) {
              // class scope
              IModelType declaringType =
                  getInternalRefType(parent.getAssoc_type(), false, context).getSimpleType();
              if (declaringType != null) {
                return new TypedefGeneralType(generalType, name, declaringType);
              }
            }
          }
          // A typedef whose name equals the primitive's own name collapses to that primitive; any
          // other name yields the general type's named typedef.
          if (generalType.isPrimitive() && name.equals(generalType.getName())) {
            return generalType;
          }
          return generalType.getTypedef(name);
        } else {
          return generalType;
        }
      }
    };

    // Fixed-point types are delegated to CppFixedPointGeneralType with a constant key, so one
    // cache entry per type.
    _PARSER[a_type_kind_tag.tk_fixed_point.swigValue()] =
        new AbstractTypeParser() {
      @Override
      IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters, String name,
          ParseContext context) throws LanguageModelException {
        return CppFixedPointGeneralType.get(type);
      }

      @Override
      Object getKeyForParameters(TypeParseParameters typeParseParameters) {
        return a_type_kind_tag.tk_fixed_point;
      }
    };

    // A template parameter becomes a TemplateParameterType that records its depth and position
    // from the coordinates. Without the variant, the extra info or the coordinates it returns
    // null, which getType turns into a "Null type" exception.
    _PARSER[a_type_kind_tag.tk_template_param.swigValue()] =
        new AbstractTypeParser() {
      @Override
      IModelGeneralType parse(IEdgType type,
          TypeParseParameters typeParseParameters,
          String name,
          ParseContext context) throws LanguageModelException {
        IEdgTypeVariantTemplateParam param = type.getTemplate_param();
        if (param == null) {
          return null;
        }
        IEdgTemplateParamTypeSupplement extraInfo = param.getExtra_info();
        if (extraInfo != null && extraInfo.getCoordinates() != null) {
          IEdgTemplateParamCoordinate coordinates = extraInfo.getCoordinates();
          if (coordinates == null) {
            return null;
          }
          return new TemplateParameterType(name, coordinates.getDepth(),
              extraInfo.getCoordinates().getPosition());
        }
        return null;
      }
    };

    // nullptr maps to one shared constant under a constant key.
    _PARSER[a_type_kind_tag.tk_nullptr.swigValue()] =
        new AbstractTypeParser() {
      @Override
      public IModelGeneralType parse(IEdgType type, TypeParseParameters typeParseParameters,
          String name, ParseContext context) {
        return CppLanguage.NULLPTR_TYPE;
      }

      @Override
      Object getKeyForParameters(TypeParseParameters typeParseParameters) {
        return a_type_kind_tag.tk_nullptr;
      }
    };
  }

  //////// INTERNAL TYPES

  private static abstract class AbstractTypeParser {
    /**
     * Contract: return a general type, or null when the EDG data is unusable; getType turns null
     * into an exception and caches whatever the parser throws.
     */
    abstract IModelGeneralType parse(
        IEdgType type,
        TypeParseParameters typeParseParameters,
        String name,
        ParseContext context) throws LanguageModelException;

    /**
     * By default the whole parameters object is the key, so each distinct parameters value gets
     * its own cache entry; parsers that ignore the parameters override this with a constant.
     */
    Object getKeyForParameters(TypeParseParameters typeParseParameters) {
      return typeParseParameters;
    }
  }

  /**
   * Shared pipeline for function and pointer-to-member types. The subclass builds a simple type,
   * this method sizes it from the EDG type, pools it at once at depth 0 or queues it for the drain
   * otherwise, and in both cases returns its pointer type.
   */
  private static abstract class SyntheticSimpleTypeParser extends AbstractTypeParser {
    @Override
    final IModelGeneralType parse(IEdgType type,
        TypeParseParameters typeParseParameters, String name, ParseContext context)
            throws LanguageModelException {
      CppSimpleGeneralType simpleGeneralType = parse(type, context);
      simpleGeneralType.setSize(type.getSize());
      if (((Integer)context.getProperty(_TYPE_DEPTH)).intValue() == 0) {
        return CppGeneralTypeFactory.getSimpleGeneralType(simpleGeneralType)
            .getPointerType();
      } else {
        ((ArrayList<CppSimpleGeneralType>)context.getProperty(_NON_CACHED_SIMPLE_GENERAL_TYPES))
            .add(simpleGeneralType);
        // At depth above 0 the pointer wraps the unpooled instance. Pooling in the drain later
        // redirects that instance's decorator if an equal type is already pooled.
        return simpleGeneralType.getPointerType();
      }
    }
    abstract CppSimpleGeneralType parse(IEdgType type, ParseContext context)
        throws LanguageModelException;
  }

  ////// CONTEXT RELATED METHODS

  private final static String _UNFINISHED_SIMPLE_GENERAL_TYPES = "UNFINISHED_SIMPLE_GENERAL_TYPES";
  /**
   * Context property names for the per-unit queues and the nesting depth that createSimpleType
   * drains.
   */
  private final static String _UNFINISHED_METHODS = "UNFINISHED_METHODS";
  private final static String _UNCACHED_ENUMS = "UNCACHED_ENUMS";
  private final static String _NON_CACHED_SIMPLE_GENERAL_TYPES = "NON_CACHED_SIMPLE_GENERAL_TYPES";
  /**
   * Holds a boxed Integer: the number of deferred class creations in progress, 0 outside any.
   */
  private final static String _TYPE_DEPTH = "TYPE_DEPTH";

  /**
   * These accessors cast context properties installed by ParserListener.parseModelUnitStarted, so
   * they are only meaningful between the start and finish events of a unit.
   */
  private static Map<IEdgType, IModelField[]> getFields(ParseContext context) {
    return (Map<IEdgType, IModelField[]>)context.getProperty("FIELDS"); //$NON-NLS-1$
  }

  private static Map<IEdgField, IModelField> getEdgFieldsToModels(ParseContext context) {
    return (Map<IEdgField, IModelField>)context.getProperty("EDG_FIELDS_TO_MODELS"); //$NON-NLS-1$
  }

  /**
   * Values are either general types or cached throwables; a LinkedHashMap keeps insertion order.
   */
  public static Map<Pair<Object, IEdgType>, Object> getEdgTypeToGeneralTypeMap(
      ParseContext context) {
    return (Map<Pair<Object, IEdgType>, Object>)
        context.getProperty("EDG_TYPE_TO_GENERAL_TYPE_MAP"); //$NON-NLS-1$
  }

  private static Set<CppModelTypeDecorator> getSimpleTypes(ParseContext context) {
    return (Set<CppModelTypeDecorator>)context.getProperty("SIMPLE_TYPES"); //$NON-NLS-1$
  }

  /**
   * Must receive the start event before any factory call for a unit, because every accessor and
   * the depth logic read the properties installed here.
   */
  public static class ParserListener extends AbstractParserListener {
    @Override
    public void parseModelUnitStarted(ParseContext context, IEdgIlHeader ilHeader) {
      context.setProperty("EDG_FIELDS_TO_MODELS", new HashMap<IEdgField, IModelField>()); //$NON-NLS-1$
      context.setProperty("EDG_TYPE_TO_GENERAL_TYPE_MAP", //$NON-NLS-1$
          new LinkedHashMap<Pair<Object, IEdgType>, Object>());
      context.setProperty("SIMPLE_TYPES", new LinkedHashSet<CppModelTypeDecorator>()); //$NON-NLS-1$
      context.setProperty("FIELDS", //$NON-NLS-1$
          new HashMap<IEdgType, IModelField[]>());
      context.setProperty(_NON_CACHED_SIMPLE_GENERAL_TYPES, new ArrayList<CppSimpleGeneralType>());
      context.setProperty(_UNFINISHED_SIMPLE_GENERAL_TYPES,
          new ArrayList<UnfinishedSimpleGeneralType>());
      context.setProperty(_UNFINISHED_METHODS, new ArrayList<ICppModelMethod>());
      context.setProperty(_UNCACHED_ENUMS, new ArrayList<CppEnumDecorator>());
      // The depth starts at 0, which makes the first deferred class creation in the unit the
      // outermost one that runs the drain.
      context.setProperty(_TYPE_DEPTH, UInteger.ZERO);
    }

    @Override
    public void parseModelUnitFinished(ParseContext context, IEdgIlHeader ilHeader) {
      // Publishes the decorators collected by cacheSimpleTypes to the parsed file before all
      // per-unit maps and queues are dropped.
      context.getParsedFile().addTypes(AbstractCppModelType
          .toArray((Set)context.getProperty("SIMPLE_TYPES"))); //$NON-NLS-1$

      context.removeProperty("EDG_FIELDS_TO_MODELS"); //$NON-NLS-1$
      context.removeProperty("EDG_TYPE_TO_GENERAL_TYPE_MAP"); //$NON-NLS-1$
      context.removeProperty("SIMPLE_TYPES"); //$NON-NLS-1$
      context.removeProperty("FIELDS"); //$NON-NLS-1$
      context.removeProperty(_NON_CACHED_SIMPLE_GENERAL_TYPES);
      context.removeProperty(_UNFINISHED_SIMPLE_GENERAL_TYPES);
      context.removeProperty(_UNFINISHED_METHODS);
      context.removeProperty(_UNCACHED_ENUMS);
      context.removeProperty(_TYPE_DEPTH);
    }
  }

  /**
   * Records what the deferred second phase needs: the EDG type, the placeholder already handed out
   * to callers, and the name to give the type.
   */
  private final static class UnfinishedSimpleGeneralType {
    private final IEdgType _type;
    private final CppSimpleGeneralType _generalType;
    private final String _sName;

    private UnfinishedSimpleGeneralType(IEdgType type, CppSimpleGeneralType generalType,
        String sName) {
      super();
      _type = type;
      _generalType = generalType;
      _sName = sName;
    }

    /**
     * Fills the placeholder by running CppModelTypeFactory.create with the last argument false,
     * then attaches the class's selected methods to its decorator.
     */
    private void finalizeCreation(ParseContext context) throws LanguageModelException {
      CppModelTypeFactory.create(_type, _sName, _generalType, false, context);
      CppModelTypeDecorator decorator = _generalType.getSimpleType();
      IEdgClassTypeSupplement extraInfo = _type.getClass_struct_union().getExtra_info();
      // Without extra class info no methods are attached; the type is still created.
      if (extraInfo == null) {
        return;
      }
      Collection<ICppModelMethod> methods = new ArrayList<ICppModelMethod>();
      for (IEdgRoutine routine = extraInfo.getRoutines();
          routine != null;
          routine = routine.getNext()) {
        // Skip prototype and template routines.
        if (routine.getIs_prototype_instantiation()) {
          continue;
        }
        if (routine.getTemplate_arg_list() != null) {
          continue;
        }
        short specialKind = (short)routine.getSpecial_kind();
        boolean isDestructor = specialKind == a_special_function_kind_tag.sfk_destructor.swigValue();
        if (!isDestructor
            && specialKind != a_special_function_kind_tag.sfk_constructor.swigValue()
            && !routine.getIs_virtual()) {
          // parse only destructors, constructors, virtual methods
          // and third-party methods marked for inclusion
          if (!routine.getIs_thirdPartyMethodToInclude()) {
            continue;
          }
        }
        try {
          // Each created method is queued for finishMethodCreation in the drain and also collected
          // here. A destructor is additionally registered on the decorator.
          ICppModelMethod method = CppMethodFactory.createMethod(routine, context);
          ((Collection<ICppModelMethod>)context.getProperty(_UNFINISHED_METHODS)).add(method);
          methods.add(method);
          if (isDestructor) {
            decorator.setDestructor(method);
          }
        } catch (LanguageModelException e) {
          // A method that fails to parse is skipped with a warning, with the stack trace only
          // under verbose debug logging, and the loop continues.
          if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
            Logger.INSTANCE.warn("Failed to parse method", e);
          } else {
            Logger.INSTANCE.warn("Failed to parse method: " + e.getMessage());
          }
        }
      }
      // The decorator's methods are set only when at least one method was created.
      if (methods.size() > 0) {
        decorator.setMethods(UCppModelMethod.toArray(methods));
      }
    }
  }

}
