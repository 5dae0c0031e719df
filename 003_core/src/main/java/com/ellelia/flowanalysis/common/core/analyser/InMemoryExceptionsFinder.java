package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.ArrayMultiMap;

import java.util.Map;

/**
 * Class that finds particular thrown exception types held in memory.
 */
public class InMemoryExceptionsFinder extends ExceptionsFinder {

   /**
    * Kept fixed so that a serialized finder stays readable while the class shape is unchanged;
    * change it when the serialized fields change.
    */
   private static final long serialVersionUID = 1846640183641582028L;

   /**
    * Bimap from {@link IExceptionBlock} to a list of {@link IModelGeneralType} not caught by this
    * {@link IExceptionBlock}.  For every <code>IExceptionBlock eb</code> and every <code>IModelGeneralType tp</code>
    * pair `(eb, tp)` is in this bimap iff <code>eb</code> is a {@link IMethodBody} and <code>tp</code> is thrown
    * from <code>eb</code> or <code>eb</code> is a {@link IControlFlowBlock} and <code>tp</code> is thrown
    * within <code>eb</code> and not caught by <code>eb</code>.
    */
   private final Map<IExceptionBlock, IModelGeneralType[]> _block2thrownTypesMap;
   /** The method that generate exceptions from <code>IModelGeneralType</code> - {@link IStatement} item map */
   private final Map<ObjectTypeKey<IModelMethod>, IControlFlowElement[]> _methodType2GeneratorsMap;

   /**
    * A map that returns all {@link IStatement} elements that are responsible for throwing particular {@link IModelGeneralType}
    * from this {@link IExceptionBlock}. For initialization see
    * {@link InMemoryExceptionsFinderBuilder#scanAndRemoveCaughtTypes(com.ellelia.flowanalysis.common.cfg.element.IExceptionBlockElement, IControlFlowElement, java.util.Collection)}
    * This map is modified only by building method and then is used in read-only manner by rules of this particular analyser.
    */
   private final Map<ObjectTypeKey<IExceptionBlock>, IControlFlowElement[]> _exceptionBlocksGeneratorsMap;

   /** Map from method call to types of exception which can be thrown from this method call*/
   private final Map<IMethodCall, IModelGeneralType[]> _methodCall2PossibleThrownTypeMap;


   /**
    * Creates new InMemoryExceptionsFinder from initial information which is maintained in memory.
    *
    * @param throwsProvider thrown types provider which was used to find exceptions in the program.
    * @param method2thrownTypesMap map from the method to possibly thrown (from its body) exception
    *    types.
    * @param block2thrownTypesMap map from the block to possibly thrown (from its body) exception
    *    types.
    * @param methodType2GeneratorsMap map from the pair of method and exception types to
    *        {@link IControlFlowElement} that generates given exception type but doesn't catch it.
    * @param exceptionBlocksGeneratorsMap map from the pair of block and exception types to
    *        {@link IControlFlowElement} that generates given exception type but doesn't catch it
    *    in the block
    * @param methodCall2PossibleThrownTypeMap map from method call to types of exception which can
    *    be thrown from this method call
    */
   public InMemoryExceptionsFinder( IThrownTypesProvider throwsProvider,
                                    ArrayMultiMap<IModelMethod, IModelGeneralType> method2thrownTypesMap,
                                    Map<IExceptionBlock, IModelGeneralType[]> block2thrownTypesMap,
                                    Map<ObjectTypeKey<IModelMethod>, IControlFlowElement[]> methodType2GeneratorsMap,
                                    Map<ObjectTypeKey<IExceptionBlock>, IControlFlowElement[]> exceptionBlocksGeneratorsMap,
                                    Map<IMethodCall, IModelGeneralType[]> methodCall2PossibleThrownTypeMap) {
      // The per-method thrown types go to the base class; this class keeps only the block,
      // generator and call maps.
      super( throwsProvider, method2thrownTypesMap );
      // The maps are stored as passed in, with no copy. The builder must not change them once it
      // has handed them over, because the getters below return the stored arrays directly.
      _block2thrownTypesMap = block2thrownTypesMap;
      _methodType2GeneratorsMap = methodType2GeneratorsMap;
      _exceptionBlocksGeneratorsMap = exceptionBlocksGeneratorsMap;
      _methodCall2PossibleThrownTypeMap = methodCall2PossibleThrownTypeMap;
   }


