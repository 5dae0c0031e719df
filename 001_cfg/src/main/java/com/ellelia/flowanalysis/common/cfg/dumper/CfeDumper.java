/*
 * Renders control-flow elements and path elements as readable pseudo-code lines for debugging
 * dumps. The dump methods send each element through a fresh CfeDumperVisitor, which picks a
 * per-kind helper that prints operands with the injected ExpressionDumper. dumpAnnotated wraps
 * that text in one line with a type tag from CfeTypeProvider, the id, any flags and any
 * method-call details, then adds a source reference line. The indent stack is mutable state on the
 * dumper instance and is prefixed only to path element lines, so callers must balance
 * increaseIndentLevel and decreaseIndentLevel around nested output. DEFAULT_DUMPER is one static
 * instance, so its indent state is shared by everyone who uses it.
 */
package com.ellelia.flowanalysis.common.cfg.dumper;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IDefinitionCfe;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.INoOp;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBoundary;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.cfg.visitor.ControlFlowVisitorAdapter;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfeVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.util.ArrayList;
import java.util.Collection;

public class CfeDumper {

  /**
   * Stack of indent strings in which each entry is one tab longer than the entry below it; the
   * last entry is the current indent, and the base entry is a single tab at level 0.
   */
  private final ArrayList<String> _indent = new ArrayList<>();
  private final ExpressionDumper _expressionDumper;

  /**
   * resetIndentLevel seeds the base entry, so getIndent has something to return before any
   * increase.
   */
  public CfeDumper(ExpressionDumper expressionDumper) {
    super();
    _expressionDumper = expressionDumper;
    resetIndentLevel();
  }

  /**
   * Drops all nesting and restores the single-tab base, which makes the level 0 again.
   */
  public void resetIndentLevel() {
    _indent.clear();
    _indent.add("\t");
  }

  /**
   * After two increaseIndentLevel calls the stack holds one, two and three tabs, and this returns
   * the three-tab string.
   */
  public String getIndent() {
    return _indent.get(_indent.size() - 1);
  }

  /**
   * The base entry counts as level 0, so the level is the size minus one.
   */
  public int getIndentLevel() {
    return _indent.size() - 1;
  }

  /**
   * Pushes a new string instead of recomputing one, so decreaseIndentLevel only has to pop.
   */
  public void increaseIndentLevel() {
    _indent.add(getIndent() + "\t");
  }

  /**
   * Must be balanced with increaseIndentLevel: removing the base entry leaves the list empty, and
   * getIndent would then fail on index -1.
   */
  public void decreaseIndentLevel() {
    _indent.remove(_indent.size() - 1);
  }

  public void dumpCollection(Collection<? extends IPathElement> cfeCollection, StringBuilder result) {
    dumpCollection(cfeCollection, result, ",");
  }

  /**
   * The splitter goes only between items, so three elements give "a,b,c" with no trailing
   * splitter, and an empty collection appends nothing. Each item goes through dumpAnnotated, so it
   * carries the current indent and its own source-reference line.
   */
  public void dumpCollection(
      Collection<? extends IPathElement> cfeCollection,
      StringBuilder result,
      String splitter) {
    boolean addComma = false;
    for (IPathElement cfe : cfeCollection) {
      if (addComma) {
        result.append(splitter);
      } else {
        addComma = true;
      }
      result.append(dumpAnnotated(cfe));
    }
  }

  /**
   * Convenience form that returns the comma-joined dump as a new string.
   */
  public String dumpCollection(Collection<? extends IPathElement> cfeCollection) {
    StringBuilder result = new StringBuilder();
    dumpCollection(cfeCollection, result);
    return result.toString();
  }

  /* ============================= dump ControlFlowElement ================================= */

  public String dump(IControlFlowElement cfe) {
    // A new visitor is made on every call, so text from an earlier dump can never leak into this
    // result.
    CfeDumperVisitor visitor = new CfeDumperVisitor();
    cfe.accept(visitor);
    return visitor.getResult();
  }

  /* ============================= dump PathElement ================================= */

  public String dump(IPathElement pathElement) {
    CfeDumperVisitor visitor = new CfeDumperVisitor();
    pathElement.accept(visitor);
    return visitor.getResult();
  }

  /* ============================= dump with additional info ================================= */

  public final String dumpAnnotated(IControlFlowElement cfe) {
    // Uses empty marks and an empty indent, so the line starts directly with the bracketed type
    // tag. The extra-info part stays empty because only path elements carry method-call details.
    String sDesc = dump(cfe);
    String highlight = getCfeType(cfe);
    int nId = cfe.getId();
    String sExtraInfo = "";

    return annotate(cfe, sDesc, sExtraInfo, highlight, nId, "", "");
  }

