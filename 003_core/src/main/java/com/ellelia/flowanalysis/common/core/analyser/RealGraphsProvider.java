/*
 * Wraps another graphs provider and narrows its identifiers to graphs whose method passes a filter
 * and which are not yet in a shared set of iterated identifiers. Each identifier returned is added
 * to that set, so a later call, or another provider sharing the set, does not return it again.
 * Graphs whose lookup throws are logged and skipped.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.language.IMethodFilter;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Provides real graphs for analysis.
 */
public final class RealGraphsProvider implements IGraphsProvider {

  private final IGraphsProvider _graphsProvider; 
  
  /**
   * Shared and changed by getGraphIdentifiers; it records every identifier already returned.
   */
  private final Set<ICfgIdentifier> _iteratedGraphs;
  
  private final IMethodFilter _filter;
  
  /**
   * Constructor with default filter.
   */
  public RealGraphsProvider(IGraphsProvider provider, Set<ICfgIdentifier> iteratedGraphs) {
    // Uses the method filter supplied by the current language tools.
    this(provider, FAExtensions.getCfgLanguageTools().getMethodFilter(), iteratedGraphs);
  }

  public RealGraphsProvider(IGraphsProvider graphsProvider, IMethodFilter filter, Set<ICfgIdentifier> iteratedGraphs) {
    _graphsProvider = graphsProvider;
    _filter = filter;
    _iteratedGraphs = iteratedGraphs;
  }  
  
  //
  // IGraphsProvider
  //

  public ICfgIdentifier[] getGraphIdentifiers() {

    ICfgIdentifier [] graphIds = _graphsProvider.getGraphIdentifiers();
    int nEstimatedSize = graphIds.length;
    Collection<ICfgIdentifier> result = new ArrayList<ICfgIdentifier>(nEstimatedSize);
    for (ICfgIdentifier graphId : graphIds) {
      try {
        IMethodCfg graph = getGraph(graphId);
        if (graph != null) {
          IModelMethod method = graph.getMethod();
          // The filter runs first, so rejected identifiers are not added to the set; add returns
          // false for identifiers already iterated, which are then left out.
          if (accept(method) && _iteratedGraphs.add(graphId))
            result.add(graphId);
        }
      } catch (Exception e) { // suppress
        // A failing graph is logged as a warning with its identifier, the exception at debug
        // level, and the loop goes on to the next identifier.
        Logger.INSTANCE.warn("Cannot get CFG for id: " + graphId.toString()); //$NON-NLS-1$
        Logger.INSTANCE.debug(e);
      }
    }
    return result.toArray(new ICfgIdentifier[result.size()]);
  }

  
  public IMethodCfg getGraph(ICfgIdentifier identifier) {
    // Lookups go straight to the wrapped provider, without the filter or the iterated set.
    return _graphsProvider.getGraph(identifier);
  }

  
  //
  // Privates
  //
  
  private boolean accept(IModelMethod method) {
    
    // A null filter accepts every method.
    if (_filter == null) {
      return true;
    } else {
      return _filter.accept(method);
    }
  }
  
}
