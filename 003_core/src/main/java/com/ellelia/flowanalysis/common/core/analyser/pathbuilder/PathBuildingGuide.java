/*
 * Resolves, during symbolic path simulation, which method bodies a call can reach and which calls
 * can reach a method, by combining the method call graph with the receiver types the simulation
 * state has inferred. visitPossibleCallTargets goes from a call down to its targets, narrowing by
 * the receiver's region type, while visitMethodCallsToMethod goes from a method up to its calls,
 * filtered by the current "this" type. Results are passed to visitor callbacks, together with the
 * declaring types that must be excluded. Exact-type lookups are memoized in a bounded cache, and
 * the validating visitor keeps per-call state in a field, so its visitAll calls must not overlap.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.USimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.MaxSizeMap;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class providing amenity methods for analysing paths.
 */
public class PathBuildingGuide implements IPathBuildingGuide {

  /**
   * The wrapped call graph supplies both the callers of a method and the possible targets of a
   * call for every lookup in this class.
   */
  public PathBuildingGuide( IMethodCallGraph wrappedInstance )
  {
    _methodCallGraph = wrappedInstance;
  }

  @Override
  public void prepareForSimulation( FlowPath path )
  {
    USimulationContext.prepareForSimulation( path );
  }

  @Override
  public Boolean getBooleanValue( AbstractSimulationState simulationState, ISimpleExpression simpleExpression )
  {
    // Returns a tri-state result: TRUE or FALSE when the simulation holds a primitive constant,
    // and null when the value is unknown or is not a primitive.
    Value value = USimulationStateReading.getValue( simulationState, simpleExpression );
    return (value instanceof PrimitiveConstant) ? ((PrimitiveConstant)value).isTrue() : null;
  }

  @Override
  public Constant getConstantValue( AbstractSimulationState simulationState, ISimpleExpression simpleExpression )
  {
    // Non-constant or missing values give null, so callers must treat null as "not statically
    // known".
    Value value = USimulationStateReading.getValue( simulationState, simpleExpression );
    return (value instanceof Constant) ? (Constant)value : null;
  }

  @Override
  public void visitMethodCallsToMethod( PathSimulationState simulationState,
                                        IModelMethod method,
                                        IRefinedMethodCallVisitor visitor )
  {
    // The meter is stopped in the finally block, so time is recorded even when a visitor throws.
    _GET_METHOD_CALLS_TO_METHOD_PROFILER.start();
    try {
      List<IMethodCall> calls = _methodCallGraph.getMethodCallsToMethod( method );
      List<Pair<IMethodCall, IModelMethod>> callsList = getRealCalls( calls, method );
      // When "this" cannot be resolved (no receiver, a lambda, an unresolved reference) every call
      // is visited unfiltered; otherwise only calls whose receiver type the current "this" type
      // can be assigned to are kept.
      RefineableType thisReferenceType = getThisReferenceType( simulationState );
      if( thisReferenceType == null ) {
        for( Pair<IMethodCall,IModelMethod> call : callsList ) {
          visitMethodCall( call.getFirst(), call.getSecond(), visitor );
        }
      }
      else {
        for( Pair<IMethodCall,IModelMethod> call : callsList ) {
          if( canBeMethodCall( thisReferenceType, call.getFirst() ) ) {
            visitMethodCall( call.getFirst(), call.getSecond(), visitor );
          }
        }
      }
    }
    finally {
      _GET_METHOD_CALLS_TO_METHOD_PROFILER.stop();
    }
  }

  /**
   * Pairs each call with the queried method; as the branches stand, every call in the list is
   * paired with that same method, whatever its own target is.
   */
  private List<Pair<IMethodCall, IModelMethod>> getRealCalls( List<IMethodCall> calls, IModelMethod method )
  {
    List<Pair<IMethodCall, IModelMethod>> list = new ArrayList<Pair<IMethodCall, IModelMethod>>();
    for( IMethodCall call : calls ) {
      if( call.getTargetMethod().equals( method ) ) {
        list.add( new Pair<IMethodCall, IModelMethod>( call, method ) );
      }
      else {
        boolean bAdded = false;
        if( !bAdded ) {
          list.add( new Pair<IMethodCall, IModelMethod>( call, method ) );
        }
      }
    }
    return list;
  }

