/*
 * Serializes method CFGs by swapping each IMethodCfg for a memento on write and rebuilding a
 * MethodCfg from it on read; any other object goes to the decorated language policy. The memento
 * keeps an optimized CFG whose elements are re-initialized through a FakeElementsStorage that maps
 * real elements and exception blocks to placeholder objects. The placeholder-to-real maps are
 * serialized with it. On restore, the same storage class with those maps turns the placeholders
 * back into the deserialized real objects. Placeholders act only as map keys, and their
 * identity-based equality is what ties both sides together.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.optimized.MethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.UOptimizedCfg;
import com.ellelia.flowanalysis.common.cfg.element.storage.AbstractFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.repository.api.IMemento;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.SerializationPolicyDecorator;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CFG serialization policy. Fake Control Flow Elements are stored in serialized CFGs instead of
 * references to real elements.
 */
public class CfgSerializationPolicy extends SerializationPolicyDecorator {

  /**
   * Create a CFG serialization policy.
   * 
   * @param languagePolicy -- a serialization policy for the language used by this policy.
   */
  public CfgSerializationPolicy(ISerializationPolicy languagePolicy) {
    super( languagePolicy );
  }

  /**
   * Only IMethodCfg instances are wrapped; every other object gets the decorated policy's
   * replacement.
   */
  @Override
  public Object replaceObject(Object obj) throws IOException {
    if (obj instanceof IMethodCfg) {
      return new MethodCfgMemento( (IMethodCfg)obj );
    }
    return super.replaceObject( obj );
  }

  @Override
  public Object resolveObject(Object obj) throws IOException {
    // The decorated policy resolves first, so a memento it returns is turned into the restored
    // object here; any other result is returned unchanged.
    obj = super.resolveObject( obj );
    if (obj instanceof IMemento) {
      return ((IMemento)obj).restoreObject();
    }
    return obj;
  }

  /**
   * A memento for the method CFG.
   */
  protected static class MethodCfgMemento implements IMemento {

    private static final long serialVersionUID = 1L;

    /**
     * Method descriptors copied from the source CFG and passed unchanged to the MethodCfg built on
     * restore.
     */
    private final String _sLanguage;
    private final int _languageVersion;
    private final IModelMethod _method;
    private final MethodParameterScope _scope;

    /**
     * Optimized graph that is serialized; after the constructor its elements hold placeholders
     * where they held real elements and blocks.
     */
    private final ICfg _cfg;

    /**
     * Placeholder-to-real maps filled by embedFakeCfes and serialized with the memento. Lookups
     * succeed only with the very placeholder instances the elements hold, which Java serialization
     * keeps shared within one stream. LinkedHashMap rehashes its keys when read back, so identity
     * hash codes still match.
     */
    private final Map<IControlFlowElement,IControlFlowElement> _fakeToRealCfesMap = new LinkedHashMap<IControlFlowElement,IControlFlowElement>();
    private final Map<IExceptionBlock,IExceptionBlock> _fakeToRealExceptionBlocks = new LinkedHashMap<IExceptionBlock,IExceptionBlock>();

    private final char _flags;
    private final String _sVersion;

