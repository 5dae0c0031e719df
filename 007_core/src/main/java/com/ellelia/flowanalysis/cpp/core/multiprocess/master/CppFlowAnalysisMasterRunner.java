/*
 * Runs C++ flow analysis in a separate slave JVM process and turns the rule violations it reports
 * into results, in one of two modes. In the file mode, the inputs are written to a per-process
 * file. The slave is then launched with paths to the shared preference, config, scope, prescan and
 * rules files plus its own inputs and results files, and violations are read back from the results
 * file once the run call returns. In the socket mode, a local socket server is started first and
 * the slave is told its host and port. Files then go over the connection one at a time, and each
 * reply's violations are added to a shared list before the next file is sent. The data provider
 * supplies every file path and the command builder used by both modes.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.master;

import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.Messages;
import com.ellelia.flowanalysis.cpp.core.UFAViolation;
import com.ellelia.flowanalysis.cpp.core.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.flowanalysis.cpp.core.multiprocess.UCppFlowAnalysisScope;
import com.ellelia.flowanalysis.cpp.core.multiprocess.slave.CppFlowAnalysisSlaveMain;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.communicator.Message;
import com.ellelia.xtest.communicator.UCommunicator;
import com.ellelia.xtest.communicator.api.CommunicatorException;
import com.ellelia.xtest.communicator.api.IMessage;
import com.ellelia.xtest.communicator.api.IMessageHandler;
import com.ellelia.xtest.communicator.api.IRemoteConnection;
import com.ellelia.xtest.communicator.api.IServerListener;
import com.ellelia.xtest.communicator.api.ISocketConnectionFactory;
import com.ellelia.xtest.communicator.api.ISocketServer;
import com.ellelia.xtest.cpp.util.console.Console;
import com.ellelia.xtest.cpp.util.nls.NLS;
import com.ellelia.xtest.cpp.util.process.ProcessRunner;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Semaphore;

public class CppFlowAnalysisMasterRunner {

    /**
     * Supplies the shared input files, the per-process inputs and results files, and the builder
     * of the slave command line.
     */
    private final CppFlowAnalysisMasterDataProvider _dataProvider;
    /**
     * Passed along with each batch of violations as they are parsed from the results file or from
     * a socket reply.
     */
    private final Map<File, IFileTestableInput> _inputsMap;
    private final Properties _preferences;
    /**
     * Key given to the data provider to pick this runner's own inputs and results files.
     */
    private final String _sProcessId;

    public CppFlowAnalysisMasterRunner( CppFlowAnalysisMasterDataProvider dataProvider,
            Map<File, IFileTestableInput> inputsMap,
            Properties preferences,
            String sProcessId ) {
        _dataProvider = dataProvider;
        _inputsMap = inputsMap;
        _preferences = preferences;
        _sProcessId = sProcessId;
    }

    /**
     * Writes the inputs to the per-process file before building the command, because the slave
     * reads that file through its --inputs argument. A failure while building or running the
     * process is only logged, and the results file is read anyway, so the method still returns
     * whatever violations that file holds.
     */
    public List<IResult> performAnalysis( Collection<? extends IFileTestableInput> filesToTest ) {
        _dataProvider.storeInputsToTest( filesToTest, _sProcessId );

        CppFlowAnalysisSlaveProcessCommand command = new CppFlowAnalysisSlaveProcessCommand();
        command.setCommandLineArgument( "--prefs", _dataProvider.getPreferencesFile().getAbsolutePath() );
        command.setCommandLineArgument( "--config", _dataProvider.getTestConfigPropertiesFile().getAbsolutePath() );
        command.setCommandLineArgument( "--scope", _dataProvider.getScopeFile().getAbsolutePath() );
        command.setCommandLineArgument( "--prescan", _dataProvider.getGraphPrescanFile().getAbsolutePath() );
        command.setCommandLineArgument( "--rules", _dataProvider.getRulesFile().getAbsolutePath() );
        command.setCommandLineArgument( "--inputs", _dataProvider.getInputsToTestFile( _sProcessId ).getAbsolutePath() );
        command.setCommandLineArgument( "--results", _dataProvider.getResultsFile( _sProcessId ).getAbsolutePath() );
        // The console threshold goes to the slave as a word; see
        // getConsoleSeverityLevelThresholdParam.
        command.setCommandLineArgument( "--consolesevth", getConsoleSeverityLevelThresholdParam( Console.SEVERITY_LEVEL_THRESHOLD ) );
        try {
            List<String> commandLine;
            commandLine = _dataProvider.getCommandBuilder()
                    .buildSlaveProcessCommand( CppFlowAnalysisSlaveMain.class.getName(), command );
            Logger.INSTANCE.debug( "Cpp Flow Analysis Slave Process command: " + commandLine.toString() );
            ProcessRunner runner = new ProcessRunner( commandLine, null, null, _preferences );
            runner.setStdoutWriter( null, false, false );
            runner.setStderrWriter( null, false, false );
            runner.runProcess();
        } catch( Exception e ) {
            Logger.INSTANCE.error( e );
        }

        // Each violation is copied into a list typed as results, presized to the violation count.
        List<IRuleViolation> violations = UFAViolation.retrieveViolations( _dataProvider.getResultsFile( _sProcessId ), _inputsMap );
        List<IResult> result = new ArrayList<>( violations.size() );
        for( IRuleViolation violation : violations ) {
            result.add( violation );
        }
        return result;
    }
    /**
     * Returns null, without starting a server or a process, when the provider yields no first
     * file. Otherwise it returns the shared list, which stays empty if the server or the slave
     * failed. The first file is fetched here so that the empty case is settled before any socket
     * work.
     */
    public List<IResult> performAnalysisSocket( FilesToTestProvider filesToTest, final IConsole console ) {
        List<IResult> result = null;
        final IFileTestableInput firstInput = filesToTest.getNextFileToTest();
        if( firstInput == null ) {
            return result;
        }

        // The slave learns the port from the server itself after creation, not from the value
        // given to the factory.
        ISocketConnectionFactory factory = UCommunicator.createSocketFactory( 0 );
        ISocketServer server = null;
        try {
            server = factory.createServer();
            final int port = server.getPort();
            final CppFlowAnalysisSlaveProcessCommand command = new CppFlowAnalysisSlaveProcessCommand();
            command.setCommandLineArgument( "--prefs", _dataProvider.getPreferencesFile().getAbsolutePath() );
            command.setCommandLineArgument( "--config", _dataProvider.getTestConfigPropertiesFile().getAbsolutePath() );
            command.setCommandLineArgument( "--scope", _dataProvider.getScopeFile().getAbsolutePath() );
            command.setCommandLineArgument( "--prescan", _dataProvider.getGraphPrescanFile().getAbsolutePath() );
            command.setCommandLineArgument( "--rules", _dataProvider.getRulesFile().getAbsolutePath() );
            command.setCommandLineArgument( "--consolesevth", getConsoleSeverityLevelThresholdParam( Console.SEVERITY_LEVEL_THRESHOLD ) );
            // Unlike the file mode, no --inputs or --results arguments are passed, since inputs
            // and results travel over the socket.
            command.setCommandLineArgument( "--channel", "socket" );
            command.setCommandLineArgument( "--socketport", String.valueOf( port ) );
            command.setCommandLineArgument( "--sockethost", SystemInfoUtil.getHostName() );
            // The server is started before the slave is launched below, so it is listening by the
            // time the slave connects.
            server.startServer();
            final List<IResult> theResults = Collections.synchronizedList( new ArrayList<IResult>() );
            result = theResults;
            server.addServerListener( new IServerListener() {

                // Runs the whole exchange for one connected slave. Each file is announced on the
                // console, sent, and waited on before the next file is fetched from the provider,
                // so at most one file is outstanding at a time. Once the provider is empty, the
                // #END# marker tells the slave that no more files follow.
                public void newClientConnected( final IRemoteConnection remoteConnection ) {
                    // Each reply releases one permit, as does a file that could not be sent, so the
                    // loop waits for the reply to every file sent.
                    final Semaphore waiter = new Semaphore( 0 );
                    remoteConnection.addMessageHandler( new IMessageHandler() {

                        public void messageReceived( IMessage message ) {
                            // The permit is released only after the violations are parsed and
                            // added to the results.
                            List<IRuleViolation> violations = UFAViolation.retrieveViolations( message.getInputStream(), _inputsMap );
                            for( IRuleViolation violation : violations ) {
                                // The results list is a synchronized list filled from the message
                                // handler's thread, while the method's caller reads it after the
                                // process ends.
                                theResults.add( violation );
                            }
                            waiter.release();
                        }
                    } );
                    IFileTestableInput input = firstInput;
                    while( input != null ) {
                        console.writeln( NLS.bind( Messages.CppFlowAnalyzer_CHECKING, ScopeUtil.getSourceFileDisplayName( input ) ) );
                        if( !sendMessage( remoteConnection, UCppFlowAnalysisScope.writeTestableInput( input ) ) ) {
                            // No reply comes for a file that was not sent, so it counts as answered.
                            waiter.release();
                        }
                        // An interrupt is only logged, and the loop moves on to the next file
                        // without a reply for this one.
                        try {
                            waiter.acquire();
                        } catch( InterruptedException e ) {
                            Logger.INSTANCE.warn( e );
                        }
                        input = filesToTest.getNextFileToTest();
                    }
                    sendMessage( remoteConnection, "#END#" );
                }

                private boolean sendMessage( IRemoteConnection remoteConnection, String sMessage ) {
                    // A null message is silently skipped, and a send failure is only logged, so
                    // the loop keeps going through the remaining files; both return false.
                    if( sMessage != null ) {
                        try {
                            Logger.INSTANCE.debug( "[MASTER->SLAVE] (" + port + ") " + sMessage );
                            remoteConnection.sendMessage( new Message( sMessage.getBytes( EncodingUtil.getNativeEncoding() ) ) );
                            return true;
                        } catch( CommunicatorException e ) {
                            Logger.INSTANCE.error( e );
                        }
                    }
                    return false;
                }
            } );

            // The slave is launched inside the try block that owns the server, so the finally
            // below closes the server after the run call returns or fails.
            try {
                List<String> commandLine = _dataProvider.getCommandBuilder()
                        .buildSlaveProcessCommand( CppFlowAnalysisSlaveMain.class.getName(), command );
                Logger.INSTANCE.debug( "Cpp Flow Analysis Slave Process command: " + commandLine.toString() );
                ProcessRunner runner = new ProcessRunner( commandLine, null, null, _preferences );
                runner.setStdoutWriter( null, false, false );
                runner.setStderrWriter( null, false, false );
                runner.runProcess();
            } catch( Exception e ) {
                Logger.INSTANCE.error( e );
            }
        } catch( CommunicatorException e ) {
            Logger.INSTANCE.error( e );
        } finally {
            // The server is null here only when createServer threw.
            if( server != null ) {
                server.close();
            }
        }
        return result;
    }
    /**
     * Maps the severity to the word the slave expects for --consolesevth: HIGH to high, NORMAL to
     * normal, LOW to low. Any other value keeps the starting default, normal.
     */
    private static String getConsoleSeverityLevelThresholdParam(MessageSeverity severityThreshold) {
        String sConsoleSeverityLevelThreshold = "normal";
        if (severityThreshold.equals(MessageSeverity.HIGH)) {
            sConsoleSeverityLevelThreshold = "high";
        } else if (severityThreshold.equals(MessageSeverity.NORMAL)) {
            sConsoleSeverityLevelThreshold = "normal";
        } else if (severityThreshold.equals(MessageSeverity.LOW)) {
            sConsoleSeverityLevelThreshold = "low";
        }
        return sConsoleSeverityLevelThreshold;
    }
}
