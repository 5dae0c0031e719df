/*
 * Checks values in a symbolic path simulation against model value constraints: boolean, null,
 * whole-number, comparison with an integer constant, type min/max, and AND/OR combinations of
 * these. isConstraintBroken answers true only when the current path proves a violation.
 * canConstraintBeBroken answers true unless the path proves the constraint holds.
 * applyRegionConstraint works the other way and narrows an unknown region value in the path state
 * so that it satisfies a constraint. Numeric limits come from the path's inequalities graph,
 * capped by the widths of primitive casts recorded as facts on the value.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.PrimitiveCastExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.NotEqualityFactResolver;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.ULanguage;
import com.ellelia.flowanalysis.common.language.models.CorrectValueMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint.ILValueConstraintType;
import com.ellelia.flowanalysis.common.language.models.LValueBooleanConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueComplexConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueComplexConstraint.ComplexConstraintType;
import com.ellelia.flowanalysis.common.language.models.LValueIntegerConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueNullConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint.SimpleConstraintType;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.TypeMinMaxSimpleConstraint;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Utility class for checking if model constrains are broken.
 */
public final class ULValueConstraint {

	/**
	 * Holds static helpers only, so the private constructor stops instantiation.
	 */
	private ULValueConstraint() {
	}

	/**
	 * Writes the constraint into the simulation state as a value or a fact, so later reads of the
	 * region see it. Boolean and EQUAL constraints replace the value. NOT_EQUAL and ordering
	 * constraints add facts to the state or the inequalities graph.
	 */
	public static void applyRegionConstraint(RuleState ruleState, Region rightSide, ILValueConstraint constraint) {
		Value regionValue = USimulationState.getRegionValue(ruleState.getSimulationContext(), rightSide);
		// Only an unknown value is narrowed; a value that is already concrete is left as it is,
		// even if it conflicts with the constraint.
		if (regionValue instanceof UnknownValue) {
			PathSimulationState simulationState = ruleState.getSimulationState();
			ILValueConstraintType constraintType = constraint.getType();
			if (constraint instanceof LValueBooleanConstraint) {
				simulationState.setValue(rightSide, UConstant.get(((LValueBooleanConstraint) constraint).getBooleanValue(),
						ruleState.getLanguageDialect()), ruleState.getSimulationContext());
			} else if (constraint instanceof LValueNullConstraint) {
				if (SimpleConstraintType.EQUAL == constraintType) {
					simulationState.setValue(rightSide, NullReference.INSTANCE, ruleState.getSimulationContext());
				} else if (SimpleConstraintType.NOT_EQUAL == constraintType) {
					// The cast is sound because of the UnknownValue check above; the fact records
					// that the unknown value differs from null.
					simulationState.assertNotEquality(ruleState.getSimulationContext(), ((UnknownValue) regionValue), NullReference.INSTANCE);
				}
			} else if (constraint instanceof LValueSimpleConstraint) {
				IntegerConstant constraintConstant = UConstant.get(((LValueSimpleConstraint) constraint).getValue(),
						ruleState.getLanguageDialect());
				if (SimpleConstraintType.EQUAL == constraintType) {
					simulationState.setValue(rightSide, constraintConstant, ruleState.getSimulationContext());
				} else if (SimpleConstraintType.NOT_EQUAL == constraintType) {
                    simulationState.assertNotEquality(ruleState.getSimulationContext(), (UnknownValue) regionValue, constraintConstant);
				} else {
					// Ordering types (LESS_THAN, GREATER_THAN and their OR_EQUAL forms) map to
					// graph operators through _CONSTRAINT_TO_INEQUALITY.
					simulationState.assertInequality(ruleState.getSimulationContext(), regionValue, constraintConstant, _CONSTRAINT_TO_INEQUALITY.get(constraintType));
				}
			} else if (constraint instanceof LValueComplexConstraint) {
				if (ComplexConstraintType.AND == constraintType) {
					// Each recursive call reads the region value again. If the left constraint set
					// a concrete value, the right constraint is applied only while the value is
					// still an UnknownValue.
					applyRegionConstraint(ruleState, rightSide, ((LValueComplexConstraint) constraint).getLeftConstraint());
					applyRegionConstraint(ruleState, rightSide, ((LValueComplexConstraint) constraint).getRightConstraint());
				}
				// A disjunction gives no single fact that holds on every path, so the state is
				// left untouched.
				if (ComplexConstraintType.OR == constraintType) {
					// cannot specialize
				}
			}
		}
	}

