/*
 * Splits a DER-style SEQUENCE or SET into the raw encodings of its direct children. getSequence
 * checks the outer tag, reads the outer length, walks the children once to count them, then calls
 * getNode for each index and copies each result. getNode parses the outer header again, skips the
 * children before the requested index, and copies out that child's tag, length field and content.
 * Both methods read CertCrypto.a into a local flag that changes how length fields are consumed,
 * and they share the two message strings built in the static block.
 */
package com.soltato.crypt;

import java.io.IOException;

public class ASN1Util
{
  /**
   * Tag byte for a constructed SEQUENCE (0x30 = 48); it is set in the static block.
   */
  public static int SEQUENCE;
  /**
   * Tag byte for a constructed SET (0x31 = 49).
   */
  public static int SET;
  /**
   * Exception messages: index 0 is used for a wrong outer tag, and index 1 is the prefix for any
   * parse failure.
   */
  private static final String[] strings;
  static {
    strings = new String[2];

    // Each message is produced by XORing every char with a key that repeats every five positions.
    char[] chars = "".toCharArray();
    int pos = 0;
    while (pos < chars.length)
    {
      int key;
      switch (pos % 5)
      {
      case 0:
        key = 62; break;
      case 1:
        key = 65; break;
      case 2:
        key = 59; break;
      case 3:
        key = 99; break;
      default:
        key = 8;
      }
      chars[pos] = (char)(chars[pos] ^ key);
      pos++;
    }
    strings[0] = new String(chars).intern();

    chars = "".toCharArray();
    pos = 0;
    while (pos < chars.length)
    {
      int key;
      switch (pos % 5)
      {
        case 0:
          key = 62; break;
        case 1:
          key = 65; break;
        case 2:
          key = 59; break;
        case 3:
          key = 99; break;
        default:
          key = 8;
      }
      chars[pos] = (char)(chars[pos] ^ key);
      pos++;
    }
    strings[1] = new String(chars).intern();

    SEQUENCE = 48;
    SET = 49;
  }

  public static byte[][] getSequence(byte[] data)
    throws IOException
  {
    int flag = CertCrypto.a;
    int length = 0;
    int pos = 0;
    int count = 0;
    byte[][] nodes = null;
    byte tag = data[(pos++)];
    if ((tag != SEQUENCE) && (tag != SET))
    {
      // Only 0x30 and 0x31 are accepted as the first byte. Any other tag fails before anything is
      // parsed.
      throw new IOException(strings[0]);
    }
    // outer length, short form or long form (low nibble = number of length bytes)
    boolean shortForm = (data[pos] & 0x80) == 0;
    if (shortForm)
      length = data[(pos++)] & 0xFF;
    if ((!shortForm) || (flag != 0))
    {
      // In long form only the low four bits of the first length byte count as the number of
      // following length bytes. For example, 0x82 0x01 0x00 reads two bytes and gives 256.
      int lengthBytes = data[(pos++)] & 0xF;
      int k = 0;
      if (flag != 0)
      {
        length = length << 8 | data[(pos++)] & 0xFF;
        k++;
      }
      for (; k < lengthBytes; k++)
        length = length << 8 | data[(pos++)] & 0xFF;
    }
    try
    {
      // count the child elements up to the end of the data
      while (pos < data.length)
      {
        // Steps over the child's tag byte, so pos lands on its length field.
        pos++;
        int elementLength = 0;
        boolean elementShort = (data[pos] & 0x80) == 0;
        if (elementShort)
          elementLength = data[(pos++)] & 0xFF;
        if ((!elementShort) || (flag != 0))
        {
          elementLength = 0;
          int lengthBytes = data[(pos++)] & 0xF;
          int k = 0;
          if (flag != 0)
          {
            elementLength = elementLength << 8 | data[(pos++)] & 0xFF;
            k++;
          }
          for (; k < lengthBytes; k++)
            elementLength = elementLength << 8 | data[(pos++)] & 0xFF;
        }
        // Jumps past the child's content to the next tag byte. An element of 0x02 0x01 0x05
        // advances pos by three in total.
        pos += elementLength;
        count++;
      }
      // Each child is parsed a second time through getNode, which rescans from the start of data
      // for every index.
      nodes = new byte[count][];
      for (int n = 0; n < count; n++)
      {
        byte[] node = getNode(data, n);
        nodes[n] = new byte[node.length];
        System.arraycopy(node, 0, nodes[n], 0, node.length);
      }
    }
    catch (Exception e)
    {
      // Any failure during the walk, such as an index running past the end of truncated data, is
      // reported as an IOException with the second message as prefix.
      throw new IOException(new StringBuffer(strings[1]).append(nodes).append("").toString());
    }
    // When MIDException.a is set, the local flag is incremented and written back to CertCrypto.a.
    if (MIDException.a)
    {
      flag++;
      CertCrypto.a = flag;
    }
    return nodes;
  }

