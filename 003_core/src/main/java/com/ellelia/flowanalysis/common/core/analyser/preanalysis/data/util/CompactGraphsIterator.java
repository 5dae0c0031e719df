/*
 * Sorts every graph identifier held by the repository into a fixed order, then hands each
 * retrieved compact graph to the preanalysis builder one at a time. The comparator retrieves
 * graphs from the same repository to break ties, so the sort itself also reads from the
 * repository. When a message template is given, progress is reported through the monitor in steps
 * of at least ten percent. A cancelled monitor stops the loop before the next graph is analysed.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.util;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.ICompactPreanalysisBuilder;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Class which updates CompactPreanalysisBuilder with all the methods CompactGraphs.
 */
public class CompactGraphsIterator
{

  private final IAggregatedGraphsRepository _graphsRepository;
  private final ICompactPreanalysisBuilder _builder;
  /**
   * Formatted with the percentage as its only argument; when null, no progress detail is reported
   * at all.
   */
  private final String _sProgressMessageTemplate;

  public CompactGraphsIterator(IAggregatedGraphsRepository graphsRepository, ICompactPreanalysisBuilder builder,
    String sProgressMessageTemplate)
  {
    _graphsRepository = graphsRepository;
    _builder = builder;
    _sProgressMessageTemplate = sProgressMessageTemplate;
  }

  // Orders identifiers by method identifier, then path, start line and method id
  static final class GraphIdentifierComparator
    implements Comparator<ICfgIdentifier>
  {

    private final IAggregatedGraphsRepository _graphsRepository;


    private GraphIdentifierComparator(IAggregatedGraphsRepository graphsRepository)
    {
      _graphsRepository = graphsRepository;
    }


    @Override
    public int compare(ICfgIdentifier cfg0, ICfgIdentifier cfg1)
    {
      // Method identifier comparison
      String sIdentifier0 = cfg0.getMethodIdentifier();
      String sIdentifier1 = cfg1.getMethodIdentifier();

      // Identifiers that differ here are ordered without retrieving any graph from the repository.
      int compIdentifiers = sIdentifier0.compareTo(sIdentifier1);
      if( compIdentifiers != 0 ){
        return compIdentifiers;
      }

      ICompactCfg methodCfg0 = _graphsRepository.retrieveCompactCfg(cfg0);
      ICompactCfg methodCfg1 = _graphsRepository.retrieveCompactCfg(cfg1);

      // Missing cfgs are ordered last
      if( methodCfg0 == null ){
        Logger.INSTANCE.debug("Retrieved compact cfg is null for CfgIdentifier " + cfg0);
        // Two missing graphs compare equal, so they keep their relative order under the stable
        // object sort.
        return methodCfg1 == null ? 0 : 1;
      }else if( methodCfg1 == null ){
        Logger.INSTANCE.debug("Retrieved compact cfg is null for CfgIdentifier " + cfg1);
        return -1;
      }

      // Path comparison
      if( methodCfg0.getAbsolutePath().compareTo(methodCfg1.getAbsolutePath()) != 0 ){
        return methodCfg0.getAbsolutePath().compareTo(methodCfg1.getAbsolutePath());
      }

      // Start line comparison
      int startLineCompare = 0;
      int sr0 = methodCfg0.getStartLine();
      int sr1 = methodCfg1.getStartLine();

      startLineCompare = (sr0 == sr1 ? 0 : (sr0 > sr1 ? 1 : -1));
      if( startLineCompare != 0 ){
        return startLineCompare;
      }

      // If everything else fails fallback to comparison by method id
      return methodCfg0.getMethodUniqueId().compareTo(methodCfg1.getMethodUniqueId());
    }

  }


  public void iterateGraphs(IProgressMonitor monitor)
  {
    ICfgIdentifier[] graphIdentifiers = _graphsRepository.retrieveAllIdentifiers();

    PerformanceMeter sortIdentifiersMeter = UProfiler.getMeter("Preanalysis cfg sort");
    sortIdentifiersMeter.start();
    Arrays.sort(graphIdentifiers, new GraphIdentifierComparator(_graphsRepository));
    sortIdentifiersMeter.stop();

    int totalGraphs = graphIdentifiers.length;
    // Starting at -10 makes the first checked index report 0 percent, because 0 >= -10 + 10.
    int prevPercent = -10;

    if( totalGraphs > 0 ){
      for( int i = 0 ; i < totalGraphs; i++ ){
        if( monitor.isCanceled() ){
          return;
        }
        if( _sProgressMessageTemplate != null ){
          // With 1000 graphs, index 100 gives 10 percent, which is reported and becomes
          // prevPercent. With 150 graphs, index 100 jumps straight to 66.
          if( i % 100 == 0 ){ // check every 100 iterations
            int percent = (i * 100) / totalGraphs;
            if( percent >= prevPercent + 10 ){
              updateProgress(percent, monitor);
              prevPercent = percent;
            }
          }

        }

        // Each graph is retrieved again here, in sorted order; identifiers whose graph was missing
        // during sorting come last.
        _builder.analyzeGraph(_graphsRepository.retrieveCompactCfg(graphIdentifiers[i]));
      }

      // Reached only when the loop was not cancelled, because cancellation returns early.
      if( _sProgressMessageTemplate != null ){
        updateProgress(100, monitor);
      }
    }
  }


  private void updateProgress(int percent, IProgressMonitor monitor)
  {
    monitor.currentDetail(UFormat.format(_sProgressMessageTemplate, new Object[] { Integer.toString(percent) }),
      MessageSeverity.NORMAL);
  }
}
