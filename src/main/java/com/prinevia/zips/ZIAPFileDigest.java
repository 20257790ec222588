/*
 * Holds a file's size, CRC16, MD5 digest and a second digest in package-private fields, exposed
 * through getters.
 */
package com.prinevia.zips;

public class ZIAPFileDigest
{
  byte[] _md5Digest;
  byte[] _digest;
  int _size;
  int _crc16;

  public int getCRC16()
  {
    return _crc16;
  }

  public byte[] getDigest()
  {
      return _digest;
  }

  public byte[] getMD5Digest()
  {
      return _md5Digest;
  }

  public int getSize()
  {
      return _size;
  }

}
