/*
 * Declares property keys under the flowanalysis.uta. prefix, each written out as a full literal,
 * plus the string values for two settings: the external-use nonnull mode and the method-call
 * strategy. Value constants sit beside the keys they belong to and are lowercase words rather than
 * dotted paths.
 */
package com.ellelia.flowanalysis.common.configuration.preferences;

public interface IFA4UTAProperties {
	/**
	 * Keys share no prefix constant, so renaming the prefix means editing every literal here.
	 */
	public static final String UTA_ENABLED = "flowanalysis.uta.enabled";
	public static final String UTA_INPUT_FILE = "flowanalysis.uta.input.file";
	public static final String UTA_OUTPUT_FILE = "flowanalysis.uta.output.file";
	public static final String UTA_OUTPUT_DIR = "flowanalysis.uta.output.dir";
	public static final String UTA_HIDE_NON_COMPLETED_PRECONDITION = "flowanalysis.uta.hide.incomplete.conditions";
	public static final String UTA_HIDE_ENTRIES_WITH_EMPTY_PATHS = "flowanalysis.uta.hide.entries.with.empty.paths";
	public static final String UTA_REDUCE_NULL_COMPARISON = "flowanalysis.uta.reduce.null.comparison";
	public static final String UTA_OUTPUT_CONDITION_LOCATIONS = "flowanalysis.uta.output.condition.locations";
	public static final String UTA_PRETTY_PRINT_CONDITIONS = "flowanalysis.uta.pretty.print.conditions";
	public static final String UTA_METHOD_COUNTER_CONSIDER_TARGET_OBJECT = "flowanalysis.uta.method.counter.consider.target.object";
	public static final String UTA_EXCLUDED_ENTRY_POINT_METHOD_KINDS = "flowanalysis.uta.excluded.entry.point.method.kinds";
	public static final String UTA_EXTERNAL_USE_REQUIRES_NONNULL = "flowanalysis.uta.external.use.requires.nonnull";
	public static final String UTA_HIDE_NOT_FINISHED_PATHS = "flowanalysis.uta.hide.not.finished.paths";
	public static final String UTA_HIDE_CANCELED_PATHS = "flowanalysis.uta.hide.canceled.paths";
	public static final String UTA_RELATIVE_PATH_ROOT_DIR = "flowanalysis.uta.relative.path.root.dir";

	//ExternalUseRequiresNonnullMode enum values
	public static final String UTA_EXTERNAL_USE_REQUIRES_NONNULL_NONE = "none";
	/**
	 * Together with the none value above, these are values of UTA_EXTERNAL_USE_REQUIRES_NONNULL
	 * rather than keys; DefaultsProvider defaults to none.
	 */
	public static final String UTA_EXTERNAL_USE_REQUIRES_NONNULL_ALL = "all";
	public static final String UTA_EXTERNAL_USE_REQUIRES_NONNULL_TESTINPUT = "testinput";

    public static final String UTA_SHOW_FA_VERSION = "flowanalysis.uta.show.fa.version";
    /**
     * The key string says recipe while the constant name says RECEPIE; renaming the constant
     * leaves the key unchanged.
     */
    public static final String UTA_SHOW_RECEPIE_ID = "flowanalysis.uta.show.recipe.id";
	public static final String UTA_NOT_ENTER_STATIC_METHOD = "flowanalysis.uta.not.enter.static.methods";
	public static final String UTA_NOT_ENTER_NONSTATIC_METHOD = "flowanalysis.uta.not.enter.nonstatic.methods";
	public static final String UTA_SET_METHOD_CALL_DESC_OUTPUT_FORMAT = "flowanalysis.uta.set.method.call.desc.output.format";
	/**
	 * This key and the bin variant below have DefaultsProvider defaults equal to the enter_none
	 * value; the four constants after them are the strategy strings.
	 */
	public static final String UTA_ENTER_METHOD_CALLS_STRATEGY = "flowanalysis.uta.method.calls.strategy";
	public static final String UTA_ENTER_BIN_METHOD_CALLS_STRATEGY = "flowanalysis.uta.bin.method.calls.strategy";
	public static final String UTA_ENTER_METHOD_CALLS_STRATEGY_ENTER_NONE = "enter_none";
	public static final String UTA_ENTER_METHOD_CALLS_STRATEGY_ENTER_ALL = "enter_all";
	public static final String UTA_ENTER_METHOD_CALLS_STRATEGY_ENTER_TARGET_OBJECT_UNDER_TEST = "enter_target_object_under_test";
	public static final String UTA_ENTER_METHOD_CALLS_STRATEGY_SMART_MOCK = "smart_mock";
}
