/*
 * Collects recipes keyed by their condition list, so recipes with equal lists collapse to the one
 * added last; recipes with neither conditions nor a path are ignored.
 */
package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.io.output.Recipe;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RecipeCollector {
  
  /*
   * Some recipes may be equal, so lets reduce them with that map
   */
  private HashMap<List<Condition>, Recipe> _recipesMap = new HashMap<List<Condition>, Recipe>();

  public void tryToAddPath(Recipe recipe) {
    if (!isEmptyRecipe(recipe)) {
      // List keys compare element by element in order; a key list changed after insertion can no
      // longer be found.
      _recipesMap.put(recipe.getConditions(), recipe);        
    }
  }

  public Collection<Recipe> getRecipes() {
    return _recipesMap.values();
  }

  public void remove(Recipe path) {
    // Drops whichever recipe holds an equal condition list, not necessarily this object.
    _recipesMap.remove(path.getConditions());
  }

  public boolean isEmpty() {
    return _recipesMap.isEmpty();
  }

  public void clear() {
    _recipesMap.clear();
  }
  
  private boolean isEmptyRecipe(Recipe recipe) {
    return recipe.getConditions().isEmpty() && recipe.getPath().isEmpty();
  }
}
