/*
 * A checked exception type declaring only the public static boolean field a.
 */
package com.soltato.crypt;

public class MIDException extends Exception
{
  public static boolean a;
}
