/*
 * Answers exception-flow queries from lookup tables that IndexedExceptionsFinderBuilder fills
 * ahead of time. Each query wraps its argument into the key form the builder used, then reads one
 * map: an ExceptionBlockIdentifier, a CfeIdentifier, or an ObjectTypeKey that pairs a block or
 * method with a thrown type. Generator maps hold only identifiers, which UCfeIdentifier.toElements
 * turns back into control flow elements on every call. getThrownTypes and getPossibleThrownTypes
 * answer a missing entry with an empty array instead of null. Per-method thrown types stay with
 * the superclass.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.repository.CfeIdentifier;
import com.ellelia.flowanalysis.common.core.repository.ExceptionBlockIdentifier;
import com.ellelia.flowanalysis.common.core.repository.UCfeIdentifier;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.Map;

/**
 * ExceptionsFinder that provides exception information preprocessed to optimize it's reading speed.<br>
 * Don't create this class directly, use {@link IndexedExceptionsFinderBuilder} instead.
 */
public class IndexedExceptionsFinder extends ExceptionsFinder {

  private static final long serialVersionUID = 5771965429161652052L;

  /**
   * Map that stores information about what types can be thrown from what exception blocks.
   */
  private final Map<ExceptionBlockIdentifier, IModelGeneralType[]> _block2thrownTypesMap;

  // the following map is symmetric to _block2thrownTypesMap:
  // it stores identifier of every  CFE that initially throws every found type
  private final Map<ExceptionsFinder.ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>[]> _exceptionBlocksGeneratorsMap;
  /**
   * Keyed by a method together with a thrown type. Values identify each element inside that method
   * found throwing that type, as recorded through the builder's addThrower.
   */
  private final Map<ExceptionsFinder.ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>[]> _methodType2GeneratorsMap;
  /**
   * Per method call, the types recorded through the builder's addPossibleThrownType. Calls with no
   * entry are answered with IModelGeneralType.EMPTY.
   */
  private final Map<CfeIdentifier<IMethodCall>, IModelGeneralType[]> _methodCall2PossibleThrownTypeMap;

  /**
   * Stores the given maps as they are, without copying. getResult in the builder passes its own
   * ArrayMultiMap fields here, so the builder's collections become this finder's tables.
   */
  public IndexedExceptionsFinder(IThrownTypesProvider throwsProvider,
                          Map<IModelMethod, IModelGeneralType[]> method2thrownTypesMap,
                          Map<ExceptionBlockIdentifier, IModelGeneralType[]> block2thrownTypesMap,
                          Map<ExceptionsFinder.ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>[]> methodType2GeneratorsMap,
                          Map<ExceptionsFinder.ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>[]> exceptionBlocksGeneratorsMap,
                          Map<CfeIdentifier<IMethodCall>, IModelGeneralType[]> methodCall2PossibleThrownTypeMap) {
    super(throwsProvider, method2thrownTypesMap);
    _block2thrownTypesMap = block2thrownTypesMap;
    _methodType2GeneratorsMap = methodType2GeneratorsMap;
    _exceptionBlocksGeneratorsMap = exceptionBlocksGeneratorsMap;
    _methodCall2PossibleThrownTypeMap = methodCall2PossibleThrownTypeMap;
  }

  @Override
  public synchronized IControlFlowElement[] getExceptionGenerators( IExceptionBlock exceptionBlock,
                                                                    IModelGeneralType thrownType ) {
    try {
      // Building the ExceptionBlockIdentifier can throw; the catch below logs that and returns no
      // generators. Because the key combines block and type, the generators of one type in a block
      // are kept apart from those of another type in the same block.
      CfeIdentifier<IControlFlowElement>[] identifiers = _exceptionBlocksGeneratorsMap.get( new ExceptionsFinder.ObjectTypeKey<ExceptionBlockIdentifier>( new ExceptionBlockIdentifier( exceptionBlock ), thrownType ) );
      return UCfeIdentifier.toElements( identifiers );
    } catch (Exception e) {
      Logger.INSTANCE.warn( e );
      return IControlFlowElement.EMPTY;
    }
  }

  @Override
  public synchronized IControlFlowElement[] getExceptionGenerators( IModelMethod method,
                                                                    IModelGeneralType thrownType ) {
    // Unlike the block variant, this lookup has no catch, so an exception while building the key
    // or converting identifiers reaches the caller.
    CfeIdentifier<IControlFlowElement>[] identifiers = _methodType2GeneratorsMap.get( new ExceptionsFinder.ObjectTypeKey<IModelMethod>( method, thrownType ) );
    return UCfeIdentifier.toElements( identifiers );
  }

  @Override
  public IModelGeneralType[] getPossibleThrownTypes( IMethodCall methodCall ) {
    // The call is looked up by its CfeIdentifier, the same key form addPossibleThrownType used
    // when filling the map.
    IModelGeneralType[] types = _methodCall2PossibleThrownTypeMap.get( CfeIdentifier.get( methodCall ) );
    return types == null ? IModelGeneralType.EMPTY : types;
  }

  @Override
  public synchronized IModelGeneralType[] getThrownTypes( IExceptionBlock exceptionBlock ) {
    try {
      // A block that no scan reached has no entry and gets an empty array rather than null. A
      // failure to identify the block is logged and also gives an empty array.
      IModelGeneralType[] aThrownTypes = _block2thrownTypesMap.get( new ExceptionBlockIdentifier( exceptionBlock ) );
      return aThrownTypes == null ? IModelGeneralType.EMPTY : aThrownTypes;
    } catch (Exception e) {
      Logger.INSTANCE.warn( e );
      return IModelGeneralType.EMPTY;
    }
  }
}
