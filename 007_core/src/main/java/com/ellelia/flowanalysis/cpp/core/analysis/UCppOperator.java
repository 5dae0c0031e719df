package com.ellelia.flowanalysis.cpp.core.analysis;

import static com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_operator_kind_tag.*;

import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNode;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.IEdgExprNodeVariantOperation;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_node_kind_tag;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers.an_expr_operator_kind_tag;
import com.ellelia.xtest.common.math.UInteger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static lookup tables from parser operator kind values to CFG operator objects; the class holds
 * no state and is never instantiated.
 */
public class UCppOperator {
    private UCppOperator() {}
    
    /**
     * Returns the CFG representation of the specified compound assignment operator ({@code op=}).
     * <p>
     * For instance, if {@code op} specifies an addition assignment ({@code +=}), then
     * this method returns {@link BinaryOperator#PLUS_ASSIGN}.
     * <p>
     * If {@code op} specifies a non compound assignment operator or an invalid operator kind, then
     * {@code null} is returned.
     * 
     * @param compoundAssignOperatorKind the compound assignment operator kind
     * 
     * @return the CFG representation of {@code op}, or {@code null} if the 
     * specified {@code op} is not a compound assignment operator
     */
    public static BinaryOperator toCompoundAssignOperator(short compoundAssignOperatorKind) {
      // Keys are stored as UInteger.get of the kind's swigValue, so every lookup has to convert
      // the short argument the same way or it will never match. An unmapped kind returns null.
      return _COMPOUND_ASSIGNMENT_OPERATORS.get(UInteger.get(compoundAssignOperatorKind));
    }
    
    
    /**
     * Returns the CFG representation of the specified unary logical operator
     * ({@code !}).
     * <p>
     * For instance, if {@code op} specifies a logical not operator ({@code !}), then
     * this method returns {@link UnaryOperator#NOT}.
     * <p>
     * If {@code op} specifies a non unary logical or an invalid operator kind, then
     * {@code null} is returned.
     * 
     * @param operator the unary logical operator kind
     * 
     * @return the CFG representation of {@code op}, or {@code null} if the 
     * specified {@code op} is not a unary logical operator
     */
    public static UnaryOperator toUnaryLogicalOperator(short operator) {
        return _UNARY_LOGICAL_OPERATORS.get(UInteger.get(operator));
    }

    
    /**
     * Returns the CFG representation of the specified unary operator kind.
     * 
     * @param unaryOperatorKind the unary operator kind
     * @return the CFG representation of {@code op}, or {@code null} if the 
     * specified {@code op} is not a unary arithmetic operator
     */
    public static UnaryOperator toUnaryArithmeticOperator(short unaryOperatorKind) {
        // The unary arithmetic set also includes the increment and decrement kinds, not just '+',
        // '-' and '~'.
        return _UNARY_ARITHMETIC_OPERATORS.get(UInteger.get(unaryOperatorKind));
    }
    
    /**
     * Returns the CFG representation of the specified binary operator kind.
     * 
     * @param binaryOperatorKind the binary operator kind
     * @return the CFG representation of {@code op}, or {@code null} if the 
     * specified {@code op} is not a binary operator kind
     */
    public static BinaryOperator toBinaryOperator(short binaryOperatorKind) {
        return _BINARY_OPERATORS.get(UInteger.get(binaryOperatorKind));
    }
    
    /**
     * Returns a set of supported simple assignment operator kind values.
     * 
     * @return a set of operator kind values
     */
    public static Collection<Integer> getSimpleAssignmentOperators() {
        // The result is a view of the static map's keys, not a copy; removing from it drops the
        // mapping for every caller.
        return _SIMPLE_ASSIGNMENT_OPERATORS.keySet();
    }
    
    /**
     * Returns a set of supported compound assignment operator kind values.
     * 
     * @return a set of operator kind values
     */
    public static Collection<Integer> getCompoundAssignmentOperators() {
        return _COMPOUND_ASSIGNMENT_OPERATORS.keySet();
    }
    
    /**
     * Returns a set of binary operator kind values.
     * 
     * @return a set of binary operator kind values
     */
    public static Collection<Integer> getBinaryOperators() {
        return _BINARY_OPERATORS.keySet();
    }
    
    /**
     * Returns a set of supported unary arithmetic operator kind values.
     * 
     * @return a set of operator kind values
     */
    public static Collection<Integer> getUnaryArithmeticOperators() {
        return _UNARY_ARITHMETIC_OPERATORS.keySet();
    }
    
    /**
     * Returns a set of supported unary logical operator kind values.
     * 
     * @return a set of operator kind values
     */
    public static Collection<Integer> getUnaryLogicalOperators() {
        return _UNARY_LOGICAL_OPERATORS.keySet();
    }
    