	/**
	 * Reads the region's current value on the path and judges that value.
	 */
	public static boolean isConstraintBroken(RuleState ruleState, Region rightSide, ILValueConstraint constraint) {
		PathSimulationState state = ruleState.getSimulationState();
		Value rightSideValue = USimulationStateReading.getRegionValue(state, rightSide);
		return isConstraintBroken(ruleState, rightSideValue, constraint);
	}

	/**
	 * Decides whether a comparison with an integer constant is proven false. It first works out
	 * whether the value is known equal, known different or undecided, then maps that result onto
	 * the constraint type.
	 */
	private static boolean isLValueSimpleConstraintBroken(LValueSimpleConstraint constraint, RuleState ruleState, Value rightSideValue, PathSimulationState state, ILValueConstraintType constraintType) {
		IntegerConstant constraintValue = UConstant.get(constraint.getValue(), ruleState.getLanguageDialect());
		// Three-valued: TRUE means surely equal, FALSE means surely different, null means not
		// known.
		Boolean isEqual = null;
		if (rightSideValue instanceof IntegerConstant) {
			isEqual = (constraintValue.getValue().compareTo(((IntegerConstant) rightSideValue).getValue()) == 0);
		} else if (rightSideValue instanceof DecimalConstant) {
			// BigDecimal.compareTo ignores scale, so a constant 5 matches a decimal 5.00.
			isEqual = (new BigDecimal(constraintValue.getValue()).compareTo(((DecimalConstant) rightSideValue).getValue()) == 0);		
		} else if (rightSideValue instanceof UnknownValue) {
			UnknownValue unknownValue = (UnknownValue) rightSideValue;
			// A recorded not-equal fact between the unknown value and the constant settles that
			// the two differ.
			if (NotEqualityFactResolver.resolve(state, unknownValue, constraintValue)) {
				isEqual = false;
			}
			// getLowerBound returns the graph's lowest upper bound capped by the cast type's
			// maximum. getUpperBound returns the highest lower bound raised to the cast type's
			// minimum.
			Number lowerBound = getLowerBound(unknownValue, ruleState);
			Number upperBound = getUpperBound(unknownValue, ruleState);
			if (isEqual == null) {
				// Example: with 3 from getLowerBound and a constant of 7, 3 < 7 rules out
				// equality, so isEqual becomes FALSE. Likewise a value of 9 from getUpperBound
				// against 7 rules it out in the next branch.
				if (lowerBound != null && (compareTo(lowerBound, constraintValue.getValue()) == -1)) {
					isEqual = false;
				} else if (upperBound != null && (compareTo(upperBound, constraintValue.getValue()) == 1)) {
					isEqual = false;
				}
			}
		}

		// EQUAL is broken only when inequality is proven, and NOT_EQUAL only when equality is
		// proven; an undecided result never counts as broken.
		if (SimpleConstraintType.EQUAL == constraintType) {
			return (isEqual == null) ? false : !isEqual;
		} else if (SimpleConstraintType.NOT_EQUAL == constraintType) {
			return (isEqual == null) ? false : isEqual;
		} else if (isEqual != null && isEqual) {
			// For ordering types a value proven equal to the constant breaks the strict forms
			// only. For example, a value of 5 breaks LESS_THAN 5 but not LESS_THAN_OR_EQUAL 5.
			return constraintType != SimpleConstraintType.GREATER_THAN_OR_EQUAL && constraintType != SimpleConstraintType.LESS_THAN_OR_EQUAL;
		}
		// Otherwise the constraint is broken only when the graph answers TRUE for the operator of
		// the negated constraint type. A null operator (no map entry) or an undecided or FALSE
		// answer gives false.
		InequalityOperator operator = _CONSTRAINT_TO_INEQUALITY.get(constraintType.negate());
		return (operator != null) && state.getInequalitiesGraph().checkInequality(operator, rightSideValue, constraintValue) == Boolean.TRUE;
	}
	
