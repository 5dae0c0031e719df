/*
 * Turns a control-flow graph into a DOM XML document: a Cfg element with the graph's leader, each
 * flow element reached by the forward iterator, its terminals, method parameters and global
 * variables, followed by ExceptionBlocks and Scopes sections. dumpGraphToXml runs the steps in a
 * fixed order. dumpCfg gives every element a dense local id, writes the elements and, as it goes,
 * records each scope, exception block and global variable it meets in instance lists.
 * dumpExceptionBlocks and dumpScopes then write those lists, using list positions as ids so the
 * references written earlier match. All of this state sits in instance fields and is cleared after
 * each dump, which is why the entry point is synchronized.
 */
package com.ellelia.flowanalysis.common.cfg.dumper;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.ITrySubordinateBlock;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.element.optimized.MethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.NamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.LocalScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.iterator.CfgShortestWeightPathFinder;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphForwardAllIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.BackwardCfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgFlags;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.common.xml.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts CFGs (CFEs and kinda CFG metadata) into XML documents.
 */
public class BasicCfgXmlDumper implements ICfgXmlDumper {

  /**
   * The flag only controls whether SourceRef elements carry the source file path; without it the
   * output does not depend on where the sources were located.
   */
  public BasicCfgXmlDumper(boolean bDumpFile) {
    _bDumpFile = bDumpFile;
  }

  /**
   * Creates an XML document containing for a given CFG.
   * @param graph the CFG to be converted
   * @return newly created XML document
   * @throws XMLException error during creation of the XML document
   * @throws FatalGraphCreationException unexpected CFG structure (for example, unknown type of CFE)
   */
  @Override
  public synchronized Document dumpGraphToXml(ICfg graph) throws XMLException, FatalGraphCreationException {
    try {
      // The meter is a single static instance shared by all dumpers, so timings from every
      // instance are added together; stop sits in the outer finally so it runs even when dumping
      // throws.
      _DUMP_XML_METER.start();
      // The graph is stored in a field because nearly every helper reads it indirectly, for
      // example through the id map or the distance finders.
      _graph = graph;
      try {
        // The document and root must exist before any createElement call, since every node is
        // created from _document.
        initializeDumping(ELEMENT_ROOT);
        // Must run first: it fills _cfe2id and registers the scopes, exception blocks and globals
        // that the next two steps write.
        dumpCfg();
        // Runs before dumpScopes because scope blocks register their scopes while being dumped,
        // and those scopes then have to appear in the Scopes section.
        dumpExceptionBlocks();
        // Runs last so that every scope registered by elements or blocks, plus all of their
        // enclosing scopes, is listed.
        dumpScopes();
      } finally {
        // Resets the per-dump collections even after a failure, so ids from one graph cannot leak
        // into the next dump; _document is not reset here, so the result can still be returned.
        clear();
      }
      // The returned document is the one built above; the field keeps pointing to it until the
      // next call replaces it.
      return _document;
    } finally {
      _DUMP_XML_METER.stop();
    }
  }

  /**
   * Each call starts from a new empty document, so documents returned earlier are never changed by
   * later dumps.
   */
  private final void initializeDumping(String sRootElement) throws XMLException {
    _document = XMLUtil.getCleanXmlDocument();
    _root = _document.createElement(sRootElement);
    _document.appendChild(_root);
  }

  /**
   * Empties every list and map whose positions serve as XML ids; the distance finders and _graph
   * are left alone and are overwritten by the next dumpCfg.
   */
  private void clear() {
    _nonscopeVars.clear();
    _scopes.clear();
    _exceptionBlocks.clear();
    _cfe2id.clear();
    _lValueDumper.clear();
  }

  /**
   * Returns the scope's position in _scopes and appends it first if it is missing, so ids are
   * handed out in order of first appearance: the first scope met gets 0, the next new one 1.
   * Lookup uses equals, so equal scopes share one id.
   */
  private int getScopeLocalId(VariableVisibilityScope scope) {
    int scopeIndex = _scopes.indexOf(scope);
    if (scopeIndex == -1) {
      // Appending to the end keeps the positions of earlier scopes fixed, so ids already written
      // into the document stay valid.
      _scopes.add(scope);
      scopeIndex = _scopes.indexOf(scope);
    }
    return scopeIndex;
  }

  /**
   * Used only for the side effect of registering the scope; the id is not needed.
   */
  private void addScope(VariableVisibilityScope scope) {
    getScopeLocalId(scope);
  }

  /**
   * Same append-on-first-use scheme as for scopes: a block's id is its position in
   * _exceptionBlocks, and any block registered here is written later by dumpExceptionBlocks.
   */
  private int getExceptionBlockLocalId(IExceptionBlock exceptionBlock) {
    int blockIndex = _exceptionBlocks.indexOf(exceptionBlock);
    if (blockIndex == -1) {
      _exceptionBlocks.add(exceptionBlock);
      blockIndex = _exceptionBlocks.indexOf(exceptionBlock);
    }
    return blockIndex;
  }

  /**
   * Numbers the elements 0, 1, 2, ... in the graph's own iteration order; that order can differ
   * from the order in which dumpCfg writes elements, so localId values need not rise through the
   * XML.
   */
  private void assignIdsToGraphElements() {
    _cfe2id.clear();
    for (IControlFlowElement element : _graph) {
      // The next id is the current map size; with an identity map, two distinct element objects
      // always get separate ids, even if they compare equal.
      _cfe2id.put(element, UInteger.get(_cfe2id.size()));
    }
  }

  /**
   * Converts an element to the local id written into ref attributes; only elements numbered by
   * assignIdsToGraphElements have one.
   */
  protected final String getCfeId(IControlFlowElement element) throws FatalGraphCreationException {
    final Integer id = _cfe2id.get(element);
    if (id != null) {
      return id.toString();
    }

    // Reached when a link such as a next, prev, branch target or terminal points to an element
    // that the graph's iteration did not yield.
    throw new FatalGraphCreationException("id requested for not registered flow element (probably CFG has inconsistent links between elements");
  }

  /**
   * Every node is appended at once, so the order of calls on one parent sets the order of its
   * children in the XML.
   */
  protected final Element createElement(Node parent, String sElementName) {
    Element newElement = _document.createElement(sElementName);
    parent.appendChild(newElement);
    return newElement;
  }

