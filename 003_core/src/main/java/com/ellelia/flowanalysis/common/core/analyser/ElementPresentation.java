/*
 * Holds how one control-flow element is shown on a violation path: a point-type description, an
 * ordered map of tracked variables, an exception-output flag, an optional element, and a growing
 * list of comments. The constructors chain down to the four-argument one, which fills in the
 * defaults. Comments can be appended at any time after construction, and toString renders all of
 * the state.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementCommentList;
import com.ellelia.xtest.results.api.IPathElementAnnotation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Defines element representation.
 */
public final class ElementPresentation implements Serializable {
    private static final long serialVersionUID = 1L;
    
	/**
	 * Usually one of the point-type codes declared below, although any string is accepted.
	 */
	private final String _sPointDescription; 
	
	/**
	 * A LinkedHashMap, so the variables print in insertion order.
	 */
	private final LinkedHashMap<String, String> _trackedVariables;
	
	private final boolean _bShowExceptions;
	
	private final IControlFlowElement _element;
	
	/**
	 * This is the only mutable state. It starts empty and only grows through the append methods.
	 */
	private ViolationPathElementCommentList _comments = new ViolationPathElementCommentList();
	
	//Point types
	public static final String IMPORTANT_ELEMENT = "!"; //$NON-NLS-1$
    public static final String NORMAL = "N"; //$NON-NLS-1$
	
    public static final String POINT = "P"; //$NON-NLS-1$
	public static final String CAUSE = "C"; //$NON-NLS-1$
	
	public static final String CAUSE_POINT = "CP"; //$NON-NLS-1$
	
	
    /**
     * Defaults: an empty variable map, exceptions shown, and no element.
     */
    public ElementPresentation(String sPointDescription) {
    	this(sPointDescription, new LinkedHashMap<String,String>());
    }
    
    public ElementPresentation(String sPointDescription, LinkedHashMap<String, String> dsTrackedVariables) {
		this(sPointDescription, dsTrackedVariables, true); 
	}
    
	public ElementPresentation(String sPointDescription, LinkedHashMap<String, String> dsTrackedVariables, boolean bExceptionOutput) {
		this(sPointDescription, dsTrackedVariables, bExceptionOutput, null);
	}

	public ElementPresentation(String sPointDescription, LinkedHashMap<String, String> dsTrackedVariables, boolean bExceptionOutput, IControlFlowElement element) {
		_sPointDescription = sPointDescription;
		// Stored by reference, so later changes the caller makes to the map show up in
		// getTrackedVariables and toString.
		_trackedVariables = dsTrackedVariables;
		_bShowExceptions = bExceptionOutput;
        _element=element;
	}
    
	/**
     * Puts all tracked variables as one string under a single entry.
     * @param sPointDescription
     * @param sTrackedVariables
     */
    public ElementPresentation(String sPointDescription, String sTrackedVariables) {
		// For example, "a=1, b=2" becomes the map {Tracked variables=a=1, b=2}.
		this(sPointDescription, createTrackedVariables(sTrackedVariables));
	}

    public final IControlFlowElement getElement() {
      return _element;  
    }
	
    public final String getPointDescription() {
    	return _sPointDescription;
    }
    
    /**
     * Returns the live map, so changes made through it alter this presentation.
     */
    public LinkedHashMap<String, String> getTrackedVariables() {
    	return _trackedVariables;
    }
    
    public boolean bShowExceptions() {
    	return _bShowExceptions;
    }
    
    
    public ViolationPathElementCommentList getComments() {
		return _comments;
	}

    public void appendComment(String sComment) {
    	appendComment(new ViolationPathElementComment(sComment));
    }
    
    public void appendUniqueComment(String sComment, String sKind) {
    	appendComment(new ViolationPathElementComment(sComment, sKind, true));
    }

	public void appendComment(ViolationPathElementComment comment){
		_comments.add(comment);
	}

	public void appendComments(ViolationPathElementCommentList comments){
		_comments.addAll(comments);
	}
	
	
	/**
	 * A null list is ignored. Each annotation becomes a comment carrying its message and kind, in
	 * list order.
	 */
	public void appendComments(List<IPathElementAnnotation> annotations) {
		if (annotations != null) {
			for (IPathElementAnnotation annotation : annotations) {
				_comments.add(new ViolationPathElementComment(annotation.getMessage(), annotation.getKind()));
			}
		}
	}

	@Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("["). //$NON-NLS-1$
        	append(_sPointDescription).
        	append("]"); //$NON-NLS-1$

		if (!_trackedVariables.isEmpty()) {
			sb.append(" "). //$NON-NLS-1$
			append(_trackedVariables);
		}

		if (_comments.getSize()>0) {
			sb.append(" "). //$NON-NLS-1$
			append(_comments);
		}
		return sb.toString();
    }

	private static LinkedHashMap<String, String> createTrackedVariables(String sTrackedVariables) {
		LinkedHashMap<String,String> dsTrackedVariables = new LinkedHashMap<String,String>();
		dsTrackedVariables.put("Tracked variables", sTrackedVariables);
		return dsTrackedVariables;
	}

	/**
	 * Shortcut for an empty presentation
	 * (NORMAL, empty string)
	 * @return
	 */
	public static ElementPresentation getEmptyPresentation() {
		// The map is not empty here: it holds "Tracked variables" mapped to "". As a result,
		// toString gives "[N] {Tracked variables=}".
		return new ElementPresentation(NORMAL, "");
	}

	
	
}
