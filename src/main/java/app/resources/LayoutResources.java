/*
 * Holds one static int, layoutId, set once in the static initializer.
 */
package app.resources;

public abstract class LayoutResources {
  public static final int layoutId;

  static {
    layoutId = 2130968930;
  }
}
