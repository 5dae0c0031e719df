/*
 * Renders a collection of references as text, reading their values from a path simulation state.
 * The public dump stores the state in a field and then calls the subclass's protected dump. Both
 * that method and getReferenceValue read the field, so the protected method relies on being
 * reached through the public one. getReferenceValue resolves a reference to a memory region by
 * replaying its traversal operations through a visitor, then reads the value stored there.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.LocalizedReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping.USimulationStateDumping;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementAccessOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldSelection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IRegionOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IRegionOperationVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.KnownIndexArrayElementAccessOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.KnownSecondOperandArithmeticOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ObjectFieldSelection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.PointerDereference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.PointerFieldSelection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.UnknownIndexArrayElementAccessOperation;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.UnknownSecondOperandArithmeticOperation;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public abstract class ImportantValuesDumper{

	/**
	 * Stores information about the currently executed path upon which to retrieve layouts of the regions in the memory.
	 * <br>Set on each call of the public dump method.
	 */
	private PathSimulationState _simulationState = null;

	protected ImportantValuesDumper(){}

	protected final PathSimulationState getSimulationState(){
		return _simulationState;
	}

	/**
	 * Each call overwrites the stored state, so values are always read against the state of the
	 * latest call.
	 */
	public final String dump(Collection<References.Reference> importantValues, PathSimulationState simulationState, ReferenceDumper referenceDumper){
		_simulationState = simulationState;
		return dump(importantValues, referenceDumper);
	}

	protected abstract String dump(Collection<References.Reference> importantValues, ReferenceDumper referenceDumper);

	/**
	 * Dumps only values without their metadata, skipping unknown values that have no facts.
	 */
	public static final class SimpleValuesDumper extends ImportantValuesDumper{

		@Override
		protected String dump(Collection<References.Reference> importantValues, ReferenceDumper referenceDumper){

			// Names are sorted ignoring case, and names differing only in case, such as "Count"
			// and "count", collapse into one entry.
			Set<String> expressions = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for(References.Reference reference: importantValues){
				// 1) dump a reference
				String sReferenceName = referenceDumper.dumpReference(reference);
				// References the dumper cannot name are left out.
				if(sReferenceName == null)
					continue;

				// 2) check for values having facts
				Value value = getReferenceValue(reference);
				// Only unknown values with no facts are dropped; a null value from an unresolvable
				// region is not an UnknownValue and so is kept.
				if(value instanceof UnknownValue && getSimulationState().getFacts((UnknownValue) value).isEmpty())
					continue;

				// 3) add reference
				expressions.add(sReferenceName);
			}
			return UString.concatenate(expressions.toArray(new String[expressions.size()]), ", ");
		}
	}

	/**
	 * Dumps the references collection with arithmetic value filtering enabled.
	 */
	public static final class FilterArithmeticValuesDumper extends ImportantValuesDumper{

		@Override
		protected String dump(Collection<References.Reference> importantValues, ReferenceDumper referenceDumper){
			// Only the dumper and the references are passed on, so this variant does not use the
			// stored simulation state.
			return USimulationStateDumping.getReferencesCollectionDump(referenceDumper, importantValues, true);
		}
	}

	/**
	 * Retrieves a value stored in a specified reference.
	 * @param reference        A reference whose value has to be retrieved.
	 * @return a value of a specified reference.
	 */
	protected final Value getReferenceValue(References.Reference reference){
		LocalizedReference localizedReference = reference.getLocalizedReference();
		// The walk starts from the region the localized reference occupies in the current state;
		// if any later step yields no region, the value is null.
		Region region = localizedReference.getRegion(getSimulationState());
		if(region == null)
			return null;

		RegionOperationPerformer operationPerformer = new RegionOperationPerformer(region);
		Collection<IRegionOperation> traversalPath = reference.getTraversalPath();
		for(IRegionOperation operation: traversalPath){
			operation.accept(operationPerformer);
			if(operationPerformer._region == null)
				return null;
		}

		return getSimulationState().getValue(operationPerformer._region);
	}

	/**
	 * Retrieves a region that is accessed by all the provided in a reference operations.
	 */
	private final class RegionOperationPerformer implements IRegionOperationVisitor{

		/**
		 * In fact the class performs operation on this value.
		 */
		Region _region = null;

		/**
		 * Each visit replaces _region with the region reached by that operation, so visiting the
		 * traversal path in order ends at the region the whole reference denotes.
		 */
		RegionOperationPerformer(Region region){
			_region = region;
		}

		@Override
		public void visit(ObjectFieldSelection objectFieldSelection){
			visitObjectFieldSelection(objectFieldSelection);
		}

		/**
		 * Field selection through a pointer first moves to the pointed-to region and then selects
		 * the field there, skipping the selection if dereferencing found nothing.
		 */
		@Override
		public void visit(PointerFieldSelection pointerFieldSelection){
			visitPointerDereference();
			if(_region != null)
				visitObjectFieldSelection(pointerFieldSelection);
		}

		@Override
		public void visit(UnknownIndexArrayElementAccessOperation arrayElementAccess){
			visitArrayElementAccessOperation(arrayElementAccess);
		}

		@Override
		public void visit(KnownIndexArrayElementAccessOperation arrayElementAccess){
			visitArrayElementAccessOperation(arrayElementAccess);
		}

		@Override
		public void visit(PointerDereference pointerDereference){
			visitPointerDereference();
		}
		
		/**
		 * Arithmetic operations leave the current region unchanged.
		 */
		@Override
		public void visit(KnownSecondOperandArithmeticOperation arithmeticOperation){}

		@Override
		public void visit(UnknownSecondOperandArithmeticOperation arithmeticOperation){}

		/**
		 * The current region holds a reference to the array, so it is dereferenced first. The
		 * target is then cast to ArrayRegion and indexed with the index value evaluated in the
		 * current state.
		 */
		private void visitArrayElementAccessOperation(ArrayElementAccessOperation arrayElementAccess){
			// used indirect array element access
			visitPointerDereference();

			if(_region != null)
				_region = getSimulationState().getArrayElementRegion(null, (ArrayRegion)_region, arrayElementAccess.getIndexValue(getSimulationState()));
		}

		/**
		 * _region is non-null here: the traversal loop stops on null after every operation, and
		 * the pointer variant checks before calling this.
		 */
		private void visitObjectFieldSelection(FieldSelection fieldSelection){
			_region = getSimulationState().getFieldRegion((StructureRegion)_region, fieldSelection.getField());
		}

		/**
		 * Replaces the region with the target of the reference stored in it, which may be null.
		 */
		private void visitPointerDereference(){
			_region = USimulationStateReading.getReferenceTarget(getSimulationState(), _region);
		}
	}
}
