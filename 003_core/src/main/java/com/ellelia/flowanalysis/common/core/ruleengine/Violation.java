/*
 * Represents one rule violation found along a flow path: it holds the finished path, the pointer
 * where the violation begins, the enforcer whose descriptor supplies the rule id, the message
 * pattern, and per-element data made of important element numbers and comments keyed by element
 * number. Every constructor delegates to the full one, which also sets the depth to the path's
 * element count. setCompletedPath swaps in a new path and shifts each stored element number by the
 * change in path size. getId, toString and the end pointer are all derived from the current path,
 * so they follow any path swap.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.containers.SerializablePair;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Violation implements IViolation
{
				
	/**
	 * Wraps the plain FlowPath in a new FinishedFlowPath before delegating.
	 */
	public Violation(FlowPath flowPath, IFlowPathElementPointer beginningPointer, IRuleEnforcer ruleEnforcer,
		                   String sErrorMessagePattern, char cViolationHeaderLocationDescriptorType) 
	                   {
		this(new FinishedFlowPath(flowPath), beginningPointer, ruleEnforcer, sErrorMessagePattern, cViolationHeaderLocationDescriptorType);
	                   }
	
	public Violation(FinishedFlowPath flowPath, IFlowPathElementPointer beginningPointer, IRuleEnforcer ruleEnforcer,
                   String sErrorMessagePattern, char cViolationHeaderLocationDescriptorType) 
	                 {
		this(flowPath, beginningPointer, ruleEnforcer, sErrorMessagePattern, cViolationHeaderLocationDescriptorType, null, null);
	                 } 
	
	/**
	 * Takes the beginning from the pointer stored on the path itself, which setCompletedPath keeps
	 * updated, and uses 'P' as the header location type.
	 */
	public Violation(FinishedFlowPath flowPath, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern) 
	            {
		this(flowPath, flowPath.getFlowPath().getViolationBeginningPointer(), ruleEnforcer, sErrorMessagePattern, 'P', null, null);
	            }

	public Violation(FinishedFlowPath flowPath, IFlowPathElementPointer beginningPointer, IRuleEnforcer ruleEnforcer,
                   String sErrorMessagePattern, char cViolationHeaderLocationDescriptorType, Set<Integer> importantPoints, ViolationPathComments comments) 
	                 {
		_path = flowPath;
		_beginningElementPointer = beginningPointer;
		_ruleEnforcer = ruleEnforcer;
		// The pattern is kept verbatim only when legacy messages are enabled for this rule id;
		// otherwise special characters are escaped. ruleEnforcer and its descriptor chain must be
		// non-null here.
		_sErrorMessagePattern = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(ruleEnforcer.getDescriptor().getRuleDescription().getRuleId()) ? sErrorMessagePattern : UString.escapeSpecialCharacters(sErrorMessagePattern); 
		_cViolationHeaderLocationDescriptorType = cViolationHeaderLocationDescriptorType;
		// A null set leaves the field's own empty set; a non-null set is copied in, so later
		// changes to the caller's set do not reach this violation.
		if (importantPoints != null)
			_importantPoints.addAll(importantPoints);
		// merge ignores null, so passing no comments keeps the empty map.
		_comments.merge(comments);
		
		// Depth starts as the element count and changes afterwards only through setViolationDepth.
		_depth = flowPath.getFlowPath().getSize();
	                 }
	
	@Override
	public final String getErrorMessagePattern() 
	                             {
		return _sErrorMessagePattern;
	                             }
	
	@Override
	public final FinishedFlowPath getPath()
	                       {
		return _path;
	                       }
	
	@Override
	public final List< SerializablePair<String, FlowPath> > getNamedPaths()
		{
			return _namedPaths;
		}
	
	@Override
	public boolean isMergeNamedPaths()
		{
			return _isMergeNamedPaths;
		}
	
	public void setMergeNamedPaths(boolean bValue)
		{
			_isMergeNamedPaths = bValue;
		}

	@Override
	public final IFlowPathElementPointer getBeginning() 
                                                     {
		return _beginningElementPointer;
                                                     }
	
	@Override
	public final IFlowPathElementPointer getEnd() 
                 {
		// Always the last element of the current path, so it moves when setCompletedPath replaces
		// the path.
		return _path.getFlowPath().getLastElementPointer();
                 }
	
	@Override
	public final IRuleEnforcer getRuleEnforcer() 
                              {
		return _ruleEnforcer;
                              } 
        
	@Override
    public Set<Integer> getImportantPoints() {
      return _importantPoints;
    }

    @Override
    public ViolationPathComments getComments() {
      return _comments;
    }

    /**
     * The number is a path element number, and setCompletedPath shifts it together with the
     * comment keys.
     */
    public void addImportantPoint(Integer pathElementNumber) {
      _importantPoints.add(pathElementNumber);
    }
        
	@Override
	public void setCompletedPath(FinishedFlowPath path, IFlowPathElementPointer beginningElementPointer) {
	  // Both sizes are read before _path is replaced, because the shift is the difference between
	  // them.
	  int oldSize = _path.getFlowPath().getSize();
	  int newSize = path.getFlowPath().getSize();
      int diff = newSize - oldSize;
      _path = path;
      int index = beginningElementPointer.getElementNumber ();
      // Rebinds the beginning to the same element number on the new path when that number is in
      // range; otherwise the given pointer is kept as is.
      _beginningElementPointer = index < path.getFlowPath().getSize() ? path.getFlowPath().getElementPointer(index) : beginningElementPointer;
      // Mismatches are only logged, and the method carries on with the chosen pointer.
      if(!_beginningElementPointer.getPathElement().equals(beginningElementPointer.getPathElement()))
          Logger.INSTANCE.warn("begginerElementPointer have different pathElement");
      if(!_beginningElementPointer.getFlowPath().equals(_path.getFlowPath()))
          Logger.INSTANCE.warn("begginerElementPointer have different path");
      // Storing the beginning on the path lets the three-argument constructor read it back later.
      _path.getFlowPath().setViolationBeginningPointer(_beginningElementPointer);
      _path.getFlowPath().removePathBuildingContext();
      // Example: old size 5 and new size 8 give a diff of 3, so important point 2 becomes 5 and
      // comments under key 4 move to key 7.
      if (diff != 0) {
        {
          Set<Integer> importantPoints = new HashSet<>();

          for (Integer i : _importantPoints) {
            importantPoints.add(i + diff);
          }

          // The set is replaced rather than changed in place, so a set obtained earlier from
          // getImportantPoints keeps the old numbers.
          _importantPoints = importantPoints;
        }
        {
          ViolationPathComments comments = new ViolationPathComments();

          for (Integer key : _comments.keySet()) {
            // appendAll goes through append, so comments that compare equal are not duplicated
            // under the shifted key.
            comments.appendAll(key + diff, _comments.get(key));
          }

          _comments = comments;
        }
      }
    }
	
	public void setCompletedPath(FlowPath flowPath, IFlowPathElementPointer beginningPointer) {
	  // Builds the new finished path from the current one and the given flow path, then applies
	  // the same rebinding and shifting as above.
	  this.setCompletedPath(FinishedFlowPath.create(_path, flowPath), beginningPointer);
	}
	
	@Override
	public int getId()
	  {
	    // Combines the rule id hash, the path id and the beginning element id with XOR; violations
	    // with the same three parts get the same id.
	    return _ruleEnforcer.getDescriptor().getRuleDescription().getRuleId().hashCode() ^
	           _path.getFlowPath().getId() ^
	           _beginningElementPointer.getPathElement().getId();
	  } 
	  
	

	@Override
	public String toString() 
	          {
		CfeDumper cfeDumper = new CfeDumper( new LocalizedTmpVarDumper() );
		// Dumps only the part of the path between the beginning and the end pointers.
		final String sPath = FlowPath.dumpPath( getPath().getFlowPath(), cfeDumper, getBeginning(), getEnd() );	
		// Reserves 300 characters beyond the dump for the header text.
		final StringBuilder result = new StringBuilder( sPath.length() + 300 );
		result.append( "Rule ID: " ); result.append( getRuleEnforcer().getDescriptor().getRuleDescription().getRuleId() );
		// When a validation string is set, it is appended directly after the rule id on the header
		// line.
		if( _sInfeasibleSuffix != null ) 
			result.append( _sInfeasibleSuffix );
		result.append( IStringConstants.LINE_SEPARATOR );
		result.append( "Flow path:" ); result.append( sPath );
		return result.toString();
	          }

	@Override
	public boolean isOneElementPathViolation()
	                           {
		// True when the beginning pointer equals the end pointer, which is the path's last
		// element.
		return getBeginning().equals(getEnd());
	                           }

	public void addNamedPath(String sName, FlowPath flowPath)
		{
			// Named paths keep the order in which they were added, and repeated names are allowed.
			_namedPaths.add(new SerializablePair<>(sName, flowPath));
		}

	@Override
	public final void setValidationString ( final String sInfeasibleSuffix )
	                                      {
		_sInfeasibleSuffix = sInfeasibleSuffix;
	                                      }

	@Override
	public final String getValidationString()
	                      {
		return _sInfeasibleSuffix;
	                      }
	
	@Override
	public char getViolationHeaderLocationDescriptorType() 
                                                         {
		return _cViolationHeaderLocationDescriptorType;
                                                         }

	@Override
	public int getViolationDepth()
	{
		return _depth;
	}

	@Override
	public void setViolationDepth(int depth)
	{
		_depth = depth;
	}


	private final IRuleEnforcer _ruleEnforcer;
	private final String _sErrorMessagePattern;
  /**
   * Not final, because setCompletedPath replaces the set with a shifted copy.
   */
  private Set<Integer> _importantPoints = new HashSet<>();
  private ViolationPathComments _comments = new ViolationPathComments();
	private FinishedFlowPath _path = null;
  private final List< SerializablePair<String, FlowPath> > _namedPaths = new ArrayList<>();
  private boolean _isMergeNamedPaths = true;
	/**
	 * Transient, so after Java deserialization this field is null until setCompletedPath sets it
	 * again.
	 */
	private transient IFlowPathElementPointer _beginningElementPointer = null;
	private String _sInfeasibleSuffix =null;
	/**
	 * Every constructor overwrites this default.
	 */
	private char _cViolationHeaderLocationDescriptorType = 'P';
	private int _depth;
}
