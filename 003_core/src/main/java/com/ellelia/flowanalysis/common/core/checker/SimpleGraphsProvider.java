package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.repository.ISessionCfgRepository;
import com.ellelia.flowanalysis.common.core.analyser.IGraphsProvider;
import com.ellelia.xtest.common.api.ITestableInput;

/**
 * Simple graphs provider which does not support incremental execution state.
 */
public class SimpleGraphsProvider implements IGraphsProvider {

  /** Associated session CFG repository. */
  private final ISessionCfgRepository _repository;

  /** Input whose identifiers are provided. */
  private final ITestableInput _input;

  /**
   * Creates graphs provider for specified repository and input.
   * @param repository session CFG repository to supply with code graphs and identifiers.
   * @param input for which identifiers are to be returned.
   */
  public SimpleGraphsProvider(ISessionCfgRepository repository, ITestableInput input) {
    _repository = repository;
    _input = input;
  }

  @Override
  public ICfgIdentifier[] getGraphIdentifiers() {
    // Graphs and identifiers are fetched from the repository on every call. Nothing is cached
    // here.
    return _repository.retrieveIdentifiers(_input);
  }

  @Override
  public IMethodCfg getGraph(ICfgIdentifier identifier) {
    return _repository.retrieve(identifier);
  }
}
