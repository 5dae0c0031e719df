/*
 * Extends JSON revision records with hashes of the header files that a C/C++ source includes, so a
 * revision stops matching when any included header changes. createJsonRevision stores a "Headers"
 * object that maps each unified canonical header path to its file hash. isFileMatchRevision first
 * applies the base check, then maps each stored path back with PathMapper and compares the stored
 * and current hashes. Writing uses unifyPath and reading uses recoverPath, so the two must map
 * paths back and forth consistently for a header to be found again.
 */
package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.cfg.repository.JsonRevisionHandler;
import com.ellelia.flowanalysis.common.configuration.utils.UFileHash;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.json.JSONException;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.scope.IncludesProcessor;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CppJsonRevisionHandler extends JsonRevisionHandler {
  private final IResultsServiceContext _context;

  public CppJsonRevisionHandler(final IResultsServiceContext context) {
    super(context);
    _context = context;
  }

  private static final String JSON_HEADER_DEPENDENCIES = "Headers";

  @Override
  public boolean isFileMatchRevision(final JSONObject jsonFileContent) {
    // The base revision data is checked first; header hashes are compared only if it matches.
    if (!super.isFileMatchRevision(jsonFileContent)) {
      return false;
    }
    try {
      final JSONObject headerObject = jsonFileContent.getJSONObject(JSON_HEADER_DEPENDENCIES);
      final Iterator<String> iterator = headerObject.keys();
      while (iterator.hasNext()) {
        final String sJsonFileLocation = iterator.next();
        final String sFileLocation = PathMapper.getInstance().recoverPath(sJsonFileLocation);
        final File file = new File(sFileLocation);
        // Headers rejected by skipFile are ignored, so changes to them never make the revision
        // mismatch.
        if (skipFile(file)) {
          continue;
        }
        final int iRepositoryHash = headerObject.getInt(sJsonFileLocation);
        final int iActualFileHash = UFileHash.getHash(new File(sFileLocation));
        // For example, a stored hash of 1234 against a current hash of 1240 returns false at once,
        // and the remaining headers are not checked.
        if (iRepositoryHash != iActualFileHash) {
          Logger.INSTANCE.debug("JSON revision does not match: hash of header file: " + file.getAbsolutePath());
          return false;
        }
      }
    }
    catch (final Throwable thr) {
      // Any failure, whether in the JSON lookups, path recovery or hashing, counts as a mismatch
      // instead of propagating.
      Logger.INSTANCE.debug("JSON revision does not match: exception occured."); //$NON-NLS-N$
      Logger.INSTANCE.debug(thr);
      return false;
    }

    return true;
  }

  @Override
  public JSONObject createJsonRevision(final IFileTestableInput testableInput) {
    // The base revision fields are kept, and the Headers object is added beside them.
    final JSONObject jsonObject = super.createJsonRevision(testableInput);
    final JSONObject cppHeaderDependences = new JSONObject();
    // Inputs that are not source file scopes still get a Headers entry, which is then empty.
    if (testableInput instanceof ISourceFileScope) {
      final ISourceFileScope sourceFileScope = (ISourceFileScope) testableInput;
      final List<File> headerFiles =
          new ArrayList<>(new IncludesProcessor(_context).getCollectedIncludes(sourceFileScope));
      // Sorted so that headers are hashed and inserted in a deterministic order.
      Collections.sort(headerFiles);

      for (final File headerFile : headerFiles) {
        try {
          cppHeaderDependences.put(
              PathMapper.getInstance().unifyPath(headerFile.getCanonicalPath()), UFileHash.getHash(headerFile));

        }
        catch (final JSONException | IOException e) {
          // A header that fails here is left out of the record, so later checks never compare it.
          Logger.INSTANCE.debug("Could not create revision file: ", e);
        }
      }
    }
    try {
      jsonObject.put(JSON_HEADER_DEPENDENCIES, cppHeaderDependences);
    }
    catch (final JSONException e) {
      Logger.INSTANCE.debug("Could not add information about cpp header dependences to revision.", e);

    }
    return jsonObject;
  }

}
