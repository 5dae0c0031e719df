/*
 * Groups what an incremental analysis needs: the graph and flow-analysis repository groups, the
 * graphs repository, the class serialization policy and the tools factory.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.repository.GraphsRepository;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

public interface IIncrementalAnalysisDataBundle {

  public JcsRepositoryGroup getGraphsRepositoryGroup();

  public JcsRepositoryGroup getFARepositoryGroup();

  public GraphsRepository getGraphsRepository();

  public IClassSerializationPolicy getClassSerializationPolicy();

  public IIncrementalAnalysisToolsFactory getIncrementalAnalysisToolsFactory();

}
