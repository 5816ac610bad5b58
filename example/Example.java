/*
 * Reads the PEM file named by the first argument, Base64-decodes the text between its BEGIN line
 * and END marker into DER, then prints how many elements its outer sequence holds and each element
 * re-encoded as Base64.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import com.soltato.crypt.ASN1Util;
import com.soltato.crypt.Base64;

public class Example
{
  public static void main(String[] args)
    throws Exception
  {
    String pem = new String(Files.readAllBytes(Paths.get(args[0])), "US-ASCII");
    int begin = pem.indexOf('\n', pem.indexOf("-----BEGIN ")) + 1;
    int end = pem.indexOf("-----END ", begin);
    byte[] der = Base64.decode(pem.substring(begin, end));
    byte[][] nodes = ASN1Util.getSequence(der);
    System.out.println(new StringBuffer().append(nodes.length).append(" elements"));
    for (int i = 0; i < nodes.length; i++)
    {
      System.out.println(new StringBuffer().append(i).append(' ').append(Base64.encode(ASN1Util.getNode(der, i))));
    }
  }
}
