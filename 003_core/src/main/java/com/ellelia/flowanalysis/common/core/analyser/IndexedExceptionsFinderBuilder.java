/*
 * Collects three things while the superclass walks the control flow graphs: which exception types
 * leave each exception block, which elements first throw them, and which types each method call
 * may throw. It then hands the collected maps to a new IndexedExceptionsFinder. Findings arrive
 * through the overridden hooks addThrower, addPossibleThrownType and scanAndRemoveCaughtTypes, and
 * each hook records identifiers rather than the elements themselves. The scan walks outward from a
 * throwing element through its enclosing blocks, recording at each level the types still uncaught
 * and dropping those a try block catches. getResult shares the builder's maps with the finder
 * rather than copying them, so additions made after that call also reach the finder.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlockElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.core.repository.CfeIdentifier;
import com.ellelia.flowanalysis.common.core.repository.ExceptionBlockIdentifier;
import com.ellelia.flowanalysis.common.core.util.ExceptionsUtil;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.ArrayMultiMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.containers.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects which {@link IModelGeneralType}s can be thrown from exception blocks and
 * which control flow elements generate them.<br>
 * The collected information can be accessed by the
 * {@link IndexedExceptionsFinder} returned from {@link #getResult()}.
 */
public class IndexedExceptionsFinderBuilder extends ExceptionsFinderBuilder {

  /**
   * A raw cast is the only way to get a Class object typed as CfeIdentifier<IControlFlowElement>,
   * since a class literal cannot carry type arguments. The two generator maps take it as their
   * element class.
   */
  private static final Class<CfeIdentifier<IControlFlowElement>> _CFE_IDENTIFIER_CLASS = (Class)CfeIdentifier.class;

  /**
   * Map that will store information which types can be thrown from exception blocks.
   */
  private final ArrayMultiMap<ExceptionBlockIdentifier, IModelGeneralType> _block2thrownTypesMap = new ArrayMultiMap<ExceptionBlockIdentifier, IModelGeneralType>( IModelGeneralType.class );

  // the following map is symmetric to _block2thrownTypesMap:
  // it stores identifier of every  CFE that initially throws every found type
  private final ArrayMultiMap<ExceptionsFinder.ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>> _exceptionBlocksGeneratorsMap = new ArrayMultiMap<ExceptionsFinder.ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>>( _CFE_IDENTIFIER_CLASS );
  /**
   * Filled by addPossibleThrownType, keyed by the identifier of the call.
   */
  private final ArrayMultiMap<CfeIdentifier<IMethodCall>, IModelGeneralType> _methodCall2PossibleThrownTypeMap = new ArrayMultiMap<CfeIdentifier<IMethodCall>, IModelGeneralType>( IModelGeneralType.class );
  /**
   * Filled by addThrower: for each method and thrown type, the identifiers of the elements inside
   * that method which throw that type.
   */
  private final ArrayMultiMap<ExceptionsFinder.ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>> _methodType2GeneratorsMap = new ArrayMultiMap<ExceptionsFinder.ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>>( _CFE_IDENTIFIER_CLASS );

  public IndexedExceptionsFinderBuilder( IThrownTypesProvider throwsProvider ) {
    super( throwsProvider );
  }

  @Override
  protected void addPossibleThrownType( IMethodCall methodCall,
                                        IModelGeneralType caughtType ) {
    _methodCall2PossibleThrownTypeMap.add( CfeIdentifier.get( methodCall ), caughtType );
  }

  @Override
  protected void addThrower( IModelMethod method,
                             IModelGeneralType thrownType,
                             IControlFlowElement thrower ) {
    _methodType2GeneratorsMap.add( new ExceptionsFinder.ObjectTypeKey<IModelMethod>( method, thrownType ), CfeIdentifier.get( thrower ) );
  }

  @Override
  public ExceptionsFinder getResult() {
    // Passes the builder's own maps, so the finder reads the same collections this builder filled.
    return new IndexedExceptionsFinder( getThrownTypesProvider(), getMethod2thrownTypesMap(), _block2thrownTypesMap, _methodType2GeneratorsMap,
                                        _exceptionBlocksGeneratorsMap, _methodCall2PossibleThrownTypeMap );
  }

  @Override
  protected Collection<IModelGeneralType> getSetOfThrownTypes( IExceptionBlock block ) {
    // Reads what scanAndRemoveCaughtTypes has recorded so far for the block, and gives an empty
    // list for a block not yet reached. Arrays.asList returns a fixed-size view, so callers cannot
    // add or remove through it.
    IModelGeneralType[] thrownTypes = _block2thrownTypesMap.get( new ExceptionBlockIdentifier( block ) );
    if (thrownTypes == null) {
      return Collections.emptyList();
    } else {
      return Arrays.asList( thrownTypes );
    }
  }