	/**
	 * Returns true only when a violation is proven for this value. Unknown or unsupported cases
	 * fall through to false.
	 */
	public static boolean isConstraintBroken(RuleState ruleState, Value rightSideValue, ILValueConstraint constraint) {
		PathSimulationState state = ruleState.getSimulationState();
		ILValueConstraintType constraintType = constraint.getType();
		if (constraint instanceof LValueIntegerConstraint) {
			if (rightSideValue instanceof DecimalConstant) {
				// Stripping trailing zeros makes the scale show whether there is a fractional
				// part: 2.50 becomes 2.5 with scale 1, 4.000 becomes 4 with scale 0, and 300
				// becomes 3E+2 with scale -2. Positive scale breaks the whole-number constraint;
				// zero or negative scale breaks the negated one.
				int scale = ((DecimalConstant) rightSideValue).getValue().stripTrailingZeros().scale();
				return ((LValueIntegerConstraint) constraint).isNegated() ? scale <= 0 : scale > 0;
			} else if (rightSideValue instanceof IntegerConstant && ((LValueIntegerConstraint) constraint).isNegated()) {
				return true;
			}
			// Any other value, unknown ones included, cannot be proven fractional or whole here.
			return false;
		} else if (constraint instanceof TypeMinMaxSimpleConstraint) {
			// The dialect supplies the concrete limit for the type. A null result skips to the
			// final return, so the constraint is not reported as broken.
			ILValueConstraint computedConstraint = ((TypeMinMaxSimpleConstraint) constraint).getComputedConstraint(ruleState.getLanguageDialect());
			if (computedConstraint != null) {
				return isConstraintBroken(ruleState, rightSideValue, computedConstraint);
			}
		} else if (constraint instanceof LValueBooleanConstraint && rightSideValue instanceof PrimitiveConstant) {
			// Only a concrete primitive constant can be tested; the constraint is broken when its
			// truth value differs from the required one.
			return ((LValueBooleanConstraint) constraint).getBooleanValue() != ((PrimitiveConstant) rightSideValue).isTrue();
		} else if (constraint instanceof LValueNullConstraint) {
			if (SimpleConstraintType.EQUAL == constraintType) {
				// A value that must be null is broken when the state records an object the value
				// refers to.
				return state.hasReferenceTarget(rightSideValue);
			} else if (SimpleConstraintType.NOT_EQUAL == constraintType) {
				return rightSideValue instanceof NullReference;
			}
		} else if (constraint instanceof LValueSimpleConstraint) {
			return isLValueSimpleConstraintBroken((LValueSimpleConstraint) constraint, ruleState, rightSideValue, state, constraintType);
		} else if (constraint instanceof LValueComplexConstraint) {
			ILValueConstraint leftConstraint = ((LValueComplexConstraint) constraint).getLeftConstraint();
			ILValueConstraint rightConstraint = ((LValueComplexConstraint) constraint).getRightConstraint();
			if (ComplexConstraintType.AND == constraintType) {
				// By De Morgan's law, a conjunction is broken if either side is broken, and a
				// disjunction only if both are.
				return isConstraintBroken(ruleState, rightSideValue, leftConstraint) || isConstraintBroken(ruleState, rightSideValue, rightConstraint);
			}
			if (ComplexConstraintType.OR == constraintType) {
				return isConstraintBroken(ruleState, rightSideValue, leftConstraint) && isConstraintBroken(ruleState, rightSideValue, rightConstraint);
			}
		}
		return false;
	}

	/**
	 * Takes the graph's lowest upper bound and caps it at the largest value the narrowest cast
	 * type can hold. With no graph bound, the type maximum alone is used. Returns null when
	 * neither exists.
	 */
	private static Number getLowerBound(UnknownValue unknownValue, RuleState ruleState) {
		PathSimulationState state = ruleState.getSimulationState();
	    ILanguageDialect dialect = ruleState.getLanguageDialect();
        Number lowerBound = state.getInequalitiesGraph().getLowestUpperBoundNumber(unknownValue);
        BigInteger highestBoundFromType = getHighestValueFromType(state, unknownValue, dialect);
        // Example: a graph bound of 1000 against a type maximum of 255 is replaced by 255.
        if (lowerBound == null || (highestBoundFromType != null && compareTo(lowerBound, highestBoundFromType) == 1)) {
            lowerBound = highestBoundFromType;
        }
        return lowerBound;
    }
    
