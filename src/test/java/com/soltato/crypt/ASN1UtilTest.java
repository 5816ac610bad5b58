/*
 * Checks that ASN1Util splits a DER SEQUENCE or SET back into its whole elements, header bytes
 * included. The fixture elements cover the short, 0x81 and 0x82 length forms, and wrap places them
 * under any tag. The tests expect IOException for a tag other than 0x30 or 0x31, or for an index
 * past the end.
 */
package com.soltato.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ASN1UtilTest
{
  // an OCTET STRING of n bytes, with the shortest DER length
  private static byte[] element(int n)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x04);
    if (n < 0x80)
      out.write(n);
    else if (n < 0x100)
    {
      out.write(0x81);
      out.write(n);
    }
    else
    {
      out.write(0x82);
      out.write(n >> 8);
      out.write(n & 0xFF);
    }
    // Content bytes count up from zero, and write keeps only the low eight bits, so the 300-byte
    // element wraps past 255.
    for (int i = 0; i < n; i++)
      out.write(i);
    return out.toByteArray();
  }

  private static final byte[][] ELEMENTS = { element(3), element(200), element(300) };

  // the three elements under tag 0x30 or 0x31; their 512 bytes need a 0x82 length
  private static byte[] wrap(int tag)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    out.write(0x82);
    // 0x02 0x00 is 512, which matches the element sizes 5 + 203 + 304, so changing ELEMENTS means
    // changing these bytes.
    out.write(0x02);
    out.write(0x00);
    for (byte[] e : ELEMENTS)
      out.write(e, 0, e.length);
    return out.toByteArray();
  }

  @Test
  public void getSequenceSplitsIntoWholeElements() throws IOException
  {
    byte[][] nodes = ASN1Util.getSequence(wrap(0x30));
    assertEquals(3, nodes.length);
    for (int i = 0; i < 3; i++)
      assertArrayEquals(ELEMENTS[i], nodes[i]);
    // A SET with zero length yields an empty array rather than an error.
    assertEquals(0, ASN1Util.getSequence(new byte[] { 0x31, 0x00 }).length);
  }

  @Test
  public void getNodeTakesElementOfSet() throws IOException
  {
    byte[] set = wrap(0x31);
    for (int i = 0; i < 3; i++)
      assertArrayEquals(ELEMENTS[i], ASN1Util.getNode(set, i));
  }

  @Test
  public void rejectsOtherTagAndIndexPastEnd()
  {
    byte[] notSequence = wrap(0x04);
    try
    {
      ASN1Util.getSequence(notSequence);
      fail();
    }
    catch (IOException expected)
    {
    }
    try
    {
      ASN1Util.getNode(notSequence, 0);
      fail();
    }
    catch (IOException expected)
    {
    }
    try
    {
      // Index 3 is one past the last of three elements.
      ASN1Util.getNode(wrap(0x30), 3);
      fail();
    }
    catch (IOException expected)
    {
    }
  }
}
