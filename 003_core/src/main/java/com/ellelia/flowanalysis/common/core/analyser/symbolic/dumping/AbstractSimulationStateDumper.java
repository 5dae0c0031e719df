/*
 * Renders an AbstractSimulationState as one multi-line text dump. getDump first calls initialize,
 * which stores the state and copies its regions, leaving out VariableTrackingRegion instances,
 * into a list that is then sorted; every section builder reads these two fields, so they give
 * meaningful output only after initialize. Each section returns a collection of strings, and
 * toString joins them all into one text. Region details come from a RegionDumper visitor, which
 * hands structure and array regions to dumpers sharing the CompoundRegionDumper layout. Subclasses
 * supply the environment and the method-variable strings, and may add value types, collection
 * sizes and an inequalities graph.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping;

import com.ellelia.flowanalysis.common.cfg.dumper.LValueDumper;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RegionVisitorAdapter;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.CastExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.SpecialEqualityFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Concrete cell dumper should override protected method
 * {@link #getMethodVariablesStrings(IMethodVariables)} which can return set of strings as strings
 * to dump.
 * <p>
 * Moreover, concrete dumpers can override the method {@link #getValueTypeMap()} and
 * {@link #printInequalitiesGraph()} which by default return empty collection (or empty stringS).
 */
public abstract class AbstractSimulationStateDumper {
	/**
	 * Set by initialize and overwritten on every getDump call; null until the first dump.
	 */
	private AbstractSimulationState _simulationState = null;
	/**
	 * Regions of the current state without VariableTrackingRegion instances, sorted in place by
	 * getDump with IdentifiableComparator.
	 */
	private List<Region> _regions = null;
	private final LValueDumper _lValueDumper;
	private final ReferenceDumper _referenceDumper;
	private final StructureRegionDumper _structureRegionDumper = new StructureRegionDumper();
	private final ArrayRegionDumper _arrayRegionDumper = new ArrayRegionDumper();
	private final RegionDumper _regionDumper = new RegionDumper();
	protected static final String GLOBALS = "Globals: ";
	protected static final String CALL_STACK = "Call stack: ";
	protected static final String INDENT = "    ";
	protected static final String EMPTY = "{empty}";
	protected static final String ARROW = " = ";
	private static final char _PREFIX = '.';

	protected AbstractSimulationStateDumper(LValueDumper dumper) {
		_lValueDumper = dumper;
		// The reference dumper shares the same LValueDumper and is built with true as its flag.
		_referenceDumper = new ReferenceDumper(true, dumper);
	}

	/**
	 * Builds the whole dump in a fixed section order: region-value map, value types, regions,
	 * references, facts, collection sizes, inequalities graph, globals, call stack, tracked
	 * variable values, problems. Initialization and the sort must come first because every section
	 * but the tracked variable values reads the filtered, sorted region list.
	 */
	public String getDump(AbstractSimulationState simulationState) {
		initialize(simulationState);
		// Sorting in place also changes the list that getRegions() hands to subclasses, so
		// overrides see regions in this order.
		Collections.sort(getRegions(), IdentifiableComparator.INSTANCE);
		Collection<String> result = new ArrayList<String>();

		result.addAll(getRVMStrings());
		result.addAll(getValueTypeMap());
		result.addAll(getRegionsStrings());

		result.addAll(getReferencesStrings());
		result.addAll(getFactsStrings());
		result.addAll(getCollectionSizes());
		// The graph is added only when non-empty, so the default empty string adds no blank dump
		// line.
		String graph = printInequalitiesGraph();
		if (graph.length() != 0) {
			result.add(graph);
		}

		result.addAll(getGlobalSimpleLValuesStrings());
		result.addAll(getCallStackStrings());
		result.addAll(getVariablesValues());
		result.addAll(addProblems());

		return toString(result);
	}

