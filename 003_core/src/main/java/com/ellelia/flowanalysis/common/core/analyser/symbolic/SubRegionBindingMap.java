package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.UCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores bindings between regions and their subregions. The keys of the map are subregions,
 * the values of the map are bindings to the regions of which that region is a subregion.
 * <p/>
 * This map is stored in {@link PathSimulationState} and has to be deep cloned. The same is with
 * {@link Region}s. Bindings stored in the map have to have the same references to the regions as
 * in the rest of the {@link PathSimulationState}.
 *  
 */
public final class SubRegionBindingMap implements IDeepCloneable{

	/** Map [Region] -> [Set of bindings] * */
	private Map<Region, Set<SubRegionBinding>> _subRegionBindingMap;

	public SubRegionBindingMap() {
		_subRegionBindingMap = new HashMap<Region, Set<SubRegionBinding>>();
	}

	/**
	 * Returns the live set kept in the map, so callers see later changes and may mutate it; null
	 * when the region was never bound as a subregion.
	 */
	public Set<SubRegionBinding> getSubRegionBindings(Region subRegion) {
		return _subRegionBindingMap.get(subRegion);
	}

	public void setFieldRegion(StructureRegion containingRegion,IModelField field, Region region) {
		addNewBinding(new FieldBinding(field, containingRegion, region));
	}

	public void setArrayElementRegion(ArrayRegion containingRegion, Value key, Region region) {
		addNewBinding(new ArrayElementBinding(key, containingRegion, region));
	}
	
	/**
	 * Only bindings whose containing region equals the given one are dropped; bindings of the same
	 * subregion under other containers stay.
	 */
	public void removeSubRegion(CompoundRegion<?> containingRegion, Region subRegion) {
		Set<SubRegionBinding> bindings = _subRegionBindingMap.get(subRegion);
		if (bindings != null) {
			// Iterates a copy because bindings are removed from the live set inside the loop.
			Set<SubRegionBinding> bindingsCopy = new HashSet<SubRegionBinding>(bindings);
			for (SubRegionBinding binding : bindingsCopy) {
				if (binding.getContainingRegion().equals(containingRegion)) {
					bindings.remove(binding);
					// Also detaches the subregion from the container itself, so both sides of the
					// binding disappear together.
					binding.getContainingRegion().removeSubRegion(binding.getSubRegionKey());
				}
			}
		}
	}
	
	public interface ISubRegionBindingRemovalVisitor {
		void visit(SubRegionBinding element);
	}

	/**
	 * Removes all subregions of given <code>containingRegion</code>, passes every binding of each
	 * removed subregion to the given visitor and resets the value provider of
	 * <code>containingRegion</code> to unknown.
	 * @see #removeSubRegions(CompoundRegion)
	 * @param containingRegion
	 * @param visitor
	 */
	public void removeSubRegions(CompoundRegion containingRegion, ISubRegionBindingRemovalVisitor visitor) {
		// The collection is drained in place: each pass takes the first element and removes it
		// through the iterator, so the loop ends when the container has no subregions left.
		Collection<Region> subRegions = containingRegion.getSubRegions();
		while (!subRegions.isEmpty()) {
			Iterator<Region> iterator = subRegions.iterator();
			Region subRegion = iterator.next();
			iterator.remove();
			// Copied before visiting because a visitor may remove entries from the map. A
			// subregion with no binding entry has nothing to visit.
			Set<SubRegionBinding> subRegionBindings = _subRegionBindingMap.get(subRegion);
			if (subRegionBindings == null) {
				continue;
			}
			for (SubRegionBinding binding : new HashSet<SubRegionBinding>(subRegionBindings)) {
				visitor.visit(binding);
			}
		}
		// Runs after all subregions are gone, so the container's value is unknown from then on.
		containingRegion.setValueProvider(UnknownValueProvider.getInstance());
	}
	
