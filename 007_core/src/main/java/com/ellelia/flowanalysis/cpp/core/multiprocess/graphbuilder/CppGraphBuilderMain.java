/*
 * Runs as a separate process that builds the control-flow graphs for one C/C++ source file and
 * writes them to a results file. It reads its parameters from the command line. It then registers
 * two language model providers and the type-info and identifier factories in global settings, and
 * builds the testable-input maps from the scope. Next it asks LocalCppGraphFactory to create the
 * graphs from the IL data and macros files. The outcome is serialized with CppGraphsSerializer and
 * written to the results file, so the reader gets one object whether creation worked or failed.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.graphbuilder;

import com.ellelia.flowanalysis.common.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.utils.UConfiguration;
import com.ellelia.flowanalysis.common.language.models.ILanguageModelProvider;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.UCppFlowAnalysis;
import com.ellelia.flowanalysis.cpp.core.analysis.CppTypeInfoProvider;
import com.ellelia.flowanalysis.cpp.core.analysis.LocalCppGraphFactory;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFileFactory;
import com.ellelia.flowanalysis.cpp.core.language.models.CppLanguageModelProvider;
import com.ellelia.flowanalysis.cpp.core.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.flowanalysis.cpp.core.parser.ILDataReader;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CppGraphBuilderMain
{
  public static void main(String[] args)
  {
    CppFlowAnalysisSlaveProcessCommand command = new CppFlowAnalysisSlaveProcessCommand(args);
    CppGraphBuilderParameters params = CppGraphBuilderParameters.fromCommand(command);
    // fromCommand returns null when the --source argument does not read back as an
    // ISourceFileScope; the process then ends without writing any results file.
    if (params == null)
      return;

    Collection<ILanguageModelProvider> models = new ArrayList<ILanguageModelProvider>();
    models.add(new CppLanguageModelProvider());
    models.add(new com.ellelia.flowanalysis.cpp.core.analysis.CppLanguageModelProvider());
    for (ILanguageModelProvider model : models)
      UModels.registerModelProvider(model);

    // These global settings are set before the graph factory is created or used.
    UConfiguration.setTypeInfoProvider(CppTypeInfoProvider.INSTANCE);
    UCfgIdentifier.setCfgIdentifierFactory(DefaultCfgIdentifierFactory.INSTANCE);

    Map<File, IFileTestableInput> inputsMap = UCppFlowAnalysis.prepareTestablesMap(params.getScope());
    Map<String, IFileTestableInput> idsToTestablesMap = UCppFlowAnalysis.prepareIdsToTestablesMap(params.getScope());

    // FileMemento in LanguageSerializationPolicy restores files by looking up their identifier
    // through this factory.
    CppModelFileFactory.initialize(idsToTestablesMap);

    LocalCppGraphFactory graphFactory = new LocalCppGraphFactory(inputsMap);

    Serializable result;
    try
    {
      result = graphFactory.create(params.getSourceFile(), params.getIlDataFile(), params.getMacrosDataFile());
    }
    catch (FatalGraphCreationException e)
    {
      Logger.INSTANCE.error(e);
      // The exception itself becomes the result, so it is serialized and written exactly like a
      // successful graph.
      result = e;
    }

    // Runs after graph creation and before serialization, whether creation succeeded or threw.
    ILDataReader.STRING_POOL.enforceClean();

    CppGraphsSerializer serializer = new CppGraphsSerializer();
    try
    {
      byte[] bytes = serializer.serialize(result);
      IOUtils.writeFile(params.getResultsFile(), bytes);
    }
    catch (IOException e)
    {
      // A serialization or write failure is only logged; the process still returns normally.
      Logger.INSTANCE.error(e);
    }
  }
}
