/*
 * Unpacks a bundled ARM gcc toolchain into the app's data directory, then compiles single C/C++
 * files with g++ or builds a directory with make, and runs the result in the app's terminal.
 * installToolchain sets the static toolchainDir, and every later path depends on it, so it must
 * finish before compile, build or getTerminfoDir give usable paths. Each build runs on its own
 * thread. It saves both output streams to log files, posts dialog and result updates through the
 * handler, shows stderr when it holds errors or warnings, and runs the program when it holds no
 * errors. An AnacodeConfig found in the source directory chooses which program runs and with what
 * arguments.
 */
package com.obdeza.build;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.fensabex.execution.AnacodeConfig;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.CompileMessagePanel.ResultType;
import com.fensabex.dialogs.DialogHelper;
import com.fensabex.dialogs.ExecSettingsDialog;
import com.fensabex.editor.FileUtils;

import java.io.File;

/**
 * A helper class for building and executing C/C++ applications on Android
 */
public class CppBuildHelper {

	/**
	 * Created by showProgress at the start of each compile or build and cancelled once the tool
	 * returns; a new call replaces the reference.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Posts work from the build threads back to the thread that constructed this helper.
	 */
	private Handler handler; 
	
	/** The toolchain directory path */
	private static String toolchainDir;
		
	/** Constructs the CppBuildHelper instance */
	public CppBuildHelper() {
		// Handler() binds to the constructing thread's Looper, so construction must happen on the
		// UI thread for the posted dialog work to run there.
		handler = new Handler();
	}
	
