/*
 * Plugs per-file incremental analysis into IncrementalAnalysisManager by building a
 * PerFileIncrementalAnalysisEnvironment, which keeps a separate cache for each analysed input.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;

public class PerFileIncrementalAnalysisManager extends IncrementalAnalysisManager{

  protected PerFileIncrementalAnalysisManager( final boolean graphsSwappingEnabled){
    super( graphsSwappingEnabled, false );
  }


  /**
   * Builds a new environment on every call. The tool id and version come from the global
   * properties and the tools factory from FAExtensions. The call graph, terminators map, handlers
   * map and exceptions finder are passed through unchanged; the environment builds its trackers
   * over them.
   */
  @Override
  protected IIncrementalAnalysisEnvironment createIncrementalAnalysisEnvironment( final IMethodCallGraph methodCallGraph, 
                                                                                  final ITerminatorsMap terminatorsMap, 
                                                                                  final IHandlersMap handlersMap,
                                                                                  final IExceptionsFinder exceptionsFinder ){
    String toolId = FAGlobalProperties.INSTANCE.getToolId();
    String toolVersion = FAGlobalProperties.INSTANCE.getToolVersion();
    IIncrementalAnalysisToolsFactory incrementalFactory = 
      FAExtensions.getIncrementalAnalysisToolsFactory();

    return new PerFileIncrementalAnalysisEnvironment( toolId, 
                                                      toolVersion,
                                                      incrementalFactory, 
                                                      methodCallGraph, 
                                                      terminatorsMap, 
                                                      handlersMap, 
                                                      exceptionsFinder );
  }

}
