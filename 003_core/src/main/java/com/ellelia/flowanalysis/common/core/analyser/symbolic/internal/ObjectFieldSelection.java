/*
 * Region operation that selects a field of an object. The superclass holds the field, and accept
 * calls the visitor's overload for this class.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.language.IModelField;

/**
 * An object field selection operation.
 */
public final class ObjectFieldSelection extends FieldSelection {

  public ObjectFieldSelection( IModelField field ) {
    super( field );
  }

  @Override
  public void accept( IRegionOperationVisitor visitor ) {
    visitor.visit( this );
  }

}
