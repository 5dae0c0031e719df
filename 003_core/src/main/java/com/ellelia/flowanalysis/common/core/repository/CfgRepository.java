/*
 * Keeps control-flow graphs and their language data for each analysed input file in a cache
 * directory, and reads them back in later runs. A global flag, read on every call, picks one of
 * two modes: repositories in a "jcs" subdirectory, or JSON files (graphs.json, lang.json,
 * compact_graphs.json, compact_lang.json) in a storage directory derived from the input path, with
 * concurrent maps as the graph caches. open creates the repositories, and store and retrieve need
 * them, so open must run first; close closes them and, for the main repository, zips the cache
 * directory. storeCfgs writes the full and compact forms and a revision.json; initialization jobs
 * later walk the cache for ".owner" files, check revisions, read compact data back, and fill the
 * identifier-to-directory maps that retrieveCfg and readLanguageData use. The two serialization
 * policies turn graphs into JSON strings and back, using a per-thread language element processor
 * kept in a static map.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.dumper.PathMapper;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.cfg.processor.json.JsonCfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.json.JsonCfgWriter;
import com.ellelia.flowanalysis.common.cfg.processor.json.JsonIdsWriter;
import com.ellelia.flowanalysis.common.cfg.repository.ICfgRepository;
import com.ellelia.flowanalysis.common.cfg.repository.IJsonRevisionHandler;
import com.ellelia.flowanalysis.common.cfg.repository.ISessionCfgRepository;
import com.ellelia.flowanalysis.common.cfg.repository.StorageDirectoryProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.configuration.preferences.UProperties;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactLanguageElementsBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactLanguageElementsCache;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.PreanalysisDataFactory;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json.JsonCompactCfgReader;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json.JsonCompactCfgWriter;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json.JsonCompactLangReader;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json.JsonCompactLangWriter;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.json.JsonIdsReader;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.core.repository.utils.RepositoryVersionUtil;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.JsonLangReader;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessorFactory;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.common.util.IJob;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.flowanalysis.common.util.NullWriter;
import com.ellelia.flowanalysis.common.util.UZip;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.matcher.FileMatcher;
import com.ellelia.flowanalysis.common.util.matcher.IMatcher;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.DefaultSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.InMemoryRepository;
import com.ellelia.xtest.repository.impl.SoftReferenceRepository;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves one cache directory; a main repository also owns the zip archive beside that
 * directory.
 */
public class CfgRepository implements ICfgRepository {

	/**
	 * Root of all storage: the per-input storage directories, the ".version" file and the "jcs"
	 * subdirectory live under it, and its sibling "<name>.zip" is the archive.
	 */
	private final File _graphsCacheDir;
	private final ILanguageElementProcessorFactory _factory;
	/**
	 * Builds the revision JSON for an input when it is stored, and later decides whether a stored
	 * revision.json still matches the file.
	 */
	private final IJsonRevisionHandler _revisionMatcher;
	/**
	 * Maps an input id to its storage directory under the cache directory; getStorageDirectory
	 * only delegates to it.
	 */
	protected final StorageDirectoryProvider _storageFileProvider = new StorageDirectoryProvider();
	/**
	 * Model element key to the canonical path of the storage directory whose lang.json holds that
	 * element; filled by readCompactData, read by readLanguageData, emptied by clearInMemoryData.
	 */
	private final Map<String, String> _modelIdToRepoDir;
	/**
	 * Graph identifier to the storage directory that holds it; filled by storeCfgs and
	 * readCompactData, used by retrieveCfg in JSON mode to find which graphs.json to parse, and
	 * its keys are what getAllCfgIds returns.
	 */
	private final Map<ICfgIdentifier, File> _cfgIdsToDir;
	/**
	 * All four stay null until open; in JSON mode the two language repositories are never created.
	 */
	private IRepository _cfgRepository = null;
	private IRepository _langRepository = null;
	private IRepository _compactCfgRepository = null;
	private IRepository _compactLangRepository = null;
	/**
	 * Cached repository version; null means the next getVersion call reads or writes the
	 * ".version" file again.
	 */
	private String _sVersion = null;
	private final String _sToolId;
	private final String _sToolVersion;
	/**
	 * Only a main repository unzips the archive on open and renames and zips on close.
	 */
	private final boolean _bIsMainRepository;
	/**
	 * Keyed by thread id, so CfgSerializationPolicy.replaceObject on a given thread uses the
	 * processor last registered from that thread by storeJcs or addILanguageElementProcessor; a
	 * new registration from the same thread replaces the old entry.
	 */
	private static final Map<Long, ILanguageElementProcessor> _threadsToElementProcessor = new ConcurrentHashMap<>();
	private static final String FILE_GRAPHS_JSON = "graphs.json"; //$NON-NLS-1$
	private static final String COMPACT_FILE_GRAPHS_JSON = "compact_graphs.json"; //$NON-NLS-1$
	private static final String FILE_LANG_JSON = "lang.json"; //$NON-NLS-1$
	private static final String COMPACT_FILE_LANG_JSON = "compact_lang.json"; //$NON-NLS-1$
	private static final String FILE_REVISION_JSON = "revision.json"; //$NON-NLS-1$
	/**
	 * Lists the ids of the graphs stored for one input in JCS mode; readCompactData reads them
	 * back under the "cfgID" key to fetch compact graphs from the repository.
	 */
	private static final String CFG_LANG_ID = "cfg_id.json";
	private static final String FILE_REPOSITORY_VERSION = ".version"; //$NON-NLS-1$
	private static final String _ZIP_EXT = ".zip";
	/**
	 * Names of the four repositories created inside the JCS group in open.
	 */
	public static final String CFG_REPO_NAME = "cfg";
	public static final String LANG_REPO_NAME = "lang";
	public static final String CFG_COMPACT_REPO_NAME = "compact_cfg";
	public static final String LANG_COMPACT_REPO_NAME = "compact_lang";

