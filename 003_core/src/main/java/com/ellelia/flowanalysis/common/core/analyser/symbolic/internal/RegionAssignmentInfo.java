/*
 * Gives one shared, unchanging holder per distinct long flag value: getOrCreate looks the value up
 * in a static cache and creates and stores a holder only on a miss. Each is* method then tests a
 * single bit mask against the stored flags. Because holders are shared, equal flag values always
 * yield the same instance.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents information about the Region's computed value.
 */
@SuppressWarnings("nls")
public final class RegionAssignmentInfo {

    private long _flags = 0;

    /**
     * Entries are only ever added, so the cache holds one holder for each distinct flag value ever
     * requested.
     */
    private static Map<Long, RegionAssignmentInfo> _cache = new HashMap<Long, RegionAssignmentInfo>();

    /**
     * The masks occupy separate bits, so they combine freely: ADDRESS_OF with MODEL gives 0x5.
     */
    public static final char ADDRESS_OF = 0x0001;
    public static final char ARRAY_ALLOCATION = 0x0002;
    public static final char MODEL = 0x0004;
    public static final char COMPILE_TIME_VALUE = 0x0008;
    public static final char ASSIGNMENT_UNKNOWN_VALUE_TO_PARAM_EMPTY_METHOD = 0x0010;

    private RegionAssignmentInfo() {
        
    }
    
    /**
     * Return a RegionAssignmentInfo object associated with whole io_flags.
     * @param io_flags - flag collection to initialize.
     * @return Shared RegionAssignmentInfo object for a given flag collection.
     */
    public synchronized static RegionAssignmentInfo getOrCreate(long io_flags) {
        // Synchronizing on the class keeps the lookup and the put atomic, so concurrent callers
        // with equal flags get one instance.
        if (_cache.containsKey(io_flags)) {
            return _cache.get(io_flags);
        } else {
            RegionAssignmentInfo info = new RegionAssignmentInfo();
            info._flags = io_flags;
            _cache.put(io_flags, info);
            return info;
        }
    }

    public boolean isArrayAllocation() {
        // Flags 0x6 give 0x6 & 0x2 = 0x2, so this returns true, while isAddressOfValue sees 0x6 &
        // 0x1 = 0 and returns false.
        return (_flags & ARRAY_ALLOCATION) == ARRAY_ALLOCATION;
    }

    public boolean isAddressOfValue() {
        return (_flags & ADDRESS_OF) == ADDRESS_OF;
    }

    public boolean isModel() {
        return (_flags & MODEL) == MODEL;
    }

    public boolean isCompileTimeValue() {
        return (_flags & COMPILE_TIME_VALUE) == COMPILE_TIME_VALUE;
    }

    public boolean isAssignmentUnknownValueToParamEmptyMethod() {
        return (_flags & ASSIGNMENT_UNKNOWN_VALUE_TO_PARAM_EMPTY_METHOD) == ASSIGNMENT_UNKNOWN_VALUE_TO_PARAM_EMPTY_METHOD;
    }
}