  /**
   * Writes one flow element: a kind-specific node first, then shared children and attributes. The
   * instanceof checks run in order and the first match wins, so an element implementing several of
   * these interfaces is written according to the earliest one.
   */
  protected Element createElementForCfe(Node parent, IControlFlowElement cfe) throws FatalGraphCreationException {
    final Element cfeNode;
    if (cfe instanceof ISimpleAssignment) {
      cfeNode = createElementForDefinitionCfe(parent, (ISimpleAssignment) cfe);
    } else if (cfe instanceof IIfStatement) {
      cfeNode = createElementForIfStatement(parent, (IIfStatement) cfe);
    } else if (cfe instanceof IMethodCall) {
      cfeNode = createElementForMethodCall(parent, (IMethodCall) cfe);
    } else if (cfe instanceof IReturnStatement) {
      cfeNode = createElementForReturnStatement(parent, (IReturnStatement) cfe);
    } else if (cfe instanceof IAssert) {
      cfeNode = createElementForAssert(parent, (IAssert) cfe);
    } else if (cfe instanceof ISwitchStatement) {
      cfeNode = createElementForSwitchStatement(parent, (ISwitchStatement) cfe);
    } else if (cfe instanceof IThrowStatement) {
      cfeNode = createElementForThrowStatement(parent, (IThrowStatement) cfe);
    } else if (cfe instanceof IAcquireLockElement) {
      // Lock acquire and release, and deallocation, have no dedicated builder; their element name
      // comes from CfeDumper and only the locked expression or the freed value is added.
      cfeNode = createElement(parent, CfeDumper.getCfeType(cfe));
      addExpressionElement(cfeNode, ((IAcquireLockElement) cfe).getLocked());
    } else if (cfe instanceof IReleaseLockElement) {
      cfeNode = createElement(parent, CfeDumper.getCfeType(cfe));
      addExpressionElement(cfeNode, ((IReleaseLockElement) cfe).getLocked());
    } else if (cfe instanceof IUnprocessedCodeElement) {
      cfeNode = createElementForUnprocessedCodeElement(parent, (IUnprocessedCodeElement) cfe);
    } else if (cfe instanceof IDeallocation) {
      cfeNode = createElement(parent, CfeDumper.getCfeType(cfe));
      createElementForValue(cfeNode, ((IDeallocation) cfe).getDeallocatedObject());
    } else if (cfe instanceof ISimpleFlowElement) {
      cfeNode = createElement(parent, CfeDumper.getCfeType(cfe));
    } else {
      // Any other element kind stops the whole dump; the caller sees the exception and the finally
      // blocks still clear state.
      throw new FatalGraphCreationException("Unexpected CFE encountered.");
    }
    // These shared parts are added after the kind-specific children, so Next, Prev and SourceRef
    // always follow them inside the element node.
    createElementForNext(cfeNode, cfe);
    createElementForPrev(cfeNode, cfe);
    createElementForSourceLocation(cfeNode, cfe.getSourceLocation());
    setElementIdAttribute(cfeNode, cfe);
    setElementFlagsAttribute(cfeNode, cfe);
    setElementDistanceAttribute(cfeNode, cfe);
    // This registers the containing block, so it is later written in the ExceptionBlocks section
    // under the same id.
    setElementContainingBlockRefAttribute(cfeNode, cfe.getContainingBlock());
    return cfeNode;
  }

  /**
   * A return with no value produces an empty Return element apart from the shared parts added by
   * createElementForCfe.
   */
  protected Element createElementForReturnStatement(Node parent, IReturnStatement returnElement) throws FatalGraphCreationException {
    final Element returnStatementNode = createElement(parent, ELEMENT_RETURN);
    ISimpleExpression returnedValue = returnElement.getReturnedValue();
    if (returnedValue != null) {
      createElementForValue(returnStatementNode, returnedValue);
    }
    return returnStatementNode;
  }

  protected Element createElementForAssert(Node parent, IAssert assertElement) throws FatalGraphCreationException {
    final Element assertNode = createElement(parent, ELEMENT_ASSERT);
    processConditionalElement(assertNode, assertElement);
    return assertNode;
  }

  protected Element createElementForThrowStatement(Node parent, IThrowStatement throwElement) throws FatalGraphCreationException {
    final Element throwStatementNode = createElement(parent, ELEMENT_THROW);
    createElementForValue(throwStatementNode, throwElement.getThrownValue());
    return throwStatementNode;
  }

  protected Element createElementForDefinitionCfe(Node parent, ISimpleAssignment definitionCfe) throws FatalGraphCreationException {
    final Element definitionNode = createElement(parent, ELEMENT_DEFINITION);
    createElementForDefinition(definitionNode, definitionCfe);
    return definitionNode;
  }

  /**
   * Shared by plain assignments and by method calls that define a variable; a definition can
   * assign several left-hand values, and all of them go under one DefinedVariable element.
   */
  protected void createElementForDefinition(Element parent, IDefinition definition) throws FatalGraphCreationException {
    final IExpression definingExpression = definition.getDefiningExpression();
    final Element definedVarNode = createElement(parent, ELEMENT_DEFINED_VAR);
    for (ILValue definedVariable : definition.getDefinedVariables()) {
      createElementForValue(definedVarNode, definedVariable);
    }
    final Element definingExpressionNode = createElement(parent, ELEMENT_DEFINING_EXPRESSION);
    addExpressionElement(definingExpressionNode, definingExpression);
  }

  /**
   * Describes an expression with a type attribute, an operator or called method name where one
   * applies, its operand values, and extra children for type operators and allocations.
   */
  private void addExpressionElement(Element definingExpressionNode, IExpression definingExpression) throws FatalGraphCreationException {
    final String sType;
    // Expressions that are themselves flow elements, such as a method call used as a defining
    // expression, are named the same way as in the element list; others use their short class
    // name.
    if (definingExpression instanceof IControlFlowElement) {
      sType = CfeDumper.getCfeType((IControlFlowElement) definingExpression);
    } else {
      sType = extractClassName(definingExpression.getClass());
    }
    setAttribute(definingExpressionNode, ATTR_TYPE, sType);
    // The operator and method-call cases exclude each other; an expression that is neither gets
    // only its type and values.
    if (definingExpression instanceof OperatorExpression) {
      setAttribute(definingExpressionNode, ATTR_OPERATOR,
                   ((OperatorExpression) definingExpression).getOperator().getPresentationId());
    } else if (definingExpression instanceof IMethodCall) {
      setAttribute(definingExpressionNode, ATTR_METHOD_CALL,
                   ((IMethodCall) definingExpression).getTargetMethod().getName());
    }
    // Nothing is written when the expression has no values, because appendValueList skips empty
    // arrays.
    appendValueList(definingExpressionNode,
                    definingExpression.getValues(),
                    ELEMENT_VALUES);
    // Type operators such as casts or instance checks also carry the type they test or convert to,
    // written as a general-type reference.
    if (definingExpression instanceof TypeOperatorExpression) {
      final Element typeOperandNode = createElement(definingExpressionNode, ELEMENT_TYPE_OPERAND);
      TypeOperatorExpression typeOperator = (TypeOperatorExpression) definingExpression;
      createElementForGeneralType(typeOperandNode, typeOperator.getTypeOperand());
    }
    // The Allocation child appears only when a value provider exists, and then holds that
    // provider's toString text.
    if (definingExpression instanceof AllocationExpression) {
      final IValueProvider valueProvider = ((AllocationExpression) definingExpression).getValueProvider();
      if (valueProvider != null) {
        Element node = createElement(definingExpressionNode, ELEMENT_ALLOCATION);
        setAttribute(node, ATTR_VALUE_PROVIDER, valueProvider.toString());
      }
    }
  }

  /**
   * Returns the simple class name without any nested-class suffix. For example, Class.toString
   * gives "class com.x.Outer$Inner"; the text after the last dot is "Outer$Inner", and cutting at
   * the first '$' leaves "Outer". Anonymous classes such as "Outer$1" are also written as "Outer".
   */
  private static String extractClassName(Class<?> clazz) {
    String className = clazz.toString();
    int start = className.lastIndexOf('.') + 1;
    int end = className.indexOf('$', start);
    if (end == -1) {
      className = className.substring(start);
    } else {
      className = className.substring(start, end);
    }
    return className;
  }


