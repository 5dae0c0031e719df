package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlockElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.core.analyser.ExceptionsFinder.ObjectTypeKey;
import com.ellelia.flowanalysis.common.core.util.ExceptionsUtil;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.ArrayMultiMap;
import com.ellelia.xtest.common.containers.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder of {@link InMemoryExceptionsFinder}. Particularly, for every exception block
 * (block that can throw exceptions) it collects exception types that are
 * thrown by this exception block, and statements can generate them. Also for every block and
 * possibly caught type we remember statements that can generate the type, but which do not
 * draw the handling of that type. There are remembered only such type and statement pairs for which
 * an exception is not guaranteed to be caught.
 */
public class InMemoryExceptionsFinderBuilder extends ExceptionsFinderBuilder {
   /**
    * A bimap from {@link IExceptionBlock} to a list of {@link IModelGeneralType} not caught by this
    * {@link IExceptionBlock}. For every <code>exceptionBlock eb</code> and every <code>IModelGeneralType tp</code>
    * pair `(eb, tp)` is in this bimap iff <code>eb</code> is a {@link IMethodBody} and <code>tp</code> is thrown
    * from <code>eb</code> or <code>eb</code> is a {@link IControlFlowBlock} and <code>tp</code> is thrown within
    * <code>eb</code> or its subblocks which is not caught by any subblock boundary during the path from the throw out of
    * this block to the throw statement.
    */
   private final ArrayMultiMap<IExceptionBlock, IModelGeneralType> _block2thrownTypesMap = new ArrayMultiMap<>( IModelGeneralType.class );

   /**
    * A map that returns all {@link IControlFlowElement} elements that are responsible for throwing particular
    * {@link IModelGeneralType} from this {@link IExceptionBlock}. For initialization see
    * {@link #scanAndRemoveCaughtTypes(IExceptionBlockElement, IControlFlowElement, Collection)}.
    * Note that the {@link IControlFlowElement} generator of an exception may either be an {@link IThrowStatement}
    * or a {@link IMethodCall} with possible generation of the given exception type specified for it used in
    * interprocedural propagation mechanism.
    * This map is modified only by building method and then is used in read-only manner by rules of this
    * particular analyser.
    */
   private final ArrayMultiMap<ObjectTypeKey<IExceptionBlock>, IControlFlowElement> _hExceptionBlocksGeneratorsMap = new ArrayMultiMap<>( IControlFlowElement.class );

   /** Map from method call to types of exception which can be thrown from this method call*/
   private final ArrayMultiMap<IMethodCall, IModelGeneralType> _methodCall2PossibleThrownTypeMap = new ArrayMultiMap<>( IModelGeneralType.class );

   /** The method that generate exceptions from <code>IModelGeneralType</code> - {@link IStatement} item map */
   private final ArrayMultiMap<ObjectTypeKey<IModelMethod>, IControlFlowElement> _methodType2GeneratorsMap = new ArrayMultiMap<>( IControlFlowElement.class );


   /**
    * Crates new InMemoryExceptionsFinderBuilder.
    *
    * @param throwsProvider thrown types provider used in finding thrown types.
    */
   public InMemoryExceptionsFinderBuilder( IThrownTypesProvider throwsProvider ) {
      // Four multimaps are filled by the scanning callbacks and handed over as they are in
      // getResult.
      super( throwsProvider );
   }


   /**
    * The parameter is named caughtType, but it is stored as a type that this call may throw.
    */
   @Override
   protected void addPossibleThrownType( IMethodCall methodCall, IModelGeneralType caughtType ) {
      _methodCall2PossibleThrownTypeMap.add( methodCall, caughtType );
   }


   /**
    * The thrower is recorded under the pair (method, type). A method that throws the same type
    * from two places ends up with two generators for that key.
    */
   @Override
   protected void addThrower( IModelMethod method, IModelGeneralType thrownType, IControlFlowElement thrower ) {
      _methodType2GeneratorsMap.add( new ObjectTypeKey<IModelMethod>( method, thrownType ), thrower );
   }


   /**
    * The builder's live multimaps are passed in without a copy. Any call to the scan methods after
    * this point would change the finder that was already returned.
    */
   @Override
   public ExceptionsFinder getResult() {
      return new InMemoryExceptionsFinder( getThrownTypesProvider(),
                                           getMethod2thrownTypesMap(),
                                           _block2thrownTypesMap,
                                           _methodType2GeneratorsMap,
                                           _hExceptionBlocksGeneratorsMap,
                                           _methodCall2PossibleThrownTypeMap );
   }


