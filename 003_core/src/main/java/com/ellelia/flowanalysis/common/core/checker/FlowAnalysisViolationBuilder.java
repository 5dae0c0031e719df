/*
 * Turns an engine-level IViolation into a reportable FAViolation. The private constructor is
 * reached only through createResultFAViolation. It picks the presentation provider and turns the
 * violation's flow path, or several named paths, into a descriptor array. A type-change listener
 * records the cause and point descriptors while this happens. getFlowAnalysisViolation then
 * filters the violation, derives its messages and id from that state, and assembles the result,
 * returning null when the violation is not to be reported. calculateViolationId is a separate
 * static helper that hashes an existing descriptor tree.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.dev.DevFlowAnalysisViolation;
import com.ellelia.flowanalysis.common.core.checker.internal.FAAuxiliarySourcelessElementDescriptor;
import com.ellelia.flowanalysis.common.core.checker.internal.FAElementDescriptorType;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.util.CfgVersionMethodIdProvider;
import com.ellelia.flowanalysis.common.core.util.IMethodCfgIdProvider;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.containers.SerializablePair;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds flow analysis violations.
 */
@SuppressWarnings({ "boxing", "deprecation" })
public final class FlowAnalysisViolationBuilder {
   private IViolation _violation = null;
   // Cause and point descriptors set by the listener built in the constructor; translate decides
   // which candidate is kept.
   private FAViolationElementDescriptor _cause = null;
   private FAViolationElementDescriptor _point = null;
   private IPresentationProvider _presentationProvider = null;
   // Top-level descriptors of the reported path; with several named paths, a merged common prefix
   // followed by one grouping descriptor per path.
   private FAViolationElementDescriptor[] _aDescriptors = null;
   // Kind passed to getImportantPointDescriptor to find the header location; the 'P' default is
   // replaced by the violation's own value in the constructor.
   private char _violationHeaderLocationDescriptorType = 'P';

   private FlowAnalysisViolationBuilder( IViolation violation ) throws PresentationException {
      _violation = violation;
      _presentationProvider = getPresentationProvider( violation );
      _violationHeaderLocationDescriptorType = violation.getViolationHeaderLocationDescriptorType();

      // Kind 'C' updates the cause, 'P' the point and 'B' both; any other kind is ignored. The
      // listener is handed to each createPathDescriptors call below.
      IDescriptorTypeChangeListener descriptorTypeChangeListener = new IDescriptorTypeChangeListener() {
         public void descriptorTypeChanged( FAViolationElementDescriptor descriptor,
                                            FAElementDescriptorType descriptorType ) {
            if( descriptorType.getKind() == 'C' ) {
               _cause = translate( _cause, descriptor );
            } else if( descriptorType.getKind() == 'P' ) {
               _point = translate( _point, descriptor );
            } else if( descriptorType.getKind() == 'B' ) {
               _cause = translate( _cause, descriptor );
               _point = translate( _point, descriptor );
            }
         }

      };
      List<SerializablePair<String, FlowPath>> namedPaths = violation.getNamedPaths();
      int namedPathsCount = namedPaths.size();
      // With zero or one named path, the violation's regular path is used instead.
      if( namedPathsCount > 1 ) { // build named paths
         List<FAViolationElementDescriptor[]> descriptors =
            new ArrayList<FAViolationElementDescriptor[]>();
         // Each named path gets a fresh provider from getPresentationProvider, while the
         // single-path branch reuses _presentationProvider.
         for( int count = 0; count < namedPathsCount; count++ ) {
            descriptors.add( ViolationPathDescriptorsBuilder.createPathDescriptors(
               namedPaths.get( count ).getSecond(), getPresentationProvider( violation ),
               descriptorTypeChangeListener ) );
         }
         List<FAViolationElementDescriptor> result = new ArrayList<>();
         int i = 0;
         // Builds the shared prefix. At index i every neighbouring pair of paths must still have a
         // descriptor and compareDescriptors must accept it; then the descriptor chosen for the
         // last pair is added once and i advances. For paths A=[x,y,z] and B=[x,y,w] the prefix is
         // [x,y] and i ends at 2. When merging is off the loop never runs and i stays 0.
         for( boolean bProcessFurther = violation.isMergeNamedPaths(); bProcessFurther; ) {
            FAViolationElementDescriptor descriptorToUse = null;
            for( int count = 0; count < namedPathsCount - 1; count++ ) {
               if( descriptors.get( count ).length <= i || descriptors.get( count + 1 ).length <= i ) {
                  bProcessFurther = false;
                  break;
               }
               descriptorToUse =
                  compareDescriptors( descriptors.get( count )[i], descriptors.get( count + 1 )[i] );
               if( descriptorToUse == null ) {
                  bProcessFurther = false;
                  break;
               }
            }
            if( bProcessFurther ) {
               result.add( descriptorToUse );
               i++;
            }
         }
         // Each path's remainder from index i is wrapped under a sourceless descriptor labelled
         // with the path's name; in the example, A's group holds z and B's holds w.
         for( int count = 0; count < namedPathsCount; count++ ) {
            FAViolationElementDescriptor desc =
               new FAAuxiliarySourcelessElementDescriptor( namedPaths.get( count ).getFirst(), true );
            for( int k = i; k < descriptors.get( count ).length; k++ ) {
               desc.appendChild( descriptors.get( count )[k] );
            }
            result.add( desc );
         }
         _aDescriptors = result.toArray( new FAViolationElementDescriptor[result.size()] );
      } else { // build regular paths
         _aDescriptors =
            ViolationPathDescriptorsBuilder.createPathDescriptors( violation.getPath().getFlowPath(),
               _presentationProvider, descriptorTypeChangeListener );
      }
   }