  /**
   * The ref attribute holds the callee's full method name; a target object is written only for
   * calls that have one.
   */
  protected Element createElementForMethodCall(Node parent, IMethodCall methodCallElement) throws FatalGraphCreationException {
    final Element methodCallNode = createElement(parent, ELEMENT_METHOD_CALL);

    setAttribute(methodCallNode, ATTR_REF,
                 UModelMethod.getFullMethodName(methodCallElement.getTargetMethod(), false));

    ITyped targetObject = methodCallElement.getTargetObject();
    if (targetObject != null) {
      Element targetObjectNode = createElement(methodCallNode, ELEMENT_TARGET_OBJECT);
      createElementForValue(targetObjectNode, targetObject);
    }

    // A call that stores its result is written as a definition with DefinedVariable and
    // DefiningExpression children; only calls without a defined variable list their arguments
    // under a Parameters element.
    if (methodCallElement.getDefinedVariable() != null) {
      createElementForDefinition(methodCallNode, methodCallElement);
    } else {
      ISimpleExpression[] aParameterValues = methodCallElement.getParameters();
      appendValueList(methodCallNode, aParameterValues, ELEMENT_PARAMETERS);
    }

    return methodCallNode;
  }

  /**
   * The kind string comes from CfeDumper and the free-text description becomes the value
   * attribute, with line breaks flattened by setAttribute.
   */
  protected Element createElementForUnprocessedCodeElement(Node parent, IUnprocessedCodeElement element) {
    final Element xmlElement = createElement(parent, ELEMENT_UNPROCESSED_CODE_ELEMENT);
    final Element description = createElement(xmlElement, ELEMENT_DESCRIPTION);
    setAttribute(description, ATTR_TYPE, CfeDumper.dumpUnprocessedElementKind(element));
    setAttribute(description, ATTR_VALUE, element.getDescription());
    return xmlElement;
  }

  /**
   * Null values leave the attribute out entirely, and each run of CR and LF characters becomes a
   * single space, so "a\r\nb" is written as "a b" and every attribute fits on one line.
   */
  private static void setAttribute(final Element description, final String name, final String value) {
    if (value != null) {
      description.setAttribute(name, _ENDLINE_PATTERN.matcher(value).replaceAll(" "));
    }
  }

  private static final Pattern _ENDLINE_PATTERN = Pattern.compile("[\r\n]+");

  /**
   * Then and Else elements are always present; each has a ref attribute only when that branch
   * target is not null.
   */
  protected Element createElementForIfStatement(Node parent, IIfStatement ifElement) throws FatalGraphCreationException {
    final Element ifStatementNode = createElement(parent, ELEMENT_IF);
    processConditionalElement(ifStatementNode, ifElement);
    final Element thenElement = createElement(ifStatementNode, ELEMENT_THEN);
    setElementRefAttribute(thenElement, ifElement.getThenFlowElement());

    final Element elseElement = createElement(ifStatementNode, ELEMENT_ELSE);
    setElementRefAttribute(elseElement, ifElement.getElseFlowElement());
    return ifStatementNode;
  }

  /**
   * Each case becomes a Case element holding its target ref, its constant and its own source
   * location; the Default element is always added, even when the switch has no default target.
   */
  protected Element createElementForSwitchStatement(Node parent, ISwitchStatement switchElement) throws FatalGraphCreationException {
    final Element switchStatementNode = createElement(parent, ELEMENT_SWITCH);
    processConditionalElement(switchStatementNode, switchElement);
    final SwitchCase[] aCases = switchElement.getCases();
    for (int i=0; i<aCases.length; i++) {
      final Constant constant = aCases[i].getConstant();
      final Element caseNode = createElement(switchStatementNode, ELEMENT_CASE);
      setElementRefAttribute(caseNode, aCases[i].getFlowElement());
      createElementForConstant(caseNode, constant);
      createElementForSourceLocation(caseNode, aCases[i].getSourceLocation());
    }
    Element defaultNode = createElement(switchStatementNode, ELEMENT_DEFAULT);
    setElementRefAttribute(defaultNode, switchElement.getDefaultFlowElement());
    return switchStatementNode;
  }

  /**
   * Writes a value by dispatching on its class. Most kinds become a leaf element, while array
   * length, field access and pointer dereference call this method again for their inner value, so
   * nested expressions become nested elements.
   */
  protected Element createElementForValue(Node parent, ISimpleExpression value) throws FatalGraphCreationException {
    final Element result;
    // Scoped variables share one extra step after the branch: a scopeRef attribute that also
    // registers the scope for the Scopes section.
    if (value instanceof IScopedVariable) { // temporaries, local vars, class fields, params
      if (value instanceof TemporaryVariable) {
        result = createElementForTmpVar(parent, (TemporaryVariable) value, false);
      } else if (value instanceof NamedVariable) {
        result = createElementForNamedVar(parent, (NamedVariable) value);
      } else { // value instanceof IParameter
        result = createElementForUnnamedParameter(parent, (IParameter) value);
      }
      setElementScopeRefAttribute(result, ((IScopedVariable) value).getScope());
    } else if (value instanceof ThisReference) {
      result = createElementForThisReference(parent, (ThisReference) value);
    } else if (value instanceof GlobalVariable) {
      result = createElementForGlobalVar(parent, (GlobalVariable) value);
    } else if (value instanceof FieldAccess) {
      result = createElementForField(parent, (FieldAccess) value);
    } else if (value instanceof Constant) {
      result = createElementForConstant(parent, (Constant) value);
    } else if (NullReference.INSTANCE.equals(value)) {
      result = createElement(parent, ELEMENT_NULL_REFERENCE);
    } else if (value instanceof ArrayLengthAccess) {
      result = createElement(parent, ELEMENT_ARRAY_LENGTH_ACCESS);
      createElementForValue(result, ((ArrayLengthAccess) value).getArray());
    } else if (value instanceof ArrayInitExpression) {
      result = createElementForArrayInit(parent, value);
    } else if (value instanceof ArrayElementAccess) {
      result = createElementForArrayElementAccess(parent, (ArrayElementAccess) value);
    } else if (value instanceof UnknownTypedValue) {
      result = createElementForUnknownTypedValue(parent, (UnknownTypedValue) value);
    } else if (value instanceof PointerDeref) {
      result = createElementForPointerDeref(parent, (PointerDeref) value);
    } else if (value instanceof VariableWrapper) {
      result = createElementForValue(parent, ((VariableWrapper) value).getOriginalVariable());
    } else {
      // A null value ends up here and is reported as "null" instead of causing a
      // NullPointerException while the message is built.
      throw new FatalGraphCreationException("Unsupported type of `Value' encountered:" +
          (value == null ? "null" : value.getClass().getName()));
    }
    return result;
  }

  /**
   * Unlike appendValueList, this always creates the Values child, even for an array initializer
   * with no elements.
   */
  private Element createElementForArrayInit(Node parent, ISimpleExpression value) throws FatalGraphCreationException {
    Element node = createElement(parent, ELEMENT_ARRAY_INIT_EXPRESSION);
    Element lenNode = createElement(node, ELEMENT_VALUES);
    for (ISimpleExpression elementValue : ((ArrayInitExpression) value).getValues()) {
      createElementForValue(lenNode, elementValue);
    }
    return node;
  }

