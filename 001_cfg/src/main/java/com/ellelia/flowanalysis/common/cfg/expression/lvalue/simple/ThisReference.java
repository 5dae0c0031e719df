/*
 * Models the this reference as an l-value whose identity is its type. get(IModelType) asks the
 * configured type-info provider for the this-reference type. get(IModelGeneralType) then returns
 * the instance stored in a static concurrent map or stores a new one. readResolve routes
 * deserialized objects through that lookup. equals and hashCode go by type only, while the name
 * and the id come from the type's language dialect.
 */
package com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple;

import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.utils.UConfiguration;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Represents the reference to the object under construction. Instances are cached per type
 * and obtained through the static get methods.
 * 
 */
public class ThisReference extends SimpleLValue implements INamedVariable {

	private static final long serialVersionUID = 1L;

/**
 * Builds an instance outside the map. It still equals the stored instance of the same type because
 * equals compares types.
 */
public ThisReference(ICfgReadProcessor reader) {
    super(reader);
  }

  private ThisReference(IModelGeneralType type) {
    super(type);
  }

  @Override
  public String getName() {
    // Needs a resolvable type: if getType returns null, this call fails.
    return getType().getLanguageDialect().getThisReferenceName();
  }

  @Override
  public int getId() {
    // XOR of the base id with the hash of the dialect's name.
    return super.getId() ^ getName().hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * A null type yields null. A LanguageModelException from the provider is rethrown unchecked as
   * IllegalStateException.
   */
  public static ThisReference get(IModelType type) {
    try {
      if (type == null) {
        return null;
      } else {
        IModelGeneralType thisReferenceType = UConfiguration.getTypeInfoProvider().getThisReferenceType(type);
        return get(thisReferenceType);
      }
    } catch (LanguageModelException e) {
      throw new IllegalStateException("Problem getting ThisReference for the type.", e);
    }
  }

  /**
   * Clears the cache of references.
   */
  public static synchronized void clearCache() {
    // Later get calls create fresh instances that are not identical to earlier ones, though they
    // stay equal by type.
    _REFERENCES.clear();
  }

  @Override
  public boolean equals(Object other) {
    // Requires the exact same class, so an instance of a subclass never equals one of this class.
    if (other == null || other.getClass() != this.getClass()) {
      return false;
    } else {
      return ((ThisReference)other).getType().equals(this.getType());
    }
  }

  @Override
  public int hashCode() {
    return getType().hashCode();
  }

  protected Object readResolve() {
    // Swaps a deserialized copy for the instance stored for its type, creating that instance if
    // none is stored.
    return get(getType());
  }

  @Override
  public void processExpression(ICfgProcessor writer) {
    super.processExpression(writer);
  }
  
  public static ThisReference get(IModelGeneralType thisReferenceGeneralType) {
    // Check then putIfAbsent: if two threads race, putIfAbsent returns the instance that won. The
    // loser's new object is dropped, so every caller gets the same one.
    ThisReference result = _REFERENCES.get(thisReferenceGeneralType);
    if (result == null) {
      final ThisReference newReference = new ThisReference(thisReferenceGeneralType);
      result = _REFERENCES.putIfAbsent(thisReferenceGeneralType, newReference);
      if (result == null) {
        result = newReference;
      }
    }
    return result;
  }

  private static final ConcurrentHashMap<IModelGeneralType, ThisReference> _REFERENCES = new ConcurrentHashMap<IModelGeneralType, ThisReference>();

  @Override
  public long getFlags() {
    return 0;
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