  @Override
  public void visitPossibleCallTargets( FlowPath path,
                                        IMethodCall methodCall,
                                        IRefinedMethodVisitor visitor )
  {
    _VISIT_POSSIBLE_CALL_TARGETS_PROFILER.start();
    try {
      PathSimulationState simulationState = path.getSimulationState();
      ITyped targetObject = methodCall.getTargetObject();
      IModelMethod targetMethod = methodCall.getTargetMethod();
      // A call without the CALL_VIRTUAL flag has exactly one target, the declared one, so no type
      // refinement is attempted.
      boolean bNotVirtual = !UControlFlowElement.checkFlag( methodCall, UCfeFlags.CALL_VIRTUAL );

      if( bNotVirtual ) {
        // final call or constructor invocation
        visitor.visit( targetMethod );
        return;
      }

      // Receivers that are not l-values (for example this or super, as the comment below notes)
      // have no region to read a refined type from, so the declared target is used.
      if( !(targetObject instanceof ILValue) ) {
        // collect all possible calls of this method
        // call=this.someMethod() call=super.someMethod()
        visitor.visit( targetMethod );
        return;
      }

      // A known receiver type gives a narrowed dispatch; when it is null, the code after this
      // block enumerates all graph targets with an empty denied list and no base type, so nothing
      // is filtered out.
      RefineableGeneralType type = getTargetObjectType( simulationState, (ILValue)targetObject );
      if( type != null ) {
        // Array receivers only reach the declared method, so no subtype dispatch is needed.
        if( type.isArray() ) {
          visitor.visit( targetMethod );
          return;
        }
        // The static type of the receiver expression bounds the dispatch; if it has no simple type
        // (a null result), the method's declaring type is used instead.
        IModelType targetType = UModelGeneralType.getTargetSimpleType( targetObject.getType() );
        if( targetType == null ) {
          targetType = targetMethod.getDeclaringType();
        }
        try {
          visitCallTargetsForRefineableType( type.getSimpleType(), visitor, methodCall, targetType );
        }
        catch( LanguageModelException exc ) {
          // An incomplete type model ends resolution for this call with only a warning, and
          // nothing is visited.
          Logger.INSTANCE.warn( exc.getMessage() );
        }
        return;
      }
    // type of the target object is unknown
      _possibleCallTargetsVisitor.visitAll( visitor, methodCall, new ArrayList<IModelType>() );
    }
    finally {
      _VISIT_POSSIBLE_CALL_TARGETS_PROFILER.stop();
    }
  }

  /**
   * Visits the <code>visitor</code> with the proper call target for the given method call
   */
  private void visitMethodCall( IMethodCall methodCall, IModelMethod method, IRefinedMethodCallVisitor visitor )
  {
    // Non-virtual calls get null denied types, which means that no overriding type needs to be
    // excluded.
    if( !UControlFlowElement.checkFlag( methodCall, UCfeFlags.CALL_VIRTUAL ) ) {
      // call = some non-virtual call
      visitor.visit( methodCall, null, method );
      return;
    }
    // All graph targets except the last are treated as overrides; their declaring types become
    // denied types, so the visitor handles the base method only for receivers of other types.
    // Example: targets [B.m, C.m, A.m] give denied {B, C}.
    IModelMethod[] methods = _methodCallGraph.getPossibleCallTargets( new CallTarget( method, method.getDeclaringType(), methodCall ) );
    Collection<IModelType> deniedTypes = UCollection.createLinkedHashSet( methods.length - 1 );
    for( int i = 0; i < methods.length - 1; i++ ) {
      deniedTypes.add( methods[i].getDeclaringType() );
    }
    visitor.visit( methodCall, deniedTypes, method );
  }

