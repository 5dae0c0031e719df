/*
 * Wraps a simple l-value so a replacement value can be attached to it while the original variable
 * is still kept. Id, type, nullability, visiting and equality are all forwarded to the decorated
 * value. That value starts as the original and can be switched to a constant or another wrapper
 * through setDecorated. The static unwrap helpers walk expressions and take wrappers back out.
 * processExpression and the reader constructor store and load both parts under the same two keys.
 */
package com.ellelia.flowanalysis.common.cfg.dumper;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.LValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

/**
 * A decorator for {@link ISimpleLValue}.
 */
public final class VariableWrapper extends LValue {

  private static final long serialVersionUID = 8504144030605277906L;

  private final ISimpleLValue _originalVariable;
  /**
   * Not final because setDecorated can repoint it; the second constructor starts it as the same
   * object as _originalVariable.
   */
  private ITyped _decorated;

  private final static String _ORIG = "orig";
  private final static String _DECORATED = "decorated";

  /**
   * Reads under the keys that processExpression writes, so the two must stay in step.
   */
  public VariableWrapper( final ICfgReadProcessor reader ) {
    _originalVariable = (ISimpleLValue)reader.readExpression(_ORIG);
    _decorated = (ITyped)reader.readExpression(_DECORATED);
  }

  public VariableWrapper( final ISimpleLValue decorated ) {
    _originalVariable = decorated;
    _decorated = decorated;
  }
  
  @Override
  public boolean mayRepresentNull() {
    return _decorated.mayRepresentNull();
  }

  @Override
  public void visitParentLValues( ILValueVisitor visitor ) {
    _decorated.visitParentLValues(visitor);
  }
  
  @Override
  public int getId() {
    return _decorated.getId();
  }

  @Override
  public IModelGeneralType getType() {
    return _decorated.getType();
  }