  public final String dumpAnnotated(IPathElement pathElement) {
    return dumpAnnotated(pathElement, "");
  }

  /**
   * The marks start with 'E' when the path element throws and '.' otherwise, followed by sPrefix
   * and then the current indent. For example, a throwing call at level 1 with prefix "*" begins
   * "E*" plus two tabs and "[MethodCall] (". Flags and the source location come from the
   * underlying cfg element, not from the path element.
   */
  public final String dumpAnnotated(IPathElement pathElement, String sPrefix) {
    String sDesc = dump(pathElement);
    String highlight = getCfeType(pathElement);
    int nId = pathElement.getId();
    StringBuilder marksBuilder = new StringBuilder();
    marksBuilder.append(UPathElement.isThrowingException(pathElement) ? 'E' : '.');
    marksBuilder.append(sPrefix);
    String sExtraInfo = "";
    if (pathElement instanceof MethodCallPathElement) {
      sExtraInfo = dumpMethodCallPathElement((MethodCallPathElement) pathElement);
    }

    return annotate(
        pathElement.getCfgElement(),
        sDesc,
        sExtraInfo,
        highlight,
        nId,
        marksBuilder.toString(),
        getIndent());
  }

  /**
   * Builds "[Type] (pseudo, id=N, flags=\"...\", extra)" and then a source line. The pseudo-code
   * part is left out when it is null or empty, and the flags part when the flags are zero. An
   * IfStatement with id 7 and no flags therefore gives "[IfStatement] (if x, id=7)". sExtraInfo
   * must not be null because its length is read.
   */
  private static String annotate(
      IControlFlowElement cfe,
      String sPseudoCode,
      String sExtraInfo,
      String sCfeType,
      int id,
      String marks,
      String indent) {
    StringBuilder sbResult = new StringBuilder();
    sbResult.append(marks);
    sbResult.append(indent);
    sbResult.append('[').append(sCfeType).append("] (");
    if ((sPseudoCode != null) && (sPseudoCode.length() > 0)) {
      sbResult.append(sPseudoCode).append(", ");
    }
    // append the id
    sbResult.append("id=");
    sbResult.append(id);
    long flags = cfe.getFlags();
    if (flags != 0) {
      sbResult.append(", flags=");
      sbResult.append("\"");
      sbResult.append(UCfeFlags.getFlagsPresentation(flags));
      sbResult.append("\"");
    }

    if (sExtraInfo.length() > 0) {
      sbResult.append(", ").append(sExtraInfo);
    }

    sbResult.append(')');

    // The source line is written even for a null location. In that case the owning graph's method
    // name follows on that same line, so the element can still be placed.
    SourceLocation sourceLocation = cfe.getSourceLocation();
    appendSourceLocation(sbResult, sourceLocation, indent);

    // without a source location, print the name of the method owning the graph
    if (sourceLocation == null) {
      sbResult.append(", graph: ");
      sbResult.append(UModelMethod.getFullMethodName(cfe.getCfg().getMethod(), false));
    }

    return sbResult.toString();
  }

  /**
   * Produces text such as "penalty=2, target=[name, signature], throws T1, T2". A penalty appears
   * only for a known target with a non-zero penalty, and an unknown target still gets the throws
   * part when there is one.
   */
  private static String dumpMethodCallPathElement(MethodCallPathElement methodCallPathElement) {
    StringBuilder sbProperties = new StringBuilder();
    IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
    if (targetMethod == null) {
      sbProperties.append("target=[UNKNOWN]");
    } else {
      int penalty = methodCallPathElement.getPenalty();
      if (penalty != 0) {
        sbProperties.append("penalty=").append(penalty).append(", ");
      }
      sbProperties.append("target=[");
      String fullMethodName = UModelMethod.getFullMethodName(targetMethod, true);
      sbProperties.append(fullMethodName);

      String signature = targetMethod.getSignature();
      // The signature is printed only when it adds something beyond the full method name.
      if (!fullMethodName.equals(signature)) {
        sbProperties.append(", ").append(signature);
      }

      sbProperties.append(']');
    }

    // Yields text only when the element is a MethodExit with at least one thrown type; otherwise
    // it returns null and nothing is added.
    String thrownTypes = dumpThrownTypes(methodCallPathElement);
    if (thrownTypes != null) {
      sbProperties.append(", ").append("throws ").append(thrownTypes);
    }

    return sbProperties.toString();
  }

