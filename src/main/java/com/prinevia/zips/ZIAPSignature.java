/*
 * Holds a public key and a subject name in public fields with matching getters.
 */
package com.prinevia.zips;

public class ZIAPSignature
{
  public byte[] publicKey;
  public String subjectName;
  public byte[] getPublicKey()
  {
      return publicKey;
  }

  public String getSubjectName()
  {
      return subjectName;
  }

}
