/*
 * Declares the contract for turning a control flow graph into a DOM XML document, failing with XML
 * or graph-creation exceptions.
 */
package com.ellelia.flowanalysis.common.cfg.dumper;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.exceptions.FatalGraphCreationException;
import com.ellelia.xtest.common.xml.XMLException;

import org.w3c.dom.Document;

/**
 * XML dumper of control flow graph.
 */
public interface ICfgXmlDumper {

  Document dumpGraphToXml(ICfg cfg) throws XMLException, FatalGraphCreationException;
}
