/*
 * Dumps a method's control flow graph to disk once the graph has been built. The INSTANCE
 * singleton receives build results as a listener and checks the dump level, location, file filter
 * and method filter from FAGlobalProperties. It asks a shared, synchronized ID provider for a
 * name, which is handed out only once per graph ID. With that name it writes the graph's string
 * form to an .xml file. At level 2 or above it also writes a DOT description of the graph and has
 * UDumper render it into a PNG.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.LocalizedTmpVarDumper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.AbstractGraphBuildingListener;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class dumps graph
 */
public class DotCfgDumper extends AbstractGraphBuildingListener
{
  /**
   * Makes sure each graph ID is returned at most once, so the same graph is not dumped twice;
   * getId is synchronized so two threads cannot both claim one ID.
   */
  private static class CfgIdProviderWrapper {
    /**
     * Every ID handed out so far; nothing here ever clears it.
     */
    private Set<String> _dumped = new HashSet<>();
    
    private synchronized String getId(IMethodCfg graph) {
      String sResult = _provider.getId(graph);
      // Set.add returns false for an ID already present, so a second request yields null and the
      // caller writes nothing.
      return _dumped.add(sResult) ? sResult : null; 
    }
    
    private static IMethodCfgIdProvider _provider = new CfgVersionMethodIdProvider();
  }
  
  private static CfgIdProviderWrapper _PROVIDER = new CfgIdProviderWrapper();
  
  public static final DotCfgDumper INSTANCE = new DotCfgDumper();
  
  private DotCfgDumper() {
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void onGraphBuildSuccess (IGraphCreationResult graph, String sFile) {
    tryToDumpGraph(sFile, graph, new char[0]);
  }
  
  /**
   * The DOT file sits beside the PNG with ".dot" appended, e.g. g.png uses g.png.dot; both are
   * deleted first so an earlier output is not mistaken for this run's result.
   */
  public void dumpPngGraphFile (IMethodCfg cfg, File pngFile) {
    File dotGraphFile = new File( pngFile.getParentFile(), pngFile.getName() + ".dot" );
    dotGraphFile.delete();
    pngFile.delete();
    try (OutputStreamWriter dotOut = new OutputStreamWriter(Files.newOutputStream(dotGraphFile.toPath()), EncodingUtil.getNativeEncoding())) {
      dumpCfg( cfg, dotOut );
      UDumper.runDotExec( dotOut, pngFile, dotGraphFile );
    } catch (Exception e) {
      // Any failure while writing or rendering is only logged; the caller gets no exception and
      // may be left without a PNG.
      Logger.INSTANCE.warn("Error when writing png graph file", e);
    }
    // The DOT file is removed whether rendering succeeded or not; only the PNG is kept.
    dotGraphFile.delete();
  }
  
  /**
   * Writes one node line per element, followed by one edge line per possible successor; a single
   * LocalizedTmpVarDumper is shared by every node label in this graph.
   */
  private void dumpCfg (IMethodCfg cfg, Writer out) throws IOException {
    out.write( "digraph {" );
    out.write( IStringConstants.LINE_SEPARATOR );
    out.write( "label=" + UString.addQuotes( cfg.getMethod().toString() ) );
    out.write( IStringConstants.LINE_SEPARATOR );
    LocalizedTmpVarDumper tmpDumper = new LocalizedTmpVarDumper();
    for (IControlFlowElement cfe : cfg) {

      out.write( cfeToString( cfe, cfg, tmpDumper ) );
      out.write( IStringConstants.LINE_SEPARATOR );
      
      for (IControlFlowElement next : cfe.getPossibleNextFlowElements()) {

        // Both ends use getStringCfeId, so edge names match the node names written by cfeToString;
        // if and switch edges get extra attributes from UDumper before the line ends.
        out.write( getStringCfeId( cfe ) + " -> " + getStringCfeId( next ) );
        if (cfe instanceof IIfStatement) {
          UDumper.dumpIfStatement( out, (IIfStatement) cfe, next );
        } else if (cfe instanceof ISwitchStatement) {
          UDumper.dumpSwitchStatement( out, (ISwitchStatement) cfe, next );
        }
        out.write( IStringConstants.LINE_SEPARATOR );

      }
    }
    out.write( "}" );
    out.write( IStringConstants.LINE_SEPARATOR );
  }
  
  /**
   * Produces a line such as ID_7 [ label="[ID: 7] ..." color="red"]; if dumping the element
   * throws, the label holds the exception message instead of aborting the whole file.
   */
  private String cfeToString(IControlFlowElement cfe, IMethodCfg cfg, LocalizedTmpVarDumper tmpDumper) {
    StringBuilder sbElem = new StringBuilder();
    sbElem.append( getStringCfeId( cfe ) );
    sbElem.append( " [ label=\"" );
    
    try {
      sbElem.append( "[ID: " + UControlFlowElement.getCfeId( cfe ) + "] "
          + UString.toSourceCodeString( new CfeDumper( tmpDumper ).dumpAnnotated( cfe ), false ) );
    } catch (Exception e) {
      sbElem.append( "Exception " + e.getMessage() );
    }

    sbElem.append( "\"" );
    // The terminal check runs first, so an element that is both terminal and the leader is drawn
    // red.
    if (UControlFlowElement.isMethodTerminal( cfe )) {
      sbElem.append( " color=\"red\"" );
    } else if (cfe.equals( cfg.getLeader() )) {
      sbElem.append( " color=\"green\"" );
    }
    sbElem.append( "]" );
    return sbElem.toString();
  }

  private String getStringCfeId(IControlFlowElement cfe) {
    return "ID_" + UControlFlowElement.getCfeId( cfe );
  }
  
  /**
   * Dumps only when the level is positive, a location is set and the build succeeded. An empty
   * file or method list lets everything through, and a null file location passes the file filter.
   * Methods are matched by name alone, so overloads are treated alike. Level 1 writes only the
   * .xml file; level 2 or more also writes the PNG.
   */
  public void tryToDumpGraph(String sFileLocation, IGraphCreationResult result, char[] aInvalidChars) {
    int level = FAGlobalProperties.INSTANCE.getDumpGraphsLevel();
    String sLocation = FAGlobalProperties.INSTANCE.getDumpGraphsLocation();
    Set<String> sFiles = new HashSet<>(Arrays.asList(FAGlobalProperties.INSTANCE.getDumpGraphFiles()));
    Set<String> sMethods = new HashSet<>(Arrays.asList(FAGlobalProperties.INSTANCE.getDumpGraphMethods()));
    IModelMethod method = result.getMethod();
    
    if (level <= 0 || sLocation == null || !result.isSuccessful() ||
        (!sFiles.isEmpty() && sFileLocation != null && !sFiles.contains(sFileLocation)) ||
        (!sMethods.isEmpty() && !sMethods.contains(method.getName())))
    {
      return;
    }

    // Null means this graph's ID was already dumped, so nothing is written again.
    final String sName = _PROVIDER.getId(result.getGraph());
    if (sName != null) {
      final Path path = Paths.get(sLocation, sName + ".xml");
      final Path pngPath = Paths.get(sLocation, sName + ".png");
      final File file = path.toFile();

      file.getParentFile().mkdirs();
      try {
        try (PrintWriter out = new PrintWriter (file.getAbsolutePath())) {
          out.println(result.getGraph());
        }
        if (level >= 2) {
          dumpPngGraphFile(result.getGraph(), pngPath.toFile());
        }
      } catch (Exception e) {
        // Only the path is logged, not the exception itself.
        Logger.INSTANCE.warn("Exception during writing to file " + path);
      }
    }

  }
}
