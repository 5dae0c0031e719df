/*
 * Builds control-flow graphs for one C/C++ source file by parsing its EDG IL data file with a
 * chain of parser listeners. The CFG-building listener is given the shared graph repository and
 * shared-methods map. createGraphs puts an EMPTY placeholder under the file's locator, parses,
 * reads back whatever is stored there and then removes the entry. Member-pointer wrappers and
 * artificial methods, gathered in the same parse context, are appended after the parsed graphs. A
 * ParseException is turned into a FatalGraphCreationException.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.MacrosProcessor;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFileFactory;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackageFactory;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.ICppModelFile;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppSourceRangeFactory;
import com.ellelia.flowanalysis.cpp.core.language.utils.URepository;
import com.ellelia.flowanalysis.cpp.core.parser.CompositeParserListener;
import com.ellelia.flowanalysis.cpp.core.parser.EdgParser;
import com.ellelia.flowanalysis.cpp.core.parser.IParserListener;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.flowanalysis.cpp.core.parser.ParseException;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.repository.api.Locator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <code>LocalCppGraphFactory</code> is a factory for CFG.
 */
public class LocalCppGraphFactory extends CppGraphFactory{
	/**
	 * Passed to CfgBuildingParserListener and keyed by locator. The 1000 is only an initial
	 * capacity; entries for the parsed file are removed again in createGraphs.
	 */
	private final Map< Locator, IGraphCreationResult[]  > _graphsRepository =
								Collections.synchronizedMap( new LinkedHashMap< Locator, IGraphCreationResult[] >( 1000 ) );
	/**
	 * Also handed to the CFG-building listener. Unlike the graph repository, nothing here removes
	 * its entries between create calls; only clearCaches empties it.
	 */
	private final Map< IModelMethod, IGraphCreationResult > _sharedMethods =
								Collections.synchronizedMap( new HashMap< IModelMethod, IGraphCreationResult >() );
	private final Map< File, IFileTestableInput > _inputsMap;

	/**
	 * Creates a graph factory with a specified file inputs map to construct source file location.
	 * @param inputsMap file inputs map to construct source file location.
	 */
	public LocalCppGraphFactory( Map< File, IFileTestableInput > inputsMap ){
		// The map is stored as given and later shared with each range factory and CFG-building
		// listener.
		_inputsMap = inputsMap;
	}

	/**
	 * @param sourceFileScope  cannot be null!!!
	 * @param ilDataFile the IL Data file for subjected source file
	 * @param macrosDataFile the IL Data file with macros for subjected source file
	 */
	@Override
	public IGraphCreationResult[] create( ISourceFileScope sourceFileScope, File ilDataFile, File macrosDataFile )
		throws FatalGraphCreationException
	{
		try{
			ICppModelFile sourceFile = CppModelFileFactory.getFile( sourceFileScope );
    		ParseContext parseContext = new ParseContext( sourceFile );
    		// Macro data goes into the parse context before any listener or parser is built, so it
    		// is already present when parsing starts.
    		parseContext.setProperty( "MACROS_DATA", MacrosProcessor.getMacrosData( macrosDataFile ) );
			CppSourceRangeFactory rangeFactory = new CppSourceRangeFactory( sourceFileScope.getFileLocation(), _inputsMap, parseContext );

    		CompositeParserListener compositeListener = new CompositeParserListener();
    		// Listeners are added in this order: model-type, method and package factories first,
    		// then CFG building, statement parsing and member-pointer handling.
    		compositeListener.add( createParserListener( rangeFactory ) );
        	compositeListener.add( new CfgBuildingParserListener( rangeFactory, _graphsRepository, _sharedMethods, _inputsMap ) );
        	compositeListener.add( new StatementParser.ParserListener() );
        	compositeListener.add( new UMemberPointer.ParserListener() );
        	compositeListener.add( new CompositeParserListener() );

        	// The context is prepared before the parser is created;
        	// UArtificialMethodsFactory.create reads the same context after parsing.
        	UArtificialMethodsFactory.initializeParseContext( parseContext );

		    final EdgParser parser = new EdgParser( parseContext, compositeListener );

		    // The source file is initialized with the parser and IL file before createGraphs runs
		    // the parse.
		    sourceFile.initialize( parser, ilDataFile );

		    IGraphCreationResult[] graphs = createGraphs( parser, ilDataFile );

		    Logger.INSTANCE.info( UFormat.format( "Detected language: {0} ({1}) for {2}", //$NON-NLS-1$
											  new Object[] { parseContext.getLanguage(),
								   				 			 String.valueOf( parseContext.getLanguageVersion() ),
								   				 			 ScopeUtil.getSourceFileDisplayName( sourceFileScope ) } ) );
		    // Both arrays are derived from state collected during parsing, so they must be
		    // computed after createGraphs.
		    IGraphCreationResult[] memberPointerWrappers = UMemberPointer.create( sourceFile, parseContext );
		    IGraphCreationResult[] artificialMethods = UArtificialMethodsFactory.create( parseContext );
		    IGraphCreationResult[] alsoGraphs = UArrays.concatenate( memberPointerWrappers, artificialMethods );
			// The result is the parsed graphs first, then member-pointer wrappers, then artificial
			// methods.
			return UArrays.concatenate( graphs, alsoGraphs );
		}catch( ParseException e ){
			throw new FatalGraphCreationException( e.getMessage(), e );
		}
	}

