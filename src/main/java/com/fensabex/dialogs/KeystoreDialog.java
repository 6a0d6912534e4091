/*
 * Creates a keystore file holding one new RSA key and a self-signed certificate, in a folder
 * picked through FolderPickerDialog. The constructor binds the input fields and buttons, and
 * show() then puts saveListener on the OK button. On OK, validateInput checks the fields in order.
 * saveListener then generates a 2048-bit RSA pair, createCertificate builds and signs the
 * certificate, and the key is stored under the alias in a KeyStoreAdapter written to
 * folder/name.keystore. The callback receives the file name, folder and password, and the dialog
 * closes only after a successful write.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.fensabex.anacode.AnacodeBaseActivity;
import com.fensabex.anacode.R;
import com.fensabex.editor.KeyStoreAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class KeystoreDialog extends FolderPickerDialog
{
	public interface OnKeystoreCreatedListener
	{
		public void onKeystoreCreated(String keystoreFileName,String targetFolder,String keystorePassword);
	}
	
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() 
    {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			KeystoreDialog.this.dialog.cancel(); 
		}
    };
    
	/**
	 * Any exception, from key generation to writing the file, ends in one generic alert and leaves
	 * the dialog open for another try.
	 */
	View.OnClickListener saveListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				if(validateInput())
				{
					String targetFolder=(String)pathText.getTag();
					String keystoreFileName=keystoreNameEt.getText().toString()+".keystore";
					String aliasName=aliasEt.getText().toString();
					String keystorePassword=keystorePasswordEt.getText().toString();
					String owner=ownerEt.getText().toString();
					// Years become days at 365 per year, with no leap days: 25 gives 9125.
					int validity=Integer.parseInt(validityEt.getText().toString())*365;
					
					KeyStoreAdapter ks = new KeyStoreAdapter();
				    KeyStore.ProtectionParameter pp=new KeyStore.PasswordProtection(keystorePassword.toCharArray());
				    											                       
				    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				    keyGen.initialize(2048);
				    KeyPair keyPair = keyGen.generateKeyPair();
				    X509Certificate cert =createCertificate(owner, keyPair, validity, "SHA256withRSA");
				    Certificate[] chain = new Certificate[1];
				    chain[0] = cert;
				    // The keystore password also protects the key entry, and the chain holds only
				    // the self-signed certificate.
				    ks.engineSetKeyEntry(aliasName,keyPair.getPrivate(), keystorePassword.toCharArray(),chain);	                
				    FileOutputStream ksfos = new FileOutputStream(targetFolder+"/"+keystoreFileName);
			        ks.engineStore(ksfos,keystorePassword.toCharArray());
			        ksfos.close();
				    if(callback!=null)
				    {
				        callback.onKeystoreCreated(keystoreFileName,targetFolder,keystorePassword);
				    }
				    dialog.dismiss();
				}
			}	
			catch(Exception ex)
			{
				DialogHelper.showAlert(activity,"Error","There was an error while generating the keystore file!");
			}
		}
	};
	
	private EditText keystoreNameEt;
	private EditText keystorePasswordEt;
	private EditText aliasEt;
	private EditText validityEt;
	private EditText ownerEt;
	private OnKeystoreCreatedListener callback;
	
	public KeystoreDialog(AnacodeBaseActivity activity, String keystoreFolder,OnKeystoreCreatedListener callback)
	{
		super(activity,R.layout.dialog_new_keystore,keystoreFolder,true);
		keystoreNameEt=(EditText)view.findViewById(R.id.keystoreNameEt);
		keystorePasswordEt=(EditText)view.findViewById(R.id.keystorePasswordEt);
		aliasEt=(EditText)view.findViewById(R.id.aliasEt);
		validityEt=(EditText)view.findViewById(R.id.validityEt);
		ownerEt=(EditText)view.findViewById(R.id.ownerEt);
		aliasEt=(EditText)view.findViewById(R.id.aliasEt);
		// The empty listener makes AlertDialog create the OK button; show() replaces its click
		// handler afterwards.
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
			}
	    });
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Cancel",cancelListener);
		// Keeps the soft keyboard showing while the dialog is up.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		this.callback=callback;
	}
	
	/**
	 * getButton returns the button only after dialog.show() has built it, so this order is
	 * required. Setting saveListener directly on the button replaces AlertDialog's handler, which
	 * dismisses on every click, so failed validation leaves the dialog open.
	 */
	public void show()
	{
		dialog.show();
		Button button=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    button.setOnClickListener(saveListener);
	}
	
	/**
	 * Checks folder, name, password, alias, owner and validity in that order. The first failure
	 * shows one alert and returns false, and true comes back only when every field passes. The
	 * folder is read from pathText's tag. Validity passes whenever Integer.parseInt accepts it, so
	 * "abc" ends in the NumberFormatException alert.
	 */
	public boolean validateInput()
	{
		boolean bReturnCode=false;
		String targetFolder=(String)pathText.getTag();
		String keystoreName=keystoreNameEt.getText().toString();
		String keystorePassword=keystorePasswordEt.getText().toString();
		String aliasName=aliasEt.getText().toString();
		String validityString=validityEt.getText().toString();
		String owner=ownerEt.getText().toString();
		if(targetFolder==null||targetFolder.isEmpty())
		{
			DialogHelper.showAlert(activity,"Warning","Please select class folder.");
		}
		else
		{
			if(keystoreName.isEmpty())
			{
				DialogHelper.showAlert(activity,"Warning","Please provide a keystore name.");
			}
			else
			{
				if(keystorePassword.isEmpty())
				{
					DialogHelper.showAlert(activity,"Warning","Please provide a keystore password.");
				}
				else
				{
					if(aliasName.isEmpty())
					{
						DialogHelper.showAlert(activity,"Warning","Please provide an alias.");
					}
					else
					{
						if(owner.isEmpty())
						{
							DialogHelper.showAlert(activity,"Warning","Please provide owners name.");
						}
						else
						{
							try
							{
								if(validityString.isEmpty())
								{
									DialogHelper.showAlert(activity,"Warning","Please set the time in years the private key should be valid for.");
								}
								else
								{
									int validity=Integer.parseInt(validityString);
									bReturnCode=true;
								}
							}
							catch(NumberFormatException ex)
							{
								DialogHelper.showAlert(activity,"Error","Please provide a number isn years in the validity field!");
							}
						}
					}
				}
			}
		}
		return bReturnCode;
	}
	
	/**
	 * Builds an X509 v3 certificate whose subject and issuer are the same name, so it is signed
	 * with its own key.
	 */
	X509Certificate createCertificate(String sDN, KeyPair keyPair, int validity, String sigAlgName) 
		    throws IOException, InvalidKeyException, 
		        NoSuchAlgorithmException, NoSuchProviderException, 
		        SignatureException, CertificateException {
		    PrivateKey privateKey = keyPair.getPrivate();		     
		    X509CertInfo info = new X509CertInfo();		     
		    Date from = new Date();
		    // The long literal makes the product long, so it does not overflow int: 9125 days is
		    // 788,400,000,000 ms.
		    Date to = new Date(from.getTime() + validity * 86400000l);
		    CertificateValidity interval = new CertificateValidity(from, to);
		    // Takes 64 random bits from java.util.Random, giving a non-negative serial below 2^64.
		    BigInteger sn = new BigInteger(64, new Random());
		    // The owner text follows CN= and is parsed as a distinguished name string.
		    X500Name owner = new X500Name("CN="+sDN);		     
		    info.set(X509CertInfo.VALIDITY, interval);
		    info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(sn));
		    // The JDK's X509CertInfo takes the subject and issuer as the X500Name itself.
		    info.set(X509CertInfo.SUBJECT, owner);
		    info.set(X509CertInfo.ISSUER, owner);
		    info.set(X509CertInfo.KEY, new CertificateX509Key(keyPair.getPublic()));
		    info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
		    AlgorithmId algo = new AlgorithmId(AlgorithmId.MD5withRSA_oid);
		    info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(algo));		     
		    // Sign the cert to identify the algorithm that's used.
		    X509CertImpl cert = new X509CertImpl(info);
		    cert.sign(privateKey, sigAlgName);		     
		    // Update the algorith, and resign.
		    algo = (AlgorithmId)cert.get(X509CertImpl.SIG_ALG);
		    // The first signing records the algorithm of sigAlgName in the certificate. Copying it
		    // into the info and signing again makes the signed info name the same algorithm as the
		    // signature, instead of the one set before the first signing.
		    info.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM, algo);
		    cert = new X509CertImpl(info);
		    cert.sign(privateKey, sigAlgName);
		    return cert;
		}
	
	/**
	 * Returns true for any file.
	 */
	@Override
	public boolean isAcceptable(File file)
	{
		return true;
	}
}
