/*
 * Holds the layout resource id for the home screen widget in a mutable static field.
 */
package online.telletia.planner.alarms;

public abstract class LayoutResources {
  public static int layoutResId = R.layout.home_widget;
}