  /**
   * Visits the visitor with call targets for a given method and refineable type
   */
  private void visitCallTargetsForRefineableType( RefineableType type,
                                                  IRefinedMethodVisitor visitor,
                                                  IMethodCall methodCall,
                                                  IModelType targetType ) throws LanguageModelException
  {
    IModelMethod targetMethod = methodCall.getTargetMethod();
    // A defined type is an exact runtime type, so exactly one target is resolved; otherwise the
    // type is only bounded by an extender or by assignability.
    IModelType definedType = type.getDefined();
    if( definedType != null ) {
      // Incomplete types are rejected before lookup; the exception goes to the caller's warning
      // handler.
      if( UFlags.isIncomplete( definedType.getFlags() ) ) {
        throw new LanguageModelException( "Defined type is incomplete." ); //$NON-NLS-1$
      }
      // A failed lookup for a defined type is logged at debug level only, and the visitor receives
      // nothing.
      try {
        visitor.visit( getCallTargetForDefinedType( targetMethod, definedType, methodCall ) );
      }
      catch( LanguageModelException lme ) {
        Logger.INSTANCE.debug( lme.getMessage() );
      }
      return;
    }
    else {
      // An extender is a known supertype bound; dispatch starts from it, and the refined type's
      // denied types are passed on to be filtered out.
      IModelType extender = type.getExtender( targetType );
      if( extender != null ) {
        if( UFlags.isIncomplete( extender.getFlags() ) ) {
          throw new LanguageModelException( "Extender type is incomplete." ); //$NON-NLS-1$
        }
        CallTarget target = new CallTarget( targetMethod, extender, methodCall );
        _possibleCallTargetsVisitor.visitAll( visitor, target, methodCall, UControlFlowElement.checkFlag( methodCall, UCfeFlags.CALL_VIRTUAL ), type.getDeniedTypes() );
        return;
      }
      else {
        // With neither a defined type nor an extender, all graph targets are enumerated and then
        // narrowed by assignability through the validating visitor.
        _validatingPossibleCallTargetsVisitor.visitAll( visitor, methodCall, type, type.getDeniedTypes() );
        return;
      }
    }
  }

  /**
   * Cache key identity is the combination of exact type, declared method and call site, because
   * the same method can resolve differently at different call sites.
   */
  private static class CallTargetsCacheKey {

    public CallTargetsCacheKey( IModelType definedType, IModelMethod targetMethod, IMethodCall call )
    {
      _definedType = definedType;
      _targetMethod = targetMethod;
      _call = call;
    }

    @Override
    public int hashCode()
    {
      // Combines the three member hashes with seed 37 and multiplier 17, so equal keys, as defined
      // by equals, always hash alike.
      int result = 37;
      result = 17 * result + _definedType.hashCode();
      result = 17 * result + _targetMethod.hashCode();
      result = 17 * result + _call.hashCode();
      return result;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( obj == null ) {
        return false;
      }
      // The cast assumes that only keys of this type are compared, which holds inside the private
      // cache.
      CallTargetsCacheKey other = (CallTargetsCacheKey)obj;
      return _definedType.equals( other._definedType ) &&
             _targetMethod.equals( other._targetMethod ) &&
             _call.equals( other._call );
    }

    private final IModelType _definedType;
    private final IModelMethod _targetMethod;
    private final IMethodCall _call;
  }

  private IModelMethod getCallTargetForDefinedType( IModelMethod targetMethod,
                                                    IModelType definedType,
                                                    IMethodCall methodCall ) throws LanguageModelException
  {
    CallTargetsCacheKey key = new CallTargetsCacheKey( definedType, targetMethod, methodCall );
    // A null result, whether an absent entry or a stored null, triggers a fresh lookup through the
    // language tools.
    IModelMethod result = _callTargetsCache.get( key );
    if( result == null ) {
      result = FAExtensions.getCfgLanguageTools().findMatchingVirtualMethod( new CallTarget( targetMethod, definedType, methodCall ) );
      _callTargetsCache.put( key, result );
    }
    return result;
  }

  /**
   * A type model failure makes the call count as unreachable, so the call is skipped and a warning
   * is logged.
   */
  private static boolean canBeMethodCall( RefineableType thisReferenceType, IMethodCall methodCall )
  {
    try {
      return canBeAssignableTo( thisReferenceType, methodCall.getTargetObject().getType() );
    }
    catch( LanguageModelException exception ) {
      Logger.INSTANCE.warn( exception );
      return false;
    }
  }

  private static boolean canBeAssignableTo( RefineableType thisReferenceType, IModelGeneralType targetObjectType )
    throws LanguageModelException
  {
    // Type parameters have no simple type, so they are checked through the general-type
    // assignability test instead.
    if( targetObjectType.isTypeParameter() ) {
      return thisReferenceType.canBeAssignableTo( targetObjectType );
    }

    // A receiver type without a simple target type can never match.
    IModelType targetSimpleType = UModelGeneralType.getTargetSimpleType( targetObjectType );
    return (targetSimpleType == null) ? false : thisReferenceType.canBeAssignedTo( targetSimpleType );
  }