  /**
   * Public form for callers outside the dumper, with no indent after the '-' marker.
   */
  public static void appendSourceLocation(
      StringBuilder sbResult,
      SourceLocation sourceLocation) {
    appendSourceLocation(sbResult, sourceLocation, "");
  }

  /**
   * Starts a new line beginning with '-', then the indent, then the annotated source reference.
   */
  private static void appendSourceLocation(
      StringBuilder sbResult,
      SourceLocation sourceLocation,
      String indent) {
    sbResult
        .append(IStringConstants.LINE_SEPARATOR)
        .append('-')
        .append(indent)
        .append(SourceUtil.getAnnotatedSourceReference(sourceLocation));
    // Boolean.getBoolean is true only when the system property fa-logSrcRng is set to "true". The
    // raw start and end lines and offsets are then appended, but only when a location exists.
    if (sourceLocation != null && Boolean.getBoolean("fa-logSrcRng")) {
      sbResult
          .append(" [start line:")
          .append(sourceLocation.getStartLine())
          .append(", start offset:")
          .append(sourceLocation.getStartLineOffset())
          .append(", end line:")
          .append(sourceLocation.getEndLine())
          .append(", end offset:")
          .append(sourceLocation.getEndLineOffset())
          .append(']');
    }
  }

  /* ============================= dump specific elements ================================= */

  @SuppressWarnings("static-method")
  private String dumpDeallocation(IDeallocation deallocation) {
    // Prints "delete" followed by the expression dump of the freed object.
    return "delete " + _expressionDumper.dump(deallocation.getDeallocatedObject());
  }

  @SuppressWarnings("static-method")
  private String dumpDefinition(IDefinition definition) {
    StringBuilder sb = new StringBuilder();
    ILValue[] definedVariables = definition.getDefinedVariables();
    for (int i = 0; i < definedVariables.length; i++) {
      if (i != 0) {
        sb.append(',');
      }
      sb.append(_expressionDumper.dumpLValue(definedVariables[i]));
    }
    sb.append(processRightHandSide(definition.getDefiningExpression()));
    return sb.toString();
  }

  @SuppressWarnings("static-method")
  protected String dumpMethodCall(IMethodCall methodCall) {
    if (methodCall.getDefinedVariable() != null) {
      return dumpDefinition(methodCall);
    } else {
      return internalDumpMethodCall(methodCall);
    }
  }

  /**
   * Gives text of the form "kind=asm unprocessed " followed by the element's description.
   */
  private static String dumpUnprocessed(IUnprocessedCodeElement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("kind=").append(dumpUnprocessedElementKind(element));
    sb.append(" unprocessed ").append(element.getDescription());
    return sb.toString();
  }

  /**
   * Method returns unprocessed element kind presentation name.
   *
   * @param element element
   * @return unprocessed element kind presentation name
   */
  public static String dumpUnprocessedElementKind(IUnprocessedCodeElement element) {
    // Only kinds 2 and 1 have names. Any other kind throws, and the exception also aborts the dump
    // or getCfeType call in progress.
    int kind = element.getKind();
    if (kind == 2) {
      return "asm";
    } else if (kind == 1) {
      return "unknown";
    } else {
      throw new ParasoftRuntimeException("Error dumping unprocessed element kind: " + kind);
    }
  }

  /**
   * Returns null both for elements that are not MethodExit and for exits with an empty thrown-type
   * array, so callers must check for null.
   */
  public static String dumpThrownTypes(IPathElement element) {
    if (element instanceof MethodExit) {
      // add thrown types names
      MethodExit methodExit = (MethodExit) element;
      IModelGeneralType[] aThrownTypes = methodExit.getThrownTypes();
      if (aThrownTypes.length > 0) {
        return UString.concatenate(UModelGeneralType.getTypesNames(aThrownTypes), ", ");
      }
    }
    return null;
  }

  private String dumpThrow(IThrowStatement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("throw ").append(_expressionDumper.dump(element.getThrownValue()));
    return sb.toString();
  }

