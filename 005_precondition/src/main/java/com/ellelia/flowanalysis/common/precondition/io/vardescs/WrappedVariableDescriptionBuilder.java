/*
 * Builds variable descriptions that are linked by parent, with generated ids such as "@v1". As
 * side effects, it writes those ids back into the recipes' arguments and removes conditions that
 * share a lexicographic-first presentation. buildVariableDescriptions runs fixed steps in order:
 * it collects every argument occurrence, removes duplicates, sorts, records the callable arguments
 * in the traces, creates one description for each link of each parent chain, and then sets the id
 * on every occurrence. The key-to-id map and the callable-parent set are shared by the helper
 * methods during one build and are cleared when it ends.
 */
package com.ellelia.flowanalysis.common.precondition.io.vardescs;

import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.array.ArrayElementAccessArgumentNew;
import com.ellelia.flowanalysis.common.precondition.argument.base.CallableVariableArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.AllArgumentCollector;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.io.ParentableVariableDescription;
import com.ellelia.flowanalysis.common.precondition.io.output.Recipe;
import com.ellelia.flowanalysis.common.precondition.io.utils.URecipe;
import com.ellelia.flowanalysis.common.precondition.trace.element.CallableVarArgTraceElement;
import com.ellelia.flowanalysis.common.precondition.trace.element.ITraceElement;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class WrappedVariableDescriptionBuilder implements IVariableDescriptionBuilder {

    /**
     * Maps a key from getKey to its generated id. The map's size gives the number for the next new
     * id.
     */
    private Map<String, String> _argumentToVarDescID = new HashMap<String, String>();
    /**
     * Holds the callable arguments taken from trace elements. Counting the ones that share a
     * parent and a name decides whether a call number is shown.
     */
    private Set<CallableVariableArgument> _callableParents = new HashSet<>();
    private static final String _VAR_DESC_PREFIX = "@v";
    
    @Override
    public Set<VariableDescription> buildVariableDescriptions(List<Recipe> recipes) throws PreconditionException {

        // Holds one description per id, so a chain link met again through another argument is
        // described only once.
        Map<String, VariableDescription> idToVarDescArg = new HashMap<String, VariableDescription>();
        // Every occurrence is kept, because each occurrence object must later receive its id in
        // renameVariableArguments.
        List<VariableDescriptionArgument> allVarArgs = URecipe.collectAllArguments(recipes,
                new AllArgumentCollector());
        
        Collection<VariableDescriptionArgument> varArgs = createUniqueSetOfVariables(allVarArgs);
        // Sorting fixes the order in which ids are handed out; otherwise the numbering would
        // follow HashMap iteration order.
        List<ComparableVariableArgument> orderedVarArgs = convert(varArgs);

        // This must run before buildVarDescs, because getKey and getParentId read _callableParents
        // through getCallNumber.
        buildCallableParentsSet(recipes);

        for (ComparableVariableArgument compVarArg : orderedVarArgs) {
            VariableDescriptionArgument varArg = compVarArg._argument;
            List<VariableDescriptionArgument> varDescArgs = UArgument.splitByParent(varArg);
            buildVarDescs(varDescArgs, idToVarDescArg);
        }
        
        // Renaming walks every occurrence split into its chain, so parent links get their id as
        // well. A link whose key was never assigned raises PreconditionException.
        List<VariableDescriptionArgument> allSplitedByParentVarArgs = UArgument.splitByParent(allVarArgs);
        renameVariableArguments(allSplitedByParentVarArgs);
        for (Recipe recipe : recipes) {
            removeInvertedConditions(recipe.getConditions());
        }
        
        _argumentToVarDescID.clear();
        _callableParents.clear();
        // The result is a HashSet, so callers do not see the sorted order.
        return new HashSet<>(idToVarDescArg.values());
    }

    /**
     * Removes duplicate arguments under their equals and hashCode, keeping the first occurrence.
     * The exception is a kept array element access: a later equal argument replaces it when the
     * kept type string sorts before the new one, for example "a" versus "b".
     */
    private Collection<VariableDescriptionArgument> createUniqueSetOfVariables(
        List<VariableDescriptionArgument> allVarArgs) {
        Map<VariableDescriptionArgument, VariableDescriptionArgument> map
            = new HashMap<VariableDescriptionArgument, VariableDescriptionArgument>();
        for (VariableDescriptionArgument varArg : allVarArgs) {
            VariableDescriptionArgument value = map.get(varArg);
            if (value == null) {
                map.put(varArg, varArg);
            } else {
                // Arrays can be also simple variables.
                if (value instanceof ArrayElementAccessArgumentNew) {
                    int compResult = value.getVariableDescriptionType().compareTo(varArg.getVariableDescriptionType());
                    if (compResult < 0) {
                        map.put(varArg, varArg);
                    }
                }
            }
        }
        // Where put replaced an entry, the HashMap kept the original key but stores the newer
        // argument as its value, so values() returns the replacement.
        return map.values();
    }

    /**
     * Wraps a condition so that hashing and equality in a set depend only on its
     * lexicographic-first presentation.
     */
    private static class InvertedConditionWrapper {

        private Condition _condition;

        public InvertedConditionWrapper(Condition condition) {
            _condition = condition;
        }

        @Override
        public int hashCode() {
            return _condition.getLexicographicFirstPresentation().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof InvertedConditionWrapper) {
                return _condition.getLexicographicFirstPresentation().equals(
                        ((InvertedConditionWrapper) obj)._condition.getLexicographicFirstPresentation());
            } else {
                return false;
            }
        }

    }

    /**
     * Keeps the first condition for each presentation, in the original order. For example, [A, B,
     * C], where C has the same presentation as A, becomes [A, B].
     */
    private void removeInvertedConditions(List<Condition> allConditions) {
        Set<InvertedConditionWrapper> result = new LinkedHashSet<>();
        allConditions.stream().forEach(condition -> {
            InvertedConditionWrapper wrapper = new InvertedConditionWrapper(condition);
            result.add(wrapper);
        });

        List<Condition> newConditions = result.stream()
                .map(wrapper -> wrapper._condition)
                .collect(Collectors.toList());

        // The list passed in is changed in place rather than replaced.
        allConditions.clear();
        allConditions.addAll(newConditions);
    }

    /**
     * Only CallableVarArgTraceElement entries contribute. Because the set is a HashSet, arguments
     * that are equal are counted once later.
     */
    private void buildCallableParentsSet(List<Recipe> recipes) {
        for (Recipe recipe : recipes) {
            for (ITraceElement element : recipe.getTrace().getTraceElements()) {
                if (element instanceof CallableVarArgTraceElement) {
                    _callableParents.add(((CallableVarArgTraceElement) element).getArgument());
                }
            }
        }
    }
    
    private List<ComparableVariableArgument> convert(Collection<VariableDescriptionArgument> varArgs) {
        List<ComparableVariableArgument> result = new ArrayList<>();
        for (VariableDescriptionArgument vArg : varArgs) {
            result.add(new ComparableVariableArgument(vArg));
        }
        Collections.sort(result);
        return result;
    }
    
    /**
     * Orders arguments by the presentations of their parent chain joined together, and breaks ties
     * by kind.
     */
    private static class ComparableVariableArgument implements Comparable<ComparableVariableArgument> {

        private VariableDescriptionArgument _argument;

        public ComparableVariableArgument(VariableDescriptionArgument argument) {
            _argument = argument;
        }

        private String combinePresentation() {
            StringBuilder sb = new StringBuilder();

            List<VariableDescriptionArgument> parentChain = UArgument.splitByParent(_argument);
            for (VariableDescriptionArgument varg : parentChain) {
                // Appending "" adds nothing, so the presentations are joined with no separator. A
                // chain "a","b" and a single "ab" therefore compare equal here and fall back to
                // kind.
                sb.append(varg.getPresentation()).append("");
            }

            return sb.toString();
        }

        @Override
        public int compareTo(ComparableVariableArgument o) {
            int result = this.combinePresentation().compareTo(o.combinePresentation());
            if (result != 0) {
                return result;
            }
            return this._argument.getKind().compareTo(o._argument.getKind());
        }

    }

    /**
     * Each occurrence must already have a key assigned by buildVarDescs, or PreconditionException
     * is thrown. setVarID changes the argument object itself.
     */
    private void renameVariableArguments(List<VariableDescriptionArgument> varArgs) throws PreconditionException {
        for (VariableDescriptionArgument varDescArg : varArgs) {
            String sKey = getKey(varDescArg);
            String sID = _argumentToVarDescID.get(sKey);
            if (sID == null) {
                throw new PreconditionException("Cannot find var id for argument : " + varDescArg.getPresentation());
            }

            varDescArg.setVarID(sID);
        }
    }
    
    private void buildVarDescs(List<VariableDescriptionArgument> varDescArgs,
            Map<String, VariableDescription> idToVarDescArg) throws PreconditionException {
        // In the chain, each element's parent is the element before it. Every link is validated
        // and given an id, even when its description already exists.
        for (int i = 0; i < varDescArgs.size(); i++) {
            VariableDescriptionArgument vArg = varDescArgs.get(i);
            validate(vArg);
            // The first link has no parent, so getParentId returns "" for it.
            VariableDescriptionArgument parent = i > 0 ? varDescArgs.get(i - 1) : null;
            String varDescId = getId(vArg);
            if (!idToVarDescArg.containsKey(varDescId)) {
                // The parent's id already exists here, because the parent link came earlier in the
                // chain.
                String parentVarDescId = getParentId(parent);
                String sName = vArg.getName();
                String sSig = vArg.getSignature();
                String sKind = vArg.getKind();
                String sType = vArg.getVariableDescriptionType();
                VariableDescription vDesc = new ParentableVariableDescription(varDescId, parentVarDescId, sName, sKind,
                        sType, sSig);
                idToVarDescArg.put(varDescId, vDesc);
            }
        }
    }

    /**
     * Name and signature may be empty only when the kind is "StringConstant"; kind and type must
     * never be empty.
     */
    private void validate(VariableDescriptionArgument vArg) throws PreconditionException {
        if (UString.isEmpty(vArg.getName()) && !vArg.getKind().equals("StringConstant")) {
            throw new PreconditionException("Cannot create variable description cause name of vArg is empty");
        } else if (UString.isEmpty(vArg.getSignature()) && !vArg.getKind().equals("StringConstant")) {
            throw new PreconditionException("Cannot create variable description cause signature of vArg is empty");
        } else if (UString.isEmpty(vArg.getKind())) {
            throw new PreconditionException("Cannot create variable description cause kind of vArg is empty");
        } else if (UString.isEmpty(vArg.getVariableDescriptionType())) {
            throw new PreconditionException("Cannot create variable description cause type of vArg is empty");
        }
    }

    private String getId(VariableDescriptionArgument argument) {
        String sKey = getKey(argument);
        String result = _argumentToVarDescID.get(sKey);
        if (result == null) {
            result = new StringBuilder(_VAR_DESC_PREFIX).append(_argumentToVarDescID.size() + 1).toString();
            _argumentToVarDescID.put(sKey, result);
        }
        return result;
    }

    private String getParentId(VariableDescriptionArgument argument) {
        if (argument == null) {
            return "";
        }

        String sID = getId(argument);
        int mcNumber = getCallNumber(argument);
        if (mcNumber != -1) {
            return sID + "#" + mcNumber;
        }

        return sID;
    }

    /**
     * Returns -1, meaning no number, unless the argument is callable and more than one trace
     * callable has the same parent and name.
     */
    private int getCallNumber(VariableDescriptionArgument argument) {
        if (argument instanceof CallableVariableArgument) {
            CallableVariableArgument callVarArg = (CallableVariableArgument) argument;
            boolean bShowCallNumber = getNumbersOfCallableVariableArgument(callVarArg.getParent(),
                    callVarArg.getName()) > 1;
            return bShowCallNumber ? callVarArg.getCallNumber() : -1;
        }

        return -1;
    }

    /**
     * Counts the trace callables whose parent matches under matchArgs and whose name is equal.
     */
    private int getNumbersOfCallableVariableArgument(VariableDescriptionArgument parent, String name) {
        int counter = 0;
        for (CallableVariableArgument callVarArg : _callableParents) {
            if (matchArgs(parent, callVarArg.getParent()) && callVarArg.getName().equals(name)) {
                ++counter;
            }
        }

        return counter;
    }

    /**
     * Two nulls match. Method calls match when they are equal while ignoring parameters, so calls
     * differing only in their arguments count together. Any other pair uses equals.
     */
    private boolean matchArgs(VariableDescriptionArgument first, VariableDescriptionArgument second) {
        if (first == null && second == null) {
            return true;
        }

        if (first != null && second != null) {
            if (first instanceof MethodCallArgument && second instanceof MethodCallArgument) {

                return ((MethodCallArgument) first).equalsIgnoringParameters(second);
            } else {

                return first.equals(second);
            }

        }

        return false;
    }

    /**
     * A root argument x of kind K and type T gets the key "_x_K_T"; the same x under parent p of
     * type P gets "p_P|_x_K_T".
     */
    private String getKey(VariableDescriptionArgument argument) {
        String sParentKey = getParentSuffix(argument);
        String sArgKey = getKeyName(argument);
        return sParentKey + "_" + sArgKey;
    }

    /**
     * Array element accesses leave the type out of the key, so accesses that differ only by type
     * share one id. This matches the way createUniqueSetOfVariables merges them.
     */
    private String getKeyName(VariableDescriptionArgument argument) {
        StringBuilder sb = new StringBuilder();
        sb.append(argument.getName());
        sb.append("_").append(argument.getKind());

        if (argument instanceof ArrayElementAccessArgumentNew) {
            return sb.toString();
        }

        sb.append("_").append(argument.getVariableDescriptionType());
        return sb.toString();
    }

    /**
     * Recurses to the outermost parent first. Each parent then adds its name-with-parent, "_" plus
     * its type unless it is an array element access, its call number when one is shown, and "|".
     */
    private String getParentSuffix(VariableDescriptionArgument argument) {
        StringBuilder sb = new StringBuilder();

        VariableDescriptionArgument parent = UArgument.getParent(argument);
        if (parent != null) {
            sb.append(getParentSuffix(parent));

            sb.append(UArgument.getNameWithParent(parent));
            if (!(parent instanceof ArrayElementAccessArgumentNew)) {
                sb.append("_");
                sb.append(parent.getVariableDescriptionType());
            }

            int callNumber = getCallNumber(parent);
            if (callNumber != -1) {
                sb.append(callNumber);
            }

            sb.append("|");
            return sb.toString();
        }

        return sb.toString();
    }
}
