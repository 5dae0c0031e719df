/*
 * Turns a flow path into a tree of violation descriptors in which the elements of one source line
 * are merged into one line descriptor and the elements of a called method are nested under the
 * call. preVisit creates a descriptor for each path element and finishes the pending line when the
 * source line changes. visit(MethodEntering) opens a nesting level and visit(MethodExit) closes
 * it, attaching the callee's descriptors as children or merging them. postVisit places the
 * descriptor into the current line's pending list. Two parallel stacks hold finished and pending
 * descriptors per nesting level, and getTopLevel drains both into the final top-level list.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.internal.FAAuxiliarySourcelessElementDescriptor;
import com.ellelia.flowanalysis.common.core.checker.internal.FAElementDescriptorType;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.rules.presentation.PathValueDumper;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.UFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds violation element descriptors where the elements of one source line
 * are merged into a single descriptor for that line.
 * 
 * Called methods are shown as nested elements of the line they were called from,
 * unless the call covers the entire line.
 */
public final class EntireLinesElementDescriptorsBuilder extends AbstractElementDescriptorsBuilder {
	

    
    // Elements at nesting level k for each stack item
    // Elements of all stack items and of the current item are combined to form the structure
    // that will be returned for the given path
    // Before elements from the current stack items can be returned, all the inner methods
    // which affect their tracking must be processed
    private LinkedList<List<FAViolationElementDescriptor>> _descriptorsStack = new LinkedList<List<FAViolationElementDescriptor>>();
    
    /**
     * Pending descriptors of the current source line at each nesting level, parallel to
     * _descriptorsStack; pushElement and popChildrenElements grow and shrink both together, and
     * finishDescriptors moves the last list's content into the last list of _descriptorsStack.
     */
    private final LinkedList<List<FAViolationElementDescriptor>> _unfinishedDescriptorsStack = new LinkedList<List<FAViolationElementDescriptor>>();
	/**
	 * Flow path passed to the dumpers when building call presentations, so receivers and indexes
	 * are shown with their values on this path.
	 */
	private final FlowPath _path;
    
	/**
	 * Used only by buildMethodCallPresentation to render call receivers and array operands.
	 */
	private final PathValueDumper _pathValueDumper;
    
    public EntireLinesElementDescriptorsBuilder(IPresentationProvider presentationProvider, IDescriptorTypeChangeListener descriptorTypeChangeListener, FlowPath flowPath) {
        super(presentationProvider, descriptorTypeChangeListener);
        
        // Both stacks start with one top-level list, so getLast and getFirst always have a list to
        // work on even when no method is entered.
        _descriptorsStack.addLast(new ArrayList<FAViolationElementDescriptor>());
        _unfinishedDescriptorsStack.addLast(new ArrayList<FAViolationElementDescriptor>());
		_path = flowPath;

		_pathValueDumper = new PathValueDumper();
		_pathValueDumper.setOmitRedundandThis(true);
    }
    
    public boolean preVisit(IPathElement element) {
        // Reset for each element; the visit methods set it to true when they have already placed
        // the descriptor, which tells postVisit not to add it again.
        _bVisited = false;
        
        ElementPresentation presentation = _presentationProvider.getPresentation(_pathElement);
        // Without a presentation the element gets no descriptor, and false is returned.
        if (presentation == null) {
            return false;
        }
        
        FAElementDescriptorType descriptorType = createDescriptorType(presentation, _pathElement);
        SourceLocation sourceLocation = element.getCfgElement().getSourceLocation();
        _descriptor = createDescriptor(descriptorType, element.getCfgElement(), element.getCfgElement(), presentation.getComments());
        
        // Sourceless descriptors never trigger a line change; only an element with a location is
        // compared with the pending line.
        if (sourceLocation != null) {
            _lastDescriptorWithSourceRange = _descriptor;

            // When a new line starts, finish the descriptors collected for the previous line
            FAViolationElementDescriptor elementForUnfinished = getAnySRForUnfinished();
            if (elementForUnfinished != null) {
                SourceLocation elementSrcLocationForUnfinished = elementForUnfinished.getSourceLocation();
                if (elementSrcLocationForUnfinished != null && !areOnSameLine(sourceLocation, elementSrcLocationForUnfinished)) {
                    finishDescriptors();
                }
            }
        }

        // Tracked variables become this descriptor's properties, and updatePrevious is called with
        // them.
        LinkedHashMap<String,String> trackedVariables = getTrackedVariables(presentation);

        if (!trackedVariables.isEmpty()) {
            _descriptor.setProperties(trackedVariables);
            updatePrevious(trackedVariables);
        }

        return true;
    }
    
