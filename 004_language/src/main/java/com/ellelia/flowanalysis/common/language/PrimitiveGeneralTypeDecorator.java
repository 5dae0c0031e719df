/*
 * Wraps another primitive type and holds only a model identifier for it. Nearly every type query
 * resolves that identifier and passes the call on to the wrapped model. The wrapped reference
 * comes either from a live type or, when the type is rebuilt by a creation processor, from its
 * "DecoratedObject" entry. processElement writes the identifier under that same key. The unique
 * key combines the superclass key with the wrapped identifier, so decorators over different types
 * get different keys.
 */
package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;

public class PrimitiveGeneralTypeDecorator extends PrimitiveGeneralType {
  private static final long serialVersionUID = -3827421658165597650L;

  /**
   * Every forwarding method resolves this through getModel on each call, so replacing it with
   * setDecorated changes all later answers at once.
   */
  private IModelId<PrimitiveGeneralType> _decoratedId;

  /**
   * Relies on the implicit no-argument superclass constructor; only the wrapped identifier is
   * recorded here.
   */
  public PrimitiveGeneralTypeDecorator(PrimitiveGeneralType decorated) {
    _decoratedId = ModelIdFactory.getModelIdentifier(decorated);
  }

  public PrimitiveGeneralTypeDecorator(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
    super(elementCreationProcessor, sKey);
    // Reads the same "DecoratedObject" key that processElement writes, so a processed decorator
    // can be rebuilt with its wrapped reference.
    _decoratedId = elementCreationProcessor.getModel("DecoratedObject");
  }

  @Override
  public boolean isUnsigned() {
    return _decoratedId.getModel().isUnsigned();
  }

  @Override
  public IModelGeneralType getArrayType(int[] aDimensions) {
    return _decoratedId.getModel().getArrayType(aDimensions);
  }

  @Override
  public IModelGeneralType getByRefType() {
    return _decoratedId.getModel().getByRefType();
  }

  @Override
  public IModelGeneralType getComponentType() {
    return _decoratedId.getModel().getComponentType();
  }

  @Override
  public int[] getDimensions() {
    return _decoratedId.getModel().getDimensions();
  }

  @Override
  public IModelGeneralType getPointerType() {
    return _decoratedId.getModel().getPointerType();
  }

  @Override
  public IModelProject getProject() {
    return _decoratedId.getModel().getProject();
  }

  @Override
  public boolean isVoid() {
    return _decoratedId.getModel().isVoid();
  }

  public PrimitiveGeneralType getDecorated() {
    return _decoratedId.getModel();
  }

  public void setDecorated(PrimitiveGeneralType decorated) {
    _decoratedId = ModelIdFactory.getModelIdentifier(decorated);
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return _decoratedId.getModel().getLanguageDialect();
  }

  @Override
  public String getName() {
    return _decoratedId.getModel().getName();
  }

  @Override
  public IModelGeneralType getConstType() {
    return _decoratedId.getModel().getConstType();
  }

  @Override
  public IModelGeneralType getNonConstType() {
    return _decoratedId.getModel().getNonConstType();
  }

  @Override
  public IModelGeneralType getVolatileType() {
    return _decoratedId.getModel().getVolatileType();
  }

  @Override
  public IModelGeneralType getNonVolatileType() {
    return _decoratedId.getModel().getNonVolatileType();
  }

  @Override
  public IModelGeneralType getAtomicType() {
    return _decoratedId.getModel().getAtomicType();
  }

  @Override
  public IModelGeneralType getNonAtomicType() {
    return _decoratedId.getModel().getNonAtomicType();
  }

  @Override
  public IModelGeneralType getTypedef(String sName) {
    return _decoratedId.getModel().getTypedef(sName);
  }

  @Override
  public IModelGeneralType getTypedefBaseType() {
    return _decoratedId.getModel().getTypedefBaseType();
  }

  @Override
  public int getSize() {
    return _decoratedId.getModel().getSize();
  }

  @Override
  public void setSize(int size) {
    // Writes through to the wrapped model, so the new size is seen by every holder of that model,
    // not only by this decorator.
    _decoratedId.getModel().setSize(size);
  }

  @Override
  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    // The superclass state is written first, then the wrapped identifier. The wrapped model is
    // then queued, so it is processed alongside the reference to it.
    super.processElement(languageElementProcessor);
    languageElementProcessor.processString("DecoratedObject", _decoratedId.getId());
    languageElementProcessor.addToProcessingStack(_decoratedId.getModel());
  }

  @Override
  protected String calculateUniqueKey() {
    // The superclass key alone would not tell decorators over different types apart. Appending the
    // wrapped identifier before hashing gives each decorated type its own key.
    StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
    sb.append(_decoratedId.getId());
    return LangKeyGenUtil.hashLanguageElement(sb.toString());
  }
}