    MethodCfgMemento(IMethodCfg methodCfg) {
      _sLanguage = methodCfg.getLanguage();
      _languageVersion = methodCfg.getLanguageVersion();
      _method = methodCfg.getMethod();
      _scope = methodCfg.getParameterScope();
      // The casts to ROControlFlowElement in substituteElements rely on the elements of this
      // optimized graph being of that type.
      _cfg = UOptimizedCfg.optimize( methodCfg ); // get optimized CFG
      _flags = methodCfg.getFlags();
      _sVersion = methodCfg.getCfgVersion();

      // Must come after _cfg is set, since it re-initializes the elements of _cfg in place.
      embedFakeCfes( _cfg, _fakeToRealCfesMap, _fakeToRealExceptionBlocks );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.xtest.repository.api.IMemento#restoreObject()
     */
    @Override
    public Object restoreObject() {

      // Reverse direction of embedFakeCfes: lookups now go from placeholder to real element or
      // block.
      FakeElementsStorage storage =
                                    new FakeElementsStorage( _fakeToRealCfesMap,
                                                             _fakeToRealExceptionBlocks );
      // values() are the deserialized real elements; each is re-initialized so placeholders are
      // swapped for the matching real objects before the graph is wrapped.
      substituteElements( _fakeToRealCfesMap.values(), storage );

      // Leader and terminals are read after substitution, so the new MethodCfg gets the relinked
      // graph.
      return new MethodCfg( _sLanguage, _languageVersion, _method, _scope, _cfg.getLeader(),
                            _cfg.getTerminals(), _flags, _sVersion );
    }

    private static void embedFakeCfes(ICfg cfg,
                                      Map<IControlFlowElement,IControlFlowElement> fakeToRealCfesMap,
                                      Map<IExceptionBlock,IExceptionBlock> fakeToRealExceptionBlocks) {
      // Real-to-placeholder maps used only while embedding; they are not stored in the memento.
      Map<IControlFlowElement,IControlFlowElement> realToFakeCfesMap = new IdentityHashMap();
      Map<IExceptionBlock,IExceptionBlock> realToFakeExceptionBlocks = new LinkedHashMap<IExceptionBlock,IExceptionBlock>();

      // Every element gets its placeholder in this first pass, before any substitution, because an
      // element may refer to elements the iteration has not reached yet.
      for (IControlFlowElement cfe : cfg) {
        FakeControlFlowElement fakeCfe = new FakeControlFlowElement();

        fakeToRealCfesMap.put( fakeCfe, cfe );
        realToFakeCfesMap.put( cfe, fakeCfe );

        IExceptionBlock exceptionBlock = cfe.getContainingBlock();
        // A block containing several elements gets one placeholder, found by equals on the real
        // block. Only blocks that directly contain some element are mapped, so asking the storage
        // for any other block makes getExceptionBlock throw.
        if (exceptionBlock != null && !realToFakeExceptionBlocks.containsKey( exceptionBlock )) {
          FakeExceptionBlock fakeExceptionBlock = new FakeExceptionBlock();
          fakeToRealExceptionBlocks.put( fakeExceptionBlock, exceptionBlock );
          realToFakeExceptionBlocks.put( exceptionBlock, fakeExceptionBlock );
        }
      }

      FakeElementsStorage storage =
                                    new FakeElementsStorage( realToFakeCfesMap,
                                                             realToFakeExceptionBlocks );
      // Second pass: each real element is re-initialized through the real-to-placeholder storage.
      substituteElements( realToFakeCfesMap.keySet(), storage );
    }

    private static void substituteElements(Collection<IControlFlowElement> roCfes,
                                           IFAElementsStorage storage) {
      for (Iterator<IControlFlowElement> iterator = roCfes.iterator(); iterator.hasNext();) {
        // A non-ROControlFlowElement here throws ClassCastException; initialize gets the element
        // itself together with the storage that maps its references.
        ROControlFlowElement cfe = (ROControlFlowElement)iterator.next();
        cfe.initialize( storage, cfe );
      }
    }
  }

  /**
   * Returns the element mapped to the given Control Flow Element or exception block.
   */
  private static class FakeElementsStorage extends AbstractFAElementsStorage {

    /**
     * Maps are held as passed, so one class serves both directions depending on which maps the
     * caller supplies.
     */
    private final Map<IControlFlowElement,IControlFlowElement> _cfeMap;
    private final Map<IExceptionBlock,IExceptionBlock> _exceptionBlocksMap;

