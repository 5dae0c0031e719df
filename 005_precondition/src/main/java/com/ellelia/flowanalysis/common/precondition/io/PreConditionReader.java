/*
 * Reads the user's precondition input JSON and turns each element of its inputData array into a
 * PreconditionInput matcher. getPreconditionProvider checks the global properties first and
 * returns the empty provider when analysis is disabled, no input file is configured, or the file
 * cannot be loaded, so callers never receive null. Each item becomes a SpecificLinesInput when it
 * has a lines key and an AllLinesInput otherwise.
 */
package com.ellelia.flowanalysis.common.precondition.io;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.io.input.IPreconditionInputProvider;
import com.ellelia.flowanalysis.common.precondition.io.input.PreconditionInputProvider;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PreConditionReader {

    public static JSONObject loadJSONObject(final File file) {
        // Returns null rather than throwing when the path is missing or not a regular file; the
        // caller treats that as no input.
        if (file.exists() && file.isFile()) {
            final String sFile = UIO.readFileIntoString(file);
            return new JSONObject(sFile);
        }
        return null;
    }

    /**
     * Returns precondition input provider specified by user. An empty provider is returned if UTA is disabled or there is no file of user's
     * input.
     * 
     * @return An instance of {@link IPreconditionInputProvider}
     */
    public static IPreconditionInputProvider getPreconditionProvider() {
        // without any input the flow analysis should works as before
        if (!FAGlobalProperties.INSTANCE.isUtaEnabled()) {
            return IPreconditionInputProvider.EMPTY;
        }
        String sInputFile = FAGlobalProperties.INSTANCE.getUtaInputFile();
        if (sInputFile == null) {
            return IPreconditionInputProvider.EMPTY;
        }

        JSONObject rootObject = PreConditionReader.loadJSONObject(new File(sInputFile));
        if (rootObject == null) {
            return IPreconditionInputProvider.EMPTY;
        }

        // Items keep their array order in the provider; an empty inputData array gives a provider
        // holding an empty list, not EMPTY.
        JSONArray inputData = rootObject.getJSONArray(IPreconditionKeys.INPUT_DATA);
        List<PreconditionInput> result = new LinkedList<PreconditionInput>();
        for (int i = 0; i < inputData.length(); i++) {
            JSONObject item = inputData.getJSONObject(i);
            PreconditionInput input = create(item);
            result.add(input);
        }

        return new PreconditionInputProvider(result);
    }

    private static String getValue(JSONObject item, String sKey, String sDefault) {
        if (item.has(sKey)) {
            return item.getString(sKey);
        }
        return sDefault;
    }

    private static PreconditionInput create(JSONObject item) {
        // Missing entry-point method, entry-point file and line file default to "*", but a missing
        // target object type stays null, so getTargetObjectType can return null.
        String sEntryPointMethod = getValue(item, IPreconditionKeys.ENTRY_POINT_METHOD, "*"); //$NON-NLS-1$
        String sEntryPointFile = getValue(item, IPreconditionKeys.ENTRY_POINT_FILE, "*"); //$NON-NLS-1$
        String sTargetObjectType = getValue(item, IPreconditionKeys.TARGET_OBJECT_TYPE, null);
        String sLinePointFile = getValue(item, IPreconditionKeys.FILE_NAME, "*"); //$NON-NLS-1$

        if (item.has(IPreconditionKeys.LINES)) {
            JSONArray lines = item.getJSONArray(IPreconditionKeys.LINES);
            int[] aLines = new int[lines.length()];
            for (int i = 0; i < lines.length(); i++) {
                aLines[i] = lines.getInt(i);
            }
            return new SpecificLinesInput(sEntryPointMethod, sEntryPointFile, sTargetObjectType, sLinePointFile, aLines, new ArrayList<String>());
        }
        else {
            return new AllLinesInput(sEntryPointMethod, sEntryPointFile, sTargetObjectType, sLinePointFile, new ArrayList<String>());
        }
    }
}
