/*
 * Holds two integer dimension resource id constants.
 */
package app.ids;

public abstract class DimenIds {
   public static final int dimenFirst = 2131165279;
   public static final int dimenSecond = 2131165280;
}