    /**
     * Mirror of getLowerBound: takes the graph's highest lower bound and raises it to the smallest
     * value of the narrowest cast type. With no graph bound, the type minimum is used.
     */
    private static Number getUpperBound(UnknownValue unknownValue, RuleState ruleState) {
        PathSimulationState state = ruleState.getSimulationState();
        ILanguageDialect dialect = ruleState.getLanguageDialect();
        Number upperBound = state.getInequalitiesGraph().getHighestLowerBoundNumber(unknownValue);
        BigInteger lowerBoundFromType = getLowestValueFromType(state, unknownValue, dialect);
        if (upperBound == null || (lowerBoundFromType != null && compareTo(upperBound, lowerBoundFromType) == -1)) {
            upperBound = lowerBoundFromType;
        }
        return upperBound;
    }
	
	/**
	 * Walks primitive-cast facts from the value, through operands and cast results, and returns
	 * the smallest source or target type size found. Returns Integer.MAX_VALUE when no sized cast
	 * is reachable.
	 */
	private static int getMinSize(Set<UnknownValue> visited, PathSimulationState state, UnknownValue unknownValue) {
		int result = Integer.MAX_VALUE;
		// The visited set stops the walk from looping when cast facts refer back to values already
		// seen.
		if (unknownValue == null || !visited.add(unknownValue)) {
			return result;
		}
		for (IFact fact : state.getFacts(unknownValue)) {
			if (fact instanceof PrimitiveCastExpressionFact) {
				PrimitiveCastExpressionFact cast = (PrimitiveCastExpressionFact)fact;
				result = Math.min(result, getMinSize(visited, state, cast.getOperand()));
				if (cast.getLeftHandSide() instanceof UnknownValue) {
					result = Math.min(result, getMinSize(visited, state, (UnknownValue) cast.getLeftHandSide()));
				}
				// A size of -1 marks a type without a fixed size and is skipped.
				int size0 = cast.getSourceType().getSize();
				if (size0 != -1) {
					result = Math.min(result, size0);
				}
				int size1 = cast.getTargetType().getSize();
				if (size1 != -1) {
					result = Math.min(result, size1);
				}
			}
		}
		return result;
	}
	
	/**
	 * Signed minimum for the narrowest width. Example: size 4 with 8 bits per byte gives 32 bits
	 * and -(2^31) = -2147483648.
	 */
	private static BigInteger getLowestValueFromType(PathSimulationState state, UnknownValue unknownValue, ILanguageDialect dialect) {
	    int minSize = getMinSize(new HashSet<UnknownValue>(), state, unknownValue);
	    if (minSize == Integer.MAX_VALUE) {
	        return null;
	    }
	    BigInteger two = BigInteger.ONE.add(BigInteger.ONE);
	    return two.pow((minSize * dialect.getSizeOfByte()) - 1).negate();
	}
	
	/**
	 * Example: size 1 with 8 bits per byte gives 2^8 - 1 = 255; size 4 gives 4294967295.
	 */
	private static BigInteger getHighestValueFromType(PathSimulationState state, UnknownValue unknownValue, ILanguageDialect dialect) {
	    int minSize = getMinSize(new HashSet<UnknownValue>(), state, unknownValue);
	    if (minSize == Integer.MAX_VALUE) {
	        return null;
	    }
        BigInteger two = BigInteger.ONE.add(BigInteger.ONE);
        return two.pow(minSize * dialect.getSizeOfByte()).subtract(BigInteger.ONE);
    }
	
	/**
	 * Wraps a bound as a constant for the graph: a BigInteger becomes an integer constant of the
	 * dialect's int type, and a BigDecimal becomes a decimal constant. Any other Number gives
	 * null.
	 */
	private static Value getIntegerConstant(RuleState ruleState, Number value, ILanguageDialect dialect) {
	    if (value instanceof BigInteger) {
	        return IntegerConstant.get(ULanguage.getInt(dialect), (BigInteger) value);
	    }
	    if (value instanceof BigDecimal) {
	        return DecimalConstant.get((BigDecimal) value, dialect);
	    }
	    return null;
	}
	
