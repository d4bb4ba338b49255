/*
 * Names a Jasypt password-based string encryptor class and three of its setters, each
 * PROPERTY_METHODn paired with the PROPERTY_ARGn of the same number.
 */
package com.galvivex.nccm.api.utils;

public final class Constants {
  public static final String PROPERTY_CLASS   =
    "org.jasypt.encryption.pbe.StandardPBEStringEncryptor";

  public static final String PROPERTY_METHOD1 = "setPassword";

  public static final String PROPERTY_METHOD2 =
    "setKeyObtentionIterations";

  public static final String PROPERTY_METHOD3 = "setAlgorithm";

  public static final String PROPERTY_ARG1    = "ENCRYPTOR_PASSWORD";

  public static final int    PROPERTY_ARG2    = 5000;

  public static final String PROPERTY_ARG3    = "PBEWITHMD5ANDDES";

}
