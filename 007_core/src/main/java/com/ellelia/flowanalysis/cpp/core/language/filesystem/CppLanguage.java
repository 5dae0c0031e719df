/*
 * Describes the C/C++ language to the analysis through one shared instance. It holds a fixed table
 * of primitive type names, a map from those names to type objects filled when the class loads,
 * predefined type constants, and a byte size that takes part in equality. Static fields initialize
 * in declaration order, so the name arrays, INSTANCE and VOID_TYPE all exist before the static
 * block calls clearCaches, and the block then reads its constants back out of the filled map.
 * findPrimitive, getPrimitives and getStringType all read this shared static state.
 * setCharIsSigned changes the one char type object held in the map, so every holder of that object
 * sees the change.
 */
package com.ellelia.flowanalysis.cpp.core.language.filesystem;

import com.ellelia.flowanalysis.common.language.AbstractLanguage;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.cpp.core.language.CppFakeMutexMethodForWait;
import com.ellelia.flowanalysis.cpp.core.language.CppFakeStdBadCastType;
import com.ellelia.flowanalysis.cpp.core.language.CppNullptrPrimitiveGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppTypeComparator;
import com.ellelia.flowanalysis.cpp.core.language.CppVoidPrimitiveGeneralType;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;

import java.util.Map;

/**
 * The class represents a C/C++ programming language
 */
