/*
 * Creates scalar regions of the private FakeRegion class for a given type, either empty or with a
 * value set in a given state. isFake lets callers tell these regions apart from others.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public final class FakeRegionsFactory {

    private FakeRegionsFactory() {
        // protect
    }

    public static ScalarRegion create (final Value value,final IModelGeneralType type,final AbstractSimulationState state) {
        // The value goes into the given state through its setValue. createUninitialized on its own
        // sets no value.
        final ScalarRegion fakeRegion = createUninitialized(type);
        state.setValue(fakeRegion,value);
        return fakeRegion;
    }

    public static ScalarRegion createUninitialized (final IModelGeneralType type) {
        final FakeRegion fakeRegion = new FakeRegion(type);
        return fakeRegion;
    }

    public static boolean isFake (final Region region) {
        return region instanceof FakeRegion;
    }


    private static final class FakeRegion extends ScalarRegion{

        public FakeRegion (final IModelGeneralType type) {
            super(type);
        }

        @Override
        public Region createSimilarRegion (final AbstractSimulationState state) {
            // Returns this region itself rather than a new one, so asking for a similar region
            // yields the same object.
            return this;
        }
    }
}
