/*
 * Uploads one local file to an FTP server with Apache Commons Net: it resolves the host, connects
 * to its first address, logs in, changes to the target folder, sets ASCII or binary mode, switches
 * to passive mode and stores the file under its base name. Each failing step throws, and later
 * steps are skipped.
 */
package com.fensabex.editor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class FtpUploader {

	/**
	 * pListener receives copy-progress events during storeFile; the type is ASCII unless
	 * bSldBinaryTransfer is true.
	 */
	public static void uploadFile(String sServer, String sLogin, String sPass, String sDestDir, String sFile, boolean bSldBinaryTransfer, org.apache.commons.net.io.CopyStreamListener pListener) throws Exception
	  {
        int iTransferMode = org.apache.commons.net.ftp.FTP.ASCII_FILE_TYPE;

        org.apache.commons.net.ftp.FTPClient ftpClient = new org.apache.commons.net.ftp.FTPClient();
        
        if (sServer==null || sServer.length()==0) {
        	throw new UnknownHostException("Host name cannot be null!");
        }
        
        // getAllByName throws UnknownHostException for an unresolvable name, so addrs[0] exists
        // when reached.
        InetAddress[] addrs = InetAddress.getAllByName(sServer);
        
    	InetAddress addr = addrs[0];
        
        ftpClient.connect(addr);// Connect
        
        if (!ftpClient.login(sLogin, sPass)) {// Login
        	throw new Exception("Wrong username or password.");
        }
        
        if (!ftpClient.changeWorkingDirectory(sDestDir)) {
          throw new Exception("Unable to change working direcotry to: " + sDestDir);
        }
        
        if (bSldBinaryTransfer) {
          iTransferMode = org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE;
        }
        
        
        if (!ftpClient.setFileType(iTransferMode)) {
          throw new Exception("Unable change file trnanser type.");
        }
        
        
        ftpClient.setCopyStreamListener(pListener);
        
        
        InputStream inputStream = new BufferedInputStream(new FileInputStream(sFile));
        ftpClient.enterLocalPassiveMode();
        // The remote name is the part after the last '/', e.g. "/sdcard/site/index.html" stores
        // "index.html"; with no '/' the whole string is used.
        if (!ftpClient.storeFile(sFile.substring(sFile.lastIndexOf('/') + 1), inputStream)) {
          throw new Exception("Unable to upload file: " + ftpClient.getReplyString());
        }

        inputStream.close();
        ftpClient.logout();

        ftpClient.disconnect();// Disconnect

	  }


}
