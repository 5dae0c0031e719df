package com.ellelia.flowanalysis.common.configuration.preferences;

/**
 * Provides properties specific to the FlowAnalysis project.
 */
public interface IFAProperties extends IFAPreferences {

    /** Parasoft TEAMS. Storage enabled property. */
    public static final String FA_STORAGE_ENABLED = "flowanalysis.storage.enabled"; //$NON-NLS-1$

    /**
     * Full path to a file where information about found violations
     * should be stored. This information is deleted at the start of the analysis
     * and it is stored for all locations where the given violation is found.
     */
    public static final String FA_STORAGE_DETAILED_VIOL_INFO_FILE = "flowanalysis.detailed.violations.info.file"; //$NON-NLS-1$

    /** Default value of the {@code flowanalysis.storage.enabled} property. */
    public static final boolean       FA_STORAGE_ENABLED_DEFAULT = false;

    /** Property that defines additional locations for the FlowAnalysis local storages. */
    public static final String FA_STORAGE_ADDITIONAL_LOCATIONS = "flowanalysis.storage.additional.locations"; //$NON-NLS-1$

    /** Property that defines {@link IPath} of the custom base directory for the storages. */
    public static final String FA_STORAGE_CUSTOM_LOCATION = "flowanalysis.storage.custom.location"; //$NON-NLS-1$

    /**
     * Property that can be used to map repository paths to project's sources paths.
     * The property value should be a comma separated list of pares of path patterns.
     * The first path in such a pair should contain a path to the repository directory
     * and the second one contains a path to the project's directory.
     * Patterns containing ${ROOT-DIR} and ${PROJECT-NAME} may be used in the paths.
     * ${ROOT-DIR} is replaced with the project's rootDirectory path.
     * ${PROJECT-NAME} is replaced with a name of the corresponding project.
     *
     * <p>Example:</p>
     * ${ROOT-DIR}/lib/file.cfg, ./src/file.java,
     * ${PROJECT-NAME}/lib/file.cfg, ../../../${PROJECT-NAME}/src/file.java
     */
    public static final String FA_STORAGE_PATH_MAPPINGS = "flowanalysis.storage.path.mappings"; //$NON-NLS-1$

    /**
     * Property that defines if the FlowAnalysis analyzer should read results from storages and pass them
     * to the client application. If the property is not defined, FlowAnalysis uses it's default value
     * &quot;auto&quot;.
     * Available values are:
     *   true       -- use local storages; report violation target codes and additional violation information
     *                 from the client storage if available and present;
     *   false      -- don't use local storages for reporting;
     *   savedCases -- use local storage; don't report violation target but report additional violation
     *                 information from the client storage;
     *   auto       -- use &quot;true&quot; if &quot;flowanalysis.storage.enabled&quot;
     *                 is set to &quot;true&quot;; use &quot;false&quot; otherwise.
     */
    public static final String FA_STORAGE_READ_ADDITIONAL_DATA = "flowanalysis.storage.read.additional.data"; //$NON-NLS-1$

    /**
     * Property that defines a list of additional directories that can be analyzed by the FlowAnalysis wizard.
     * The property value should be a comma separated list of paths of the directories to analyze.
     * The property supports the same pattern paths as the path-mappings have.
     */
    public static final String FA_STORAGE_UPTODATE_CHECK_DIRS = "flowanalysis.storage.uptodate.check.dirs"; //$NON-NLS-1$

    /**
     * Default value of the {@code flowanalysis.storage.uptodate.check.dirs} property.
     *  This is an equivalent of @{testProj.rootDir} where &quot;testProj&quot; is
     * the current test project.
     */
    public static final String FA_STORAGE_UPTODATE_CHECK_DIRS_DEFAULT = "."; //$NON-NLS-1$

    /**
     * Property that defines if the FlowAnalysis wizard excludes files that doesn't exist in the input
     * file system at a moment of creation of the list of files to analyze.
     * Available values are:
     *   true  -- include nonexisting files to files to analyze;
     *   false -- skip nonexisting files.
     */
    public static final String FA_STORAGE_UPTODATE_CHECK_NONEXISTING_FILES =
            "flowanalysis.storage.uptodate.check.nonexisting.files"; //$NON-NLS-1$

    /**
     * Default value of the {@code flowanalysis.storage.uptodate.check.nonexisting.files} property.
     */
    public static final boolean       FA_STORAGE_UPTODATE_CHECK_NONEXISTING_FILES_DEFAULT = false;

    /**
     * Property that defines if prescanner should create not only basic control flow graphs but also
     * additional &quot;simplified&quot; control flow graphs.
     */
    public static final String FA_STORAGE_PRESCAN_ADDITIONAL_CFGS = "flowanalysis.storage.prescan.additional.cfgs"; //$NON-NLS-1$

    /** Property for defining a repository JCS repository location. */
    public static final String FA_STORAGE_JCS = "flowanalysis.storage.jcs"; //$NON-NLS-1$