	/**
	 * Only the method factory listener needs the range factory; the type and package listeners are
	 * created without arguments.
	 */
	public IParserListener createParserListener( CppSourceRangeFactory rangeFactory ){
    	CompositeParserListener compositeListener = new CompositeParserListener();
    	compositeListener.add( new CppGeneralTypeFactory.ParserListener() );
    	compositeListener.add( new CppMethodFactory.ParserListener( rangeFactory ) );
    	compositeListener.add( new CppModelPackageFactory.ParserListener() );
    	return compositeListener;
	}

	/**
	 * Returns <code>null</code> always
	 */
	@Override
	public IGraphCreationResult create( IModelMethod modelMethod ){
		// Graphs here are produced only per source file, so single-method requests yield null.
		return null;
	}

	@Override
	public void clearCaches( boolean includingLanguageCaches ){
		// Both local maps are emptied before the superclass clears its own caches; the flag only
		// matters to the superclass.
		_graphsRepository.clear();
		_sharedMethods.clear();
		super.clearCaches( includingLanguageCaches );
	}

	/**
	 * Creates graphs for provided input using specified {@link EdgParser}
	 * @param parser {@link EdgParser} used to create graphs
	 * @param ilDataFile the IL Data file to parse
	 * @return CFGs related to analyzed input as a result of current graph creation process
	 * @throws ParseException if parsing the IL Data file fails
	 */
	private IGraphCreationResult[] createGraphs( EdgParser parser, File ilDataFile )
		throws ParseException
	{
		ParseContext parseContext = parser.getParseContext();
		// The locator identifies this file's graphs in the repository. It is also stored as the
		// "#LOCATOR" property before parsing.
		Locator locator = URepository.getLocator( parseContext );

		// If an entry already exists for the locator, it is returned as is and the IL file is not
		// parsed.
		IGraphCreationResult[] graphs = _graphsRepository.get( locator );
		if( graphs == null ){
			parseContext.setProperty( "#LOCATOR", locator );
			// The EMPTY placeholder means the lookup after parsing returns at least EMPTY when the
			// listener stores nothing under this locator.
			_graphsRepository.put( locator, IGraphCreationResult.EMPTY );
			try{
				parser.parse( ilDataFile );
			}catch( ParseException e ){
				// On failure the placeholder is dropped, so the repository keeps no entry for a
				// file that could not be parsed.
				_graphsRepository.remove( locator );
				throw e;
			}
			graphs = _graphsRepository.get( locator );
		}

		// The entry is removed on both paths, so the repository never holds this file's graphs
		// after the call returns.
		_graphsRepository.remove( locator );
		return graphs;
	}
}