  /**
   * The name text comes from the localized l-value dumper, so temporaries inside the access are
   * numbered the same way as in TmpVar elements.
   */
  private Element createElementForArrayElementAccess(Node parent, ArrayElementAccess arrayAccess) {
    Element varNode = createElement(parent, ELEMENT_ARRAY_ELEMENT_ACCESS);
    setAttribute(varNode, ATTR_NAME, _lValueDumper.dump(arrayAccess));
    return varNode;
  }

  protected Element createElementForNamedVar(Node parent, NamedVariable var) {
    Element varNode = createElement(parent, ELEMENT_VAR);
    setAttribute(varNode, ATTR_NAME, var.getName());
    return varNode;
  }

  /**
   * Parameters without a name are identified only by their toString text.
   */
  protected Element createElementForUnnamedParameter(Node parent, IParameter parameter) {
    Element varNode = createElement(parent, ELEMENT_VAR);
    setAttribute(varNode, ATTR_TOSTRING, parameter.toString());
    return varNode;
  }

  /**
   * Each global met here is also added to _nonscopeVars, which dumpCfg writes under NonscopeVars
   * once all elements are done; the linked set keeps first-seen order and drops duplicates.
   */
  protected Element createElementForGlobalVar(Node parent, GlobalVariable globalVariable) {
    Element varNode = createElement(parent, ELEMENT_GLOBAL_VAR);
    setAttribute(varNode, ATTR_NAME, globalVariable.getName());
    _nonscopeVars.add(globalVariable);
    return varNode;
  }

  /**
   * Writes the access path as name text, the declaring type's fully qualified name and the field's
   * type, then writes the object the field is read from as a nested value.
   */
  protected Element createElementForField(Node parent, FieldAccess var) throws FatalGraphCreationException {
    final Element varNode = createElement(parent, "Field");
    setAttribute(varNode, ATTR_NAME, _lValueDumper.dump(var));
    setAttribute(varNode, "declaringType", var.getField().getDeclaringType().getFullyQualifiedName());
    setAttribute(varNode, "generalType", var.getType().getName());
    createElementForValue(varNode, var.getParent());
    return varNode;
  }

  /**
   * The localId is the temporary's number from the localized dumper, not its scope position.
   * References inside flow elements pass false, so fullScope only shows in scope and parameter
   * listings.
   */
  protected Element createElementForTmpVar(Node parent, TemporaryVariable var, boolean addFullScopeAttribute) {
    Element result = createElement(parent, ELEMENT_TMP_VAR);
    setAttribute(result, ATTR_LOCAL_ID, _lValueDumper.getLocalizedVariableId(var).toString());
    if (addFullScopeAttribute && var.hasFullScopeLife()) {
      setAttribute(result, ATTR_FULL_SCOPE, Boolean.TRUE.toString());
    }
    return result;
  }

  /**
   * The constant's text form is taken from UConstant and is followed by a general-type reference
   * for its type.
   */
  protected Element createElementForConstant(Node parent, Constant constant) {
    final Element constantNode = createElement(parent, ELEMENT_CONSTANT);
    String sValue = UConstant.dumpConstantValue(constant, false);
    setAttribute(constantNode, ATTR_VALUE, sValue);
    createElementForGeneralType(constantNode, constant.getType());
    return constantNode;
  }

  protected Element createElementForUnknownTypedValue(Node parent, UnknownTypedValue value) {
    final Element variableNode = createElement(parent, ELEMENT_UNKNOWN_TYPED_VALUE);
    createElementForGeneralType(variableNode, value.getType());
    return variableNode;
  }

  /**
   * The pointer expression is written as a nested value inside the PointerDeref element.
   */
  private Element createElementForPointerDeref(Node parent, PointerDeref deref) throws FatalGraphCreationException {
    final Element varNode = createElement(parent, "PointerDeref");
    createElementForValue(varNode, deref.getPointer());
    return varNode;
  }

  /**
   * A this reference carries only its type; no name is written.
   */
  protected Element createElementForThisReference(Node parent, ThisReference thisReference) {
    final Element thisNode = createElement(parent, ELEMENT_THIS_REFERENCE);
    createElementForGeneralType(thisNode, thisReference.getType());
    return thisNode;
  }

  /**
   * A reflection failure is logged as a warning and swallowed, so the dump goes on and the parent
   * element simply has no type reference.
   */
  protected void createElementForGeneralType(Element parent, IModelGeneralType type) {
    try {
      LanguageElementDumper.dumpGeneralTypeRef(type, parent, false);
    } catch (LanguageElementDumper.ReflectionException e) {
      Logger.INSTANCE.warn(e);
    }
  }

  /**
   * Writes one Scope element: its id, method and kind, a link to its enclosing scope, and its
   * declared members in a fixed order.
   */
  protected Element createElementForScope(Node parent, VariableVisibilityScope scope) {
    final Element scopeNode = createElement(parent, ELEMENT_SCOPE);
    setScopeNodeAttributes(scopeNode, scope);
    final VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
    createRelatedScopeElement(scopeNode, ELEMENT_ENCLOSING_SCOPE, enclosingScope);
    // The TreeSet sorts the members with _comparatorForLocalVariable, so named variables come
    // first in name order and unnamed ones follow by localized id; the order is stable from one
    // run to the next.
    Set<IScopedVariable> declaredVariables = new TreeSet<>(_comparatorForLocalVariable);
    declaredVariables.addAll(Arrays.asList(scope.getMembers()));
    appendScopeVariables(scopeNode, declaredVariables, ELEMENT_VARIABLES);
    return scopeNode;
  }

  /**
   * Lists variables with their types under one wrapper element; temporaries that know their source
   * location also get a SourceRef.
   */
  private void appendScopeVariables(Element parent, Collection<? extends ISimpleLValue> variables, String sElementName) {
    // An empty collection adds no wrapper element at all.
    if (variables.isEmpty()) {
      return;
    }
    final Node variablesNode = createElement(parent, sElementName);
    for (ISimpleLValue variable : variables) {
      Element variableNode = createScopeVariableNode(variablesNode, variable);
      createElementForGeneralType(variableNode, variable.getType());
      if (variable instanceof TemporaryVariable) {
        SourceLocation sourceLocation = ((TemporaryVariable) variable).getSourceLocation();
        if (sourceLocation != null) {
          createElementForSourceLocation(variableNode, sourceLocation);
        }
      }
    }
  }

  /**
   * The scope is already in _scopes when this runs, so indexOf returns the same id used in
   * scopeRef attributes elsewhere.
   */
  private void setScopeNodeAttributes(Element scopeNode, VariableVisibilityScope scope) {
    setAttribute(scopeNode, ATTR_LOCAL_ID, Integer.toString(_scopes.indexOf(scope)));
    String sScopeType = null;
    final String sMethodName = scope.getMethod().getName();
    setAttribute(scopeNode, ATTR_METHOD, sMethodName);
    // Scopes that are neither parameter nor local scopes get no scopeType attribute, because
    // setAttribute skips null.
    if (scope instanceof ParameterScope) {
      sScopeType = VALUE_SCOPE_TYPE_PARAM;
    } else if (scope instanceof LocalScope) {
      sScopeType = VALUE_SCOPE_TYPE_LOCAL;
    }
    setAttribute(scopeNode, ATTR_SCOPE_TYPE, sScopeType);
  }

