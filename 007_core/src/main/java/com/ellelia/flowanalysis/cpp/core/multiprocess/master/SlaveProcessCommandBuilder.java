/*
 * Builds the command line that starts a slave JVM under the cpptestcc1 wrapper executable. On
 * first use, it reads the JVM settings file etc/cpptestcli.jvm under the install root, line by
 * line, into a JavaSettings processor, and builds the classpath from the session data directory.
 * Both are then cached for later calls. The command is the wrapper with coverage analysis turned
 * off, a -- separator, the java executable, -classpath and the classpath, the JVM arguments, the
 * main class name, and finally the slave's own arguments.
 */
package com.ellelia.flowanalysis.cpp.core.multiprocess.master;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.cpp.core.multiprocess.CppFlowAnalysisSlaveProcessCommand;
import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.IStaticAnalyzerConsts;
import com.ellelia.xtest.cpp.util.config.UCpptestProperties;
import com.ellelia.xtest.cpp.util.string.UString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class SlaveProcessCommandBuilder {

    private final File      _sessionDataDir;
    private JavaSettings    _javaSettings = null;
    private String          _sClassPath = null;

    public SlaveProcessCommandBuilder( File sessionDataDir ) {
        _sessionDataDir = sessionDataDir;
    }

    /**
     * Resulting order: [<exec dir>/cpptestcc1, coverage option set to false, --, java, -classpath,
     * <classpath>, <jvm args...>, <class name>, <slave args...>]. initialize must run first,
     * because the Java settings and classpath fields stay null until then.
     */
    public List<String> buildSlaveProcessCommand( String sClassName, CppFlowAnalysisSlaveProcessCommand command ) throws IOException {
        initialize();
        List<String> commandLine = new ArrayList<String>();
        commandLine.add( new File( CppTestEnvironmentUtil.getCppTestExecutablesDir(), "cpptestcc1" ).getPath() );
        commandLine.add( IStaticAnalyzerConsts.OPT_RUN_COVERAGE_ANALYSIS.getCommandLineFormat( "false" ) );
        commandLine.add( "--" );
        commandLine.add( _javaSettings.getJavaExecutable() );
        commandLine.add( _JAVA_CLASSPATH_FLAG );
        commandLine.add( _sClassPath );
        commandLine.addAll( _javaSettings.getJavaArgs() );
        commandLine.add( sClassName );
        commandLine.addAll( command.getCommandLine() );
        return commandLine;
    }

    /**
     * Synchronized so that concurrent first calls fill each cached field only once.
     */
    private synchronized void initialize() throws IOException {
        if( _javaSettings == null ) {
            _javaSettings = new JavaSettings();
            File rootLocation = new File(UCpptestProperties.getRootLocation());
            IOUtil.scanFile( new File( rootLocation, "etc/cpptestcli.jvm" ), null, _javaSettings, true );
        }
        if( _sClassPath == null ) {
            _sClassPath = new ClasspathProvider( _sessionDataDir ).buildClasspath();
        }
    }

    /**
     * Line processor that collects the java executable and the JVM arguments. Extra options from
     * the global multiprocess settings are added in the constructor, so they come before every
     * argument taken from the file.
     */
    private static class JavaSettings implements IOUtil.ILineProcessor {

        private final String _sRootLocation;///< path to installation directory
        /**
         * Names of the -D properties already added, so the final system-property sweep does not
         * add them a second time.
         */
        private final Set<String> _processedMacros = new HashSet<String>();

        // result of the file scanning
        private String _sJavaExecutable = _JAVA_EXEC_DEFAULT;
        private List<String> _asJavaArgs = new ArrayList<String>();

        public JavaSettings() {
            _sRootLocation = UCpptestProperties.getRootLocation();
            String[] asAdditionalOpts =  FAGlobalProperties.INSTANCE.getMultiprocessAdditionalJavaOpts();
            for( String sOpt : asAdditionalOpts ){
                _asJavaArgs.add( sOpt );
            }
        }

        /**
         * Always returns true, so scanning never stops early. The -D check must come before the
         * plain java.arg= check, because every macro line also starts with java.arg=. For a macro
         * line, only the name before the first '=' is used, and the value comes from this JVM's
         * system properties. For example, with java.arg=-Dfoo=bar and this JVM holding foo=baz,
         * the argument added is -Dfoo=baz; if foo is unset here, nothing is added.
         */
        public boolean processLine( String line ) {
            boolean hasMoreLines = true;

            // On a null line, each system property of this JVM whose key starts with com.ellelia.,
            // cpptest. or cpptestcli. and was not already added is passed on as -Dkey=value; keys
            // that are not strings are skipped.
            if( line == null ) {
                Properties systemProperties = System.getProperties();
                for( Object key : systemProperties.keySet() ) {
                    if( key instanceof String ) {
                        String sKey = (String) key;
                        if( ( sKey.startsWith( "com.ellelia." ) || sKey.startsWith( "cpptest." ) || sKey.startsWith( "cpptestcli." ) ) &&
                            !_processedMacros.contains( sKey ) ) {
                            addJavaMacro( sKey, systemProperties.getProperty( sKey ) );
                        }
                    }
                }
            } else if( line.startsWith( _JAVA_EXECUTABLE ) ) {
                _sJavaExecutable = substitute( line.substring( _JAVA_EXECUTABLE.length() ) );
            } else if( line.startsWith( _JAVA_MACRO ) ) {
                String sProperty = line.substring( _JAVA_MACRO.length() );
                String sPropertyName = sProperty.substring( 0, sProperty.indexOf( '=' ) );
                String sPropertyValue = System.getProperty( sPropertyName );
                if( sPropertyValue != null ) {
                    addJavaMacro( sPropertyName, sPropertyValue );
                }
            } else if( line.startsWith( _JAVA_ARG ) ) {
                _asJavaArgs.add( substitute( line.substring( _JAVA_ARG.length() ) ) );
            }

            return hasMoreLines;
        }

        private void addJavaMacro( String sKey, String sValue ) {
            StringBuilder sbArg = new StringBuilder();
            sbArg.append( _JAVA_MACRO_FLAG );
            sbArg.append( sKey );
            sbArg.append( '=' );
            sbArg.append( sValue );
            _asJavaArgs.add( sbArg.toString() );
            _processedMacros.add( sKey );
        }

        public String getJavaExecutable() {
            return _sJavaExecutable;
        }

        public List<String> getJavaArgs() {
            return _asJavaArgs;
        }

        /**
         * Replaces each occurrence of $INSTALL_DIR with the install root; for example,
         * $INSTALL_DIR/bin/java becomes <root>/bin/java.
         */
        private String substitute( String sStr ) {
            String sResult = sStr;
            sResult = UString.replaceAll( sResult, _INSTALL_DIR_VAR, _sRootLocation );
            return sResult;
        }

    }

    private static final String _JAVA_EXECUTABLE    = "java.executable=";
    /**
     * Used when the settings file has no java.executable= line.
     */
    private static final String _JAVA_EXEC_DEFAULT  = "java";
    private static final String _JAVA_ARG           = "java.arg=";
    private static final String _JAVA_MACRO_FLAG    = "-D";
    /**
     * The prefix java.arg=-D, which marks a line as a system-property macro.
     */
    private static final String _JAVA_MACRO         = _JAVA_ARG + _JAVA_MACRO_FLAG;
    private static final String _JAVA_CLASSPATH_FLAG= "-classpath";
    private static final String _INSTALL_DIR_VAR    = "$INSTALL_DIR";
}
