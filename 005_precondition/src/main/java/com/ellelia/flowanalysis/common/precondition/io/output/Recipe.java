/*
 * Holds one analysed path from an entry point: the conditions found on it, the source lines it
 * visits grouped by file, a status string, an optional exception type and a trace. Callers record
 * lines with putLine and removeLine and fill conditions and trace through setRecipeResults. write
 * then emits the recipe as one JSON object, and compareTo gives a stable order that is led by the
 * lines visited in the entry-point file. equals and hashCode use the same five fields and ignore
 * the entry-point file and method.
 */
package com.ellelia.flowanalysis.common.precondition.io.output;

import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.utils.UCondition;
import com.ellelia.flowanalysis.common.precondition.engine.results.IRecipeResults;
import com.ellelia.flowanalysis.common.precondition.io.utils.URecipe;
import com.ellelia.flowanalysis.common.precondition.io.writer.IJSONWritable;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.precondition.trace.Trace;
import com.ellelia.flowanalysis.common.precondition.trace.element.ITraceElement;
import com.ellelia.flowanalysis.common.precondition.utils.UPrecondition;
import com.ellelia.flowanalysis.common.util.UList;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Recipe implements IDeepCloneable, IJSONWritable, Comparable<Recipe>
{
  private List<Condition> _conditions = new ArrayList<Condition>();
  /**
   * Maps a file path to the lines visited in it; LinkedHashSet keeps first-visit order and drops
   * repeated lines.
   */
  private Map<String, Set<Integer>> _path = new HashMap<String, Set<Integer>>();
  /**
   * Stays NOT_FINISHED until setPathStatus replaces it; compareTo and equals call methods on it,
   * so it must not be set to null.
   */
  private String _pathStatus = "NOT_FINISHED";
  private String _sExceptionType = null;
  private final String _sEntryPointFile;
  private final String _sEntryPointMethod;

  /**
   * Trace.EMPTY until setRecipeResults stores the engine's trace.
   */
  private Trace _trace = Trace.EMPTY;

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
  {
    Recipe clone = new Recipe( _sEntryPointFile, _sEntryPointMethod );
    // The clone is registered before the conditions and trace are cloned, so the identity map
    // already holds it while they are copied.
    clones.put( this, clone );
    for( Condition condition : _conditions ) {
      clone._conditions.add( UDeepCloning.getClone( clones, condition ) );
    }

    for( Map.Entry<String, Set<Integer>> entry : _path.entrySet() ) {
      // Line sets are copied rather than shared, so putLine or removeLine on one recipe does not
      // reach the other; line order is kept.
      Set<Integer> clonedLines = new LinkedHashSet<Integer>( entry.getValue() );
      clone._path.put( entry.getKey(), clonedLines );
    }

    clone._pathStatus = _pathStatus;
    clone._sExceptionType = _sExceptionType;
    clone._trace = UDeepCloning.getClone( clones, _trace );
    return clone;
  }

  public Recipe( String sEntryPointFile, String sEntryPointMethod )
  {
    _sEntryPointFile = sEntryPointFile;
    _sEntryPointMethod = sEntryPointMethod;
  }

  public List<Condition> getConditions()
  {
    // Returns the live list, so a caller's edits change this recipe until setRecipeResults swaps
    // in a new list.
    return _conditions;
  }

  public Map<String, Set<Integer>> getPath()
  {
    return _path;
  }

  public Trace getTrace()
  {
    return _trace;
  }

  public void setRecipeResults( IRecipeResults results )
  {
    // Conditions are copied into a fresh list, while the trace object is stored as given.
    _conditions = new ArrayList<Condition>( results.getConditions() );
    _trace = results.getTrace();
  }

  public void setPathStatus( String pathStatus )
  {
    _pathStatus = pathStatus;
  }

  public void setExceptionType( String sExceptionType )
  {
    _sExceptionType = sExceptionType;
  }

  public String getPathStatus()
  {
    return _pathStatus;
  }

  public String getExceptionType()
  {
    return _sExceptionType;
  }

  public void putLine( SourceLocation sourceLocation )
  {
    if( sourceLocation == null ) {
      return;
    }
    
    String sFile = UPrecondition.getFilePath( sourceLocation );
    int line = UPrecondition.getLine( sourceLocation );
    Set<Integer> lines = _path.get( sFile );
    if( lines == null ) {
      lines = new LinkedHashSet<Integer>();
    }
    lines.add( Integer.valueOf( line ) );
    _path.put( sFile, lines );
  }

  /**
   * Removes only the line; a file whose last line is removed keeps an empty set as its key, which
   * still counts in equals and in the file list compared by compareTo.
   */
  public void removeLine( SourceLocation sourceLocation )
  {
    if( sourceLocation == null ) {
      return;
    }

    String sFile = UPrecondition.getFilePath( sourceLocation );
    int line = UPrecondition.getLine( sourceLocation );
    Set<Integer> lines = _path.get( sFile );
    if( lines == null ) {
      return;
    }
    lines.remove( Integer.valueOf( line ) );
  }

  /**
   * Reported as completedData in the JSON; the judgement over the conditions is left wholly to
   * UCondition.
   */
  public boolean isDataCompleted()
  {
    return UCondition.isAllConditionsCorrect( _conditions );
  }

  @Override
  public void write( String indent, Writer writer, int arrayElementId ) throws IOException
  {
    writeStartObj( indent, writer );
    String nextIndent = UPreconditionJSONWriter.getNextIndent( indent );
    if( FAGlobalProperties.INSTANCE.shouldUtaShowRecipeID() ) {
      // Joins the entry-point method's hash in hex with the array position, e.g. a hash of 255 at
      // position 3 gives ff_3.
      String sId = Integer.toHexString( _sEntryPointMethod.hashCode() ) + "_" + String.valueOf( arrayElementId );
      writer.write( nextIndent + UPreconditionJSONWriter.createStringField( "id", sId ) + ",\n" );
    }

    List<String> variablesUsed = new ArrayList<String>();
    // Distinct variable arguments across all conditions, sorted by name so repeated runs write the
    // same order.
    for( VariableDescriptionArgument varUsed : URecipe.collectUniqueArgumentsFromConditions( this ) ) {
      variablesUsed.add( varUsed.getVarUsedName() );
    }
    Collections.sort( variablesUsed );

    writer.write( nextIndent + UPreconditionJSONWriter.createStringArrayInLineField( "variablesUsed", variablesUsed ) + ",\n" );

    List<FileLinesElement> pathLines = new ArrayList<FileLinesElement>();
    for( Map.Entry<String, Set<Integer>> entry : _path.entrySet() ) {
      // Each file's lines are wrapped with the entry-point file as well, then sorted before the
      // path array is written.
      pathLines.add( new FileLinesElement( _sEntryPointFile, entry.getKey(), entry.getValue() ) );
    }
    Collections.sort( pathLines );

    UPreconditionJSONWriter.writeArrayInNewLineField( "path", pathLines, nextIndent, writer, false );

    writer.write( ",\n" );

    if( FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ) {
      _trace.write( nextIndent, writer );
      writer.write( ",\n" );
    }

    writer.write( nextIndent + UPreconditionJSONWriter.createBooleanField( "completedData", isDataCompleted() ) + ",\n" );
    writer.write( nextIndent + UPreconditionJSONWriter.createStringField( "pathStatus", _pathStatus ) + ",\n" );

    if( _sExceptionType != null ) {
      writer.write( nextIndent + UPreconditionJSONWriter.createStringField( "exceptionType", _sExceptionType ) + ",\n" );
    }

    // Every earlier field ends with a comma and this one does not, so conditions must stay the
    // last field; an empty list is written as an empty array.
    if( _conditions.size() == 0 ) {
      writer.write( nextIndent + UPreconditionJSONWriter.createEmptyList( "conditions" ) );
    } else {
      UPreconditionJSONWriter.writeArrayInNewLineField( "conditions", _conditions, nextIndent, writer, true );
    }
    writeEndObj( indent, writer );
  }

  @Override
  public int compareTo( Recipe o )
  {
    // Keys in turn: entry-point file lines in visit order, unsorted; condition presentations; path
    // status; exception type; sorted file names; sorted lines per file; finally trace argument
    // strings.
    List<Integer> thisLinesFromEntryPoint = getLinesFromEntryPointFile();
    List<Integer> otherLinesFromEntryPoint = o.getLinesFromEntryPointFile();
    int linesCompareResults = UList.compare( thisLinesFromEntryPoint, otherLinesFromEntryPoint );
    if( linesCompareResults != 0 ) {
      return linesCompareResults;
    }

    List<String> conditions = new ArrayList<String>();
    for( Condition condition : _conditions ) {
      conditions.add( condition.getFinalPresentation() );
    }
    List<String> otherConditions = new ArrayList<String>();
    for( Condition condition : o._conditions ) {
      otherConditions.add( condition.getFinalPresentation() );
    }

    int conditionsComparision = UList.compare( conditions, otherConditions );
    if( conditionsComparision != 0 ) {
      return conditionsComparision;
    }

    int pathStatusComparision = _pathStatus.compareTo( o._pathStatus );
    if( pathStatusComparision != 0 ) {
      return pathStatusComparision;
    }

    // Compared only when both are set, so a recipe with an exception type and one without can tie
    // at this step.
    if( (_sExceptionType != null) && (o._sExceptionType != null) ) {
      int thrownExceptionTypeComparision = _sExceptionType.compareTo( o._sExceptionType );
      if( thrownExceptionTypeComparision != 0 ) {
        return thrownExceptionTypeComparision;
      }
    }

    List<String> files = new ArrayList<String>();
    files.addAll( _path.keySet() );
    Collections.sort( files );

    List<String> otherFiles = new ArrayList<String>();
    otherFiles.addAll( o._path.keySet() );
    Collections.sort( otherFiles );
    int filesComparision = UList.compare( files, otherFiles );
    if( filesComparision != 0 ) {
      return filesComparision;
    }

    // The sorted file lists matched above, so every file here also has a line set in the other
    // recipe.
    for( String file : files ) {
      List<Integer> lines = new ArrayList<Integer>();
      lines.addAll( _path.get( file ) );
      Collections.sort( lines );

      List<Integer> otherLines = new ArrayList<Integer>();
      otherLines.addAll( o._path.get( file ) );
      Collections.sort( otherLines );

      int linesComparision = UList.compare( lines, otherLines );
      if( linesComparision != 0 ) {
        return linesComparision;
      }
    }

    // Last tie-breaker: the trace elements' arguments as strings, in trace order.
    return UList.compare( collectTraceArguments( _trace ), collectTraceArguments( o._trace ) );
  }

  private List<String> collectTraceArguments( Trace trace )
  {
    List<String> result = new ArrayList<String>();
    for( ITraceElement<?> traceElement : trace.getTraceElements() ) {
      result.add( traceElement.getArgument().toString() );
    }
    return result;
  }

  /**
   * Copies the entry-point file's lines in insertion order; a path that never reached that file
   * yields an empty list.
   */
  private List<Integer> getLinesFromEntryPointFile()
  {
    List<Integer> result = new ArrayList<Integer>();
    Set<Integer> lines = _path.get( _sEntryPointFile );
    if( lines != null ) {
      result.addAll( lines );
    }
    return result;
  }

  @Override
  public int hashCode()
  {
    // Hashes exactly the fields equals compares, so equal recipes get equal hashes.
    return Objects.hash( _conditions, _path, _pathStatus, _sExceptionType, _trace );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof Recipe) ) {
      return false;
    }

    Recipe other = (Recipe)obj;
    if( !_conditions.equals( other._conditions ) ) {
      return false;
    }

    if( !_path.equals( other._path ) ) {
      return false;
    }

    if( !_pathStatus.equals( other._pathStatus ) ) {
      return false;
    }

    // Either exception type may be null here, so the comparison goes through UString rather than
    // String.equals.
    if( !UString.equals( _sExceptionType, other._sExceptionType ) ) {
      return false;
    }

    if( !_trace.equals( other._trace ) ) {
      return false;
    }

    return true;
  }
}