	/**
	 * Only stores its arguments; nothing touches the disk until open.
	 */
	public CfgRepository(File graphsCacheDir, ILanguageElementProcessorFactory factory, IJsonRevisionHandler revisionMatcher, String sToolId, String sToolVersion, boolean bIsMainRepository) {
		_sToolId = sToolId;
		_sToolVersion = sToolVersion;
		_graphsCacheDir = graphsCacheDir;
		_factory = factory;
		_revisionMatcher = revisionMatcher;
		_modelIdToRepoDir  = new ConcurrentHashMap<String, String>();
		_cfgIdsToDir  = new ConcurrentHashMap<ICfgIdentifier, File>();
		_bIsMainRepository = bIsMainRepository;
	}

	@Override
	public void open() throws IOException {
		// The whole path is created so getVersion can write ".version" into it on a fresh cache.
		if (!_graphsCacheDir.exists()) {
			_graphsCacheDir.mkdirs();
		}
		// The version is read once; later opens reuse the cached value until reset or
		// clearInMemoryData sets it back to null.
		if (_sVersion == null) {
			_sVersion = getVersion();
		}
		if (_bIsMainRepository) {
			File fileToUnzip = getFAStorageZipDataFile();
			// An archive left by an earlier close replaces whatever is loose in the cache
			// directory, so the zipped data always wins over leftover files.
			if (fileToUnzip.exists() && isUsingZip()) {
				IOUtil.emptyDirectory(_graphsCacheDir);
				UZip.unzip(fileToUnzip, _graphsCacheDir);
			}
		}
		// In JCS mode the four repositories share one group in "jcs"; both graph repositories use
		// the policies below so graphs are held as JSON text, while the language repositories use
		// the default policy and hold the JSON strings that storeJcs and storeCompactJcs build.
		if (FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled()) {
			File jcsDirectory = new File(_graphsCacheDir, "jcs"); //$NON-NLS-1$
			JcsRepositoryGroup group = new JcsRepositoryGroup(_sToolId, _sToolVersion, jcsDirectory);
			ElementSerializer cfgSerializer = new ElementSerializer(new CfgSerializationPolicy());
			ElementSerializer serializer = new ElementSerializer(DefaultSerializationPolicy.INSTANCE);
			ElementSerializer compactCfgSerializer = new ElementSerializer(new CompactCfgSerializationPolicy());
			_cfgRepository = group.createRepository(CFG_REPO_NAME, 0, -1, cfgSerializer);
			_compactCfgRepository = group.createRepository(CFG_COMPACT_REPO_NAME, 0, -1, compactCfgSerializer);
			_langRepository = group.createRepository(LANG_REPO_NAME, 0, -1, serializer);
			_compactLangRepository = group.createRepository(LANG_COMPACT_REPO_NAME, 0, -1, serializer);
			// The compact language repository is also handed to the shared compact language cache
			// so lookups made through that cache read from the same store.
			CompactLanguageElementsCache.INSTANCE.setCompactLangRepository(_compactLangRepository);
			// Only the two graph repositories are wrapped; the language repositories stay as
			// created.
			if (FAGlobalProperties.INSTANCE.isGraphSwappingEnabled()) {
				_cfgRepository = new SoftReferenceRepository(_cfgRepository);
				_compactCfgRepository = new SoftReferenceRepository(_compactCfgRepository);
				Logger.INSTANCE.debug("Graph swapping enabled"); //$NON-NLS-1$
			}
			// Registers the language repository with LanguageModelRepository so language model
			// lookups use it.
			LanguageModelRepository.setLangRepository(_langRepository);
		} else {
			// JSON mode keeps graphs in concurrent maps only; the language repositories stay null,
			// which is why close skips closing in this mode.
			_cfgRepository = new InMemoryRepository(new ConcurrentHashMap<String, Object>());
			_compactCfgRepository = new InMemoryRepository(new ConcurrentHashMap<String, Object>());
		}
	}

	/**
	 * Reads ".version" at most once per cached value; when the file is missing or empty it adopts
	 * the tool version and writes it, so a fresh or reset cache is always compatible. Example:
	 * empty directory and tool version V gives _sVersion V and a new ".version" holding V.
	 */
	private String getVersion() {
		if  (_sVersion == null) {
			File repositoryVersionPath = new File (_graphsCacheDir, FILE_REPOSITORY_VERSION);
			if (repositoryVersionPath.exists()) {
				_sVersion = RepositoryVersionUtil.readRepositoryVersion(repositoryVersionPath);
			}
			if (UString.isEmpty(_sVersion)) {
				_sVersion = _sToolVersion;
				RepositoryVersionUtil.storeVersion(repositoryVersionPath, _sVersion);
			}
		}
		return _sVersion;
	}

	/**
	 * The archive sits beside the cache directory: a directory named "cache" under parent P maps
	 * to P/cache.zip.
	 */
	private File getFAStorageZipDataFile() {
		return new File(_graphsCacheDir.getParentFile(), _graphsCacheDir.getName() + _ZIP_EXT);
	}

