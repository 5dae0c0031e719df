package com.ellelia.flowanalysis.common.core.analyser;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Possible results of the path growth. Instances are compared by identity and
 * ordered by their {@link #getDescription} value.
 */
public abstract class PathBuildingInstruction implements Comparable<PathBuildingInstruction> {

    protected PathBuildingInstruction() {
        // empty constructor
    }

    /**
     * Updates collection of paths being built according to this building
     * instruction.
     * 
     * @param paths
     *            collection of paths being built
     * @param addedPath
     *            path just added to the collection of paths being built
     */
    public abstract void apply(Collection<FlowPath> paths, FlowPath addedPath);

    /**
     * Flag which states whether given path growth result cancels currently
     * analyzed path.
     * 
     * @return <code>true</code> if given result has canceled path,
     *         <code>false</code> otherwise
     */
    public abstract boolean isCancelingInstruction();

    /**
     * Flag which states whether given path growth result cancels also path
     * building process.
     * 
     * @return <code>true</code> if given result has canceled path and the path
     *         building process, <code>false</code> otherwise
     */
    public abstract boolean isBuildingCancelingInstruction();

    /**
     * Flag which states whether this instruction cancels path safely, that is
     * hints that there are no more paths possible in this direction.
     * 
     * @return <code>true</code> if this building instruction has cancelled path
     *         safely, otherwise <code>false</code>
     */
    public boolean isSafeBuildingCancelingInstruction() {
        return false;
    }

    /**
     * Returns description of this status.
     * 
     * @return description of this status
     */
    public abstract String getDescription();
    
    /**
     * Flag which states whether this instruction is an limit instruction.
     * @return <code>true</code> if this instruction is an limit instruction,
     *         <code>false</code> otherwise
     */
    public abstract boolean isLimit();

    /**
     * Ordering uses descriptions while equals uses identity, so distinct instances sharing a
     * description, such as CANCEL_PATH_LENGTH and CANCEL_PATH_BUILDING_LENGTH ("#LIMLEN"), compare
     * as 0 but are not equal.
     */
    public int compareTo(PathBuildingInstruction o) {
        return getDescription().compareTo(o.getDescription());
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Identity equality: each status is a single shared constant and callers compare by reference.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Creates a string, that represents the sum of given path growth results
     * 
     * @param statuses
     *            list of path growth results to combine into a string
     * @return string with combined descriptions
     */
    public static String combineStatusDescriptions(Collection<PathBuildingInstruction> statuses) {
        // The TreeSet sorts by description and drops entries whose descriptions compare equal, so
        // {CANCEL_PATH_LENGTH, CANCEL_PATH_BUILDING_LENGTH, CANCEL_PATH_RECURSION} gives
        // "#LIMLEN#RECURSION"; an empty collection gives "".
        final Set<PathBuildingInstruction> sortedSet = new TreeSet<PathBuildingInstruction>();
        sortedSet.addAll(statuses);
        final StringBuilder result = new StringBuilder();
        for (PathBuildingInstruction status : sortedSet) {
            result.append(status.getDescription());
        }
        return result.toString();
    }

    /**
     * Result - path can proceed.
     */
    public static final PathBuildingInstruction CONTINUE_PATH = new PathBuildingInstruction() {

        // The only status that keeps the grown path among the paths being built.
        public void apply(Collection<FlowPath> paths, FlowPath addedPath) {
            paths.add(addedPath);
        }

        public boolean isCancelingInstruction() {
            return false;
        }

        public boolean isBuildingCancelingInstruction() {
            return false;
        }

        // An empty description adds nothing to combined descriptions; toString gives the readable
        // name instead.
        public String getDescription() {
            return "";
        }

        @Override
        public String toString() {
            return "INPROGRESS";
        }
        
        @Override
        public boolean isLimit() {
            return false;
        }
    };

    /**
     * Result - path reached its length limit.
     */
    public static final PathBuildingInstruction CANCEL_PATH_LENGTH = new CancelPathInstruction("#LIMLEN") {
        // A single path length cancel counts as a limit, unlike the other per-path cancels.
        @Override
        public boolean isLimit() {
            return true;
        }
    };

    /**
     * Result - path is infeasible.
     */
    public static final PathBuildingInstruction CANCEL_PATH_INFEASIBLE = new SafeCancelPathInstruction("#INFEASIBLE");

    /**
     * Result - exception caught.
     */
    public static final PathBuildingInstruction CANCEL_PATH_CAUGHT_EXCEPTION = new CancelPathInstruction("#EXCEPTION");

    /**
     * Result - loop repeat pattern.
     */
    public static final PathBuildingInstruction CANCEL_PATH_LOOP_REPEAT_PATTERN = new SafeCancelPathInstruction("#LOOPPTRNREPEAT");

    /**
     * Result - repeating pattern.
     */
    public static final PathBuildingInstruction CANCEL_PATH_REPEAT_PATTERN = new CancelPathInstruction("#PTRNREPEAT");

    /**
     * Result - a recursion detected.
     */
    public static final PathBuildingInstruction CANCEL_PATH_RECURSION = new CancelPathInstruction("#RECURSION");

    /**
     * Result - repeating element.
     */
    public static final PathBuildingInstruction CANCEL_PATH_REPEAT_ELEMENT = new CancelPathInstruction("#ELEMREPEAT");

    /**
     * Result - path invalid.
     */
    public static final PathBuildingInstruction CANCEL_PATH_INVALID = new CancelPathInstruction("#INVALID");

    /**
     * Result - code parts separated.
     */
    public static final PathBuildingInstruction CANCEL_PATH_SEPARATE_CODE_PARTS = new SafeCancelPathInstruction("#SEPCODEPARTS");

    /**
     * Result - unsupported.
     */
    public static final PathBuildingInstruction CANCEL_PATH_UNSUPPORTED = new CancelPathInstruction("#UNSUP");

    /**
     * Result - slices generated.
     */
    public static final PathBuildingInstruction CANCEL_PATH_SLICES = new CancelPathInstruction("#SLICES");

    /**
     * Result - identifier does not match.
     */
    public static final PathBuildingInstruction CANCEL_PATH_ID_NO_MATCH = new CancelPathInstruction("#IDNOMATCH");

    /**
     * Result - path finished.
     */
    public static final PathBuildingInstruction FINISH = new SafeCancelPathInstruction("") {
        // The description stays empty so a finished path adds nothing to combined descriptions.
        @Override
        public String toString() {
            return "COMPLETE";
        };
    };

    /**
     * Result - max exploration time in path-building is exceeded.
     */
    public static final PathBuildingInstruction CANCEL_PATH_BUILDING_TIME = new CancelPathBuildingInstruction("#LIMTIME");

    /**
     * Result - max length of path is exceeded.
     */
    public static final PathBuildingInstruction CANCEL_PATH_BUILDING_LENGTH = new CancelPathBuildingInstruction("#LIMLEN") ;

    /**
     * Result - max number of paths is exceeded.
     */
    public static final PathBuildingInstruction CANCEL_PATH_BUILDING_COUNT = new CancelPathBuildingInstruction("#LIMCNT");

    /**
     * Result - path building finished.
     */
    public static final PathBuildingInstruction FINISH_BUILDING = new CancelPathBuildingInstruction("") {
        // Cancels building and clears the paths like a limit, but reports itself as not a limit.
        @Override
        public String toString() {
            return "COMPLETE";
        }

        @Override
        public boolean isLimit() {
            return false;
        }
    };

    /**
     * Default class used for aggregating common implementation of some status.
     */
    @SuppressWarnings("synthetic-access")
    private static class CancelPathInstruction extends PathBuildingInstruction {
        private final String _description;

        public CancelPathInstruction(String description) {
            _description = description;
        }

        /**
         * Leaves the collection unchanged, so the cancelled path is simply not added.
         */
        public final void apply(Collection<FlowPath> paths, FlowPath addedPath) {
            // empty
        }

        public final boolean isCancelingInstruction() {
            return true;
        }

        public final boolean isBuildingCancelingInstruction() {
            return false;
        }

        public final String getDescription() {
            return _description;
        }

        @Override
        public boolean isLimit() {
            return false;
        }
    }
    
    /**
     * Default class used for aggregating common fields of all cancellation
     * instructions considered to be safe. Safety means that we know no more
     * paths are possible beyond this building cancellation point.
     */
    private static class SafeCancelPathInstruction extends CancelPathInstruction {
        public SafeCancelPathInstruction(String description) {
            super(description);
        }

        /**
         * Marks that no more paths exist past this point, unlike plain cancels caused by limits or
         * repetition.
         */
        @Override
        public boolean isSafeBuildingCancelingInstruction() {
            return true;
        }
    }

    /**
     * Default class used for aggregating common implementation of some status.
     */
    @SuppressWarnings("synthetic-access")
    private static class CancelPathBuildingInstruction extends PathBuildingInstruction {
        private final String _description;

        CancelPathBuildingInstruction(String description) {
            _description = description;
        }

        /**
         * Ending the whole build discards every path still being built, not just the added one.
         */
        public final void apply(Collection<FlowPath> paths, FlowPath addedPath) {
            paths.clear();
        }

        public final boolean isCancelingInstruction() {
            return true;
        }

        public final boolean isBuildingCancelingInstruction() {
            return true;
        }

        public final String getDescription() {
            return _description;
        }

        /**
         * Every building cancel is a limit unless overridden, as FINISH_BUILDING does.
         */
        @Override
        public boolean isLimit() {
            return true;
        }
    }

    /**
     * Cancelling path-growth results.
     */
    public static final PathBuildingInstruction[] CANCELLING_STATUSES = new PathBuildingInstruction[] {
        PathBuildingInstruction.CANCEL_PATH_LENGTH, PathBuildingInstruction.CANCEL_PATH_BUILDING_LENGTH, PathBuildingInstruction.CANCEL_PATH_CAUGHT_EXCEPTION, PathBuildingInstruction.CANCEL_PATH_BUILDING_COUNT,
        PathBuildingInstruction.CANCEL_PATH_INFEASIBLE, PathBuildingInstruction.CANCEL_PATH_INVALID, PathBuildingInstruction.CANCEL_PATH_REPEAT_ELEMENT, PathBuildingInstruction.CANCEL_PATH_REPEAT_PATTERN,
        PathBuildingInstruction.CANCEL_PATH_SLICES, PathBuildingInstruction.CANCEL_PATH_BUILDING_TIME, PathBuildingInstruction.CANCEL_PATH_UNSUPPORTED, PathBuildingInstruction.CANCEL_PATH_LOOP_REPEAT_PATTERN,  PathBuildingInstruction.CANCEL_PATH_ID_NO_MATCH};
}