	/**
	 * Counterpart of isLValueSimpleConstraintBroken that answers true unless the constraint is
	 * proven to hold. It uses the same three-valued isEqual plus a separate canBeNotEqual flag for
	 * NOT_EQUAL.
	 */
	private static boolean canLValueConstraintBeBroken(LValueSimpleConstraint constraint, RuleState ruleState, Value rightSideValue, PathSimulationState state, ILValueConstraintType constraintType) {
		IntegerConstant constraintValue = UConstant.get(constraint.getValue(), ruleState.getLanguageDialect());
		Boolean isEqual = null;
		// Starts true so that NOT_EQUAL counts as breakable unless the bound checks below clear
		// the flag.
		boolean canBeNotEqual = true;
        Number lowerBound = null;
        Number upperBound = null;
		if (rightSideValue instanceof IntegerConstant) {
			isEqual = (constraintValue.getValue().compareTo(((IntegerConstant) rightSideValue).getValue()) == 0);
		} else if (rightSideValue instanceof DecimalConstant) {
			isEqual = (new BigDecimal(constraintValue.getValue()).compareTo(((DecimalConstant) rightSideValue).getValue()) == 0);
		} else if (rightSideValue instanceof UnknownValue) {
			UnknownValue unknownValue = (UnknownValue) rightSideValue;
			lowerBound = state.getInequalitiesGraph().getLowestUpperBoundNumber(unknownValue);
			upperBound = state.getInequalitiesGraph().getHighestLowerBoundNumber(unknownValue);
			BigInteger lowerBoundFromType = getLowestValueFromType(state, unknownValue, ruleState.getLanguageDialect());
			BigInteger highestBoundFromType = getHighestValueFromType(state, unknownValue, ruleState.getLanguageDialect());
			// Same capping as getLowerBound and getUpperBound, done inline so that the final
			// bounds stay available for the graph check further down.
			if (lowerBound == null || (highestBoundFromType != null && compareTo(lowerBound, highestBoundFromType) == 1)) {
			    lowerBound = highestBoundFromType;
			}
			if (upperBound == null || (lowerBoundFromType != null && compareTo(upperBound, lowerBoundFromType) == -1)) {
                upperBound = lowerBoundFromType;
            }
			// A recorded not-equal fact settles the question and skips the bound checks below.
			if (NotEqualityFactResolver.resolve(state, unknownValue, constraintValue)) {
				isEqual = false;
			}
			if (isEqual == null) {
			    // The flag is cleared when the value from getLowestUpperBoundNumber is below the
			    // constant, or the value from getHighestLowerBoundNumber is above it. For example,
			    // 3 against a constant of 7 clears the flag.
			    if (lowerBound != null && compareTo(lowerBound, constraintValue.getValue()) == -1) {
			        canBeNotEqual = false;
			    }
	            if (canBeNotEqual && (upperBound != null && compareTo(upperBound, constraintValue.getValue()) == 1)) {
                    canBeNotEqual = false;
                }
			}
		}

		// EQUAL can be broken unless equality is proven.
		if (SimpleConstraintType.EQUAL == constraintType) {
			return (isEqual == null) ? true : !isEqual;
		} else if (SimpleConstraintType.NOT_EQUAL == constraintType) {
			// NOT_EQUAL falls back to canBeNotEqual only when equality is undecided.
			return (isEqual == null) ? canBeNotEqual : isEqual;
		} else if (isEqual != null && isEqual) {
			return constraintType != SimpleConstraintType.GREATER_THAN_OR_EQUAL && constraintType != SimpleConstraintType.LESS_THAN_OR_EQUAL;
		}
		// A null result means the graph cannot order the value against the constant.
		InequalityOperator inequalityCompare = state.getInequalitiesGraph().compare(rightSideValue, constraintValue);
		if (inequalityCompare == null) {
		    if (lowerBound != null || upperBound != null) {
		        try {
		            // Works on a deep copy so that the bound facts added here do not change the
		            // path's own graph. If cloning fails, the comparison stays null and the
		            // constraint is treated as breakable.
		            InequalitiesGraph graph = (InequalitiesGraph)state.getInequalitiesGraph().deepClone(new IdentityHashMap());
		            if (lowerBound != null) {
		                graph.assertInequality(ruleState.getSimulationContext(), rightSideValue, 
		                        getIntegerConstant(ruleState, lowerBound, ruleState.getLanguageDialect()), InequalityOperator.LESS_THAN_OR_EQUAL);
		            }
                    if (upperBound != null) {
                        graph.assertInequality(ruleState.getSimulationContext(), rightSideValue,
                                getIntegerConstant(ruleState, upperBound, ruleState.getLanguageDialect()), InequalityOperator.GREATER_THAN_OR_EQUAL);
                    }
                    inequalityCompare = graph.compare(rightSideValue, constraintValue);
		        } catch (CloneNotSupportedException e) {
		            // do nothing
		        }
		    }
		    // No relation can be derived, so a violation cannot be ruled out.
		    if (inequalityCompare == null) {
		        return true;
		    }
		}
		// Once the value is known to differ from the constant, a non-strict relation such as <= is
		// narrowed to its strict form.
		if (isEqual != null && !isEqual) {
			inequalityCompare = inequalityCompare.getStrict();
		}
		InequalityOperator constraintOperator = _CONSTRAINT_TO_INEQUALITY.get(constraintType);
		// The constraint holds, and the result is false, when the derived relation is equivalent
		// to the constraint's operator or equals its strict form. For example, if the strict form
		// of LESS_THAN_OR_EQUAL is LESS_THAN, a proven LESS_THAN means LESS_THAN_OR_EQUAL cannot
		// be broken.
		return !inequalityCompare.isEquivalent(constraintOperator) 
			&& !constraintOperator.getStrict().equals(inequalityCompare);
	}

