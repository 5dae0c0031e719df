/*
 * Keeps the slave process's command-line options as a map from option name to value, filled from
 * alternating name/value arguments or one option at a time, and turns it back into a flat argument
 * list. A repeated option keeps its last value.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *         This class holds the command line arguments for the
 *         Flow Analysis slave process.
 */
public class CppFlowAnalysisSlaveProcessCommand{

    private final Map<String,String> _commandLineArguments = new HashMap<>();

    public CppFlowAnalysisSlaveProcessCommand(String[] asArgs)
    {
        this();

        // Steps two at a time and stops before the last index, so an odd trailing argument is
        // dropped; for example {--scope, a, --rules} stores only --scope mapped to a.
        for (int i = 0; i < asArgs.length - 1; i += 2 )
        {
            _commandLineArguments.put( asArgs[i], asArgs[ i + 1]);
        }
    }

    public CppFlowAnalysisSlaveProcessCommand(){
        super();
    }

    public void setCommandLineArgument( String sArg, String sValue){
            _commandLineArguments.put(sArg, sValue);
    }

    public List<String> getCommandLine(){
        List<String> commandLine = new ArrayList<>();
        // Pairs come out in HashMap iteration order, not insertion order, but each key is always
        // directly followed by its value.
        for( Map.Entry<String,String> entry : _commandLineArguments.entrySet()){
            commandLine.add( entry.getKey());
            commandLine.add( entry.getValue());
        }

        return commandLine;
    }

    public String getCommandLineArgument( String sOption ){
        return _commandLineArguments.get( sOption );
    }

}