    /**
     * True only for an operation node whose operator is in _LOGICAL_OPERATORS, after stripping any
     * parentheses. A null node, a non-operation node or a missing operation gives false.
     */
    public static boolean isLogicalOperation(IEdgExprNode exp) {
        
        if (exp != null && exp.getKind() == an_expr_node_kind_tag.enk_operation.swigValue()) {
            
            IEdgExprNodeVariantOperation op = exp.getOperation();
            if (op == null) {
                return false;
            } else if (op.getKind() == an_expr_operator_kind_tag.eok_parens.swigValue()) {
                return isLogicalOperation(op.getOperands());
            }
            
            // Unlike the maps, this set holds enum constants, so the raw kind is turned into the
            // enum before the membership test.
            return _LOGICAL_OPERATORS.contains(an_expr_operator_kind_tag.swigToEnum(op.getKind()));
        }
        return false;
    }
    
    /**
     * The maps are declared above the static block so they are already created when it fills them.
     * The value here is never read, because only the key set is exposed.
     */
    private final static Map<Integer, Operator> _SIMPLE_ASSIGNMENT_OPERATORS =
            new HashMap<Integer, Operator>();
    
    private final static Map<Integer, BinaryOperator> _COMPOUND_ASSIGNMENT_OPERATORS =
            new HashMap<Integer, BinaryOperator>();
    
    private final static Map<Integer, BinaryOperator> _BINARY_OPERATORS =
            new HashMap<Integer, BinaryOperator>();
    
    private final static Map<Integer, UnaryOperator> _UNARY_ARITHMETIC_OPERATORS =
            new HashMap<Integer, UnaryOperator>();
    
    private final static Map<Integer, UnaryOperator> _UNARY_LOGICAL_OPERATORS =
            new HashMap<Integer, UnaryOperator>();
    
    /**
     * Covers comparisons, equality, '!' and '&&'/'||'. It is wider than the "logical operator"
     * group in _BINARY_OPERATORS, which holds only '&&' and '||'.
     */
    private final static Set<an_expr_operator_kind_tag> _LOGICAL_OPERATORS =
            new HashSet<an_expr_operator_kind_tag>();
    