	/**
	 * Every line, including the first, gets the '.' prefix. Lines are joined with
	 * IStringConstants.LINE_SEPARATOR. For ["A", "B"] the result is ".A", separator, ".B". An
	 * empty collection gives "".
	 */
	protected static String toString(Collection<String> strings) {
		StringBuilder result = new StringBuilder();
		Iterator<String> iterator = strings.iterator();
		if (!iterator.hasNext()) {
			return "";
		}
		result.append(_PREFIX).append(iterator.next());
		while (iterator.hasNext()) {
			result.append(IStringConstants.LINE_SEPARATOR).append(_PREFIX).append(iterator.next());
		}
		return result.toString();
	}

	/**
	 * @return The value type map dump. By default, return empty collection.
	 */
	protected Collection<String> getValueTypeMap() {
		return Collections.emptySet();
	}

	/**
	 * @return The collection sizes dump. By default, return empty collection.
	 */
	protected Collection<String> getCollectionSizes() {
		return Collections.emptySet();
	}

	/**
	 * @return Return the inequalities graph dump. By default empty string is returned.
	 */
	protected String printInequalitiesGraph() {
		return "";
	}

	protected final AbstractSimulationState getSimulationState() {
		return _simulationState;
	}

	protected final List<Region> getRegions() {
		return _regions;
	}

	/**
	 * @return Environment.
	 */
	protected abstract IEnvironment getEnvironment();

	/**
	 * Initialize Dumper. Used method should be overwritten in subclass if it needs some data to be
	 * initialized before dump.
	 * 
	 * @param simulationState
	 *            Simulation state.
	 */
	protected void initialize(AbstractSimulationState simulationState) {
		// A subclass override that sets up extra data should still run this code, because
		// getSimulationState, getRegions and all sections depend on the two fields set here.
		_simulationState = simulationState;

		// We exclude regions which were added for tracking purposes
		Collection<Region> allRegions = simulationState.getRegions();
		// The list is pre-sized to the full region count, which is an upper bound since tracking
		// regions are skipped.
		_regions = new ArrayList<Region>(allRegions.size());
		for (Region region : allRegions) {
			if (region instanceof VariableTrackingRegion) {
				continue;
			}
			_regions.add(region);
		}
	}

	/**
	 * @return Globals strings.
	 */
	protected Collection<String> getGlobalSimpleLValuesStrings() {
		return getTableStrings(getEnvironment().globals(), GLOBALS);
	}

	/**
	 * @return Call stack strings.
	 */
	protected Collection<String> getCallStackStrings() {
		// The caption is always present; with no frames a single indented "{empty}" follows. Each
		// frame's strings are indented once through format with a null caption, and frames are not
		// separated from one another.
		Collection<String> result = new ArrayList<String>();
		result.add(CALL_STACK);
		ArrayList<IMethodVariables> locals = getEnvironment().getCallsStackVariables();
		int size = locals.size();
		if (size == 0) {
			result.add(INDENT + EMPTY);
		}
		for (int i = 0; i < size; i++) {
			IMethodVariables methodVariables = locals.get(i);
			result.addAll(format(null, getMethodVariablesStrings(methodVariables)));
		}
		return result;
	}

	/**
	 * @return Region strings.
	 */
	protected Collection<String> getRegionsStrings() {
		Collection<String> result = new ArrayList<String>();
		result.add("Regions: ");
		if (_regions.isEmpty()) {
			result.add(INDENT + EMPTY);
		}
		for (Region region : _regions) {
			result.add(INDENT + _regionDumper.getRegionDump(region));
		}
		return result;
	}

