package com.norrerel.jamaica.lang;

/**
 * Objects of this type represent the scheduling attributes as defined by JamaicaVP.
 */
public class NativeSchedulingAttributes {
  
  /**
   * priority returned by JamaicaVP
   */
  private final int priority;
  
  /**
   * policy code returned by JamaicaVP
   */
  private final int policyCode;

  /**
   * policy name returned by JamaicaVP
   */
  private final String policyName;

  /**
   * cache for {@link #toString()}.
   */
  private String string;

  /**
   * This constructor is package private because the class is only constructed into PriorityMap
   */
  NativeSchedulingAttributes(int priority, int policyCode, String policyName) {
    this.priority = priority;
    this.policyCode = policyCode;
    this.policyName = policyName;
  }

  /**
   * Returns the native priority
   * @return the priority
   */
  public int getNativePriority() {
    return priority;
  }

  /**
   * Returns the native policy name
   * @return the native policy name
   */
  public String getNativePolicyName() {
    return policyName;
  }

  /**
   * Returns the native policy code
   * @return the native policy code
   */
  public int getNativePolicyCode() {
    return policyCode;
  }

  @Override
  public String toString() {
    // The cached text is built once; a subclass whose makeString output could change would still
    // return the first result.
    if (string == null) {
      StringBuilder sb = new StringBuilder();
      makeString(sb);
      string = sb.toString();
    }
    return string;
  }

  /**
   * Overwrite this method to specialize the {@link #toString()} method, but be careful.
   * Maybe you want to add some additional fields to the output string?
   * Use {@link #makeString(StringBuilder, String[], Object[])}!
   */
  protected void makeString(StringBuilder sb) {
      makeString(sb,
              new String[]{"nativePriority", "nativePolicy"},
              new Object[]{priority, policyName});
  }

  /**
   * Let the user construct the string representation even if the specialized classes contain
   * further additional fields. Entries with <code>null</code> values are skipped.
   */
  protected final void makeString(StringBuilder sb, String[] names, Object[] values) {
      // The name and value arrays are paired by index and must have the same length.
      assert names.length == values.length;
      boolean commaNeeded = false;
      for (int i = 0, imax = names.length; i < imax; i++) {
          // Null values are skipped without a comma, so names {"a","b"} with values {null, 5} give
          // "b:5".
          if (values[i] != null) {
              if (commaNeeded) {
                  sb.append(", ");
              } else {
                  commaNeeded = true;
              }
              sb.append(names[i]).append(":").append(values[i]);
          }
      }
  }
}
