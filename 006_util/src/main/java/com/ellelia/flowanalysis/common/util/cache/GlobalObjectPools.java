package com.ellelia.flowanalysis.common.util.cache;

import java.io.File;

/**
 * A "global" pool of objects. One can utilize the {@link ObjectPool} class to create more instances of objects or use the {@link #INSTANCE}.
 */
public class GlobalObjectPools {

    /**
     * Fields are not final because clear() swaps in new pools.
     */
    private ObjectPool<String> _strings = new ObjectPool<>();
    private ObjectPool<File> _files = new ObjectPool<>();

    private GlobalObjectPools() {
    }

    public ObjectPool<File> files() {
        return _files;
    }

    public ObjectPool<String> strings() {
        return _strings;
    }

    /**
     * Empties each old pool before swapping in a fresh one, so callers still holding the old pool
     * from files() or strings() see it empty too.
     */
    public void clear() {
        _strings.enforceClean();
        _strings = new ObjectPool<>();
        _files.enforceClean();
        _files = new ObjectPool<>();
    }

    public static final GlobalObjectPools INSTANCE = new GlobalObjectPools();

}