    /**
     * Property that defines if FlowAnalysis should take solution from JcsStorage repository (if possible).
     * If flag is true then repository from last stored location will be removed after JCS exception occurs.
     * If flag is false, then in case of JCS exception, unavailable repository will be read again in next analysis.
     */
    public static final String FA_CLEAR_STORAGE_JCS_WHEN_JCSEXCEPTION_OCCURS =
            "flowanalysis.remove.jcs.repository.when.jcsexception.occurs"; //$NON-NLS-1$

    /** Property for defining if a repository should be created in ZIP files. */
    public static final String FA_STORAGE_USE_ZIP = "flowanalysis.storage.zip"; //$NON-NLS-1$

    /** Property that enables optimized processing of result XML file. */
    public static final String FA_COMPACT_DATA_PREANALYSIS = "flowanalysis.compact.data.preanalysis"; //$NON-NLS-1$

    /**
     * Property that disable performing preanalysis. If preanalysis is disabled and some data are missing
     * then analysis is switched to single process mode.
     */
    public static final String FA_PREANALYSIS_DISABLED = "flowanalysis.preanalysis.disabled"; //$NON-NLS-1$

    /** Property that removes version of xml_gen format stored in repository.xml. */
    public static final String FA_IGNORE_REPOSITORY_VERSION = "flowanalysis.ignore.repository.version"; //$NON-NLS-1$

    /**
     * Property that enables violation of &quot;parasoft.internal.timeouts.setup&quot; that is reported when an
     * analysis of a method takes too much time.
     */
    public static final String FA_TIMEOUTS_SETUP = "flowanalysis.report.timeouts.setup.problems"; //$NON-NLS-1$


    /**
     * Property that changes the way of reporting analysis status.
     * Available values are:
     *   true    -- report similar to how it is done in dotTEST;
     *   false   -- report similar to how it is done in jTEST;
     *   default -- report might be different for different components depending on their version.
     */
    public static final String FA_LEGACY_MESSAGES_FOR_PREFIX = "flowanalysis.legacy.messages.for."; //$NON-NLS-1$

    /**
     * Property that sort lists of files before they are processed by a content of
     * the InputData.createCFGsInCurrentReflectionCallMode and InputData.removeCFGsInCurrentReflectionCallMode
     * methods.
     */
    public static final String FA_SORT_INPUTS_BY_CFG_COUNT = "flowanalysis.sort.inputs.by.cfg.count"; //$NON-NLS-1$

    /**
     * Property that enables/disables performance info output at the end of the analysis.
     */
    public static final String FA_OUTPUT_PERFORMANCE_INFO = "flowanalysis.output.performance.info"; //$NON-NLS-1$

    /**
     * The property that defines a search limit for each CFG that has size larger than
     * the property {@link #FA_SUSPICIOUS_POINT_SEARCH_LIMIT_FILE}. The property values defines a maximal
     * number of internal state sets used during the search.
     */
    public static final String FA_SUSPICIOUS_POINT_SEARCH_LIMIT_FILE = "flowanalysis.sp.search.limit.file"; //$NON-NLS-1$

    /**
     * The property that defines a search limit for each method that has size larger than
     * the property {@link #FA_SUSPICIOUS_POINT_SEARCH_LIMIT_METHOD}. The property values defines a maximal
     * number of internal state sets used during the search.
     */
    public static final String FA_SUSPICIOUS_POINT_SEARCH_LIMIT_METHOD = "flowanalysis.sp.search.limit.method"; //$NON-NLS-1$

    /**
     * The property that defines a maximal length of violation logs. It can be set to 0 to disable any logging.
     */
    public static final String FA_LOG_VIOLATIONS_LENGTH = "flowanalysis.log.violations.length"; //$NON-NLS-1$

    /**
     * The property that defines a level of details of code graphs dumped by FA.
     * The property value can be: (A - all) (R - roots) (B - boundary) (S - structures).
     */
    public static final String FA_DUMP_GRAPHS_LEVEL = "flowanalysis.dump.graphs.level"; //$NON-NLS-1$

    /**
     * The property that defines a root location for dumping code graphs dumped while FA analysis.
     */
    public static final String FA_DUMP_GRAPHS_LOCATION = "flowanalysis.dump.graphs.location"; //$NON-NLS-1$  

    /**
     * The property that defines a level of details of path graphs dumped by FA.
     */
    public static final String FA_DUMP_PATH_GRAPHS_LEVEL = "flowanalysis.dump.path.graphs.level"; //$NON-NLS-1$

    /**
     * The property that defines an id of a searched path that triggers original FA behavior.
     */
    public static final String FA_SINGLE_PATH_IDS = "flowanalysis.single.path.ids"; //$NON-NLS-1$