  private RefineableGeneralType getTargetObjectType( PathSimulationState simulationState, ILValue targetObject )
  {
    // Tries the sources of type information in turn: the receiver's own structure region, the
    // finals map, and then the value stored in its region.
    Region region = USimulationStateReading.getRegion( simulationState, targetObject );
    if( region instanceof StructureRegion ) {
      // call=targetObject.someMethod()
      return ((StructureRegion)region).getGeneralType();
    }

    // Without a region, a type recorded in the finals map is the only source; the true flag passed
    // to create comes with that type from the finals map.
    if( region == null ) {
      IModelType type = simulationState.getEnvironment().getFinalsMap().getFinalType( targetObject );
      if( type != null ) {
        return RefineableGeneralType.create( type.toGeneralType(), true );
      }
      return null;
    }

    // A region without a value (possibly on a dead branch, as noted below) yields no type.
    Value targetObjectValue = simulationState.getValue( region );
    if( targetObjectValue == null ) {
      // Perhaps the call target is inside dead branches
      return null;
    }

    // A value that refers to another region takes its type from that region, but only from a
    // structure region.
    Region referencedRegion = simulationState.getReferenceTarget( targetObjectValue );
    if( referencedRegion != null ) {
      if( !(referencedRegion instanceof StructureRegion) ) {
        // call=whatever(targetObject.someMethod())
        return null;
      }
      // call=subsequentCall(targetObject.someMethod())
      return ((StructureRegion)referencedRegion).getGeneralType();
    }

    RefineableGeneralType valueType = simulationState.getValueType( targetObjectValue );
    IModelType targetSimpleType = UModelGeneralType.getTargetSimpleType( targetObject.getType() );
    // The extension may refine the value's type further using the receiver's declared simple type;
    // the refined object is returned.
    _extension.updateType( valueType, targetSimpleType );

    return valueType;
  }

  /**
   * Fetch type of "this" region from current state.
   * @return type of "this" or null if "this" can not be resolved.
   */
  static private RefineableType getThisReferenceType( PathSimulationState simulationState )
  {
    // Reads the innermost frame of the simulated call stack, which is the method currently being
    // simulated.
    IMethodVariables methodVariables = simulationState.getEnvironment().peekCallStackVariables();
    if( UFlags.isLambdaMethod( methodVariables.getMethod().getFlags() ) ) {
      // Type refining based on previous method call is disabled for lambdas
      return null;
    }

    // The target object region is the "this" of the current frame; static contexts give null.
    Region targetObjectRegion = methodVariables.getTargetObjectRegion();
    if( targetObjectRegion == null ) {
      return null;
    }
    else if( targetObjectRegion instanceof StructureRegion ) {
      return ((StructureRegion)targetObjectRegion).getType();
    }
    else {
      // A non-structure "this" region holds a reference, so the type of the region it points to is
      // used.
      RefineableGeneralType targetType = USimulationStateReading.getReferenceTargetType( simulationState, targetObjectRegion );
      if( targetType == null ) {
        return null;
      }
      return targetType.getSimpleType();
    }
  }

  /**
   * Profiler
   */
  private final static PerformanceMeter _VISIT_POSSIBLE_CALL_TARGETS_PROFILER = UProfiler.getMeter( "PathBuildingGuide.visitPossibleCallTargets" ); //$NON-NLS-1$
  /**
   * Both meters are static, so timings are shared by every instance of this guide.
   */
  private final static PerformanceMeter _GET_METHOD_CALLS_TO_METHOD_PROFILER = UProfiler.getMeter( "PathBuildingGuide.getMethodCallsToMethod" ); //$NON-NLS-1$

  /**
   * Bounded to _CALL_TARGETS_MAP_MAX_SIZE (100) entries so that memory does not grow with the
   * number of call sites.
   */
  private final Map<CallTargetsCacheKey, IModelMethod> _callTargetsCache = new MaxSizeMap<CallTargetsCacheKey, IModelMethod>( _CALL_TARGETS_MAP_MAX_SIZE );
  private final IMethodCallGraph _methodCallGraph;
  private final PossibleCallTargetsVisitor _possibleCallTargetsVisitor = new PossibleCallTargetsVisitor();
  private final ValidatingPossibleCallTargetsVisitor _validatingPossibleCallTargetsVisitor = new ValidatingPossibleCallTargetsVisitor();

  /**
   * Fetched once per guide instance, when the instance is constructed.
   */
  private final ISimulatorExtension _extension = FAExtensions.getSimulatorExtension();

