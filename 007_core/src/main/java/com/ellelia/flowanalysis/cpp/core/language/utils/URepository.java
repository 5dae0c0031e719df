package com.ellelia.flowanalysis.cpp.core.language.utils;

import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFile;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.repository.api.Locator;

public class URepository {

    private URepository() {
    }

    public static final String PROPERTY_LOCATOR = "#LOCATOR";

    /**
     * Gets cpp model file locator of the parsed file
     * @param context parsing context
     * @return cpp model file locator
     */
    public static Locator getLocator(ParseContext context) {
        // The locator is keyed by the CppModelFile class and the parsed file's identifier, so the
        // same parsed file always gives an equal key.
        return new Locator(CppModelFile.class, context.getParsedFile().getIdentifier());
    }
}
