/*
 * Wraps two Bouncy Castle triple-DES block ciphers, one for encryption and one for decryption,
 * that share a single key set at construction. Data passes through them in 8-byte chunks via
 * shared buffers, and the final block is padded. The string methods add Base64 and
 * percent-encoding so the output can go into form posts. randomKey supplies alphanumeric strings
 * used as key material.
 */
package org.dravator.sdk.Controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dravator.sdk.Util.Base64;

/**
 * Triple DES (DESede) cipher helper built on Bouncy Castle, with Base64 and URL-encoding helpers.
 *
 */
public class DESede_BC
{
   /**
    * Both ciphers wrap the raw DESede engine with no chaining mode, so each 8-byte block is
    * enciphered on its own. The library's default PKCS7 padding fills the last block.
    */
   private PaddedBufferedBlockCipher mEncryptCipher;
   private PaddedBufferedBlockCipher mDecryptCipher;
   /**
    * One DES block per read. mOutBuffer is far larger than the at most 16 bytes that a single
    * processBytes or doFinal call can produce here. Every method shares these buffers and the two
    * ciphers, so calls on one instance must not overlap.
    */
   private byte[] mInBuffer = new byte[8];
   private byte[] mOutBuffer = new byte[512];
   private byte[] mKey = null;
   
   public DESede_BC()
   {
      // A fresh random key for each instance: no key is built into the code.
      mKey = randomKey(24).getBytes();
      initCiphers();
   }
   
   public DESede_BC(byte[] key)
   {
      // The key is copied, so later changes to the caller's array do not affect the ciphers.
      // DESedeEngine accepts only 16- or 24-byte keys and throws for any other length.
      mKey = new byte[key.length];
      System.arraycopy(key, 0, mKey, 0, key.length);
      initCiphers();
   }

   private void initCiphers()
   {
      mEncryptCipher = new PaddedBufferedBlockCipher(new DESedeEngine());
      mEncryptCipher.init(true, new KeyParameter(mKey));

      mDecryptCipher = new PaddedBufferedBlockCipher(new DESedeEngine());
      mDecryptCipher.init(false, new KeyParameter(mKey));
   }
   
   /**
    * Clears any partial block left behind when an operation stopped before reaching doFinal.
    */
   public void ResetCiphers()
   {
		if (mEncryptCipher != null) mEncryptCipher.reset();
		if (mDecryptCipher != null) mDecryptCipher.reset();
   }   
 
   public void encrypt(InputStream in, long length, OutputStream out)
   throws ShortBufferException, IllegalBlockSizeException, BadPaddingException 
   , DataLengthException, IllegalStateException, InvalidCipherTextException

   {
      try {
         int nread = 0;
         // read returns -1 only at end of stream. Each chunk's output may be shorter than its
         // input, because the cipher holds back a block until doFinal.
         while ((nread = in.read(mInBuffer)) >= 0) {
            nread = mEncryptCipher.processBytes(mInBuffer, 0, nread, mOutBuffer, 0);
            out.write(mOutBuffer, 0, nread);
         }
     
         nread = mEncryptCipher.doFinal(mOutBuffer, 0);
         out.write(mOutBuffer, 0, nread);
         out.flush();
      } catch (IOException ioe) {
         System.out.println(ioe.getMessage());
         // IOExceptions are rethrown unchecked, while cipher exceptions pass through as declared.
         throw new IllegalStateException(ioe);
      } 
   }