	/**
	 * Returns false only when the path proves that the value satisfies the constraint. Every
	 * undecided or unsupported case ends in true.
	 */
	public static boolean canConstraintBeBroken(RuleState ruleState, Value rightSideValue, ILValueConstraint constraint) {
		PathSimulationState state = ruleState.getSimulationState();
		ILValueConstraintType constraintType = constraint.getType();
		ILanguageDialect dialect = ruleState.getLanguageDialect();
		if (constraint instanceof LValueIntegerConstraint) {
			if (rightSideValue instanceof DecimalConstant) {
				// Same scale test as in isConstraintBroken: a concrete decimal settles the answer
				// either way.
				int scale = ((DecimalConstant) rightSideValue).getValue().stripTrailingZeros().scale();
				return ((LValueIntegerConstraint) constraint).isNegated() ? scale <= 0 : scale > 0;
			} else if (rightSideValue instanceof IntegerConstant && !((LValueIntegerConstraint) constraint).isNegated()) {
				return false;
			}
			return true;
		} else if (constraint instanceof TypeMinMaxSimpleConstraint) {
			// A null computed constraint falls through to the final true.
			ILValueConstraint computedConstraint = ((TypeMinMaxSimpleConstraint) constraint).getComputedConstraint(dialect);
			if (computedConstraint != null) {
				return canConstraintBeBroken(ruleState, rightSideValue, computedConstraint);
			}
		} else if (constraint instanceof LValueBooleanConstraint && rightSideValue instanceof PrimitiveConstant) {
			return ((LValueBooleanConstraint) constraint).getBooleanValue() != ((PrimitiveConstant) rightSideValue).isTrue();
		} else if (constraint instanceof LValueNullConstraint) {
			// A null reference satisfies must-be-null, and a value known to refer to an object
			// satisfies must-not-be-null. Other cases fall through to true.
			if (SimpleConstraintType.EQUAL == constraintType && rightSideValue instanceof NullReference) {
				return false;
			} 
			if (SimpleConstraintType.NOT_EQUAL == constraintType && state.isNotNullBecauseOfReferenceTarget(rightSideValue)) {
				return false;
			}
		} else if (constraint instanceof LValueSimpleConstraint) {
			return canLValueConstraintBeBroken((LValueSimpleConstraint) constraint, ruleState, rightSideValue, state, constraintType);
		} else if (constraint instanceof LValueComplexConstraint) {
			ILValueConstraint leftConstraint = ((LValueComplexConstraint) constraint).getLeftConstraint();
			ILValueConstraint rightConstraint = ((LValueComplexConstraint) constraint).getRightConstraint();
			// AND can be broken if either side can; OR can be broken only if both can.
			if (ComplexConstraintType.AND == constraintType) {
				return canConstraintBeBroken(ruleState, rightSideValue, leftConstraint) || canConstraintBeBroken(ruleState, rightSideValue, rightConstraint);
			}
			if (ComplexConstraintType.OR == constraintType) {
				return canConstraintBeBroken(ruleState, rightSideValue, leftConstraint) && canConstraintBeBroken(ruleState, rightSideValue, rightConstraint);
			}
		}
		return true;
	}

