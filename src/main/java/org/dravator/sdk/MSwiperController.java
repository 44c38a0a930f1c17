/*
 * Validates merchant and card input, encrypts the sensitive fields and hands each request to a
 * controller (MerchantController, CreditSaleController or LastTrxManager) together with the
 * caller's Handler. Each public request method follows the same order: read the device id through
 * readImei, check field lengths, build a DESede_BC cipher from a random key plus the first four
 * password characters, encrypt fields to Base64, add that random key in plain Base64 as strEncKey,
 * then start the request. Each returns a two-element array whose first entry is "success" or
 * "error" and whose second is empty or a message. readImei also writes the id into the shared
 * Constants.mImei.
 */
package org.dravator.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.dravator.sdk.Controller.Constants;
import org.dravator.sdk.Controller.CreditSaleController;
import org.dravator.sdk.Controller.DESede_BC;
import org.dravator.sdk.Controller.LastTrxManager;
import org.dravator.sdk.Controller.MerchantController;
import org.dravator.sdk.Util.Base64;

public class MSwiperController 
{ 
	/**
	 * Used only by readImei to reach the Wi-Fi service; if it is null, that lookup throws, the
	 * exception is caught there, and the id becomes "".
	 */
	private Context context=null;
	
	public MSwiperController(Context context)
	{
		this.context=context;
	}
	
