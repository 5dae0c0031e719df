/*
 * Assembles the C++ incremental-analysis storage for one graphs directory and exposes its parts
 * through getters. The constructor builds them in a fixed order. It creates a repository group,
 * then a class serialization policy over that group, then a language cache in the same group.
 * Graph elements are serialized through a CFG policy that wraps the language cache's external
 * policy. They are read through a soft-reference wrapper. The tools factory receives that same
 * language cache, so the analysis tools and graph serialization share one language store.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.incremental;

import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisDataBundle;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.flowanalysis.common.core.incremental.JcsIncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.core.incremental.PersistentClassSerializationPolicy;
import com.ellelia.flowanalysis.common.core.repository.CfgSerializationPolicy;
import com.ellelia.flowanalysis.common.core.repository.GraphsRepository;
import com.ellelia.flowanalysis.cpp.core.analysis.CppIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.cpp.util.tool.ICppTestToolConstants;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.SoftReferenceRepository;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.IOException;

public class CppIncrementalAnalysisBundle implements IIncrementalAnalysisDataBundle {
  private final JcsRepositoryGroup _graphsRepositoryGroup;
  private final JcsRepositoryGroup _faRepositoryGroup;
  private final GraphsRepository _graphsRepository;
  private final IClassSerializationPolicy _classSerializationPolicy;
  private final IIncrementalAnalysisToolsFactory _incrementalAnalysisToolsFactory;

  /**
   * Throws IOException or ClassNotFoundException from the repository and policy setup below; if it
   * throws, no bundle exists.
   */
  public CppIncrementalAnalysisBundle(File graphsDir, String sSuffix, IAggregatedGraphsRepository aggregatedGraphsRepository) throws IOException, ClassNotFoundException {
    // With a suffix, a sibling directory is used: graphsDir "/x/graphs" and suffix "_a" give
    // "/x/graphs_a"; with null the directory is used unchanged.
    if (sSuffix != null) {
      graphsDir = new File(graphsDir.getParentFile(), graphsDir.getName() + sSuffix);
    }
    _graphsRepositoryGroup = new JcsRepositoryGroup("c++test", ICppTestToolConstants.CPPTEST_TOOL_VERSION, graphsDir);
    // The flow-analysis group comes from the manager and is keyed by the same suffix, not by the
    // graphs directory.
    _faRepositoryGroup = JcsIncrementalAnalysisManager.getIncrementalCacheGroup(sSuffix);
    // The same graphs group is passed for both group arguments of the class policy.
    _classSerializationPolicy = new PersistentClassSerializationPolicy(CppIncrementalAnalysisBundle.class.getClassLoader(), _graphsRepositoryGroup, _graphsRepositoryGroup);
    CppLanguagePersistentCache languageStorage = new CppLanguagePersistentCache(_graphsRepositoryGroup, _classSerializationPolicy);
    ISerializationPolicy languageSerializationPolicy = languageStorage.getSerializationPolicy();
    // Graph elements that reference language objects are written and read through the language
    // cache's policy, wrapped by the CFG policy.
    ElementSerializer elementSerializer = new ElementSerializer(new CfgSerializationPolicy(languageSerializationPolicy), _classSerializationPolicy);
    // Graphs live in a repository named "graphs" in the same group as the language repository.
    IRepository persistentRepository = _graphsRepositoryGroup.createRepository("graphs", 0, elementSerializer);
    IRepository readRepository = new SoftReferenceRepository(persistentRepository);
    _graphsRepository = new GraphsRepository(readRepository);
    // Shares languageStorage with the serializer above, so tools see the same language store.
    _incrementalAnalysisToolsFactory = new CppIncrementalAnalysisToolsFactory(aggregatedGraphsRepository, languageStorage);
  }

  public JcsRepositoryGroup getGraphsRepositoryGroup() {
    return _graphsRepositoryGroup;
  }

  public JcsRepositoryGroup getFARepositoryGroup() {
    return _faRepositoryGroup;
  }

  public GraphsRepository getGraphsRepository() {
    return _graphsRepository;
  }

  public IClassSerializationPolicy getClassSerializationPolicy() {
    return _classSerializationPolicy;
  }

  public IIncrementalAnalysisToolsFactory getIncrementalAnalysisToolsFactory() {
    return _incrementalAnalysisToolsFactory;
  }
}