   /**
    * Gives an empty read-only list when the block has no recorded types, so callers cannot add to
    * it.
    */
   @Override
   protected Collection<IModelGeneralType> getSetOfThrownTypes( IExceptionBlock block ) {
      IModelGeneralType[] thrownTypes = _block2thrownTypesMap.get( block );
      if( thrownTypes == null ) {
         return Collections.emptyList();
      }
      // The list is a fixed-size view over the stored array, so callers must not add or remove
      // items.
      return Arrays.asList( thrownTypes );
   }


   /**
    * Walks outward from the thrower's block. At each block it records the types that are still
    * uncaught, then removes the types that a try block handles and recurses into the enclosing
    * block. The recursion stops at the outermost block, whose container is null, or when no types
    * remain.
    */
   @Override
   protected void scanAndRemoveCaughtTypes( IExceptionBlockElement thrower,
                                            final IControlFlowElement originalThrower,
                                            Collection<IModelGeneralType> thrownTypes ) {
      final IExceptionBlock exceptionBlock = thrower.getContainingBlock();
      // An empty set means every type was caught further in, so the outer blocks have nothing left
      // to record.
      if( exceptionBlock == null || thrownTypes.size() == 0 ) {
         return;
      }
      // first add found and not yet caught thrown types to the exception block - mapping
      _block2thrownTypesMap.addAll( exceptionBlock, thrownTypes );
      // and remember also throw statement as exception generator
      for( IModelGeneralType type : thrownTypes ) {
         // The generator stored is always the original thrower, not the nested block, so every
         // level points back to the same throw or call element.
         _hExceptionBlocksGeneratorsMap.add( new ObjectTypeKey<IExceptionBlock>( exceptionBlock, type ), originalThrower );
      }

      // next descend the types set by deleting handled types
      if( exceptionBlock instanceof ITryBlock ) {
         ITryBlock tryBlock = (ITryBlock)exceptionBlock;
         // This changes thrownTypes in place. The recursive call below sees only the types that
         // are not handled, so the caller's collection ends up reduced as well.
         ExceptionsUtil.removeCaughtTypes( tryBlock, thrownTypes, ExceptionsUtil.DUMMY_CAUGHT_TYPE_LISTENER );
      }
      // The block itself becomes the thrower, and its getContainingBlock gives the next enclosing
      // level.
      scanAndRemoveCaughtTypes( exceptionBlock, originalThrower, thrownTypes );
   }


   /**
    * Dumps the preliminary analysis data
    * @param dumper
    */
   public void dumpPreanalysisData( PreanalysisDumper dumper ) {
      super.dumpPreanalysisData( dumper );
      dumper.sortAndDumpMap( _block2thrownTypesMap, "Block_to_thrown_types_map" );
      dumper.sortAndDumpMap( _methodCall2PossibleThrownTypeMap, "Method_call_to_possible_thrown_type_map" );
      
      // Each ObjectTypeKey is copied into a Pair so the dumper can sort and print the object and
      // the type as two separate parts.
      Map<Pair<IExceptionBlock, IModelGeneralType>, IControlFlowElement[]> exceptionBlocksGeneratorsMap = new HashMap<Pair<IExceptionBlock, IModelGeneralType>, IControlFlowElement[]>();
      for( Map.Entry<ObjectTypeKey<IExceptionBlock>, IControlFlowElement[]> entry : _hExceptionBlocksGeneratorsMap.entrySet() ) {
         exceptionBlocksGeneratorsMap.put( new Pair<IExceptionBlock, IModelGeneralType>( entry.getKey().getObject(), 
                                                                                         entry.getKey().getType() ),
                                           entry.getValue() );
      }
      dumper.sortAndDumpMap( exceptionBlocksGeneratorsMap, "Exception_blocks_generators_map" );
      
      Map<Pair<IModelMethod, IModelGeneralType>, IControlFlowElement[]> methodType2GeneratorsMap = new HashMap<Pair<IModelMethod, IModelGeneralType>, IControlFlowElement[]>();
      for( Map.Entry<ObjectTypeKey<IModelMethod>, IControlFlowElement[]> entry : _methodType2GeneratorsMap.entrySet() ) {
         methodType2GeneratorsMap.put( new Pair<IModelMethod, IModelGeneralType>( entry.getKey().getObject(), 
                                                                                         entry.getKey().getType() ),
                                           entry.getValue() );
      }
      dumper.sortAndDumpMap( methodType2GeneratorsMap, "Method_type_to_generators_map" );
      
      // Must stay last, because it closes this analyser's section after the super data and all
      // four maps have been written.
      dumper.endDumpingAnalyser();
   }
}