	/** Installs the C++ build toolchain from the bundled asset archive */
	public static void installToolchain() {
		// Unzipping runs on a separate thread so the caller returns at once; callers get no signal
		// when it ends.
		Thread installToolchainThread = new Thread(new Runnable() {
			@Override
			public void run() {				
				try {
					FileUtils.runCommand("ls", null);
					
					PackageManager manager = AnacodeActivity.getInstance().getPackageManager();
					PackageInfo info = manager.getPackageInfo(AnacodeActivity.getInstance().getPackageName(), 0);
					
					// The app's private data directory. The toolchain is extracted here, compiled
					// programs are written here, and terminfo is looked up under it.
					CppBuildHelper.toolchainDir = info.applicationInfo.dataDir;	
						
					// Extracted tools arrive without execute permission, so each bin directory is
					// made executable, and writable by the owner alone, before g++ or make can be
					// launched.
					if (FileUtils.extractAssetZip(AnacodeActivity.getInstance(), "arm-linux-androideabi-4.6.zip", CppBuildHelper.toolchainDir)) {
						FileUtils.runCommand("chmod -R 755 " + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/bin", null);
						FileUtils.runCommand("chmod -R 755 " + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/arm-linux-androideabi/bin", null);
						FileUtils.runCommand("chmod -R 755 " + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/libexec/gcc/arm-linux-androideabi/4.6", null);
					}
				}
				catch(Exception e) {
					// A failure is only logged. The extracted archive is then deleted, and errors
					// from that deletion are ignored.
					Log.e("Anacode", "Error while initializing CPPBuildHelper: " + e.getMessage());
					try {
						FileUtils.runCommand("rm -f -r " + toolchainDir + "/arm-linux-androideabi-4.6.zip", null);
					}
					catch(Exception e1) {}
				}
			}			
		});
		installToolchainThread.setPriority(Thread.MIN_PRIORITY);
		installToolchainThread.start();
	}
	
	/** 
	 * Compiles a single C/C++ source file and runs the result when there are no errors
	 * 
	 * Requires the toolchain set up by installToolchain()
	 * */
	public void compile(final String path) {		
		// Shown before the worker starts; a successful run posts its cancel, and the catch cancels
		// it directly.
		showProgress("Compiling...");
				
		int stacksize = 1000000; // set the buildthread stack to 1M 
		ThreadGroup threadGroup = new ThreadGroup("threadGroup");

	 	Thread buildThread = new Thread(threadGroup, new Runnable() {

 			@Override
	 		public void run() {
 				File sourceFile = new File(path);
 				// Keeps the trailing slash: "/sdcard/p/main.cpp" gives "/sdcard/p/", which is used
 				// as TMPDIR and as the config lookup directory.
 				String fileDir = sourceFile.getPath().substring(0, sourceFile.getPath().lastIndexOf('/') + 1);
				String fileName = sourceFile.getName();  
				// Cuts at the first dot, so "a.test.cpp" becomes "a"; a name with no dot is kept
				// whole.
				String fileNameWithoutExt = fileName.indexOf('.') < 0 ? fileName : fileName.substring(0, fileName.indexOf('.'));				
				
	 			try {
	 				FileUtils.runCommand(new String[]{"rm", "-f", fileNameWithoutExt}, null, null);
	 				 
	 				// The executable goes into toolchainDir, not next to the source:
	 				// "/sdcard/p/main.cpp" becomes toolchainDir + "/main". "-pie" builds a
	 				// position-independent executable.
	 				String[] commandLine = new String[]{toolchainDir +  "/arm-linux-androideabi-4.6/prebuilt/linux-arm/arm-linux-androideabi/bin/g++",
	 						"-pie", "-Wall", "-I" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/sysroot/usr/include",
	 						"--sysroot=" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/sysroot", 
	 						"-L" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/lib/gcc/arm-linux-androideabi/4.6", 
	 						"-L" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/sysroot/usr/lib", 
	 						"-o" + toolchainDir + "/" + fileNameWithoutExt,
	 						sourceFile.getPath()};
	 				// Puts the gcc libexec directory and both toolchain bin directories on PATH so
	 				// g++ can find its helper programs, and sends temporary files to the source
	 				// directory.
	 				String envp[] = {"PATH=$PATH:" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/libexec/gcc/arm-linux-androideabi/4.6:" + 
	 								 toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/arm-linux-androideabi/bin:" +
	 								 toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/bin", "TMPDIR=" + fileDir};

	 				final String[] output;

	 				// output[0] is saved as cppstd.log and output[1] as cpperr.log; only output[1]
	 				// decides the outcome.
	 				output = FileUtils.runCommand(commandLine, envp, null);

	 				FileUtils.writeTextFile("/sdcard/.anacode/cppstd.log", false, output[0]);
	 				FileUtils.writeTextFile("/sdcard/.anacode/cpperr.log", false, output[1]);
	 				
	 				handler.post(new Runnable() {
		 				public void run() {
		 					progressDialog.cancel();
		 				}
	 				});
			 		
	 				// Any "error:" in stderr sends it to the message panel and the program is not
	 				// run.
	 				if (output[1].contains("error:")) {
	 					handler.post(new Runnable(){
				 			public void run() {
				 				AnacodeActivity.getInstance().showBuildOutput(output[1], ResultType.Gcc);
				 			}
				 		});
	 				}
	 				else {
	 					// Warnings are shown, but the program still runs.
	 					if (output[1].contains("warning:")) {
	 						handler.post(new Runnable(){
				 				public void run() {
				 					AnacodeActivity.getInstance().showBuildOutput(output[1], ResultType.Gcc);
				 				}
				 			});
	 					}
	 				
	 					// With no config, the compiled file runs without arguments. A config may
	 					// name another file in toolchainDir; an empty or null name falls back to
	 					// the source file's stem.
	 					final AnacodeConfig.Command command = AnacodeConfig.loadConfig(fileDir);
		 				if (command == null) {
		 					AnacodeActivity.getInstance().getTerminalExecutor().runScript(toolchainDir + "/" + fileNameWithoutExt, null);
		 				}
		 				else {
		 					String execName = command.getName();		 				
		 					if (execName == null || execName.isEmpty()) {
		 						execName = fileNameWithoutExt;
		 					}
		 				
		 					AnacodeActivity.getInstance().getTerminalExecutor().runScript(toolchainDir + "/" + execName, command.getArgs());
		 				}
	 				}
	 			}
	 			catch(Exception e) {
	 				Log.e("Anacode", e.getMessage());
	 				progressDialog.cancel();
	 			}
	 		}
	 	}, "CompileThread", stacksize);
	 	
	 	buildThread.setPriority(Thread.MAX_PRIORITY);
	 	buildThread.start();
	}

	/** Builds an application with "make" and runs it when there are no errors */
	public void build(final String makefilePath) {

		// Same flow as compile, except make runs in the makefile's directory and the executable is
		// taken from there.
		showProgress("Building...");

		int stacksize = 1000000; // set the buildthread stack to 1M 
		ThreadGroup threadGroup = new ThreadGroup("threadGroup");

	 	Thread buildThread = new Thread(threadGroup, new Runnable() {

	 		@Override
	 		public void run() {
	 			try {
					// Used as make's working directory and as the config lookup directory, so make
					// reads the makefile it finds there.
					String dir = new File(makefilePath).getParent();					
					
					// A variable given on make's command line overrides assignments to it in the
					// makefile, so every rule that uses CFLAGS gets the toolchain include and
					// library paths.
					String commandLine[] = new String[]{toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/arm-linux-androideabi/bin/make", 
							"CFLAGS= -Wall -pie -I" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/sysroot/usr/include" + 
									" --sysroot=" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/sysroot" + 
									" -L" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/lib/gcc/arm-linux-androideabi/4.6"
									 +  " -L" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/sysroot/usr/lib"};
					// Unlike compile, /system/bin is added so makefile recipes can reach the
					// device's shell tools.
					String envp[] = new String[]{"PATH=$PATH:" + toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/libexec/gcc/arm-linux-androideabi/4.6:" + 
													toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/arm-linux-androideabi/bin:" +
													toolchainDir + "/arm-linux-androideabi-4.6/prebuilt/linux-arm/bin:/system/bin"};
					
					File workingDir = new File(dir);

					final String[] output = FileUtils.runCommand(commandLine, envp, workingDir); 				
	 				
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.cancel();
						}
					});
	 				
			 		FileUtils.writeTextFile("/sdcard/.anacode/cppstd.log", false, output[0]);
			 		FileUtils.writeTextFile("/sdcard/.anacode/cpperr.log", false, output[1]);
			 		
			 		// if something isn't okay 
			 		if (output[1].contains("error:") ||
		 				output[1].contains("Makefile:") ||
		 				output[1].contains("Error")) {
			 			handler.post(new Runnable(){
				 			public void run() {
				 				AnacodeActivity.getInstance().showBuildOutput(output[1], ResultType.Gcc);
				 			}
				 		});
			 		}
			 		else {
			 			if (output[1].contains("warning:")) {
			 				handler.post(new Runnable(){
			 					public void run() {
			 						AnacodeActivity.getInstance().showBuildOutput(output[1], ResultType.Gcc);
			 					}
			 				});
			 			}
		 				
	 					final AnacodeConfig.Command command = AnacodeConfig.loadConfig(dir);
		 				if (command == null) {
		 					// With no config, a dialog on the UI thread asks the user which file
		 					// to run.
		 					handler.post(new Runnable(){
		 						public void run() {		 						
		 							ExecSettingsDialog dlg = new ExecSettingsDialog(AnacodeActivity.getInstance(), makefilePath, false, new ExecSettingsDialog.ExecSubmitListener() {									
										@Override
										public void onExecSubmitted(String file, String[] args, String directory, ExecSettingsDialog.ExecType type) {
											try	{										    
												String path = directory + "/" + file;
												File executable = new File(path);
												// Only an existing file of type EXECUTABLE is copied
												// into toolchainDir and launched from that copy.
												if (executable.exists() && (type == ExecSettingsDialog.ExecType.EXECUTABLE)) {
													FileUtils.runCommand(new String[]{"cp", path, toolchainDir}, null, null);
													AnacodeActivity.getInstance().getTerminalExecutor().runScript(toolchainDir + "/" + file, args);
												}
											
												// A missing file shows the build output instead,
												// since the build probably did not produce it.
												if (!executable.exists()) {
													AnacodeActivity.getInstance().showBuildOutput(output[1], ResultType.Gcc);
												}
											} 
											catch (Exception e) {
												DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", e.getMessage());
											}
										}
									});
		 							dlg.show();
		 						}
		 					});
		 				}
		 				else {
		 					try	{
		 							// The configured name is resolved against the makefile's
		 							// directory. An existing file of any type other than
		 							// EXECUTABLE is not run and shows nothing.
		 							File executable = new File(dir + "/" + command.getName());
		 							if (executable.exists()) {
		 								if (command.getType() == ExecSettingsDialog.ExecType.EXECUTABLE) {				 							
		 										// The copy runs on the build thread; the launch is
		 										// posted to the handler's thread.
		 										FileUtils.runCommand(new String[]{"cp", dir + "/" + command.getName(), toolchainDir}, null, null);
		 										handler.post(new Runnable(){
						 							public void run() {							 							
							 							try	{
							 								AnacodeActivity.getInstance().getTerminalExecutor().runScript(toolchainDir + "/" + command.getName(), command.getArgs());
														} 
							 							catch (Exception e) {
							 								DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", e.getMessage());
														}
						 							}
						 						});			 								 								 						 							
		 								}
		 							}
		 							else {
		 								handler.post(new Runnable(){
		 									public void run() {
		 										AnacodeActivity.getInstance().showBuildOutput(output[1], ResultType.Gcc);
		 									}
		 								});		 							
		 							}
								} 
		 				 		catch (Exception e) {
		 				 			DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", e.getMessage());
								}					 			
		 				}
			 		}
		 		}
	 			catch(Exception e) {
	 				// Passes true, unlike the writes above, and no build output is shown; only the
	 				// dialog is closed.
	 				FileUtils.writeTextFile("/sdcard/.anacode/cppstd.log", true, e.getMessage());
	 				
	 				handler.post(new Runnable() {
	 					public void run() {
	 						progressDialog.cancel();
	 					}
	 				});
	 			}
	 		}	 				
	 	}, "BuildThread", stacksize);
			
	 	buildThread.setPriority(Thread.MAX_PRIORITY);
	 	buildThread.start();
	}
	
	/**
	 * Not cancelable, so the spinner stays until the code cancels it after the tool returns.
	 */
	private void showProgress(String title) {
		progressDialog = new ProgressDialog(AnacodeActivity.getInstance());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(title);
		progressDialog.show();				
	}
	
	public static String getTerminfoDir() {
		// Built from toolchainDir, so before installToolchain sets it the string concatenation
		// yields "null/terminfo".
		return toolchainDir + "/terminfo";
	}
}