   // Uses the rule enforcer's own provider when the violation already has a non-empty validation
   // string; otherwise wraps it in a GenericCommentsProvider built with the enforcer's
   // path-building environment. Presentations are calculated before either provider is returned.
   // The method is synchronized on the class, so calls from different threads run one at a time.
   private static synchronized IPresentationProvider getPresentationProvider( IViolation violation )
      throws PresentationException {
      IPresentationProvider basePresentationProvider =
         violation.getRuleEnforcer().getPresentationProvider( violation );
      String infeasibleSuffix = violation.getValidationString();
      if( UString.isNonEmpty( infeasibleSuffix ) ) {
         basePresentationProvider.calculatePresentations();
         return basePresentationProvider;
      }
      IPresentationProvider presentationProvider = new GenericCommentsProvider(
         basePresentationProvider, violation.getRuleEnforcer().getPathBuildingEnvironment() );
      presentationProvider.calculatePresentations();
      return presentationProvider;
   }

   /**
    * Try to compare two descriptors in view of their "equality" for the sake of building path (or
    * set of paths) containing such descriptor (descriptors). Only source locations, properties and
    * type identifiers are compared; this method:
    * <ul>
    * <li>does not compare the sets of child descriptors of the compared descriptors,</li>
    * <li>does not compare (descriptor's) presentation element descriptions.</li>
    * </ul>
    * 
    * @param desc1 first descriptor to compare,
    * @param desc2 second descriptor to compare,
    * @return one (any) of the two descriptors depending on similarity of their class identifiers
    *         and exception identifier(s) if they are "equal", <code>null</code> otherwise.
    */
   private static FAViolationElementDescriptor compareDescriptors( FAViolationElementDescriptor desc1,
                                                                   FAViolationElementDescriptor desc2 ) {
      if( desc1 == desc2 )
         return desc1;
      if( UObject.equals( desc1.getSourceLocation(), desc2.getSourceLocation() ) &&
          UObject.equals( desc1.getProperties(), desc2.getProperties() ) ) {
         String sDescriptorTypeId1 = desc1.getType().getIdentifier();
         String sDescriptorTypeId2 = desc2.getType().getIdentifier();
         FAViolationElementDescriptor result = desc1;
         // When exactly one descriptor is throwing (its type id contains 'E'), the non-throwing
         // one becomes the result and the throwing id is normalized before the ids are compared.
         // If both or neither contain 'E', the ids are compared unchanged and desc1 is returned on
         // a match.
         if( sDescriptorTypeId1.indexOf( 'E' ) != -1 ) { // is descriptor'1 a throwing element
            if( sDescriptorTypeId2.indexOf( 'E' ) == -1 ) { // is descriptor'2 not a throwing element
               result = desc2;
               sDescriptorTypeId1 = normalizeThrowingDescriptorTypeId( sDescriptorTypeId1 );
            }
         } else if( sDescriptorTypeId2.indexOf( 'E' ) != -1 ) { // is descriptor'2 a throwing element,
            // then descriptor'1 is not a throwing one
            sDescriptorTypeId2 = normalizeThrowingDescriptorTypeId( sDescriptorTypeId2 );
         }
         return sDescriptorTypeId1.equals( sDescriptorTypeId2 ) ? result : null;
      }
      return null;
   }