	@Override
	public void close() {
		// The repositories are closed first, before any rename or zip of the files they live in.
		if (FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled()) {
			if (_cfgRepository != null) {
				_cfgRepository.close();
			}
			if (_langRepository != null) {
				_langRepository.close();
			}
			if (_compactCfgRepository != null) {
				_compactCfgRepository.close();
			}
			if (_compactLangRepository != null) {
				_compactLangRepository.close();
			}
		}
		if (_bIsMainRepository) {
			// A "jcsSwap" directory, when present, becomes the new "jcs"; the old one is removed
			// first because File.renameTo does not replace an existing directory.
			File newRepository = new File(_graphsCacheDir, "jcsSwap"); //$NON-NLS-1$
			if (newRepository.exists()) {
				File oldRepository = new File(_graphsCacheDir, "jcs"); //$NON-NLS-1$
				IOUtil.recursivelyRemove(oldRepository);
				newRepository.renameTo(oldRepository);
			}
			// After zipping, the directory itself is removed, so only the archive is left between
			// runs and the next open of a main repository unzips it again.
			if (isUsingZip()) {
				UZip.zipDirectoryContents(_graphsCacheDir, getFAStorageZipDataFile());
				IOUtil.recursivelyRemove(_graphsCacheDir);
			}
		}
	}

	@Override
	public void reset() {
		Logger.INSTANCE.debug("Starting clearing repository: " + _graphsCacheDir.getAbsolutePath());
		long tmpCacheCleanupStartTime = System.currentTimeMillis();
		IOUtil.emptyDirectory(_graphsCacheDir);
		_sVersion = null;
		Logger.INSTANCE.debug("Clearing repository " + _graphsCacheDir.getAbsolutePath() + " finished [" + (System.currentTimeMillis() - tmpCacheCleanupStartTime) + " ms]");
		getVersion();
	}

	@Override
	public void clearInMemoryData() {
		_cfgIdsToDir.clear();
		_modelIdToRepoDir.clear();
		_sVersion = null;
	}

	@Override
	public boolean isRepositoryCompatible() {
		if (FAGlobalProperties.INSTANCE.ignoreFlowAnalysisRepositoryVersion()) {
			return true;
		} else {
			boolean result = getVersion().equals(_sToolVersion);
			if (!result) {
				Logger.INSTANCE.warn("Repository version is not compatible with the tool version. Repo version: " + getVersion() + "; tool version: " + _sToolVersion); //$NON-NLS-1$
			}
			return result;
		}
	}

	@Override
	public IMethodCfg retrieveCfg(ICfgIdentifier cfgId, JsonLangReader langReader) {
		// In the JCS setup the serialization policy turns a stored JSON string back into a graph
		// on retrieve, so a graph result here is returned as is.
		Object stored = _cfgRepository.retrieve(cfgId.toString());
		IMethodCfg result = null;
		if (stored instanceof IMethodCfg) {
			return (IMethodCfg)stored;
		}

		try {
			if (FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled()) {
				// The stored value is a string only when the policy could not parse the stored JSON
				// back into a graph; parsing it here and storing the result caches the parsed graph
				// under the same key.
				String sCfg = (String)stored;
				if (sCfg != null) {
					JsonCfgReadProcessor reader = new JsonCfgReadProcessor(sCfg);
					result = reader.readCfg();
					if (result != null) {
						_cfgRepository.store(cfgId.toString(), result);
						return result;
					}
				}
				return result;
			} else {
				// JSON mode: an id that no stored or loaded input mapped to a directory gives null
				// without touching the disk.
				File cfgStorageDirectory = _cfgIdsToDir.get(cfgId);
				if (cfgStorageDirectory != null) {
					IMethodCfg[] cfgs = null;
					// Parses the whole graphs.json of that directory, so one lookup loads every
					// graph stored for the same input, and lang.json is loaded into langReader on
					// the way.
					cfgs = read(cfgStorageDirectory, langReader);

					for (IMethodCfg cfg : cfgs) {
						ICfgIdentifier id = cfg.getIdentifier();
						// Only graphs whose id still maps to this directory are cached, so an id
						// later stored from another input keeps that newer data. Example: graphs A
						// and B read from D1, but B was since stored from D2: only A is cached.
						if (cfgStorageDirectory.equals(_cfgIdsToDir.get(id))) {
							_cfgRepository.store(id.toString(), cfg);
							if (cfgId.equals(id)) {
								result = cfg;
							}
						}
					}
					return result;
				} else {
					return result;
				}
			}
		} catch (Exception e) {
			Logger.INSTANCE.error("Cannot read graph for graph id: " + cfgId);
			Logger.INSTANCE.error(e);
			return result;
		}
	}

	@Override
	public void readLanguageData(String modelElementKey, JsonLangReader langReader) {
		String sStorageDir = _modelIdToRepoDir.get(modelElementKey);
		if (sStorageDir == null) {
			Logger.INSTANCE.warn("Cannot find storage directory for model element: " + modelElementKey + "; language data would not be loaded.");
			return;
		} else {

			try {
				Logger.INSTANCE.debug("Reading JSON Lang from: " + sStorageDir);
				String sLang = readFileIntoString(new File(sStorageDir), FILE_LANG_JSON);
				// Read and parse errors are logged, not rethrown.
				langReader.readJSON(sLang, true);
			} catch (Exception e) {
				Logger.INSTANCE.error(e);
			}
		}
	}

	/**
	 * Exceptions propagate to retrieveCfg, which logs them; the meter is stopped in finally either
	 * way.
	 */
	private IMethodCfg[] read(File storageDir, JsonLangReader langReader) {
		_READ_METER.start();
		try {
			Logger.INSTANCE.debug("Reading JSON CFGs and Lang from: " + storageDir.getAbsolutePath());
			String sLang = readFileIntoString(storageDir, FILE_LANG_JSON);
			String sCfg = readFileIntoString(storageDir, FILE_GRAPHS_JSON);
			langReader.readJSON(sLang, true);
			JsonCfgReadProcessor reader = new JsonCfgReadProcessor(sCfg);
			return reader.readMethodCfgArray("cfgs");
		} finally {
			_READ_METER.stop();
		}
	}

	/**
	 * Resolves the file name inside the given directory and returns its whole text.
	 */
	static String readFileIntoString(File dir, String sFileNameBase) {
		return UIO.readFileIntoString(new File(dir, sFileNameBase));
	}

