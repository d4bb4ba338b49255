/*
 * Encrypts user names and passwords from the command line, and decrypts values, with the jasypt
 * StandardPBEStringEncryptor, which the code reaches only through reflection. Both helper methods
 * build a fresh encryptor with the same password, 5000 key-obtention iterations and algorithm.
 * These settings must match for a value encrypted by one method to decrypt with the other. main
 * decrypts two fixed values first, then handles the -i, -u and -p arguments.
 */
import java.io.IOException;
import java.lang.reflect.Method;

class TestDecrypt
{ 
  // the encryptor's password comes from the system property nccm.encryptor.password
  private static final String ENCRYPTOR_PASSWORD = System.getProperty("nccm.encryptor.password", "CHANGE_ME_PASSWORD");

  public static String encryptStringValue(String input)
  {
    try
    {
      // Class.forName fails when jasypt is missing at run time; that error and every other
      // reflective error land in the catch below.
      Class cls = Class.forName("org.jasypt.encryption.pbe.StandardPBEStringEncryptor");
      Object obj = cls.newInstance();//object of org.jasypt.encryption.pbe.StandardPBEStringEncryptor class

      Method setPasswordMethod = cls.getDeclaredMethod("setPassword", new Class[] {String.class});
      setPasswordMethod.invoke(obj, new Object[] {ENCRYPTOR_PASSWORD});

      // Integer.TYPE is the primitive int class, so this lookup matches an int parameter.
      Method setIterationsMethod = cls.getDeclaredMethod("setKeyObtentionIterations", new Class[] {Integer.TYPE});
      setIterationsMethod.invoke(obj, new Object[] {Integer.valueOf(5000)});

      Method setAlgorithmMethod = cls.getDeclaredMethod("setAlgorithm", new Class[] {String.class});
      setAlgorithmMethod.invoke(obj, new Object[] {"PBEWITHMD5ANDDES"});

      Method encryptMethod = cls.getDeclaredMethod("encrypt", new Class[] {String.class});
      return (String)encryptMethod.invoke(obj, new Object[] {input});
    }
    catch (Exception e)
    {
      // Any failure exits with status 1. The return below is there only because the compiler does
      // not know that System.exit never returns.
      System.out.println("Error in @@@@ Encrypting the String value. Exiting ..." + e.getMessage());
      System.exit(1);
    }
    return null;
  }

  public static void decryptString(String input1, String input2)
  {
    try
    {
      Class cls = Class.forName("org.jasypt.encryption.pbe.StandardPBEStringEncryptor");
      Object obj = cls.newInstance();

      Method setPasswordMethod = cls.getDeclaredMethod("setPassword", new Class[] {String.class});
      setPasswordMethod.invoke(obj, new Object[] {ENCRYPTOR_PASSWORD});

      Method setIterationsMethod = cls.getDeclaredMethod("setKeyObtentionIterations", new Class[] {Integer.TYPE});
      setIterationsMethod.invoke(obj, new Object[] {Integer.valueOf(5000)});

      Method setAlgorithmMethod = cls.getDeclaredMethod("setAlgorithm", new Class[] {String.class});
      setAlgorithmMethod.invoke(obj, new Object[] {"PBEWITHMD5ANDDES"});

      Method decryptMethod = cls.getDeclaredMethod("decrypt", new Class[] {String.class});
      System.out.println("Input 1 is "+input1+" input 2 is "+input2);
      System.out.println("Value of input 1 is " + decryptMethod.invoke(obj, new Object[] { input1 }));
      System.out.println("Value of input 2 is " + decryptMethod.invoke(obj, new Object[] { input2 }));
    }
    catch (Exception e)
    {
      System.out.println("Error in @@@@ Decrypting the String value " + input1 + ", "+ input2 + ". Exiting ..." + e.getMessage());
    }
  }

  public static void main(String[] args)throws IOException
  {
    // Use -u for username and -p for password
    decryptString("BY42qVLZ6xFu97n/SHjX1PADUvPG4Lbh9E5X06bmVFs=", "l/kcwKGRUAaTq67T+MTaBFFFeDs5quV3");
    if (args.length == 0)
    {
      System.out.println("Invalid arguments. Use -help for details.");
      System.exit(1);
    }
    else if (args[0].equals("-i"))
    {
      if (args.length == 1)
      {
        System.out.println("Insufficient arguments. Please provide both Username and Password for Encryption.");
      }
      else if (args.length > 1)
      {
        // ++i consumes the value so it is not read as a flag. For "-i -u u1 -p pw1", i=1 sees -u
        // and encrypts u1, i becomes 2, then the loop moves to 3 and encrypts pw1. Unknown flags,
        // and a flag with nothing after it, are ignored.
        for (int i = 1; i < args.length; i++)
        {
          if (args[i].equals("-i"))
            continue;
          if (args[i].equals("-u") && i + 1 < args.length) {
            System.out.println("UserName :- ENC(" + encryptStringValue(args[(++i)]) + ")");
          } else if (args[i].equals("-p") && i + 1 < args.length)
            System.out.println("Password :- ENC(" + encryptStringValue(args[(++i)]) + ")");
        }
      }
    }
  }
}
