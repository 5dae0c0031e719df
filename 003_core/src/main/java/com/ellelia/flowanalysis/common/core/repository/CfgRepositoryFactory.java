package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.repository.ICfgRepository;
import com.ellelia.flowanalysis.common.cfg.repository.IJsonRevisionHandler;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessorFactory;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.flowanalysis.common.util.UZip;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.UIO;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Singleton that caches repositories by absolute path for the life of the process. Both methods
 * share one map, so the same path always gives the same repository.
 */
public class CfgRepositoryFactory {

  /**
   * Creates or returns repository for the main storage directory
   * @param rootDirectory - directory that will become a root of repository.
   *
   * @param elementFactory - repository element factory
   * @param revisionHandler - repository revision handler
   * @param sToolId - repository tool ID
   * @param sToolVersion - repository tool version
   * @return repository
   */
  public synchronized ICfgRepository getMainRepository( final File rootDirectory,
                                                        final ILanguageElementProcessorFactory elementFactory,
                                                        final IJsonRevisionHandler revisionHandler,
                                                        final String sToolId,
                                                        final String sToolVersion ) {

    // Only the path is used as the key. Later calls with other factories, handlers or tool ids get
    // the repository made by the first call.
    ICfgRepository result = _repositories.get( rootDirectory.getAbsolutePath() );
    if(result == null) {
      Logger.INSTANCE.debug( "CfgRepositoryFactory: Creating main repository in " + rootDirectory.getAbsolutePath() );
      result = new CfgRepository( rootDirectory,
                                  elementFactory,
                                  revisionHandler,
                                  sToolId,
                                  sToolVersion,
                                  true );
      _repositories.put( rootDirectory.getAbsolutePath(), result );
    }

    return result;
  }

  /**
   * Creates or returns repository for additional storage
   *
   * @param repositoryFile file or directory that will become a root of repository
   *  <ul>
   *    <li>if it is a directory, it is returned as-is and used for repository storage</li>
   *    <li>if it is a zip file, it is unzipped into a directory in localRepositoriesRoot named after the hex hash code of its canonical path</li>
   *  </ul>
   *
   * @param localRepositoriesRoot - see @param repositoryFile
   *
   * @param elementFactory - repository element factory
   * @param revisionHandler - repository revision handler
   * @param sToolId - repository tool ID
   * @param sToolVersion - repository tool version
   * @return repository, or null if it could not be created
   */
  public synchronized ICfgRepository getAdditionalRepository( final File repositoryFile,
                                                              final File localRepositoriesRoot,
                                                              final ILanguageElementProcessorFactory elementFactory,
                                                              final IJsonRevisionHandler revisionHandler,
                                                              final String sToolId,
                                                              final String sToolVersion ) {

    ICfgRepository result = _repositories.get( repositoryFile.getAbsolutePath() );
    if( result == null ) {
      try {
        Logger.INSTANCE.debug( "CfgRepositoryFactory: Creating additional repository: " + repositoryFile.getAbsolutePath() );
        File rootDirectory;
        if( repositoryFile.isDirectory() ) {
          rootDirectory = repositoryFile;
        } else {
          // determine storage directory and timestamp using canonical path
          final String sDirectory = Integer.toHexString( IOUtil.getCanonicalPath( repositoryFile ).hashCode() );
          rootDirectory = new File( localRepositoriesRoot, sDirectory );

          boolean bUpToDate = false;
          // The archive's last-modified time is kept in a side file next to the directory. It is
          // compared as text to decide whether the unzipped copy can be reused.
          final String lastModified = String.valueOf( repositoryFile.lastModified() );
          final File timeFile = new File( localRepositoriesRoot, sDirectory + ".time" );
          // If the time file exists but the directory does not, the archive is unzipped again.
          if( rootDirectory.isDirectory() && timeFile.exists() ) {
            final String timeFromFile = UIO.readFileIntoString( timeFile );
            if( timeFromFile.equals( lastModified ) ) {
              Logger.INSTANCE.debug( "CfgRepositoryFactory: Reusing unzipped additional repository from " + rootDirectory.getAbsolutePath() );
              bUpToDate = true;
            }
          }
          if( !bUpToDate ) {
            // remove rubbish and update everything
            Logger.INSTANCE.debug( "CfgRepositoryFactory: Unzipping additional repository into " + rootDirectory.getAbsolutePath() );
            // The time file is written only after unzipping completes, so a partial directory is
            // never taken as up to date.
            timeFile.delete();
            rootDirectory.mkdirs();
            // The directory is emptied first so files left from an older archive do not survive.
            IOUtil.emptyDirectory( rootDirectory );
            UZip.unzip( repositoryFile, rootDirectory );
            UIO.writeStringToFile( timeFile, lastModified );
          }
        }
        result = new CfgRepository( rootDirectory,
                                    elementFactory,
                                    revisionHandler,
                                    sToolId,
                                    sToolVersion,
                                    false );
        // Nothing is cached on IOException, so the next call tries again. Meanwhile it returns
        // null.
        _repositories.put( repositoryFile.getAbsolutePath(), result );
      } catch( final IOException ioe ) {
        Logger.INSTANCE.warn( ioe );
      }
    }
    return result;
  }

  private CfgRepositoryFactory() {
    super();
  }

  public static CfgRepositoryFactory instance() {
    return _INSTANCE;
  }

  private final static CfgRepositoryFactory _INSTANCE = new CfgRepositoryFactory();
  private final HashMap<String, ICfgRepository> _repositories = new HashMap<String, ICfgRepository>();

}