	/**
	 * Reads the Wi-Fi MAC address, used as the device id, and stores it in Constants.mImei.
	 * Returns an empty string when it is unavailable.
	 */
	private String readImei()
	 {
		  String imei = null;
		     try 
		     {
		    	 	// A null context, a missing service or null connection info throws here; the
		    	 	// catch below leaves imei null so the next check turns it into "".
		    	 	WifiManager wm=(WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		    	 	imei=wm.getConnectionInfo().getMacAddress();
		     }
		     catch (Exception ex) 
		     {		    	 
		    	 ex.printStackTrace();
		     }	 
		     // Null and all-zero addresses both become "", so callers only need a length check;
		     // e.g. "00:00:00:00:00:00" yields "".
		     if(imei==null)
			 {
				imei=""; 
			 }
			 else if(imei.startsWith("0000000000000") || imei.equals("00:00:00:00:00:00"))
			 {
				 imei="";
			 } 
			 // Every public request method calls readImei, so Constants.mImei always holds the
			 // most recently read id, even when the request is then rejected.
			 Constants.mImei = imei;
		     System.out.println("The imei no is "+imei);
		     return imei;		 
	 }
	/**
	 * Validates the merchant credentials and starts the merchant login request.
	 * @param uiHandler handler passed on to the merchant controller
	 * @param mId Merchant Id
	 * @param mTempPassword Merchant Password
	 * @return {"success",""} when the request was started, otherwise {"error", message}
	 */
   public String[] userAuthentication(Handler uiHandler , String mId,String mTempPassword) {
	   	
	   	String Err = "";
		String  mImei = readImei();
       try
		{
			// Checks run in order and only the first failing one sets Err; a null argument throws
			// NullPointerException, which the catch below turns into "Invalid arguments provided".
			if (mId.toString().length() == 0)
			{
				Err = "Please enter a valid User Id and Password.";
			}
			else if (mImei.toString().length() == 0)
			{
				Err = "Please enter valid MAC Id.";
			}
			else if (mTempPassword.toString().length()< 6)
			{
				Err = "Minimum length of the password should be 6 characters.";
			}
			else if (mTempPassword.toString().length()> 10)
			{
				Err = "Length of the password should be between 6 and 10 characters.";
			}
			if(Err.length()> 0)
			{
	            return new String []{"error",Err};
			}
		}
		catch (Exception e)
		{
			return new String[]{"error","Invalid arguments provided"};
		}
		
		MerchantController mctrl =new MerchantController();
		ArrayList<String> data = new ArrayList<String>();
		String apiName= "";
		try 
		{
           // The cipher key is the random key followed by the first four password characters, e.g.
           // password "abcdef12" gives key + "abcd"; only the random part is sent (strEncKey), so
           // decoding also needs the password.
           String key = DESede_BC.randomKey();
           String ranpass = key + mTempPassword.substring(0,4);
           mctrl.mTempPassword = mTempPassword;
			   
			DESede_BC obj =new DESede_BC(ranpass.getBytes("UTF-8"));
		    byte[] plainEnckey = key.getBytes("UTF-8");
		   
			apiName = "MerchantLogin";
			
			// isPost and mPostData must be set before validateMerchat is called, since that call
			// receives only the id, password, handler and API name.
			mctrl.isPost = true;
			data.add("strMerchantId="+mId);
			// Only the merchant id and app version travel unencrypted; password and device id are
			// encrypted with the derived key.
			data.add("strPassword="+obj.encryptToBase64(mTempPassword));
			data.add("strIMEINo="+obj.encryptToBase64(mImei));
			data.add("strEncKey="+Base64.encode(plainEnckey,0,plainEnckey.length));
			data.add("strAppVer=VER2.0.0");

			// The five fields are joined with '&' in list order, then urlEncode escapes characters
			// such as '+' and '/' that Base64 output may contain.
			mctrl.mPostData = urlEncode(data.get(0)+"&"+data.get(1)+"&"+data.get(2)+"&"+data.get(3)+"&"+data.get(4));
		}
		catch (Exception e) 
		{
            // Any failure while encrypting is reported as an error and the controller is never
            // called.
            Err = "Data encryption error.";
		}
        if(Err.length() == 0)
		{
        	System.out.println("Calling the valid merchant api");
        	// "success" below only means the request was handed to the controller; uiHandler is
        	// passed on with it.
        	mctrl.validateMerchat(mId, mTempPassword, uiHandler,apiName);
        	return new String[]{"success",""};
		}
        
        return new String[]{"error",Err};
   	}              
	
    /**
     * Validates the old and new password and starts the password change request.
     * @param uiHandle handler passed on to the merchant controller
     * @param mMerchantId Merchant Id
     * @param mOldPassword current password
     * @param mNewPassword new password
     */
                
   public String[] changeUserPassword(Handler uiHandle, String mMerchantId, String mOldPassword, String mNewPassword) {
		
       String Err = "";
       ArrayList<String> data = new ArrayList<String>();
    	String mImei = readImei();

        try{

				// First failing check wins; both the old and the new password must be 6 to 10
				// characters. The device id is not checked here, so an empty id is still encrypted
				// and sent.
				if (mMerchantId.toString().length() == 0)
				{
                    Err = "Please enter a valid User Id and Password.";
				}
				else if (mMerchantId.toString().length() == 0)
				{
                    Err = "Please enter a valid User Id and Password.";
				}
				else if (mOldPassword.toString().length()< 6)
				{
                    Err = "Minimum length of the password should be 6 characters.";
				}
				else if (mOldPassword.toString().length()> 10)
				{
                    Err = "Length of the password should be between 6 and 10 characters.";
				}
				else if (mNewPassword.toString().length()< 6)
				{
                    Err = "Minimum length of the new password should be 6 characters.";
				}
				else if (mNewPassword.toString().length()> 10)
				{
                    Err = "Length of the new password should be between 6 and 10 characters.";
				}
				
				if(Err.length()> 0)
				{
                    return new String []{"error",Err};
				}
			}
			catch (Exception e)
			{
                // Reached when any argument is null.
                Err = "Invalid arguments provided";
                return new String []{"error",Err};
			}
       			MerchantController mctrl =new MerchantController();
       			String apiName = "";
       			try {

					String key = DESede_BC.randomKey();
					// The key is derived from the old password's first four characters, not the
					// new one's.
					String ranpass = key + mOldPassword.substring(0,4);
					mctrl.mTempPassword = mOldPassword;
					
					DESede_BC obj =new DESede_BC(ranpass.getBytes("UTF-8"));
			        byte[] plainEnckey = key.getBytes("UTF-8");

                    apiName = "ChangePwd";
					mctrl.isPost = true;
					data.add("strMerchantId="+mMerchantId);
					data.add("strIMEINo="+obj.encryptToBase64(mImei));
					data.add("strOldPassword="+obj.encryptToBase64(mOldPassword));
					data.add("strNewPassword="+obj.encryptToBase64(mNewPassword));
					data.add("strEncKey="+Base64.encode(plainEnckey,0,plainEnckey.length));
					data.add("strAppVer=VER2.0.0");

					// Six fields in list order: id, device id, old password, new password, key,
					// app version.
					mctrl.mPostData = urlEncode(data.get(0)+"&"+data.get(1)+"&"+data.get(2)+"&"+data.get(3)+"&"+data.get(4)+"&"+data.get(5));

				}
				catch (Exception e) 
				{
                    Err = "Data encryption error.";
				}

                if(Err.length() == 0)
				{
                    mctrl.changeMerchatPassword(mMerchantId, mOldPassword, mNewPassword , uiHandle,apiName);
                    return new String []{"success",""};
				}

                return new String []{"error",Err};
	}
	   
	   /**
	    * Validates the sale data, encrypts it and posts the credit sale.
	    * @param uiHandler handler passed on to the credit sale controller
	    * @param mMerchantId Merchant Id
	    * @param mPassword Merchant Password
	    * @param mSwiperSrNo swiper serial number
	    * @param mBillNumber merchant bill number
	    * @param mCardHolderName card holder name
	    * @param mLast4Digits last four digits of the card
	    * @param mExpDate card expiry date
	    * @param mPaddingInfo padding info
	    * @param mEncTrackData encrypted track data from the swiper
	    * @param mTransactionAmount transaction amount
	    * @param mCardHolderMobile card holder mobile
	    * @param mCardHolderEmail card holder e-mail, checked when not empty
	    * @param mDescription notes
	    * @param cardFrstFrDgits first four digits of the card
	    * @return {"success",""} when the request was started, {"error", message} on invalid input
	    */
                
   public String[] processCreditSale(Handler uiHandler, String mMerchantId, 
                                     String mPassword, String mSwiperSrNo, String mBillNumber, 
                                     String mCardHolderName, String mLast4Digits, 
                                            String mExpDate, String mPaddingInfo, 
                                            String mEncTrackData, double mTransactionAmount, 
                                            String mCardHolderMobile, String mCardHolderEmail, 
                                            String mDescription ,String cardFrstFrDgits) {
	   	
	  	String Err = "";
	  	String mImei = readImei();
		
       String apiName = "";

        try{
				// Checks run in order and only the first failing one sets Err, so the e-mail is
				// examined only when all earlier fields pass.
				if (mMerchantId.toString().length() == 0)
				{
                    Err = "Invalid reference id.";
				}
				else if (mPassword.toString().length()< 6)
				{
                    Err = "Minimum length of the password should be 6 characters.";
				}
				else if (mPassword.toString().length()> 10)
				{
                    Err = "Length of the password should be between 6 and 10 characters.";
				}
				else if (mTransactionAmount == 0 )
				{
                    Err = "Invalid amount! Minimum amount should be Rs. 0.01 to proceed.";
				}
				else if (mLast4Digits.trim().length() < 4)
				{
                    Err = "Invalid last 4 digits.";
				}
				else if (mCardHolderEmail.trim().length() != 0)
				{
                    Err = emailcheck(mCardHolderEmail);
				}
				
				if(Err.length()> 0)
				{
                    return new String []{"error",Err};
				}
			}
			catch (Exception e)
			{
                Err = "Invalid arguments provided.";
                return new String []{"error",Err};
			}
       			
       			String postData = "";
       			CreditSaleController csctrl =new CreditSaleController();
       			try {

					String key = DESede_BC.randomKey();
					String ranpass = key + mPassword.substring(0,4);
					
					DESede_BC obj =new DESede_BC(ranpass.getBytes("UTF-8"));
				    byte[] plainEnckey = key.getBytes("UTF-8");

					apiName = "CreditSaleTrx";
					// strAmount and strBaseAmount carry the same value and strTipAmount is fixed
					// at "0.00"; amounts become text through double-to-string, e.g. 100 becomes
					// "100.0" and 150.5 becomes "150.5".
					double orignalamount = mTransactionAmount;

					// Every value except strMerchantId, strEncKey and strAppVer is encrypted with
					// the derived key.
					postData = "strMerchantId="+mMerchantId+"&strPassword="+obj.encryptToBase64(mPassword)+"&strIMEINo="+obj.encryptToBase64(mImei)+"&strSwiperSrNo="+obj.encryptToBase64(mSwiperSrNo)+"&strMerchantBillNo="+obj.encryptToBase64(mBillNumber)+"&strCardHldrNm="+obj.encryptToBase64(mCardHolderName)+"&strCardLstFrDgts="+obj.encryptToBase64(mLast4Digits)+"&strCardExpDate="+obj.encryptToBase64(mExpDate)+"&strPaddingInfo="+obj.encryptToBase64(mPaddingInfo)+"&strEncTrckData="+obj.encryptToBase64(mEncTrackData)+"&strAmount="+obj.encryptToBase64(mTransactionAmount+"")+"&strCardHldrMob="+obj.encryptToBase64(mCardHolderMobile)+"&strCardHldrEmail="+obj.encryptToBase64(mCardHolderEmail)+"&strNotes="+obj.encryptToBase64(mDescription)+"&strCardFrstFrDgts="+obj.encryptToBase64(cardFrstFrDgits)+"&strEncKey="+Base64.encode(plainEnckey,0,plainEnckey.length)+"&strAppVer=VER2.0.0&"+"strBaseAmount="+obj.encryptToBase64(orignalamount+"")+"&"+"strTipAmount="+obj.encryptToBase64("0.00");
					// The whole body is escaped, including the plain merchant id.
					postData = urlEncode(postData);
				}
				catch (Exception e) 
				{
                    Err = "Data encryption error.";
				}
			if(Err.length() == 0)
			{
                // The device id and the finished body are passed directly, unlike the merchant
                // methods that set fields on their controller first.
                csctrl.postCreditSale(mMerchantId, mPassword, mImei, uiHandler,apiName,postData);
                return new String []{"success",""};
			}
		    
           return new String []{"error",Err};
                }

   /**
    * Validates credentials and a signature bitmap, draws a receipt image with the authorisation
    * number, RRN, date, amount and last four digits above the signature, compresses it to JPEG,
    * and passes it with encrypted form fields to postCreditSaleSignature.
    */
   public String[] processSignature(Handler uiHandler, String mMerchantId, 
                                     String mPassword, String AuthNum, 
                                     String RRNnum, String datetime, String amount, 
                                            String last4digits, String StanNo, 
                                            Bitmap mSignature) {
		
       String Err = "";
       String apiName = "";
	   String mImei = readImei();

        try
        {
            if (mMerchantId.toString().length() == 0)
            {
                Err = "Invalid reference id.";
            }
            else if (mPassword.toString().length()< 6)
            {
                Err = "Minimum length of the password should be 6 characters.";
            }
            else if (mPassword.toString().length()> 10)
            {
                Err = "Length of the password should be between 6 and 10 characters.";
            }
            else if (last4digits.trim().length() != 4)
            {
                Err = "Invalid last 4 digits.";
            }
            else if(mSignature==null)
            {
                Err = "Please provide a valid Singature bitmap.";
            }
            if(Err.length()> 0)
            {
                return new String []{"error",Err};
            }
        }
        catch (Exception e){
            Err = "Invalid arguments provided";
            return new String []{"error",Err};
        }
        
        CreditSaleController csctrl =new CreditSaleController();
        String apiname = "";
        byte[] imagedata = null;
        // The form fields are passed to the controller as a map rather than one joined string, so
        // urlEncode is not applied to them here.
        Hashtable params = new Hashtable();
        try 
        {
            //create receipt image
            Paint paint = new Paint();
            paint.setTextSize(10);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            String auth = "AUTH NO: "+AuthNum;
            String rrn = "RR NO: "+RRNnum;
            String footer = "DATE: "+datetime+"  AMT: "+amount+"  LAST FOUR DIGITS: "+last4digits;
            Rect bounds=new Rect();
            // bounds measures the AUTH text so the RRN text starts 25 pixels after it on the same
            // baseline; e.g. an AUTH width of 80 puts the RRN at x 107. The footer baseline sits 5
            // pixels below the first line's height.
            paint.getTextBounds(auth,0,auth.length(),bounds);
            // The image is 380 pixels wide and 50 taller than the signature, which is drawn at y
            // 50; parts of a signature or text beyond 380 pixels wide fall outside the canvas and
            // are clipped.
            Bitmap bmp = Bitmap.createBitmap(380, mSignature.getHeight()+50,  Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Fills the canvas so the JPEG has a white background behind the text and signature.
            canvas.drawColor(Color.WHITE);
            canvas.drawText(auth,2, 15 ,paint);
            canvas.drawText(rrn,2+bounds.width()+25, 15 ,paint);
            canvas.drawText(footer,2,  15+bounds.height()+5 ,paint);
            canvas.drawBitmap(mSignature, 1,  50 ,null);   
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            // Quality 30 out of 100 keeps the upload small at the cost of image detail.
            bmp.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            imagedata = baos.toByteArray();
            
			String key = DESede_BC.randomKey();
			String ranpass = key + mPassword.substring(0,4);
			
			DESede_BC obj =new DESede_BC(ranpass.getBytes("UTF-8"));
		    byte[] plainEnckey = key.getBytes("UTF-8");
            
            
            params.put("strMerchantId", mMerchantId);
            params.put("strPassword", obj.encryptToBase64(mPassword));
            params.put("strIMEINo", obj.encryptToBase64(mImei));
            params.put("strTrxAmount",obj.encryptToBase64(amount));
            params.put("strCardLstFrDgts", obj.encryptToBase64(last4digits));
            params.put("strStan", obj.encryptToBase64(StanNo));
            params.put("strEncKey",Base64.encode(plainEnckey,0,plainEnckey.length));
            params.put("strAppVer","VER2.0.0");
            
            // apiname holds the upload endpoint while apiName is left empty; both are passed to
            // postCreditSaleSignature.
            apiname="UploadReceipt.ashx";
            apiName = "";
            Log.v("CreditSale",apiName);
        }
        catch (Exception e) 
        {
            Err = "Data encryption error.";
        } 
        if(Err.length() == 0)
        {
        	// The STAN is stored on the controller before the post starts.
        	csctrl.mStandId = StanNo;
        	csctrl.postCreditSaleSignature(mMerchantId, mPassword, mImei, uiHandler,apiname,apiName,imagedata, params);
        	return new String []{"success",""};
        }
        
        return new String []{"error",Err};
        }


    /**
    * Validates the credentials and starts the last transaction status query.
    * @param uiHandler handler passed on to the last transaction manager
    * @param mId Merchant Id
    * @param mPassword Merchant Password
    */
 
   public String[] getLastTrxStatus(Handler uiHandler, String mId, 
                                     String mPassword) {
	   	
	   	String Err = "";
       ArrayList<String> data = new ArrayList<String>();
      	String mImei = readImei();
       String apiName = "";

            // Unlike the other request methods, these checks are not inside a try, so a null mId
            // or mPassword throws NullPointerException out of this method instead of returning an
            // error array.
            if (mId.toString().length() == 0)
            {
                Err = "Invalid reference id.";
            }
            else if (mPassword.toString().length() < 6)
            {
                Err = "Minimum length of the password should be 6 characters.";
            }
            else if (mPassword.toString().length() > 10)
            {
                Err = "Length of the password should be between 6 and 10 characters.";
            }

            if (Err.length() >0)
            {
                return new String []{"error",Err};
            }
        
        LastTrxManager ltmgr =new LastTrxManager();
        
        try 
        {
            String key = DESede_BC.randomKey();
            String ranpass = key + mPassword.substring(0,4);
            
            DESede_BC obj =new DESede_BC(ranpass.getBytes("UTF-8"));
            byte[] plainEnckey = key.getBytes("UTF-8");

            apiName = "QueryLastTrxSts";
            
            // isPost and mPostData are set before getLastTxtStatus, which receives only the id,
            // password, handler and API name.
            ltmgr.isPost = true;
   
            data.add("strMerchantId="+mId);
            data.add("strPassword="+obj.encryptToBase64(mPassword));
            data.add("strIMEINo="+obj.encryptToBase64(mImei));
            data.add("strEncKey="+Base64.encode(plainEnckey,0,plainEnckey.length));
            data.add("strAppVer=VER2.0.0");

            ltmgr.mPostData =data.get(0)+"&"+data.get(1)+"&"+data.get(2)+"&"+data.get(3)+"&"+data.get(4);
            ltmgr.mPostData=urlEncode(ltmgr.mPostData);
            
        }
        catch (Exception e) 
        {
            Err = "Data encryption error.";
        }
        
        if(Err.length() == 0)
        {
        	ltmgr.getLastTxtStatus(mId, mPassword, uiHandler,apiName);
        	return new String []{"success",""};
        }
        
           return new String []{"error",Err};
	
   	}         	
	
	
	
	// Percent-encodes the characters that would otherwise break the posted form data
	private static String urlEncode(String str) 
	{
		// Only these seven characters are escaped, while '=' and '&' pass through so the field
		// separators stay intact; e.g. "a+b c" becomes "a%2Bb%20c", and an empty string returns
		// "".
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < str.length(); i++) 
		{
			switch (str.charAt(i)) 
			{
			case '+':
				strBuf.append("%2B");
				break;
			case '/':
				strBuf.append("%2F");
				break;
			case '-':
				strBuf.append("%2D");
				break;
			case ':':
				strBuf.append("%3A");
				break;
			case ' ':
				strBuf.append("%20");
				break;
			case '<':
				strBuf.append("%3C");
				break;
			case '>':
				strBuf.append("%3E");
				break;
			default:
				strBuf.append(str.charAt(i));
			}
		}
		return strBuf.toString();
	}
	
	/**
	 * Returns "" when the address is accepted and the error message otherwise; processCreditSale
	 * tests the returned length. A null address throws, which processCreditSale reports as invalid
	 * arguments.
	 */
	public String emailcheck(String str) 
	{
		String at = "@";
		String dot = ".";
		int lat = str.indexOf(at);
		int lstr = str.length();
		if (str.indexOf(at) == -1) 
		 {
			return "Invalid e-mail address.";
		 }
		else if (str.indexOf(at) == -1 || str.indexOf(at) == 0|| str.indexOf(at) == lstr)
		  {
			return "Invalid e-mail address.";
		  }
		  else if (str.indexOf(dot) == -1 || str.indexOf(dot) == 0|| str.indexOf(dot)== lstr) 
		  {
			return "Invalid e-mail address.";
		  }
		  else if (str.indexOf(at,(lat+1)) != -1)
		  {
			return "Invalid e-mail address.";
		  }
		  else if (str.substring(lat-1,lat).equals(dot)|| str.substring(lat+1,lat+2).equals(dot))
		  {
			return "Invalid e-mail address.";
		  }
		else if (str.indexOf(dot,(lat+2)) == -1)
		  {
			return "Invalid e-mail address.";
		  } 
		else if (str.indexOf(" ") != -1) 
		  {
			return "Invalid e-mail address.";
		  }
	 return "";
	}
	
}