    static {
        
        // simple assignment operator
        _SIMPLE_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_assign.swigValue()), Operator.ASSIGN);
        
        // unary arithmetic operator
        _UNARY_ARITHMETIC_OPERATORS.put(UInteger.get(eok_unary_plus.swigValue()), UnaryOperator.PLUS);
        _UNARY_ARITHMETIC_OPERATORS.put(UInteger.get(eok_negate.swigValue()), UnaryOperator.MINUS);
        _UNARY_ARITHMETIC_OPERATORS.put(UInteger.get(eok_complement.swigValue()), UnaryOperator.COMPLEMENT);
        
        // Prefix and postfix forms map to the same INCREMENT/DECREMENT, so the returned operator
        // loses the fix position; callers that need it must ask isPrefixIncrement and the related
        // checks with the raw kind.
        _UNARY_ARITHMETIC_OPERATORS.put(UInteger.get(eok_post_incr.swigValue()), UnaryOperator.INCREMENT);
        _UNARY_ARITHMETIC_OPERATORS.put(UInteger.get(eok_post_decr.swigValue()), UnaryOperator.DECREMENT);
        _UNARY_ARITHMETIC_OPERATORS.put(UInteger.get(eok_pre_incr.swigValue()), UnaryOperator.INCREMENT);
        _UNARY_ARITHMETIC_OPERATORS.put(UInteger.get(eok_pre_decr.swigValue()), UnaryOperator.DECREMENT);
        
        _UNARY_LOGICAL_OPERATORS.put(UInteger.get(eok_not.swigValue()), UnaryOperator.NOT);
        
        // binary operator
        _BINARY_OPERATORS.put(UInteger.get(eok_add.swigValue()), BinaryOperator.PLUS);
        _BINARY_OPERATORS.put(UInteger.get(eok_divide.swigValue()), BinaryOperator.DIVIDE);
        _BINARY_OPERATORS.put(UInteger.get(eok_multiply.swigValue()), BinaryOperator.TIMES);
        _BINARY_OPERATORS.put(UInteger.get(eok_subtract.swigValue()), BinaryOperator.MINUS);
        
        // Pointer forms reuse the plain arithmetic operators, so the result alone cannot tell
        // pointer arithmetic from numeric arithmetic.
        _BINARY_OPERATORS.put(UInteger.get(eok_padd.swigValue()), BinaryOperator.PLUS);          // pointer arithmetic
        _BINARY_OPERATORS.put(UInteger.get(eok_psubtract.swigValue()), BinaryOperator.MINUS);    // pointer arithmetic
        // Pointer difference is modelled as an ordinary MINUS, the same as eok_psubtract.
        _BINARY_OPERATORS.put(UInteger.get(eok_pdiff.swigValue()), BinaryOperator.MINUS);        // pointer arithmetic
        
        _BINARY_OPERATORS.put(UInteger.get(eok_remainder.swigValue()), BinaryOperator.REMAINDER);
        
        _BINARY_OPERATORS.put(UInteger.get(eok_shiftl.swigValue()), BinaryOperator.LEFT_SHIFT);
        // '>>' always maps to the signed right shift, whatever the signedness of the operand.
        _BINARY_OPERATORS.put(UInteger.get(eok_shiftr.swigValue()), BinaryOperator.RIGHT_SHIFT_SIGNED);
        
        _BINARY_OPERATORS.put(UInteger.get(eok_and.swigValue()), BinaryOperator.AND);
        _BINARY_OPERATORS.put(UInteger.get(eok_or.swigValue()), BinaryOperator.OR);
        _BINARY_OPERATORS.put(UInteger.get(eok_xor.swigValue()), BinaryOperator.XOR);
        
        // logical operator
        _BINARY_OPERATORS.put(UInteger.get(eok_land.swigValue()), BinaryOperator.CONDITIONAL_AND);
        _BINARY_OPERATORS.put(UInteger.get(eok_lor.swigValue()), BinaryOperator.CONDITIONAL_OR);
        
        _BINARY_OPERATORS.put(UInteger.get(eok_eq.swigValue()), BinaryOperator.EQUAL);
        _BINARY_OPERATORS.put(UInteger.get(eok_ne.swigValue()), BinaryOperator.NOT_EQUAL);
        
        // inequality operators
        _BINARY_OPERATORS.put(UInteger.get(eok_le.swigValue()), InequalityOperator.LESS_THAN_OR_EQUAL);
        _BINARY_OPERATORS.put(UInteger.get(eok_ge.swigValue()), InequalityOperator.GREATER_THAN_OR_EQUAL);
        _BINARY_OPERATORS.put(UInteger.get(eok_lt.swigValue()), InequalityOperator.LESS_THAN);
        _BINARY_OPERATORS.put(UInteger.get(eok_gt.swigValue()), InequalityOperator.GREATER_THAN);
        
        // compound assignment operators, using the arithmetic binary operators
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_add_assign.swigValue()), BinaryOperator.PLUS_ASSIGN);
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_subtract_assign.swigValue()), BinaryOperator.MINUS_ASSIGN);
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_divide_assign.swigValue()), BinaryOperator.DIVIDE_ASSIGN);
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_multiply_assign.swigValue()), BinaryOperator.TIMES_ASSIGN);
        
        // pointer compound assignment operators, using the arithmetic binary operators
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_padd_assign.swigValue()), BinaryOperator.PLUS_ASSIGN);
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_psubtract_assign.swigValue()), BinaryOperator.MINUS_ASSIGN);
        
        // remainder compound assignment single operator
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_remainder_assign.swigValue()), BinaryOperator.REMAINDER_ASSIGN);
        
        // bitwise compound assignment operators
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_shiftl_assign.swigValue()), BinaryOperator.LEFT_SHIFT_ASSIGN);
        // '>>=' is likewise always treated as a signed shift.
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_shiftr_assign.swigValue()), BinaryOperator.RIGHT_SHIFT_SIGNED_ASSIGN);
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_and_assign.swigValue()), BinaryOperator.AND_ASSIGN);
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_or_assign.swigValue()), BinaryOperator.OR_ASSIGN);
        _COMPOUND_ASSIGNMENT_OPERATORS.put(UInteger.get(eok_xor_assign.swigValue()), BinaryOperator.XOR_ASSIGN);
        
        // logical operators
        _LOGICAL_OPERATORS.add(an_expr_operator_kind_tag.eok_le);
        _LOGICAL_OPERATORS.add(an_expr_operator_kind_tag.eok_ge);
        _LOGICAL_OPERATORS.add(an_expr_operator_kind_tag.eok_lt);
        _LOGICAL_OPERATORS.add(an_expr_operator_kind_tag.eok_gt);
        _LOGICAL_OPERATORS.add(an_expr_operator_kind_tag.eok_eq);
        _LOGICAL_OPERATORS.add(an_expr_operator_kind_tag.eok_ne);
        _LOGICAL_OPERATORS.add(an_expr_operator_kind_tag.eok_not);
        _LOGICAL_OPERATORS.add(an_expr_operator_kind_tag.eok_land);
        _LOGICAL_OPERATORS.add(an_expr_operator_kind_tag.eok_lor);
    }

    
    public static boolean isPrefixIncrement(short oper) {
        // The short kind is widened to int for the comparison with swigValue.
        return oper == eok_pre_incr.swigValue();
    }
    
    public static boolean isPrefixDecrement(short oper) {
        return oper == eok_pre_decr.swigValue();
    }
    
    public static boolean isPostfixIncrement(short oper) {
        return oper == eok_post_incr.swigValue();
    }
    
    public static boolean isPostfixDecrement(short oper) {
        return oper == eok_post_decr.swigValue();
    }
}