  private final static int _CALL_TARGETS_MAP_MAX_SIZE = 100;

  /**
   * Narrows enumeration to targets whose declaring type the refined receiver type can be assigned
   * from.
   */
  private class ValidatingPossibleCallTargetsVisitor extends PossibleCallTargetsVisitor {

    ValidatingPossibleCallTargetsVisitor()
    {
      super();
    }

    public void visitAll( IRefinedMethodVisitor visitor,
                          IMethodCall methodCall,
                          RefineableType refineableType,
                          List<IModelType> deniedTypes ) throws LanguageModelException
    {
      // Stores the type in a field read later by shouldVisitMethod, so one instance must not run
      // two visitAll calls at the same time.
      _refineableType = refineableType;
      visitAll( visitor, methodCall, deniedTypes );
    }

    /**
     * Only the non-last targets in visitMethods pass through this check; the last target is
     * visited unconditionally.
     */
    @Override
    protected boolean shouldVisitMethod( IModelType declaringType )
    {
      return _refineableType.canBeAssignableFrom( declaringType );
    }

    private RefineableType _refineableType = null;
  }

  /**
   * Inner class, so lookups go through the outer guide's call graph; subclasses narrow the results
   * by overriding shouldVisitMethod.
   */
  private class PossibleCallTargetsVisitor {
    PossibleCallTargetsVisitor()
    {}

    /**
     * Starts from the given call target and uses its type as the base type that further receiver
     * types must extend.
     */
    public void visitAll( IRefinedMethodVisitor visitor,
                          CallTarget target,
                          IMethodCall methodCall,
                          boolean bIsVirtual,
                          List<IModelType> deniedTypes ) throws LanguageModelException
    {
      visitMethods( visitor, collectPossibleMethods( methodCall, target, target.getType() ), bIsVirtual, deniedTypes );
    }

    /**
     * Walks backwards through control flow from the call, breadth first, collecting the types that
     * earlier definitions assign to the receiver; the visited set stops the walk from looping on
     * cycles.
     */
    private Set<IModelType> getPossibleTargetTypes( IMethodCall call )
    {
      Set<IModelType> result = new LinkedHashSet<IModelType>();
      ITyped targetObject = call.getTargetObject();
      Set<IControlFlowElement> visitedElements = new HashSet<IControlFlowElement>();
      visitedElements.add( call );
      LinkedList<IControlFlowElement> queue = new LinkedList<IControlFlowElement>();
      queue.add( call );
      while( !queue.isEmpty() ) {
        IControlFlowElement element = queue.poll();
        if( element instanceof ISingleDefinition ) {
          ISingleDefinition definition = (ISingleDefinition)element;
          // A direct definition contributes its expression type or, for a call, the callee's
          // declared return type.
          if( targetObject.equals( definition.getDefinedVariable() ) ) {
            IModelType type = null;
            if( definition.getDefiningExpression() instanceof ITyped ) {
              type = ((ITyped)definition.getDefiningExpression()).getType().getSimpleType();
            }
            else if( definition instanceof IMethodCall ) {
              type = ((IMethodCall)definition).getTargetMethod().getReturnGeneralType().getSimpleType();
            }
            if( type != null ) {
              result.add( type );
            }
          }
          else if( definition.getDefiningExpression() instanceof TypeOperatorExpression ) {
            // A type operator expression applied to the receiver (for example a cast) contributes
            // its operand type.
            boolean bFound = false;
            for( ISimpleExpression value : definition.getDefiningExpression().getValues() ) {
              if( targetObject.equals( value ) ) {
                bFound = true;
                break;
              }
            }
            if( bFound ) {
              IModelType type = ((TypeOperatorExpression)definition.getDefiningExpression()).getTypeOperand().getSimpleType();
              if( type != null ) {
                result.add( type );
              }
            }
          }
        }
        for( IControlFlowElement previous : element.getPreviousFlowElements() ) {
          if( visitedElements.add( previous ) ) {
            queue.add( previous );
          }
        }
      }
      return result;
    }