  /**
   * Temporaries become TmpVar elements with fullScope set where it applies; other variables become
   * Var elements identified by name when they have one and by toString otherwise, plus a short
   * class-name type.
   */
  private Element createScopeVariableNode(Node variablesNode, ISimpleLValue var) {
    if (var instanceof TemporaryVariable) {
      TemporaryVariable tmpVar = (TemporaryVariable) var;
      return createElementForTmpVar(variablesNode, tmpVar, true);
    }
    Element currentVariableNode = createElement(variablesNode, ELEMENT_VAR);
    if (var instanceof INamedVariable) {
      setAttribute(currentVariableNode, ATTR_NAME, ((INamedVariable) var).getName());
    } else {
      setAttribute(currentVariableNode, ATTR_TOSTRING, var.toString());
    }
    setAttribute(currentVariableNode, ATTR_TYPE, extractClassName(var.getClass()));
    return currentVariableNode;
  }

  /**
   * The link is written only when the related scope is registered; collectAllScopes runs first, so
   * each listed scope's enclosing scope is already in the list.
   */
  private void createRelatedScopeElement(Node parent, String sRelatedElementName, VariableVisibilityScope scope) {
    if (scope != null) {
      final int scopeLocalId = _scopes.indexOf(scope);
      if (scopeLocalId != -1) {
        Element relatedScopeNode = createElement(parent, sRelatedElementName);
        String sId = Integer.toString(scopeLocalId);
        setAttribute(relatedScopeNode, ATTR_SCOPE_REF, sId);
      }
    }
  }

  /**
   * The localId attribute is set only for blocks that are already registered, so unregistered
   * blocks appear without one.
   */
  protected Element createElementForExceptionBlock(Node parent, IExceptionBlock block, String name) {
    final Element blockNode = createElement(parent, name);
    int blockLocalId = _exceptionBlocks.indexOf(block);
    if (blockLocalId != -1) {
      setAttribute(blockNode, ATTR_LOCAL_ID, Integer.toString(blockLocalId));
    }
    return blockNode;
  }

  /**
   * Shared by if, switch and assert elements: the value that selects the branch goes under a
   * ControlValue element.
   */
  protected void processConditionalElement(Node element, IConditional conditional) throws FatalGraphCreationException {
    final Element controlValueNode = createElement(element, ELEMENT_CONTROL_VALUE);
    createElementForValue(controlValueNode, conditional.getControlValue());
  }
  /**
   * Adds a "localId" attribute with the CFE's id local to this dump and an "id"
   * attribute with the decimal string representation of the given CFE ID.
   *
   * @param element XML element to which the ID attributes are to be added
   * @param cfe CFE whose IDs will be added
   * @throws FatalGraphCreationException if the given CFE has no local ID assigned
   */
  protected void setElementIdAttribute(Element element, IControlFlowElement cfe) throws FatalGraphCreationException {
    setAttribute(element, ATTR_LOCAL_ID, getCfeId(cfe));
    setAttribute(element, ATTR_ID, Integer.toString(cfe.getId()));
  }

  /**
   * Both finders are built in dumpCfg, so this is valid only during dumpCfg; distances are
   * weighted shortest paths, forward from the leader and backward from the terminals.
   */
  protected void setElementDistanceAttribute(Element element, IControlFlowElement cfe) {
    setAttribute(element, ATTR_DISTANCE_FROM_LEADER, Integer.toString(_distanceFromLeader.getDistance(cfe)));
    setAttribute(element, ATTR_DISTANCE_FROM_TERMINALS, Integer.toString(_distanceFromTerminals.getDistance(cfe)));
  }

  /**
   * A null target leaves out the ref attribute, so a missing branch target appears as an element
   * without ref.
   */
  protected void setElementRefAttribute(Element element, IControlFlowElement referredCfe) throws FatalGraphCreationException {
    if (referredCfe != null) {
      setAttribute(element, ATTR_REF, getCfeId(referredCfe));
    }
  }

  /**
   * Joins the local ids with commas, for example targets with ids 3 and 7 give "3,7". The array
   * must hold at least one element, which is why the next and prev writers check the length first.
   */
  protected void setElementRefAttribute(Element element, IControlFlowElement[] aReferredCfe) throws FatalGraphCreationException {
    StringBuilder sb = new StringBuilder(getCfeId(aReferredCfe[0]));
    for (int i=1; i<aReferredCfe.length; i++) {
      sb.append(',');
      sb.append(getCfeId(aReferredCfe[i]));
    }
    setAttribute(element, ATTR_REF, sb.toString());
  }

  /**
   * Looking up the id also registers the scope, which is how scopes met inside values reach the
   * Scopes section.
   */
  protected void setElementScopeRefAttribute(Element element, VariableVisibilityScope scope) {
    setAttribute(element, ATTR_SCOPE_REF, Integer.toString(getScopeLocalId(scope)));
  }

  /**
   * Registering the block here is what later puts it in the ExceptionBlocks section.
   */
  protected void setElementContainingBlockRefAttribute(Element element, final IExceptionBlock containingBlock) {
    if (containingBlock != null) {
      setAttribute(element, ATTR_EXCEPTION_BLOCK_REF, Integer.toString(getExceptionBlockLocalId(containingBlock)));
    }
  }

  /**
   * Zero flags add no attribute; otherwise the bits are written in the readable form given by
   * UCfeFlags.
   */
  protected void setElementFlagsAttribute(Element element, IControlFlowElement cfe) {
    final long flags = cfe.getFlags();
    if (flags != 0) {
      setAttribute(element, ATTR_FLAGS, UCfeFlags.getFlagsPresentation(flags));
    }
  }

  /**
   * An empty array adds no list element at all.
   */
  private void appendValueList(Node parent, ISimpleExpression[] aValues, String sListElementName) throws FatalGraphCreationException {
    if (aValues.length > 0) {
      final Element paramsNode = createElement(parent, sListElementName);
      for (int i=0; i<aValues.length; i++) {
        createElementForValue(paramsNode, aValues[i]);
      }
    }
  }

