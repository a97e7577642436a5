/*
 * Exposes 23 mipmap resource ids, icon_res_01 to icon_res_23, as public static fields whose
 * numbers match the resource names one to one.
 */
package online.telletia.planner.alarms;

public abstract class IconResources {
  /**
   * The fields are not final, so an assignment anywhere changes the value that every reader in the
   * process sees.
   */
  public static int iconRes01 = R.mipmap.icon_res_01;
  public static int iconRes02 = R.mipmap.icon_res_02;
  public static int iconRes03 = R.mipmap.icon_res_03;
  public static int iconRes04 = R.mipmap.icon_res_04;
  public static int iconRes05 = R.mipmap.icon_res_05;
  public static int iconRes06 = R.mipmap.icon_res_06;
  public static int iconRes07 = R.mipmap.icon_res_07;
  public static int iconRes08 = R.mipmap.icon_res_08;
  public static int iconRes09 = R.mipmap.icon_res_09;
  public static int iconRes10 = R.mipmap.icon_res_10;
  public static int iconRes11 = R.mipmap.icon_res_11;
  public static int iconRes12 = R.mipmap.icon_res_12;
  public static int iconRes13 = R.mipmap.icon_res_13;
  public static int iconRes14 = R.mipmap.icon_res_14;
  public static int iconRes15 = R.mipmap.icon_res_15;
  public static int iconRes16 = R.mipmap.icon_res_16;
  public static int iconRes17 = R.mipmap.icon_res_17;
  public static int iconRes18 = R.mipmap.icon_res_18;
  public static int iconRes19 = R.mipmap.icon_res_19;
  public static int iconRes20 = R.mipmap.icon_res_20;
  public static int iconRes21 = R.mipmap.icon_res_21;
  public static int iconRes22 = R.mipmap.icon_res_22;
  public static int iconRes23 = R.mipmap.icon_res_23;
}