    /**
     * Merges the graph targets of the call target with the targets found for each receiver type
     * seen in earlier definitions, keeping insertion order and dropping duplicates.
     */
    private IModelMethod[] collectPossibleMethods( IMethodCall methodCall, CallTarget callTarget, IModelType baseType )
    {
      Set<IModelMethod> result = new LinkedHashSet<IModelMethod>();
      IModelMethod[] aMethods = _methodCallGraph.getPossibleCallTargets( callTarget );
      int lastMethodIndex = aMethods.length - 1;
      // The last graph entry is held back and added at the end, so unless another pass already
      // added it, it stays the final element that visitMethods treats as the base target.
      for( int i = 0; i < lastMethodIndex; i++ ) {
        result.add( aMethods[i] );
      }
      Set<IModelType> possibleTargetTypes = getPossibleTargetTypes( methodCall );
      for( IModelType type : possibleTargetTypes ) {
        // With a base type, only receiver types that list it among their supertypes are used; a
        // null base type accepts every type.
        if( baseType != null ) {
          boolean bBaseTypeIsSuperType = false;
          for( IModelType superType : type.getAllSupertypes() ) {
            if( baseType.equals( superType ) ) {
              bBaseTypeIsSuperType = true;
              break;
            }
          }
          if( !bBaseTypeIsSuperType ) {
            continue;
          }
        }
        for( IModelMethod method : _methodCallGraph.getPossibleCallTargets( new CallTarget( methodCall.getTargetMethod(), type, methodCall ) ) ) {
          result.add( method );
        }
      }
      if( lastMethodIndex >= 0 ) {
        result.add( aMethods[lastMethodIndex] );
      }
      return result.toArray( new IModelMethod[result.size()] );
    }

    public void visitAll( IRefinedMethodVisitor visitor,
                          IMethodCall methodCall,
                          List<IModelType> deniedTypes )
    {
      // Enumeration starts from the call's own declared target, with no base type bound.
      visitMethods( visitor, collectPossibleMethods( methodCall, new CallTarget( methodCall ), null ), UControlFlowElement.checkFlag( methodCall, UCfeFlags.CALL_VIRTUAL ), deniedTypes );
    }

    private void visitMethods( IRefinedMethodVisitor visitor, IModelMethod[] aMethods, boolean isVirtual, List<IModelType> deniedTypes )
    {
      // Targets whose declaring type is denied are removed first; if none are left, the visitor is
      // not called at all.
      List<IModelMethod> filteredMethods = new ArrayList<IModelMethod>();
      for( IModelMethod method : aMethods ) {
        if( !deniedTypes.contains( method.getDeclaringType() ) ) {
          filteredMethods.add( method );
        }
      }
      if( filteredMethods.size() == 0 ) {
        return;
      }
      aMethods = filteredMethods.toArray( new IModelMethod[filteredMethods.size()] );

      int lastMethodIndex = aMethods.length - 1;
      IModelMethod lastMethod = aMethods[lastMethodIndex];
      // A single target is visited without denied subtypes and without the shouldVisitMethod
      // check.
      if( aMethods.length == 1 ) {
        visitor.visit( aMethods[0] );
      }
      else {
        // Example: [B.m, C.m, A.m] where only B passes shouldVisitMethod; A.m is visited with {B},
        // then B.m with the declaring types of its own overrides.
        Collection<IModelType> processedSubtypes = new ArrayList<IModelType>( lastMethodIndex );
        boolean[] abMethodsToBeVisited = new boolean[lastMethodIndex];
        for( int i = 0; i < lastMethodIndex; i++ ) {
          IModelType declaringType = aMethods[i].getDeclaringType();
          if( shouldVisitMethod( declaringType ) ) {
            abMethodsToBeVisited[i] = true;
            processedSubtypes.add( declaringType );
          }
        }

        visitor.visit( lastMethod, processedSubtypes );

        for( int i = 0; i < lastMethodIndex; i++ ) {
          if( abMethodsToBeVisited[i] ) {
            IModelMethod method = aMethods[i];
            // Each override excludes its own overriding subtypes, dropping the last graph entry in
            // the same way as visitMethodCall.
            IModelMethod[] deniedMethods = _methodCallGraph.getPossibleCallTargets( new CallTarget( method, method.getDeclaringType() ) );
            Collection<IModelType> subtypes = UCollection.createLinkedHashSet( deniedMethods.length - 1 );
            for( int j = 0; j < deniedMethods.length - 1; j++ ) {
              subtypes.add( deniedMethods[j].getDeclaringType() );
            }
            visitor.visit( aMethods[i], subtypes );
          }
        }
      }
    }

    /**
     * The base visitor keeps every target; the validating subclass overrides this to apply
     * assignability.
     */
    protected boolean shouldVisitMethod( IModelType declaringType )
    {
      return true;
    }
  }
}