  /**
   * Builds the Cfg section. The distance finders and ids have to be ready before any element is
   * written, since every element reads both.
   */
  protected void dumpCfg() throws FatalGraphCreationException {
    _distanceFromLeader = CfgShortestWeightPathFinder.getShortestDistanceProvider(_graph,
                                                                                  ForwardCfeIterationDirection.INSTANCE,
                                                                                  CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS);
    _distanceFromTerminals = CfgShortestWeightPathFinder.getShortestDistanceProvider(_graph,
                                                                                     BackwardCfeIterationDirection.INSTANCE,
                                                                                     CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS);
    // Ids must be assigned before the leader ref below, because getCfeId throws for elements it
    // has not seen.
    assignIdsToGraphElements();
    final MethodParameterScope scope;
    final String sMethodId;
    // Only method graphs carry a parameter scope and a method name; for other graphs both the id
    // and name attributes are empty strings and no Parameters list is written.
    if (_graph instanceof MethodCfg) {
      final MethodCfg methodCfg = (MethodCfg) _graph;
      scope = methodCfg.getParameterScope();
      sMethodId = UModelMethod.getFullMethodName(methodCfg.getMethod(), false);
    } else {
      sMethodId = "";// not very good solution, as if method is unknown then this information is lost
      scope = null;
    }
    final Element cfgNode = createElement(_root, ELEMENT_CFG);
    setAttribute(cfgNode, ATTR_ID, sMethodId);
    setCfgFlagsAttribute(cfgNode, _graph);
    final Element methodNode = createElement(cfgNode, ELEMENT_METHOD);
    setAttribute(methodNode, ATTR_NAME, sMethodId);
    final Element leaderNode = createElement(cfgNode, ELEMENT_LEADER);
    setElementRefAttribute(leaderNode, _graph.getLeader());
    final Element elementsNode = createElement(cfgNode, ELEMENT_ELEMENTS);
    int elementsCount = 0;
    // Writing elements is what fills _scopes, _exceptionBlocks and _nonscopeVars as a side effect;
    // count records how many elements this iterator visited.
    Iterator<IControlFlowElement> iter = FlowGraphForwardAllIterator.iterator(_graph);
    while (iter.hasNext()) {
      createElementForCfe(elementsNode, iter.next());
      ++elementsCount;
    }
    setAttribute(elementsNode, ATTR_COUNT, Integer.toString(elementsCount));
    final Element terminalsNode = createElement(cfgNode, ELEMENT_TERMINALS);
    final IControlFlowElement[] aTerminals = _graph.getTerminals();
    for (int i=0; i<aTerminals.length; i++) {
      final Element cfeNode = createElement(terminalsNode, ELEMENT_CFE);
      setElementRefAttribute(cfeNode, aTerminals[i]);
    }
    // Parameters are written after the elements, in the order the scope returns them, using the
    // same variable format as scope members.
    if (scope != null) {
      appendScopeVariables(cfgNode, Arrays.asList(scope.getParameters()), ELEMENT_PARAMETERS);
    }
    // This has to come after the element loop, since globals are collected only while values are
    // written.
    appendScopeVariables(cfgNode, _nonscopeVars, ELEMENT_NONSCOPE_VARS);
  }

  /**
   * Only method graphs have flags; they are stored as a char, and a zero value adds no attribute.
   */
  private void setCfgFlagsAttribute(Element element, ICfg cfg) {
    if (cfg instanceof IMethodCfg) {
      final char flags = (((IMethodCfg) cfg).getFlags());
      if (flags != 0) {
        setAttribute(element, ATTR_FLAGS, UCfgFlags.getFlagsPresentation(flags));
      }
    }
  }

  /**
   * The Scopes element is created before the scopes are collected, but it is filled only after
   * collection, so it lists every scope in id order.
   */
  protected void dumpScopes() {
    final Node scopesNode = createElement(_root, ELEMENT_SCOPES);
    // Adds all enclosing scopes before writing, so EnclosingScope links can always resolve to an
    // id.
    collectAllScopes();
    _scopes.forEach((scope) -> createElementForScope(scopesNode, scope));
  }

  /**
   * Walks only the scopes present at the start; scopes it adds are enclosing scopes that the
   * recursion has already followed up their own chain.
   */
  private void collectAllScopes() {
    final int initialScopesCount = _scopes.size();
    for (int i=0; i<initialScopesCount; ++i) {
      collectAllRelatedScopes(_scopes.get(i));
    }
  }

  /**
   * Climbs the enclosing chain to its top, registering each scope on the way; scopes already
   * present keep their ids.
   */
  private void collectAllRelatedScopes(VariableVisibilityScope scope) {
    VariableVisibilityScope enclosingScope = scope.getEnclosingScope();
    if (enclosingScope != null) {
      addScope(enclosingScope);
      collectAllRelatedScopes(enclosingScope);
    }
  }

  /**
   * When no flow element had a containing block, the ExceptionBlocks section is left out.
   */
  protected void dumpExceptionBlocks() throws FatalGraphCreationException {
    if (_exceptionBlocks.size() == 0) {
      return;
    }
    Node exceptionBlocksNode = createElement(_root, ELEMENT_EXCEPTION_BLOCKS);
    // The size is read again each round, because writing a block can register new ones (its try or
    // finally block, its containing block, its catch blocks), and those are then written in the
    // same pass.
    for (int i=0; i<_exceptionBlocks.size(); i++) {
      IExceptionBlock block = _exceptionBlocks.get(i);
      createElementForExceptionBlock(exceptionBlocksNode, block);
    }
  }

  /**
   * Writes one block with its kind, its links to related blocks by local id, its leader and
   * terminals, the caught types for try blocks, and the scope reference for scope blocks.
   */
  protected void createElementForExceptionBlock(Node parent, IExceptionBlock block) throws FatalGraphCreationException {
    final Element blockNode = createElementForExceptionBlock(parent, block, ELEMENT_EXCEPTION_BLOCK);
    String sType = getBlockName(block);
    setAttribute(blockNode, ATTR_TYPE, sType);
    // Catch and finally blocks point back to their try block; any other block is treated as a try
    // block and points to its finally block if it has one.
    if (block instanceof ITrySubordinateBlock) {
      setAttribute(blockNode, ATTR_TRY_BLOCK_REF,
          String.valueOf(getExceptionBlockLocalId(((ITrySubordinateBlock) block).getTryBlock())));
    } else {
      IFinallyBlock finallyBlock = ((ITryBlock) block).getFinallyBlock();
      if (finallyBlock != null) {
        setAttribute(blockNode, ATTR_FINALLY_BLOCK_REF,
            String.valueOf(getExceptionBlockLocalId(finallyBlock)));
      }
    }
    IExceptionBlock containingBlock = block.getContainingBlock();
    if (containingBlock != null) {
      setAttribute(blockNode, ATTR_CONTAINING_BLOCK,
          String.valueOf(getExceptionBlockLocalId(containingBlock)));
    }
    // Leader and terminal refs need local ids, so every block's leader and terminals must be
    // elements of the graph being dumped.
    createLeaderAndTerminals(block, blockNode);
    if (block instanceof ITryBlock) {
      createsElementsForExceptionsCaught((ITryBlock) block, blockNode);
    }
    // Registering the scope here is why dumpScopes has to run after this section.
    if (block instanceof IScopeBlock) {
      setElementScopeRefAttribute(blockNode, ((IScopeBlock) block).getScope());
    }
  }

  /**
   * A SourceRef element is always added; a missing location is marked with range-unknown="true"
   * and has no line attributes and no FirstLine child.
   */
  protected void createElementForSourceLocation(Element parent, SourceLocation sourceLocation) {
    final Element element = createElement(parent, SOURCE_REFERENCE);
    if (sourceLocation != null) {
      // The path goes through PathMapper before being written, so the written form depends on that
      // mapper's configuration.
      if (_bDumpFile) {
        setAttribute(element, ATTR_FILE,
            PathMapper.getInstance().unifyPath(sourceLocation.getFile().getAbsolutePath()));
      }
      setAttribute(element, ATTR_SRC_START_LINE, String.valueOf(sourceLocation.getStartLine()));
      setAttribute(element, ATTR_SRC_START_LINE_OFFSET, String.valueOf(sourceLocation.getStartLineOffset()));
      setAttribute(element, ATTR_SRC_END_LINE, String.valueOf(sourceLocation.getEndLine()));
      setAttribute(element, ATTR_SRC_END_LINE_OFFSET, String.valueOf(sourceLocation.getEndLineOffset()));
    } else {
      setAttribute(element, ATTR_SRC_UNAVAILABLE, "true");
    }
    createFirstSourceLine(element, sourceLocation);
  }