  private String dumpReturn(IReturnStatement element) {
    final ISimpleExpression returnedValue = element.getReturnedValue();
    // With no returned value the text is empty, so annotate leaves out the pseudo-code part and
    // prints just "[ReturnStatement] (id=N".
    if (returnedValue == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder("return");
    sb.append(' ').append(_expressionDumper.dump(returnedValue));
    return sb.toString();
  }

  private String dumpAcquireLock(IAcquireLockElement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("lock ").append(_expressionDumper.dump(element.getLocked()));
    return sb.toString();
  }

  private String dumpReleaseLock(IReleaseLockElement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("unlock ").append(_expressionDumper.dump(element.getLocked()));
    return sb.toString();
  }

  private String dumpAssert(IAssert element) {
    StringBuilder sb = new StringBuilder();
    sb.append("assert ").append(_expressionDumper.dump(element.getControlValue())).append(')');
    return sb.toString();
  }

  private String dumpIf(IIfStatement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("if ").append(_expressionDumper.dump(element.getControlValue()));
    return sb.toString();
  }

  private String dumpSwitch(ISwitchStatement element) {
    StringBuilder sb = new StringBuilder();
    sb.append("switch ").append(_expressionDumper.dump(element.getControlValue()));
    return sb.toString();
  }

  /**
   * Skips this-references and temporaries and builds ",a,b" for the remaining members, which the
   * leading-comma strip turns into "{a,b}". Once the text passes 40 characters, "..." is appended
   * and the loop stops. A scope with no printable members gives an empty string.
   */
  private String dumpScopeBoundary(IScopeBoundary element) {
    IScopedVariable[] aVariables = element.getScope().getMembers();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < aVariables.length; i++) {
      if (aVariables[i] instanceof ThisReference || aVariables[i] instanceof TemporaryVariable) {
        continue;
      }
      sb.append(',').append(_expressionDumper.dumpLValue(aVariables[i]));
      if (sb.length() > 40) {
        sb.append("...");
        break;
      }
    }
    if (sb.length() == 0) {
      return "";
    }
    return '{' + sb.substring(1) + '}';
  }

  /*================================= inner handling =================================*/

  private String processRightHandSide(IExpression expression) {
    if (expression instanceof BinaryOperatorExpression) {
      BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression) expression;
      BinaryOperator operator = binaryExpression.getBinaryOperator();
      if (UOperator.isAssignOperator(operator)) {
        return operator.toString() + _expressionDumper.dump(binaryExpression.getValues()[1]);
      }
    }