    public void visit(MethodEntering methodEntering) {
        // The entering descriptor is replaced by a call descriptor unless the call is artificial,
        // covers its whole line or has no presentation.
        _descriptor = createElementForMethodCall(_descriptor, methodEntering);
        _bVisited = true;
        // The call descriptor goes into the caller's pending list before the new level opens, and
        // popChildrenElements later relies on it being that list's last entry.
        pushElement();
    }
    
    public void visit(MethodExit methodExit) {
        FAElementDescriptorType type = _descriptor.getType();
        _bVisited = true;

        Map<String,String> trackedVariables = null;
        
        
        // More than one level means a MethodEntering level is still open for the method being
        // left.
        if (_descriptorsStack.size() > 1) {
        	// Finishes the callee's pending line, closes its level and hangs the callee's finished
        	// descriptors under the call descriptor, or splices them into the caller when the call
        	// descriptor has no location.
        	popChildrenElements(true);
            
            List<FAViolationElementDescriptor> current = getCurrentList();

            if (!current.isEmpty()) {
                // The last pending descriptor of the caller, normally the call descriptor pushed
                // at entering.
                FAViolationElementDescriptor rootElement = current.get(current.size() - 1);
            	
                // An important, non-throwing exit is kept as its own entry next to a call that has
                // children; in every other case it is folded into the call descriptor and
                // _bVisited stays true, so postVisit does not add it.
                if (noNeedToMerge(_descriptor, rootElement)) {
                    current.add(_descriptor);
                } else {
                    // These properties later become _previousTrackedVariables at the end of this
                    // method.
                    trackedVariables = rootElement.getProperties();
                    
                    updateDescriptorType(mergeDescriptorsTypes(_descriptor, rootElement), rootElement);
                    
                    mergeTrackedVariables(_descriptor, rootElement);
                    
                    rootElement.appendComments(_descriptor.getComments());
                }
            } else {
            	// With nothing pending in the caller, a kind 'N' exit is dropped; any other kind
            	// is added by postVisit.
            	_bVisited = type.getKind() == 'N';
            }
        } else {
			// No level is open here, so the lines collected so far belong to the method being
			// left; the pending line is finished first so it is part of the list that is moved
			// below.
			finishDescriptors();

            List<FAViolationElementDescriptor> current = _descriptorsStack.getLast();
			
			// A sourceless exit leaves _bVisited true and is not added at all.
			if (_descriptor.getSourceLocation() != null) {
				// Can be _descriptor itself when the call is artificial, covers its line or has no
				// presentation.
				FAViolationElementDescriptor rootElement = createElementForMethodCall(_descriptor, methodExit);

				// When setChildren reports true, the whole collected top level moves under
				// rootElement.
				if (setChildren(rootElement, current)) {
					// When a separate call descriptor was built, the exit descriptor is still
					// added by postVisit; when they are the same object, only the line below adds
					// it.
					_bVisited = _descriptor == rootElement;
				
					// Note that previous descriptors with tracked variables will be removed
					_descriptor.getProperties().clear();
				
					// We got elements from a closed scope
					_descriptorsStack = new LinkedList<List<FAViolationElementDescriptor>>();
					// A fresh top level replaces the stack, because the old list is now owned by
					// rootElement as its children.
					List<FAViolationElementDescriptor> newTop = new ArrayList<FAViolationElementDescriptor>();
					_descriptorsStack.addLast(newTop);
				
					// The call descriptor joins the pending list, so it is merged with the rest of
					// its line later.
					_unfinishedDescriptorsStack.getLast().add(rootElement);
				} else {
					
					
					List<FAViolationElementDescriptor> currentList = _descriptorsStack.getLast();
					
					// finishDescriptors at the start of this branch emptied the pending list, so
					// getPrevious reads the last finished descriptor of this level, the same entry
					// replaced below.
					_descriptor = mergeDescriptors(getPrevious(), rootElement);
					
					if (_descriptor != rootElement && !currentList.isEmpty()) { // if merged
						currentList.set(currentList.size() - 1, _descriptor);
						
						// The merged descriptor starts with empty properties.
						_descriptor.setProperties(new LinkedHashMap<String,String>());
						
						_bVisited = true;
					} else {
						_bVisited = false;
					}
				}
			}
        }
        
        // Holds the call descriptor's properties after a merge, otherwise a new empty map.
        _previousTrackedVariables = trackedVariables == null ? new LinkedHashMap<String,String>() : trackedVariables;
    }
    
