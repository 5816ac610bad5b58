/*
 * Declares a class whose only member is the public static int field a.
 */
package com.soltato.crypt;

public class CertCrypto
{
  public static int a;
}
