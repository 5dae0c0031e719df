/*
 * Plugs C/C++ into the generic flow analyzer by handing out the providers it asks for: type info,
 * language model, element comparators, control flow graph construction, element descriptors and
 * CFG identifiers. The type info provider and the identifier factory are shared singletons. The
 * model provider, comparator provider, graph factory and descriptor builder are created anew on
 * each call. The only other state is the file-to-input map, which is handed to each new
 * ControlFlowGraphFactory.
 */
package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.flowanalysis.common.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.cfg.id.factory.ICfgIdentifierFactory;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.AbstractElementDescriptorsBuilder;
import com.ellelia.flowanalysis.common.core.checker.EntireLinesElementDescriptorsBuilder;
import com.ellelia.flowanalysis.common.core.checker.IDescriptorTypeChangeListener;
import com.ellelia.flowanalysis.common.core.checker.IFALanguageModelProvider;
import com.ellelia.flowanalysis.common.core.checker.IFlowAnalysisLanguageFactory;
import com.ellelia.flowanalysis.common.language.ITypeInfoProvider;
import com.ellelia.flowanalysis.common.language.comparator.ILanguageElementsComparatorProvider;
import com.ellelia.flowanalysis.cpp.core.analysis.ControlFlowGraphFactory;
import com.ellelia.flowanalysis.cpp.core.analysis.CppLanguageElementComparatorProvider;
import com.ellelia.flowanalysis.cpp.core.analysis.CppLanguageModelProvider;
import com.ellelia.flowanalysis.cpp.core.analysis.CppTypeInfoProvider;
import com.ellelia.xtest.common.api.IFileTestableInput;

import java.io.File;
import java.util.Map;

public class CppFlowAnalysisLanguageFactory implements IFlowAnalysisLanguageFactory {
  private final ICfgIdentifierFactory _factory;
  /**
   * The map is held by reference and not copied, so each graph factory created later sees the same
   * map, including any later changes to it.
   */
  private final Map<File, IFileTestableInput> _inputsMap;

  public CppFlowAnalysisLanguageFactory(final Map<File, IFileTestableInput> inputsMap) {
    _inputsMap = inputsMap;
    _factory = DefaultCfgIdentifierFactory.INSTANCE;
  }

  @Override
  public ITypeInfoProvider getTypeInfoProvider() {
    return CppTypeInfoProvider.INSTANCE;
  }

  @Override
  public IFALanguageModelProvider getModelProvider() {
    // Returns a new model provider on each call, so a caller that needs one shared instance must
    // keep it itself.
    return new CppLanguageModelProvider();
  }

  @Override
  public ILanguageElementsComparatorProvider getLanguageElementsComparatorProvider() {
    return new CppLanguageElementComparatorProvider();
  }

  @Override
  public IControlFlowGraphBundleFactory getGraphsBundleFactory() {
    // Each call builds a separate factory over the same inputs map.
    return new ControlFlowGraphFactory(_inputsMap);
  }

  @Override
  public AbstractElementDescriptorsBuilder getElementsDescriptorBuilder(final IPresentationProvider presentationProvider,
      final IDescriptorTypeChangeListener descriptorTypeChangeListener, final FlowPath flowPath) {
    // The three arguments are passed through unchanged, and a new builder is created per call.
    return new EntireLinesElementDescriptorsBuilder(presentationProvider, descriptorTypeChangeListener, flowPath);
  }

  @Override
  public boolean getCompleteOneElementPathViolationsOption() {
    // Always answers true for completing violations whose path has a single element.
    return true;
  }

  @Override
  public ICfgIdentifierFactory getCfgIdentifierFactory() {
    // Always the DefaultCfgIdentifierFactory singleton set in the constructor.
    return _factory;
  }

}
