/*
 * Extends the session CFG repository with reading language data for a named element and access to
 * the method info repository.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.repository.ISessionCfgRepository;
import com.ellelia.flowanalysis.common.core.repository.MethodInfoRepository;

public interface IAggregatedGraphsRepository extends ISessionCfgRepository {

    public void readLanguageDataForElement(String elementName);

    public MethodInfoRepository getMethodInfoRepository();
}
