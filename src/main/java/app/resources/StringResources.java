/*
 * Holds one static int, stringId, set once in the static initializer.
 */
package app.resources;

public abstract class StringResources {
  public static final int stringId;

  static {
    stringId = 2131952808;
  }
}
