// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl.jcs;

import com.ellelia.xtest.repository.impl.ElementSerializer;

import org.apache.commons.jcs3.auxiliary.disk.indexed.IndexedDiskCache;
import org.apache.commons.jcs3.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.commons.jcs3.utils.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A directory of JCS disk repositories written by one version of one tool. Each repository keeps
 * its data in two files of the directory named after it. The directory also holds a version file;
 * when the first repository is created and that file names another tool or version, the directory
 * is emptied so that no incompatible data is read.
 * <p>
 * Repositories of the same name in the same directory share one disk cache, even when they come
 * from different groups; the cache is released when the last of them is closed.
 */
public class JcsRepositoryGroup {

  private static final String _VERSION_FILE_NAME = "jcs.version"; //$NON-NLS-1$

  /** Open disk caches, by data file path (directory and repository name). */
  private static final Map<String, SharedCache> _OPEN_CACHES = new HashMap<>();

  /**
   * JCS logs through java.util.logging; only its warnings and errors are wanted. The logger is
   * held here so that its level stays set.
   */
  private static final Logger _JCS_LOGGER = Logger.getLogger("org.apache.commons.jcs3"); //$NON-NLS-1$

  static {
    _JCS_LOGGER.setLevel(Level.WARNING);
    // JCS thread pools are used with their default settings.
    ThreadPoolManager.setProps(new Properties());
  }

  private final String _sToolId;
  private final String _sToolVersion;
  private final File _directory;
  private boolean _bVersionChecked = false;

  public JcsRepositoryGroup(String sToolId, String sToolVersion, File directory) {
    _sToolId = sToolId;
    _sToolVersion = sToolVersion;
    _directory = directory.getAbsoluteFile();
  }

  public File getDirectory() {
    return _directory;
  }

  /**
   * Returns the version file of a repository group directory.
   */
  public static File getVersionFile(File directory) {
    return new File(directory, _VERSION_FILE_NAME);
  }

  /**
   * Creates a repository with no limit on the number of stored keys.
   *
   * @param sName name of the repository, which names its files
   * @param inMemorySize number of recently used entries also kept in memory; 0 keeps none
   * @param serializer serializer of the stored objects
   */
  public JcsRepository createRepository(String sName, int inMemorySize, ElementSerializer serializer)
      throws IOException {
    return createRepository(sName, inMemorySize, -1, serializer);
  }

  /**
   * Creates a repository.
   *
   * @param sName name of the repository, which names its files
   * @param inMemorySize number of recently used entries also kept in memory; 0 keeps none
   * @param maxKeys most keys kept on disk, the least recently used being dropped first; -1 for no
   *          limit
   * @param serializer serializer of the stored objects
   */
  public JcsRepository createRepository(String sName, int inMemorySize, int maxKeys, ElementSerializer serializer)
      throws IOException {
    ensureVersion();
    SharedCache cache = openCache(sName, maxKeys);
    return new JcsRepository(sName, cache, serializer, inMemorySize);
  }

  /**
   * Discards the whole group: open repositories of its directory lose their data, and every file
   * of the directory is deleted.
   */
  public void clear() {
    disposeCaches();
    synchronized (this) {
      _bVersionChecked = false;
    }
    deleteContents(_directory);
  }

  private synchronized void ensureVersion() throws IOException {
    if (_bVersionChecked) {
      return;
    }
    String sExpected = _sToolId + '\n' + _sToolVersion;
    File versionFile = getVersionFile(_directory);
    if (versionFile.exists()) {
      String sFound = new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8);
      if (!sExpected.equals(sFound)) {
        disposeCaches();
        deleteContents(_directory);
      }
    }
    if (!_directory.isDirectory() && !_directory.mkdirs()) {
      throw new IOException("Cannot create directory " + _directory); //$NON-NLS-1$
    }
    if (!versionFile.exists()) {
      Files.write(versionFile.toPath(), sExpected.getBytes(StandardCharsets.UTF_8));
    }
    _bVersionChecked = true;
  }

  private SharedCache openCache(String sName, int maxKeys) {
    String sKey = new File(_directory, sName).getPath();
    synchronized (_OPEN_CACHES) {
      SharedCache cache = _OPEN_CACHES.get(sKey);
      if (cache == null) {
        IndexedDiskCacheAttributes attributes = new IndexedDiskCacheAttributes();
        attributes.setCacheName(sName);
        attributes.setDiskPath(_directory);
        attributes.setMaxKeySize(maxKeys);
        // Entries wait in the purgatory until the writing thread puts them on disk; with a bounded
        // purgatory, entries pushed out of it before being written would be lost.
        attributes.setMaxPurgatorySize(-1);
        cache = new SharedCache(sKey, new IndexedDiskCache<Serializable, byte[]>(attributes));
        _OPEN_CACHES.put(sKey, cache);
      }
      cache._references++;
      return cache;
    }
  }

  private void disposeCaches() {
    List<SharedCache> caches = new ArrayList<>();
    synchronized (_OPEN_CACHES) {
      for (SharedCache cache : new ArrayList<>(_OPEN_CACHES.values())) {
        if (_directory.equals(new File(cache._sKey).getParentFile())) {
          _OPEN_CACHES.remove(cache._sKey);
          caches.add(cache);
        }
      }
    }
    for (SharedCache cache : caches) {
      cache.dispose();
    }
  }

  private static void deleteContents(File directory) {
    File[] files = directory.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        deleteContents(file);
      }
      file.delete();
    }
  }

  /**
   * A disk cache shared by the repositories of one name in one directory.
   */
  static final class SharedCache {

    private final String _sKey;
    private final IndexedDiskCache<Serializable, byte[]> _cache;
    private int _references = 0;
    private boolean _bDisposed = false;

    SharedCache(String sKey, IndexedDiskCache<Serializable, byte[]> cache) {
      _sKey = sKey;
      _cache = cache;
    }

    IndexedDiskCache<Serializable, byte[]> getCache() {
      return _cache;
    }

    /**
     * Drops one reference; the cache is written out and released with the last one.
     */
    void release() throws IOException {
      synchronized (_OPEN_CACHES) {
        if (_references == 0) {
          return;
        }
        _references--;
        if (_references > 0) {
          return;
        }
        if (_OPEN_CACHES.get(_sKey) == this) {
          _OPEN_CACHES.remove(_sKey);
        }
      }
      disposeCache();
    }

    private void dispose() {
      synchronized (_OPEN_CACHES) {
        _references = 0;
      }
      try {
        disposeCache();
      } catch (IOException e) {
        throw new JcsRepositoryException("Cannot close repository " + _sKey, e); //$NON-NLS-1$
      }
    }

    private void disposeCache() throws IOException {
      synchronized (this) {
        if (_bDisposed) {
          return;
        }
        _bDisposed = true;
      }
      _cache.dispose();
    }
  }
}