  public static byte[] getNode(byte[] data, int index)
    throws IOException
  {
    int flag = CertCrypto.a;
    int length = 0;
    int pos = 0;
    byte tag = data[(pos++)];
    if ((tag != SEQUENCE) && (tag != SET))
    {
      throw new IOException(strings[0]);
    }
    boolean shortForm = (data[pos] & 0x80) == 0;
    if (shortForm)
    {
      length = data[(pos++)] & 0xFF;
      // With a nonzero flag, a short-form outer length also toggles MIDException.a.
      if (flag != 0)
        MIDException.a = !MIDException.a;
    }
    if ((!shortForm) || (flag != 0))
    {
      int lengthBytes = data[(pos++)] & 0xF;
      int k = 0;
      if (flag != 0)
      {
        length = length << 8 | data[(pos++)] & 0xFF;
        k++;
      }
      for (; k < lengthBytes; k++)
        length = length << 8 | data[(pos++)] & 0xFF;
    }
    try
    {
      // skip the elements before the requested one
      int skipped = 0;
      boolean skipFirst = flag != 0;
      // A nonzero flag forces at least one pass, so one child is skipped even when index is 0.
      while (skipFirst || (skipped < index))
      {
        skipFirst = false;
        pos++;
        int elementLength = 0;
        boolean elementShort = (data[pos] & 0x80) == 0;
        if (elementShort)
          elementLength = data[(pos++)] & 0xFF;
        if ((!elementShort) || (flag != 0))
        {
          int lengthBytes = data[(pos++)] & 0xF;
          int k = 0;
          if (flag != 0)
          {
            elementLength = elementLength << 8 | data[(pos++)] & 0xFF;
            k++;
          }
          for (; k < lengthBytes; k++)
            elementLength = elementLength << 8 | data[(pos++)] & 0xFF;
        }
        pos += elementLength;
        skipped++;
      }

      // start marks the child's tag byte, so the copy includes the tag.
      int start = pos;
      pos++;
      // number of bytes used by the length field
      int headerLength = 1;
      int contentLength = 0;
      boolean nodeShort = (data[pos] & 0x80) == 0;
      if (nodeShort)
        contentLength = data[(pos++)] & 0xFF;
      if ((!nodeShort) || (flag != 0))
      {
        int lengthBytes = data[(pos++)] & 0xF;
        // headerLength stays 1 for a short length and becomes 1 plus the number of length bytes
        // for a long one. For example, 0x04 0x81 0x80 gives 2 and a 131-byte node.
        headerLength += lengthBytes;
        contentLength = 0;
        int k = 0;
        if (flag != 0)
        {
          contentLength = contentLength << 8 | data[(pos++)] & 0xFF;
          k++;
        }
        for (; k < lengthBytes; k++)
          contentLength = contentLength << 8 | data[(pos++)] & 0xFF;
      }
      // tag byte + length field + content
      byte[] node = new byte[1 + headerLength + contentLength];
      System.arraycopy(data, start, node, 0, 1 + headerLength + contentLength);
      return node;
    }
    catch (Exception e)
    {
      // The message carries the requested index.
      throw new IOException(new StringBuffer(strings[1]).append(index).append("").toString());
    }
  }
}
