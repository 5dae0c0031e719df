// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.base.nls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Loads message bundles. A bundle named "a.b.messages" is the properties file
 * "a/b/messages.properties" under a resource directory, with locale variants beside it
 * ("messages_ja.properties", "messages_ja_JP.properties") whose keys override the base file's for
 * the default locale. A file missing from the directory is looked up as a resource of the given
 * class's class loader instead.
 */
public final class MessageResourceBundle {

  private static final String _EXTENSION = ".properties"; //$NON-NLS-1$

  private MessageResourceBundle() {
  }

  /**
   * Loads the bundle and stores its messages in the class's static String fields (public or not,
   * but not final) of the same names as the keys. A field without a message gets a text that names
   * it as missing.
   */
  public static void load(String sBundleName, Class<?> clazz, File resDir) {
    Properties props = new Properties();
    load(sBundleName, clazz, resDir, props);
    for (Field field : clazz.getDeclaredFields()) {
      int modifiers = field.getModifiers();
      if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType() != String.class) {
        continue;
      }
      String sMessage = props.getProperty(field.getName());
      if (sMessage == null) {
        sMessage = "NLS missing message: " + field.getName() + " in: " + sBundleName; //$NON-NLS-1$ //$NON-NLS-2$
      }
      try {
        field.setAccessible(true);
        field.set(null, sMessage);
      } catch (IllegalAccessException | RuntimeException e) {
        System.err.println("Cannot set message field " + clazz.getName() + '.' + field.getName() + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /**
   * Loads the bundle's messages into the given properties (keys already there are overwritten).
   */
  public static void load(String sBundleName, Class<?> clazz, File resDir, Properties props) {
    String sBasePath = sBundleName.replace('.', '/');
    for (String sSuffix : getLocaleSuffixes(Locale.getDefault())) {
      String sPath = sBasePath + sSuffix + _EXTENSION;
      try (InputStream input = open(sPath, clazz, resDir)) {
        if (input != null) {
          props.load(input);
        }
      } catch (IOException e) {
        System.err.println("Cannot read message bundle " + sPath + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /**
   * @return the suffixes from the most general (none) to the most specific
   */
  private static List<String> getLocaleSuffixes(Locale locale) {
    List<String> suffixes = new ArrayList<String>();
    suffixes.add(""); //$NON-NLS-1$
    if (!locale.getLanguage().isEmpty()) {
      suffixes.add('_' + locale.getLanguage());
      if (!locale.getCountry().isEmpty()) {
        suffixes.add('_' + locale.getLanguage() + '_' + locale.getCountry());
      }
    }
    return suffixes;
  }

  private static InputStream open(String sPath, Class<?> clazz, File resDir) throws IOException {
    if (resDir != null) {
      File file = resDir.getPath().isEmpty() ? new File(sPath) : new File(resDir, sPath);
      if (file.isFile()) {
        return new FileInputStream(file);
      }
    }
    ClassLoader loader = clazz.getClassLoader();
    return loader != null ? loader.getResourceAsStream(sPath) : ClassLoader.getSystemResourceAsStream(sPath);
  }
}