    FakeElementsStorage(Map<IControlFlowElement,IControlFlowElement> cfeMap,
                        Map<IExceptionBlock,IExceptionBlock> exceptionBlocksMap) {

      _cfeMap = cfeMap;
      _exceptionBlocksMap = exceptionBlocksMap;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage#getCFE(com.
     * parasoft.flowanalysis.common.cfg.element.IControlFlowElement)
     */
    public IControlFlowElement getCFE(IControlFlowElement cfe) {
      // An element missing from the map yields null here, while a missing exception block throws.
      return _cfeMap.get( cfe );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage#getExceptionBlock
     * (com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock)
     */
    public IExceptionBlock getExceptionBlock(IExceptionBlock exceptionBlock) {
      // A null block means the element lies in no exception block, so null passes through.
      if (exceptionBlock == null) {
        return null;
      }

      IExceptionBlock result = _exceptionBlocksMap.get( exceptionBlock );

      // A non-null block without a mapping fails at once instead of leaving a null where a block
      // was referenced.
      if (result == null) {
        throw new IllegalStateException("Exception block is missing for "
          + exceptionBlock);
      }

      return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage#
     * getSimpleExpressions(com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression[])
     */
    public ISimpleExpression[] getSimpleExpressions(ISimpleExpression[] simpleExpressions) {
      // preserve expressions
      return simpleExpressions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage#getOptimizedScope(com
     * .parasoft.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope)
     */
    public VariableVisibilityScope getOptimizedScope(VariableVisibilityScope variables) {
      // preserve the original scope
      return variables;
    }
  }

  /**
   * Fake control flow element that is used as substitution of real element in serialized CFGs.
   * All methods except equals and hashCode throw UnsupportedOperationException.
   */
  private static class FakeControlFlowElement implements IPossibleTerminal {

    private static final long serialVersionUID = 1L;

    /**
     * Every behavioural method throws, so any code that treats a placeholder as a real element
     * fails immediately.
     */
    public void accept(ICfgElementVisitor visitor) {
      throw new UnsupportedOperationException();
    }

    public ISimpleExpression[] getAccessedValues() {
      throw new UnsupportedOperationException();
    }

    public IExceptionBlock getContainingBlock() {
      throw new UnsupportedOperationException();
    }

    public IMethodCfg getCfg() {
      throw new UnsupportedOperationException();
    }

    public long getFlags() {
      throw new UnsupportedOperationException();
    }

    public IControlFlowElement[] getPossibleNextFlowElements() {
      throw new UnsupportedOperationException();
    }

    public IControlFlowElement[] getPreviousFlowElements() {
      throw new UnsupportedOperationException();
    }

    public void setPreviousFlowElements(IControlFlowElement[] previous) {
      throw new UnsupportedOperationException();
    }

    public SourceLocation getSourceLocation() {
      throw new UnsupportedOperationException();
    }

    public int getId() {
      throw new UnsupportedOperationException();
    }

    public void processControlFlowElement(ICfgProcessor writer) {
      throw new UnsupportedOperationException();
    }

    public void readControlFlowElement(ICfgReadProcessor reader) {
      throw new UnsupportedOperationException();
    }

    public LoopDescriptor getLoopDescriptor() {
      throw new UnsupportedOperationException();
    }

    public void setLoopDescriptor(LoopDescriptor loopDescriptor) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object other) {
      // Object identity: two placeholders are never equal, so each key names exactly one real
      // element.
      return super.equals( other );
    }

    @Override
    public int hashCode() {
      // Identity hash, consistent with equals.
      return super.hashCode();
    }

    public ISimpleExpression[] getAdditionalAccessedValues() {
      throw new UnsupportedOperationException();
    }

    public void setAdditionalAccessedValues(ISimpleExpression[] values) {
      throw new UnsupportedOperationException();
    }

    public IModelMethod[] getAdditionalUsedMethods() {
      throw new UnsupportedOperationException();
    }

    public void setAdditionalUsedMethods(IModelMethod[] methods) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Placeholder for an exception block; like FakeControlFlowElement it serves only as a map key
   * and each structural method throws.
   */
  private static class FakeExceptionBlock implements IExceptionBlock, Serializable {

    private static final long serialVersionUID = 9148044757291362468L;

    @Override
    public IControlFlowElement getLeader() {
      throw new UnsupportedOperationException();
    }

    @Override
    public IPossibleTerminal[] getTerminals() {
      throw new UnsupportedOperationException();
    }

    public FlowGraphIterator backwardIterator() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<IControlFlowElement> iterator() {
      throw new UnsupportedOperationException();
    }

    @Override
    public IExceptionBlock getContainingBlock() {
      throw new UnsupportedOperationException();
    }

    public void processCfg(ICfgProcessor processor) {
      throw new UnsupportedOperationException();
    }

    public void readCfg(ICfgReadProcessor reader) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object other) {
      // Identity equality keeps stateless placeholders apart, one per real block.
      return super.equals( other );
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }
  }

}