   /**
    * Returns elements that generate <code>exceptionType</code> from <code>exceptionBlock</code>.
    * These elements should be either all elements of type {@link IThrowStatement} or {@link IMethodCall}
    * with given thrown <code>possibleType</code> specified for the block.
    * This is not {@link IExceptionBlock#getThrowStatements(IModelGeneralType)} because elements of type
    * {@link IMethodCall} are included.
    *
    * @param exceptionBlock {@link IControlFlowBlock} from which exception is thrown.
    * @param exceptionType Exception type thrown out from {@link IControlFlowBlock}.
    * @return Array of {@link IControlFlowElement} for which method
    * {@link IControlFlowElement#getRecentThrownTypes(IModelGeneralType)} returns an
    * {@link IModelGeneralType} obtained from the <code>IExceptionBlock</code>
    * which is in relation to <code>possibleType</code> in a manner specified in
    * {@link IExceptionBlock#isHandled(IModelGeneralType, IModelGeneralType)}.
    * @return an empty array if there are no matching exception generators within this IExceptionBlock,
    * elements of returned array are responsible for generation of exceptions which presence is the
    * reason of non-caughtness of the exception type by this exception block.
    */
   @Override
   public synchronized IControlFlowElement[] getExceptionGenerators( IExceptionBlock exceptionBlock,
                                                                     IModelGeneralType exceptionType ) {
      // The key pairs the block with the exact exception type. A supertype of a recorded type does
      // not match, so a lookup must use the same type object that the builder stored.
      IControlFlowElement[] aResult = _exceptionBlocksGeneratorsMap.get( new ObjectTypeKey<IExceptionBlock>( exceptionBlock, exceptionType ) );
      // A missing key gives the shared empty array, never null, so callers can loop over the
      // result without a check. Callers must not write into it.
      return aResult == null ? UControlFlowElement.EMPTY : aResult;
   }


   /**
    * Returns elements that generate <code>exceptionType</code> from the method body of
    * <code>method</code>. These elements should be either all elements of type {@link IThrowStatement}
    * or {@link IMethodCall} with given thrown <code>possibleType</code> specified for this method.
    * This is not {@link IExceptionBlock#getThrowStatements(IModelGeneralType)} because elements of type
    * {@link IMethodCall} are included.
    * @param method given method whose generators which are inside method body are looked for.
    * @param exceptionType Exception type thrown out from {@link IControlFlowBlock}.
    * @return Array of {@link IControlFlowElement} for which method
    * {@link IControlFlowElement#getRecentThrownTypes(IModelGeneralType)} returns an
    * {@link IModelGeneralType} obtained from the <code>IExceptionBlock</code>
    * which is in relation to <code>possibleType</code> in a manner specified in
    * {@link IExceptionBlock#isHandled(IModelGeneralType, IModelGeneralType)}.
    * @return an empty array if there are no matching exception generators within this IExceptionBlock,
    * elements of returned array are responsible for generation of exceptions which presence is the
    * reason of non-caughtness of the exception type by this exception block.
    */
   @Override
   public synchronized IControlFlowElement[] getExceptionGenerators( IModelMethod method,
                                                                     IModelGeneralType exceptionType ) {
      // The lookup works like the block variant but is keyed by method and type. The entries come
      // from the builder's addThrower.
      IControlFlowElement[] aResult = _methodType2GeneratorsMap.get( new ObjectTypeKey<IModelMethod>( method, exceptionType ) );
      // Missing entries give the shared empty array, never null.
      return aResult == null ? UControlFlowElement.EMPTY : aResult;
   }


   /**
    * Not synchronized, unlike the other getters. The map is only read after it is built, so the
    * lock is not needed for this lookup.
    */
   @Override
   public IModelGeneralType[] getPossibleThrownTypes( IMethodCall methodCall ) {
      // Unknown calls and calls with no recorded types both give an empty array here.
      IModelGeneralType[] types = _methodCall2PossibleThrownTypeMap.get( methodCall );
      return types == null ? IModelGeneralType.EMPTY : types;
   }


   /**
    * Returns exception types that are possibly thrown by the given exceptionBlock without being
    * caught by any thrown block.
    *
    * @param exceptionBlock {@link IMethodBody} or {@link IControlFlowBlock} which we want to check
    *        if an exception type is caught within.
    * @return array of types thrown by exceptionBlock which are not caught in any block enclosing
    *         exceptionBlock.
    */
   @Override
   public synchronized IModelGeneralType[] getThrownTypes( IExceptionBlock exceptionBlock ) {
      // The result covers only types that escaped this block during the build. A block that throws
      // nothing, or that catches everything it throws, has no entry and gives EMPTY.
      IModelGeneralType[] aThrownTypes = _block2thrownTypesMap.get( exceptionBlock );
      return aThrownTypes == null ? IModelGeneralType.EMPTY : aThrownTypes;
   }
}
