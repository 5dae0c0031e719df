/*
 * Records and checks whether a stored repository entry is still current for its source file by
 * comparing an integer file hash. createJsonRevision writes the file path, unified through
 * PathMapper, together with the file's hash into a JSON object. isFileMatchRevision later reads
 * both back, recovers the path, hashes the file again and compares the two values. Files that are
 * missing (unless configured otherwise) or that are rejected by the configured directory matcher
 * are reported as matching without being hashed. Both settings are read once, in the constructor,
 * from the context preferences.
 */
package com.ellelia.flowanalysis.common.cfg.repository;

import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.configuration.preferences.UProperties;
import com.ellelia.flowanalysis.common.configuration.utils.UFileHash;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.matcher.DirMatcher;
import com.ellelia.flowanalysis.common.util.matcher.IMatcher;
import com.ellelia.flowanalysis.common.util.matcher.TrueMatcher;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class JsonRevisionHandler implements IJsonRevisionHandler {

  /**
   * False by default, so files that no longer exist are reported as matching instead of being
   * hashed.
   */
  private final boolean _bCheckNonExistingFiles;
  private final IMatcher<String> _filesToCheckMatcher;
  /**
   * Paths already logged by the two show methods; a path is added only after its message is
   * logged, so each message appears once per path for this handler.
   */
  private Set<String> assumingFile = new HashSet<>();
  private Set<String> skippingFile = new HashSet<>();

  /**
   * JSON property names of the file revision representation.
   */
  private static final String _JSON_FILE_PROPERTY = "File";
  /**
   * Both keys are shared by createJsonRevision and isFileMatchRevision, so a change to either must
   * apply to both methods.
   */
  private static final String _JSON_HASH_PROPERTY = "Hash";

  /**
   * Constructor.
   *
   * @param context test configuration service context
   */
  public JsonRevisionHandler(ITestConfigurationServiceContext context) {
    _filesToCheckMatcher = readFilesToCheck(context);
    _bCheckNonExistingFiles = UProperties.getBoolean(context.getPreferences(), "flowanalysis.storage.uptodate.check.nonexisting.files", false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isFileMatchRevision(JSONObject jsonFileContent) {
    try {
      // Any Throwable raised in this block, from reading the properties or from hashing, is caught
      // below and reported as a mismatch.
      int iRepositoryHash = jsonFileContent.getInt(_JSON_HASH_PROPERTY);

      // get main file path
      File file = new File(PathMapper.getInstance().recoverPath(jsonFileContent.getString(_JSON_FILE_PROPERTY)));
      // A skipped file counts as up to date, so its stored hash is never compared.
      if (skipFile(file)) {
        return true;
      }

      int iActualFileHash = UFileHash.getHash(file);

      if (iRepositoryHash != iActualFileHash) {
        Logger.INSTANCE.debug("JSON revision does not match: hash of main file: " + file.getAbsolutePath());
        return false;
      }
    }
    catch (Throwable thr) {
      Logger.INSTANCE.debug("JSON revision does not match: exception occured.");
      Logger.INSTANCE.debug(thr);

      return false;
    }

    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JSONObject createJsonRevision(IFileTestableInput testableInput) {
    JSONObject jsonfileObject = new JSONObject();
    try {
      // The hash is computed before anything is put, so if hashing throws, the returned object
      // holds neither property.
      int fileHash = UFileHash.getHash(testableInput.getFileLocation());

      // The path is stored in unified form and turned back into a real path with recoverPath in
      // isFileMatchRevision, so these two calls have to stay paired.
      jsonfileObject.put(_JSON_FILE_PROPERTY, PathMapper.getInstance().unifyPath(testableInput.getFileLocation().getAbsolutePath()));
      jsonfileObject.put(_JSON_HASH_PROPERTY, fileHash);

    }
    catch (Throwable thr) {
      Logger.INSTANCE.debug("Problems during generation JSON for file: " + testableInput.getFileLocation());
    }
    return jsonfileObject;
  }

  /**
   * Returns true if file should not be checked.
   *
   * @param file source file
   *
   * @return true if file should not be checked.
   */
  protected final boolean skipFile(File file) {
    // Existence is checked before the matcher, so a missing file outside the configured
    // directories is logged as assumed up to date, not as skipped.
    if (!_bCheckNonExistingFiles && !file.exists()) {
      showAssumingFileInfoIfNeeded(file);
      return true;
    }

    if (!_filesToCheckMatcher.matches(file.getAbsolutePath())) {
      showSkippingFileInfoIfNeeded(file);
      return true;
    }

    return false;
  }

  /**
   * Reads list of files to check from configuration context.
   *
   * @param context configuration context
   *
   * @return file matcher
   */
  private IMatcher<String> readFilesToCheck(ITestConfigurationServiceContext context) {
    try {
      // The preference holds directories separated by semicolons and defaults to "."; for example
      // "src;lib" gives the matcher two entries.
      String sDirs = UProperties.getString(context.getPreferences(), "flowanalysis.storage.uptodate.check.dirs", ".", null);
      return new DirMatcher(sDirs.split(";"));
    }
    catch (Throwable t) {
      Logger.INSTANCE.warn(t);
    }
    // Reached only when reading the preference or building the matcher throws; the cause is logged
    // as a warning first.
    return new TrueMatcher();
  }

  /**
   * Synchronized because the sets are plain HashSets and isFileMatchRevision may be called from
   * several threads.
   */
  private synchronized void showAssumingFileInfoIfNeeded(File file) {
    if (!assumingFile.contains(file.getPath())) {
      Logger.INSTANCE.debug("JSON revision: assuming non-existing file is up-to-date: " + file.getPath());
      assumingFile.add(file.getPath());
    }
  }

  private synchronized void showSkippingFileInfoIfNeeded(File file) {
    if (!skippingFile.contains(file.getPath())) {
      Logger.INSTANCE.debug("JSON revision: skipping up-to-date check for a file: " + file.getPath());
      skippingFile.add(file.getPath());
    }
  }
}
