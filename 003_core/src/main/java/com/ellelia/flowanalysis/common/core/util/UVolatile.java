/*
 * Makes volatile values unknown during path simulation of C++ code, except values whose region
 * holds a global whose name matches the configured errno regex. setVolatileToUnknown is the entry
 * point. On first use of a graph it scans every element once and caches, per element, the volatile
 * values that element uses. It then writes a fresh unknown value into the region of each such
 * value for the current element. isVolatileAndNotErrno reads the same caches and can only answer
 * true after that scan has filled them. All caches are static, shared between threads, and kept
 * until cleanUp empties them.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.repository.CfeIdentifier;
import com.ellelia.flowanalysis.common.core.rules.ValueNotUsedVisitor;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.xtest.common.math.MutableBoolean;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class UVolatile
{
    /**
     * Compiled once when the class loads, so a later change to the errno regex setting is not seen
     * here, and cleanUp does not recompile it.
     */
    private static Pattern _MATCHER = Pattern.compile(FAGlobalProperties.INSTANCE.getErrnoVariableRegex());
    /**
     * Maps a graph identifier to the identity hash of the graph object last scanned, so a new
     * graph object under the same identifier gets scanned again.
     */
    private static final Map<ICfgIdentifier, Integer> _analyzedGraphs = new ConcurrentHashMap<ICfgIdentifier, Integer>();
    /**
     * Identifiers of graphs where at least one element uses a volatile value, which lets callers
     * skip the per-element lookup for every other graph.
     */
    private static final Set<ICfgIdentifier> _interestingGraphs = ConcurrentHashMap.newKeySet();
    /**
     * Per element, the volatile values it uses, in the order the visitor reported them; elements
     * with none get no entry.
     */
    private static final Map<CfeIdentifier<IControlFlowElement>, Set<ILValue>> _volatileValues =
        new ConcurrentHashMap<CfeIdentifier<IControlFlowElement>, Set<ILValue>>();

    private static void setToUnknown(ISimulationContext context, ILValue value)
    {
        PathSimulationState state = context.getSimulationState();
        Region region = USimulationStateReading.getRegion(state, value);
        // A value with no region in the current state is left as it is.
        if(region != null){
            // Simulates assigning a new unknown value to the region, so later reads of that value
            // see no known value.
            new NewValueAssignmentSimulator(
                    state.createUnknownValue(),
                    RegionAssignmentInfo.getOrCreate(0L),
                    null)
                .simulate(context, region);
        }
    }

    private static boolean isErrno(ISimulationContext context, ISimpleExpression value)
    {
        Region region = USimulationStateReading.getRegion(context.getSimulationState(), value);
        MutableBoolean ret = new MutableBoolean(false);
        // Visits the globals that lie in the value's region; the result is true if any of their
        // names matches the pattern, and false when none matches or none is visited.
        context.getSimulationState().getEnvironment().globals().visitSimpleLValues(new ISimpleLValueVisitor()
        {
            @Override
            public void visitSimpleLValue(ISimpleLValue variable)
            {
                // Each visited variable is cast to GlobalVariable, since only the globals of the
                // environment are visited here.
                ret.or(_MATCHER.matcher(((GlobalVariable)variable).getName()).matches());
            }
        }, region);
        return ret.getValue();
    }

    public static boolean isVolatileAndNotErrno(IConditional conditional, ISimpleExpression controlValue,
        ISimulationContext context)
    {
        // Relies on the caches filled by setVolatileToUnknown; for a graph not yet scanned this
        // gives false.
        if(_interestingGraphs.contains(conditional.getCfg().getIdentifier()) &&
            (_volatileValues.containsKey(CfeIdentifier.get(conditional)) &&
                _volatileValues.get(CfeIdentifier.get(conditional)).contains(controlValue))){
            return !isErrno(context, controlValue);
        }else{
            return false;
        }
    }

    public static boolean isVolatile(ISimpleExpression value)
    {
        // A value is volatile if its own flags say so, if it accesses a volatile field, if its
        // parent is volatile, or if its type is volatile; for a.b.c the parent check recurses
        // through a.b down to a.
        if(value instanceof INamedVariable && UFlags.isVolatile(((INamedVariable)value).getFlags())){ return true; }
        if(value instanceof FieldAccess && UFlags.isVolatile(((FieldAccess)value).getField().getFlags())){ return true; }
        if(value instanceof FieldAccess && isVolatile(((FieldAccess)value).getParent())){ return true; }
        if(value instanceof ITyped && UModelGeneralType.isVolatile(((ITyped)value).getType())){ return true; }
        return false;
    }

    private static void analyzeGraphIfNecessary(IControlFlowElement element)
    {
        ICfgIdentifier cfgIdentifier = element.getCfg().getIdentifier();
        Integer cfgIdentityHashCode = System.identityHashCode(element.getCfg());
        // Cheap check outside the lock; the same check repeats inside it, because another thread
        // may have finished the scan while this one waited.
        if(cfgIdentityHashCode.equals(_analyzedGraphs.get(cfgIdentifier))){ return; }
        synchronized (_analyzedGraphs)
        {
            if(cfgIdentityHashCode.equals(_analyzedGraphs.get(cfgIdentifier))){ return; }
            ValueNotUsedVisitor visitor = new ValueNotUsedVisitor(true);
            for (IControlFlowElement elem : element.getCfg())
            {
                Set<ILValue> volatileValues = new LinkedHashSet<ILValue>();
                for (ILValue value : visitor.getUsedValues(elem))
                {
                    if(isVolatile(value)){ volatileValues.add(value); }
                }
                // Only non-empty sets are stored, which limits the later lookups to elements that
                // use a volatile value.
                if(volatileValues.size() > 0){
                    _volatileValues.put(CfeIdentifier.get(elem), volatileValues);
                    _interestingGraphs.add(cfgIdentifier);
                }
            }
            // Recorded last, after every element is stored, so the fast check above never treats a
            // graph as done before its entries exist.
            _analyzedGraphs.put(cfgIdentifier, cfgIdentityHashCode);
        }
    }

    public static void setVolatileToUnknown(ISimulationContext context)
    {
        // Only the dialect with identifier cpp is handled; any other dialect returns here without
        // scanning.
        if(!"cpp".equals(context.getLanguageDialect().getId())){ return; }
        IControlFlowElement cfgElement = context.getCurrentElement().getPathElement().getCfgElement();
        analyzeGraphIfNecessary(cfgElement);
        if(!_interestingGraphs.contains(cfgElement.getCfg().getIdentifier())){ return; }
        if(!_volatileValues.containsKey(CfeIdentifier.get(cfgElement))){ return; }
        for (ILValue value : _volatileValues.get(CfeIdentifier.get(cfgElement)))
        {
            // Values recognized as errno keep their current simulated value.
            if(!isErrno(context, value)){ setToUnknown(context, value); }
        }
    }

    public static void cleanUp()
    {
        // After this, every graph is scanned again on its next use.
        _analyzedGraphs.clear();
        _interestingGraphs.clear();
        _volatileValues.clear();
    }
}
