/*
 * Builds a key from the extension-less file name plus the hex hash of the path from
 * UPrecondition.getFilePath, so same-named files at different paths usually get different keys.
 */
package com.ellelia.flowanalysis.common.precondition.io;

import com.ellelia.flowanalysis.common.precondition.utils.UPrecondition;
import com.ellelia.xtest.common.io.FileUtil;

import java.io.File;

public class UPreconditionCollector {

    public static String getKey(File file) {
        String sFileName = FileUtil.getNoExtensionName(file);
        String sFilePath = UPrecondition.getFilePath(file);
        int hash = sFilePath.hashCode();
        return sFileName + '_' + Integer.toHexString(hash);
    }
}
