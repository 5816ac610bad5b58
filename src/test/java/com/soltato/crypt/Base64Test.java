/*
 * Tests Base64 encoding for empty input and for each tail length with its padding, decoding across
 * whitespace, and rejection of characters outside the alphabet.
 */
package com.soltato.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Base64Test
{
  @Test
  public void encodeCoversEveryTail()
  {
    assertEquals("", Base64.encode(new byte[0]));
    assertEquals("TWFu", Base64.encode("Man".getBytes()));
    assertEquals("TWE=", Base64.encode("Ma".getBytes()));
    assertEquals("TQ==", Base64.encode("M".getBytes()));
    // 0xFB 0xFF 0x00 splits into the six-bit values 62, 63, 60 and 0, which reach the last two
    // alphabet characters.
    assertEquals("+/8A", Base64.encode(new byte[] { (byte)0xFB, (byte)0xFF, 0 }));
  }

  @Test
  public void decodeSkipsWhitespaceBetweenGroups()
  {
    assertArrayEquals("Man handsMa".getBytes(), Base64.decode("TWFu\nIGhh\r\nbmRz TWE=\n"));
    assertArrayEquals("M".getBytes(), Base64.decode("TQ=="));
  }

  @Test
  public void decodeRejectsCharOutsideAlphabet()
  {
    try
    {
      Base64.decode("TW*u");
      fail();
    }
    catch (RuntimeException expected)
    {
    }
  }
}
