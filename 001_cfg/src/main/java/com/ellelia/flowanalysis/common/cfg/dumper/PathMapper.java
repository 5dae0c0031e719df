/*
 * Converts absolute paths into portable ones by replacing a known directory prefix with an
 * "@{key}" placeholder, and converts them back. initializeMappings parses the mapping text into a
 * static map that every caller shares. It must run before unifyPath and recoverPath can produce
 * mapped results. When no mappings exist, unifyPath returns the path pooled but otherwise
 * unchanged, and recoverPath returns it as given.
 */
package com.ellelia.flowanalysis.common.cfg.dumper;

import com.ellelia.flowanalysis.common.cfg.messages.Messages;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.flowanalysis.common.util.cache.GlobalObjectPools;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PathMapper {

  private static Map<String, String> _MAPPINGS = new ConcurrentHashMap<String, String>();

  private PathMapper() {
  }

  private static final PathMapper _INSTANCE = new PathMapper();

  private static final String INPUTS_SEPARATOR = ";";
  private static final String KEY_VALUE_SEPARATOR = "\\=";
  private static final String KEY_FORMAT = "@{%s}";

  public static PathMapper getInstance() {
    return _INSTANCE;
  }

  /**
   * Parses text such as "SRC=/work/src;LIB=/work/lib" into the keys "@{SRC}" and "@{LIB}". Each
   * entry must contain exactly one '=' and name an existing directory; otherwise it is reported on
   * the console at high severity and skipped. A repeated key is reported, but the later entry
   * still wins. The map is replaced before parsing, so a null argument clears every mapping.
   */
  public static void initializeMappings( IConsole console, String sMappings ) {
    _MAPPINGS = new ConcurrentHashMap<String, String>();
    if (sMappings == null) {
      return;
    }
    String[] keyValues = sMappings.split(INPUTS_SEPARATOR);
    for (String keyValue : keyValues) {
      String[] aInput = keyValue.split(KEY_VALUE_SEPARATOR);
      if (aInput.length == 2) {
        File mappingDir = new File(aInput[1]);
        if (!mappingDir.exists()) {
          console.writeln(UFormat.format(Messages.PATH_MAPPER_DIR_DOES_NOT_EXISTS, new Object[]{"flowanalysis.storage.path.mappings", mappingDir}),
                          MessageSeverity.HIGH);
          continue;
        }
        if (!mappingDir.isDirectory()) {
          console.writeln(UFormat.format(Messages.PATH_MAPPER_IS_NOT_A_DIR, new Object[]{"flowanalysis.storage.path.mappings", mappingDir}),
                          MessageSeverity.HIGH);
          continue;
        }
        final String sKey = String.format(KEY_FORMAT, aInput[0]);
        if (_MAPPINGS.get(sKey) != null) {
          console.writeln(UFormat.format(Messages.PATH_MAPPER_KEY_IS_DUPLICATED, new Object[]{"flowanalysis.storage.path.mappings", aInput[0]}),
                          MessageSeverity.HIGH);
        }
        _MAPPINGS.put(sKey, aInput[1]);
      } else {
        console.writeln(UFormat.format(Messages.PATH_MAPPER_IMPROPER_MAPPING, new Object[]{"flowanalysis.storage.path.mappings"}), MessageSeverity.HIGH);
      }
    }
  }

  /**
   * Lower-cases both sides on Windows and canonicalizes them. The first mapped directory that
   * prefixes the path is then replaced by its key, so "/work/src/a.c" becomes "@{SRC}/a.c". Map
   * iteration order is unspecified, so when directories overlap either key may be picked. The
   * result comes from the global string pool.
   */
  public String unifyPath( String sPath ) {
    if (sPath == null) {
      return sPath;
    }
    for (Map.Entry<String, String> entry : _MAPPINGS.entrySet()) {
      String sValue = normalize(entry.getValue());
      sPath = normalize(sPath);
      if (sPath.length() >= sValue.length() && sPath.startsWith(sValue)) {
        return GlobalObjectPools.INSTANCE.strings().get(entry.getKey() + sPath.substring(sValue.length()));
      }
    }

    return GlobalObjectPools.INSTANCE.strings().get(sPath);
  }

  /**
   * Expands a leading "@{key}" back into its normalized directory. A path that starts with no
   * known key is returned as given.
   */
  public String recoverPath( String sPath ) {
    if (sPath == null) {
      return sPath;
    }
    for (Map.Entry<String, String> entry : _MAPPINGS.entrySet()) {
      if (sPath.startsWith(entry.getKey())) {
        return sPath.replace(entry.getKey(), normalize(entry.getValue()));
      }
    }
    return sPath;
  }

  private static String normalize( String sPath ) {
    if (USystem.isWindowsOS()) {
      sPath = sPath.toLowerCase();
    }
    return IOUtil.getCanonicalPath(new File(sPath));
  }

}
