/*
 * Typed tokens telling the parser which result to build: MANIFEST yields an AbxNode and STRINGS a
 * StringResourcesMap.
 */
package com.crashlytics.tools.utils.abx;

public class AbxConstants {

  public static final class FileType<T> {
    public static final FileType<AbxNode> MANIFEST = new FileType<AbxNode>();
    public static final FileType<StringResourcesMap> STRINGS = new FileType<StringResourcesMap>();

    /**
     * The private constructor limits the tokens to the two constants above.
     */
    private FileType() { }
  }
}
