/*
 * Path growth listener that lets a path continue only while the id list, indexed by the number of
 * the element just added, names this path's id.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener;

import java.util.List;

/**
 * This class can be used for validating execution of single path passed as the parameter.  
 *
 */
public class SinglePathValidator extends PathGrowthListener{
	private final List<Integer> _singlePathIds;
	
	public SinglePathValidator(List<Integer> singlePathIds){
		_singlePathIds = singlePathIds;
	}
	

	@Override
	public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
		int currentNo=event.getLastAdded().getElementNumber();
		// Both conditions must hold. With ids [4, 7], an element number of 1 and path id 7, the
		// path continues. An element number of 2 is past the list and cancels the path.
		if(_singlePathIds.size()>currentNo&&_singlePathIds.get(currentNo).intValue()==event.getPath().getId()){
			return PathBuildingInstruction.CONTINUE_PATH;
		}else{
			return PathBuildingInstruction.CANCEL_PATH_ID_NO_MATCH;
		}
	}

}