   public void decrypt(InputStream in, long length, OutputStream out)
   throws ShortBufferException, IllegalBlockSizeException, BadPaddingException 
   , DataLengthException, IllegalStateException, InvalidCipherTextException
   {
      try {
         int nread = 0;
         while ((nread = in.read(mInBuffer)) >= 0) {
        	 nread = mDecryptCipher.processBytes(mInBuffer, 0, nread, mOutBuffer, 0);
			 out.write(mOutBuffer, 0, nread);
         }
         // doFinal checks and strips the padding, so a wrong key or damaged input typically fails
         // here with InvalidCipherTextException.
         nread = mDecryptCipher.doFinal(mOutBuffer, 0);
         out.write(mOutBuffer, 0, nread);
         out.flush(); 
      } catch (IOException ioe) {
         System.out.println(ioe.getMessage());
         throw new IllegalStateException(ioe);
      }
   }
   public String decryptBase64(String encrypted)
   throws ShortBufferException, IllegalBlockSizeException, BadPaddingException 
   , DataLengthException, IllegalStateException, InvalidCipherTextException
   {
      InputStream in = null;
      ByteArrayOutputStream out = null;
      try {
      	// The Base64 text is decoded before decryption, and the plain bytes become a String in the
      	// platform default charset.
      	byte[] encByte = Base64.decode(encrypted, 0, encrypted.length());
      	in = new ByteArrayInputStream(encByte);
         out = new ByteArrayOutputStream();
         int nread = 0;
         while ((nread = in.read(mInBuffer)) >= 0) {
        	 nread = mDecryptCipher.processBytes(mInBuffer, 0, nread, mOutBuffer, 0);
	  		 out.write(mOutBuffer, 0, nread);
         }
     
         nread = mDecryptCipher.doFinal(mOutBuffer, 0);
         out.write(mOutBuffer, 0, nread);
         String decrypted = new String(out.toByteArray());
         out.flush(); 
         return decrypted;

      } catch (IOException ioe) {
         // An IOException yields an empty string, but cipher errors still propagate to the caller.
         System.out.println(ioe.getMessage());
      } finally {
      	try {
      		if (in != null) in.close();
      		if (out != null) out.close();
      	} catch (Exception e) {}
      }
      return "";
   }
   public String encryptToBase64(String original)
   throws ShortBufferException, IllegalBlockSizeException, BadPaddingException 
   , DataLengthException, IllegalStateException, InvalidCipherTextException
   {
      InputStream in = null;
      ByteArrayOutputStream out = null;
      try {
      	in = new ByteArrayInputStream(original.getBytes("UTF-8"));
         out = new ByteArrayOutputStream();
         int nread = 0;
         while ((nread = in.read(mInBuffer)) >= 0) {
        	 nread = mEncryptCipher.processBytes(mInBuffer, 0, nread, mOutBuffer, 0);
	  		 out.write(mOutBuffer, 0, nread);
         }
     
         nread = mEncryptCipher.doFinal(mOutBuffer, 0);
         out.write(mOutBuffer, 0, nread);
         String encrypted = urlEncode(Base64.encode(out.toByteArray(), 0, out.size()));
         out.flush(); 
         return encrypted;

      } catch (IOException ioe) {
         System.out.println(ioe.getMessage());
      } finally {
      	try {
      		if (in != null) in.close();
      		if (out != null) out.close();
      	} catch (Exception e) {}
      }
      return "";
   }
   

    /**
     * Same mapping as CreditSaleController.encodeUrlChars plus '=' to %3D, so Base64 padding can
     * sit inside a name=value pair.
     */
    public String urlEncode(String inputStr)
    {
        StringBuffer strBuff = new StringBuffer();
        for (int ix = 0; ix < inputStr.length(); ix++)
        {
            char c = inputStr.charAt(ix);
            switch (c)
            {
            case '/':
                strBuff.append("%2F");
                break;
            case ':':
                strBuff.append("%3A");
                break;
            case '-':
                strBuff.append("%2D");
                break;
            case '+':
                strBuff.append("%2B");
                break;
            case '>':
                strBuff.append("%3E");
                break;
            case '<':
                strBuff.append("%3C");
                break;
            case '=':
                strBuff.append("%3D");
                break;
            case ' ':
                strBuff.append("%20");
                break;
            default:
                strBuff.append(c);
                break;
            }
        }
        return strBuff.toString();
     }
   /**
    * nextInt(126) yields 0 to 125, and only the ASCII codes of digits, upper-case and lower-case
    * letters are kept. That is 62 of 126 values, so it takes about two draws per kept character.
    * The 20 characters are single UTF-8 bytes, leaving room for four password characters in a
    * 24-byte key.
    */
   public static String randomKey(){
	   SecureRandom rd = new SecureRandom ();
	   StringBuffer str = new StringBuffer();
	   int i = 0;
	   while (i < 20 ){
		   int cd = rd.nextInt(126);
		   if((cd >= 48 && cd <=57 ) || (cd >=65 && cd <=90) || (cd >=97 && cd <=122) ) {
		   str.append((char)cd);
		   i++;
		   }
	   }
	   return str.toString();
   }
   
   /**
    * Builds 24 characters from the same alphabet whatever i is, giving a full 24-byte key for the
    * default constructor.
    */
   public static String randomKey(int i){
	   SecureRandom rd = new SecureRandom ();
	   StringBuffer str = new StringBuffer();
	   int m = 0;
	   while (m < 24 ){
		   int cd = rd.nextInt(126);
		   if((cd >= 48 && cd <=57 ) || (cd >=65 && cd <=90) || (cd >=97 && cd <=122) ) {
		   str.append((char)cd);
		   m++;
		   }
	   }
	   return str.toString();
   }
}