	/**
	 * Removes all subregions of compound region given as parameter.
	 * 
	 * For more info see 
	 * {@link #removeSubRegions(CompoundRegion, com.ellelia.flowanalysis.common.core.analyser.symbolic.SubRegionBindingMap.ISubRegionBindingRemovalVisitor)}
	 * 
	 * @param containingRegion region that subregions will be removed
	 */
	public void removeSubRegions(final CompoundRegion containingRegion){
		removeSubRegions(containingRegion, new ISubRegionBindingRemovalVisitor(){
			public void visit(SubRegionBinding element) {
				// Drops only the binding to this container; bindings of the subregion under other
				// containers stay.
				if (element.getContainingRegion().equals(containingRegion)) {
					Set<SubRegionBinding> bindings = _subRegionBindingMap.get(element.getRegion());
					if (bindings != null) {
						bindings.remove(element);
						if (bindings.isEmpty()) {
							_subRegionBindingMap.remove(element.getRegion());
						}
					}
				}
			}}
		);
	}
	
	/**
	 * Adds every bound subregion and every container that holds one; containers with no bound
	 * subregions are not reached.
	 */
	public void collectRegions(Set<Region> result){
		for(Map.Entry<Region, Set<SubRegionBinding>> entry : _subRegionBindingMap.entrySet() ){
			result.add(entry.getKey());
			for(SubRegionBinding binding : entry.getValue()){
				result.add(binding.getContainingRegion());
			}
		}
	}
	
	/**
	 * Returns size of the map.
	 * 
	 * @return size of the map
	 */
	public int size(){
		return _subRegionBindingMap.size();
	}
	
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
        SubRegionBindingMap clone =
        		(SubRegionBindingMap) super.clone(); 
        // Registered before cloning the bindings so that cycles back to this map resolve to the
        // clone through the same identity map.
        clones.put(this, clone);
        
        clone._subRegionBindingMap = UCollection.createHashMap(_subRegionBindingMap.size());
        for (Map.Entry<Region, Set<SubRegionBinding>> entry : _subRegionBindingMap.entrySet() ){
        	Set<SubRegionBinding> values = new LinkedHashSet<SubRegionBinding>();
        	for(SubRegionBinding bin : entry.getValue()){
        		// Bindings are cloned through the shared identity map so they point at the same
        		// cloned regions as the rest of the state.
        		values.add((SubRegionBinding)bin.deepClone(clones));
        	}
        	clone._subRegionBindingMap.put(Region.CLONER.cloneElement(clones, entry.getKey()), values);
        }
        return clone;
    }
    
	private void addNewBinding(SubRegionBinding binding) {
		Region subRegion = binding.getRegion();
		// The container returns the region previously stored under this key, or null when the slot
		// was empty.
		Region previousRegion = binding.getContainingRegion().setSubRegion(
				binding.getSubRegionKey(), subRegion);
		if (previousRegion != null) {
			Set<SubRegionBinding> bindings = _subRegionBindingMap.get(previousRegion);
			if (bindings != null) {
				Iterator<SubRegionBinding> iter = bindings.iterator();
				while (iter.hasNext()) {
					SubRegionBinding oldBinding = iter.next();
					// The replaced region no longer belongs to this container, so its bindings to
					// this container are removed; its bindings to other containers remain.
					if (oldBinding.getContainingRegion().equals(binding.getContainingRegion())) {
						iter.remove();
					}
				}
			}
		}
		
		Set<SubRegionBinding> values = _subRegionBindingMap.get(subRegion);
		if (values == null) {
			values = new LinkedHashSet<SubRegionBinding>();
			_subRegionBindingMap.put(subRegion, values);
		}
		
		// A region may be the field of only one structure: an older field binding is detached from
		// its container before the new binding is added. Array element bindings are kept, so one
		// region may sit in several arrays.
		Iterator<SubRegionBinding> iter = values.iterator();
		while (iter.hasNext()) {
			SubRegionBinding oldBinding = iter.next();
			if (oldBinding instanceof FieldBinding) {
				oldBinding.getContainingRegion().removeSubRegion(oldBinding.getSubRegionKey());
				iter.remove();
			}
		}
		values.add(binding);
	}
}