	/**
	 * PrintWriter on a File creates or truncates the file and throws FileNotFoundException when
	 * the directory does not exist; callers close it through try-with-resources.
	 */
	private static Writer getWriter(File dir, String sFileNameBase) throws FileNotFoundException {
		File file = new File(dir, sFileNameBase);
		return new PrintWriter(file);
	}

	private void addAllToCache(ICompactCfg[] cfgs) {}

	@Override
	public ICompactCfg retrieveCompactCfg(ICfgIdentifier cfgId, JsonLangReader langReader) {
		// Repository lookup only; langReader is not used and a graph never stored or loaded gives
		// null.
		return (ICompactCfg)_compactCfgRepository.retrieve(cfgId.toString());
	}

	@Override
	public Collection<ICfgIdentifier> getAllCfgIds() {
		// A live view of the concurrent map's keys, so later stores and loads show up in it.
		return _cfgIdsToDir.keySet();
	}

	/**
	 * Store in internal repository ICompactCfg, with identifier and method from json,
	 * also process JsonCompactLang from CompactLanguageElementsCache and store these four elements.
	 * @param compactCfgs
	 * @param langCache
	 */
	private void storeCompactJcs(ICompactCfg[] compactCfgs, CompactLanguageElementsCache langCache) {
		// The key is rebuilt from method identifier, version and element count, the same way
		// storeCfgs and readCompactData build it, so all three agree on keys.
		_STORE_COMPACT_JCS.start();
		try {
			for (ICompactCfg compCfg : compactCfgs) {
				ICfgIdentifier identifier = DefaultCfgIdentifierFactory.INSTANCE.create(compCfg.getMethodIdentifier(), compCfg.getVersion(), compCfg.getNoOfElements());

				// Existing entries are never overwritten: the first compact graph stored under a
				// key stays.
				if (_compactCfgRepository.retrieve(identifier.toString()) == null) {
					_compactCfgRepository.store(identifier.toString(), compCfg);
				}
			}
			// Methods, general types and types are each written to their own JSON string and
			// stored under the element id, again only when the id is not present yet.
			for (ICompactMethod method : langCache.getMethods().values()) {
				StringWriter compactStringWriter = new StringWriter();
				if (_compactLangRepository.retrieve(method.getId()) == null) {
					JsonCompactLangWriter compactLangWriter = new JsonCompactLangWriter();
					compactLangWriter.writeLang(method, compactStringWriter);
					_compactLangRepository.store(method.getId(), compactStringWriter.toString());
				}
			}
			for (ICompactGeneralType generalType : langCache.getGeneralTypes().values()) {
				StringWriter compactStringWriter = new StringWriter();
				if (_compactLangRepository.retrieve(generalType.getId()) == null) {
					JsonCompactLangWriter compactLangWriter = new JsonCompactLangWriter();
					compactLangWriter.writeLang(generalType, compactStringWriter);
					_compactLangRepository.store(generalType.getId(), compactStringWriter.toString());
				}
			}
			for (ICompactType type : langCache.getTypes().values()) {
				StringWriter compactStringWriter = new StringWriter();
				if (_compactLangRepository.retrieve(type.getId()) == null) {
					JsonCompactLangWriter compactLangWriter = new JsonCompactLangWriter();
					compactLangWriter.writeLang(type, compactStringWriter);
					_compactLangRepository.store(type.getId(), compactStringWriter.toString());
				}
			}

		} finally {
			_STORE_COMPACT_JCS.stop();
		}
	}

	/**
	 * Creates two json files: compact_graphs.json, compact_lang.json,
	 * and store the result of {@link JsonCompactCfgWriter} and {@link JsonCompactLangWriter} into them.
	 * @param compactCfgs
	 * @param langCache
	 * @param testableInput
	 * @param storageDir
	 * @throws IOException
	 */
	private void storeCompactJsons(ICompactCfg[] compactCfgs, CompactLanguageElementsCache langCache, IFileTestableInput testableInput, File storageDir) throws IOException {

		try (
				Writer compactCfgWriter = getWriter(storageDir, COMPACT_FILE_GRAPHS_JSON);
				Writer compactLangWriter = getWriter(storageDir, COMPACT_FILE_LANG_JSON)) {
			// Both files are recreated on every store for this input; the language file holds
			// methods, types and general types in one document.
			_STORE_COMPACT_JSONS.start();

			JsonCompactCfgWriter compactWriter = new JsonCompactCfgWriter();
			compactWriter.writeCfgs(compactCfgs, testableInput, compactCfgWriter);

			JsonCompactLangWriter jsonCompactLangWriter = new JsonCompactLangWriter();
			jsonCompactLangWriter.writeLang(langCache.getMethods().values(), langCache.getTypes().values(), langCache.getGeneralTypes().values(), compactLangWriter);

		} finally {
			_STORE_COMPACT_JSONS.stop();
		}
	}

