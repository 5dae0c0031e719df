package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.analyser.IGraphsProvider;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Iterates over control flow graphs and calls
 * {@link IGraphIterationListener#visitGraph(IMethodCfg, IProgressMonitor)} for each graph.
 * Optionally logs progress in percentage units.
 * 
 * Graphs are visited in a consistent order, but it does not have to
 * be the same as in {@link IGraphsProvider#getGraphIdentifiers()}.
 * 
 */
public class GraphsIterator {

  /**
   * Orders graph identifiers by method identifier, then by the source code locations (files, lines)
   * of their graphs, and finally by method's unique key.
   *
   */
  final static class GraphIdentifierComparator implements Comparator<ICfgIdentifier> {
    private IGraphsProvider _graphsProvider;

    private GraphIdentifierComparator (IGraphsProvider graphsProvider) {
      _graphsProvider = graphsProvider;
    }

    /**
     * The method identifier is compared first; graphs are loaded only when identifiers tie, which
     * keeps the sort cheaper.
     */
    public int compare (ICfgIdentifier cfg0, ICfgIdentifier cfg1) {
      String sIdentifier0 = cfg0.getMethodIdentifier();
      String sIdentifier1 = cfg1.getMethodIdentifier();

      int compIdentifiers = sIdentifier0.compareTo( sIdentifier1 );
      if (compIdentifiers != 0) {
        return compIdentifiers;
      }

      IMethodCfg methodCfg0 = _graphsProvider.getGraph( cfg0 );
      IMethodCfg methodCfg1 = _graphsProvider.getGraph( cfg1 );

      SourceLocation sourceLocationCfg0 = getSourceLocation( methodCfg0 );
      SourceLocation sourceLocationCfg1 = getSourceLocation( methodCfg1 );
      int compareSr = compareSourceLocations( sourceLocationCfg0, sourceLocationCfg1 );
      if (compareSr != 0) {
        return compareSr;
      }

      // Fallback for the case when source locations are identical
      return methodCfg0.getMethod().getUniqueKey().compareTo( methodCfg1.getMethod().getUniqueKey() );
    }

    private int compareSourceLocations (SourceLocation sr0, SourceLocation sr1) {
      if (sr0 == null && sr1 == null)
        return 0;
      // A graph without any source location sorts before graphs that have one.
      if (sr0 == null)
        return -1;
      if (sr1 == null)
        return 1;
      // Files that differ are ordered by absolute path; within one file, by start line.
      if (sr0.getFile().compareTo( sr1.getFile() ) != 0) {
        return sr0.getFile().getAbsolutePath().compareTo( sr1.getFile().getAbsolutePath() );
      } else {
        return sr0.getStartLine() == sr1.getStartLine() ? 0
            : ((sr0.getStartLine() > sr1.getStartLine()) ? 1 : -1);
      }
    }

    /**
     * Uses the first element that has a location as the graph's position.
     */
    private SourceLocation getSourceLocation (IMethodCfg methodCfg0) {
      for (IControlFlowElement cfe : methodCfg0) {
        if (cfe.getSourceLocation() != null)
          return cfe.getSourceLocation();
      }
      return null;
    }
  }

  private final IGraphsProvider           _graphsProvider;
  private final IGraphIterationListener   _iterationListener;
  private final String                    _sProgressMessageTemplate;

  /**
   * Constructor.
   * 
   * @param graphsProvider Graphs provider.
   * @param iterationListener Iteration listener.
   * @param sProgressMessageTemplate Progress message template in format understandable by
   *        {@link UFormat}. It takes one argument, the percentage. You can pass
   *        <code>null</code> to omit progress logging.
   */
  public GraphsIterator(IGraphsProvider graphsProvider, IGraphIterationListener iterationListener, String sProgressMessageTemplate)
  {
    _graphsProvider = graphsProvider;
    _iterationListener = iterationListener;
    _sProgressMessageTemplate = sProgressMessageTemplate;
  }

  /**
   * For each control flow graph returned by the graphs provider, calls
   * {@link IGraphIterationListener#visitGraph(IMethodCfg, IProgressMonitor)}.
   */
  public void iterateGraphs (IProgressMonitor monitor) {
    ICfgIdentifier[] graphIdentifiers = _graphsProvider.getGraphIdentifiers();

    PerformanceMeter sortIdentifiersMeter = UProfiler.getMeter( "Preanalysis cfg sort" ); //$NON-NLS-1$
    sortIdentifiersMeter.start();
    // Sorting gives a consistent visiting order across runs, whatever order the provider returns.
    Arrays.sort( graphIdentifiers, new GraphIdentifierComparator( _graphsProvider ) );
    sortIdentifiersMeter.stop();

    final int totalGraphs = graphIdentifiers.length;
    // Starts at -10 so that 0% is reported on the first graph.
    int prevPercent = -10;
    // visit graphs
    if (totalGraphs > 0) {
      for (int i = 0; i < totalGraphs; ++i) {
        // Cancellation is checked before each graph and returns without the final 100% report.
        if (monitor.isCanceled()) {
          return;
        }

        // notify user
        if (_sProgressMessageTemplate != null && i % 100 == 0) {
          // The multiplication comes before the division so integer division does not truncate the
          // ratio to zero.
          final int percent = 100 * i / totalGraphs;
          if (percent >= prevPercent + 10) {
            updateProgress(percent, monitor);
            prevPercent = percent;
          }
        }

        // visit the graph of the identifier
        ICfgIdentifier identifier = graphIdentifiers[i];
        IMethodCfg graph = _graphsProvider.getGraph(identifier);

        _iterationListener.visitGraph(graph, monitor);
      }
      // notify user
      if (_sProgressMessageTemplate != null) {
        updateProgress(100, monitor);
      }
    }
  }
  
  private void updateProgress (int percent, IProgressMonitor monitor) {
    monitor.currentDetail(UFormat.format( _sProgressMessageTemplate, 
        new Object[] { Integer.toString( percent ) } ), MessageSeverity.NORMAL);
  }

}
