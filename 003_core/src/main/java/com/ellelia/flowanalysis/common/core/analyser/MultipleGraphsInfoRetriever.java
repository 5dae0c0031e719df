package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.element.visitor.OneElementChecker;
import com.ellelia.flowanalysis.common.cfg.element.visitor.PathElementVisitorAdapter;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class contains the algorithm to be used when multiple graphs were found for one method.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class MultipleGraphsInfoRetriever {

  // Keyed by requested method; holds the identifiers of the compilation units of its competing
  // graphs. Null outside init()/finish(), so retrieveCfg must only run between them.
  private Map<IModelMethod, Set<String>>    _calledMultipleGraphMethods      = null;
  // Records each method whose graphs had no compilation unit, so its debug message is logged once
  // per init() cycle.
  private Set<IModelMethod>                 _calledMethodsWithoutCompilationUnit = null;

  // Picks a graph by unit match first, then by project match; throws when neither yields a single
  // choice.
  private IMethodCfg retrieveCfg( IModelMethod request, FlowPath flowPath, IMethodInfo returnedCfgs ) throws MultipleGraphsException {

    //Collect all compilation units from the path.
    UnitCollector collector = new UnitCollector();
    traverse( flowPath, collector );

    IMethodCfg[] cfgList = returnedCfgs.getCfgs();

    //Look for a CFG whose compilation unit is on the path
    for( IMethodCfg cfg : cfgList ) {
      if( accept( cfg, collector._pathUnits ) ) {
        return cfg;
      }
    } //end for all possible results

    // look for a CFG whose project is on the path
    Set<IModelProject> pathUnitsProjects = new HashSet<>();
    for (IModelUnit pathUnit : collector._pathUnits) {
      IModelProject project = pathUnit.getProject();
      if (project != null) {
          pathUnitsProjects.add(project);
      }
    }

    // Becomes true on the first project match and is reset by any later match, so it stays true
    // only when exactly one graph matched. For example, matches at cfgs 0 and 2 leave it false and
    // throw.
    boolean bOneProjectMatch = false;
    IMethodCfg returnCfg = null;
    for (IMethodCfg cfg : cfgList) {
      IModelMethod cfgMethod = cfg.getMethod();
      if (cfgMethod != null && pathUnitsProjects.contains(cfgMethod.getProject())) {
        if (bOneProjectMatch) {
          bOneProjectMatch = false;
        }
        if (returnCfg == null) {
          bOneProjectMatch = true;
          returnCfg = cfg;
        }
      }
    }
    if (bOneProjectMatch) {
      return returnCfg;
    } else {
      // Remembered before throwing so the warning for this method appears only once.
      rememberMultipleGraphs( returnedCfgs, request );
      throw new MultipleGraphsException( MESSAGE, request);
    }
  }

  // Concurrent collections because retrieve may be called from several threads sharing this
  // instance.
  public void init() {
    _calledMultipleGraphMethods = new ConcurrentHashMap<>();
    _calledMethodsWithoutCompilationUnit = Collections.synchronizedSet( new HashSet<IModelMethod>() );
  }

  public void finish() {
    _calledMultipleGraphMethods = null;
    _calledMethodsWithoutCompilationUnit = null;
  }

  /**
   * Tries to retrieve a single cfg for the given IModelMethod and Path.
   *
   * @param request The method whose cfg is requested.
   * @return The only cfg of the method, the first of the sorted cfgs for java paths,
   *         a cfg that matches a previous part of the FlowPath otherwise,
   *         <code>null</code> if no graph is found.
   * @throws MultipleGraphsException if many graphs are available and a single one
   *         cannot be chosen.
   */
  public static IMethodCfg retrieve( IModelMethod request,
                                     IMethodInfoProvider cfgProvider,
                                     FlowPath flowPath ) throws MultipleGraphsException {
    IMethodInfo returnedCfgs = cfgProvider.getMethodInfo( request );
    IMethodCfg[] cfgList = returnedCfgs.getCfgs();
    // Zero or one graph needs no choice; only two or more fall through.
    switch( cfgList.length ) {
      case 0:
        return null;
      case 1:
        return cfgList[0];
      default:
    }

    if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
      Logger.INSTANCE.debug(cfgList.length + " cfgs found for method " + request.getName());
    }

    // Java paths never throw here: the graph with the smallest file path, then lowest version,
    // wins.
    if( "java".equals(flowPath.getSimulationContext().getLanguageDialect().getId()) ) {
      // use the first cfg based on the paths order
      sortCfgs(cfgList);

      return cfgList[0];
    }

    // For dotnet requests several graphs are never resolved by path.
    if ("dotnet".equals(request.getLanguageDialect().getId())) {
      throw new MultipleGraphsException(MESSAGE, request);
    }

    MultipleGraphsInfoRetriever multiGraphInfoRetr = Configuration.getScopedMethodInfoProvider().getMultipleGraphsInfoRetriever();
    return multiGraphInfoRetr.retrieveCfg( request, flowPath, returnedCfgs );
  }

  // Sorts in place by absolute source file path, graphs without a location last; equal paths are
  // ordered by cfg version.
  public static void sortCfgs( IMethodCfg[] cfgList ) {
    Arrays.sort( cfgList, new Comparator<IMethodCfg>() {
      @Override
      public int compare( IMethodCfg cfg1, IMethodCfg cfg2 ) {
        SourceLocation cfgLoc1 = cfg1.getLeader().getSourceLocation();
        SourceLocation cfgLoc2 = cfg2.getLeader().getSourceLocation();

        String sPath1 = cfgLoc1 == null
                        ? null
                        : cfgLoc1.getFile().getAbsolutePath();
        String sPath2 = cfgLoc2 == null
                        ? null
                        : cfgLoc2.getFile().getAbsolutePath();
        if( sPath1 == null && sPath2 == null ) {
          return 0;
        }
        if( sPath2 == null ) {
          return -1;
        }
        if( sPath1 == null ) {
          return 1;
        }

        if( sPath1.equals( sPath2 ) ) {
          return cfg1.getCfgVersion().compareTo( cfg2.getCfgVersion() );
        }

        return sPath1.compareTo( sPath2 );
      }
    } );

    // log any potential issue that would cause problems in this situation
    for( int i = 0; i < cfgList.length - 1; i++ ) {
      IMethodCfg cfg1 = cfgList[i];
      IMethodCfg cfg2 = cfgList[i+1];
      SourceLocation cfgLoc1 = cfg1.getLeader().getSourceLocation();
      SourceLocation cfgLoc2 = cfg2.getLeader().getSourceLocation();

      String sPath1 = cfgLoc1 == null
                      ? null
                      : cfgLoc1.getFile().getAbsolutePath();
      String sPath2 = cfgLoc2 == null
                      ? null
                      : cfgLoc2.getFile().getAbsolutePath();
      if( sPath1 == null || sPath2 == null ) {
        continue;
      }

      if( sPath1.equals( sPath2 ) && cfgList[i].getCfgVersion().equals( cfgList[i+1].getCfgVersion() )  ) {
        // report the problem
        Logger.INSTANCE.error( "2 compared cfgs have the same filepath and cfg version, method: " + cfgList[i].getMethod().getName() + ", path: " + sPath1 );
      }
    }
  }

  // Stores the unit identifiers of all competing graphs; if none has a unit, the method is
  // remembered separately instead.
  private void rememberMultipleGraphs( IMethodInfo returnedCfgs, IModelMethod request ) {
    Set<String> result = Collections.<String>synchronizedSet( new HashSet<String>() );

    IMethodCfg[] resultArray = returnedCfgs.getCfgs();
    for( int i = 0, len = resultArray.length; i < len; ++i ) {
      IModelUnit compilationUnit = resultArray[i].getMethod().getParentUnit();
      if( compilationUnit != null ) {
        result.add( compilationUnit.getIdentifier() );
      }
    }
    if( !result.isEmpty() ) {
      // put returns null only the first time for a request, so the warning is logged once per
      // method.
      if( _calledMultipleGraphMethods.put( request, result ) == null ) {
        Logger.INSTANCE
            .warn( ( ) -> ( MESSAGE
                                         + IStringConstants.LINE_SEPARATOR
                                         + request.getName() ) );
      }
    } else if( _calledMethodsWithoutCompilationUnit.add( request ) ) {
      Logger.INSTANCE.debug( ( ) -> "Got method without compilation unit: " + request );
    }
  }

  /**
   * Determines whether or not a graph is adequate for a path.
   * <p>
   * A graph is accepted if it was built from a method in one of the compilation
   * units on the path.
   */
  private static boolean accept( IMethodCfg graph, Set<IModelUnit> pathUnits ) {
    IModelMethod graphMethod = graph.getMethod();
    if( graphMethod == null ) {
      return false;
    }
    IModelUnit unit = graphMethod.getParentUnit();
    return unit != null && pathUnits.contains( unit );
  }

  /**
   * Traverses a path informing all elements to a visitor.
   */
  private static void traverse( FlowPath path, IPathElementVisitor visitor ) {
    // Each element is handed to the visitor through a OneElementChecker.
    OneElementChecker checker = new OneElementChecker( visitor );
    Iterator iterator = path.iterator();
    while( iterator.hasNext() ) {
      IPathElement element = (IPathElement) iterator.next();
      checker.visit( element );
    }
  }


  /**
   * This is the collector of all the compilation units on the path.
   */
  private final static class UnitCollector extends PathElementVisitorAdapter {

    private final Set<IModelUnit> _pathUnits;
    private IModelMethod _previous = null;

    UnitCollector() {
      _pathUnits = new HashSet<>();
    }

    @Override
    public boolean preVisit( IPathElement element ) {
      // Consecutive elements from the same method are skipped by identity, so each method run adds
      // its unit once.
      IModelMethod method = element.getCfgElement().getCfg().getMethod();
      if( method == _previous ) {
        return false;
      }

      _previous = method;
      IModelUnit parent = method.getParentUnit();
      if( parent != null ) {
        _pathUnits.add( parent );
      }
      // Returns false in every case.
      return false;
    }

  }

  // Ends with a space because the method name or line separator is appended.
  private static final String MESSAGE = "Multiple graphs detected for method "; //$NON-NLS-1$
}
