// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IArchivist;
import com.ellelia.xtest.repository.api.IRetrievalPolicy;
import com.ellelia.xtest.repository.api.IStorePolicy;
import com.ellelia.xtest.repository.api.Locator;
import com.ellelia.xtest.repository.api.RepositoryException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Archivist keeping each object Java-serialized in its own entry of a zip file. The entry is named
 * after the locator (type name, '/', context). Storing an object rewrites the zip file with the
 * new entry in place of an old one of the same name.
 */
public class ZipArchivist implements IArchivist {

  private final File _zipFile;
  private final ClassResolutionPolicy _classPolicy;

  public ZipArchivist(File zipFile, ClassResolutionPolicy classPolicy) {
    _zipFile = zipFile;
    _classPolicy = classPolicy;
  }

  public synchronized void store(Locator locator, Object object, IStorePolicy policy) throws RepositoryException {
    String sEntryName = getEntryName(locator);
    File parent = _zipFile.getAbsoluteFile().getParentFile();
    try {
      parent.mkdirs();
      File newFile = File.createTempFile(_zipFile.getName(), ".tmp", parent); //$NON-NLS-1$
      try {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(newFile)))) {
          if (_zipFile.exists()) {
            copyEntriesExcept(out, sEntryName);
          }
          out.putNextEntry(new ZipEntry(sEntryName));
          ObjectOutputStream objects = new StoreObjectOutputStream(out, policy);
          objects.writeObject(object);
          objects.flush();
          out.closeEntry();
        }
        Files.move(newFile.toPath(), _zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } finally {
        Files.deleteIfExists(newFile.toPath());
      }
    } catch (IOException e) {
      throw new RepositoryException("Cannot store " + locator + " in " + _zipFile, e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  public synchronized Object retrieve(Locator locator, IRetrievalPolicy policy) throws RepositoryException {
    if (!_zipFile.exists()) {
      return null;
    }
    try (ZipFile zip = new ZipFile(_zipFile)) {
      ZipEntry entry = zip.getEntry(getEntryName(locator));
      if (entry == null) {
        return null;
      }
      try (ObjectInputStream in = new RetrieveObjectInputStream(new BufferedInputStream(zip.getInputStream(entry)),
          policy, _classPolicy)) {
        return in.readObject();
      }
    } catch (IOException | ClassNotFoundException e) {
      throw new RepositoryException("Cannot retrieve " + locator + " from " + _zipFile, e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  private void copyEntriesExcept(ZipOutputStream out, String sEntryName) throws IOException {
    try (ZipFile zip = new ZipFile(_zipFile)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        if (entry.getName().equals(sEntryName)) {
          continue;
        }
        out.putNextEntry(new ZipEntry(entry.getName()));
        try (InputStream in = zip.getInputStream(entry)) {
          in.transferTo(out);
        }
        out.closeEntry();
      }
    }
  }

  private static String getEntryName(Locator locator) {
    return locator.getTypeName() + '/' + locator.getContext();
  }

  private static final class StoreObjectOutputStream extends ObjectOutputStream {

    private final IStorePolicy _policy;

    StoreObjectOutputStream(OutputStream out, IStorePolicy policy) throws IOException {
      super(out);
      _policy = policy;
      enableReplaceObject(policy != null);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
      return _policy.replaceObject(obj);
    }
  }

  private static final class RetrieveObjectInputStream extends ObjectInputStream {

    private final IRetrievalPolicy _policy;
    private final ClassResolutionPolicy _classPolicy;

    RetrieveObjectInputStream(InputStream in, IRetrievalPolicy policy, ClassResolutionPolicy classPolicy)
        throws IOException {
      super(in);
      _policy = policy;
      _classPolicy = classPolicy;
      enableResolveObject(policy != null);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
      return _policy.resolveObject(obj);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      return (_classPolicy != null) ? _classPolicy.resolveClass(desc) : super.resolveClass(desc);
    }
  }
}
