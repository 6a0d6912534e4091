/*
 * Builds a user project found from a path on the device, either as an Android APK or as a console
 * program, then installs or runs the result. build validates the project folders on the calling
 * thread, shows a progress dialog and starts a worker thread. That thread runs each step through
 * BuildHelper in order (aidl, resource compilation, Java compilation, dexing, APK packaging and
 * signing), stopping at the first failure. Progress, error output and notifications reach the UI
 * by posting runnables to a Handler. Fields such as errorMessage, wakeLock and savedBrightness are
 * shared between the worker thread and those runnables.
 */
package com.fensabex.droid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.android.dex.DexException;
import com.dexer.tools.dex.DexCompiler;
import com.fensabex.execution.AnacodeConfig;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.anacode.CompileMessagePanel.ResultType;
import com.fensabex.dialogs.DialogHelper;
import com.fensabex.dialogs.ExecSettingsDialog;
import com.fensabex.editor.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AppBuilder {
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that built this
	 * object; every runnable posted through it runs there.
	 */
	private Handler handler;
	/**
	 * Created anew by each build call; updateProgress and hideProgress expect it to be set before
	 * they run.
	 */
	private ProgressDialog progressDialog;
	private Context context;
	/**
	 * Written by the worker thread just before showBuildError posts; the posted runnable reads the
	 * field when it runs rather than a copy.
	 */
	private String errorMessage;
	
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * The fixed id under which the build notification is posted, replaced and cancelled, so at
	 * most one build notification is shown at a time.
	 */
	private final int notificationId = 7654293;
	
	/**
	 * Passed to BuildHelper.dexAll so that dexer progress updates both the dialog and the
	 * notification; updateNotification needs notificationBuilder, which showNotification sets
	 * earlier in every build path.
	 */
	BuildHelper.ProgressListener progressListener = new BuildHelper.ProgressListener() {
		
		@Override
		public void onProgress(String message, float progress) {
			
			updateProgress(message, progress);
			updateNotification(message);
		}
	};
	
	public AppBuilder(Context context) {
		this.context = context;
		handler = new Handler();
		notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Parses the first X.509 certificate in the file; the finally block closes the stream whether
	 * parsing succeeds or throws.
	 */
	public X509Certificate loadCertificate(String path) throws IOException, CertificateException {
    	InputStream inStream = new FileInputStream(new File(path));
    	try {
    	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	    return (X509Certificate)cf.generateCertificate(inStream);
    	} finally {
    	    inStream.close();
    	}
    }
	
	/**
	 * Copies the stream in chunks of up to 2048 bytes until read returns -1; a 5000-byte stream
	 * takes reads of 2048, 2048 and 904 bytes. The stream is left open for the caller to close.
	 */
	public byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream output = new  ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int num = is.read(buffer);
        while (num != -1){
            output.write(buffer, 0, num);
            num = is.read(buffer);
        }

        return (output.toByteArray());
	}
	
	/**
	 * Returns null when the bytes do not parse as an EncryptedPrivateKeyInfo, which tells
	 * loadPrivateKey to treat them as a plain PKCS#8 key. Otherwise it derives a PBE key from the
	 * password and decrypts with the algorithm named in the encrypted data.
	 */
	private KeySpec decryptKeySpec(byte[] encoded,String password){
		try{
			EncryptedPrivateKeyInfo encryptPrivateKeyInfo = null;
			try {
				encryptPrivateKeyInfo = new EncryptedPrivateKeyInfo(encoded);
			} catch (IOException ex) {
				// not an encrypted key
				return null;
			}
			char[] passwordChars = password.toCharArray();
			SecretKeyFactory secFac = SecretKeyFactory.getInstance(encryptPrivateKeyInfo.getAlgName());
			SecretKey pbeKey = secFac.generateSecret(new PBEKeySpec(passwordChars));
			Cipher cipher = Cipher.getInstance(encryptPrivateKeyInfo.getAlgName());
			// The algorithm parameters (salt, iteration count) come from the encrypted key itself.
			cipher.init(Cipher.DECRYPT_MODE, pbeKey, encryptPrivateKeyInfo.getAlgParameters());
			try {
				return encryptPrivateKeyInfo.getKeySpec(cipher);
			} catch (InvalidKeySpecException ike) {
				throw ike;
			}
		} catch (GeneralSecurityException gse) {
			// Crypto failures leave as the original checked exception even though this method
			// declares none; the leading throw only tells the compiler that control never
			// continues.
			throw AppBuilder.<RuntimeException>rethrowUnchecked(gse);
		}
	}
	
	/**
	 * Reads the whole file, tries to decrypt it, and otherwise uses the raw bytes as a PKCS#8
	 * spec. The key is parsed as RSA first and as DSA only if RSA rejects it; if DSA also rejects
	 * it, that InvalidKeySpecException propagates.
	 */
	public PrivateKey loadPrivateKey(String path, String password) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		
    	FileInputStream fi = new FileInputStream(new File(path));
    	DataInputStream dis = new DataInputStream(fi);
    	
    	try {
	    	byte[] encdata = readAllBytes(dis);
	    	KeySpec keySpec = decryptKeySpec(encdata, password);
	    	if (keySpec == null)
	    		keySpec = new PKCS8EncodedKeySpec(encdata);
	    	
	    	PrivateKey privateKey = null;
	    	
	    	try {
		    	KeyFactory kf = KeyFactory.getInstance("RSA");
		    	privateKey = kf.generatePrivate(keySpec);
	    	} catch(InvalidKeySpecException ikse) {
	    		KeyFactory kf = KeyFactory.getInstance("DSA");
		    	privateKey = kf.generatePrivate(keySpec);
	    	}
	    	
	    	return privateKey;
    	} finally {
    		// Closing the DataInputStream also closes the wrapped FileInputStream.
    		dis.close();
    	}
    }
	
	/**
	 * The float is cast to int when applied, so 59.9 shows as 59 on a dialog whose maximum is 100.
	 */
	private void updateProgress(final String title, final float progress) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				progressDialog.setTitle(title);
				progressDialog.setProgress((int)progress);
			}
		});		
	}
	
	private void hideProgress() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * The result type tells the activity's build output which step failed.
	 */
	private void showBuildError(final ResultType type) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				AnacodeActivity.getInstance().showBuildOutput(errorMessage, type);
			}
		});
	}
	
	/**
	 * Stops with an alert, before any thread starts, when the manifest, main class or app name
	 * cannot be found. Console projects are those with a ProjectManifest.xml; they skip aidl,
	 * resources and APK packaging and are run on Dalvik instead of installed.
	 */
	public void build(final String path) {
	
		BuildHelper.ManifestInfo manifestInfo = BuildHelper.findManifest(new File(path));
		
		if (manifestInfo == null) {
		
			DialogHelper.showAlert(context, "Info", "Project root folder not found! Missing AndroidManifest.xml/ProjectManifest.xml file.");
			return;
		}
		
		final boolean consoleProject = manifestInfo.isProjectManifest;
		
		final String mainClassName = BuildHelper.findMainClass(manifestInfo.directory, consoleProject);
		
		if (mainClassName == null) {
			
			if (consoleProject)
				DialogHelper.showAlert(context, "Info", "Main class name not found! Make sure ProjectManifest.xml is properly formated and contains a main class name in the appname attribute of application element. Please refer to the article on how to run Java programs using Anacode IDE at: http://www.devtools.example/blog");
			else
				DialogHelper.showAlert(context, "Info", "Main activity name not found! Make sure AndroidManifest.xml is properly formated and contains an activity that's flagged as android.intent.action.MAIN.");
			return;
		}
		
		final String appName;
		
		if (consoleProject)
			appName = mainClassName;
		else 
			appName = BuildHelper.readAppName(manifestInfo.directory);
		
		if (appName == null) {
			
			DialogHelper.showAlert(context, "Info", "Could not find project application name in strings! Strings resource file is missing the app_name string record.");
			return;
		}
		
		// Spaces are removed so that an app named "My App" produces bin/MyApp.apk.
		final String apkName = appName.replace(" ", "");
		
		File src = new File(manifestInfo.directory + "/src");
		File res = new File(manifestInfo.directory + "/res");
		File assets = new File(manifestInfo.directory + "/assets");
		File gen = new File(manifestInfo.directory + "/gen");
		
		if (!src.exists())
			src.mkdirs();
		
		// Only Android projects require res; console projects can build without it.
		if (!res.exists() && !consoleProject) {
			
			DialogHelper.showAlert(context, "Error", "Folder \"res\" not found in project root folder. Please refer to the \"Run\" section in help to learn about the project folder structure required.");
			return;
		}
		
		if (!assets.exists() && !consoleProject)
			assets.mkdirs();
		
		if (!gen.exists())
			gen.mkdirs();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setTitle("Building...");
		progressDialog.show();
		
		final File apkFile = new File(manifestInfo.directory + "/bin/" + apkName + ".apk");
		final File dexFile = new File(manifestInfo.directory + "/bin/classes.dex");
		File resFile = new File(manifestInfo.directory + "/bin/resources.ap_");
		final File dexZipFile = new File(manifestInfo.directory + "/bin/classes.dex.zip");
		
		// Old outputs are deleted before building, so the later existence checks on classes.dex
		// can only find a file written by this build.
		if (apkFile.exists())
			apkFile.delete();
		
		if (dexFile.exists())
			dexFile.delete();
		
		if (dexZipFile.exists())
			dexZipFile.delete();
		
		ThreadGroup threadGroup = new ThreadGroup("threadGroup");
				
		// The build runs off the calling thread with a requested stack size of 1,000,000 bytes;
		// every UI change inside it goes through handler.
		Thread buildThread = new Thread(threadGroup, new Runnable() {
			
			@Override
			public void run() {
				try {
					
					PowerManager pm = (PowerManager)AnacodeActivity.getInstance().getSystemService(Context.POWER_SERVICE);
				    // The wake lock keeps the screen on during the build and is released in the
				    // finally block on every exit from the try, including the error returns.
				    wakeLock = pm.newWakeLock(
				    		PowerManager.FULL_WAKE_LOCK |
				    			PowerManager.ON_AFTER_RELEASE,
				    			"DoNotDimScreen");
					
				    wakeLock.acquire();
				    
				    if (AnacodeActivity.getInstance().getSettings().isDimDisplay())
				    	handler.post(new Runnable() {
							
							@Override
							public void run() {
				    
							    Window w = AnacodeActivity.getInstance().getWindow();
							    WindowManager.LayoutParams params = w.getAttributes();
							    // The current brightness is saved before setting 0.0, and the
							    // finally block restores it, but only when the dim-display setting
							    // is still on at that point.
							    savedBrightness = params.screenBrightness;
							    params.screenBrightness = 0.0f;
							    w.setAttributes(params);
							}
						});
				    
					// Progress for Android projects goes 0, 20, 40, 60, 80 and then 100 for aidl,
					// resources, compile, dex, APK and done. Console projects start at compile
					// with 0, then 50, then 100.
					if (!consoleProject) {
					
						updateProgress("Running aidl...", 0.0f);
						showNotification("Build", "Running aidl");
						
						// Directories are accepted by the filter as well, presumably so that the
						// recursive listing descends into them; the first aidl file that fails
						// ends the build with its error output.
						ArrayList<File> aidlFiles = (ArrayList<File>)FileUtils.listFilesRecursive(
								new File(manifestInfo.directory + "/src"), 
								new FileFilter() {
									
									@Override
									public boolean accept(File file) {
										
										return file.getName().endsWith(".aidl") || file.isDirectory();
									}
								}
						);
						
						for (int aidlFileInd = 0; aidlFileInd < aidlFiles.size(); aidlFileInd++) {
							
							AidlResult aidlResult = BuildHelper.runAidl(
									aidlFiles.get(aidlFileInd).getAbsolutePath(),
									manifestInfo.directory
							);
							
							if (aidlResult.getResultCode() != 0) {
								
								hideProgress();
								clearNotification();
								
								errorMessage = aidlResult.getErrorOutput();
								
								showBuildError(ResultType.Aidl);
								
								return;
							}
						}
						
						updateProgress("Compiling resources...", 20.0f);
						showNotification("Build", "Compiling resources");
						
						AaptResult aaptResult = BuildHelper.runAapt(apkName, manifestInfo.directory);
						
						if (aaptResult.getResultCode() != 0) {
							
							hideProgress();
							clearNotification();
							
							errorMessage = aaptResult.getErrorOutput();
							
							showBuildError(ResultType.Aapt);
							
							return;
						}
					}
					
					updateProgress("Compiling javacode...", consoleProject ? 0.0f : 40.0f);
					
					// Console builds post the first notification here. Android builds already
					// posted one during the aidl step, so they only update its text.
					if (consoleProject)
						showNotification("Build", "Compiling...");
					else
						updateNotification("Compiling...");
					
					boolean compileSuccess = BuildHelper.compileJava(manifestInfo.directory, mainClassName);
					
					if (!compileSuccess) {
						
						hideProgress();
						clearNotification();
						
						errorMessage = BuildHelper.compileLog;
						
						showBuildError(ResultType.Compile);
						
						return;					
					}
					
					updateProgress("Running dexer...", consoleProject ? 50.0f : 60.0f);
	        		
					// Requests garbage collection right before the memory-heavy dexing step.
					System.gc();
	        		
	        		// Each failure branch clears the notification, hides the dialog, stores a
	        		// message through recordError and reports a Dex failure. The catch order
	        		// matters: DexException before the broader RuntimeException and Exception, and
	        		// OutOfMemoryError before Throwable. The Throwable branch does not write the
	        		// exception log.
	        		try {
						int dexCode = BuildHelper.dexAll(manifestInfo.directory, progressListener);
						
						// A positive return code is a dexer failure whose text is taken from
						// DexCompiler's error output.
						if (dexCode > 0) {
							
							Log.d("Anacode", "Dx error: " + dexCode);
							
							clearNotification();
							hideProgress();
							
							errorMessage = DexCompiler.getErrorOutput().toString();
							Log.d("Anacode", errorMessage);
							
							showBuildError(ResultType.Dex);
							
							return;
						}
					} catch(DexException dxe) {
						
						clearNotification();
						hideProgress();
						
						FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, dxe);
						
						recordError(dxe, "Unexpected DexException");
						
						showBuildError(ResultType.Dex);
						
						Log.d("Anacode", "DexException: " + errorMessage);
						
						return;
					} catch (RuntimeException rte) {
						
						clearNotification();
						hideProgress();
						
						FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, rte);
						
						recordError(rte, "Unexpected RuntimeException");

						showBuildError(ResultType.Dex);

						Log.d("Anacode", "RuntimeException: " + errorMessage);
						
						return;
					} catch (Exception e) {
						
						clearNotification();
						hideProgress();
						
						FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, e);
						
						recordError(e, "Unexpected Exception");
						
						showBuildError(ResultType.Dex);
						
						Log.d("Anacode", "Exception: " + errorMessage);
						
						return;
					} catch (OutOfMemoryError oome) {

						clearNotification();
						hideProgress();
						
						FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, oome);
						
						recordError(oome, "Unexpected OutOfMemoryError");
						
						showBuildError(ResultType.Dex);
						
						Log.d("Anacode", "OutOfMemoryError: " + errorMessage);
						
						return;
					} catch (Throwable t) {

						clearNotification();
						hideProgress();
						
						recordError(t, "Unexpected Exception");
						
						showBuildError(ResultType.Dex);
						
						Log.d("Anacode", "Throwable: " + errorMessage);
						
						return;
					}
					
					if (!consoleProject) {
						
						updateProgress("Creating apk...", 80.0f);
						updateNotification("Creating apk...");
						
						try {
							Log.d("Anacode", "Running apk builder");
							
							// The signing key and certificate come from fixed paths on external
							// storage, with a null password. Any exception from loading or
							// packaging is reported as an APK failure.
							PrivateKey privateKey = loadPrivateKey("/sdcard/.anacode/keys/testkey.pk8", null);
							X509Certificate certificate = loadCertificate("/sdcard/.anacode/keys/testkey.x509.pem");
							
							BuildHelper.buildApk(apkName, manifestInfo.directory, privateKey, certificate);
						} catch(Exception e) {
							
							FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, e);
							
							Log.d("Anacode", "Apk exception: " + e.getMessage());
							
							errorMessage = e.getMessage();
							
							showBuildError(ResultType.Apk);
							clearNotification();
							hideProgress();
							
							return;
						}
					}
				} catch(InternalError ite) {
					
					clearNotification();
					hideProgress();
					
					FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, ite);
					
					Log.d("Anacode", "Internal error: " + ite.getMessage());
					
					errorMessage = "Internal error: " + ite.getMessage();
					
					showBuildError(ResultType.Unknown);
					
					return;
					
				} catch (Exception e) {
					
					clearNotification();
					hideProgress();

					FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, e);
					
					errorMessage = "Internal exception: " + e.getMessage();
					
					Log.d("Anacode", "Exception: " + e.getMessage());
					
					showBuildError(ResultType.Unknown);
					
					return;
				} finally {
					wakeLock.release();
					
					if (AnacodeActivity.getInstance().getSettings().isDimDisplay())
						handler.post(new Runnable() {
							
							@Override
							public void run() {
				    
							    Window w = AnacodeActivity.getInstance().getWindow();
							    WindowManager.LayoutParams params = w.getAttributes();
							    params.screenBrightness = savedBrightness;
							    w.setAttributes(params);
							}
						});
					
					// This runs after errors too, so the dialog and notification are dismissed
					// again on failure paths.
					updateProgress("Done...", 100.0f);
					
					clearNotification();
					
					hideProgress();
				}
				
				// Reached only when the try block finished without returning, meaning every step
				// succeeded.
				if (!consoleProject) {
					
					// From API 24, exposing a file URI to another app throws, so the APK is shared
					// through a FileProvider content URI with a read grant. The authority is the
					// app's package name plus ".provider".
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						
						Intent install = new Intent(Intent.ACTION_VIEW);
						File file = new File(manifestInfo.directory + "/bin/" + apkName + ".apk");
						String packageName = AnacodeActivity.getInstance().getApplicationContext().getPackageName() + ".provider";
						Uri apkURI = FileProvider.getUriForFile(AnacodeActivity.getInstance(), packageName, file);
						install.setDataAndType(apkURI, "application/vnd.android.package-archive");
						install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						AnacodeActivity.getInstance().startActivity(install);						
					} else {
					
						final Intent install = new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(Uri.fromFile(new File(manifestInfo.directory + "/bin/" + apkName + ".apk")), "application/vnd.android.package-archive");
					
						AnacodeActivity.getInstance().startActivity(install);
					}
				} else {
					
					// A null command means no saved run configuration exists, so the user is asked
					// for arguments in a dialog before the program is run. Otherwise the stored
					// arguments are used directly.
					final AnacodeConfig.Command command = AnacodeConfig.loadConfig(manifestInfo.directory);
					
					if (command == null) {
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								new ExecSettingsDialog(AnacodeActivity.getInstance(), manifestInfo.directory + "/bin", true, new ExecSettingsDialog.ExecSubmitListener() {
									
									@Override
									public void onExecSubmitted(String title, String[] arguments, String pname, ExecSettingsDialog.ExecType type) {
										try {
										
											final String dexPath = manifestInfo.directory + "/bin/classes.dex";
											final File dexFile = new File(dexPath);
										
											// The program is started only if dexing produced
											// classes.dex; failures from the executor are shown as
											// an alert instead of being thrown out of the UI
											// callback.
											if (dexFile.exists()) {
											
												Log.v("Anacode", dexPath);
											
												AnacodeActivity.getInstance().getTerminalExecutor().runDalvik(dexFile.getAbsolutePath(), mainClassName, arguments);
											}
										
										} catch(Exception e) {
											DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", e.getMessage());
										}
									}
								}).show();
							}
						});
					} else {
						try {
						
							final File dexFile = new File(manifestInfo.directory + "/bin/classes.dex");
						
							if (dexFile.exists()) {
								
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										try {
											Log.v("Anacode", dexFile.getAbsolutePath());
								
											AnacodeActivity.getInstance().getTerminalExecutor().runDalvik(dexFile.getAbsolutePath(), mainClassName, command.getArgs());
										} catch(Exception e) {
											DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", e.getMessage());
										}
									}
								});
							}
						
						} catch(Exception e) {
							DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", e.getMessage());
						}
					}
				}
			}
		}, "buildThread", 1000000L);
		
		buildThread.setPriority(Thread.MAX_PRIORITY);
		
		buildThread.start();
	}
	
	/**
	 * Falls back to the default text when the throwable has no message, so the build output never
	 * receives a null message from this path.
	 */
	private void recordError(Throwable ex, String defaultMessage) {
		
		String message;
		
		if (ex.getMessage() != null)
			message = ex.getMessage();
		else
			message = defaultMessage;
		
		errorMessage = message;
	}
	
	/**
	 * Written and read only inside runnables posted to handler, which saves the brightness before
	 * dimming and restores it afterwards.
	 */
	private float savedBrightness;
	/**
	 * Kept in a field so the finally block of the worker thread can release the lock it acquired.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Each call starts a fresh builder that updateNotification then reuses. The notification is
	 * ongoing and not auto-cancelled, so it stays until clearNotification. Tapping it opens
	 * AnacodeActivity.
	 */
	private void showNotification(String title, String text) {
		
		notificationBuilder = new NotificationCompat.Builder(context);
		
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(text);
		notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(AnacodeActivity.getInstance(), AnacodeActivity.class), 0));		
		notificationBuilder.setSmallIcon(R.anim.buildanim);
		Notification notification = notificationBuilder.build();
		notificationManager.notify(notificationId, notification);
	}
	
	/**
	 * Runs directly on the calling thread, unlike the dialog updates. Reposting under the same id
	 * replaces the text of the existing notification.
	 */
	private void updateNotification(String text) {
		
		notificationBuilder.setContentText(text);
		notificationManager.notify(notificationId, notificationBuilder.build());
	}
	
	/**
	 * The cancel is posted, so it runs after any dialog and error runnables posted before it.
	 */
	private void clearNotification() {
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				notificationManager.cancel(notificationId);
			}
		});
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Because T is erased, no cast is made at run time, and the original exception object is
		// thrown unchanged.
		throw (T) thrown;
	}
}