   // With a '!' in the id, the first 'E' is removed, so an id "AE!" becomes "A!"; without one,
   // every 'E' becomes '.', so "AE" becomes "A.". The only callers pass ids that contain 'E', so
   // the indexOf below never returns -1.
   private static String normalizeThrowingDescriptorTypeId( String sDescriptorTypeId ) {
      if( sDescriptorTypeId.indexOf( '!' ) != -1 ) {
         int index = sDescriptorTypeId.indexOf( 'E' );
         return sDescriptorTypeId.substring( 0, index ) + sDescriptorTypeId.substring( index + 1 );
      }
      return sDescriptorTypeId.replace( 'E', '.' );
   }

   // Returns null when either end lies in generated code and reporting there is off, or when no
   // header location descriptor with a source location exists. It may change the violation's
   // validation string, which is why that string is read again near the end.
   public FAViolation getFlowAnalysisViolation() {
      // do not report when violation is in generated code
      if( !FAGlobalProperties.INSTANCE.reportViolationsForGeneratedCode() ) {
         if( UCfeFlags.testFlag( _violation.getBeginning().getPathElement().getCfgElement(),
            UCfeFlags.GENERATED_CODE ) ||
             UCfeFlags.testFlag( _violation.getEnd().getPathElement().getCfgElement(), UCfeFlags.GENERATED_CODE ) ) {
            return null;
         }
      }

      // If a violation does not have a cause section at all, mark it in its validation string
      // when causeless reporting is disabled
      FAViolationElementDescriptor causeDescriptor = getCause();
      FAViolationElementDescriptor causeLocationDescriptor = null;
      if( causeDescriptor != null ) {
         causeLocationDescriptor = causeDescriptor;
      }
      IRuleEnforcer ruleEnforcer = _violation.getRuleEnforcer();
      IRuleDescriptor ruleDescriptor = ruleEnforcer.getDescriptor();
      // With causeless reporting disabled, a non-handler violation whose descriptors contain no
      // 'C' descriptor gets "#CAUSELESS" appended, and a null string counts as empty. The string
      // is then non-empty, so the result below is wrapped as a DevFlowAnalysisViolation with that
      // text as infReason. The provider chosen in the constructor stays as it was.
      if( ruleEnforcer.getContext().getPreferences().isCauselessReportingDisabled() ) {
         if( !(_violation instanceof HandlerViolation) ) {
            if( !isCauseDescriptorExists( _aDescriptors ) ) {
               String validationString = _violation.getValidationString();
               if( validationString == null )
                  validationString = "";
               _violation.setValidationString( validationString + "#CAUSELESS" );
            }
         }
      }

      ILanguageDialect language = FAExtensions.getLanguageDialect( _violation.getEnd() );
      String sLanguageId = "unknown";
      if( language != null ) {
         sLanguageId = language.getId();
      }

      IRuleDescription ruleDescription = ruleEnforcer.getDescriptor().getRuleDescription();

      // find violation file pointer
      FAViolationElementDescriptor lastDescriptor =
         FAViolation.getImportantPointDescriptor( _aDescriptors, _violationHeaderLocationDescriptorType );

      String namespace = null;
      FAViolationElementDescriptor location = null;
      // A header descriptor without a source location cannot place the violation, so nothing is
      // reported.
      if( lastDescriptor != null && lastDescriptor.getSourceLocation() != null ) {
         location = lastDescriptor;
         namespace = lastDescriptor.getNamespace();
      } else {
         return null;
      }
      String sErrorMessage =
         _presentationProvider.getErrorMessage( _violation, lastDescriptor.getProperties() );

      // Mixes the engine id with the error message, so the same violation reported with a
      // different message gets a different id.
      int violationId = _violation.getId() ^ sErrorMessage.hashCode();

      String sCauseMessage = _presentationProvider.getCauseMessage( _violation );
      // The provider's messages take precedence; the rule's defaults are used only when it returns
      // null.
      if( sCauseMessage == null ) {
         sCauseMessage = ruleDescriptor.getDefaultCauseMessage();
      }
      String sPointMessage = _presentationProvider.getPointMessage( _violation );
      if( sPointMessage == null ) {
         sPointMessage = ruleDescriptor.getDefaultPointMessage();
      }
      String trackedVariablesMessage = _presentationProvider.getTrackedVariablesMessage( _violation );
      IPathElement causeElement = _violation.getBeginning().getPathElement();
      IPathElement pointElement = _violation.getEnd().getPathElement();
      int pathSize = _violation.getViolationDepth();
      // The path dump is built only when a dump file is configured.
      String sPathDump =
         FAGlobalProperties.INSTANCE.getDumpViolationFile() == null ? null : getPathDump();
      FAViolation resultViolation =
         new FAViolation( location, violationId, sLanguageId,
            ruleDescriptor.getAnalyzerId(), ruleDescription.getRuleId(),
            ruleDescriptor, causeLocationDescriptor, sErrorMessage,
            sCauseMessage, sPointMessage, trackedVariablesMessage, _aDescriptors,
            namespace, causeElement, pointElement, pathSize, sPathDump );
      // Re-read after the causeless marking above, so a marker added there also triggers the wrap.
      String infeasibleSuffix = _violation.getValidationString();
      if( UString.isNonEmpty( infeasibleSuffix ) ) {
         resultViolation = new DevFlowAnalysisViolation( resultViolation, ruleDescriptor );
         resultViolation.appendAttribute( "infReason", infeasibleSuffix );
      }
      return resultViolation;
   }

