/*
 * Collects the lvalues that one control-flow path element reads, and optionally those it writes.
 * getUsedValues clears a shared set and runs the inner traverser over the element, with this
 * object as the callback. It then returns a copy of what was gathered, so one instance must not
 * serve overlapping calls. Method calls are handled separately from plain definitions. For calls,
 * the traverser walks the target object, the parameters and the defined variable. For definitions,
 * it walks the accessed values, any array initializer and the defined variables. Writing through a
 * pointer, field or array element still counts its base and index as reads, because locating the
 * store reads them.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueTraverser;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ValueNotUsedVisitor implements ILValueVisitor {

   /**
    * Insertion-ordered, so the returned set follows traversal order, and a value reached along
    * several routes appears once.
    */
   private final Set<ILValue> _usedValues = new LinkedHashSet<ILValue>();
   private final ILValueTraverser _valuesUsageDetector = new LValuesUsageTraverser();
   /**
    * When true, the call's or definition's target variable itself is reported; otherwise only the
    * bases and indices needed to locate it are reported.
    */
   private final boolean _includeLhs;

   /**
    * 
    * @param includeLhs true if we need to consider writing to given value a "using". 
    */
   public ValueNotUsedVisitor(boolean includeLhs) {
      _includeLhs = includeLhs;
   }

   /**
    * The result is a fresh copy, so a later call clearing _usedValues does not change sets already
    * handed out.
    */
   public Set<ILValue> getUsedValues(IControlFlowElement elem) {
      _usedValues.clear();
      _valuesUsageDetector.traverse(UPathElement.getElement(elem), this);
      return new LinkedHashSet<ILValue>(_usedValues);
   }

   @Override
   public void visit(ILValue value) {
      // Every reported lvalue lands here; the set makes repeated reports harmless.
      _usedValues.add(value);
   }

   private final class LValuesUsageTraverser implements ILValueTraverser {

      @Override
      public void traverse(IPathElement element, ILValueVisitor visitor) {
         // Null when the element defines nothing; then only the accessed values are visited and
         // the method returns before the defined-variable loop.
         IDefinition definition = UControlFlowElement.getDefinition(element);
         boolean skipAccessed = false;
         // Additional accessed values are visited first, for calls and definitions alike.
         for (ISimpleExpression accessedValue : element.getCfgElement().getAdditionalAccessedValues()) {
            visitUsed(accessedValue, visitor);
         }
         // Calls return early, so the address-of, accessed-value and defined-variable steps below
         // apply only to non-call elements.
         if (element instanceof MethodCallPathElement) {
            IMethodCall methodCall = ((MethodCallPathElement)element).getMethodCall();
            visitDereferencedAndIndices(methodCall.getTargetObject(), visitor);
            final ISimpleExpression[] parameters = methodCall.getParameters();
            for (final ISimpleExpression parameter : parameters) {
               // The component values of an unknown typed value are reported, and the parameter is
               // then passed on as well, in case it is itself an lvalue.
               if (parameter instanceof UnknownTypedValue) {
                  // for unknown typed value visit original values, not unknown one
                  ISimpleExpression[] values = parameter.getValues();
                  for (ISimpleExpression value : values) {
                     visitUsed(value, visitor);
                  }
               }
               visitUsed(parameter, visitor);
            }
            // The call's result receiver is written, not read, but the pointer, parent or index
            // parts that locate it are read.
            visitDereferencedAndIndices(methodCall.getDefinedVariable(), visitor);

            ITyped tagetObject = methodCall.getTargetObject();
            // The object a method is called on counts as used in full, not only its bases.
            if (tagetObject instanceof ILValue) {
               visitDereferencedAndIndices(tagetObject, visitor);
               visitor.visit((ILValue)tagetObject);
            }

            // The receiver itself counts only when writes are treated as uses.
            if (_includeLhs) {
               visitUsed(methodCall.getDefinedVariable(), visitor);
            }
            return;
         }
         if (definition != null) {
            IExpression definingExpression = definition.getDefiningExpression();
            if (definingExpression instanceof OperatorExpression) {
               Operator operator = ((OperatorExpression)definingExpression).getOperator();
               // For p = &x, x's value is not read, but x and the parts locating it are still
               // reported as used. The usual accessed values are then skipped. For p = &a[i] with
               // an array-typed a, this reports a, i and a[i].
               if (operator == UnaryOperator.ADDRESS) {
                  ISimpleExpression expression = definingExpression.getValues()[0];
                  if (expression instanceof ILValue) {
                     visitDereferencedAndIndices(expression, visitor);
                     visitor.visit((ILValue)expression);
                  }
                  skipAccessed = true;
               }
            }
         }
         if (!skipAccessed) {
            ISimpleExpression[] accessedValues = element.getCfgElement().getAccessedValues();
            for (ISimpleExpression accessedValue : accessedValues) {
               visitUsed(accessedValue, visitor);
            }
            // Initializer values, such as x and y in {x, y}, are read even though they may not
            // appear among the element's accessed values.
            ArrayInitValueProvider provider = getArrayInitValueProvider(definition);
            if (provider != null) {
               for (ISimpleExpression accessedValue : provider.getAccessedValues()) {
                  visitUsed(accessedValue, visitor);
               }
            }
         }
         if (definition == null) {
            return;
         }
         ILValue[] definedVariables = definition.getDefinedVariables();
         // Every defined variable contributes its location parts, and also itself when _includeLhs
         // is set.
         for (ILValue definedVariable : definedVariables) {
            // dereferences and indices are accessed as well
            visitDereferencedAndIndices(definedVariable, visitor);
            if (_includeLhs) {
               visitUsed(definedVariable, visitor);
            }
         }
      }

      /**
       * Finds an array initializer given directly or wrapped in an allocation, and returns null in
       * all other cases.
       */
      private ArrayInitValueProvider getArrayInitValueProvider(IDefinition definition) {
         if (definition == null) {
            return null;
         }
         IExpression definingExpression = definition.getDefiningExpression();
         if (definingExpression instanceof ArrayInitValueProvider) {
            return (ArrayInitValueProvider)definingExpression;
         }
         if (definingExpression instanceof AllocationExpression) {
            IValueProvider valueProvider = ((AllocationExpression)definingExpression).getValueProvider();
            if (valueProvider instanceof ArrayInitValueProvider) {
               return (ArrayInitValueProvider)valueProvider;
            }
         }
         return null;
      }

      /**
       * Reports only the parts read to locate an lvalue, not the lvalue itself; non-lvalues are
       * ignored. For s.f.g it reports s.f, then recurses to s.
       */
      private void visitDereferencedAndIndices(ISimpleExpression expression, ILValueVisitor visitor) {
         if (!(expression instanceof ILValue)) {
            return;
         }
         ILValue lValue = (ILValue)expression;
         if (lValue instanceof PointerDeref) {
            // visit as used so can handle pointers to non arrays
            visitUsed(((PointerDeref)lValue).getPointer(), visitor);
         } else
            if (lValue instanceof FieldAccess) {
               ILValue parentVariable = ((FieldAccess)lValue).getParent();
               visitor.visit(parentVariable);
               // visit recursively in case of nested structure field
               visitDereferencedAndIndices(parentVariable, visitor);
            } else
               if (lValue instanceof ArrayElementAccess) {
                  ILValue array = ((ArrayElementAccess)lValue).getArray();
                  // An array-typed base is storage, so it is visited and its own location parts
                  // are followed. A non-array base is a pointer being indexed, so its value is
                  // read through visitUsed.
                  if (array.getType().isArray()) {
                     visitor.visit(array);
                     // visit recursively in case of nested arrays
                     visitDereferencedAndIndices(array, visitor);
                  } else {
                     // visit as used so can handle pointers to arrays
                     visitUsed(array, visitor);
                  }
                  // The index is always a read, whichever way the base was handled.
                  ITyped index = ((ArrayElementAccess)lValue).getIndex();
                  visitUsed(index, visitor);
               }
      }

      /**
       * Reports an expression as read, together with its location parts. For a[i].x this gives a,
       * i, a[i] and a[i].x.
       */
      private void visitUsed(ISimpleExpression expression, ILValueVisitor visitor) {
         // Reading an array's length counts as using the array.
         if (expression instanceof ArrayLengthAccess) {
            expression = ((ArrayLengthAccess)expression).getArray();
         }
         if (expression instanceof UnknownTypedValue) {
            for (ISimpleExpression value : expression.getValues()) {
               // Skips a component equal to the value itself, which would otherwise recurse
               // without end.
               if (!expression.equals(value)) {
                  visitUsed(value, visitor);
               }
            }
         }
         if (!(expression instanceof ILValue)) {
            return;
         }
         ILValue lValue = (ILValue)expression;
         visitDereferencedAndIndices(expression, visitor);
         visitor.visit(lValue);
      }

   }
}
