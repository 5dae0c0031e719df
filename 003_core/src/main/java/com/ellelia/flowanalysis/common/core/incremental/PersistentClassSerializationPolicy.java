/*
 * Keeps the class descriptors of CompactClassSerializationPolicy across runs in a file named
 * classes, using standard Java object serialization. The constructor loads descriptors from the
 * read group's directory, and save writes the current set to the write group's directory. With no
 * write group, save does nothing.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMap11;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public final class PersistentClassSerializationPolicy extends CompactClassSerializationPolicy{


  public PersistentClassSerializationPolicy( final ClassLoader classLoader, 
                                             final JcsRepositoryGroup readGroup, 
                                             final JcsRepositoryGroup writeGroup ) throws IOException,
                                                                      ClassNotFoundException{
    // super runs before the field initializer that sets _saveTo to null, so the assignment below
    // is not overwritten.
    super( classLoader );
    if( writeGroup != null ){
      _saveTo = new File( writeGroup.getDirectory(), _NAME_FOR_CLASSES );
    }
    File source = new File( readGroup.getDirectory(), _NAME_FOR_CLASSES );
    // With no classes file, as on a first run, nothing is loaded and no error is raised.
    if( !source.exists() ){
      return;
    }
    FileInputStream in = new FileInputStream( source );
    try{
      ObjectInputStream ois = new ObjectInputStream( in );
      try{
        @SuppressWarnings( "unchecked" )
        IBidirectionalMap11<Integer, ObjectStreamClass> classDescriptors = (IBidirectionalMap11<Integer, ObjectStreamClass>)ois.readObject();
        addClassDescriptors( classDescriptors );
      } finally{
        ois.close();
      }
    } finally{
      in.close();
    }
  }

  @Override
  public void save(){
    if( _saveTo == null ){
      return;
    }
    _SAVE_METER.start();
    try{
      FileOutputStream out = new FileOutputStream( _saveTo );
      try{
        ObjectOutputStream oos = new ObjectOutputStream( out );
        try{
          oos.writeObject( getClassDescriptors() );
        } finally{
          oos.close();
        }
      } finally{
        out.close();
      }
    } catch( IOException e ){
      Logger.INSTANCE.debug( e );
    } finally{
      _SAVE_METER.stop();
    }
  }

  /**
   * Stays null when the constructor gets no write group, which makes save a no-op.
   */
  private File                _saveTo        = null;

  private static final String _NAME_FOR_CLASSES = "classes"; //$NON-NLS-1$
  
  private static final PerformanceMeter _SAVE_METER = 
    UProfiler.getMeter( "PersistentClassSerializationPolicy.save" ); //$NON-NLS-1$
  
}
