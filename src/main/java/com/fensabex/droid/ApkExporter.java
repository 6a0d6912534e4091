/*
 * Builds and signs an Android APK from a project folder on a background thread, showing progress
 * in a dialog and in an ongoing notification. exportApk first checks the manifest, main activity,
 * app name and the src and res folders on the caller's thread. It then starts a thread that runs
 * aidl, aapt, Java compilation, dexing, APK building and zip alignment in that order, stopping at
 * the first step that fails. Dialog and window changes from that thread are posted through the
 * Handler made in the constructor, while notification updates are sent directly. A failure stores
 * text in errorMessage and passes it with a ResultType to the activity's build output view.
 */
package com.fensabex.droid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.android.dex.DexException;
import com.dexer.tools.dex.DexCompiler;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.CompileMessagePanel.ResultType;
import com.fensabex.anacode.R;
import com.fensabex.dialogs.DialogHelper;
import com.fensabex.editor.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class ApkExporter {
	/**
	 * Replaced by a new dialog on each exportApk call; the posted runnables read whichever
	 * instance the field holds when they run.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Written on the build thread just before reportBuildFailure posts, and read later when the
	 * posted runnable runs on the handler's thread.
	 */
	private String errorMessage;
	/**
	 * All runnables posted here run one at a time on the handler's thread, in the order they were
	 * posted.
	 */
	private Handler handler;
	private Context context;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * A fixed id, so each notify replaces the same notification and cancel removes it.
	 */
	private final int notificationId = 7654293;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Holds the window brightness from before dimming; restoring it through the same handler queue
	 * makes the restore run after the save.
	 */
	private float savedBrightness;
	private NotificationManager notificationManager;

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so construct this on a thread
	 * that has one, normally the UI thread.
	 */
	public ApkExporter(Context context){
		this.context=context;
		handler=new Handler();
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		
	}
	
	/**
	 * Each failed precondition shows an alert and returns before any dialog or thread is created;
	 * the key and certificate are only forwarded to the APK builder.
	 */
	public void exportApk(final String projectDir,final PrivateKey privateKey,final X509Certificate certificate) {
		final BuildHelper.ManifestInfo manifestInfo = BuildHelper.findManifest(new File(projectDir));
		final String activityName;
		String appName;
		if (manifestInfo == null){
			DialogHelper.showAlert(this.context, "Info", "Project root folder not found! Missing AndroidManifest.xml file.");
			return;
		}
		
		if (manifestInfo.isProjectManifest){
			DialogHelper.showAlert(this.context, "Info", "Java project cannot be exported as an APK. To create an APK please create an Android project.");
			return;
		}
		
		activityName = BuildHelper.findMainClass(manifestInfo.directory, false);
		
		if (activityName==null){
			DialogHelper.showAlert(this.context, "Info", "Main activity name not found! Make sure AndroidManifest.xml is properly formated and contains an activity that's flagged as android.intent.action.MAIN.");
			return;
		}
		
		appName = BuildHelper.readAppName(manifestInfo.directory);
		
		if (appName == null){
			DialogHelper.showAlert(this.context, "Info", "Could not find project application name in strings! Strings resource file is missing the app_name string record.");
			return;
		}
		
		// For example, an app name of "My App" gives "MyApp", so the output becomes bin/MyApp.apk.
		final String appNameNoSpace = appName.replace(" ","");
		File sourceDir = new File(manifestInfo.directory + "/src");
		File resourceDir = new File(manifestInfo.directory + "/res");
		File assetDir = new File(manifestInfo.directory + "/assets");
		
		if (!sourceDir.exists()){
			DialogHelper.showAlert(this.context, "Error", "Folder \"src\" not found in project root folder. Please refer to the \"Run\" section in help to learn about the project folder structure required.");
			return;
		}
		
		if (!resourceDir.exists()){
			DialogHelper.showAlert(this.context, "Error", "Folder \"res\" not found in project root folder. Please refer to the \"Run\" section in help to learn about the project folder structure required.");
			return;
		}
		
		// Unlike src and res, a missing assets folder is not an error; it is created empty.
		if (!assetDir.exists()){
			assetDir.mkdirs();
		}
		
		progressDialog=new ProgressDialog(this.context);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setTitle("Building...");
		progressDialog.show();
		
		final File destFile = new File(manifestInfo.directory + "/bin/" + appNameNoSpace + ".apk");
		final File classFile = new File(manifestInfo.directory + "/bin/classes.dex");
		final File resourcesFile = new File(manifestInfo.directory + "/bin/resources.ap_");
		
		// Removing the previous APK and classes.dex keeps a failed build from leaving earlier
		// outputs in bin.
		if (destFile.exists()) destFile.delete();
		if (classFile.exists()) classFile.delete();
		
		// NOTE: not using resourcesFile
		
		ThreadGroup threadGroup = new ThreadGroup("threadGroup");
		// Runs in its own thread group as "buildThread"; the last argument asks for a stack of
		// 1000000 bytes, which the VM may ignore.
		Thread thread = new Thread(threadGroup,new Runnable() {
			
			@Override
			public void run() {
			
				try{
					PowerManager pm = (PowerManager) AnacodeActivity.getInstance().getSystemService(Context.POWER_SERVICE);               
		            // FULL_WAKE_LOCK keeps the screen and CPU on during the build, and
		            // ON_AFTER_RELEASE resets the screen timeout when the lock is released.
		            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DoNotDimScreen");
		            wakeLock.acquire();
		           
		            if(AnacodeActivity.getInstance().getSettings().isDimDisplay()){
		            	handler.post(new Runnable() {							
								@Override
								public void run() {
									Window window = AnacodeActivity.getInstance().getWindow();
									WindowManager.LayoutParams layoutParams = window.getAttributes();
									savedBrightness = layoutParams.screenBrightness;
									// Zero is the darkest setting; the earlier value, which may be
									// the "no override" value, is kept for the finally block.
									layoutParams.screenBrightness = 0f;
									window.setAttributes(layoutParams);
								}
							});
		            }
		            
					// step 1
					updateProgress("Running aidl...",0f);
					// Creates notificationBuilder, which every later updateNotificationText call
					// depends on, so this must come before them.
					showBuildNotification("Build", "Running aidl");
					
					// The filter also accepts directories so the recursive listing can descend
					// into subfolders. The list holds the .aidl files found there, and each one
					// is passed to runAidl.
					ArrayList<File> aidlFiles = (ArrayList<File>) FileUtils.listFilesRecursive(new File(manifestInfo.directory + "/src"), new FileFilter() {
						
						@Override
						public boolean accept(File pathname) {
							if (pathname.getName().endsWith(".aidl")) return true;
							if (pathname.isDirectory()) return true;
							return false;
						}
					});
					
					// Each .aidl file is compiled in list order, and the first nonzero result code
					// ends the build with that tool's error output.
					for (int i=0; i<aidlFiles.size(); i++){
						File file = aidlFiles.get(i);
						AidlResult aidlResult = BuildHelper.runAidl(file.getAbsolutePath(), manifestInfo.directory);
						if (aidlResult.getResultCode()!=0){
							// error
							hideProgress();
							cancelNotification();
							errorMessage = aidlResult.getErrorOutput();
							reportBuildFailure(ResultType.Aidl);
							return;
						}
					}
					
					
					// step 2
					updateProgress("Compiling resources...",20f);
					showBuildNotification("Build", "Compiling resources");
					
					// Resources are compiled only after all aidl files succeed; a nonzero code
					// reports aapt's error output.
					AaptResult aaptResult = BuildHelper.runAapt(appNameNoSpace, manifestInfo.directory);
					
					if (aaptResult.getResultCode() != 0){
						// error
						hideProgress();
						cancelNotification();
						errorMessage = aaptResult.getErrorOutput();
						reportBuildFailure(ResultType.Aapt);
						return;
					}
					
					// step 3
					updateProgress("Compiling javacode...",40f);
					updateNotificationText("Compiling...");
					
					// On false, the text collected in BuildHelper.compileLog becomes the failure
					// message.
					if (!BuildHelper.compileJava(manifestInfo.directory,activityName)){
						hideProgress();
						cancelNotification();
						errorMessage = BuildHelper.compileLog;
						reportBuildFailure(ResultType.Compile);
						return;
					}
					
					// step 4
					
					updateProgress("Running dexer...",60f);
					
					// Requests a garbage collection before dexing; an OutOfMemoryError during
					// dexing is handled below.
					Runtime.getRuntime().gc();
			    
					try{
						// dexAll returns an error count and reports its own progress through
						// buildListener; any count above zero fails with the dexer's collected
						// output.
						int errors = BuildHelper.dexAll(manifestInfo.directory,buildListener);
						if (errors > 0){
							Log.d("Anacode", "Dx error: " + errors);
							cancelNotification();
							hideProgress();
							errorMessage = DexCompiler.getErrorOutput().toString();
							reportBuildFailure(ResultType.Dex);
							return;
						}
					} 
					catch (DexException e){
						cancelNotification();
						hideProgress();
						FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, e);
						recordError(e, "Unexpected DexException");
						reportBuildFailure(ResultType.Dex);
						Log.d("Anacode", "DexException: " + e.getMessage());
						return;
					} 
					catch (RuntimeException e){
						cancelNotification();
						hideProgress();
						FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, e);
						recordError(e, "Unexpected RuntimeException");
						reportBuildFailure(ResultType.Dex);
						Log.d("Anacode", "RuntimeException: " + e.getMessage());
						return;
					}
					catch (Exception e){
						cancelNotification();
						hideProgress();
						FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, e);
						recordError(e, "Unexpected Exception");
						reportBuildFailure(ResultType.Dex);
						Log.d("Anacode", "Exception: " + e.getMessage());
						return;
					}
					catch (OutOfMemoryError e){
						cancelNotification();
						hideProgress();
						FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, e);
						recordError(e, "Unexpected OutOfMemoryError");
						reportBuildFailure(ResultType.Dex);
						Log.d("Anacode", "OutOfMemoryError: " + e.getMessage());
						return;
					}
					catch (Throwable e){
						cancelNotification();
						hideProgress();
						recordError(e, "Unexpected Exception");
						reportBuildFailure(ResultType.Dex);
						Log.d("Anacode", "Throwable: " + e.getMessage());
						return;
					}
					
					// step 5
					
					
					updateProgress("Creating apk...",80f);
					updateNotificationText("Creating apk...");					
					try{
						Log.d("Anacode", "Running apk builder");
						// Writes bin/MyApp_unaligned.apk for the "MyApp" example, and alignment
						// then writes the final bin/MyApp.apk from it.
						BuildHelper.buildApk(appNameNoSpace+"_unaligned", manifestInfo.directory, privateKey, certificate);
						updateProgress("Aligning apk...", 90f);
						updateNotificationText("Aligning apk...");
						
						BuildHelper.zipAlignApk(manifestInfo.directory, appNameNoSpace+ "_unaligned.apk",appNameNoSpace+ ".apk");
					}
					catch(Exception e){
						FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, e);
						Log.d("Anacode", "Apk exception: " + e.getMessage());
						errorMessage = e.getMessage();
						reportBuildFailure(ResultType.Apk);
						cancelNotification();
						hideProgress();
						return;
					}
					
				}
				catch (InternalError e){
					cancelNotification();
					hideProgress();
					FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath,e);
					Log.d("Anacode", "Internal error: " + e.getMessage());
					errorMessage = "Internal error: " + e.getMessage();
					reportBuildFailure(ResultType.Unknown);
					return;
				}
				catch (Exception e){
					cancelNotification();
					hideProgress();
					FileUtils.appendExceptionLog(BuildHelper.exceptionLogPath, e);
					errorMessage = "Internal exception: " + e.getMessage();
					Log.d("Anacode", "Exception: " + e.getMessage());
					reportBuildFailure(ResultType.Unknown);
					return;
				}
				finally{
					wakeLock.release();
					if(AnacodeActivity.getInstance().getSettings().isDimDisplay()){
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Window window = AnacodeActivity.getInstance().getWindow();
								WindowManager.LayoutParams layoutParams = window.getAttributes();
								layoutParams.screenBrightness = savedBrightness;
								window.setAttributes(layoutParams);
							}
						});
					}					
					
					// Also reached after failures, where the dialog and notification were already
					// hidden, so these repeat that cleanup.
					updateProgress("Done...",100f);
					cancelNotification();
					hideProgress();
				}
				
				// Reached only when the try finishes without returning and without an uncaught
				// throwable.
				handler.post(new Runnable() {					
					@Override
					public void run() {
						DialogHelper.showAlert(context, "Info", "Application export succesful. Export location: bin/" + appNameNoSpace + ".apk");
					}
				});
				
				
			}
		},"buildThread",1000000L);
		
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		
	}
	
	/**
	 * Prefers the throwable's own message and falls back to defaultMessage when getMessage returns
	 * null.
	 */
	private void recordError(Throwable e, String defaultMessage){
		if (e.getMessage() != null){
			errorMessage = e.getMessage();
		}
		else{
			errorMessage = defaultMessage;
		}
		
	}
	
	/**
	 * Passed to dexAll so the dexer's progress messages reach both the dialog and the
	 * notification.
	 */
	BuildHelper.ProgressListener buildListener = new BuildHelper.ProgressListener() {
		
		@Override
		public void onProgress(String message, float percents) {
			updateProgress(message, percents);
			updateNotificationText(message);
		}
	};
	
	/**
	 * Ongoing and not auto-cancelled, so it stays until cancelNotification removes it.
	 */
	private void showBuildNotification(String title,String message){
		
		notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		
		// tapping the notification opens the main activity
		Intent resultIntent = new Intent(AnacodeActivity.getInstance(),AnacodeActivity.class);
		// Uses request code 0 and no flags.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
		
		notificationBuilder.setContentIntent(resultPendingIntent);		
		notificationBuilder.setSmallIcon(R.anim.buildanim);			
		Notification notification = notificationBuilder.build();		
		notificationManager.notify(notificationId, notification);	
	}
	
	/**
	 * Rebuilds from the existing builder and notifies with the same id, changing only the text of
	 * the shown notification.
	 */
	private void updateNotificationText(String message){
		notificationBuilder.setContentText(message);
		notificationManager.notify(notificationId, notificationBuilder.build());		
	}
	
	private void cancelNotification(){
		notificationManager.cancel(notificationId);
	}
	
	/**
	 * Posted so the dialog is changed on the handler's thread; the cast truncates, so 42.7 would
	 * show as 42 of the maximum 100.
	 */
	private void updateProgress(final String message,final float percents){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				progressDialog.setTitle(message);
				progressDialog.setProgress((int)percents);
			}
		});
	}
	
	private void hideProgress(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Each export creates a fresh dialog in exportApk, so the finished one is dismissed.
				progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Runs later on the handler's thread and reads errorMessage as it stands then, paired with the
	 * failing step's type.
	 */
	private void reportBuildFailure(final ResultType type){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				AnacodeActivity.getInstance().showBuildOutput(errorMessage, type);
			}
		});
	}


}
