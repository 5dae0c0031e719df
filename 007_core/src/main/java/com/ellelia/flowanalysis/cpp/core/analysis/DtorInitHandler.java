/*
 * Builds the destructor-side counterpart of a constructor-init list: it emits destructor calls
 * into the sub-CFG inherited from InitHandler, together with the _context, _thisReference and
 * _builder fields. canBeHandled accepts only initializers of kind dik_none. For any other kind it
 * records an unprocessed-code element and rejects the entry. handleField destroys a member through
 * a this-relative field access. handleDirectBaseClass calls the base destructor directly on the
 * this reference.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodFactory;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgConstructorInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_dynamic_init_kind_tag;

/**
 * {@link InitHandler} implementation for destructors.
 */
public final class DtorInitHandler extends InitHandler {
  
  public DtorInitHandler(ICfgBuildingContext context, IRWCfg subCfg) {
    super(context, subCfg);
  }
  
  /**
   * A null initializer is rejected without any diagnostic. Only dik_none passes. Any other kind
   * leaves an unprocessed-code element in _subCfg that names the kind, and the method still
   * returns false.
   */
  protected boolean canBeHandled(IEdgConstructorInit init) {
    IEdgDynamicInit initializer = init.getInitializer();
    if (initializer == null) {
      return false;
    }
    short dynamicInitKind = (short)initializer.getKind();
    if (dynamicInitKind == a_dynamic_init_kind_tag.dik_none.swigValue()) {
      return true;
    }
    GraphProducer.createUnprocessedCodeElement(_context, 1,
                                               getSourceLocation(init),
                                               "Dynamic init kind '" + a_dynamic_init_kind_tag.swigToEnum(dynamicInitKind) + "' is not supported for destructor",
                                               _subCfg);
    return false;
  }
  
  protected void handleField(IEdgConstructorInit init, IEdgDynamicInit fieldInit, IModelField field, IModelGeneralType fieldType, SourceLocation sourceLocation) throws LanguageModelException, GraphCreationException {
    // The entry's own initializer takes priority, and the field's initializer is the fallback. If
    // both are null, nothing is emitted. Once an initializer exists, a missing destructor routine
    // is treated as a model error rather than skipped.
    IEdgDynamicInit initializer = init.getInitializer();
    if (initializer == null) {
      initializer = fieldInit;
    }
    if (initializer == null) {
      return; 
    }
    IEdgRoutine destructorRoutine = initializer.getDestructor();
    if (destructorRoutine == null) {
      throw new LanguageModelException("Null destructorRoutine");
    }
    ICppModelMethod destructor = CppMethodFactory.getMethod(destructorRoutine, _context.getParseContext());
    // The destructor target is the member reached through _thisReference, not a standalone
    // variable, so the call acts on this object's subobject.
    FieldAccess instanceField = GraphProducer.getInstanceField(field, fieldType, _thisReference);
    UDestructor.appendDestructorCall(_context, _subCfg, instanceField, destructor);
  }
  
  protected void handleDirectBaseClass(IEdgConstructorInit init, SourceLocation sourceLocation) throws LanguageModelException {
    IEdgDynamicInit initializer = init.getInitializer();
    if (initializer == null) {
      return; 
    }
    ICppModelMethod destructor = CppMethodFactory.getMethod(initializer.getDestructor(), _context.getParseContext());
    // The receiver is the this reference and the argument list is empty, so the base-class
    // destructor runs on the current object itself.
    MethodCall.ComponentsBundle bundle = new MethodCall.ComponentsBundle(destructor, _thisReference, USimpleExpression.EMPTY, null);
    _subCfg.append(_builder.createMethodCall(sourceLocation, bundle, false, false));
  }
  
}
