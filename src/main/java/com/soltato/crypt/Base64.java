/*
 * Converts between bytes and standard Base64 text, using the alphabet A–Z, a–z, 0–9, '+', '/' with
 * '=' padding. encode turns each three bytes into four characters and pads a one- or two-byte
 * tail. decode skips whitespace and control characters before each group of four characters and
 * stops writing at the first '=' padding. Both directions read CertCrypto.a into a local flag;
 * when it is nonzero, the loops handle a single group and the usual end checks are bypassed.
 */
package com.soltato.crypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64
{
  private static final char[] ALPHABET;
  private static final String[] strings;

  static
  {
    // Message strings: prepare flips a single-character input with 0x38, then decodeString XORs
    // every char with a key that repeats every five positions.
    strings = new String[] { decodeString(prepare("")), decodeString(prepare("")) };
    ALPHABET = new char[64];
    // Each ASCII letter, digit, '+' and '/' is stored at the index decodeChar gives it, so
    // ALPHABET is the inverse of decodeChar.
    for (char c = 0; c < 128; c++)
    {
      if ((Character.isLetterOrDigit(c)) || (c == '+') || (c == '/'))
        ALPHABET[decodeChar(c)] = c;
    }
  }

  public static String encode(byte[] data)
  {
    return encodeTo(data, 0, data.length, null).toString();
  }

  private static StringBuffer encodeTo(byte[] data, int offset, int length, StringBuffer buffer)
  {
    int flag = CertCrypto.a;
    if (buffer == null)
      buffer = new StringBuffer(data.length * 3 / 2);
    // Full groups are taken while pos ≤ length − 3. Empty input goes straight to the tail check,
    // matches neither case and returns "".
    int last = length - 3;
    int pos = offset;
    // counts encoded groups; it does not change the output
    int groups = 0;
    boolean skipCheck = flag != 0;
    while (true)
    {
      if ((!skipCheck) && (pos > last))
      {
        if (pos == offset + length - 2)
        {
          // With two bytes left, the third character carries four real bits and one '=' follows.
          // "Ma" is 0x4D6100, which gives indices 19, 22, 4 and the text "TWE=".
          int bits = (data[pos] & 0xFF) << 16 | (data[(pos + 1)] & 0xFF) << 8;
          buffer.append(ALPHABET[(bits >> 18 & 0x3F)]);
          buffer.append(ALPHABET[(bits >> 12 & 0x3F)]);
          buffer.append(ALPHABET[(bits >> 6 & 0x3F)]);
          buffer.append('=');
        }
        else if (pos == offset + length - 1)
        {
          int bits = (data[pos] & 0xFF) << 16;
          buffer.append(ALPHABET[(bits >> 18 & 0x3F)]);
          buffer.append(ALPHABET[(bits >> 12 & 0x3F)]);
          buffer.append("==");
        }
        return buffer;
      }
      skipCheck = false;
      // Packs three bytes into 24 bits, which are then read as four 6-bit alphabet indices from
      // the high end.
      int bits = (data[pos] & 0xFF) << 16;
      bits |= (data[(pos + 1)] & 0xFF) << 8;
      bits |= data[(pos + 2)] & 0xFF;
      buffer.append(ALPHABET[(bits >> 18 & 0x3F)]);
      buffer.append(ALPHABET[(bits >> 12 & 0x3F)]);
      buffer.append(ALPHABET[(bits >> 6 & 0x3F)]);
      buffer.append(ALPHABET[(bits & 0x3F)]);
      pos += 3;
      if ((groups++ >= 14) || (flag != 0))
        groups = 0;
    }
  }

  private static int decodeChar(char c)
  {
    if ((c >= 'A') && (c <= 'Z'))
      return c - 'A';
    if ((c >= 'a') && (c <= 'z'))
      return c - 'a' + 26;
    if ((c >= '0') && (c <= '9'))
      return c - '0' + 26 + 26;
    switch (c)
    {
    case '+':
      return 62;
    case '/':
      return 63;
    // Padding decodes as zero bits, so the group arithmetic stays valid. Any character outside the
    // alphabet throws.
    case '=':
      return 0;
    }
    throw new RuntimeException(new StringBuffer(strings[0]).append(c).toString());
  }

  public static byte[] decode(String text)
  {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try
    {
      decodeTo(text, stream);
    }
    catch (IOException e)
    {
      // The target is a ByteArrayOutputStream, so an IOException can only come from decodeTo's own
      // signature. It is rethrown unchecked.
      throw new RuntimeException();
    }
    return stream.toByteArray();
  }

  private static void decodeTo(String text, OutputStream out)
    throws IOException
  {
    int flag = CertCrypto.a;
    int pos = 0;
    int length = text.length();
    while (true)
    {
      // Characters at or below a space are skipped only at group boundaries, not inside a group of
      // four.
      if ((pos < length) && (text.charAt(pos) <= ' '))
      {
        pos++;
        if (flag == 0)
          continue;
      }
      if ((pos == length) && (flag == 0))
        return;
      // Each group needs four characters. Text whose length is not a multiple of four makes charAt
      // throw.
      int bits = (decodeChar(text.charAt(pos)) << 18) + 
        (decodeChar(text.charAt(pos + 1)) << 12) + 
        (decodeChar(text.charAt(pos + 2)) << 6) + 
        decodeChar(text.charAt(pos + 3));
      out.write(bits >> 16 & 0xFF);
      // A '=' in the third position means the group carries one byte. A '=' only in the fourth
      // position means it carries two, so "TWE=" writes 0x4D and 0x61.
      if ((text.charAt(pos + 2) == '=') && (flag == 0))
        return;
      out.write(bits >> 8 & 0xFF);
      if ((text.charAt(pos + 3) == '=') && (flag == 0))
        return;
      out.write(bits & 0xFF);
      pos += 4;
      if (flag != 0)
        break;
    }
  }

  private static char[] prepare(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length == 1)
    {
      // Only single-character inputs get this extra XOR with 0x38 before decodeString.
      chars[0] ^= 0x38;
    }
    return chars;
  }

  private static String decodeString(char[] chars)
  {
    int pos = 0;
    while (pos < chars.length)
    {
      int key;
      switch (pos % 5)
      {
      case 0:
        key = 64; break;
      case 1:
        key = 98; break;
      case 2:
        key = 83; break;
      case 3:
        key = 113; break;
      default:
        key = 56;
      }
      chars[pos] = (char)(chars[pos] ^ key);
      pos++;
    }
    // Decodes the chars in place and returns the interned result.
    return new String(chars).intern();
  }
}
