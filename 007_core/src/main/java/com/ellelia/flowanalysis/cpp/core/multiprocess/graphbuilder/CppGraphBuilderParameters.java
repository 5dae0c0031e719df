/*
 * Holds the inputs of one graph-building run and converts them to and from the command-line
 * arguments of a slave process command. toCommand writes five options: the source in its textual
 * form and four files as absolute paths. fromCommand reads the same five options back and rebuilds
 * the scope by reading the scope file. Both methods must use the same option names, so an option
 * added to one has to be added to the other.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.graphbuilder;

import com.ellelia.flowanalysis.cpp.core.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.flowanalysis.cpp.core.multiprocess.UCppFlowAnalysisScope;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CppGraphBuilderParameters
{
  private final ISourceFileScope                    _sourceFile;
  private final File                                _ilDataFile;
  private final File                                _macrosDataFile;
  private final Iterable<? extends IFileTestableInput> _scope;
  /**
   * Kept only so toCommand can pass its path on; the receiving process uses the scope already read
   * from this file.
   */
  private final File                                _scopeFile;
  private final File                                _resultsFile;

  private static final String _SOURCE_FILE    = "--source";
  private static final String _ILDATA_FILE    = "--ildata";
  private static final String _MACROSDATA_FILE = "--macros";

  public CppGraphBuilderParameters(ISourceFileScope sourceFile,
                                   File ilDataFile,
                                   File macrosDataFile,
                                   Iterable<? extends IFileTestableInput> scope,
                                   File scopeFile,
                                   File resultsFile)
  {
    _sourceFile = sourceFile;
    _ilDataFile = ilDataFile;
    _macrosDataFile = macrosDataFile;
    _scope = scope;
    _scopeFile = scopeFile;
    _resultsFile = resultsFile;
  }

  public ISourceFileScope getSourceFile()
  {
    return _sourceFile;
  }

  public File getIlDataFile()
  {
    return _ilDataFile;
  }

  public File getMacrosDataFile()
  {
    return _macrosDataFile;
  }

  public Iterable<? extends IFileTestableInput> getScope()
  {
    return _scope;
  }

  public File getResultsFile()
  {
    return _resultsFile;
  }

  public CppFlowAnalysisSlaveProcessCommand toCommand()
  {
    CppFlowAnalysisSlaveProcessCommand command = new CppFlowAnalysisSlaveProcessCommand();
    // The source scope travels as text through writeTestableInput; fromCommand turns it back with
    // readTestableInput.
    command.setCommandLineArgument(_SOURCE_FILE, UCppFlowAnalysisScope.writeTestableInput(_sourceFile));
    // Absolute paths do not depend on the child process's working directory; every file field must
    // be non-null here, or getAbsolutePath throws.
    command.setCommandLineArgument(_ILDATA_FILE, _ilDataFile.getAbsolutePath());
    command.setCommandLineArgument(_MACROSDATA_FILE, _macrosDataFile.getAbsolutePath());
    command.setCommandLineArgument("--scope", _scopeFile.getAbsolutePath());
    command.setCommandLineArgument("--results", _resultsFile.getAbsolutePath());

    return command;
  }

  public static CppGraphBuilderParameters fromCommand(CppFlowAnalysisSlaveProcessCommand command)
  {
    IFileTestableInput inputFile = UCppFlowAnalysisScope.readTestableInput(command.getCommandLineArgument(_SOURCE_FILE));
    // Any other result, including null, makes the method return null, and main then exits.
    if (inputFile instanceof ISourceFileScope)
    {
      File ilDataFile = new File(command.getCommandLineArgument(_ILDATA_FILE));
      File macrosDataFile = new File(command.getCommandLineArgument(_MACROSDATA_FILE));
      File scopeFile = new File(command.getCommandLineArgument("--scope"));
      File resultsFile = new File(command.getCommandLineArgument("--results"));

      // A fresh map is handed to readScope and dropped afterwards; only the returned scope is
      // kept.
      Map<String, IFileTestableInput> testablesMap = new HashMap<String, IFileTestableInput>();
      Iterable<IFileTestableInput> scope = UCppFlowAnalysisScope.readScope(scopeFile, testablesMap);

      return new CppGraphBuilderParameters((ISourceFileScope)inputFile, ilDataFile, macrosDataFile, scope, scopeFile, resultsFile);
    }
    else
    {
      return null;
    }
  }
}