   // Writes two lines per path element: the CFG id from _PROVIDER and the element's index within
   // that CFG, each followed by the line separator.
   private String getPathDump() {
      StringBuilder builder = new StringBuilder();
      Iterator iterator = _violation.getPath().getFlowPath().iterator();
      while( iterator.hasNext() ) {
         IPathElement element = (IPathElement) iterator.next();
         IControlFlowElement cfe = element.getCfgElement();
         IMethodCfg cfg = cfe.getCfg();
         builder.append( _PROVIDER.getId( cfg ) );
         builder.append( IStringConstants.LINE_SEPARATOR );
         builder.append( cfg.getCfeIndex( cfe ) );
         builder.append( IStringConstants.LINE_SEPARATOR );
      }
      return builder.toString();
   }

   // Shared by all instances and threads, and used only by getPathDump.
   private static IMethodCfgIdProvider _PROVIDER = new CfgVersionMethodIdProvider();

   /**
    * Verify that violation contains a cause section that is not empty
    * 
    * @param aDescriptors
    * @return true if cause filled in descriptors
    */
   private static boolean isCauseDescriptorExists( FAViolationElementDescriptor[] aDescriptors ) {
      FAViolationElementDescriptor cause =
         FAViolation.getImportantPointDescriptor( aDescriptors, 'C' );
      return cause != null;
   }

   protected final FAViolationElementDescriptor getCause() {
      return _cause;
   }

   // Builds and converts in one step; the result can be null for the reasons given at
   // getFlowAnalysisViolation.
   public static FAViolation createResultFAViolation( IViolation violation )
      throws PresentationException {
      return new FlowAnalysisViolationBuilder( violation ).getFlowAnalysisViolation();
   }

   /**
    * Calculates the violation hashcode based on given descriptors
    */
   public static int calculateViolationId( FAViolationElementDescriptor[] descriptors,
                                           String ruleId ) {
      // Per-descriptor hashes are summed rather than chained, so the id does not depend on
      // descriptor order, and overflow simply wraps. ruleId must be non-null.
      int id = ruleId.hashCode();
      class ChildrenIdCalculator implements UViolationDescriptors.IViolationDescriptorsTreeVisitor {

         int _result = 31;

         /**
          * Adds the description hash plus 31 times the type-id hash and 31 times the properties
          * hash of each visited descriptor to the running total, which starts at 31.
          */
         public boolean visitDescriptor( int level, FAViolationElementDescriptor desc ) {
            _result += desc.getPresentationElementDescription().hashCode();
            _result += 31 * desc.getType().getIdentifier().hashCode();
            _result += 31 * desc.getProperties().hashCode();
            return false; // visit all descriptors in tree
         }
      }
      ChildrenIdCalculator visitor = new ChildrenIdCalculator();
      UViolationDescriptors.traverseDescriptorsTree( descriptors, visitor );
      return id + visitor._result;
   }

   // Keeps the current descriptor once it has a source location; until then the newest candidate
   // replaces it. With candidates a (no location), b (located) and c (located), the result moves
   // to a, then to b, and stays b.
   private static FAViolationElementDescriptor translate( FAViolationElementDescriptor descriptor,
                                                          FAViolationElementDescriptor otherDescriptor ) {
      if( descriptor == null ) {
         return otherDescriptor;
      }
      if( descriptor.getSourceLocation() != null ) {
         return descriptor;
      }
      return otherDescriptor;
   }
}
