/*
 * Builds control flow graphs for the C++ routines that the parser reports in one model unit and
 * stores the results in the shared repository under the unit's locator. The callbacks are expected
 * in this order: unit started creates the result list, scope started creates the file context, and
 * each method definition adds a result. Scope finished then adds the file scope initializer, a
 * synthetic invoker of main, the deferred results and the code-model graphs, and unit finished
 * publishes the list as an array. Routines declared in another file are shared between units
 * through the synchronized shared-methods map, so their graph is built once and reused.
 * FatalILDataException is always rethrown, while other failures are logged or turned into
 * exception results.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.codemodels.CodeModelCfgBuilderManager;
import com.ellelia.flowanalysis.common.cfg.building.codemodels.ICodeModelCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationProblemException;
import com.ellelia.flowanalysis.common.cfg.exceptions.LocalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.result.ExceptionGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.result.UGraphCreationResult;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.core.repository.IndexedGraphCreationResult;
import com.ellelia.flowanalysis.common.core.repository.UGraphCreationResultFactory;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelElement;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodRealDecorator;
import com.ellelia.flowanalysis.cpp.core.language.NamedCppMethod;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.flowanalysis.cpp.core.language.utils.CppSourceRangeFactory;
import com.ellelia.flowanalysis.cpp.core.parser.AbstractParserListener;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.flowanalysis.cpp.core.parser.FatalILDataException;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.repository.api.Locator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CfgBuildingParserListener extends AbstractParserListener {

   /**
    * Times each parseMethodDefinition call; it is started at entry and stopped in the finally
    * block, so early returns and failures are measured too.
    */
   private static final PerformanceMeter _PARSE_METHOD_DEFINITION_PM =
      UProfiler.getMeter( CfgBuildingParserListener.class.getSimpleName() + ".parseMethodDefinition" ); //$NON-NLS-1$


   public CfgBuildingParserListener( CppSourceRangeFactory sourceRangeFactory,
      Map<Locator, IGraphCreationResult[]> graphsRepository,
      Map<IModelMethod, IGraphCreationResult> sharedMethods,
      Map<File, IFileTestableInput> inputsMap ) {
      _sourceRangeFactory = sourceRangeFactory;
      _graphsRepository = graphsRepository;
      _sharedMethods = sharedMethods;
      _inputsMap = inputsMap;
   }

   private final CppSourceRangeFactory _sourceRangeFactory;
   private final Map<Locator, IGraphCreationResult[]> _graphsRepository;
   private final Map<IModelMethod, IGraphCreationResult> _sharedMethods;
   private final Map<File, IFileTestableInput> _inputsMap;
   /**
    * Results for the unit being parsed; it is created in parseModelUnitStarted, and every add in
    * the other callbacks relies on it being non-null by then.
    */
   private ArrayList<IGraphCreationResult> _graphCreationResults = null;
   /**
    * Context for the current primary scope, shared by every method context built in that scope and
    * reset to null when the scope finishes.
    */
   private FileCfgBuildingContext _fileContext = null;
   /**
    * Parse results whose method context uses wrappers; they are finalized only in
    * parseModelUnitScopeFinished, after all method definitions of the scope have been seen.
    */
   private final List<ParseResult> _deferredFinalizationList = new ArrayList<ParseResult>();

   // ----------------------------------------------------------------------------------------------------

   @Override
   public void parseModelUnitStarted( ParseContext context, EdgWrappers.IEdgIlHeader ilHeader ) {
      // A fresh list per unit keeps results from earlier units out of this unit's repository
      // entry.
      _graphCreationResults = new ArrayList<IGraphCreationResult>();
   }

   @Override
   public void parseModelUnitScopeStarted( ParseContext context, EdgWrappers.IEdgIlHeader ilHeader ) {
      // A FatalILDataException passes through unchanged, while any other failure goes to the
      // shared exception handler and leaves _fileContext as it was.
      try {
         _fileContext = new FileCfgBuildingContext( ilHeader.getPrimary_scope(), _sourceRangeFactory, context );
      }
      catch( FatalILDataException fide ) {
         throw fide;
      }
      catch( Throwable ex ) {
         ParasoftRuntimeException.handleException( Logger.INSTANCE, ex );
      }
   }

   /**
    * Skipped routines add nothing. A header routine already built by another unit reuses its
    * shared result, and any other routine is parsed into a CFG that is finalized now or deferred.
    */
   @Override
   public void parseMethodDefinition( ParseContext context, EdgWrappers.IEdgRoutine routine ) {
      _PARSE_METHOD_DEFINITION_PM.start();
      MethodCfgBuildingContext methodContext = null;
      boolean isIncludedMethod = false;
      try {
         EdgWrappers.IEdgScope scope = routine.getAssoc_scope();
         if( this.shouldBeSkipped( routine, scope ) ) {
            return;
         }
         ICppModelMethod method = CppMethodFactory.getMethod( routine, context );
         ICppModelMethod declaredMethod = CppMethodFactory.createDeclaredMethod( routine, method, context );

         isIncludedMethod = this.isIncludedMethod( routine );
         // The shared map is consulted only for routines declared in a different file; routines
         // local to this unit are always rebuilt.
         IGraphCreationResult sharedGraph = (isIncludedMethod) ? _sharedMethods.get( method ) : null;
         // The reused result is still appended to this unit's list, so every unit that includes
         // the header lists the graph.
         if( sharedGraph != null ) {
            _graphCreationResults.add( sharedGraph ); // A graph build based on an included header, defined in a different file. Reuse the result.
            return;
         }
         // A non-null value later becomes the key under which the finished result is registered in
         // the shared map; null keeps the result local to this unit.
         ICppModelMethod includedMethod = (isIncludedMethod) ? method : null;

         methodContext = new MethodCfgBuildingContext( _fileContext, scope, method, declaredMethod );
         IRWCfg cfg = GraphProducer.parseRoutine( methodContext, routine, context );
         addParseResult( context, includedMethod, methodContext, cfg );
      }
      catch( FatalILDataException fide ) {
         throw fide;
      }
      catch( Throwable ex ) {
         Logger.INSTANCE.warn( "Error creating graph for function: " + routine.getDisplayName(), ex ); //$NON-NLS-1$
         // A null context means the failure happened before graph building began, so no result is
         // recorded for that routine.
         if( methodContext != null ) {
            IModelMethod failedMethod = methodContext.getBuilder().getMethod();
            IGraphCreationResult exceptionGraphCreationResult =
               new ExceptionGraphCreationResult( new GraphCreationProblemException( failedMethod, ex ) );
            // For a shared routine, the failure is registered like a normal result, so other units
            // that include the header receive the same exception result unless another result was
            // registered first.
            this.addGraphCreationResult( exceptionGraphCreationResult, isIncludedMethod ? failedMethod : null );
         }
      }
      finally {
         _PARSE_METHOD_DEFINITION_PM.stop();
      }
   }

   @Override
   public void parseModelUnitFinished( ParseContext context, EdgWrappers.IEdgIlHeader ilHeader ) {
      // Without a locator, the results are neither stored nor cleared.
      Locator locator = (Locator)context.getProperty( "#LOCATOR" ); //$NON-NLS-1$
      if( locator != null ) {
         IGraphCreationResult[] results = UGraphCreationResult.toArray( _graphCreationResults );
         _graphsRepository.put( locator, results );
         _graphCreationResults = null;
      }
   }

   @Override
   public void parseModelUnitScopeFinished( ParseContext context, EdgWrappers.IEdgIlHeader ilHeader ) {
      try {
         // The file scope initializer goes first, then the main invoker, then the deferred
         // results, and finally the code-model graphs, which are built from everything collected
         // so far.
         IMethodCfg fileScopeInitializer = _fileContext.getFileScopeInitializer();
         if( fileScopeInitializer != null ) {
            _graphCreationResults.add( UGraphCreationResultFactory.create( fileScopeInitializer ) );
            this.addMainRoutineCall( ilHeader, fileScopeInitializer, context );
         }
      }
      catch( FatalILDataException fide ) {
         throw fide;
      }
      catch( Throwable ex ) {
         Logger.INSTANCE.warn( "Error creating graph for file scope initializer for", ex ); //$NON-NLS-1$
      }

      // Deferred results are finalized only now, once every method definition of the scope has
      // been parsed.
      for( ParseResult parseResult : _deferredFinalizationList ) {
         this.addGraphCreationResult( parseResult );
      }
      CodeModelCfgBuilderManager codeModelBuilder = this.createCodeModelCfgBuilderManager();
      // The code-model builders see the unit's complete result list, and whatever they produce is
      // appended to it.
      List<IGraphCreationResult> codeModelResults = codeModelBuilder.buildCodeModelCfg( _graphCreationResults );
      _graphCreationResults.addAll( codeModelResults );

      // Clearing the list stops the next scope from finalizing and adding these results a second
      // time.
      _deferredFinalizationList.clear();
      _fileContext = null;
   }

   // ----------------------------------------------------------------------------------------------------

   private CodeModelCfgBuilderManager createCodeModelCfgBuilderManager() {
      // The manager receives the builders in this order.
      List<ICodeModelCfgBuilder> builders = new ArrayList<ICodeModelCfgBuilder>();
      builders.add( new Cpp11ThreadsCodeModelCfgBuilder() );
      builders.add( new SmartPointerCodeModelCfgBuilder() );
      builders.add( new AbsCodeModelCfgBuilder() );
      builders.add( new IteratorCodeModelCfgBuilder() );
      return new CodeModelCfgBuilderManager( builders );
   }

   /**
    * Returns true when there is nothing to build. That covers routines with no scope or no body
    * block and prototype instantiations. It also covers compiler-generated routines whose
    * declaration position or file is missing, or whose file is not one of the analyzed inputs.
    */
   private boolean shouldBeSkipped( EdgWrappers.IEdgRoutine routine, EdgWrappers.IEdgScope scope ) {
      if( scope == null ) {
         return true; // declaration without implementation
      }
      if( routine.getIs_prototype_instantiation() ) {
         return true;
      }
      EdgWrappers.IEdgStatement assocBlock = scope.getAssoc_block();
      if( assocBlock == null ) {
         return true;
      }
      if( routine.getCompiler_generated() ) {
         // Compiler generated methods are analyzed only when declared in one of the analyzed files.
         EdgWrappers.IEdgSourcePosition declPosition = routine.getDecl_position();
         if( declPosition == null ) {
            return true;
         }
         File file = declPosition.getPosition().file;
         if( file == null ) {
            return true;
         }
         if( !_inputsMap.containsKey( file ) ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds a synthetic void method that calls the file scope initializer and then main, which gives
    * analysis an entry point where file-scope state is set up before main runs. If the unit has no
    * main routine, nothing is added.
    */
   private void addMainRoutineCall( EdgWrappers.IEdgIlHeader ilHeader, IMethodCfg fileScopeInitializer, ParseContext parseContext ) {
      EdgWrappers.IEdgRoutine mainRoutine = ilHeader.getMain_routine();
      if( mainRoutine == null ) {
         return;
      }
      try {
         IModelMethod mainMethod = CppMethodFactory.getMethod( ilHeader.getMain_routine(), parseContext );
         IModelGeneralType[] parameterGeneralTypes = mainMethod.getParameterGeneralTypes();
         ISimpleExpression[] binaryParameters;
         // Each parameter of main receives an unknown value of its own type; for example, main(int
         // argc, char** argv) is called with two unknown values typed int and char**. A
         // parameterless main uses the shared empty array.
         if( parameterGeneralTypes.length > 0 ) {
            binaryParameters = new ISimpleExpression[parameterGeneralTypes.length];
            for( int i = 0; i < binaryParameters.length; i++ ) {
               binaryParameters[i] = UnknownValueProvider.getInstance().getValue( parameterGeneralTypes[i] );
            }
         }
         else {
            binaryParameters = USimpleExpression.EMPTY;
         }

         // The invoker has a void return type and no parameters, and its artificial name is
         // derived from main's name.
         ICppModelMethod mainRoutineInvoker = new CppMethodRealDecorator( //
            new NamedCppMethod( //
               parseContext.getParsedFile(), //
               CppLanguage.VOID_TYPE, //
               UModelElement.getArtificialEntityName( mainMethod.getName() ), //
               null, //
               IModelGeneralType.EMPTY, //
               UString.EMPTY, //
               8623489033L, //
               null, //
               null ) );
         CfgBuilder builder = CppCfgBuilderFactory.INSTANCE.create( //
            mainRoutineInvoker, //
            null, //
            null, //
            GraphProducer.createMethodParameterScope( mainRoutineInvoker, mainRoutineInvoker ) );
         IRWCfg subCfg = new RWCfg( builder );
         // The two calls sit inside one scope block, and the enter and leave calls must stay
         // paired.
         subCfg.enterScopeBlock( null );
         // The initializer call is appended before the main call, so file-scope variables are
         // initialized on every path into main.
         subCfg.append(
            builder.createMethodCall( null, new MethodCall.ComponentsBundle( fileScopeInitializer.getMethod(), null, USimpleExpression.EMPTY, null ), false, false ) );
         subCfg.append( builder.createMethodCall( null, new MethodCall.ComponentsBundle( mainMethod, null, binaryParameters, null ), false, false ) );
         subCfg.leaveScopeBlock();
         _graphCreationResults.add( UGraphCreationResultFactory.create( builder.getResult( parseContext.getLanguage(), parseContext.getLanguageVersion(), subCfg ) ) );
      }
      catch( FatalILDataException fide ) {
         throw fide;
      }
      catch( Throwable ex ) {
         ParasoftRuntimeException.handleException( Logger.INSTANCE, ex );
      }
   }

   /**
    * Contexts that use wrappers have their finalization postponed until the scope finishes; all
    * others are finalized and recorded immediately.
    */
   private void addParseResult( ParseContext parseContext, ICppModelMethod includedMethod, MethodCfgBuildingContext methodContext, IRWCfg cfg ) {
      ParseResult parseResult = new ParseResult( parseContext, includedMethod, methodContext.getBuilder(), cfg );
      if( methodContext.isUsingWrappers() ) {
         _deferredFinalizationList.add( parseResult );
      }
      else {
         this.addGraphCreationResult( parseResult );
      }
   }

   private void addGraphCreationResult( ParseResult parseResult ) {
      this.addGraphCreationResult( parseResult.getResult(), parseResult.getSharedMethod() );
   }

   /**
    * For a shared method, putIfAbsent under the map's lock makes the first registered result win.
    * When graph swapping is enabled, only a lightweight indexed result holding the method and
    * graph identifier is stored. The unit's list then receives whatever the map holds, which may
    * be another unit's result.
    */
   private void addGraphCreationResult( IGraphCreationResult graphCreationResult, IModelMethod sharedMethod ) {
      if( sharedMethod != null ) {
         synchronized( _sharedMethods ) {
            if( IncrementalAnalysisManager.getInstance().isGraphsSwappingEnabled() ) {
               _sharedMethods.putIfAbsent( sharedMethod,
                  new IndexedGraphCreationResult( graphCreationResult.getMethod(), graphCreationResult.getGraphIdentifier() ) );
            }
            else {
               _sharedMethods.putIfAbsent( sharedMethod, graphCreationResult );
            }
         }
         _graphCreationResults.add( _sharedMethods.get( sharedMethod ) );
      }
      else {
         _graphCreationResults.add( graphCreationResult );
      }
   }

   /**
    * A routine counts as included when it is not a static routine from a header and its
    * declaration position lies in a different file than the one being parsed.
    */
   private boolean isIncludedMethod( EdgWrappers.IEdgRoutine routine ) {
      return !CppMethodFactory.isStaticFromHeader( routine, _sourceRangeFactory )
         && _sourceRangeFactory.isPositionFromDifferentFile( routine.getDecl_position() );
   }

   /**
    * Holds everything needed to finalize a routine's CFG later: the parse context, the builder,
    * the sub-CFG and the optional sharing key.
    */
   private static class ParseResult {

      public ParseResult( ParseContext parseContext, ICppModelMethod sharedMethod, CfgBuilder builder, IRWCfg subCfg ) {
         _parseContext = parseContext;
         _sharedMethod = sharedMethod;
         _builder = builder;
         _subCfg = subCfg;
      }

      private final ParseContext _parseContext;
      private final ICppModelMethod _sharedMethod;
      private final CfgBuilder _builder;
      private final IRWCfg _subCfg;

      public ICppModelMethod getSharedMethod() {
         return _sharedMethod;
      }

      /**
       * Each call builds the method CFG from the builder and sub-CFG. A
       * LocalGraphCreationException is logged and becomes an exception result, while other
       * exceptions propagate to the caller.
       */
      public IGraphCreationResult getResult() {
         try {
            IMethodCfg cfg = _builder.getResult( _parseContext.getLanguage(), _parseContext.getLanguageVersion(), _subCfg );
            return UGraphCreationResultFactory.create( cfg );
         }
         catch( LocalGraphCreationException ex ) {
            IModelMethod failedMethod = _builder.getMethod();
            Logger.INSTANCE.warn( "Error finalizing graph for function: " + failedMethod.getName(), ex ); //$NON-NLS-1$
            return new ExceptionGraphCreationResult( new GraphCreationProblemException( failedMethod, ex ) );
         }
      }
   }
}