  /**
   * Recursive step of the outward walk. originalThrowerIdentifier is computed at most once from
   * originalThrower and then handed down, so every enclosing block is keyed to the same
   * identifier. thrownTypes is narrowed in place as try blocks catch types, so each level records
   * only what escaped the levels inside it. Example: types A and B are thrown inside a try that
   * catches A. That try's block records A and B, then A is removed, and the enclosing block
   * records only B.
   */
  private void scanAndRemoveCaughtTypes( IExceptionBlockElement thrower,
                                         IControlFlowElement originalThrower,
                                         CfeIdentifier<IControlFlowElement> originalThrowerIdentifier,
                                         Collection<IModelGeneralType> thrownTypes ) {
    // If every exception thrown from thrower is caught elsewhere nothing interesting will happen from this
    // point on.

    IExceptionBlock exceptionBlock = thrower.getContainingBlock();
    // Stops at the outermost block, or as soon as every type has been caught, since nothing is
    // left to record further out.
    if (exceptionBlock == null || thrownTypes.size() == 0) {
      return;
    }
    ExceptionBlockIdentifier blockIdentifier = null;
    // If the block cannot be identified, the failure is logged and the walk ends here, leaving
    // outer blocks without entries for these types.
    try {
      blockIdentifier = new ExceptionBlockIdentifier( exceptionBlock );
    } catch (Exception e) {
      Logger.INSTANCE.warn( e );
      return;
    }
    _block2thrownTypesMap.addAll( blockIdentifier, thrownTypes );
    // Only the first call of a walk arrives with null. Computing the identifier here, after the
    // early returns, skips that work when the walk ends at once.
    if (originalThrowerIdentifier == null) {
      originalThrowerIdentifier = CfeIdentifier.get( originalThrower );
    }
    for (IModelGeneralType type : thrownTypes) {
      _exceptionBlocksGeneratorsMap.add( new ExceptionsFinder.ObjectTypeKey<ExceptionBlockIdentifier>( blockIdentifier, type ), originalThrowerIdentifier );
    }

    // Recording happens before removal, so a try block's own entry still lists the types it
    // catches.
    if (exceptionBlock instanceof ITryBlock) {
      // types caught by this try block do not propagate to the enclosing blocks
      ExceptionsUtil.removeCaughtTypes( (ITryBlock)exceptionBlock, thrownTypes, ExceptionsUtil.DUMMY_CAUGHT_TYPE_LISTENER );
    }
    // The block itself becomes the next thrower, so its containing block is visited next with the
    // narrowed types.
    scanAndRemoveCaughtTypes( exceptionBlock, originalThrower, originalThrowerIdentifier, thrownTypes );
  }

  @Override
  protected void scanAndRemoveCaughtTypes( IExceptionBlockElement thrower,
                               IControlFlowElement originalThrower,
                               Collection<IModelGeneralType> thrownTypes) {
    // Entry point from the superclass; it starts the walk with no identifier yet.
    scanAndRemoveCaughtTypes( thrower, originalThrower, null, thrownTypes );
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    // Superclass data is dumped first. endDumpingAnalyser comes last, closing this analyser's
    // section after all four maps.
    super.dumpPreanalysisData( dumper );
    dumper.sortAndDumpMap( _block2thrownTypesMap, "Block_to_thrown_types_map" ); //$NON-NLS-1$
    dumper.sortAndDumpMap( _methodCall2PossibleThrownTypeMap, "Method_call_to_possible_thrown_type_map" ); //$NON-NLS-1$
    // Before sortAndDumpMap is called, ObjectTypeKey entries are rewritten with Pair keys that
    // hold the same object and type. The method map below gets the same treatment.
    Map<Pair<ExceptionBlockIdentifier, IModelGeneralType>, CfeIdentifier<IControlFlowElement>[]> exceptionBlocksGeneratorsMap = new HashMap<Pair<ExceptionBlockIdentifier, IModelGeneralType>, CfeIdentifier<IControlFlowElement>[]>();
    for (Map.Entry<ExceptionsFinder.ObjectTypeKey<ExceptionBlockIdentifier>, CfeIdentifier<IControlFlowElement>[]> entry : _exceptionBlocksGeneratorsMap.entrySet()) {
      exceptionBlocksGeneratorsMap.put( new Pair<ExceptionBlockIdentifier, IModelGeneralType>( entry.getKey().getObject(), entry.getKey().getType() ), entry.getValue() );
    }
    dumper.sortAndDumpMap( exceptionBlocksGeneratorsMap, "Exception_blocks_generators_map" ); //$NON-NLS-1$
    Map<Pair<IModelMethod, IModelGeneralType>, CfeIdentifier<IControlFlowElement>[]> methodType2GeneratorsMap = new HashMap<Pair<IModelMethod, IModelGeneralType>, CfeIdentifier<IControlFlowElement>[]>();
    for (Map.Entry<ExceptionsFinder.ObjectTypeKey<IModelMethod>, CfeIdentifier<IControlFlowElement>[]> entry : _methodType2GeneratorsMap.entrySet()) {
      methodType2GeneratorsMap.put( new Pair<IModelMethod, IModelGeneralType>( entry.getKey().getObject(), entry.getKey().getType() ), entry.getValue() );
    }
    dumper.sortAndDumpMap( methodType2GeneratorsMap, "Method_type_to_generators_map" ); //$NON-NLS-1$
    dumper.endDumpingAnalyser();
  }
}
