/*
 * Keeps one CppModelFile per absolute path in a static cache, so repeated lookups for a path
 * return the same object. initialize installs a map from identifiers to testable inputs and
 * empties the cache; clear drops both. The string lookup recovers the path, splits off an optional
 * project name and id, and takes the source input from the installed map. Creation rechecks the
 * cache inside a lock on it, so two callers racing for the same path do not both store a new file.
 */
package com.ellelia.flowanalysis.cpp.core.language.filesystem;

import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.IFileTestableInput;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Creates and caches file models
 */
public class CppModelFileFactory {
    /**
     * Null until initialize and after clear; while null, string lookups find no source input.
     */
    private static Map<String, IFileTestableInput> _IDS_TO_TESTABLES_MAP = null;

    public static void initialize(Map<String, IFileTestableInput> idsToTestablesMap) {
        _IDS_TO_TESTABLES_MAP = idsToTestablesMap; // not thread-safe
        _FILES_CACHE.clear();
    }

    public static void clear() {
        _IDS_TO_TESTABLES_MAP = null; // not thread-safe
        _FILES_CACHE.clear();
    }

    public static CppModelFile getFile(IFileTestableInput sourceFile) {
        final String sIdentifier = getIdentifier(sourceFile);
        return getFile(sIdentifier, null, null, sourceFile);
    }

    public static CppModelFile getFile(final String sExternalIdentifier) {
        // For example, "/src/a.c||demo||p1" gives key "/src/a.c", project "demo" and id "p1"; with
        // one or two parts, both project values are null.
        String sIdentifier = PathMapper.getInstance().recoverPath(sExternalIdentifier);
        final String[] asParts = sIdentifier.split(Pattern.quote(CppModelFile.SEPARATOR));
        sIdentifier = asParts[0];
        final String sProjectName = (asParts.length == 3) ? asParts[1] : null;
        final String sProjectId = (asParts.length == 3) ? asParts[2] : null;

        CppModelFile file = _FILES_CACHE.get(sIdentifier);
        if (file == null) {
            IFileTestableInput sourceFile = null;
            if (_IDS_TO_TESTABLES_MAP != null) {
                sourceFile = _IDS_TO_TESTABLES_MAP.get(sIdentifier);
            }

            if (sourceFile == null) {
                // Only warns; a file is still created, from the path and project when both are
                // known, otherwise from a null input, giving no location and the empty project.
                Logger.INSTANCE.warn("No such file in the current scope: " + sIdentifier); //$NON-NLS-1$
            }
            file = getFile(sIdentifier, sProjectName, sProjectId, sourceFile);
        }
        return file;
    }

    private static CppModelFile getFile(final String sIdentifier, final String sProjectName, final String sProjectId,
        final IFileTestableInput sourceFile) {
        CppModelFile file = _FILES_CACHE.get(sIdentifier);
        if (file == null) {
            synchronized (_FILES_CACHE) {
                file = _FILES_CACHE.get(sIdentifier);
                if (file == null) {
                    // A path-and-project construction is chosen only when there is no input and
                    // both project values are present.
                    if (sourceFile == null && sProjectName != null && sProjectId != null) {
                        file = new CppModelFile(new File(sIdentifier), sProjectName, sProjectId);
                    } else {
                        file = new CppModelFile(sourceFile);
                    }
                    _FILES_CACHE.put(sIdentifier, file);
                }
            }
        }
        return file;
    }

    public static String getIdentifier(IFileTestableInput input) {
        if (input == null) {
            return ""; //$NON-NLS-1$
        }
        // Unlike CppModelFile.getIdentifier, this uses neither unifyPath nor a project suffix, so
        // cache keys are raw absolute paths.
        return input.getFileLocation().getAbsolutePath();
    }

    private final static Map<String, CppModelFile> _FILES_CACHE = new HashMap<String, CppModelFile>();
}