public final class CppLanguage
    extends AbstractLanguage
{
    /** The size of the byte in bits. */
    private int _sizeOfByte = 8;

    /** Identifier of the C/C++ language */
    public static final String CPP_LANGUAGE_ID = "cpp";
    /**  Name of the C Language displayed to user */
    public static final String C_LANGUAGE_NAME = "C";
    /**  Name of the C++ Language displayed to user */
    public static final String CPP_LANGUAGE_NAME = "C++";

    /** Name of the primitive type 'void'. */
    public static final String VOID = "void";

    /** Names of the boolean and integral primitive types. */
    public static final String BOOL = "bool";
    public static final String CHAR = "char";
    /**
     * Signedness of these names is taken from their spelling in clearCaches: "unsigned char" is
     * unsigned because it starts with "unsigned", while "signed char" and plain "char" are created
     * signed.
     */
    public static final String SIGNED_CHAR = "signed char";
    public static final String UNSIGNED_CHAR = "unsigned char";
    public static final String SHORT = "short";
    public static final String UNSIGNED_SHORT = "unsigned short";
    public static final String UNSIGNED_INT = "unsigned int";
    /**
     * "__uint128_t" does not start with "unsigned", so it is marked unsigned only because it is
     * listed in _UNSIGNED_TYPE_NAMES; "__int128_t" stays signed.
     */
    public static final String INT_128_T = "__int128_t";
    public static final String UNSIGNED_INT_128_T = "__uint128_t";
    public static final String LONG = "long";
    public static final String UNSIGNED_LONG = "unsigned long";
    public static final String LONG_LONG = "long long";
    public static final String UNSIGNED_LONG_LONG = "unsigned long long";

    /** Names of compiler-specific integral types. */
    public static final String BIT = "bit";

    public static final String PACKB = "__packb";
    public static final String UNSIGNED_PACKB = "unsigned __packb";

    /**
     * Each unsigned variant below starts with "unsigned" and so is created unsigned; each plain
     * name is created signed.
     */
    public static final String PACKHW = "packhw";
    public static final String UNSIGNED_PACKHW = "unsigned __packhw";

    public static final String INT40_T = "__int40_t";
    public static final String UNSIGNED_INT40_T = "unsigned __int40_t";
    public static final String INT20_T = "__int20_t";
    public static final String UNSIGNED_INT20_T = "unsigned __int20_t";

    /** Names of the wide character types. */
    public static final String WCHAR_T = "wchar_t";

    /**
     * These, like wchar_t, count as unsigned only because they appear in _UNSIGNED_TYPE_NAMES.
     */
    public static final String CHAR16_T = "char16_t";
    public static final String CHAR32_T = "char32_t";

    /** Names of the floating point primitive types. */
    public static final String FLOAT16 = "_Float16";
    /**
     * None of the floating names starts with "unsigned" or appears in the unsigned list, so each
     * is created with isUnsigned false.
     */
    public static final String FP16 = "_fp16";
    public static final String FLOAT = "float";
    public static final String FLOAT32X = "_Float32x";
    public static final String DOUBLE = "double";
    public static final String FLOAT64X = "_Float64x";
    public static final String LONG_DOUBLE = "long double";
    public static final String FLOAT80 = "__float80";
    public static final String FLOAT128 = "__float128";

    /** Names of the standard extended floating point types. */
    public static final String STD_BFLOAT16 = "std::bfloat16_t";
    /**
     * The "std::" qualifier is part of the map key, so findPrimitive finds these only by their
     * qualified spelling.
     */
    public static final String STD_FLOAT16 = "std::float16_t";
    public static final String STD_FLOAT32 = "std::float32_t";
    public static final String STD_FLOAT64 = "std::float64_t";
    public static final String STD_FLOAT128 = "std::float128_t";

    /** Name of the type of the pointer literal nullptr. */
    public static final String NULLPTR = "nullptr_t";

    /**
     * Private constructor; the only instance is INSTANCE, reached through get().
     */
    private CppLanguage() {
    }

    @Override
    public final String getId() {
        return CPP_LANGUAGE_ID;
    }

    public final IModelGeneralType findPrimitive(String sPrimitive) {
        // Exact string lookup that returns null when the name is absent; clearCaches puts only the
        // names of _PRIMITIVE_TYPE_NAMES, and NULLPTR_TYPE is built separately and never put here.
        return _PRIMITIVE_TYPES_MAP.get(sPrimitive);
    }

    public IModelGeneralType getPrimitiveBoolean() {
        // Same object the map holds for "bool", fetched once in the static block.
        return BOOL_TYPE;
    }

    /**
     * Builds char* on the first call from the map's char type. Since INSTANCE is the only object,
     * the instance lock serializes every caller, so concurrent first calls build it only once.
     */
    public synchronized IModelGeneralType getStringType() {
        if (_STRING_TYPE == null) {
            _STRING_TYPE = findPrimitive(CHAR).getPointerType();
        }

        return _STRING_TYPE;
    }

    public final IModelGeneralType[] getPrimitives() {
        // Array from the last clearCaches call, ordered by the map's value iteration and not by
        // the name arrays.
        return _PRIMITIVE_TYPES;
    }

    @Override
    public boolean equals(Object obj) {
        // Two languages are equal only if the base comparison holds and their byte sizes match, so
        // a 16-bit-byte setting makes the instance unequal to one kept at the default 8.
        return super.equals(obj) && _sizeOfByte == ((CppLanguage)obj)._sizeOfByte;
    }

    @Override
    public int hashCode() {
        // Adds 31 times the byte size to the base hash, so the default 8 adds 248; this keeps
        // hashCode consistent with the byte-size check in equals.
        return super.hashCode() + 31 * _sizeOfByte;
    }

    @Override
    public int getSizeOfByte() {
        return _sizeOfByte;
    }

    public void setSizeOfByte(int sizeInBits) {
        // Value is in bits and feeds equals and hashCode of the shared instance.
        _sizeOfByte = sizeInBits;
    }

    /**
     * Set char primitive type to be signed or unsigned.
     * @param bCharIsSigned 'true' if char primitive type are signed in
     *            a platform
     */
    public void setCharIsSigned(boolean bCharIsSigned) {
        ((CppRealPrimitiveGeneralType)findPrimitive(CppLanguage.CHAR)).
            setIsUnsigned(!bCharIsSigned);
    }


    public static CppLanguage get() {
        return INSTANCE;
    }

    /**
     * Returns the names of integer primitive types
     * @return Array of names.
     */
    public static String[] getIntegerPrimitiveTypeNames() {
        // Returns the static array itself rather than a copy.
        return _INTEGER_PRIMITIVE_TYPE_NAMES;
    }
    /**
     * Returns the names of floating primitive types
     * @return Array of names.
     */
    public static String[] getFloatPrimitiveTypeNames() {
        return _FLOAT_PRIMITIVE_TYPE_NAMES;
    }

    public static String[] getPrimitiveTypeNames() {
        // Order is void, bool, the 23 integer names, then the 14 floating names, 39 entries in
        // all.
        return _PRIMITIVE_TYPE_NAMES;
    }

    public String getThisReferenceName() {
        return "this";
    }

    @Override
    public String getTestableInputNameToDisplay(ITestableInput testableInput) {
        // File inputs take their display name from ScopeUtil; any other input, and null, since
        // instanceof is false for null, falls back to the base class.
        if (testableInput instanceof IFileTestableInput) {
            return ScopeUtil.getSourceFileDisplayName((IFileTestableInput)testableInput);
        }

        return super.getTestableInputNameToDisplay(testableInput);
    }

    @Override
    public String getMethodNameToDisplay(IModelMethod method) {
        // Display form comes entirely from the method's own toDisplay.
        return method.toDisplay();
    }

    @Override
    protected String getNameSeparator() {
        // Supplies "::" as the separator the base class asks for.
        return NAMESPACE_SEPARATOR;
    }

    /**
     * "int" appears here as a literal because it has no named constant; the static block looks it
     * up with the same literal.
     */
    private static final String[] _INTEGER_PRIMITIVE_TYPE_NAMES = new String[] {
        CHAR,
        SIGNED_CHAR,
        UNSIGNED_CHAR,
        SHORT,
        UNSIGNED_SHORT,
        "int",
        UNSIGNED_INT,
        LONG,
        UNSIGNED_LONG,
        LONG_LONG,
        UNSIGNED_LONG_LONG,
        BIT,
        PACKB,
        UNSIGNED_PACKB,
        PACKHW,
        UNSIGNED_PACKHW,
        INT40_T,
        UNSIGNED_INT40_T,
        INT_128_T,
        UNSIGNED_INT_128_T,
        WCHAR_T,
        CHAR16_T,
        CHAR32_T
    };

    /** Unsigned types whose names do not start with "unsigned". */
    private static final String[] _UNSIGNED_TYPE_NAMES = new String[] {
        WCHAR_T,
        CHAR16_T,
        CHAR32_T,
        UNSIGNED_INT_128_T,
    };

    private static final String[] _FLOAT_PRIMITIVE_TYPE_NAMES = new String[] {
        FLOAT16,
        FP16,
        FLOAT,
        FLOAT32X,
        DOUBLE,
        FLOAT64X,
        LONG_DOUBLE,
        FLOAT80,
        FLOAT128,
        STD_BFLOAT16,
        STD_FLOAT16,
        STD_FLOAT32,
        STD_FLOAT64,
        STD_FLOAT128
    };
    /**
     * Needs the three lists above already built, and must itself exist before the map below, which
     * is sized from its length, and before clearCaches iterates it.
     */
    private static final String[] _PRIMITIVE_TYPE_NAMES = UArrays.concatenate(
        UArrays.concatenate((new String[] {VOID, BOOL}), _INTEGER_PRIMITIVE_TYPE_NAMES),
        _FLOAT_PRIMITIVE_TYPE_NAMES);
    /** Predefined primitive types. */
    final static Map<String, IModelGeneralType> _PRIMITIVE_TYPES_MAP = UCollection.createHashMap(_PRIMITIVE_TYPE_NAMES.length);

    /** Language type for string literal - 'char*' */
    private static IModelGeneralType _STRING_TYPE = null;

    /**
     * Null until the static block runs clearCaches.
     */
    private static IModelGeneralType[] _PRIMITIVE_TYPES;

    /**
     * Created before VOID_TYPE and the static block, so CppLanguage.get() inside the block already
     * returns a non-null instance.
     */
    private final static CppLanguage INSTANCE = new CppLanguage();

    /** Predefined primitive type 'void'. */
    public final static IModelGeneralType VOID_TYPE = new CppVoidPrimitiveGeneralType();
    /** Predefined primitive type 'bool'. */
    public final static IModelGeneralType BOOL_TYPE;
    /** Predefined primitive type 'int'. */
    public final static IModelGeneralType INT_TYPE;
    /** Predefined primitive type 'short int'. */
    public final static IModelGeneralType SHORT_TYPE;
    /** Predefined primitive type 'long int'. */
    public final static IModelGeneralType LONG_TYPE;
     /** Predefined primitive type 'wchar_t'. */
    public final static IModelGeneralType WCHAR_T_TYPE;
    /** Predefined primitive type 'char16_t'. */
    public final static IModelGeneralType CHAR16_T_TYPE;
    /** Predefined primitive type 'char32_t'. */
    public final static IModelGeneralType CHAR32_T_TYPE;
    /** Predefined primitive type 'decltype(nullptr)'. */
    public final static IModelGeneralType NULLPTR_TYPE;
    /** Predefined type 'std::bad_cast' */
    public final static IModelGeneralType BAD_CAST_TYPE;
    /** Fake mutex method used for wait. */
    public final static IModelMethod MUTEX_METHOD_FOR_WAIT;

    static {
        // Must run before the lookups below, which read the map it fills, and after VOID_TYPE,
        // which it stores; declaration order gives both.
        clearCaches();
        BOOL_TYPE = CppLanguage.get().findPrimitive(BOOL);
        INT_TYPE = CppLanguage.get().findPrimitive("int");
        SHORT_TYPE = CppLanguage.get().findPrimitive(SHORT);
        LONG_TYPE = CppLanguage.get().findPrimitive(LONG);
        WCHAR_T_TYPE = CppLanguage.get().findPrimitive(WCHAR_T);
        CHAR16_T_TYPE = CppLanguage.get().findPrimitive(CHAR16_T);
        CHAR32_T_TYPE = CppLanguage.get().findPrimitive(CHAR32_T);
        // These three come from their own classes and never enter the primitive map, so
        // findPrimitive cannot return them.
        NULLPTR_TYPE = new CppNullptrPrimitiveGeneralType();
        BAD_CAST_TYPE = CppFakeStdBadCastType.INSTANCE;
        MUTEX_METHOD_FOR_WAIT = CppFakeMutexMethodForWait.INSTANCE;
    }

    /**
     * Removes nothing: it puts VOID_TYPE, adds a new CppRealPrimitiveGeneralType only for names
     * missing from the map, and rebuilds the array. Existing objects, such as a char whose
     * signedness was changed, survive repeated calls.
     */
    public static synchronized void clearCaches() {
        // Putting void first makes the loop's containsKey check skip "void", so the map keeps the
        // dedicated void type rather than a CppRealPrimitiveGeneralType.
        _PRIMITIVE_TYPES_MAP.put(VOID, VOID_TYPE);

        for (String sPrimitiveTypeName : _PRIMITIVE_TYPE_NAMES) {
            if (!_PRIMITIVE_TYPES_MAP.containsKey(sPrimitiveTypeName)) {
                // For example, "unsigned long" is unsigned by prefix and "wchar_t" by list
                // membership, while "char" and "bit" are created signed.
                boolean isUnsigned = sPrimitiveTypeName.startsWith("unsigned") ||
                    UArrays.contains(_UNSIGNED_TYPE_NAMES, sPrimitiveTypeName);

                _PRIMITIVE_TYPES_MAP.put(sPrimitiveTypeName,
                    new CppRealPrimitiveGeneralType(isUnsigned, sPrimitiveTypeName));
            }
        }

        // Snapshot sized to the map; an entry added to the map later only shows up here after the
        // next call.
        _PRIMITIVE_TYPES = _PRIMITIVE_TYPES_MAP.values().toArray(
            new IModelGeneralType[_PRIMITIVE_TYPES_MAP.size()]);
    }

    /** Profiler for method areTypesEquivalent */
    private static final PerformanceMeter _ARE_TYPES_EQUIVALENT_PM = UProfiler.getMeter("CppLanguage.areTypesEquivalent");

    public boolean areTypesEquivalent(IModelGeneralType self, IModelGeneralType other) {
        _ARE_TYPES_EQUIVALENT_PM.start();
        try {
            // The finally block stops the meter even when the comparator throws, so every start
            // has a matching stop.
            return CppTypeComparator.BINARY_COMPARATOR.compare(self, other);
        } finally {
            _ARE_TYPES_EQUIVALENT_PM.stop();
        }
    }

    /**
     * Whether developer logging is enabled by the FA_DEV_LOG property or environment variable
     */
    public static final boolean FA_DEV_LOG = USystem.isPropOrEnv("FA_DEV_LOG");

    /** Separator for a name of the namespace. */
    final public static String NAMESPACE_SEPARATOR = "::";
}
