/*
 * Collects, for one method's control flow elements, the global variables it reads or defines and
 * the integer or string constants assigned to constant globals. Callers pass elements to
 * processAccessedValues and pass definitions to process. Both feed one visitor that adds every
 * GlobalVariable lvalue it meets to the globals set. Results are read back by each variable's
 * unique key: as a set of used ids, and as compact constant variable records that pair an id with
 * its value.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactConstantVariable;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg.CompactConstantVariable;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompactGlobalsBuilder {

   /**
    * Group of global variables used in the method.
    */
   private final Set<GlobalVariable> _globals = new HashSet<GlobalVariable>();

   /**
    * Values of global variables defined in the method. Order is important - some constant variables may be analyzed only
    * if some previous constants are analyzed.
    */
   private final Map<GlobalVariable, Constant> _constValuesMap = new LinkedHashMap<GlobalVariable, Constant>();

   private Set<GlobalVariable> getGlobals() {
      return Collections.unmodifiableSet(_globals);
   }

   private Map<GlobalVariable, Constant> getConstValuesMap() {
      return Collections.unmodifiableMap(_constValuesMap);
   }

   /**
    * Maps each collected global to its unique key, so two variables sharing a key yield one entry;
    * nothing processed gives an empty set.
    */
   public Set<String> getUsedGlobalVariables() {
      Set<String> usedGlobalVariables = new HashSet<String>();

      for (GlobalVariable globalVar : getGlobals()) {
         usedGlobalVariables.add(globalVar.getUniqueKey());
      }

      return usedGlobalVariables;
   }

   /**
    * Builds a fresh record for each stored constant; the result is a HashSet, so the insertion
    * order kept by the map does not carry over into it.
    */
   public Set<ICompactConstantVariable> getDefinedConstVariables() {
      Map<GlobalVariable, Constant> constDefinitions = getConstValuesMap();

      Set<ICompactConstantVariable> definedConstVariables = new HashSet<ICompactConstantVariable>();

      for (GlobalVariable globalVar : constDefinitions.keySet()) {
         Constant val = constDefinitions.get(globalVar);
         definedConstVariables.add(new CompactConstantVariable(globalVar.getUniqueKey(), val));
      }

      return definedConstVariables;
   }

   /**
    * Shared by both processing methods; its only effect is adding to _globals, so one instance
    * serves every element.
    */
   private final ILValueVisitor visitor = new ILValueVisitor() {

      @Override
      public void visit(ILValue value) {
         if (value instanceof GlobalVariable) {
            _globals.add((GlobalVariable) value);
         }
      }

   };

   public void processAccessedValues(IControlFlowElement cfe) {
      // Walks all lvalues nested in each accessed expression, so a global that is only part of a
      // larger expression is still recorded.
      for (ISimpleExpression expression : cfe.getAccessedValues()) {
         expression.visitAllLValues(visitor);
      }
   }

   /**
    * Records every global among the defined variables first. A value is stored only when exactly
    * one variable is defined, it is a global, its type is const or an array of const elements, and
    * the defining expression is an integer or string constant; any other right-hand side stores
    * nothing.
    */
   public void process(IDefinition definition) {

      ILValue[] definedVariables = definition.getDefinedVariables();

      for (ILValue definedVariable : definedVariables) {
         definedVariable.visitAllLValues(visitor);
      }

      if (definedVariables.length == 1) {
         if (definedVariables[0] instanceof GlobalVariable) {
            GlobalVariable var = (GlobalVariable) definedVariables[0];
            IModelGeneralType type = var.getType();
            if (UModelGeneralType.isConst(type)
               || (type.isArray() && UModelGeneralType.isConst(type.getComponentType()))) { // only for simple constant
               // variables
               IExpression definingExp = definition.getDefiningExpression();

               // A later definition of the same global replaces the stored value but keeps the
               // key's first position in the LinkedHashMap.
               if (definingExp instanceof IntegerConstant) {
                  _constValuesMap.put((GlobalVariable) definedVariables[0], (IntegerConstant) definingExp);
               }

               if (definingExp instanceof StringConstant) {
                  _constValuesMap.put((GlobalVariable) definedVariables[0], (StringConstant) definingExp);
               }
            }
         }
      }
   }

}