  @Override
  public boolean equals( Object obj ) {
    if (obj == null) {
      return false;
    }
    
    // Two wrappers are equal when their decorated values are equal, whatever their original
    // variables are. A wrapper never equals a bare expression, not even its own decorated value.
    if (VariableWrapper.class == obj.getClass()) {
      return _decorated.equals(((VariableWrapper)obj)._decorated);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Important: delegate hashCode to value that this wrapper wraps
    return _decorated.hashCode();
  }

  @Override
  public String toString() {
    // An undecorated wrapper prints only the variable; a decorated one prints in the form "x(value
    // = 5)".
    if (_originalVariable.equals(_decorated)) {
      return _originalVariable.toString();
    }
    StringBuilder buffer = new StringBuilder(_originalVariable.toString());
    buffer.append('(');
    buffer.append("value = ");
    buffer.append(_decorated);
    buffer.append(')');
    return buffer.toString();
  }

  @Override
  public void accept( IExpressionVisitor visitor ) {
    // Visitors see the decorated value rather than the wrapper, which is why unwrap returns the
    // replacement.
    _decorated.accept(visitor);
  }

  public ISimpleLValue getOriginalVariable() {
    return _originalVariable;
  }

  /**
   * Accepts only constants, or wrappers whose decorated chain does not lead back to this one.
   * Anything else, including null, is ignored. Refusing such links keeps setDecorated from closing
   * a cycle that would make the forwarded calls and isReachable loop forever.
   */
  public void setDecorated( ITyped decorated ) {
    if (decorated instanceof Constant) {
      _decorated = decorated;
    } else if (decorated instanceof VariableWrapper &&
               !isReachable((VariableWrapper)decorated, this)) {
      _decorated = decorated;
    }
  }

  /**
   * Value providers come back as they are, and a simple expression is unwrapped. For an operator,
   * the unwrapped operands are written into the array from getValues and the same operator is
   * returned. A method call throws IllegalStateException.
   */
  public static IExpression unwrapDefiningExpression( IExpression originalExpression ) {
    final IExpression[] result = new IExpression[1];
    originalExpression.accept(new AbstractExpressionVisitor() {
      @Override
      public void visitIValueProvider( IValueProvider valueProvider ) {
        result[0] = valueProvider;
      }
      
      @Override
      public void visitIMethodCall( IMethodCall methodCall ) {
        // We should NOT replace method call during unwrapping.
        throw new IllegalStateException();
      }
      
      @Override
      public void visitISimpleExpression( ISimpleExpression simpleExpression ) {
        result[0] = unwrap(simpleExpression);
      }

      @Override
      public void visitOperatorExpression( OperatorExpression expression ) {
        ISimpleExpression[] values = expression.getValues();
        for (int i = 0; i < values.length; i++) {
          values[i] = unwrap(values[i]);
        }
        result[0] = expression;
      }
    });
    return result[0];
  }
  
  /**
   * Nested l-values in array accesses, pointer dereferences and field accesses are replaced in
   * place through unwrapLValue. Any other simple expression is returned as visited, so a wrapper
   * yields its decorated value. Null returns null, and operators, method calls and value providers
   * throw.
   */
  public static ISimpleExpression unwrap( ISimpleExpression originalExpression ) {
    if (originalExpression == null) {
      return null;
    }
    final ISimpleExpression[] result = new ISimpleExpression[1];
    originalExpression.accept(new AbstractExpressionVisitor() {
      @Override
      public void visitOperatorExpression( OperatorExpression operatorExpression ) {
        throw new IllegalStateException();
      }

      @Override
      public void visit( ArrayElementAccess arrayElementAccess ) {
        arrayElementAccess.setArray(unwrapLValue(arrayElementAccess.getArray()));
        arrayElementAccess.setIndex((ITyped)unwrap(arrayElementAccess.getIndex()));
        result[0] = arrayElementAccess;
      }

      @Override
      public void visit( PointerDeref pointerDeref ) {
        pointerDeref.setPointer(unwrapLValue(pointerDeref.getPointer()));
        result[0] = pointerDeref;
      }

      @Override
      public void visit( FieldAccess fieldAccess ) {
        fieldAccess.setParent(unwrapLValue(fieldAccess.getParent()));
        result[0] = fieldAccess;
      }

      @Override
      public void visitISimpleExpression( ISimpleExpression simpleExpression ) {
        result[0] = simpleExpression;
      }
      
      @Override
      public void visitIMethodCall( IMethodCall methodCall ) {
        throw new IllegalStateException();
      }
      
      @Override
      public void visitIValueProvider( IValueProvider valueProvider ) {
        throw new IllegalStateException();
      }
    });
    return result[0];
  }

  /**
   * An empty input returns the shared EMPTY array; otherwise a new array is filled, and null
   * entries stay null.
   */
  public static ISimpleExpression[] unwrapAll( ISimpleExpression[] expressions ) {
    if (expressions.length == 0) {
      return USimpleExpression.EMPTY;
    }
    final ISimpleExpression[] result = new ISimpleExpression[expressions.length];
    for (int i = 0; i < expressions.length; i++) {
      result[i] = unwrap(expressions[i]);
    }
    return result;
  }
  
  /**
   * Only const, non-volatile primitive or pointer types qualify. For example, const int passes,
   * while const volatile int and const types that are neither primitive nor pointer do not.
   */
  public static boolean canBeReplaced( IModelGeneralType type ){
    if (!type.isPrimitive() && !type.isPointer()) {
      return false;
    }
    return UModelGeneralType.isConst(type) && !UModelGeneralType.isVolatile(type);
  }

  /**
   * Switches a wrapper to its original variable first, because unwrapping the wrapper itself would
   * yield its decorated value, which may be a Constant rather than an ILValue.
   */
  public static ILValue unwrapLValue( ILValue lvalue ) {
    if (lvalue instanceof VariableWrapper) {
      lvalue = ((VariableWrapper)lvalue).getOriginalVariable();
    }
    return (ILValue)unwrap(lvalue);
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {
    writer.processExpr(_originalVariable, _ORIG);
    writer.processExpr(_decorated, _DECORATED);
  }

  /**
   * Follows the decorated chain from source and compares each wrapper with target by equals. For
   * example, if W2 decorates W3 and W3 decorates this wrapper, setDecorated(W2) is refused.
   */
  private static boolean isReachable( VariableWrapper source, final VariableWrapper target ) {
    if (source.equals(target)) {
      return true;
    }
    
    while(source._decorated instanceof VariableWrapper){
      source = (VariableWrapper)source._decorated;
      if (source.equals(target)) {
        return true;
      }
    }

    return false;
  }
}