	/**
	 * @return Region-Value map strings.
	 */
	protected Collection<String> getRVMStrings() {
		// Works in two passes. First, each sorted region with a value is printed as "region =
		// value" plus its reference target. Then every value from getAllReferences not printed yet
		// is listed without a region name, indented by nine spaces.
		Collection<String> result = new ArrayList<String>();
		result.add("Region-value map: ");
		List<Region> regions = getRegions();
		if (regions.isEmpty()) {
			result.add(INDENT + EMPTY);
		}
		// The set compares values by identity, so two distinct Value objects that are equal are
		// both printed, while the same object is printed only once.
		Set<Value> visitedValues = Collections.newSetFromMap(new IdentityHashMap());
		for (Region region : regions) {
			Value symbolicValue = _simulationState.getValue(region);
			// A region without a value is skipped, so a non-empty region list can still yield only
			// the caption line.
			if (symbolicValue == null) {
				// no values for this region
				continue;
			}
			visitedValues.add(symbolicValue);
			String sValue = getValueDump(symbolicValue);
			result.add(INDENT + getRegionShortDump(region) + ARROW + sValue + getReferenceTargetDump(symbolicValue));
		}

		// Now print the values that were not seen yet.

		Iterator<Value> nonReferencedValues = _simulationState.getAllReferences().iterator();
		while (nonReferencedValues.hasNext()) {
			Value symbolicValue = nonReferencedValues.next();
			// add returns false for a value already printed in the first pass or earlier in this
			// loop, which keeps each value to one line.
			if (visitedValues.add(symbolicValue)) {
				String sValue = getValueDump(symbolicValue);
				result.add("         " + sValue + getReferenceTargetDump(symbolicValue));
			}
		}
		return result;
	}

	/**
	 * @return References strings.
	 */
	protected final Collection<String> getReferencesStrings() {
		Collection<String> result = new ArrayList<String>();
		result.add("References: ");
		List<Region> regions = getRegions();
		if (regions.isEmpty()) {
			result.add(INDENT + EMPTY);
		}
		for (Iterator<Region> iter = regions.iterator(); iter.hasNext();) {
			Region region = iter.next();
			// References come back ordered by the comparator passed here. When they are empty, or
			// the dump returns null, the line shows "[unknown]".
			References references = USimulationState.getReferences(_simulationState, region, IdentifiableComparator.INSTANCE);
			String sReferences = null;
			if (!references.isEmpty()) {
				sReferences = USimulationStateDumping.dumpReferences(_referenceDumper, references);
			}
			if (sReferences == null) {
				sReferences = "[unknown]";
			}
			result.add(INDENT + getRegionShortDump(region) + ARROW + sReferences);
		}
		return result;
	}

	/**
	 * Value objects go through USimulationStateDumping; any other object falls back to its own
	 * toString.
	 */
	private static String getValueDump(Object value) {
		if (value instanceof Value) {
			return USimulationStateDumping.getValueDump((Value) value);
		}
		return value.toString();
	}

	/**
	 * Every section names regions through this method, so an override changes region names across
	 * the whole dump.
	 */
	protected String getRegionShortDump(Region region) {
		return region.toString();
	}

	/**
	 * Dump information about method variables.
	 * 
	 * @param methodVariables
	 *            Method variables.
	 * @return Collection of strings with method variables dump.
	 */
	protected abstract Collection<String> getMethodVariablesStrings(IMethodVariables methodVariables);

	/**
	 * There are three outcomes, checked in this order. A known target gives " (ref to <region>)".
	 * A reference that exists with no known region gives " (ref to R_UNKNOWN)". Anything else
	 * gives an empty suffix.
	 */
	private String getReferenceTargetDump(Value value) {
		Region referencedRegion = _simulationState.getReferenceTarget(value);
		if (referencedRegion != null) {
			return " (ref to " + getRegionShortDump(referencedRegion) + ')';
		}
		if (_simulationState.hasReferenceTarget(value)) {
			return " (ref to R_UNKNOWN)";
		}
		return "";
	}