    public void postVisit(IPathElement element) {
        List<FAViolationElementDescriptor> descriptors = getCurrentList();
        FAElementDescriptorType descriptorType = _descriptor.getType();
        // The namespace is set even when the descriptor is not added below.
        _descriptor.setNamespace(getNamespace(element));
        
        // Unplaced descriptors are added unless they have no source location and are of kind 'N'.
        if (!_bVisited && (_descriptor.getSourceLocation() != null || descriptorType.getKind() != 'N')) {
            descriptors.add(_descriptor);
        }
    }

    /**
     * Package name of the method whose CFG holds the element; null when the element or package is
     * null or when any call in the chain throws.
     */
    private String getNamespace(IPathElement element) {
        String sPackageName = null;
        
        if (element != null) {
            try {
                IModelPackage pkg = element.getCfgElement().getCfg().getMethod().getPackage();
                
                if (pkg != null) {
                    sPackageName = pkg.getName();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        
        return sPackageName; 
    }
    
    @Override
    protected ArrayList<FAViolationElementDescriptor> getTopLevel() {
        // now clean up
        while (_descriptorsStack.size() > 1) {
            // false lets closing levels skip the placeholder line entry that visit(MethodExit)
            // forces with true.
            popChildrenElements(false);
        }
        
        finishDescriptors(false);
        // The cast holds because every list pushed onto this stack is created as an ArrayList.
        return (ArrayList<FAViolationElementDescriptor>) _descriptorsStack.getFirst();
    }
    
    @Override
    protected LinkedHashMap<String,String> mergeProperties(FAViolationElementDescriptor previous,
    		FAViolationElementDescriptor last,
    		FAElementDescriptorType mergedType) {
    	// Example: previous carries tracked variables, last is of kind 'N' and the merged kind is
    	// 'N', so previous's map is kept; a last of kind 'C' or a merged kind 'B' always takes
    	// last's map.
    	if (last.getType().getKind() != 'C' &&
    		mergedType.getKind() != 'B' &&
            !previous.getProperties().isEmpty()) {
        		return previous.getProperties();
	    	}
    	
    	return last.getProperties();
    }
    
    @Override
    protected FAViolationElementDescriptor getPrevious() {
        // Looks at the pending line first and falls back to the last finished descriptor of the
        // current level when nothing is pending.
        List<FAViolationElementDescriptor> descriptors = getCurrentList();
        
        if (descriptors.isEmpty()) {
        	descriptors = _descriptorsStack.getLast();
        	
        	if (descriptors.isEmpty()) {
        		return null;
        	}
        }
        
        FAViolationElementDescriptor descriptor = descriptors.get(descriptors.size() - 1);
        // A descriptor with nested children is never a merge partner, so null is returned.
        if (descriptor.getChildren().length != 0) {
        	return null;
        }
        
        return descriptor;
    }
    
    @Override 
    protected boolean shouldAddToPresentation(FAViolationElementDescriptor child) {
    	// Sourceless descriptors are left out of the presentation.
    	return child.getSourceLocation() != null;
    }

    private boolean noNeedToMerge(FAViolationElementDescriptor descriptor, FAViolationElementDescriptor rootElement) {
        // A call without children has nothing to keep apart, so the exit is always merged into it.
        if (rootElement.getChildren().length == 0) { // cannot merge with empty child
            return false;
        }

        FAElementDescriptorType type = descriptor.getType();
        
        return type.isImportant() && !type.isThrowingException(); // cannot be merged with any non-trivial element
    }
	
	/**
	 * First pending descriptor with a source location, used both to detect a line change and as
	 * the location source of line descriptors; null when every pending descriptor is sourceless.
	 */
	private FAViolationElementDescriptor getAnySRForUnfinished() {
		for (FAViolationElementDescriptor element : _unfinishedDescriptorsStack.getLast()) {
			if (element.getSourceLocation() != null) {
				return element;
			}
		}
		
		return null;
	}
	
	private List<FAViolationElementDescriptor> getCurrentList() {
		return _unfinishedDescriptorsStack.getLast();
	}
	
    
    /**
     * Needs an open level and a non-empty caller pending list; pushElement placed the call
     * descriptor there, and only the callee's list is cleared while nested.
     */
    private void popChildrenElements(boolean bNeedToInsertAny) {        
        finishDescriptors(bNeedToInsertAny);
        
        // The callee's finished list is taken off both stacks together, so the stacks stay
        // parallel.
        List<FAViolationElementDescriptor> previous = _descriptorsStack.removeLast();
        _unfinishedDescriptorsStack.removeLast();
        
        List<FAViolationElementDescriptor> current = getCurrentList();
        
        FAViolationElementDescriptor rootElement = current.get(current.size() - 1);
        
        if (rootElement.getSourceLocation() == null) {
            // A sourceless call descriptor of kind 'N' is discarded, since its children are
            // spliced in place instead.
            if (rootElement.getType().getKind() == 'N') {
                current.remove(current.size() - 1);
            }
            
        	if (previous.size() != 0) {
        		// Finishing the caller's pending descriptors first keeps them before the callee's
        		// descriptors in the finished list.
        		finishDescriptors(bNeedToInsertAny);
        		
        		_descriptorsStack.getLast().addAll(previous);
        	}
        } else {
            // With a location, the callee's descriptors become the call descriptor's children.
            setChildren(rootElement, previous);
        }
    }
    
    private void finishDescriptors() {
    	finishDescriptors(true);
    }
    
    private void finishDescriptors(boolean bNeedToInsertAny) {
        // Example: three plain childless descriptors pending on one line are merged into one
        // accumulated descriptor and emitted as a single line element when its type is important
        // or bNeedToInsertAny holds.
        List<FAViolationElementDescriptor> toFinish = getCurrentList();
        
        if (toFinish.isEmpty()) {
            return;
        }
        
        Collection<FAViolationElementDescriptor> forResults = _descriptorsStack.getLast();
        
        boolean bImportant = false;
        boolean bNoElementForLineYet = true;
        FAViolationElementDescriptor accumulated = null;
        
        for (FAViolationElementDescriptor element : toFinish) {
        	FAElementDescriptorType type = element.getType();
            
            if (element instanceof FAAuxiliarySourcelessElementDescriptor) {

                // A call descriptor with children flushes an important accumulation first and is
                // then emitted unchanged, so nested calls keep their own entries.
                if (element.getChildren().length != 0) { // e.g. method call with nested elements
                    if (isImportantDescriptor(accumulated)) {
                        forResults.add(createElementForLine(accumulated));
                        bNoElementForLineYet = false;
                    }
                    
                    forResults.add(element);
                    accumulated = null;
                    
                    continue;
                }
                
                // An important call descriptor stands alone only while nothing important is
                // accumulated and no line element has been emitted yet; otherwise it is merged.
                if (!isImportantDescriptor(accumulated) &&
                	type.isImportant() &&
                	bNoElementForLineYet) {
                    forResults.add(element);
                    accumulated = null;
                    bImportant = true;
                } else {
                    accumulated = mergeDescriptors(accumulated, element);
                }
            } else if (element.getChildren().length != 0 &&
            		   accumulated != null &&
            		   accumulated.getChildren().length != 0) {
                forResults.add(createElementForLine(accumulated));
                bNoElementForLineYet = false;
                accumulated = element;
            } else {
                accumulated = mergeDescriptors(accumulated, element);
            }
        }
        
        if (accumulated != null) {
            if (accumulated.getType().isImportant() ||
                bNeedToInsertAny && bNoElementForLineYet) {
                forResults.add(createElementForLine(accumulated));
            }
        } else if (bNeedToInsertAny && bNoElementForLineYet) {
            // Everything was emitted or merged away, so the first pending descriptor stands in for
            // the line when an entry is still required.
            FAViolationElementDescriptor any = toFinish.get(0);
            
            if (any instanceof FAAuxiliarySourcelessElementDescriptor ||
                any.getChildren().length != 0) {
            	// Calls and descriptors with children are wrapped in a kind 'N' element without
            	// their children, carrying whether an important call was emitted.
            	FAElementDescriptorType type = createDescriptorType(bImportant, null, null, 'N');
                forResults.add(createElementForLine(any, type, false));
            } else {
                forResults.add(any);
            }
        }
        
        // Clearing must come last, because createElementForLine reads the pending list through
        // getAnySRForUnfinished.
        toFinish.clear();
    }
    
    private static boolean isImportantDescriptor(FAViolationElementDescriptor descriptor) {
    	return descriptor != null && descriptor.getType().isImportant();
    }
    
    private FAViolationElementDescriptor createElementForLine(FAViolationElementDescriptor element) {
        // Keeps the element's type and copies its children.
        return createElementForLine(element, element.getType(), true);
    }
    
    private FAViolationElementDescriptor createElementForLine(FAViolationElementDescriptor element,
    														  FAElementDescriptorType type,
    														  boolean bCopyChildren) {
    	// The span comes from a pending descriptor with a location, not from the element, so a
    	// merged or sourceless element still points at its line; both ends are null when no
    	// pending descriptor has a location.
    	FAViolationElementDescriptor other = getAnySRForUnfinished();
        IControlFlowElement firstElement = other == null ? null : other.getFirstElement();
        IControlFlowElement lastElement = other == null ? null : other.getLastElement();

        
        FAViolationElementDescriptor lineElement = new FAViolationElementDescriptor(type, firstElement, lastElement, element.getComments());
        
        lineElement.setNamespace(element.getNamespace());
        
        // The new element gets the type through updateDescriptorType rather than only through the
        // constructor.
        updateDescriptorType(type, lineElement);
        
        lineElement.setProperties(element.getProperties());
        if (bCopyChildren) {
            lineElement.setChildren(element.getChildren());
        }
        
        return lineElement;
    }
    
    /**
     * Creates new descriptor for the given path element, which is a method call.
     * In that case, it should be simplified to a call to the given method.
     */
    private FAViolationElementDescriptor createElementForMethodCall(FAViolationElementDescriptor element, MethodCallPathElement methodCPE) {
        IMethodCall methodCall = methodCPE.getMethodCall(); 
        
        if (UFlags.isArtificial(methodCall.getTargetMethod().getFlags())) {
            return element; // methods generated by compiler can't have descriptors
        }
        
        if (isCoveringEntireLine(methodCPE)) {
            return element; // do not show function if a useful action is performed on the entire line
        }
        
        String methodCallPresentation = buildMethodCallPresentation(methodCall);
        // A null presentation means the receiver or index could not be shown, so the original
        // descriptor is kept.
        if (methodCallPresentation == null) {
        	return element;
        }
        
        // Create element instead of the said method call
        FAViolationElementDescriptor result = new FAAuxiliarySourcelessElementDescriptor(methodCallPresentation, false, element.getFirstElement(), element.getLastElement());
        result.setProperties(element.getProperties());
        result.setNamespace(element.getNamespace());
        
        FAElementDescriptorType type = element.getType();
        
        result.setType(type);

        for (ViolationPathElementComment comment : element.getComments())
        	result.appendComment(comment);
        
        return result;
    }
	private String buildMethodCallPresentation(IMethodCall methodCall) {
		IModelMethod targetMethod = methodCall.getTargetMethod();
		

        StringBuilder sb = new StringBuilder();
        ITyped targetObject = methodCall.getTargetObject();
        
        // Example: arr.operator[](3) with an IntegerConstant index gives "arr[3]"; another index
        // is dumped as an expression, and a null from either dump gives null.
        if (targetMethod.getName().equals("operator[]") && methodCall.getParameters().length == 1) {
        	// special handling for array item access
        	String targetObjectPresentation = _pathValueDumper.dumpPathValue(_path, targetObject);
        	if (targetObjectPresentation == null) {
        		return null;
        	}
        	
        	sb.append(targetObjectPresentation).append("[");
        	
        	ISimpleExpression index = methodCall.getParameters()[0];
        	String sIndexPresentation = index instanceof IntegerConstant ?
        			Integer.toString(((IntegerConstant)index).getNumber().intValue())
        			: UExpressionDumper.getPresentationForExpression(_path, index);
        	if (sIndexPresentation == null) {
        		return null;
        	}
        	
        	sb.append(sIndexPresentation).append("]");
        	
        	return sb.toString();
        }
        
        if (UFlags.isConstructor(targetMethod.getFlags())) {
            // A constructor is named after the constructed variable (but not this), then after the
            // field, and otherwise after the declaring type.
            if (targetObject instanceof INamedVariable &&
                !(targetObject instanceof ThisReference)) {
                sb.append(((INamedVariable)targetObject).getName());
            } else if (targetObject instanceof FieldAccess) {
                sb.append(((FieldAccess)targetObject).getField().getName());
            } else {
                sb.append(targetMethod.getDeclaringType().getName());
            }
        } else {
        	// Example: a call to get with two arguments on pointer receiver p gives "p->get(...)";
        	// with no receiver or with this, it gives "get(...)".
        	if (targetObject == null || targetObject instanceof ThisReference) {
        		sb.append(targetMethod.getName());
        	} else {
            	String targetObjectPresentation = _pathValueDumper.dumpPathValue(_path, targetObject);
            	if (targetObjectPresentation == null) {
            		return null;
            	}
            	
	        	sb.append(targetObjectPresentation);
	            // An empty method name leaves just the receiver before the parentheses.
	            if (targetMethod.getName().length() != 0) {
	                sb.append(targetObject.getType().isPointer() ? "->" : ".");
	                sb.append(targetMethod.getName());
	            }
        	}
        }
        
        sb.append('(');
        
        // Arguments are never listed; any arguments show as "...".
        if (methodCall.getParameters().length != 0) {
            sb.append("...");
        }
        
        sb.append(')');
		return sb.toString();
	}

	/**
	 * The two new lists keep the stacks at equal depth.
	 */
	private void pushElement() {
        getCurrentList().add(_descriptor);
        _descriptorsStack.addLast(new ArrayList<FAViolationElementDescriptor>());
        _unfinishedDescriptorsStack.addLast(new ArrayList<FAViolationElementDescriptor>());
    }

    /**
     * True only when the rest of the call's line holds compiler-generated simple assignments alone
     * and every definition earlier on that line feeds the call; false when the call has no source
     * location.
     */
    private static boolean isCoveringEntireLine(MethodCallPathElement element) {
        // First let's check that whole line only contains the said method call
        IMethodCall methodCall = element.getMethodCall();
        
        SourceLocation modelLocation = methodCall.getSourceLocation();
        
        if (modelLocation == null) {
            return false;
        }
            
        // Walks forward from the element after the call, skipping sourceless elements, and stops
        // at the first element on another line.
        FilteredIterator it = new FilteredIterator(SequentialFlowGraphIterator.forwardIterator(methodCall.getNextFlowElement()));
        while (it.hasNext()) {
            IControlFlowElement nextElement = it.nextElement();
            if (!areOnSameLine(modelLocation, nextElement.getSourceLocation())) {
                break;
            }
            
            // Any element on the call's line that is not a compiler-generated simple assignment
            // means the line does more than the call.
            if (!(nextElement instanceof ISimpleAssignment) ||
                !UCfeFlags.testFlag(nextElement, UCfeFlags.COMPILER_GENERATED)) {
                return false;
            }
        }
        
    	// Now, we check that all important actions, taking place on the same lines with
    	// the method call, define only local temporary variables. In this case, we can say based
    	// on the values of these variables, whether the method call had some useful action inside.
    	
        Set<ISimpleExpression> usedVariables = new HashSet<ISimpleExpression>();
        collectUsedVariables(usedVariables, element);
        
        // The backward iterator starts at the call itself, so the first next() steps over it.
        FlowGraphIterator backwardIterator = SequentialFlowGraphIterator.backwardIterator(methodCall);
        // skip the method call itself
        backwardIterator.next();
        
        it = new FilteredIterator(backwardIterator);
        while (it.hasNext()) {
            // Elements on other lines are skipped without stopping, so the walk goes back through
            // the whole rest of the graph.
            IControlFlowElement element2 = it.nextElement();
            if (areOnSameLine(modelLocation, element2.getSourceLocation()) &&
                element2 instanceof IDefinition) {
            	IDefinition definition = (IDefinition) element2;
                ILValue[] defined = definition.getDefinedVariables();
                
                for (int i = 0; i < defined.length; i++) {
                    ILValue value = defined[i];
                    // A definition on the line of a variable the call does not use means the line
                    // does other work.
                    if (!usedVariables.contains(value)) {
                        return false;
                    }
                    
                    IExpression definingExpression = definition.getDefiningExpression();
                    if (!(definingExpression instanceof IValueProvider)) {
                        if (!(value instanceof TemporaryVariable)) {
                            return false;
                        }
                        // Example: the call uses temporary t1 and t1 is defined on this line from
                        // t2, so t2 joins the used set and an earlier definition of t2 on the line
                        // also passes.
                        usedVariables.addAll(Arrays.asList(definition.getDefiningValues()));
                    }
                }
            }
        }
        
        return true;
    }
    
    private static void collectUsedVariables(final Collection<ISimpleExpression> result, MethodCallPathElement element) {
        // Adds each lvalue that the default traverser visits in the call element to the set.
        ILValueVisitor visitor = new ILValueVisitor() {
            @Override
            public void visit(ILValue value) {
                result.add(value);
            }
        };
        
        LValueTraverser.DEFAULT_INSTANCE.traverse(element, visitor);
    }

    private static boolean areOnSameLine(SourceLocation location, SourceLocation location2) {
        // A missing location never counts as the same line.
        if (location == null || location2 == null) {
            return false;
        }
        
        return 
            location.getStartLine() == location2.getStartLine() &&
            location.getFile().equals(location2.getFile());
    }
    
    /**
     * Wraps a flow-graph iterator, yields only elements that have a source location, and
     * prefetches one element ahead.
     */
    private static class FilteredIterator {

        private final FlowGraphIterator _iterator;
        /**
         * The prefetched element; null once the wrapped iterator is exhausted, which is what
         * hasNext tests.
         */
        private IControlFlowElement _element;

        public FilteredIterator(FlowGraphIterator iterator) {
            _iterator = iterator;
            
            // Prefetching here lets hasNext answer correctly before the first call to nextElement.
            scrollToNextElementWithSourceRange();
        }

        public boolean hasNext() {
            return _element != null;
        }

        public IControlFlowElement nextElement() {
            IControlFlowElement result = _element;
            // The next element is fetched before the current one is returned.
            scrollToNextElementWithSourceRange();
            return result;
        }

        private void scrollToNextElementWithSourceRange() {
            _element = null;
            
            while (_iterator.hasNext()) {
                IControlFlowElement element = _iterator.next();
                
                if (element.getSourceLocation() != null) {
                    _element = element;
                    break;
                }
            }
        }

    }
    
}
