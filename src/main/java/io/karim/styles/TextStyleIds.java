/*
 * Holds fixed integer identifiers for three text styles and a tab title.
 */
package io.karim.styles;

public final class TextStyleIds {
  /**
   * These constants are inlined into callers, so changing one means recompiling them.
   */
  public static final int bold = 2131296425;

  public static final int italic = 2131296620;

  public static final int normal = 2131296734;

  public static final int mt_tab_title = 2131296687;
}
