package com.ibm.bds.util;

import java.util.Vector;

public class Array
{
  /** The array's elements as a Vector; an empty Vector for null. */
  public static Vector toVector(Object[] array)
  {
    Vector v = new Vector();
    if (array != null)
      for (int i = 0; i < array.length; i++) v.addElement(array[i]);
    return v;
  }
}
