/*
 * Rebuilds the graph caches into a fresh repository group under jcsSwap, so that only entries
 * still referenced are kept. storageCompactization first walks graphsCacheDir for every
 * cfg_id.json file and collects the CFG ids listed there. It then copies each id's CFG and compact
 * CFG from the old repositories into the new group. The processed elements of a language element
 * processor, registered with CfgRepository around that copy, select the lang entries to copy, and
 * the compact methods and types derived from the copied CFGs select the compact_lang entries.
 * isTimeToCompactization decides from the version file's modification time whether a run is due,
 * and a run that finishes touches that file.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactLanguageElementsBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactLanguageElementsCache;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.PreanalysisDataFactory;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json.JsonIdsReader;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessorFactory;
import com.ellelia.flowanalysis.common.util.NullWriter;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.impl.DefaultSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.SoftReferenceRepository;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Performs compactization only for elements that actually reside in the cache.
 */
public class StorageCompactizer {

  private static final String CFG_LANG_ID = "cfg_id.json";
  /**
   * Version file in the graphs cache directory; its modification time marks the last compactization.
   */
  private static final String FILE_REPOSITORY_VERSION = ".version";

  /**
   * Milliseconds in a day: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is
   * widened to long.
   */
  private static final long DAY_AS_LONG = 1000 * 60 * 60 * 24;

  private final ILanguageElementProcessorFactory _factory;

  private IRepository _cfgRepository = null;
  private IRepository _langRepository = null;
  private IRepository _compactCfgRepository = null;
  private IRepository _compactLangRepository = null;

  private final File graphsCacheDir;

  private String sToolId;

  private String sToolVersion;

  /**
   * Filled from every cfg_id.json file; because it is a set, an id listed in several files is
   * copied once.
   */
  private Set<String> allCfgId;

  public StorageCompactizer(IRepository cfgRepo, IRepository langRepo, IRepository cfgCompactRepo, IRepository langCompactRepo, File graphsCacheDir, String sToolId, String sToolVersion, ILanguageElementProcessorFactory factory) {
    _cfgRepository = cfgRepo;
    _langRepository = langRepo;
    _compactCfgRepository = cfgCompactRepo;
    _compactLangRepository = langCompactRepo;
    this.graphsCacheDir = graphsCacheDir;
    this.sToolId = sToolId;
    this.sToolVersion = sToolVersion;
    _factory = factory;
  }