  /**
   * An element without successors gets no Next element, which also keeps empty arrays away from
   * the comma-joining ref writer.
   */
  protected void createElementForNext(Node element, IControlFlowElement cfe) throws FatalGraphCreationException {
    final IControlFlowElement[] nextCfes = cfe.getPossibleNextFlowElements();
    if (nextCfes.length > 0) {
      final Element nextNode = createElement(element, ELEMENT_NEXT);
      setElementRefAttribute(nextNode, nextCfes);
    }
  }

  /**
   * Same rule for predecessors: no Prev element when the array is empty.
   */
  private void createElementForPrev(Node parent, IControlFlowElement element) throws FatalGraphCreationException {
    final IControlFlowElement[] aPrevCfe = element.getPreviousFlowElements();
    if (aPrevCfe.length != 0) {
      final Element prevNode = createElement(parent, ELEMENT_PREV);
      setElementRefAttribute(prevNode, aPrevCfe);
    }
  }

  /**
   * The checks run in this order, so a block implementing several of these interfaces is named
   * after the first match.
   */
  private static String getBlockName(IExceptionBlock block) {
    if (block instanceof IScopeBlock) {
      return "ScopeBlock";
    }

    if (block instanceof ITryBlock) {
      return "TryBlock";
    }

    if (block instanceof ICatchBlock) {
      return "CatchBlock";
    }

    if (block instanceof IFinallyBlock) {
      return "FinallyBlock";
    }

    // An unknown block kind is not fatal: a warning is logged and its fully qualified class name
    // is written as the type.
    final String sTypeName = block.getClass().getName();
    Logger.INSTANCE.warn("Unexpected element type: " + sTypeName);
    return sTypeName;
  }

  /**
   * Each catch block becomes an Exception element; a catch with several caught types joins their
   * names with "|", for example "A|B", and its blockRef also registers the catch block so it gets
   * dumped.
   */
  private void createsElementsForExceptionsCaught(ITryBlock tryBlock, Element blockNode) {
    final ICatchBlock[] aCatchBlocks = tryBlock.getCatchBlocks();
    final Element caughtsNode = createElement(blockNode, ELEMENT_CAUGHTS);
    for (int i=0; i < aCatchBlocks.length; i++) {
      IModelGeneralType[] caughtTypes = aCatchBlocks[i].getCaughtTypes();
      String[] asCaughtTypes = Arrays.stream(caughtTypes).map((t) -> t.getName()).toArray(String[]::new);
      Element caughtExceptionNode = createElement(caughtsNode, ELEMENT_EXCEPTION);
      setAttribute(caughtExceptionNode, ATTR_TYPE,
                   UString.concatenate(asCaughtTypes, "|"));
      setAttribute(caughtExceptionNode, ATTR_EXCEPTION_BLOCK_REF,
          String.valueOf(getExceptionBlockLocalId(aCatchBlocks[i])));
    }
  }

  /**
   * The Terminals element is always created, even when the block reports no terminals.
   */
  private void createLeaderAndTerminals(IExceptionBlock block, Element parent) throws FatalGraphCreationException {
    final Element leaderNode = createElement(parent, ELEMENT_LEADER);
    setElementRefAttribute(leaderNode, block.getLeader());
    final Element terminalsNode = createElement(parent, ELEMENT_TERMINALS);
    final IPossibleTerminal[] terminals = block.getTerminals();
    final int length = terminals.length;
    for (int i = 0; i < length; ++i) {
      IControlFlowElement terminal = terminals[i];
      final Element cfeNode = createElement(terminalsNode, ELEMENT_CFE);
      setElementRefAttribute(cfeNode, terminal);
    }
  }

  /**
   * The source attribute holds the annotated source text that SourceUtil builds for the location.
   */
  private void createFirstSourceLine(Element parent, SourceLocation sourceLocation) {
    if (sourceLocation == null) {
      return;
    }
    Element sourceLineNode = createElement(parent, ELEMENT_FIRST_LINE);
    String sourceStr = SourceUtil.getAnnotatedSourceReference(sourceLocation);
    setAttribute(sourceLineNode, ATTR_SRC_LINE, sourceStr);
  }

  /**
   * Creates a XML dump of a CFG. Any fatal exceptions are converted into the
   * dump itself.
   * @param cfg graph to be dumped
   * @param bDumpFile <code>true</code> to dump file, otherwise the file name isn't dumped,
   * i.e. the dump does not depend on the environment on which the flow analysis is performed
   * @return the graph's XML presentation
   */
  public static String getCfgScopelessDump(ICfg cfg, boolean bDumpFile) {
    try {
      // A new dumper is made for each call, so this helper does not share state or locking with
      // other instances.
      Document document = new BasicCfgXmlDumper(bDumpFile).dumpGraphToXml(cfg);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      XMLUtil.writeXmlDocument(document, outputStream);
      // The bytes are decoded with the platform's default charset.
      return outputStream.toString();
    } catch (Exception e) {
      Logger.INSTANCE.warn("Exception when dumping CFG", e);
      return (e.toString());
    }
  }

  // attributes

  private Document _document = null;
  /**
   * The root element that dumpCfg, dumpExceptionBlocks and dumpScopes add their sections to.
   */
  private Node _root = null;
  private ICfg _graph = null;
  /**
   * A scope's position in this list is its localId and scopeRef; entries are only ever appended
   * during a dump.
   */
  private final List<VariableVisibilityScope> _scopes = new ArrayList<>();
  /**
   * Globals met while writing values, in first-seen order, written under NonscopeVars at the end
   * of dumpCfg.
   */
  private final Set<GlobalVariable> _nonscopeVars = new LinkedHashSet<>();
  /**
   * Built in dumpCfg for each graph; they give the distanceFromTerminals and distanceFromLeader
   * values of every element.
   */
  private CfgShortestWeightPathFinder _distanceFromTerminals, _distanceFromLeader;
  /**
   * A block's position here is its localId and every block reference uses it; blocks are added on
   * first use and written by dumpExceptionBlocks.
   */
  private final List<IExceptionBlock> _exceptionBlocks = new ArrayList<>();
  /**
   * Keyed by object identity so each element object gets its own id whatever its equals does.
   */
  private final Map<IControlFlowElement, Integer> _cfe2id = new IdentityHashMap();
  /**
   * Names array and field accesses and numbers temporaries; its numbering is reset by clear after
   * each dump.
   */
  private final LocalizedTmpVarDumper _lValueDumper = new LocalizedTmpVarDumper() {
    @Override
    protected String dumpThisReference(final ThisReference expression) {
      return null;
    }
  };
  /**
   * Orders unnamed variables by their localized ids, lowest first.
   */
  private final Comparator<ISimpleLValue> _idComparatorForUnnamedValueSymbol = new Comparator<ISimpleLValue>() {
    @Override
    public int compare(ISimpleLValue first, ISimpleLValue second) {
      final int firstId = _lValueDumper.getLocalizedVariableId(first);
      final int secondId = _lValueDumper.getLocalizedVariableId(second);
      return firstId - secondId;
    }
  };
  /**
   * Sorts named variables before unnamed ones, named ones by name and unnamed ones by localized
   * id; for example a named "x", an unnamed id 2 and a named "a" sort as "a", "x", then id 2.
   */
  private final Comparator<ISimpleLValue> _comparatorForLocalVariable = new Comparator<ISimpleLValue>() {
    @Override
    public int compare(ISimpleLValue first, ISimpleLValue second) {
      final boolean firstNotNamed = !(first instanceof INamedVariable);
      final boolean secondNotNamed = !(second instanceof INamedVariable);
      if (firstNotNamed && secondNotNamed) {
        return _idComparatorForUnnamedValueSymbol.compare(first, second);
      }
      if (!firstNotNamed && !secondNotNamed) {
        return NameComparatorForNamedVariable.INSTANCE.compare((INamedVariable) first, (INamedVariable) second);
      }
      // Mixed pair: the unnamed one is ordered after the named one.
      return firstNotNamed? 1: -1;
    }
  };
  /**
   * Set once in the constructor and read by createElementForSourceLocation.
   */
  private final boolean _bDumpFile;

