/*
 * Holds three integer attribute resource id constants.
 */
package app.ids;

public abstract class AttrIds {
   public static final int attrPrimary = 2130968631;
   public static final int attrSecondary = 2130969286;
   public static final int attrTertiary = 2130969529;
}