	/**
	 * Stores the graphs into the internal cfg repository, writes their ids into cfg_id.json
	 * and stores the language data of the processed model elements into the internal lang repository.
	 * @param testableInput
	 * @param graphs
	 * @param aCfgs
	 * @param storageDir
	 */
	private void storeJcs(IFileTestableInput testableInput, Collection<IMethodCfg> graphs, IMethodCfg[] aCfgs, File storageDir) {
		// cfg_id.json is written even though the graphs themselves go into the repository, because
		// readCompactData later needs this list to find them.
		try (Writer idWriter = getWriter(storageDir, CFG_LANG_ID);) {
			// The processor writes to a null writer, so its own output is dropped and only the
			// elements it records are used below.
			ILanguageElementProcessor elementprocessor = _factory.getLanguageElementProcessor(NullWriter.NULL_WRITER);
			elementprocessor.startLanguageElementsProcessing(""); //$NON-NLS-1$
			// The graph policy looks up a processor by thread id when it turns a graph into JSON,
			// so this one must be registered on the current thread before graphs go into the
			// repository.
			_threadsToElementProcessor.put(Thread.currentThread().getId(), elementprocessor);
			for (IMethodCfg graph : graphs) {
				if (_cfgRepository.retrieve(graph.getIdentifier().toString()) == null) {
					_cfgRepository.store(graph.getIdentifier().toString(), graph);
				}
			}
			elementprocessor.endLanguageElementsProcessing();
			JsonIdsWriter writerId = new JsonIdsWriter();
			// Ids of all graphs are written, including those already present in the repository.
			writerId.writeCfg(aCfgs, idWriter);
			// Each recorded element is written on its own into a string by a fresh processor and
			// stored under its unique key; only the first text stored for a key is kept.
			for (IModelAtom atom : elementprocessor.getProcessedElements()) {
				StringWriter sw = new StringWriter();
				ILanguageElementProcessor langprocessor = _factory.getLanguageElementProcessor(sw);
				langprocessor.processModel(atom, false);
				if (_langRepository.retrieve(atom.getUniqueKey()) == null) {
					_langRepository.store(atom.getUniqueKey(), sw.toString());
				}
			}
		} catch (Exception e) {
			Logger.INSTANCE.error("Could not store graphs for " + testableInput.getFileLocation().getAbsolutePath());
			Logger.INSTANCE.error(e);
		}
	}

	/**
	 * Creates two json files: graphs.json, lang.json, and store the result of {@link JsonCfgWriter} into them.
	 * @param testableInput
	 * @param aCfgs
	 * @param storageDir
	 * @throws IOException
	 */
	private void storeJsons(IFileTestableInput testableInput, IMethodCfg[] aCfgs, File storageDir) throws IOException {
		try (
				Writer cfgWriter = getWriter(storageDir, FILE_GRAPHS_JSON);
				Writer langWriter = getWriter(storageDir, FILE_LANG_JSON)) {
			_STORE_JSONS.start();
			Logger.INSTANCE.debug("Writing JSONs into " + storageDir.getAbsolutePath()); //$NON-NLS-1$
			// The processor handed to JsonCfgWriter writes into lang.json, so lang.json is filled
			// as a side output of writing graphs.json.
			ILanguageElementProcessor elementprocessor = _factory.getLanguageElementProcessor(langWriter);
			JsonCfgWriter writer = new JsonCfgWriter(elementprocessor);
			writer.writeCfgs(aCfgs, testableInput, cfgWriter);
		} finally {
			_STORE_JSONS.stop();
		}
	}