  public void storageCompactization(CfgRepository.CfgSerializationPolicy cfgSerializationPolicy, CfgRepository.CompactCfgSerializationPolicy compactCfgSerializationPolicy) {
    // Reset on each run so that ids from an earlier call do not carry over.
    allCfgId = new HashSet<>();

    // The directory must exist and be readable, since the traversal runs before the try block and
    // walks the array listFiles returns.
    File[] files = graphsCacheDir.listFiles();
    traverseFilesAndGetIds(files);

    File newRepository = new File(graphsCacheDir, "jcsSwap");
    JcsRepositoryGroup newGroup = new JcsRepositoryGroup(sToolId, sToolVersion, newRepository);

    ElementSerializer serializer = new ElementSerializer(DefaultSerializationPolicy.INSTANCE);
    ElementSerializer cfgSerializer = new ElementSerializer(cfgSerializationPolicy);
    ElementSerializer compactCfgSerializer = new ElementSerializer(compactCfgSerializationPolicy);

    try {
      IRepository newCfg = newGroup.createRepository("cfg", 0, -1, cfgSerializer);
      IRepository newCompactCfg = newGroup.createRepository("compact_cfg", 0, -1, compactCfgSerializer);
      // Only the two CFG repositories are wrapped in SoftReferenceRepository when graph swapping
      // is enabled; the lang repositories never are.
      if (FAGlobalProperties.INSTANCE.isGraphSwappingEnabled()) {
        newCfg = new SoftReferenceRepository(newCfg);
        newCompactCfg = new SoftReferenceRepository(newCompactCfg);
      }
      IRepository newLang = newGroup.createRepository("lang", 0, -1, serializer);
      IRepository newCompactLang = newGroup.createRepository("compact_lang", 0, -1, serializer);

      // Sized for every id, but a slot is filled only when that id's CFG was not already in the
      // new repository, so any trailing slots stay null.
      IMethodCfg[] aCfgs = new IMethodCfg[allCfgId.size()];

      ILanguageElementProcessor elementprocessor = _factory.getLanguageElementProcessor(NullWriter.NULL_WRITER);
      // The processor is started before the copy loop and ended after it, and its processed
      // elements are read only after the end call.
      CfgRepository.addILanguageElementProcessor(elementprocessor);
      elementprocessor.startLanguageElementsProcessing("");

      Logger.INSTANCE.debug("Compactization cfgRepository and compactCfgRepository...");
      int i = 0;
      for (String id : allCfgId) {
        // An id is copied only if the new repository lacks it, so an entry already present in
        // jcsSwap is kept rather than overwritten.
        if (newCfg.retrieve(id) == null) {
          IMethodCfg retrieveData = (IMethodCfg) _cfgRepository.retrieve(id);
          aCfgs[i] = retrieveData;
          newCfg.store(id, retrieveData);
          i++;
        }
        if (newCompactCfg.retrieve(id) == null) {
          newCompactCfg.store(id, _compactCfgRepository.retrieve(id));
        }
      }

      elementprocessor.endLanguageElementsProcessing();
      Logger.INSTANCE.debug("Compactization langRepository...");
      for (IModelAtom modelAtom : elementprocessor.getProcessedElements()) {
        String uniqueKey = modelAtom.getUniqueKey();
        if (newLang.retrieve(uniqueKey) == null) {
          newLang.store(uniqueKey, _langRepository.retrieve(uniqueKey));
        }
      }

      Logger.INSTANCE.debug("Compactization compactLangRepository...");
      CompactLanguageElementsBuilder langBuilder = new CompactLanguageElementsBuilder();
      CompactLanguageElementsCache langCache = langBuilder.getCache();
      // Builds the compact language cache from the copied CFGs; its methods, general types and
      // types give the keys copied into compact_lang below.
      PreanalysisDataFactory.createData(aCfgs, langBuilder);

      for (ICompactMethod method : langCache.getMethods().values()) {
        String uniqueKey = method.getId();
        if (newCompactLang.retrieve(uniqueKey) == null) {
          newCompactLang.store(uniqueKey, _compactLangRepository.retrieve(uniqueKey));
        }
      }

      for (ICompactGeneralType generalType : langCache.getGeneralTypes().values()) {
        String uniqueKey = generalType.getId();
        if (newCompactLang.retrieve(uniqueKey) == null) {
          newCompactLang.store(uniqueKey, _compactLangRepository.retrieve(uniqueKey));
        }
      }

      for (ICompactType type : langCache.getTypes().values()) {
        String uniqueKey = type.getId();
        if (newCompactLang.retrieve(uniqueKey) == null) {
          newCompactLang.store(uniqueKey, _compactLangRepository.retrieve(uniqueKey));
        }
      }

      // All four repositories are closed before the version file is touched, so the timestamp
      // moves only when every copy step completed without an exception.
      newCfg.close();
      newLang.close();
      newCompactCfg.close();
      newCompactLang.close();

      changeLastModifiedTimeOnVersionFile();

    } catch (Exception e) {
      // A failure is logged and not rethrown; the version file keeps its old time, so the next
      // isTimeToCompactization check still reports a run as due.
      Logger.INSTANCE.error("Error while tryStorageCompactization" + e);
    }
  }

  private void traverseFilesAndGetIds(File[] files) {
    for (File file : files) {
      if (file.isDirectory()) {
        traverseFilesAndGetIds(file.listFiles());
      } else if (file.getName().equals(CFG_LANG_ID)) {
        // Passes the containing directory, because readIdsFromFile reads CFG_LANG_ID by name from
        // a directory.
        readIdsFromFile(new File(file.getParent()));
      }
    }
  }

  private void readIdsFromFile(File dir) {
    try {
      String sCompactCfg = CfgRepository.readFileIntoString(dir, CFG_LANG_ID);
      JsonIdsReader reader = new JsonIdsReader(sCompactCfg);
      // Ids come from the cfgID entry of the JSON; a file that fails to read or parse is logged
      // and skipped, and ids from other files stay in the set.
      allCfgId.addAll(Arrays.asList(reader.readId("cfgID")));
    } catch (Exception e) {
      Logger.INSTANCE.error(e);
    }
  }

  private long getLastModifiedVersionFile() {
    File repositoryVersionPath = new File(graphsCacheDir, FILE_REPOSITORY_VERSION);
    // File.lastModified returns 0 for a missing file, so with no version file the elapsed time
    // equals the current time and a run is due.
    return repositoryVersionPath.lastModified();
  }

  private void changeLastModifiedTimeOnVersionFile() {
    File repositoryVersionPath = new File(graphsCacheDir, FILE_REPOSITORY_VERSION);
    // setLastModified changes an existing file only and does not create one; its boolean result is
    // not checked.
    repositoryVersionPath.setLastModified(Calendar.getInstance().getTimeInMillis());
  }

  public boolean isTimeToCompactization() {
    long lastModified = getLastModifiedVersionFile();
    long actualTime = Calendar.getInstance().getTimeInMillis();
    // Example: a period of 7 days gives 7 * 86,400,000 = 604,800,000 ms; a version file touched 8
    // days ago gives 691,200,000 ms elapsed, which exceeds it.
    long period = FAGlobalProperties.INSTANCE.getIncrementalCachesOptimizationPeriod() * DAY_AS_LONG;

    // All three must hold: JCS CFG storage enabled, cache directory present, and elapsed time
    // strictly greater than the period.
    return FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled() && graphsCacheDir.exists() && (actualTime - lastModified) > period;
  }
}
