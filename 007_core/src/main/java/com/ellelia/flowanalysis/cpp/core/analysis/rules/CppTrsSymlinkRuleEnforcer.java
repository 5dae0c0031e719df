/*
 * Detects, along each simulated path, a file name that goes through an lstat-modeled call and then
 * into an open, and whose resulting descriptor or stream is used before an fstat-modeled call on
 * it. SymLinkRuleState keeps three maps per path: lstat'ed names, descriptors opened on those
 * names, and streams opened on those names. SymlinkViolationDetector updates the maps at each
 * MethodExit whose call matches one of the nine model aspects. A use of a tracked descriptor or
 * stream reports a violation and then drops the entry. fstat and stream close also drop entries,
 * so a later use is not reported.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each matcher field wraps the modeler for one model aspect; postSimulation asks every matcher
 * about each exited call and acts on the first non-null match in a fixed priority order.
 */
public class CppTrsSymlinkRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  private final IMethodCallMatcher<ModelMethodDescriptor> _lstatMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _descOpenMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _descUseMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _fstatMatcher;
  
  /**
   * Stream-side aspects: opening a stream by name, getting a descriptor from a stream, using and
   * closing a stream, and building a stream from a descriptor.
   */
  private final IMethodCallMatcher<ModelMethodDescriptor> _streamOpenMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _streamFilenoMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _streamUseMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _descFdopenMatcher;
  private final IMethodCallMatcher<ModelMethodDescriptor> _streamCloseMatcher;
  
  
  /**
   * Reads the single model stream once and derives all nine matchers from it, so the model must
   * describe every aspect tag listed below that should take part in the rule.
   */
  protected CppTrsSymlinkRuleEnforcer(final InputStream model, final ParameterizableMap parameters, final IRuleDescriptor descriptor) {
    super(parameters, descriptor);
    
    // Each interpreter binds a ModelAspectId to the tag string it is read under in the model; the
    // matchers below fetch modelers by the same ids.
    final IModelInterpreter[] modelInterpreters= new IModelInterpreter[] {
        new SimpleModelAspectInterpreter(ModelAspectId.LSTAT_NAME, "lstat_name"),
        new SimpleModelAspectInterpreter(ModelAspectId.OPEN_DESC_NAME, "open_desc_name"),
        new SimpleModelAspectInterpreter(ModelAspectId.USE_DESC, "use_desc"),
        new SimpleModelAspectInterpreter(ModelAspectId.FSTAT_DESC, "fstat_desc"),
        
        new SimpleModelAspectInterpreter(ModelAspectId.FOPEN_STREAM_NAME, "open_stream_name"),
        new SimpleModelAspectInterpreter(ModelAspectId.FILENO_STREAM_ARG, "fileno_stream_arg"),
        new SimpleModelAspectInterpreter(ModelAspectId.USE_STREAM, "use_stream"),
        new SimpleModelAspectInterpreter(ModelAspectId.FDOPEN_DESC, "fdopen_desc"),
        new SimpleModelAspectInterpreter(ModelAspectId.CLOSE_STREAM, "close_stream"),
    };
    
    IModelersBuilder<ModelMethodDescriptor> builder= UModels.buildModel(new InputStream[]{model}, modelInterpreters);
    
    _lstatMatcher= new MethodCallMatcher(builder.getModeler(ModelAspectId.LSTAT_NAME));
    _descOpenMatcher= new MethodCallMatcher(builder.getModeler(ModelAspectId.OPEN_DESC_NAME));
    _descUseMatcher= new MethodCallMatcher(builder.getModeler(ModelAspectId.USE_DESC));
    _fstatMatcher= new MethodCallMatcher(builder.getModeler(ModelAspectId.FSTAT_DESC));
    
    _streamOpenMatcher= new MethodCallMatcher(builder.getModeler(ModelAspectId.FOPEN_STREAM_NAME));
    _streamFilenoMatcher= new MethodCallMatcher(builder.getModeler(ModelAspectId.FILENO_STREAM_ARG));
    _streamUseMatcher= new MethodCallMatcher(builder.getModeler(ModelAspectId.USE_STREAM));
    _descFdopenMatcher= new MethodCallMatcher(builder.getModeler(ModelAspectId.FDOPEN_DESC));
    _streamCloseMatcher= new MethodCallMatcher(builder.getModeler(ModelAspectId.CLOSE_STREAM));
  }
  
  /**
   * Called by the base enforcer for each traversal; the detector casts the state back to
   * SymLinkRuleState, so it relies on createRuleState returning that type.
   */
  @Override
  protected ViolationDetector createViolationDetector(final RuleState state) {
    return new SymlinkViolationDetector(state);
  }

  /**
   * Per-path bookkeeping. Values are symbolic simulation values, so two variables that hold the
   * same value share one entry. Integers are path indices, taken as getPath().getSize()-1 at the
   * call's exit.
   */
  private class SymLinkRuleState extends RuleState {
    
    /**
     * Key is the lstat'ed name value; the pair holds the lstat's path index and the
     * omitted-element count passed with the violation, both set to that index by
     * handleLstatDescriptor.
     */
    private HashMap<Value,Pair<Integer,Integer>> _lstatedFileNames= new HashMap<Value,Pair<Integer,Integer>>();
    /**
     * Key is a descriptor value; the pair holds the lstat'ed file name it was opened on and the
     * path index of that open.
     */
    private HashMap<Value,Pair<Value,Integer>> _openedFileDescriptors=new HashMap <Value,Pair<Value,Integer>>();
    /**
     * Key is a stream value; the pair holds the lstat'ed file name and the path index of the open,
     * fdopen or fileno step that created the entry.
     */
    private HashMap<Value,Pair<Value,Integer>> _openedFileStreams=new HashMap <Value,Pair<Value,Integer>>();

    public SymLinkRuleState(final FlowPath startingPath, final ITrackedSetFactory trackedSetFactory) {
      super(startingPath, trackedSetFactory);
    }

    /**
     * A second lstat on the same name value replaces the earlier entry, so the latest lstat is the
     * one cited in a later violation.
     */
    private void lstatCalled(final Value value, final Integer element,int noOfOmmitedElements) {
      _lstatedFileNames.put(value, new Pair<Integer,Integer>(element,noOfOmmitedElements));
    }
    
    /**
     * Names that were never lstat'ed are ignored, so only descriptors traced back to an lstat can
     * trigger a report. Reopening onto the same descriptor value overwrites its entry.
     */
    private void descOpenCalled(final Value fileNameValue, final Value descValue, final Integer element) {
      if (_lstatedFileNames.containsKey(fileNameValue)) {
        _openedFileDescriptors.put(descValue, new Pair<Value,Integer>(fileNameValue, element));
      }
    }
    
    /**
     * Returns the lstat'ed name behind a tracked stream, or null when the stream is not tracked;
     * callers treat null as "do not track".
     */
    private Value getFilenameForStream(final Value streamValue) {
      Pair<Value,Integer> openedFileStreamInfo= _openedFileStreams.get(streamValue);
      
      if (openedFileStreamInfo != null) {
        return openedFileStreamInfo.getFirst();
      }
      return null;
    }
    
    /**
     * Returns the lstat'ed name behind a tracked descriptor, or null when it is not tracked.
     */
    private Value getFilenameValueForDescriptor(final Value descValue) {
      Pair<Value,Integer> descriptorInfo= _openedFileDescriptors.get(descValue);
      if (descriptorInfo != null) {
        return descriptorInfo.getFirst();
      }
      return null;
    }

    /**
     * Streams follow the same rule as descriptors: they are tracked only when the name was
     * lstat'ed. A null file name is ignored unless null itself was lstat'ed.
     */
    private void streamOpenCalled(final Value fileNameValue, final Value streamValue, final Integer element) {
      if (_lstatedFileNames.containsKey(fileNameValue)) {
        _openedFileStreams.put(streamValue, new Pair<Value,Integer>(fileNameValue, element));
      }
    }

    /**
     * Streams must be removed first, because that step looks up the descriptor's own entry to find
     * its file name; removing the descriptor first would leave the streams tracked.
     */
    private void removeDescriptorFromTracked(final Value descValue) {
      removeStreamForDescriptorFromTrackedSet(descValue); 
      _openedFileDescriptors.remove(descValue);
    }
   
    /**
     * Drops every tracked stream opened on the same file name as the descriptor, not only a stream
     * built from it. Example: descriptor D and stream S both opened on lstat'ed name N; an fstat
     * on D removes S too.
     */
    private void removeStreamForDescriptorFromTrackedSet(final Value descValue) {
      Pair<Value,Integer> openedFileDescriptorInfo= _openedFileDescriptors.get(descValue);
      
      if (openedFileDescriptorInfo != null) {
        Value valueToRemove= openedFileDescriptorInfo.getFirst(); 
        
        Iterator<Map.Entry<Value,Pair<Value,Integer>>> iter= _openedFileStreams.entrySet().iterator();
  
        while (iter.hasNext()) {
          Map.Entry<Value,Pair<Value,Integer>> entry= iter.next();
          
          // Matches by file name value, so streams opened on the same name through separate opens
          // are all removed.
          if (entry.getValue().getFirst().equals(valueToRemove)) {
            iter.remove();
          }
        }
      }
    }
    
    /**
     * The argument is a stream value despite its name; only the stream entry is removed, and
     * descriptors on the same file stay tracked.
     */
    private void removeStreamFromTrackedSet(final Value descValue) {
      _openedFileStreams.remove(descValue);
    }

    /**
     * Null when the descriptor is not tracked, so callers can pass any value and report only on
     * non-null.
     */
    private ViolationInfo getViolationInfoForDesc(final Value descValue) {
      Pair<Value,Integer> fileDescInfo= _openedFileDescriptors.get(descValue);
      return getViolationInfo(fileDescInfo);
    }
    
    private ViolationInfo getViolationInfoForStream(final Value descValue) {
      Pair<Value,Integer> fileStreamInfo= _openedFileStreams.get(descValue);
      return getViolationInfo(fileStreamInfo);
    }

    /**
     * Builds the report for a tracked descriptor or stream: a comment at the open's path index and
     * one at the lstat's index. Example: lstat exits at index 3 and open at index 7; comments go
     * at 7 and 3, and the omitted count is 3.
     */
    private ViolationInfo getViolationInfo(final Pair<Value,Integer> fileInfo) {
      if (fileInfo != null) {
        Pair<Integer,Integer> lstatInfo= _lstatedFileNames.get(fileInfo.getFirst());
        
        // Only reached when the file name has no lstat entry; the warning is logged and no
        // violation is produced.
        if (lstatInfo == null) {
          Logger.INSTANCE.warn("TRS-SYMLINK: canot find location of the lstat function call.");
          return null;
        }
        
        ViolationInfo info= new ViolationInfo();
        info.comments= new ViolationPathComments();
        info.comments.append(fileInfo.getSecond(), Messages.TRS_SYMLINK_COMMENT_OPEN);
        info.comments.append(lstatInfo.getFirst(), Messages.TRS_SYMLINK_COMMENT_LSTAT);
        // Carries the count stored with the lstat, which is the lstat's path index, into
        // violateAndContinueFlow.
        info.noOfOmmitedElements= lstatInfo.getSecond();
        return info;
      }
      
      return null;
    }
    
    /**
     * Gives each cloned path state its own maps so updates on one branch do not show up on
     * another; HashMap.clone is shallow, so the Value and Pair objects themselves are shared.
     */
    @Override
    public IDeepCloneable deepClone(final IdentityHashMap clones) throws CloneNotSupportedException {
      SymLinkRuleState clone= (SymLinkRuleState)super.deepClone(clones);
      clone._lstatedFileNames= (HashMap<Value,Pair<Integer,Integer>>)_lstatedFileNames.clone();
      clone._openedFileStreams= (HashMap<Value,Pair<Value,Integer>>)_openedFileStreams.clone();
      clone._openedFileDescriptors= (HashMap<Value,Pair<Value,Integer>>)_openedFileDescriptors.clone();
      return clone;
    }
  }

  /**
   * Turns matched call exits into updates of the path's SymLinkRuleState and reports violations
   * while letting the flow continue.
   */
  private class SymlinkViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    /**
     * Read once per detector from the rule parameters; when true, a tracked descriptor or stream
     * passed to a call that matches no aspect is reported with the callee's name.
     */
    private final boolean _bShouldReportOn3rdPartyMethods;
    
    
    public SymlinkViolationDetector(final RuleState state) {
      super(state);
      
      _bShouldReportOn3rdPartyMethods= getRuleParameters().getBooleanValue("reportOnThirdPartyMethods");
    }

    /**
     * Records every affected expression of the lstat call as lstat'ed, using the current last path
     * index for both the location and the omitted count.
     */
    private void handleLstatDescriptor(final IMethodDescriptor lstatDescriptor, final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      List<ISimpleExpression> lstatedFileNames= UAffectedElement.getAffectedElements(lstatDescriptor, methodCall, getState());
      
      for (ISimpleExpression expr : lstatedFileNames) {
        // getValue may return null for expressions that are not lvalues; that null is stored as a
        // key like any other value.
        ruleState.lstatCalled(getValue(expr, simulationState), getPath().getSize()-1, getPath().getSize()-1);
      }
    }
    
    /**
     * Only calls whose result is assigned are handled, because the descriptor value comes from the
     * defined variable; an open whose result is discarded is not tracked.
     */
    private void handleDescOpenDescriptor(final IMethodDescriptor descOpenDescriptor, final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      // The defined variable is read after the call, so its value is the returned descriptor.
      ILValue descriptor= methodCall.getDefinedVariable();
      if (descriptor != null) {
        List<ISimpleExpression> descOpenFileNames= UAffectedElement.getAffectedElements(descOpenDescriptor, methodCall, getState());
        
        for (ISimpleExpression expr : descOpenFileNames) {
          ruleState.descOpenCalled(getValue(expr, simulationState), USimulationStateReading.getValue(simulationState, descriptor), getPath().getSize()-1);
        }
      }
    }
    
    /**
     * Starts tracking a stream built from a descriptor, reusing the descriptor's lstat'ed file
     * name; the new stream entry takes the fdopen's path index as its open location.
     */
    private void handleDescFdopenDescriptor(final IMethodDescriptor descFdopenDescriptor, final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      ILValue stream= methodCall.getDefinedVariable();
      if (stream != null) {
        List<ISimpleExpression> fdopenDescriptors= UAffectedElement.getAffectedElements(descFdopenDescriptor, methodCall, getState());
        
        for (ISimpleExpression desc : fdopenDescriptors) {
          Value descriptorValue= USimulationStateReading.getValue(simulationState, desc);
          // Returns null when the descriptor is not tracked, so the new stream is not tracked
          // either.
          Value fileNameValue= ruleState.getFilenameValueForDescriptor(descriptorValue);
          if (fileNameValue != null) {
            ruleState.streamOpenCalled(fileNameValue, USimulationStateReading.getValue(simulationState, stream), getPath().getSize()-1);
          }
        }
      }
    }
    
    /**
     * The reverse of fdopen: a descriptor obtained from a tracked stream is tracked under the
     * stream's file name, so a later descriptor use is also reported.
     */
    private void handleStreamFilenoDescriptor(final IMethodDescriptor streamFilenoDescriptor, final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      ILValue descriptor= methodCall.getDefinedVariable();
      if (descriptor != null) {
        List<ISimpleExpression> descOpenFileStreams= UAffectedElement.getAffectedElements(streamFilenoDescriptor, methodCall, getState());
        
        for (ISimpleExpression stream : descOpenFileStreams) {
          Value fileName= ruleState.getFilenameForStream(getValue(stream, simulationState));
          if (fileName != null) {
            ruleState.descOpenCalled(fileName, USimulationStateReading.getValue(simulationState, descriptor), getPath().getSize()-1);
          }
        }
      }
    }
    
    /**
     * Like handleDescOpenDescriptor but for streams; the result must be assigned, and names not
     * lstat'ed are dropped inside streamOpenCalled.
     */
    private void handleStreamOpenDescriptor(final IMethodDescriptor streamOpenDescriptor, final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      ILValue stream= methodCall.getDefinedVariable();
      if (stream != null) {
        List<ISimpleExpression> descOpenFileNames= UAffectedElement.getAffectedElements(streamOpenDescriptor, methodCall, getState());
        
        for (ISimpleExpression expr : descOpenFileNames) {
          ruleState.streamOpenCalled(getValue(expr, simulationState), USimulationStateReading.getValue(simulationState, stream), getPath().getSize()-1);
        }
      }
    }

    /**
     * Stops tracking each closed stream by its value; descriptors on the same file are left alone.
     */
    private void handleStreamCloseDescriptor(final IMethodDescriptor streamCloseDescriptor, final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      List<ISimpleExpression> closedStreams= UAffectedElement.getAffectedElements(streamCloseDescriptor, methodCall, getState());
      for (ISimpleExpression stream : closedStreams) {
        ruleState.removeStreamFromTrackedSet(getValue(stream, simulationState));
      }
    }
    
    /**
     * fstat on a descriptor clears that descriptor and every stream on the same file name, so
     * their later uses raise no violation.
     */
    private void handleFstatDescriptor(final IMethodDescriptor fstatDescriptor, final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      List<ISimpleExpression> fstatDesc= UAffectedElement.getAffectedElements(fstatDescriptor, methodCall, getState());
      for (ISimpleExpression expr : fstatDesc) {
        ruleState.removeDescriptorFromTracked(getValue(expr, simulationState));
      }
    }
    /**
     * Each affected descriptor that is still tracked is reported once and then removed, so a
     * second use on the same path does not report again.
     */
    private void handleDescUseDescriptor(final IMethodDescriptor descUseDescriptor, final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      List<ISimpleExpression> usedDesc= UAffectedElement.getAffectedElements(descUseDescriptor, methodCall, getState());
      for (ISimpleExpression expr : usedDesc) {
        Value value= getValue(expr, simulationState);
        ViolationInfo info= ruleState.getViolationInfoForDesc(value);
        if (info != null) {
          violate(info, expr);
          // Removal also drops streams on the same file name, so their uses are not reported after
          // this one.
          ruleState.removeDescriptorFromTracked(value);
        }
      }
    }
    
    /**
     * Stream counterpart of handleDescUseDescriptor; only the used stream is removed, while
     * descriptors on the same file stay tracked.
     */
    private void handleStreamUseDescriptor(final IMethodDescriptor streamUseDescriptor, final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      List<ISimpleExpression> usedStream= UAffectedElement.getAffectedElements(streamUseDescriptor, methodCall, getState());
      for (ISimpleExpression expr : usedStream) {
        Value value= getValue(expr, simulationState);
        ViolationInfo info= ruleState.getViolationInfoForStream(value);
        if (info != null) {
          violate(info, expr);
          ruleState.removeStreamFromTrackedSet(value);
        }
      }
    }
    
    /**
     * Checks each argument against both maps; one argument may yield two reports if its value is
     * tracked as both a descriptor and a stream.
     */
    private void tryToReportOn3rdParty(final IMethodCall methodCall) {
      final PathSimulationState simulationState= getPath().getSimulationState();
      final SymLinkRuleState ruleState= (SymLinkRuleState)getState();
      
      String sFunctionName= methodCall.getTargetMethod().getName();
      
      for (ISimpleExpression expr : methodCall.getParameters()) {
        Value value= getValue(expr, simulationState);
        
        ViolationInfo descInfo= ruleState.getViolationInfoForDesc(getValue(expr, simulationState));
        
        if (descInfo != null) {
          violate(descInfo, expr, sFunctionName);
          ruleState.removeDescriptorFromTracked(value);
        }
        
        ViolationInfo streamInfo= ruleState.getViolationInfoForStream(value);
        
        if (streamInfo != null) {
          violate(streamInfo, expr, sFunctionName);
          ruleState.removeStreamFromTrackedSet(value);
        }
      }
    }

    /**
     * All rule work happens at MethodExit, after the call has been simulated, so defined variables
     * already hold the returned values.
     */
    @Override
    public void postSimulation(final IPathElement element) {
      super.postSimulation(element);

      if (!(element instanceof MethodExit)) {
        return;
      }

      final PathSimulationState simulationState= getPath().getSimulationState();

      final MethodExit methodExit= (MethodExit)element;
      final IMethodCall methodCall= methodExit.getMethodCall();
      
      // All nine lookups run for every exit; a non-null descriptor means the call matches that
      // aspect in the model.
      IMethodDescriptor lstatDescriptor= _lstatMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState);
      IMethodDescriptor descOpenDescriptor= _descOpenMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState);
      IMethodDescriptor fstatDescriptor= _fstatMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState);
      IMethodDescriptor descUseDescriptor= _descUseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState);

      IMethodDescriptor streamUseDescriptor= _streamUseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState);
      IMethodDescriptor streamOpenDescriptor= _streamOpenMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState);
      IMethodDescriptor streamFilenoDescriptor= _streamFilenoMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState);
      IMethodDescriptor descFdopenDescriptor= _descFdopenMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState);
      IMethodDescriptor streamCloseDescriptor= _streamCloseMatcher.getAssociatedObject(methodCall, methodExit.getTargetMethod(), simulationState);
      
      // The else-if order gives priority when a call matches more than one aspect: for example a
      // call modeled as both fstat and descriptor use is handled as fstat only, which clears
      // tracking instead of reporting.
      if (lstatDescriptor != null) {
        handleLstatDescriptor(lstatDescriptor, methodCall);
      } else if (descOpenDescriptor != null) {
        handleDescOpenDescriptor(descOpenDescriptor, methodCall);
      } else if (descFdopenDescriptor != null) {
        handleDescFdopenDescriptor(descFdopenDescriptor, methodCall);
      } else if (streamFilenoDescriptor != null) {
        handleStreamFilenoDescriptor(streamFilenoDescriptor, methodCall);
      } else if (streamOpenDescriptor != null) {
        handleStreamOpenDescriptor(streamOpenDescriptor, methodCall);
      } else if (streamCloseDescriptor != null) {
        handleStreamCloseDescriptor(streamCloseDescriptor, methodCall);
      } else if (fstatDescriptor != null) {
        handleFstatDescriptor(fstatDescriptor, methodCall);
      } else if (descUseDescriptor != null) {
        handleDescUseDescriptor(descUseDescriptor, methodCall);
      } else if (streamUseDescriptor != null) {
        handleStreamUseDescriptor(streamUseDescriptor, methodCall);
      } else if (_bShouldReportOn3rdPartyMethods && getPath().getPathElementFromEnd(1) instanceof MethodEntering) {
        tryToReportOn3rdParty(methodCall);
      }
    }
    
    /**
     * Reports with the first error pattern, filled with the expression's text; the important
     * points are the path indices that carry comments, that is the open and the lstat.
     */
    private void violate(final ViolationInfo info, final ISimpleExpression expression) {
      violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], 
          UExpressionDumper.getPresentationForExpression(getPath(), expression)),
          new HashSet(info.comments.keySet()),
          info.noOfOmmitedElements, info.comments);
    }
 
    /**
     * Same as the two-argument form but uses the second error pattern, which also takes the name
     * of the called function.
     */
    private void violate(final ViolationInfo info, final ISimpleExpression expression, final String sFunctionName) {
      violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[1], UExpressionDumper.getPresentationForExpression(getPath(), expression), sFunctionName),
          new HashSet(info.comments.keySet()),
          info.noOfOmmitedElements, info.comments);
    }
  }
  
  /**
   * Supplies the state type that the detector and handlers cast to.
   */
  @Override
  protected RuleState createRuleState(final FlowPath startingPath, final ITrackedSetFactory trackedSetFactory) {
    return new SymLinkRuleState(startingPath, trackedSetFactory);
  }
  
  /**
   * Shows the violation with its own important points and comments and passes null for the two
   * remaining arguments.
   */
  @Override
  public IPresentationProvider getPresentationProvider(final IViolation violation) {
    return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null, violation.getComments(), null);
  }

  /**
   * Returns the simulated value of an lvalue, following reference targets as far as each target
   * region has a value. Example: p refers to region x holding V and x refers nowhere, so the
   * result is V. Other expressions give null.
   */
  private static Value getValue(final ISimpleExpression expr, PathSimulationState simulationState) {
    if (expr instanceof ILValue) {
      Region region= USimulationStateReading.getRegion(simulationState, (ILValue)expr);
      Value value= USimulationStateReading.getRegionValue(simulationState, region);
      
      // follow references as long as they lead to a known value
      while (true) {
        // Stops at the first missing target or missing value and returns the last value found,
        // which may be the starting region's own value.
        final Region referencedRegion= USimulationStateReading.getReferenceTarget(simulationState, region);
        if (referencedRegion == null) {
          return value;
        }
        
        final Value referencedValue= USimulationStateReading.getRegionValue(simulationState, referencedRegion);
        if (referencedValue == null) {
          return value;
        }
        
        region= referencedRegion;
        value= referencedValue;
      }
    }
    
    return null;
  }

  /**
   * Bundles what getViolationInfo gathers for one report: the path comments and the
   * omitted-element count.
   */
  private static class ViolationInfo {
    ViolationPathComments comments;
    int noOfOmmitedElements;
  }
}
