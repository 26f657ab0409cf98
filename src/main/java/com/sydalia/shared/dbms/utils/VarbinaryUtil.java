package com.sydalia.shared.dbms.utils;

import java.io.IOException;
import java.io.StringReader;

public class VarbinaryUtil
{

  public VarbinaryUtil() {}

  /**
   * A null string throws, and an odd length is padded on the left. For example, "ABC" becomes
   * {0x0A, 0xBC}, that is {10, -68} as signed bytes.
   */
  public static byte[] convertHexStringToByteArray(String hexString)
  {
    // Return empty byte array if string length is 0
    byte[] invalidByteArray = new byte[0];
    if (hexString.length() == 0) return (invalidByteArray);

    // If string length is odd, add one zero at the begin (to make it even)
    if (hexString.length() % 2 == 1)
        hexString = "0" + hexString;

    // Convert hex string to byte[] array
    StringReader sr = new StringReader(hexString);
    int nBinarylength = hexString.length() / 2;
    byte[] byteArray = new byte[nBinarylength];
    int i = 0;
    int j = 0;
    while (i < nBinarylength)
    {
      try
      {
        byteArray[i] = (byte) (hexToInt((byte) sr.read()) * 16 +
                               hexToInt((byte) sr.read()));
      }
      catch (IOException e)
      {}
      i++;
      j += 2;
    }
    return (byteArray);
  }

  /**
   * Maps '0'-'9', 'A'-'F' and 'a'-'f' to 0-15. 'A' minus '0' is 17, less 7 gives 10; 'a' gives 49,
   * less 7 and then 32.
   */
  public static int hexToInt(byte b)
  {
    int i = b - '0';
    if (i > 10)
      i -= 7;
    if (i > 15)
      i -= 32;
    return (i);
  }

  public static void main(String[] args)
  {
    for (int m = 0; m < 1; m++)
    {
      byte[] j = VarbinaryUtil.convertHexStringToByteArray(
          "0A1A2A3A");
      // Prints 10, 26, 42 and 58.
      for (int i = 0; i < 4; i++)
        System.out.println(j[i]);
    }
  }

}