    StringBuilder sbResult = new StringBuilder();
    sbResult.append('=');
    if (expression instanceof IMethodCall) {
      // Method calls bypass ExpressionDumper, so they print in the same target.name(args) form as
      // standalone calls.
      sbResult.append(internalDumpMethodCall((IMethodCall) expression));
    } else {
      sbResult.append(_expressionDumper.dump(expression));
    }
    return sbResult.toString();
  }

  /**
   * The target prefix and its dot are added only when the target dumps to non-empty text. The
   * target method must be non-null because its name is read without a check.
   */
  private String internalDumpMethodCall(IMethodCall methodCall) {
    StringBuilder sbResult = new StringBuilder();
    IExpression targetObject = methodCall.getTargetObject();
    if (targetObject != null) {
      String sTargetObjectValue = _expressionDumper.dump(targetObject);
      if (sTargetObjectValue != null && sTargetObjectValue.length() > 0) {
        sbResult.append(sTargetObjectValue).append('.');
      }
    }
    sbResult.append(methodCall.getTargetMethod().getName());

    sbResult.append('(');
    ISimpleExpression[] aParameters = methodCall.getParameters();
    if (aParameters.length > 0) {
      // Each argument gets a leading comma, and substring(1) drops the first one, so [a, b]
      // becomes "a,b"; the capacity is only an initial size hint.
      StringBuilder sbParams = new StringBuilder(aParameters.length * 3);
      for (int i = 0; i < aParameters.length; i++) {
        sbParams.append(',').append(_expressionDumper.dump(aParameters[i]));
      }
      sbResult.append(sbParams.substring(1));
    }
    sbResult.append(')');
    return sbResult.toString();
  }

  /*================================= cfe type =================================*/

  public static String getCfeType(IControlFlowElement element) {
    CfeTypeProvider provider = new CfeTypeProvider();
    element.accept(provider);
    String result = provider.getResult();
    return result != null ? result : element.getClass().getName();
  }

  public static String getCfeType(IPathElement pathElement) {
    CfeTypeProvider provider = new CfeTypeProvider();
    pathElement.accept(provider);
    String result = provider.getResult();
    return result != null ? result : pathElement.getClass().getName();
  }

  /*================================= static class =================================*/

  private static class CfeTypeProvider
      implements
        ICfeVisitor,
        ICfgElementVisitor,
        IPathElementVisitor {

    protected String _result = null;

    @SuppressWarnings("unused")
    @Override
    public boolean preVisit(IPathElement element) {
      return true;
    }

    @SuppressWarnings("unused")
    @Override
    public void postVisit(IPathElement element) {
    }

    public String getResult() {
      return _result;
    }

    @Override
    public void visit(ISwitchStatement switchStatement) {
      _result = "SwitchStatement";
    }

    @Override
    public void visit(IIfStatement ifStatement) {
      _result = "IfStatement";
    }

    @Override
    public void visit(IAssert assertElement) {
      _result = "Assert";
    }

    @Override
    public void visit(IScopeStart scopeStart) {
      _result = "ScopeStart";
    }

    @Override
    public void visit(IScopeEnd scopeEnd) {
      _result = "ScopeEnd";
    }

    @Override
    public void visit(IAcquireLockElement acquireLockElement) {
      _result = "AcquireLockElement";
    }

    @Override
    public void visit(IReleaseLockElement releaseLockElement) {
      _result = "ReleaseLockElement";
    }

    @Override
    public void visit(IThrowStatement throwStatement) {
      _result = "ThrowStatement";
    }

    @Override
    public void visit(IReturnStatement returnStatement) {
      _result = "ReturnStatement";
    }

    /**
     * Simple assignments are tagged "Definition", which matches how dumpDefinition prints them.
     */
    @Override
    public void visit(ISimpleAssignment definition) {
      _result = "Definition";
    }

    @Override
    public void visit(IJumpInFlow jumpInFlow) {
      _result = "JumpInFlow";
    }

    @Override
    public void visit(INoOp noOp) {
      _result = "NoOp";
    }

    @Override
    public void visit(IDeallocation deallocation) {
      _result = "Deallocation";
    }

    @Override
    public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
      _result = "UnprocessedCodeElement";
    }

    @Override
    public void visit(IMethodCall methodCall) {
      _result = "MethodCall";
    }

    @Override
    public void visit(MethodExit methodExit) {
      _result = "MethodExit";
    }

    @Override
    public void visit(MethodEntering methodEntering) {
      _result = "MethodEntering";
    }
  }

  /*================================= inner class =================================*/

  private class CfeDumperVisitor extends ControlFlowVisitorAdapter
      implements
        ICfgElementVisitor,
        IPathElementVisitor {

    private final StringBuilder _result;

    /**
     * Appends into the given builder, so output can go straight into a caller's buffer.
     */
    public CfeDumperVisitor(StringBuilder result) {
      _result = result;
    }

    public CfeDumperVisitor() {
      this(new StringBuilder());
    }

    @SuppressWarnings("unused")
    @Override
    public boolean preVisit(IPathElement element) {
      return true;
    }

    @SuppressWarnings("unused")
    @Override
    public void postVisit(IPathElement element) {
    }

    public String getResult() {
      return _result.toString();
    }

    @Override
    public void visit(IThrowStatement statement) {
      _result.append(dumpThrow(statement));
    }

    @Override
    public void visit(IReturnStatement returnStatement) {
      _result.append(dumpReturn(returnStatement));
    }

    @Override
    public void visit(IAssert assertElement) {
      _result.append(dumpAssert(assertElement));
    }

    @Override
    public void visit(ISwitchStatement switchStatement) {
      _result.append(dumpSwitch(switchStatement));
    }

    @Override
    public void visit(IIfStatement ifStatement) {
      _result.append(dumpIf(ifStatement));
    }

    @Override
    public void visit(IAcquireLockElement acquireLockElement) {
      _result.append(dumpAcquireLock(acquireLockElement));
    }

    @Override
    public void visit(IReleaseLockElement releaseLockElement) {
      _result.append(dumpReleaseLock(releaseLockElement));
    }

    @Override
    public void visit(IDeallocation deallocation) {
      _result.append(dumpDeallocation(deallocation));
    }

    @Override
    public void visit(IUnprocessedCodeElement unprocessedCodeElement) {
      _result.append(dumpUnprocessed(unprocessedCodeElement));
    }

    @Override
    protected void visitDefinitionCfe(IDefinitionCfe definition) {
      _result.append(dumpDefinition(definition));
    }

    @Override
    protected void visitScopeBoundary(IScopeBoundary scopeBoundary) {
      _result.append(dumpScopeBoundary(scopeBoundary));
    }

    @Override
    public void visit(IMethodCall methodCall) {
      _result.append(dumpMethodCall(methodCall));
    }

    /**
     * Method entering and method exit print the call they belong to, so their text matches the
     * call itself and only the type tag tells them apart.
     */
    @Override
    public void visit(MethodEntering methodEntering) {
      _result.append(dumpMethodCall(methodEntering.getMethodCall()));
    }

    @Override
    public void visit(MethodExit methodExit) {
      _result.append(dumpMethodCall(methodExit.getMethodCall()));
    }
  }

  /**
   * Shared instance with a default ExpressionDumper; indent changes made through it are seen by
   * every other user.
   */
  public static final CfeDumper DEFAULT_DUMPER = new CfeDumper(new ExpressionDumper());
}