  /**
   * Compares names with String.compareTo, which is case-sensitive and orders by character code, so
   * "B" sorts before "a".
   */
  private static final class NameComparatorForNamedVariable implements Comparator<INamedVariable> {
    @Override
    public int compare(INamedVariable o1, INamedVariable o2) {
      return o1.getName().compareTo(o2.getName());
    }
    static final Comparator<INamedVariable> INSTANCE = new NameComparatorForNamedVariable();
  }

  // Element names
  private static final String ELEMENT_UNKNOWN_TYPED_VALUE = "UnknownTypedValue";
  private static final String ELEMENT_UNPROCESSED_CODE_ELEMENT = "UnprocessedCodeElement";
  private static final String ELEMENT_DESCRIPTION = "Description";
  /**
   * Root element holding the Cfg, ExceptionBlocks and Scopes sections.
   */
  private static final String ELEMENT_ROOT = "CfgBundle";
  private static final String ELEMENT_CFG = "Cfg";
  private static final String ELEMENT_CFE = "Cfe";
  private static final String ELEMENT_EXCEPTION = "Exception";
  private static final String ELEMENT_VARIABLES = "Variables";
  private static final String ELEMENT_VAR = "Var";
  private static final String ELEMENT_GLOBAL_VAR = "GlobalVariable";
  private static final String ELEMENT_TMP_VAR = "TmpVar";
  private static final String ELEMENT_METHOD = "Method";
  private static final String ELEMENT_LEADER = "Leader";
  private static final String ELEMENT_TERMINALS = "Terminals";
  private static final String ELEMENT_FIRST_LINE = "FirstLine";
  private static final String ELEMENT_CAUGHTS = "CaughtExceptions";
  private static final String ELEMENT_ELEMENTS = "Elements";
  private static final String ELEMENT_IF = "If";
  private static final String ELEMENT_CONTROL_VALUE = "ControlValue";
  private static final String ELEMENT_THEN = "Then";
  private static final String ELEMENT_ELSE = "Else";
  private static final String ELEMENT_SWITCH = "Switch";
  private static final String ELEMENT_CASE = "Case";
  private static final String ELEMENT_DEFAULT = "Default";
  private static final String ELEMENT_DEFINITION = "Definition";
  private static final String ELEMENT_ALLOCATION = "Allocation";
  private static final String ELEMENT_NEXT = "Next";
  private static final String ELEMENT_PREV = "Prev";
  private static final String ELEMENT_VALUES = "Values";
  private static final String ELEMENT_TYPE_OPERAND = "TypeOperand";
  private static final String ELEMENT_CONSTANT = "Constant";
  private static final String ELEMENT_NULL_REFERENCE = "Null";
  private static final String ELEMENT_THIS_REFERENCE = "This";
  private static final String ELEMENT_RETURN = "Return";
  private static final String ELEMENT_ASSERT = "Assert";
  private static final String ELEMENT_TARGET_OBJECT = "TargetObject";
  private static final String ELEMENT_PARAMETERS = "Parameters";
  private static final String ELEMENT_NONSCOPE_VARS = "NonscopeVars";
  private static final String ELEMENT_DEFINED_VAR = "DefinedVariable";
  private static final String ELEMENT_DEFINING_EXPRESSION = "DefiningExpression";
  private static final String ELEMENT_METHOD_CALL = "MethodCall";
  private static final String ELEMENT_THROW = "Throw";
  private static final String ELEMENT_SCOPE = "Scope";
  private static final String ELEMENT_SCOPES = "Scopes";
  private static final String ELEMENT_EXCEPTION_BLOCK = "Block";
  private static final String ELEMENT_EXCEPTION_BLOCKS = "ExceptionBlocks";
  private static final String ELEMENT_ENCLOSING_SCOPE = "EnclosingScope";
  private static final String SOURCE_REFERENCE = "SourceRef";

  // Attribute names
  private static final String ATTR_TOSTRING = "toString";
  private static final String ATTR_NAME = "name";
  private static final String ATTR_METHOD_CALL = "methodCall";
  private static final String ATTR_ID = "id";
  private static final String ATTR_TYPE = "type";
  private static final String ATTR_METHOD = "method";
  private static final String ATTR_REF = "ref";
  private static final String ATTR_COUNT = "count";
  private static final String ATTR_SCOPE_REF = "scopeRef";
  private static final String ATTR_EXCEPTION_BLOCK_REF = "blockRef";
  private static final String ATTR_CONTAINING_BLOCK = "containingBlock";
  private static final String ATTR_TRY_BLOCK_REF = "tryBlockRef";
  private static final String ATTR_FINALLY_BLOCK_REF = "finallyBlockRef";
  private static final String ATTR_OPERATOR = "operator";
  private static final String ATTR_VALUE = "value";
  private static final String ATTR_LOCAL_ID = "localId";
  private static final String ATTR_FULL_SCOPE = "fullScope";
  private static final String ATTR_DISTANCE_FROM_LEADER = "distanceFromLeader";
  private static final String ATTR_DISTANCE_FROM_TERMINALS = "distanceFromTerminals";
  private static final String ATTR_FLAGS = "flags";
  private static final String ATTR_FILE = "File";
  private static final String ATTR_SRC_START_LINE = "firstline";
  private static final String ATTR_SRC_START_LINE_OFFSET = "firstline-offset";
  private static final String ATTR_SRC_END_LINE = "endline";
  private static final String ATTR_SRC_END_LINE_OFFSET = "endline-offset";
  private static final String ATTR_SRC_LINE = "source";
  private static final String ATTR_SCOPE_TYPE = "scopeType";
  /**
   * Set to "true" on a SourceRef when the element has no source location.
   */
  private static final String ATTR_SRC_UNAVAILABLE = "range-unknown";
  private static final String ATTR_VALUE_PROVIDER = "valueProvider";

  // attribute values
  private static final String VALUE_SCOPE_TYPE_PARAM = "param";
  private static final String VALUE_SCOPE_TYPE_LOCAL = "local";
  private static final String ELEMENT_ARRAY_LENGTH_ACCESS = "ArrayLengthAccess";
  private static final String ELEMENT_ARRAY_INIT_EXPRESSION = "ArrayInitExpression";
  private static final String ELEMENT_ARRAY_ELEMENT_ACCESS = "ArrayElementAccess";
  /**
   * Created once when the class loads and shared by all dumpers; it times each dumpGraphToXml
   * call.
   */
  private static final PerformanceMeter _DUMP_XML_METER = UProfiler.getMeter("BasicCfgXmlDumper.dumpGraphToXml");
}
