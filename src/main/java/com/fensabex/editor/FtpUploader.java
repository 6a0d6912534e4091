package com.fensabex.editor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class FtpUploader {

	/**
	 * Uploads one local file into sDestDir; any failed step throws, and the connection stays open
	 * on those paths.
	 */
	public static void uploadFile(String sServer, String sLogin, String sPass, String sDestDir, String sFile, boolean bSldBinaryTransfer, org.apache.a.a.b.d pListener) throws Exception
	  {
        int iTransferMode = 0;// 0 - ascii, 2 - binary

        org.apache.a.a.a.b ftpClient = new org.apache.a.a.a.b();
        
        if (sServer==null || sServer.length()==0) {
        	throw new UnknownHostException("Host name cannot be null!");
        }
        
        // Only the first resolved address is used even when the host resolves to several.
        InetAddress[] addrs = InetAddress.getAllByName(sServer);
        
    	InetAddress addr = addrs[0];
        
        ftpClient.a(addr);// Connect
        
        if (!ftpClient.d(sLogin, sPass)) {// Login
        	throw new Exception("Wrong username or password.");
        }
        
        if (!ftpClient.h(sDestDir)) {
          throw new Exception("Unable to change working direcotry to: " + sDestDir);
        }
        
        if (bSldBinaryTransfer) {
          iTransferMode = 2;
        }
        
        
        // Mode values follow the local comment: 0 for ASCII, 2 for binary.
        if (!ftpClient.d(iTransferMode)) {
          throw new Exception("Unable change file trnanser type.");
        }
        
        
        ftpClient.a(pListener);
        
        
        InputStream inputStream = new BufferedInputStream(new FileInputStream(sFile));
        ftpClient.t();
        // Stores under the part after the last '/', so "/sdcard/a/b.txt" is stored as "b.txt"; a
        // name without '/' is used whole.
        ftpClient.a(sFile.substring(sFile.lastIndexOf('/') + 1), inputStream);

        inputStream.close();
        ftpClient.s();

        ftpClient.b();// Disconnect

	  }


}
