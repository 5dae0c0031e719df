package com.ellelia.flowanalysis.common.cfg.repository;

import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Returns sub-directory of storage directory for given element ID (eg. method ID or file ID) for
 * writing or reading operation.
 * <p>The parent directory is derived from the hex hash code of the element ID: each of the first
 * <code>elementNestingLevel</code> hash characters forms one directory level and the remaining
 * characters form the last level. For example, for an ID having hash <code>b3f6b566</code> and
 * nesting level 3, the parent directory is <code>root/b/3/f/6b566</code>.</p>
 * <p>Inside the parent directory, element directories are named with decimal numbers. The element
 * ID is stored in file named <code>.owner</code>; the directory whose owner file holds the given
 * ID is returned, otherwise a new numbered directory may be created.</p>
 */
public class StorageDirectoryProvider {

  /** Number of identifiers for unique directory name for given path */
  private static final int _UNIQUE_DIR_NAME_MAX_TRY = 1000;

  /** Default hash hierarchy depth */
  private static final int _DEFAULT_NESTING_LEVEL = 3;

  /** File name of method id written to folder */
  public static final String ELEMENT_ID_FILE_NAME = ".owner";

  /** Hash code hierarchy depth */
  private final int _elementNestingLevel;

  /**
   * Constructor.
   */
  public StorageDirectoryProvider() {
    this(_DEFAULT_NESTING_LEVEL);
  }

  /**
   * Constructor.
   *
   * @param nestingLevel nesting level (max depth of file-system hierarchy)
   */
  public StorageDirectoryProvider(int nestingLevel) {
    _elementNestingLevel = nestingLevel;
  }

  /**
   * Returns a sub-directory of storage directory (existing kind or create one) for given element
   * ID. Id is used in order to find the same sub-directory for each operation related to the same
   * element (to read previously stored data or to store new data owned by this element).
   * <p>If the storage directory will exist but hold no ID information (or hold a different one, for
   * example one with the same hash code as specified one) then new directory will be created and
   * returned.</p>
   *
   * @param id element ID
   * @param storageRoot storage root dir
   * @param create create directory
   *
   * @return sub-directory of the storage directory for desired element
   */
  public File getStorageDirectory(String id, File storageRoot, boolean create) throws IOException {
    // Hash strings have from 1 to 8 hex characters. Leading zeros are dropped, so an ID with hash
    // 0xa has the single level "a" and no remainder directory.
    String sElementHash = Integer.toHexString(id.hashCode());
    int iElementHashLen = sElementHash.length();
    // The loop is bounded by the hash length as well, so a short hash yields fewer levels and no
    // out-of-range substring.
    for (int i = 0; i < _elementNestingLevel && i < iElementHashLen; ++i) {
      storageRoot = new File(storageRoot, sElementHash.substring(i, i + 1));
    }

    // The remainder directory exists only when characters are left over. With hash "b3f" and level
    // 3 the path ends at root/b/3/f.
    if (iElementHashLen > _elementNestingLevel) {
      storageRoot = new File(storageRoot, sElementHash.substring(_elementNestingLevel));
    }

    // listFiles returns null when the directory does not exist yet, and the steps below allow for
    // that.
    final File[] aExistingDirs = storageRoot.listFiles(new FileFilter() {

      @Override
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    });

    File result = null;

    if (aExistingDirs != null) {
      result = getStorageFileIfExist(id, aExistingDirs, result);
    }

    // A directory is created only when no existing one holds this ID. Different IDs with the same
    // hash share a parent, and each gets its own numbered child.
    if (result == null && create) {
      result = createStorageFile(storageRoot, aExistingDirs, result);

      // All 1000 numbered names are taken or could not be made.
      if (result == null) {
        Logger.INSTANCE.error("Could not create regular storage dir!");
        return null;
      }

      // The owner file is written after the directory exists. If writing fails, the directory
      // stays ownerless and will not be found by this ID again.
      createOwnerInformationFile(id, result);
    }

    return result;
  }

  /**
   * Creates owner information file.
   *
   * @param id identifier
   * @param storageDir storage dir
   */
  private static void createOwnerInformationFile(String id, File storageDir) {
    final File elementFile = new File(storageDir, ELEMENT_ID_FILE_NAME);
    try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(elementFile.toPath()), EncodingUtil.getNativeEncoding())) {
      writer.write(id);

    } catch (IOException exc) {
      Logger.INSTANCE.error(exc);
    }
  }

  /**
   * Crates storage file.
   *
   * @param storageRoot storage root dir
   * @param aExistingDirs existing dirs
   * @param storageDir storage dir
   *
   * @return storage dir
   */
  private static File createStorageFile(File storageRoot, final File[] aExistingDirs, File storageDir) {
    if (!storageRoot.exists()) {
      storageRoot.mkdirs();
    }

    Set<String> existingNames = new HashSet<String>();

    if (aExistingDirs != null) {
      for (File existingDir : aExistingDirs) {
        existingNames.add(existingDir.getName());
      }
    }

    // The lowest free number from 0 to 999 is tried first. If mkdir returns false, for example
    // because another process made that directory at the same moment, the loop moves on to the
    // next number.
    for (int iAvailableName = 0; iAvailableName < _UNIQUE_DIR_NAME_MAX_TRY; iAvailableName++) {
      if (!existingNames.contains(String.valueOf(iAvailableName))) {
        File newDir = new File(storageRoot, String.valueOf(iAvailableName));
        boolean bDirCreated = newDir.mkdir();

        if (bDirCreated) {
          storageDir = newDir;
          break;
        }
      }
    }
    return storageDir;
  }

  /**
   * Returns storage dir if exist.
   *
   * @param id element id
   * @param aExistingDirs existing dirs
   * @param storageDir storage file
   *
   * @return storage dir if exist
   */
  private static File getStorageFileIfExist(String id, final File[] aExistingDirs, File storageDir) throws IOException {
    for (File existingDir : aExistingDirs) {
      File elementIdFile = new File(existingDir, ELEMENT_ID_FILE_NAME);

      if (elementIdFile.exists()) {
        try (InputStreamReader fileReader = new InputStreamReader(Files.newInputStream(elementIdFile.toPath()), EncodingUtil.getNativeEncoding())) {
          BufferedReader br = new BufferedReader(fileReader);
          try {
            // Only the first line is compared, after trimming, so a trailing newline or spaces
            // around the stored ID still match.
            String sExistingElementId = br.readLine();
            if ((sExistingElementId != null)
                    && id.equals(sExistingElementId.trim())) {
              storageDir = existingDir;
              break;
            }
          } finally {
            br.close();
          }
        }
      }
    }
    return storageDir;
  }
}
