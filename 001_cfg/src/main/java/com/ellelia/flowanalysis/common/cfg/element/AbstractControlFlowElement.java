/*
 * Holds the state every control-flow element shares: the owning graph, source location, flag bits,
 * loop descriptor, extra accessed values and extra used methods. processControlFlowElement writes
 * the persisted fields under fixed string keys, and readControlFlowElement reads them back under
 * the same keys, so the two must change together. The owning graph is not among the written fields
 * and is attached separately through setContainingGraph.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;
import com.ellelia.xtest.common.UArrays;

public abstract class AbstractControlFlowElement extends PrintableControlFlowElement
{
  @Override
  public ISimpleExpression[] getAdditionalAccessedValues()
  {
    // Returns the stored array itself, not a copy, so changes the caller makes to it change this
    // element.
    return _additionalAccessedValues;
  }

  @Override
  public void setAdditionalAccessedValues(final ISimpleExpression[] values)
  {
    _additionalAccessedValues = values;
  }

  @Override
  public IModelMethod[] getAdditionalUsedMethods()
  {
    // Methods are kept as model identifiers, so each call maps them back to models and copies the
    // result into an array sized to the identifier count.
    return LanguageModelUtils
        .arrayOfIdentifiersToListOfModels(_additionalUsedMethods).toArray(
            new IModelMethod[_additionalUsedMethods.length]);
  }

  @Override
  public void setAdditionalUsedMethods(final IModelMethod[] values)
  {
    // An empty input keeps the previous identifiers rather than clearing them, so this setter can
    // replace the list but cannot reset it to empty.
    if(UArrays.isEmpty(values))
    {
      return;
    }

    // Only identifiers are stored; getAdditionalUsedMethods turns them back into models on demand.
    _additionalUsedMethods = ModelIdFactory.getArrayOfModelIdentifiers(values);
  }

  @Override
  public final long getFlags()
  {
    return _flags;
  }

  @Override
  public final IMethodCfg getCfg()
  {
    return _graph;
  }

  /**
   * The graph is not written by processControlFlowElement, so after readControlFlowElement it
   * keeps its earlier value (null on a new instance) until this is called.
   */
  public final void setContainingGraph(final IMethodCfg graph)
  {
    this._graph = graph;
  }

  @Override
  public final SourceLocation getSourceLocation()
  {
    return _sourceLocation;
  }

  public final void setSourceLocation(final SourceLocation sourceLocation)
  {
    this._sourceLocation = sourceLocation;
  }

  /**
   * Replaces all flag bits at once; a caller adding one bit must OR it into getFlags() first, as
   * the subclasses do.
   */
  protected final void setFlagsImpl(final long flag)
  {
    this._flags = flag;
  }

  @Override
  public LoopDescriptor getLoopDescriptor()
  {
    return _loopDescriptor;
  }

  @Override
  public void setLoopDescriptor(final LoopDescriptor loopDescriptor)
  {
    this._loopDescriptor = loopDescriptor;
  }

  protected AbstractControlFlowElement()
  {
  }

  protected AbstractControlFlowElement(final SourceLocation elementLocation)
  {
    _sourceLocation = elementLocation;
  }

  @Override
  public void processControlFlowElement(final ICfgProcessor writer)
  {
    // Writes five fields, and readControlFlowElement must read the same keys; a new persisted
    // field needs an entry in both methods.
    writer.processSourceLocation(_sourceLocation, _SRC);
    writer.processLong(_flags, _FLAGS);
    writer.processLoopDescriptor(_loopDescriptor, _LOOP_DESCRIPTOR);
    writer.processExprArray(_additionalAccessedValues, _ADD_ACCESSED_VALUES);
    writer.processModelIdArray(_additionalUsedMethods, _ADD_USED_METHODS);
  }

  @Override
  public void readControlFlowElement(final ICfgReadProcessor reader)
  {
    // Overwrites every persisted field from the values stored under the keys that
    // processControlFlowElement writes, and leaves the graph reference untouched.
    _sourceLocation = reader.readSourceLocation(_SRC);
    _flags = reader.readLong(_FLAGS);
    _loopDescriptor = reader.readLoopDescriptor(_LOOP_DESCRIPTOR);
    _additionalAccessedValues = reader.readExpressionArray(
        _ADD_ACCESSED_VALUES, ISimpleExpression.class);
    _additionalUsedMethods = reader.readModelArray(
        _ADD_USED_METHODS, IModelMethod.class);
  }

  @Override
  public boolean equals(final Object obj)
  {
    // No field of this class is compared here; the superclass alone decides equality and hashing,
    // so the two stay consistent.
    return super.equals(obj);
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }

  private static final long serialVersionUID = 1L;

  /**
   * Owning method graph. It is assigned after construction and is not persisted.
   */
  private IMethodCfg _graph = null;
  private SourceLocation _sourceLocation = null;
  /**
   * Bit set of element properties; subclasses add marks such as declaration, default definition or
   * array deallocation.
   */
  private long _flags = 0;

  private LoopDescriptor _loopDescriptor = null;

  private ISimpleExpression[] _additionalAccessedValues = USimpleExpression.EMPTY;
  private IModelId<IModelMethod>[] _additionalUsedMethods = IModelId.EMPTY;

  /**
   * Keys shared by the write and read methods; renaming one stops data written under the old key
   * from being read back.
   */
  private static final String _SRC = "src"; //$NON-NLS-1$
  private static final String _FLAGS = "flags"; //$NON-NLS-1$
  private static final String _LOOP_DESCRIPTOR = "loopDescriptor"; //$NON-NLS-1$
  private static final String _ADD_ACCESSED_VALUES = "addAccessedValues"; //$NON-NLS-1$

  private static final String _ADD_USED_METHODS = "addUsedMethods"; //$NON-NLS-1$

}
