/*
 * Walks a constructor's linked list of member initializers and turns each one into control-flow
 * elements appended to a shared sub-graph. Direct and virtual base-class inits go to
 * handleDirectBaseClass and field inits to handleField, both supplied by subclasses. A delegating
 * init is passed to DynamicInitParser with the this reference, and any other kind becomes an
 * unprocessed-code element. The constructor captures the builder, this reference and declaring
 * type once from the context, so the context must already hold the builder of the constructor
 * being built.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.exceptions.GraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgConstructorInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgDynamicInit;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.a_constructor_init_kind_tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract class which creates base class init and field init parts of constructor cfg.
 */
public abstract class InitHandler {

  protected ICfgBuildingContext _context;
  protected IRWCfg _subCfg;
  protected CfgBuilder _builder;
  protected final ThisReference _thisReference;
  /**
   * Field inits are resolved by name against this type.
   */
  private final IModelType _declaringType;

  /**
   * List of elements of the sub-graph collected after handling an init.
   */
  protected List<ControlFlowElement> _additionalElements = null;

  protected InitHandler(ICfgBuildingContext context, IRWCfg subCfg) {
    _context = context;
    _subCfg = subCfg;
    _builder = context.getBuilder();
    _thisReference = _builder.getThisReference();
    _declaringType = _builder.getMethod().getDeclaringType();
  }

  /**
   * Processes inits in list order until getNext returns null; an init that canBeHandled rejects is
   * skipped without touching _additionalElements.
   */
  public void handleInits(IEdgConstructorInit init) throws LanguageModelException, GraphCreationException {
    while (init != null) {
      if (canBeHandled(init)) {
        SourceLocation sourceLocation = getSourceLocation(init);
        int initKind = init.getKind();
        if (initKind == a_constructor_init_kind_tag.cik_direct_base_class.swigValue()) {
          handleDirectBaseClass(init, sourceLocation);
        }
        else if (initKind == a_constructor_init_kind_tag.cik_virtual_base_class.swigValue()) {
          // The virtual-init flag is set only around this base-class call, so elements appended
          // for this init carry it and later inits do not.
          _builder.setFlagsToBeAppended(UCfeFlags.VIRTUAL_INIT_CONSTRUCTOR_CALL);
          handleDirectBaseClass(init, sourceLocation);
          _builder.clearFlagsToBeAppended(UCfeFlags.VIRTUAL_INIT_CONSTRUCTOR_CALL);
        }
        else if (initKind == a_constructor_init_kind_tag.cik_field.swigValue()) {
          // A missing field or field name is looked up as the empty name. When no field is found,
          // the init is skipped with a warning, and getNext is called before continue because the
          // continue bypasses the loop's own advance at the bottom.
          String sFieldName = (init.getField() != null ? init.getField().getName() : "");
          sFieldName = (sFieldName == null ? "" : sFieldName);
          IModelField field = UModelField.findField(sFieldName, _declaringType);
          if (field == null) {
            Logger.INSTANCE.warn("Constructor init is ignored");
            init = init.getNext();
            continue;
          }
          // When the init itself has no source location, the field's initializer range is used
          // instead.
          if (sourceLocation == null) {
            sourceLocation = _context.getRangeFactory().getSourceLocation(init.getField().getInitializer_range());
          }
          handleField(init, init.getField().getInitializer(), field, CppGeneralTypeFactory.getType(init.getField().getType(), _context.getParseContext()), sourceLocation);
        }
        else if (initKind == a_constructor_init_kind_tag.cik_delegation.swigValue()) {
          IEdgDynamicInit initializer = init.getInitializer();
          // A delegation without an initializer is skipped with a warning, in the same way as an
          // unresolved field.
          if (initializer == null) {
            Logger.INSTANCE.warn("Constructor init is ignored");
            init = init.getNext();
            continue;
          }
          DynamicInitParser.parse(_context, _thisReference, null, initializer, _subCfg, sourceLocation, null);
        }
        else {
          GraphProducer.createUnprocessedCodeElement(_context, 1, sourceLocation, "Constructor init kind '" //$NON-NLS-1$
              + a_constructor_init_kind_tag.swigToEnum(initKind) + "' is not supported yet.", _subCfg); //$NON-NLS-1$
        }
        // collect the elements of the sub-graph
        _additionalElements = new ArrayList<ControlFlowElement>();
        // The list is rebuilt from the whole sub-graph after each handled init. It therefore
        // reflects the sub-graph as of the latest handled init, including elements appended before
        // handleInits, and leaves out entries that are not ControlFlowElement.
        Iterator<IControlFlowElement> iter = _subCfg.iterator();
        while (iter.hasNext()) {
          IControlFlowElement next = iter.next();
          if (next instanceof ControlFlowElement) {
            _additionalElements.add((ControlFlowElement) next);
          }
        }

      }
      init = init.getNext();
    }

  }

  /**
   * Can yield null for an init without a usable range; the field branch checks for this and falls
   * back.
   */
  protected final SourceLocation getSourceLocation(IEdgConstructorInit init) {
    return _context.getRangeFactory().getSourceLocation(init.getCtor_init_range());
  }

  /**
   * Accepts every init by default; subclasses override this to skip some kinds.
   */
  protected boolean canBeHandled(IEdgConstructorInit init) {
    return true;
  }

  protected abstract void handleField(IEdgConstructorInit init, IEdgDynamicInit initializer, IModelField field, IModelGeneralType fieldType, SourceLocation sourceLocation)
      throws LanguageModelException, GraphCreationException;

  protected abstract void handleDirectBaseClass(IEdgConstructorInit init, SourceLocation sourceLocation) throws LanguageModelException, GraphCreationException;
}