    /**
     * The property that defines whether violation path elements should be dumped.
     */
    public static final String FA_DUMP_VIOLATION_PATHELEMENTS = "flowanalysis.dump.violation.location"; //$NON-NLS-1$

    /**
     * The property that defines for which files FA code graphs should be dumped.
     */
    public static final String FA_DUMP_GRAPHS_FILES = "flowanalysis.dump.graphs.files"; //$NON-NLS-1$

    /**
     * The property that defines for which methods FA code graphs should be dumped.
     */
    public static final String FA_DUMP_GRAPHS_METHODS = "flowanalysis.dump.graphs.methods"; //$NON-NLS-1$

    /**
     * The property that defines list of additional .NET assemblies for which rules are being preceded.
     */
    public static final String ADDITIONAL_ASSEMBLIES_DIRS = "dottest.reference.assemblies.dirs"; //$NON-NLS-1$

    /**
     * The property that defines additional Java options passed to the forked JVMs by the multicore mode.
     */
    public static final String FA_MULTIPROCESS_COMMAND_ADDITIONAL_JAVA_OPTS =
            "flowanalysis.mp.additional.java.opts"; //$NON-NLS-1$

    /**
     * The property that defines whether FA should process each project separately or analyze all projects in one analysis session.
     */
    public static final String FA_ANALYZE_PROJECT_BY_PROJECT = "flowanalysis.analyze.project.by.project"; //$NON-NLS-1$

    /**
     * The property defines if FA should parallelize analysis by graphs.
     */
    public static final String FA_PARALLELIZE_BY_GRAPHS = "flowanalysis.parallelize.by.graphs"; //$NON-NLS-1$

    
    /** 
     *  The value defines the size of page allocated by  ILDataOptimizedIndexedStorage reader
     */
     public static final String FA_IL_DATA_READER_PAGE_BIT_SIZE = "flowanalysis.ildata.reader.page.bit.size"; //$NON-NLS-1$

     /** 
      *  The value defines the maximum pages for reader with plenty size and also indicates if optimized or ordinal indexed storage reader should be used.
      */
     public static final String FA_IL_DATA_READER_MAX_PAGE_COUNT = "flowanalysis.ildata.reader.max.page.count"; //$NON-NLS-1$

     
     /**
      * The value defines whether violations related with generated code should be reported.
      */
     public static final String FA_REPORT_VIOLATIONS_FOR_GENERATED_CODE = "flowanalysis.report.violations.for.generated.code"; //$NON-NLS-1$
     
     /**
      * The value defines path building algorithm which will be used during analysis.
      */
     public static final String FA_PATH_BUILDING_ALGORITHM = "flowanalysis.path.building.algorithm"; //$NON-NLS-1$
 
     /**
      * The property that defines whether a loop in a CFG can be entered more than two times. This can produce more problems.
      */
     public static final String FA_ENTER_LOOPS_MORE_THAN_TWO_TIMES = "flowanalysis.enter.loops.more.than.two.times"; //$NON-NLS-1$

     /**
      * The property that defines list of paths to JAR, WAR, DLL, EAR files which will be analyzed together with files specified in analysis session.
      */
     public static final String FA_CFG_BIN_ADDITIONAL_INPUTS = "flowanalysis.cfg.bin.additional.inputs"; //$NON-NLS-1$
 
     /**
      * The property that defines list of packages which will be excluded from analysis.
      */
     public static final String FA_CFG_BIN_PACKAGES_TO_EXCLUDE = "flowanalysis.cfg.bin.packages.to.exclude"; //$NON-NLS-1$

     /**
      * The property that defines if CFGs should be created in FA automatically.
      */
     public static final String FA_CFG_BIN_AUTO_CREATION_ENABLED = "flowanalysis.cfg.bin.auto.creation.enabled"; //$NON-NLS-1$
  
     /**
      * The property that defines strategy of CFG creation if auto creation of CFGs is enabled.
      */
     public static final String FA_CFG_BIN_AUTO_CREATION_STRATEGY = "flowanalysis.cfg.bin.auto.creation.strategy"; //$NON-NLS-1$
  
     /**
      * The property that defines limit of paths during auto cfg creation.
      */
     public static final String FA_CFG_BIN_PATHS_LIMIT = "flowanalysis.cfg.bin.paths.limit"; //$NON-NLS-1$
 
     /**
      * The property defines called methods to save in CBACs.
      */
     public static final String FA_CBACS_CALLED_METHODS = "called_methods"; //$NON-NLS-1$
 
     /**
      * The property defines called method types to save in CBACs.
      */
     public static final String FA_CBACS_CALLED_METHOD_TYPES = "called_method_types"; //$NON-NLS-1$
 
     /**
      * The property defines called method types and supertypes to save in CBACs.
      */
     public static final String FA_CBACS_CALLED_METHOD_TYPES_AND_SUPERTYPES = "called_method_types_and_supertypes"; //$NON-NLS-1$

}