	/**
	 * Gathers the cast facts on the value and collects every value involved in those casts that
	 * has at least one bound in the graph. Cast results are collected only for casts of this exact
	 * value; operands are collected from all cast facts.
	 */
	public static Set<UnknownValue> getAllCastValues(RuleState ruleState, UnknownValue ofUnknownValue) {
		InequalitiesGraph inequalitiesGraph = ruleState.getSimulationState().getInequalitiesGraph();
		List<PrimitiveCastExpressionFact> allCastFacts = new ArrayList<PrimitiveCastExpressionFact>();
		for (IFact fact : ruleState.getSimulationState().getFacts(ofUnknownValue)) {
			if (fact instanceof PrimitiveCastExpressionFact) {
				allCastFacts.add((PrimitiveCastExpressionFact) fact);
			}
		}
		Set<UnknownValue> allCastValues = new HashSet<UnknownValue>();
		// Walks the facts from the last one to the first; for a set the order does not change the
		// result.
		int i = allCastFacts.size() - 1;
    	while (i >= 0) {
    		PrimitiveCastExpressionFact castExpression = allCastFacts.get(i);
    		if (castExpression.getOperand().equals(ofUnknownValue)) {
    			Value castTo = castExpression.getLeftHandSide();
    			if (castTo instanceof UnknownValue) {
    				if (haveBound((UnknownValue) castTo, inequalitiesGraph)) {
    					allCastValues.add((UnknownValue) castTo);
    				}
    			}
    		}    		
    		// The operand is added even when it is not the queried value, so values cast into this
    		// one are included.
    		if (haveBound(castExpression.getOperand(), inequalitiesGraph)) {
    			allCastValues.add(castExpression.getOperand());
    		}
			i--;
    	}    	
		return allCastValues;
	}

	/**
	 * Same scan as getAllCastValues, but it returns the first bounded value met from the end of
	 * the fact list. Falls back to the queried value itself when none is bounded.
	 */
	public static UnknownValue getLastCastValue(RuleState ruleState, UnknownValue ofUnknownValue) {
		InequalitiesGraph inequalitiesGraph = ruleState.getSimulationState().getInequalitiesGraph();
		List<PrimitiveCastExpressionFact> allCastFacts = new ArrayList<PrimitiveCastExpressionFact>();
		for (IFact fact : ruleState.getSimulationState().getFacts(ofUnknownValue)) {
			if (fact instanceof PrimitiveCastExpressionFact) {
				allCastFacts.add((PrimitiveCastExpressionFact) fact);
			}
		}
		int i = allCastFacts.size() - 1;
    	while (i >= 0) {
    		PrimitiveCastExpressionFact castExpression = allCastFacts.get(i);
    		if (castExpression.getOperand().equals(ofUnknownValue)) {
    			Value castTo = castExpression.getLeftHandSide();
    			if (castTo instanceof UnknownValue) {
    				if (haveBound((UnknownValue) castTo, inequalitiesGraph)) {
    					return (UnknownValue) castTo;
    				}
    			}
    		}
    		if (haveBound(castExpression.getOperand(), inequalitiesGraph)) {
    			return castExpression.getOperand();
    		}
    		i--;
    	}
		return ofUnknownValue;
	}

	/**
	 * A value counts as bounded when the graph has either a lower or an upper bound for it.
	 */
	private static boolean haveBound(UnknownValue val, InequalitiesGraph inequalitiesGraph) {
		return inequalitiesGraph.getHighestLowerBound(val) != null || inequalitiesGraph.getLowestUpperBound(val) != null;
	}
	