	/**
	 * Get SimpleLValue mappings.
	 * 
	 * @param simpleLValueTable
	 *            Simple LValue table.
	 * @return Collection with of strings that represent mapping.
	 */
	protected Collection<String> getSimpleLValueMappings(ISimpleLValueTable simpleLValueTable) {
		// The TreeSet sorts the "lvalue = region" lines alphabetically and merges identical lines.
		// An empty table yields the single line "{empty}".
		Collection<String> result = new TreeSet<String>();
		simpleLValueTable.visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
			@Override
			public void visit(ISimpleLValue simpleLValue, Region region) {
				String simpleLValueDump = _lValueDumper.getValueName(simpleLValue);
				result.add(simpleLValueDump + ARROW + getRegionShortDump(region));
			}
		});
		if (result.isEmpty()) {
			result.add(EMPTY);
		}
		return result;
	}

	/**
	 * Format collection of string by the following way:
	 * <p>
	 * {@code caption} { <br>
	 * {@code strings.get(0)} <br>
	 * {@code strings.get(1)} <br>
	 * }
	 * <p>
	 * 
	 * @param caption
	 *            Caption to be added first.
	 * @param strings
	 *            Strings to be formatted.
	 * @return Formatted strings (with added caption).
	 */
	protected static Collection<String> format(String caption, Collection<String> strings) {
		// A null caption is omitted, and each string is indented once. For example, caption
		// "Globals: " with ["a = R1"] gives ["Globals: ", "    a = R1"].
		Collection<String> result = new ArrayList<String>();
		if (caption != null) {
			result.add(caption);
		}
		for (Iterator<String> iter = strings.iterator(); iter.hasNext();) {
			String string = iter.next();
			result.add(INDENT + string);
		}
		return result;
	}

	/**
	 * Get table strings.
	 * 
	 * @param simpleLValueTableTable
	 *            Simple LValue table.
	 * @param caption
	 *            Caption.
	 * @return Collection with strings that represent table.
	 */
	protected Collection<String> getTableStrings(ISimpleLValueTable simpleLValueTableTable, String caption) {
		// An empty table adds nothing at all, not even the caption, unlike the call stack section,
		// which prints "{empty}".
		if (simpleLValueTableTable.size() != 0) {
			return format(caption, getSimpleLValueMappings(simpleLValueTableTable));
		}
		return Collections.emptyList();
	}

	/**
	 * Gathers consistency checks. The "PROBLEMS:" section appears only when at least one check
	 * reports something. getReferenceTarget(null) probes whether the reference map holds a null
	 * key.
	 */
	private Collection<String> addProblems() {
		Collection<String> problems = new ArrayList<String>();
		problems.addAll(addLostFactsProblems());
		problems.addAll(addSubRegionsBindingsInconsistencyProblems());
		Region nullTarget = getSimulationState().getReferenceTarget(null);
		if (nullTarget != null) {
			problems.add("Reference to Location Map contains null key. Reference target: " + getRegionShortDump(nullTarget));
		}
		if (!problems.isEmpty()) {
			return format("PROBLEMS:", problems);
		}
		return Collections.emptyList();
	}

	/**
	 * ArrayRegion objects can also be stored among the facts. Each such fact whose region is
	 * absent from the filtered region list is reported. The contains check uses equals.
	 */
	private Collection<String> addLostFactsProblems() {
		Collection<String> problems = new ArrayList<String>();
		Collection<IFact> factsCollection = getSimulationState().getAllFacts();
		List<Region> regions = getRegions();
		for (IFact fact : factsCollection) {
			if (!(fact instanceof ArrayRegion)) {
				continue;
			}
			ArrayRegion arrayRegion = (ArrayRegion) fact;
			if (!regions.contains(arrayRegion)) {
				problems.add(getRegionShortDump(arrayRegion) + " is not removed from facts collection");
			}
		}
		return problems;
	};

	/**
	 * For each compound region, every binding of each sub-region must match the region kind:
	 * FieldBinding for StructureRegion, ArrayElementBinding for ArrayRegion. It must also name
	 * this very region, by identity, as its containing region. Bindings of the compound region
	 * itself are then checked for a containing region identical to the bound region.
	 */
	private Collection<String> addSubRegionsBindingsInconsistencyProblems() {
		Collection<String> problems = new ArrayList<String>();
		for (Region region : getRegions()) {
			if (!(region instanceof CompoundRegion<?>)) {
				continue;
			}
			CompoundRegion<?> compoundRegion = (CompoundRegion<?>) region;
			for (Region subRegion : compoundRegion.getSubRegions()) {
				for (SubRegionBinding binding : getSimulationState().getSubRegionBindings(subRegion)) {
					if ((region instanceof StructureRegion && !(binding instanceof FieldBinding)) || (region instanceof ArrayRegion && !(binding instanceof ArrayElementBinding))) {
						problems.add("Incorrect entry in subRegionsBinding map: sub region " + getRegionShortDump(subRegion) + " of containing region " + compoundRegion + " maps to " + binding);
					}
					if (binding.getContainingRegion() != compoundRegion) {
						problems.add("Incorrect containing region for binding " + binding + ", should be " + getRegionShortDump(compoundRegion));
					}
				}
			}
			for (SubRegionBinding binding : getSimulationState().getSubRegionBindings(region)) {
				// Null bindings are skipped before they are dereferenced.
				if (binding == null) {
					continue;
				}
				if (binding.getContainingRegion() == binding.getRegion()) {
					problems.add("Binding map contains .NET primitive: " + binding);
				}
			}
		}
		return problems;
	}

	private Collection<String> getFactsStrings() {
		// The TreeSet with IdentifiableComparator gives a stable order and merges facts the
		// comparator treats as equal. ArrayRegion facts are left out here; they are covered by the
		// regions section and the problem checks. Unlike regions, an empty fact set omits the
		// whole section, caption included.
		Set<IFact> facts = new TreeSet<IFact>(IdentifiableComparator.INSTANCE);
		for (IFact fact : getSimulationState().getAllFacts()) {
			if (fact instanceof ArrayRegion) {
				continue;
			}
			facts.add(fact);
		}
		Collection<String> result = new ArrayList<String>();
		if (facts.isEmpty()) {
			return result;
		}
		result.add("Facts: ");
		for (Iterator<IFact> iter = facts.iterator(); iter.hasNext();) {
			IFact fact = iter.next();
			result.add(INDENT + dumpFact(fact));
		}
		return result;
	}

	/**
	 * Reads the state's full region list rather than _regions, since initialize removed exactly
	 * the VariableTrackingRegion entries this section needs. The case-insensitive TreeSet orders
	 * lines by variable name and merges lines that differ only in case. With no tracked variables,
	 * the empty set itself is returned and no caption is printed.
	 */
	private Collection<String> getVariablesValues() {
		Collection<String> regions = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Region region : getSimulationState().getRegions()) {
			if (!(region instanceof VariableTrackingRegion)) {
				continue;
			}
			Value symbolicValue = getSimulationState().getValue(region);
			regions.add(INDENT + ((VariableTrackingRegion) region).getVariable() + ARROW + USimulationStateDumping.getValueDump(symbolicValue));
		}
		if (regions.isEmpty()) {
			return regions;
		}
		Collection<String> result = new ArrayList<String>();
		result.add("Variables values: ");
		result.addAll(regions);
		return result;
	}

	/**
	 * Writes only the left-hand side and a separator: " = " for a Formula, a single space for
	 * other dependencies. dumpFact then appends the rest of the fact.
	 */
	private static void dumpAbstractDependency(AbstractDependency dependency, StringBuilder result) {
		result.append(USimulationStateDumping.getValueDump(dependency.getLeftHandSide()));
		if (dependency instanceof Formula) {
			result.append(ARROW);
		} else {
			result.append(" ");
		}
	}

	private static void dumpInstanceofExpressionFact(InstanceofExpressionFact instanceofExpressionFact, StringBuilder result) {
		result.append('(');
		result.append(instanceofExpressionFact.getOperand());
		result.append(" instanceof ");
		result.append(UModelGeneralType.getName(instanceofExpressionFact.getTypeOperand()));
		result.append(')');
	}

	private static void dumpCastExpressionFact(CastExpressionFact castExpressionFact, StringBuilder result) {
		result.append('(');
		result.append(UModelGeneralType.getName(castExpressionFact.getSourceType()));
		result.append(" -> ");
		result.append(UModelGeneralType.getName(castExpressionFact.getTargetType()));
		result.append(')');
		result.append(USimulationStateDumping.getValueDump(castExpressionFact.getOperand()));
	}

	/**
	 * The dependency prefix is written first. The body is then chosen by the first matching
	 * instanceof test in the chain below, so a fact matching several types is rendered by the
	 * earliest branch. Unmatched facts fall back to toString.
	 */
	private static String dumpFact(IFact fact) {
		StringBuilder result = new StringBuilder();
		if (fact instanceof AbstractDependency) {
			dumpAbstractDependency((AbstractDependency) fact, result);
		}
		if (fact instanceof UnaryExpressionFact) {
			result.append(((UnaryExpressionFact) fact).getOperator());
			result.append(USimulationStateDumping.getValueDump(((UnaryExpressionFact) fact).getOperand()));
		} else if (fact instanceof BinaryExpressionFact) {
			dumpExpression(result, ((BinaryExpressionFact) fact).getExpression());
		} else if (fact instanceof NAryExpressionFact) {
			dumpExpression(result, ((NAryExpressionFact) fact).getExpression());
		} else if (fact instanceof NotEqualAssertion) {
			NotEqualAssertion assertion = ((NotEqualAssertion) fact);
			result.append("\"true\"" + ARROW);
			// A temporary BinaryExpression is built so this fact uses the same "(a<op>b)" layout
			// as binary facts. The result reads "true" = (a<op>b).
			dumpExpression(result, new BinaryExpression(BinaryOperator.NOT_EQUAL, assertion.getFirstOperand(), assertion.getSecondOperand()));
		} else if (fact instanceof InstanceofExpressionFact) {
			dumpInstanceofExpressionFact((InstanceofExpressionFact) fact, result);
		} else if (fact instanceof CastExpressionFact) {
			dumpCastExpressionFact((CastExpressionFact) fact, result);
		} else if (fact instanceof ArrayRegion) {
			result.append(fact);
			result.append(".length == ");
			result.append(USimulationStateDumping.getValueDump(((ArrayRegion) fact).getLength()));
		} else if (fact instanceof SpecialEqualityFact) {
			SpecialEqualityFact formula = (SpecialEqualityFact) fact;
			// The operator is cast to BinaryOperator; an operator of any other type would throw
			// ClassCastException here.
			dumpExpression(result, (BinaryOperator) formula.getOperator(), formula.getLeftHandSide(), formula.getAnotherOperand());
		} else if (fact instanceof UnknownDependencyInLoop) {
			result.append("linked in loop with ");
			result.append(USimulationStateDumping.getValueDump(((UnknownDependencyInLoop) fact).getOperand()));
		} else {
			result.append(fact.toString());
		}
		return result.toString();
	}

	private static void dumpExpression(StringBuilder result, BinaryExpression expression) {
		dumpExpression(result, expression.getOperator(), expression.getFirstOperand(), expression.getSecondOperand());
	}

	/**
	 * The operator's toString is placed directly between the operands with no added spaces, so
	 * spacing depends on the operator's own text.
	 */
	private static void dumpExpression(StringBuilder result, BinaryOperator operator, Value firstOperand, Value secondOperand) {
		result.append('(');
		result.append(USimulationStateDumping.getValueDump(firstOperand));
		result.append(operator);
		result.append(USimulationStateDumping.getValueDump(secondOperand));
		result.append(')');
	}

	/**
	 * Produces "(op: v1 v2 v3)": the operator, a colon, then each operand preceded by a space.
	 */
	private static void dumpExpression(StringBuilder result, NAryExpression expression) {
		result.append('(');
		result.append(expression.getOperator());
		result.append(':');
		Value[] aOperands = expression.getOperands();
		for (Value aOperand : aOperands) {
			result.append(" ");
			result.append(USimulationStateDumping.getValueDump(aOperand));
		}
		result.append(')');
	}

	protected abstract class CompoundRegionDumper<TKey> {
		/**
		 * Layout is "(Name): type = T", then the custom properties, then " subname: [key = region,
		 * ...]" only when there are sub-regions. Sub-region lines are sorted case-insensitively,
		 * and lines equal when case is ignored are merged.
		 */
		public final void append(StringBuffer result, CompoundRegion<TKey> region) {
			result.append('(').append(getRegionName()).append("):");
			result.append(" type = " + region.getGeneralType().toString());
			result.append(customProperties(region));
			Set<Map.Entry<TKey, Region>> subRegions = region.getSubRegionsEntrySet();
			if (subRegions.isEmpty()) {
				return;
			}
			result.append(' ').append(getSubRegionsName());
			result.append(": [");
			Set<String> subRegionsStrings = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (Iterator<Map.Entry<TKey, Region>> iter = subRegions.iterator(); iter.hasNext();) {
				Map.Entry<TKey, Region> entry = iter.next();
				subRegionsStrings.add(getKeyName(entry.getKey()) + ARROW + getRegionShortDump(entry.getValue()));
			}
			result.append(UCollection.dumpNotEmptyCollection(subRegionsStrings));
			result.append(']');
		}

		protected String customProperties(CompoundRegion<TKey> region) {
			return "";
		}

		protected abstract String getKeyName(TKey key);

		protected abstract String getSubRegionsName();

		protected abstract String getRegionName();
	}

	private final class StructureRegionDumper extends CompoundRegionDumper<IModelField> {
		@Override
		protected String getKeyName(IModelField field) {
			// When the name collides with a field of a supertype, it is qualified with the
			// declaring type's name, for example "Base.x", so same-named fields from different
			// levels stay distinct.
			String fieldName = field.getName();
			if (UModelField.checkFieldCollisionWithSuperTypes(field.getDeclaringType(), fieldName)) {
				fieldName = field.getDeclaringType().getName() + '.' + fieldName;
			}
			return fieldName;
		}

		@Override
		protected String getSubRegionsName() {
			return "fields";
		}

		@Override
		protected String getRegionName() {
			return "StructureRegion";
		}
	}

	private final class ArrayRegionDumper extends CompoundRegionDumper<Value> {
		@Override
		protected String customProperties(CompoundRegion region) {
			if (region instanceof ArrayRegion) {
				ArrayRegion arrayRegion = (ArrayRegion) region;
				StringBuilder result = new StringBuilder("; ");
				int lengthsCount = arrayRegion.getLengthsCount();
				if (lengthsCount == 1) {
					result.append("length = ");
					result.append(getValueDump(((ArrayRegion) region).getLength()));
				} else {
					result.append("lengths = [");
					result.append(getValueDump(((ArrayRegion) region).getLength()));
					for (int i = 1; i < lengthsCount; i++) {
						result.append(", ").append(getValueDump(((ArrayRegion) region).getLength(i)));
					}
					result.append(']');
				}
				result.append(';');
				return result.toString();
			}
			return "";
		}

		@Override
		protected String getKeyName(Value subRegionKey) {
			return getValueDump(subRegionKey);
		}

		@Override
		protected String getSubRegionsName() {
			return "elements";
		}

		@Override
		protected String getRegionName() {
			return "ArrayRegion";
		}
	}

	/**
	 * A visitor that renders one region per getRegionDump call. Scalar regions are formatted here,
	 * while structure and array regions go to the shared compound dumpers.
	 */
	private class RegionDumper extends RegionVisitorAdapter {
		RegionDumper() {
		}

		private StringBuffer _result = null;

		private String getRegionDump(Region region) {
			// Each call starts a fresh buffer with the short dump. accept then dispatches to a
			// visit method that appends to this same buffer, so the buffer holds the state of one
			// call only.
			_result = new StringBuffer(getRegionShortDump(region));
			region.accept(this);
			return _result.toString();
		}

		@Override
		public void visitScalarRegion(ScalarRegion region) {
			_result.append("(ScalarRegion): type = ");
			_result.append(UModelGeneralType.getName(region.getType()));
		}

		@Override
		public void visitStructureRegion(StructureRegion region) {
			_structureRegionDumper.append(_result, region);
		}

		@Override
		public void visitArrayRegion(ArrayRegion region) {
			_arrayRegionDumper.append(_result, region);
		}
	}
}
