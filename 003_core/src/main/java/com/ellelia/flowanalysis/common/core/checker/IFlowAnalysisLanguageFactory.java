package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.flowanalysis.common.cfg.id.factory.ICfgIdentifierFactory;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.language.ITypeInfoProvider;
import com.ellelia.flowanalysis.common.language.comparator.ILanguageElementsComparatorProvider;

/**
 * Provides implementation specific to given language for mechanisms used by flow analysis rule checking engine.
 */
public interface IFlowAnalysisLanguageFactory
{
    /**
     * Return true if one element paths should be completed even if they do not contain violation descriptors.
     */
    boolean getCompleteOneElementPathViolationsOption();
    
	/**
	 * Return factory of control flow graph bundles.
	 */
    IControlFlowGraphBundleFactory getGraphsBundleFactory();
    
    /**
     * Return information about provider of control flow graph repository.
     */
    IFALanguageModelProvider getModelProvider();

	/**
	 * Return builder of element descriptors for the given flow path.
	 */
    AbstractElementDescriptorsBuilder getElementsDescriptorBuilder(IPresentationProvider presentationProvider,
            IDescriptorTypeChangeListener descriptorTypeChangeListener, FlowPath flowPath);

    /**
     * <p>Constructs {@link ILanguageElementsComparatorProvider} which is able to compare {@code ISourceLanguageElement} and
     * compute differences between them.</p>
     * 
     * @return {@code ILanguageElementsComparatorProvider} object
     */
    ILanguageElementsComparatorProvider getLanguageElementsComparatorProvider();

    /**
     * Returns type information for the language in use.
     */
    ITypeInfoProvider getTypeInfoProvider();

    /**
     * Returns the factory that creates CFG identifiers for this language.
     */
    ICfgIdentifierFactory getCfgIdentifierFactory();
}
