package com.ellelia.flowanalysis.common.util.nls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Message bundles loaded from the external resources directory, as the Messages classes of all
 * parts load theirs. The directory is set once per JVM, so everything is checked in one test.
 */
class ExternalNLSTest {

  /** Stands for a Messages class: its bundle is "<package>.res.messages". */
  static final class Messages {
    /**
     * These fields are filled from the bundle keys of the same names.
     */
    static String greeting;
    static String missing;
  }

  @TempDir
  File resources;

  private void bundle(String sBundleName, String sContent) throws IOException {
    // Dots in the bundle name become directories: "models.res.messages" becomes
    // models/res/messages.properties.
    File file = new File(resources, sBundleName.replace('.', '/') + ".properties");
    file.getParentFile().mkdirs();
    // ISO-8859-1 is the encoding that Properties.load(InputStream) reads.
    Files.write(file.toPath(), sContent.getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  void bundlesComeFromTheFirstConfiguredDirectory() throws IOException {
    String sPackage = Messages.class.getPackage().getName();
    bundle(sPackage + ".res.messages", "greeting=Hello {0}\n");
    bundle("models.res.messages", "model.key=Model text\n");

    ExternalNLS.setResourcesMainDirectory(resources.getAbsolutePath());
    // The second call must have no effect, because the bundles lie only in the first directory.
    ExternalNLS.setResourcesMainDirectory(new File(resources, "elsewhere").getAbsolutePath());

    ExternalNLS.initExternalMessages(Messages.class, null, sPackage);
    assertEquals("Hello {0}", Messages.greeting);
    // Loading keeps "{0}" unformatted; it is filled in only when the message is formatted.
    assertEquals("Hello World", UFormat.format(Messages.greeting, "World"));
    // A key with no entry in the bundle gets this placeholder text instead of null.
    assertEquals("NLS missing message: missing in: " + sPackage + ".res.messages", Messages.missing);

    Properties properties = new Properties();
    ExternalNLS.load("models.res.messages", Messages.class, properties);
    assertEquals("Model text", properties.getProperty("model.key"));
  }
}
