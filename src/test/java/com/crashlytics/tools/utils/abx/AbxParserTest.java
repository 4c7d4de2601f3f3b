/*
 * Reads the binary AndroidManifest.xml and resources.arsc from the bundled sample APK with
 * AbxParser.createAndParse and checks the results. The FileType decides what comes back: a tree of
 * AbxNode for the manifest, a StringResourcesMap for the strings. Plain text must give null, while
 * binary data that breaks off early must throw IOException.
 */
package com.crashlytics.tools.utils.abx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.crashlytics.tools.utils.abx.AbxConstants.FileType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;

public class AbxParserTest {

  /**
   * Opens the APK again on each call and reads one entry whole. The finally block closes the zip
   * even when the entry is missing and getInputStream throws.
   */
  private static byte[] readApkEntry(String name) throws IOException {
    ZipFile apk = new ZipFile(AbxParserTest.class.getResource("/sample.apk").getPath());
    try {
      return apk.getInputStream(apk.getEntry(name)).readAllBytes();
    } finally {
      apk.close();
    }
  }

  /**
   * Flattens a node's attributes into a name-to-value map; if two attributes share a name, the
   * later one wins.
   */
  private static Map<String, String> attributes(AbxNode node) {
    Map<String, String> attributes = new HashMap<String, String>();
    for (AbxAttribute attribute : node.getAttributes()) {
      attributes.put(attribute.getName(), attribute.getValue());
    }
    return attributes;
  }

  @Test
  public void readsTheManifestTree() throws IOException {
    AbxNode manifest = AbxParser.createAndParse(FileType.MANIFEST, readApkEntry("AndroidManifest.xml"));

    assertEquals("manifest", manifest.getName());
    assertEquals("com.example.sample", attributes(manifest).get("package"));
    assertEquals("7", attributes(manifest).get("versionCode"));
    assertEquals("1.2", attributes(manifest).get("versionName"));
    AbxNode application = manifest.getChildren().get(0);
    assertEquals("application", application.getName());
    // The label is expected as the decimal text of 0x7f030000, that is "2130903040", not as hex.
    assertEquals(String.valueOf(0x7f030000), attributes(application).get("label"));
    AbxNode activity = application.getChildren().get(0);
    assertEquals("activity", activity.getName());
    assertEquals(".MainActivity", attributes(activity).get("name"));
    // The non-ASCII characters in the label must survive decoding.
    assertEquals("\u00dcber", attributes(activity).get("label"));
  }

  @Test
  public void readsTheStringResources() throws IOException {
    StringResourcesMap strings = AbxParser.createAndParse(FileType.STRINGS, readApkEntry("resources.arsc"));

    assertEquals(2, strings.size());
    assertEquals("Sample App", strings.get("app_name").getValue());
    // A 150-character greeting with non-ASCII letters checks that a long string is read whole, not
    // cut off.
    assertEquals(150, strings.get("greeting").getValue().length());
    assertTrue(strings.get("greeting").getValue().startsWith("Gr\u00fc\u00dfe aus der Beispiel-App!"));
  }

  @Test
  public void rejectsDataThatIsNotBinaryXml() throws IOException {
    byte[] text = "<manifest/>".getBytes("UTF-8");
    // Text that is not binary XML gives null for both file types instead of throwing.
    assertNull(AbxParser.createAndParse(FileType.MANIFEST, text));
    assertNull(AbxParser.createAndParse(FileType.STRINGS, text));

    final byte[] truncated = {3, 0, 8, 0, 32, 0, 0, 0, 1, 0, 28, 0, (byte) 0xFF, 0x7F, 0, 0};
    // Unlike the text above, these bytes must make the parser throw IOException rather than return
    // null.
    assertThrows(IOException.class, () -> AbxParser.createAndParse(FileType.MANIFEST, truncated));
  }
}
