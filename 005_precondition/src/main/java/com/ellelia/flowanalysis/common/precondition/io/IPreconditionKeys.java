package com.ellelia.flowanalysis.common.precondition.io;

/**
 * JSON field names shared by the precondition input file and the output file, so a renamed value
 * breaks files written with the old name.
 */
public interface IPreconditionKeys {

    /**
     * String value in single quotes (e.g.{@code "3.7"})
     */
    String FA_VERSION = "faVersion"; //$NON-NLS-1$
    /**
     * String value in single quotes
     */
    String ENTRY_POINT_METHOD = "entryPointMethod"; //$NON-NLS-1$
    /**
     * String value in single quotes. The path to the file
     */
    String ENTRY_POINT_FILE = "entryPointFile"; //$NON-NLS-1$
    /**
     * String value in single quotes. can contain special value <code>ANY_OBJECT</code>.
     */
    String TARGET_OBJECT_TYPE = "targetObjectType"; //$NON-NLS-1$
    /**
     * String value in single quotes. In output format represents the line number of error location. In input format represents the line number
     * for specific UTA analysis.
     */
    String LINE = "line"; //$NON-NLS-1$
    /**
     * Array of line numbers for the input parameters
     */
    String LINES = "lines"; //$NON-NLS-1$
    /**
     * JSON array of {@link PreconditionOutput}
     */
    String RESULTS = "results"; //$NON-NLS-1$
    /**
     * String value in single quotes. The path to the file. In output format represents the location of the error. In input format represents the
     * location for specific UTA analysis
     */
    String FILE_NAME = "fileName"; //$NON-NLS-1$
    /**
     * String value in single quotes. E.g {"name":"a","kind":"returnValue","type":"int","sig":"i"}
     */
    String VARIABLE_DESC = "variableDesc"; //$NON-NLS-1$

    /**
     * Methods that might impact the path of execution.
     */
    String METHOD_CALLS = "methodCalls"; //$NON-NLS-1$

    /**
     * String value in single quotes
     */
    String NAME = "name"; //$NON-NLS-1$
    /**
     * String value in single quotes
     */
    String SIG = "sig"; //$NON-NLS-1$
    /**
     * String value in single quotes
     */
    String TYPE = "type"; //$NON-NLS-1$
    /**
     * String value in single quotes
     */
    String KIND = "kind"; //$NON-NLS-1$

    /**
     * Sets of precondition for a given location data to cover
     */
    String SET_OF_PRECONDITIONS = "setOfPreconditions"; //$NON-NLS-1$

    /**
     * {@link CompletedDataPrecondition}
     */
    String COMPLETED_DATA = "completedData"; //$NON-NLS-1$

    /**
     * JSON array of {@link #VARIABLE_DESC}
     */
    String VARIABLE_USED = "variablesUsed"; //$NON-NLS-1$

    /**
     * One {@link #CONDITION}
     */
    String CONDITION = "condition"; //$NON-NLS-1$

    /**
     * JSON array of variable values
     */
    String CONDITIONS = "conditions"; //$NON-NLS-1$

    /**
     * JSON array of locations data
     */
    String LOCATIONS = "locations"; //$NON-NLS-1$

    /**
     * JSON array of input data precondition (a pair - {@link #ENTRY_POINT_METHOD} and {@link #METHOD_CALLS})
     */
    String INPUT_DATA = "inputData"; //$NON-NLS-1$
    /** Path to SourceFunctions. */
    String PATH = "path"; //$NON-NLS-1$
    /** JSON array of path (list of lists of VariableDescription). */
    String PATHS = "paths"; //$NON-NLS-1$
    /**
     * String value in single quotes:
     * <ul>
     * <li><b>NOT_FINISHED</b> - simulation on this path was not finished</li>
     * <li><b>FINISHED</b> - simulation on this path was finished normally</li>
     * <li><b>CANCELLED</b> - simulation on this path was cancelled by user</li>
     * <li><b>EXCEPTION_THROWN</b> - exception failure was identified on this path</li>
     * <li><b>INVALID_CAST</b> - invalid cast failure was identified on this path</li>
     * <li><b>DIVISION_BY_ZERO</b> - division by zero failure was identified on this path</li>
     * <li><b>NULL_POINTER_DEREFERENCE</b> - null pointer dereference failure was identified on this path</li>
     * </ul>
     */
    String PATH_STATUS = "pathStatus"; //$NON-NLS-1$
    /** String value. Name of exception class in single quotes. */
    String EXCEPTION_TYPE = "exceptionType"; //$NON-NLS-1$
    /**
     * JSON array of {@link CoverageExperiment}. List of located locations to experiment to increase the coverage
     */
    String LINES_TO_COVER = "linesToCover"; //$NON-NLS-1$
    /**
     * String values in single quotes. See {@link IAnalysisErrors}
     */
    String ANALYSIS_ERRORS = "analysisErrors"; //$NON-NLS-1$
    /**
     * Method kinds of linePoint's host method. Method kinds should be separated by pipe delimiters.
     */
    String METHOD_KINDS = "methodKinds"; //$NON-NLS-1$

    /**
     * Identifier of a variable description, written by ParentableVariableDescription and used
     * there for ordering.
     */
    String ID = "id"; //$NON-NLS-1$

    /**
     * Identifier of the description this one hangs under, written next to the id.
     */
    String PARENT_ID = "parentId"; //$NON-NLS-1$

    /**
     * The keys from here on carry no documentation of their own in this interface.
     */
    String TRACE = "trace"; //$NON-NLS-1$
    String INDEXES = "indexes"; //$NON-NLS-1$
    String PARAMETERS = "parameters"; //$NON-NLS-1$

    /**
     * Files that could not be parsed, written as a string array at the end of the output.
     */
    String PARSE_ERRORS = "parseErrors"; //$NON-NLS-1$
    /**
     * Signatures whose graphs failed, written as the last field of the output.
     */
    String GRAPHS_FAILED = "graphsFailed"; //$NON-NLS-1$
}