	@Override
	public void storeCfgs(IFileTestableInput testableInput, Collection<IMethodCfg> graphs) {
		_STORE_METER.start();

		try {
			IMethodCfg[] aCfgs = graphs.toArray(new IMethodCfg[graphs.size()]);
			File storageDir = getStorageDirectory(getTestableInputId(testableInput), true);
			refreshRevisionFile(testableInput);

			if (FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled()) {
				storeJcs(testableInput, graphs, aCfgs, storageDir);
			} else {
				storeJsons(testableInput, aCfgs, storageDir);
			}

			CompactLanguageElementsBuilder langBuilder = new CompactLanguageElementsBuilder();
			CompactLanguageElementsCache langCache = langBuilder.getCache();
			ICompactCfg[] compactCfgs = PreanalysisDataFactory.createData(aCfgs, langBuilder);

			if (FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled()) {
				storeCompactJcs(compactCfgs, langCache);
			} else {
				storeCompactJsons(compactCfgs, langCache, testableInput, storageDir);
			}

			// Every graph id is mapped to this input's directory, so an id last stored by another
			// input now points here; an object already in the repository is kept.
			for (IMethodCfg cfg : graphs) {
				_cfgIdsToDir.put(cfg.getIdentifier(), storageDir);
				IMethodCfg cfgCacheObject = (IMethodCfg)_cfgRepository.retrieve(cfg.getIdentifier().toString());
				if (cfgCacheObject == null){
					_cfgRepository.store(cfg.getIdentifier().toString(), cfg);
				}
			}

			// Caches compact graphs in both modes; in JCS mode storeCompactJcs has already stored
			// them, so these calls find them present and skip.
			for (ICompactCfg compactCfg : compactCfgs) {
				ICfgIdentifier identifier = DefaultCfgIdentifierFactory.INSTANCE.create(compactCfg.getMethodIdentifier(), compactCfg.getVersion(), compactCfg.getNoOfElements());
				ICompactCfg compactCfgCache = (ICompactCfg)_compactCfgRepository.retrieve(identifier.toString());
				if (compactCfgCache == null) {
					_compactCfgRepository.store(identifier.toString(), compactCfg);
				}
			}

			// Runs only after every write above succeeded; an earlier failure skips it while files
			// and map entries already written stay.
			langCache.addResults();

		} catch (Exception e) {
			Logger.INSTANCE.error("Could not store graphs for " + testableInput.getFileLocation().getAbsolutePath()); //$NON-NLS-1$
			Logger.INSTANCE.error(e);
		} finally {
			_STORE_METER.stop();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public List<IJob> getInitializationJobs(Set<File> processedFiles, ISessionCfgRepository sessionCfgRepo, IConsole console, String sAcceptedFiles) {
		List<IJob> jobs = new ArrayList<>();
		IMatcher<String> matcher = (IMatcher) new FileMatcher(sAcceptedFiles.split(";")); //$NON-NLS-1$
		computeDataInitializationJobs(jobs, processedFiles, _graphsCacheDir, sessionCfgRepo, console, matcher);
		return jobs;
	}

	/**
	 * Add a job of {@link PrepareCompactDataJob} type into a list of all jobs.
	 * The execute method of {@link PrepareCompactDataJob} reads and prepares compact data.
	 * If the owner file was not processed yet and matches the accepted pattern, then it verifies file revision.
	 * If none of the files in repository match the accepted pattern, then nothing is added to the repository from that file.
	 * @param jobs
	 * @param processedFiles set of files for which data was gathered
	 * @param dir
	 * @param sessionCfgRepo
	 * @param console
	 * @param matcher
	 */
	private void computeDataInitializationJobs(List<IJob> jobs, Set<File> processedFiles, File dir, ISessionCfgRepository sessionCfgRepo, IConsole console, IMatcher<String> matcher) {
		// A directory that cannot be listed is skipped silently.
		File[] listFiles = dir.listFiles();
		if (listFiles == null) {
			return;
		}
		for (final File fileEntry : listFiles) {
			if (fileEntry.isDirectory()) {
				computeDataInitializationJobs(jobs, processedFiles, fileEntry, sessionCfgRepo, console, matcher);
			} else if (fileEntry.isFile() && ".owner".equals(fileEntry.getName())) { //$NON-NLS-1$
				// A ".owner" file holds the source path in mapped form; recoverPath turns it back
				// into a local path.
				String sPath = PathMapper.getInstance().recoverPath(UIO.readFileIntoString(fileEntry));
				File file = new File(sPath);
				if (!processedFiles.contains(file)) {
					if (matcher.matches(sPath)) {
						File storageDir = fileEntry.getParentFile();
						if (isRepositoryFileRevisionMatching(storageDir)) {
							Logger.INSTANCE.debug("Additional repo file accepted: " + sPath); //$NON-NLS-1$
							// The job only queues the read; compact data is loaded when execute
							// runs, and adding the file here stops a second storage directory for
							// the same path from being queued.
							jobs.add(new PrepareCompactDataJob(storageDir, file, sessionCfgRepo, console));
							processedFiles.add(file);
						} else {
							Logger.INSTANCE.debug("Additional repo file with different revision: " + sPath); //$NON-NLS-1$
						}
					} else {
						Logger.INSTANCE.debug("Additional repo file does not match pattern: " + sPath); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Gets storage directory from test input.
	 * Creates revision data with {@link IJsonRevisionHandler} and writes it into revision.json file.
	 * @param testableInput
	 */
	public void refreshRevisionFile(IFileTestableInput testableInput) {
		// Throwable is caught so a revision failure never stops storeCfgs; without the file,
		// isRepositoryFileRevisionMatching later returns false, so this input's stored data is not
		// accepted by a revision check.
		_REFRESH_REV_FILE.start();
		try {
			File storageDir = getStorageDirectory(getTestableInputId(testableInput), true);
			try (Writer revWriter = getWriter(storageDir, FILE_REVISION_JSON)) {
				JSONObject jsonObject = _revisionMatcher.createJsonRevision(testableInput);
				revWriter.write(jsonObject.toString());
			}
		} catch (Throwable thr) {
			Logger.INSTANCE.debug("Could not refresh revision.json for file: " + testableInput.getFileLocation()); //$NON-NLS-1$
		} finally {
			_REFRESH_REV_FILE.stop();
		}
	}

	final public File getStorageDirectory(String testableInputId, boolean create) throws IOException {
		return _storageFileProvider.getStorageDirectory(testableInputId, _graphsCacheDir, create);
	}

	final static public String getTestableInputId(IFileTestableInput testableInput) {
		return getTestableInputId(testableInput.getFileLocation());
	}

	/**
	 * The id is the file path passed through PathMapper.unifyPath, and the same id always selects
	 * the same storage directory.
	 */
	final static public String getTestableInputId(File file) {
		return PathMapper.getInstance().unifyPath(file.getPath());
	}

	/**
	 * Checks if FileTestableInput revision is matching with its storage directory.
	 * @param testableInput
	 * @return true if successfully compared revision of file with stored data.
	 */
	@Override
	public boolean isRepositoryFileRevisionMatching(IFileTestableInput testableInput) {
		File storageDir;
		try {
			// With create false there may be no directory; an IOException or a null result both
			// count as no match.
			storageDir = getStorageDirectory(getTestableInputId(testableInput), false);
		} catch (IOException e) {
			Logger.INSTANCE.debug("Repository revision checker error: ", e); //$NON-NLS-1$
			return false;
		}
		return storageDir != null && isRepositoryFileRevisionMatching(storageDir);
	}

	/**
	 * Checks if input directory have revision matching with revision.json stored in the same directory
	 * and return result of {@link IJsonRevisionHandler#isFileMatchRevision(JSONObject)} on that revision.
	 * @param storageDir
	 * @return true if revisions are the same
	 */
	private boolean isRepositoryFileRevisionMatching(File storageDir) {
		// Any failure, such as a missing revision.json or unparsable JSON, gives false rather than
		// an exception.
		_CHECK_METER.start();
		try {
			String sFileContent = readFileIntoString(storageDir, FILE_REVISION_JSON);
			JSONObject jsonObject = new JSONObject(sFileContent);
			return _revisionMatcher.isFileMatchRevision(jsonObject);
		} catch (Throwable e) {
			Logger.INSTANCE.debug("Repository revision checker error: ", e); //$NON-NLS-1$
			return false;
		} finally {
			_CHECK_METER.stop();
		}
	}

	private static boolean isUsingZip() {
		// Read from the local settings property "flowanalysis.storage.zip", true when it is not
		// set.
		return UProperties.getBoolean(FAGlobalProperties.INSTANCE.getLocalSettingsProperties(), "flowanalysis.storage.zip", true);
	}

	@Override
	public boolean isEmpty(ITestConfigurationServiceContext context) {
		// Checks run in order: a main repository using zip looks only for the archive, JCS mode
		// looks for the "jcs" directory, otherwise the tree is searched for graph files.
		boolean bData;
		if (_bIsMainRepository && isUsingZip()) {
			bData = getFAStorageZipDataFile().exists();
		} else if (FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled()) {
			bData = new File(_graphsCacheDir, "jcs").isDirectory();
		} else {
			bData = isAnyCompleteDataInDir(_graphsCacheDir);
		}
		return !bData;
	}


	/**
	 * Recursively checks the directory and its subdirectories for a file whose name contains graphs.json.
	 * @param dir directory to check
	 * @return true when finds graphs.json in directory, false if cannot find.
	 */
	private boolean isAnyCompleteDataInDir(File dir) {
		if (dir == null) {
			return false;
		}
		File[] listFiles = dir.listFiles();
		if (listFiles == null) {
			return false;
		}
		for (File fileEntry : listFiles) {
			if (fileEntry.isDirectory()) {
				boolean bContainsData = isAnyCompleteDataInDir(fileEntry);
				if (bContainsData) {
					return true;
				}
			} else if (fileEntry.getName().contains(FILE_GRAPHS_JSON)) {
				return true;
			}

		}
		return false;
	}

	public void readCompactData(IFileTestableInput input, ISessionCfgRepository sessionCfgRepo) {
		try {
			// Uses create false, so nothing is created for an input that was never stored.
			readCompactData(input, getStorageDirectory(getTestableInputId(input), false), sessionCfgRepo);
		} catch (IOException e) {
			Logger.INSTANCE.error(e);
		}
	}

	@Override
	public void startCompactization() {
		// StorageCompactizer decides whether compaction is due; it gets all four repositories and
		// fresh policy instances for graphs and compact graphs.
		_STORAGE_COMPACTIZATION.start();
		StorageCompactizer storageCompactizer = new StorageCompactizer(_cfgRepository, _langRepository, _compactCfgRepository, _compactLangRepository,
				_graphsCacheDir, _sToolId, _sToolVersion, _factory);
		if (storageCompactizer.isTimeToCompactization()) {
			Logger.INSTANCE.debug("Start compactization...");
			storageCompactizer.storageCompactization(new CfgSerializationPolicy(), new CompactCfgSerializationPolicy());
			Logger.INSTANCE.debug("End compactization.");
		}
		_STORAGE_COMPACTIZATION.stop();
	}


	/**
	 * Reads the compact data of one file from its storage directory
	 * and registers the found graph identifiers in the session repository.
	 * @param input
	 * @param dir
	 * @throws IOException
	 */
	private void readCompactData(ITestableInput input, File dir, ISessionCfgRepository sessionCfgRepo) throws IOException {
		// In JCS mode the local cache stays empty, so no model element keys are mapped to this
		// directory; only the JSON path fills it from compact_lang.json.
		_PREPARE_COMPACT_DATA_JOB_METER.start();
		CompactLanguageElementsCache cache = new CompactLanguageElementsCache();
		ICompactCfg[] cfgs;
		if (FAGlobalProperties.INSTANCE.isJCSCfgStorageEnabled()) {
			String sIds = readFileIntoString(dir, CFG_LANG_ID);
			JsonIdsReader idsReader = new JsonIdsReader(sIds);
			String[] asCfgIds = idsReader.readId("cfgID");
			// Ids absent from the compact repository are dropped, so fewer graphs than listed in
			// cfg_id.json may come back.
			cfgs = getCompactCfgArray(asCfgIds);
		} else {
			String sCompactCfg = readFileIntoString(dir, COMPACT_FILE_GRAPHS_JSON);
			JsonCompactCfgReader reader = new JsonCompactCfgReader(sCompactCfg);
			cfgs = reader.readCfgs("cfgs");

			String sCompactLang = readFileIntoString(dir, COMPACT_FILE_LANG_JSON);
			JsonCompactLangReader langReader = new JsonCompactLangReader(sCompactLang);
			langReader.readCompactLang(cache);
		}

		try {
			Logger.INSTANCE.debug("Reading compact data from " + dir.getAbsolutePath());
			String sPath = UString.weakIntern(dir.getCanonicalPath());
			// Every element key of this directory is collected first and added to the shared map
			// in one putAll.
			Map<String, String> idToDir = new HashMap<String, String>();
			for (String key : cache.getGeneralTypes().keySet()) {
				idToDir.put(key, sPath);
			}
			for (String key : cache.getMethods().keySet()) {
				idToDir.put(key, sPath);
			}
			for (String key : cache.getTypes().keySet()) {
				idToDir.put(key, sPath);
			}
			// addResults is called on this local cache after its keys have been collected into the
			// local map.
			cache.addResults();

			_modelIdToRepoDir.putAll(idToDir);
			addAllToCache(cfgs);

			Collection<ICfgIdentifier> ids = new ArrayList<>();
			for (ICompactCfg cfg : cfgs) {
				ICfgIdentifier identifier = DefaultCfgIdentifierFactory.INSTANCE.create(cfg.getMethodIdentifier(), cfg.getVersion(), cfg.getNoOfElements());
				// Maps each graph to this directory so retrieveCfg in JSON mode reads its
				// graphs.json from here; the compact graph is cached only when its key is new.
				_cfgIdsToDir.put(identifier, dir);
				if (_compactCfgRepository.retrieve(identifier.toString()) == null) {
					_compactCfgRepository.store(identifier.toString(), cfg);
				}
				ids.add(identifier);
			}
			// The session repository receives every identifier read from this directory, cached or
			// not.
			sessionCfgRepo.setIdentifiers(input, ids.toArray(new ICfgIdentifier[ids.size()]));
		} finally {
			_PREPARE_COMPACT_DATA_JOB_METER.stop();
		}
	}

	/**
	 * According to primarily found IDs this function returning found ICompactCfg objects from repository.
	 * @param cfgIds
	 * @return array of {@link ICompactCfg} objects
	 */
	ICompactCfg[] getCompactCfgArray(String[] cfgIds) {
		// Keeps the order of the given ids and skips any not in the repository, so the result can
		// be shorter than the input.
		List<ICompactCfg> icompactCfgs = new ArrayList<ICompactCfg>();
		for (int i = 0; i < cfgIds.length; i++) {
			ICompactCfg resultCompactCfg = (ICompactCfg)_compactCfgRepository.retrieve(cfgIds[i].toString());
			if (resultCompactCfg != null) {
				icompactCfgs.add(resultCompactCfg);
			}
		}
		return icompactCfgs.toArray(new ICompactCfg[icompactCfgs.size()]);
	}

	/**
	 * Add {@link ILanguageElementProcessor} with the current thread ID to threads to ElementsProcessors map.
	 * @param langElementProcessor
	 */
	public static void addILanguageElementProcessor(ILanguageElementProcessor langElementProcessor) {
		// Registers for the calling thread, replacing its earlier entry; the graph policy uses it
		// when it converts a graph to JSON on that thread.
		_threadsToElementProcessor.put(Thread.currentThread().getId(), langElementProcessor);
	}

	/**
	 * Non-static so execute can call the enclosing repository's readCompactData; it writes a
	 * loading message to the console first.
	 */
	private class PrepareCompactDataJob implements IJob {

		private final File _dir;
		private final File _sourceFile;
		private final ISessionCfgRepository _sessionCfgRepo;
		private final IConsole _console;

		PrepareCompactDataJob(File dir, File sourceFile, ISessionCfgRepository sessionCfgRepo, IConsole console) {
			_dir = dir;
			_sourceFile = sourceFile;
			_sessionCfgRepo = sessionCfgRepo;
			_console = console;
		}

		@Override
		public void execute() {
			try {
				_console.writeln(UFormat.format(
						com.ellelia.flowanalysis.common.cfg.messages.Messages.LOADING_ADDITIONAL_ANALYSIS_DATA, _sourceFile.getName()));
				// An IOException, such as a missing compact file, is logged and the job ends
				// without registering ids.
				readCompactData(null, _dir, _sessionCfgRepo);
			} catch (IOException e) {
				Logger.INSTANCE.error(e);
			}
		}

	}

	/**
	 * Turns graphs into JSON text with the current thread's language element processor and parses
	 * text back into graphs; other objects pass through unchanged.
	 */
	public static class CfgSerializationPolicy implements ISerializationPolicy {

		public Object replaceObject(Object obj) throws IOException {
			if (obj instanceof IMethodCfg) {
				try {
					JsonCfgWriter writer = new JsonCfgWriter(_threadsToElementProcessor.get(Thread.currentThread().getId()));
					StringWriter sw = new StringWriter();
					writer.writeCfg((IMethodCfg)obj, sw);
					return sw.toString();
				} catch (Exception e) {
					Logger.INSTANCE.error("Cannot write Cfg to JSON " + e);
					return obj;
				}
			}
			return obj;
		}

		public Object resolveObject(Object obj) throws IOException {
			if (obj instanceof String) {
				try {
					JsonCfgReadProcessor reader = new JsonCfgReadProcessor(obj.toString());
					return reader.readCfg();
				} catch (Exception e) {
					return obj;
				}
			}
			return obj;
		}

		public void close() {}

	}

	/**
	 * Same round trip as the graph policy for compact graphs, but needs no language element
	 * processor.
	 */
	public static class CompactCfgSerializationPolicy implements ISerializationPolicy {

		public Object replaceObject(Object obj) throws IOException {
			if (obj instanceof ICompactCfg) {
				try {
					ICompactCfg compCfg = (ICompactCfg)obj;
					JsonCompactCfgWriter compactCfgWriter = new JsonCompactCfgWriter();
					StringWriter compactStringWriter = new StringWriter();
					compactCfgWriter.writeCfg(compCfg, compactStringWriter);
					return compactStringWriter.toString();
				} catch (Exception e) {
					Logger.INSTANCE.error("Cannot write Compact CFG to JSON " + e);
					return obj;
				}
			}
			return obj;
		}

		public Object resolveObject(Object obj) throws IOException {
			if (obj instanceof String) {
				try {
					JsonCompactCfgReader reader = new JsonCompactCfgReader(obj.toString());
					return reader.readCfg();
				} catch (Exception e) {
					return obj;
				}
			}
			return obj;
		}

		public void close() {}

	}

	/**
	 * Static profiler meters shared by every instance, named after the step each one times.
	 */
	private static final PerformanceMeter _STORE_METER = UProfiler.getMeter("CfgRepository.store()");
	private static final PerformanceMeter _STORE_JSONS = UProfiler.getMeter("CfgRepository.store() : jsons");
	private static final PerformanceMeter _STORE_COMPACT_JSONS = UProfiler.getMeter("CfgRepository.store() : compact jsons");
	private static final PerformanceMeter _STORE_COMPACT_JCS = UProfiler.getMeter("CfgRepository.store() : compact jcs");
	private static final PerformanceMeter _REFRESH_REV_FILE = UProfiler.getMeter("CfgRepository.refreshRevisionFile()");
	private static final PerformanceMeter _READ_METER = UProfiler.getMeter("CfgRepository.read()");
	private static final PerformanceMeter _CHECK_METER = UProfiler.getMeter("CfgRepository.isRevisionFileMatching()");
	private static final PerformanceMeter _PREPARE_COMPACT_DATA_JOB_METER = UProfiler.getMeter("PrepareCompactDataJob.execute()");
	private static final PerformanceMeter _STORAGE_COMPACTIZATION = UProfiler.getMeter("CfgRepository.startCompactization()");
}