	/**
	 * Returns -1, 0 or 1, which the callers test for exactly. BigInteger values are compared
	 * exactly; any other Number is compared through double, so very large bounds may lose
	 * precision.
	 */
	private static int compareTo(Number number1, BigInteger bound1) {
	    if (number1 instanceof BigInteger) {
	        return ((BigInteger) number1).compareTo(bound1);
	    } else {
	        if (number1.doubleValue() > bound1.doubleValue()) {
	            return 1;
	        }
	        if (number1.doubleValue() < bound1.doubleValue()) {
	            return -1;
	        }
	        return 0;
	    }
	}

	/**
	 * Looks up the model descriptor for the called method. When the descriptor carries
	 * per-parameter constraints, returns true at the first argument whose current value provably
	 * breaks its constraint. Parameters without a constraint and arguments without a readable
	 * value are skipped.
	 */
	public static boolean isAnyConstraintBroken(IMethodCallMatcher<ModelMethodDescriptor> correctValueMatcher,
			RuleState state, MethodCallPathElement pathElement) {
		IMethodCall methodCall = pathElement.getMethodCall();
		ModelMethodDescriptor correctValue = correctValueMatcher.getAssociatedObject(methodCall,
				pathElement.getTargetMethod(), state.getSimulationState());
		if (correctValue instanceof CorrectValueMethodDescriptor) {
			ISimpleExpression[] parameters = methodCall.getParameters();
			for (int i = 0; i < parameters.length; ++i) {
				ILValueConstraint parameterConstraint = ((CorrectValueMethodDescriptor) correctValue).getParameterConstraint(i);

		        if (parameterConstraint != null) {
                    Value rightSideValue = USimulationStateReading.getValue(state.getSimulationState(), parameters[i]);
	                // A null value means the argument could not be read on this path, so it is not
	                // judged.
	                if (rightSideValue != null) {
	                	if (ULValueConstraint.isConstraintBroken(state, rightSideValue, parameterConstraint)) {
	                		return true;
	        			}
	                }
		        }
			}
		}
		return false;		
	}

	/**
	 * Same walk as isAnyConstraintBroken, but it returns true at the first argument that is not
	 * proven to satisfy its constraint.
	 */
	public static boolean canAnyConstraintBeBroken(IMethodCallMatcher<ModelMethodDescriptor> correctValueMatcher,
			RuleState state, MethodCallPathElement element) {
		IMethodCall methodCall = element.getMethodCall();
		ModelMethodDescriptor correctValue = correctValueMatcher.getAssociatedObject(methodCall,
				element.getTargetMethod(), state.getSimulationState());
		if (correctValue instanceof CorrectValueMethodDescriptor) {
			ISimpleExpression[] parameters = methodCall.getParameters();
			for (int i = 0; i < parameters.length; ++i) {
				ILValueConstraint parameterConstraint = ((CorrectValueMethodDescriptor) correctValue).getParameterConstraint(i);
		        if (parameterConstraint != null) {
                    Value rightSideValue = USimulationStateReading.getValue(state.getSimulationState(), parameters[i]);
	                if (rightSideValue != null) {
	                	if (ULValueConstraint.canConstraintBeBroken(state, rightSideValue, parameterConstraint)) {
	                		return true;
	        			}
	                }
		        }
			}
		}
		return false;
	}

	/**
	 * Covers only the four ordering types. EQUAL and NOT_EQUAL have no entry, so a lookup for them
	 * returns null, which the caller at the negated-operator check tests for.
	 */
	static Map<SimpleConstraintType, InequalityOperator> _CONSTRAINT_TO_INEQUALITY = new LinkedHashMap<SimpleConstraintType, InequalityOperator>();
	
	static {
		_CONSTRAINT_TO_INEQUALITY.put(SimpleConstraintType.LESS_THAN, InequalityOperator.LESS_THAN);
		_CONSTRAINT_TO_INEQUALITY.put(SimpleConstraintType.GREATER_THAN, InequalityOperator.GREATER_THAN);
		_CONSTRAINT_TO_INEQUALITY.put(SimpleConstraintType.LESS_THAN_OR_EQUAL, InequalityOperator.LESS_THAN_OR_EQUAL);
		_CONSTRAINT_TO_INEQUALITY.put(SimpleConstraintType.GREATER_THAN_OR_EQUAL, InequalityOperator.GREATER_THAN_OR_EQUAL);
		
	}
}
