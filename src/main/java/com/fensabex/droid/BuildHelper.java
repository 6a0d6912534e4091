/*
 * Builds an Android app on the device as a chain of steps that share a project folder. runAapt
 * packages resources into bin/resources.ap_ and generates sources into gen. compileJava compiles
 * src and gen into bin. dexAll turns libs jars and bin into bin/classes.dex. buildApk signs
 * bin/<name>.apk, and zipAlignApk aligns it. Each step reads what the step before it wrote, so
 * they must run in that order after copyToolsToSdcard has placed android.jar, framework.aidl and
 * the keys; compileLog is the only shared mutable state.
 */
package com.fensabex.droid;

import android.os.Environment;

import com.dexer.tools.dex.DexCompiler;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.droid.apk.ApkBuildException;
import com.fensabex.droid.apk.ApkBuilder;
import com.fensabex.editor.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.internal.compiler.batch.Main;

@SuppressWarnings("unchecked")
public class BuildHelper {
	/**
	 * Built from the external storage directory, unlike the literal /sdcard/.anacode prefix used
	 * by the other paths here.
	 */
	public static final String exceptionLogPath = Environment.getExternalStorageDirectory().getPath() + "/.anacode/anacode_exception.txt";
	/**
	 * Only compileJava writes this, and only when compilation fails, so a later successful compile
	 * leaves the previous error text in place.
	 */
	static String compileLog;
	static {
		// The three native methods declared below are bound from these libraries; if a library is
		// missing, System.loadLibrary throws UnsatisfiedLinkError and class initialisation fails.
		System.loadLibrary("aapt");
		System.loadLibrary("aidl");
		System.loadLibrary("zipalign");
	}
	/**
	 * Copies on a minimum-priority background thread and returns at once, so the files may not
	 * exist yet when it returns. The first IOException silently skips the remaining copies.
	 */
	public static void copyToolsToSdcard() {
		Thread copy = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileUtils.copyAsset(AnacodeActivity.getInstance(), "android.jar", "/sdcard/.anacode", false);
					FileUtils.copyAsset(AnacodeActivity.getInstance(), "framework.aidl", "/sdcard/.anacode", false);	
					FileUtils.copyAsset(AnacodeActivity.getInstance(), "keys/testkey.pk8", "/sdcard/.anacode/keys", false);
					FileUtils.copyAsset(AnacodeActivity.getInstance(), "keys/testkey.sbt", "/sdcard/.anacode/keys", false);
					FileUtils.copyAsset(AnacodeActivity.getInstance(), "keys/testkey.x509.pem", "/sdcard/.anacode/keys", false);
				}catch(IOException ioex) {}
			}
		});
		copy.setPriority(Thread.MIN_PRIORITY);
		copy.start();
	}
	/**
	 * directory is the folder holding the manifest that was found; isProjectManifest records which
	 * of the two kinds it is, in the form findMainClass takes as isPrj.
	 */
	public static class ManifestInfo {
		public String directory;
		public boolean isProjectManifest;
	}
	/**
	 * Starts at the path, or at its parent if the path is a file, and recurses upward until a
	 * folder holds ProjectManifest.xml or AndroidManifest.xml (any case). For example,
	 * /p/src/a/B.java checks /p/src/a, then /p/src, then /p, and there gives directory /p. It
	 * returns null after the root, and the first match in listing order wins.
	 */
	public static ManifestInfo findManifest(File path) {
		if(path == null) return null;
		File projDir = path;
		if(!projDir.isDirectory())
			projDir = projDir.getParentFile();
		File[] contents = new File[0];
		if(projDir != null) {
			contents = projDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().toLowerCase().endsWith(".xml");
				}
			});
		}
		ManifestInfo info = null;
		// listFiles returns null on an I/O error, in which case the search simply moves on to the
		// parent.
		if(contents != null) {
			for(File f : contents) {				
				if(f.getName().toLowerCase().equals("projectmanifest.xml") ||
						f.getName().toLowerCase().equals("androidmanifest.xml")) { 
					info = new ManifestInfo();
					info.directory = f.getParent();
					info.isProjectManifest = f.getName().toLowerCase().equals("projectmanifest.xml");
					break;
				}
			}
		}
		if(info == null) {
			// search upwards until a manifest is found or the root is reached
			info = findManifest(projDir != null ? projDir.getParentFile() : null);
		}
		return info;
		
	}
	/**
	 * Reads the manifest from projectDir. For an AndroidManifest it takes the first activity
	 * declaring the MAIN action; for a ProjectManifest it takes appname, which the pattern only
	 * finds when it is the sole attribute of application. Returns null if the file can't be read
	 * or nothing matches.
	 */
	static String findMainClass(String projectDir, boolean isPrj) {
		String manifest = FileUtils.readFileToString(projectDir + "/" + (isPrj ? "ProjectManifest.xml" : "AndroidManifest.xml"));
		String result = null;
	    if(manifest == null) return null;
	    if(!isPrj) {
			// The lazy body match keeps each activity separate, so only the first activity whose
			// body mentions the MAIN action is picked; a self-closing activity has no body and is
			// skipped.
			Pattern activityTag = Pattern.compile("<activity[^>]+android:name\\s*=\\s*\"([^\"]+)\"[^>]*(?<!/)>(?:.|[\\r\\n])*?</activity>");
			Matcher activityMatcher = activityTag.matcher(manifest);
			while(activityMatcher.find()) {
				if(activityMatcher.group().contains("android.intent.action.MAIN")) {
					result = activityMatcher.group(1);
					break;
				}
			}
	    }else {
			Pattern applicationTag = Pattern.compile("<application\\s+appname=\"([^\"\\s]+)\"\\s*>");
			Matcher applicationMatcher = applicationTag.matcher(manifest);
			if(applicationMatcher.find()) {
				result = applicationMatcher.group(1);
			}			
	    }
		
		// A leading dot marks a relative name. With package="com.x.app", ".Main" becomes
		// "com.x.app.Main". Without a package attribute, src is searched for Main.java, and if
		// none is found the dotted name is returned as is.
		if(result != null && result.startsWith(".")) {
			String simple = result.substring(1);						
			Pattern mainTag = Pattern.compile("<manifest[^>]+package=\"([^\"\\s]+)\"[^>]*?>");
			Matcher mainMatcher = mainTag.matcher(manifest);
			if(mainMatcher.find() && result != null) {				
				result = mainMatcher.group(1) + result;
			}else {
				ArrayList<File> files = (ArrayList<File>) FileUtils.listFilesRecursive(new File(projectDir + "/src"));
				if(files != null) {
					for(int i = 0; i < files.size(); i++) {
						if(files.get(i).getName().endsWith(".java")
								&& files.get(i).getName().substring(0, files.get(i).getName().indexOf(".java")).equals(simple)) {
							// The +5 skips "/src/", measured from the first "/src" in the absolute
							// path; for example, <proj>/src/com/x/Main.java becomes com.x.Main
							// once the extension is cut.
							result = files.get(i).getAbsolutePath().substring(files.get(i).getAbsolutePath().indexOf("/src") + 5).replace('/', '.');
							result = result.substring(0, result.indexOf(".java"));
							break;
						}
					}
				}
			}
		}		
		return result;
		
	}
	
	/**
	 * Returns the app_name text from res/values/strings.xml, or null. The pattern requires name to
	 * be the only attribute and a non-empty value containing no '<'.
	 */
	public static String readAppName(String projectPath) {
		String strings = FileUtils.readFileToString(projectPath + "/res/values/strings.xml");
		String result = null;
	    if(strings == null) return null;		
		Pattern appTag = Pattern.compile("<string\\s+name=\"app_name\">([^<]+)</string>");
		Matcher m = appTag.matcher(strings);
		if(m.find()) {
			result = m.group(1);			
		}				
		return result;		
	}
	public static AaptResult runAapt(String projectName, String projectPath) {
		// One command line for the native aapt: -J and -m generate sources into gen under package
		// folders, -I uses the copied android.jar, and -f -F overwrites bin/resources.ap_.
		String args = "aapt p -m -J \"" + projectPath + "/gen\"";

		args += " -M \"" + projectPath + "/AndroidManifest.xml\"";
		args += " -v -S \"" + projectPath + "/res\"";
		args += " -A \"" + projectPath + "/assets\"";
		args += " -I \"/sdcard/.anacode/android.jar\"";
		args += " -f -F \"" + projectPath + "/bin/resources.ap_\"";

		File genFolder = new File(projectPath + "/gen");
		File binFolder = new File(projectPath + "/bin");
		
		// gen and bin are created up front because aapt writes into both.
		if(!genFolder.exists())
			genFolder.mkdir();
		if(!binFolder.exists())
			binFolder.mkdir();
		
		Object aaptResult = null;
		
		long resLastModTmp = BuildHelper.latestModified(projectPath + "/res");
		long assLastModTmp = BuildHelper.latestModified(projectPath + "/assets");
		long mnfLastModTmp = new File(projectPath + "/AndroidManifest.xml").lastModified();
		
		File apFile = new File(projectPath + "/bin/resources.ap_");
	
		// Collapses the three times into the newest. For example, res 100, assets 300 and manifest
		// 200 give 300; a resources.ap_ dated 250 is then rebuilt, and a missing one has
		// lastModified 0, so it is always built.
		assLastModTmp = assLastModTmp > resLastModTmp ? assLastModTmp : resLastModTmp;
		mnfLastModTmp = mnfLastModTmp > assLastModTmp ? mnfLastModTmp : assLastModTmp;
		
		// only rerun aapt when res, assets or the manifest are newer than the packaged resources
		if(mnfLastModTmp > apFile.lastModified()) {
			apFile.delete();
			aaptResult = BuildHelper.NCodeitAaptMain(args); 
		}else {
			// A skipped run is reported as a default AaptResult. The native result is cast, so
			// anything other than an AaptResult throws ClassCastException.
			aaptResult = new AaptResult();
		}		
		return (AaptResult) aaptResult;

	}		
	/**
	 * Compiles the whole src tree, not just the main class, with ECJ at 1.6 compliance into bin.
	 * gen is on the classpath, so runAapt must already have generated its sources. Returns the
	 * compiler's success flag.
	 */
	public static boolean compileJava(String projectDir, String appMainClass) {
		String sourceFile = projectDir + "/" + "src/" + appMainClass.replace('.', '/') + ".java";
		File sourceFileF = new File(sourceFile);
		
		// For a NativeActivity project whose src listing comes back empty there is nothing to
		// compile, so the step reports success without running the compiler.
		if(appMainClass.contains("android.app.NativeActivity")) {

			String folder = projectDir + "/" + "src";
			File sourceFolder = new File(folder);
			if(sourceFolder != null && sourceFolder.exists()) {
				ArrayList<File> fileArray = (ArrayList<File>) FileUtils.listFilesRecursive(new File(projectDir + "/src"), new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.getName().endsWith(".java") || file.isDirectory();
					}
				});
				if(fileArray.size() <= 0) {
					return true;
				}
			}
		}
		
		final String androidJar = "/sdcard/.anacode/android.jar";
		final String[] compilerArgs = {"-verbose", 
				"-deprecation",   //enable deprecation message
				"-1.6",            //use 1.6 compliance
				"-bootclasspath", androidJar,
				"-extdirs", projectDir + "/libs",
				"-classpath", (projectDir + "/src:" + projectDir + "/gen"),
				"-d", projectDir + "/bin",
				projectDir + "/src"};
		final ByteArrayOutputStream errOut = new ByteArrayOutputStream();
		final ByteArrayOutputStream stdOut = new ByteArrayOutputStream();
		final File stdLog = new File("/sdcard/.anacode/compiler.std.txt");
		final File errLog = new File("/sdcard/.anacode/compiler.err.txt");
		
		// The compiler's standard output goes to stdOut and its error output to errOut; on failure
		// errOut is kept in compileLog for the error panel.
		final Main compiler = new Main(new PrintWriter(stdOut), new PrintWriter(errOut), false, null, null);
		final boolean compiled = compiler.compile(compilerArgs);
		try {
			// On failure both captured streams are saved to compiler.err.txt and compiler.std.txt;
			// compileLog gets the error text even if saving them throws.
			if(!compiled) {
				final FileOutputStream errLogOut = new FileOutputStream(errLog);
				final FileOutputStream stdLogOut = new FileOutputStream(stdLog);
				errOut.writeTo(errLogOut);
				errLogOut.close();
				stdOut.writeTo(stdLogOut);
				stdLogOut.close();
				compileLog = errOut.toString();			
			}
		}catch(IOException ioex) {
			compileLog = errOut.toString();
		}
		return compiled;				    				
	}	
	private static native Object NCodeitAidlMain(String cmd);	
	/**
	 * Runs the native aidl on one .aidl file, with the copied framework.aidl as the -p import file
	 * and gen as the output folder; the result is cast to AidlResult.
	 */
	public static AidlResult runAidl(String aidlFile, String projectPath) {
		String args = "aidl -p/sdcard/.anacode/framework.aidl \"-o" + projectPath + "/gen\" ";
		args += ("\"" + aidlFile + "\"");
		return (AidlResult) NCodeitAidlMain(args);
					
	}	
	public interface ProgressListener {
		void onProgress(String action, float progressPercent);
	}
	public static int dexAll(String projectDir, ProgressListener progresser) {
		int result = 0;
		progresser.onProgress("Dexing libraries", 40f);
		File[] jarLibs = null;
		if(new File(projectDir + "/libs").exists())
			jarLibs = (new File(projectDir + "/libs")).listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().toLowerCase().endsWith(".jar");
				}
			});
		if(jarLibs != null) {
			File dexLibs = new File(projectDir + "/bin/dexlibs");
			if(!dexLibs.exists())
				dexLibs.mkdir();
			
			int progPercent = 40;
			// Ten progress points are shared among the jars by integer division: three jars
			// advance by 3 (40, 43, 46), and more than ten advance by 0. An empty array avoids
			// division by zero.
			int progPercentInc = 10 / (jarLibs.length == 0 ? 1 : jarLibs.length);
			
			DexCompiler.reset();
			for(int jl = 0; jl < jarLibs.length; jl++) {
				File dexFile = new File(projectDir + "/bin/dexlibs/" + jarLibs[jl].getName());
				if(dexFile.exists() && dexFile.lastModified() >= jarLibs[jl].lastModified()) {
					
				}else {
					progresser.onProgress("Dexing library: " + jarLibs[jl].getName(), progPercent);
					
					String[] dexArgs = new String[] {
							"--dex",
							"--core-library",
							"--no-strict",
							"--incremental-flush",
							"--num-threads=3",
							"--incremental-flush-size=30",
							"--output=" + dexFile.getAbsolutePath(),
							jarLibs[jl].getAbsolutePath()};
					
					DexCompiler.reset();
					result = DexCompiler.run(dexArgs);
					if(result != 0)
						return result;
					progPercent += progPercentInc;
				}
			}
			
		}
		System.gc();
		ArrayList<File> classFilesAndLibs = (ArrayList<File>) FileUtils.listFilesRecursive(new File(projectDir + "/bin"), new FileFilter() {
			@Override
			public boolean accept(File file) {				
				return file.getName().endsWith(".jar") || file.getName().endsWith(".class") || file.isDirectory();
			}			
		});
		// This listing only decides whether the merge runs; the dexer is given the whole bin
		// folder. If it finds nothing, the library-phase result is returned.
		if(classFilesAndLibs.size() > 0) {
			progresser.onProgress("Dexing merging...", 50f);
	
			DexCompiler.reset();
			String[] argsFinal = new String[] {
					"--dex",
					"--core-library",
					"--no-strict",
					"--num-threads=3",
					"--incremental-flush-size=20",
					"--output=" + projectDir + "/bin/classes.dex",
					projectDir + "/bin"};
			
			DexCompiler.reset();
			result = DexCompiler.run(argsFinal);
		}
		return result;
		
	}
	/**
	 * Collects every .jar under libs, creating libs if needed. It also creates an empty
	 * classes.dex if none exists so the builder has a dex input. It then writes the signed
	 * bin/<name>.apk from resources.ap_, passing libs as the native library folder too.
	 */
	public static void buildApk(String name, String path, PrivateKey key, X509Certificate certificate) throws Exception {
		
		OutputStream logger = new ByteArrayOutputStream();
	
		Collection<String> jarFiles = new ArrayList<String>();
		File jarInputFolder = new File(path + "/libs");
		if(!jarInputFolder.exists())
			jarInputFolder.mkdirs();
		ArrayList<File> files = (ArrayList<File>) FileUtils.listFilesRecursive(jarInputFolder);
		if(files != null) {
			for(int i = 0; i < files.size(); i++) {
				String fn = files.get(i).getAbsolutePath();
				if(fn.endsWith(".jar"))
					jarFiles.add(fn);
			}
		}
		String dexInput = path + "/bin/classes.dex";
		File dexFile = new File(dexInput);
		if(!dexFile.exists())
			dexFile.createNewFile();
		
		writeApk(path + "/bin/resources.ap_",
				dexInput,
				path + "/bin/" + name + ".apk", jarInputFolder,
				jarFiles, key, certificate, path, logger);
	    
	}
	/**
	 * Builds in debug mode and adds each jar's resources. A jar carrying native libraries that
	 * conflict with lib/ aborts with an Exception holding the report. Non-conflicting ones only
	 * write notices to log, which buildApk passes as a ByteArrayOutputStream it then discards.
	 * sealApk finishes the signed archive.
	 */
	private static void writeApk(String outputBaseApk, String dexFile, String apkFile,
			File nativeFolder, Collection<String> jarFiles, PrivateKey key,
			X509Certificate certificate, String projectPath, OutputStream log) throws Exception {
	
		ApkBuilder builder;
		try {
			builder = new ApkBuilder(apkFile, outputBaseApk, dexFile, key, certificate, null);
			builder.setDebugMode(true);
			for(String jar : jarFiles) {
				File jarFile = new File(jar);
				if(jarFile.isFile()) {
					ApkBuilder.NativeLibraryReport nativeLibReport = builder.addResourcesFromJar(jarFile);
					if(nativeLibReport.getNativeLibs().size() > 0) {
						String base = jarFile.getName();
						String summary = String.format("Native libraries detected in '%1$s'. See console for more information.", base);
						
						ArrayList<String> fullLogMsg = new ArrayList<String>();
						
						fullLogMsg.add(String.format("The library '%1$s' contains native libraries that will not run on the device.", base));
						if(nativeLibReport.hasNativeLibsConflicts()) {
							fullLogMsg.add("Additionally some of those libraries will interfer with the installation of the application because of their location in lib/");
							fullLogMsg.add("lib/ is reserved for NDK libraries.");
						}
						fullLogMsg.add("The following libraries were found:");
						for(String lib : nativeLibReport.getNativeLibs()) {
							fullLogMsg.add(" - " + lib);					
						}
						
						String[] list = new String[fullLogMsg.size()];
						fullLogMsg.toArray(list);
						if(nativeLibReport.hasNativeLibsConflicts()) {
							throw(new Exception(nativeLibReport.toString() + summary + base + java.util.Arrays.toString(list)));
						}else {
							for(String msg : list) {
								// The notices are written back to back with no separator.
								log.write(msg.getBytes());
							}
						}						
					}
				}else if(jarFile.isDirectory()) {
					builder.addSourceFolder(jarFile);
				}
			}
			if(nativeFolder != null && nativeFolder.exists())
				builder.addNativeLibraries(nativeFolder);
			builder.sealApk();
		}catch(ApkBuildException e){
			throw e;
		}
	}
    private static native String NCodeitZipAlignMain(String cmd);
    /**
     * Aligns bin/<in> on 4-byte boundaries into bin/<out>. The input is deleted whatever the
     * outcome, so in and out must differ. Any non-empty string the native call returns is thrown
     * as the error message.
     */
    public static void zipAlignApk(String projectPath, String in, String out) throws Exception {
        final String cli = "zipalign 4 \"" + projectPath + "/bin/" + in + "\"";
        final String errorMsg = NCodeitZipAlignMain(cli + " \"" + projectPath + "/bin/" + out + "\"");
        (new File(projectPath + "/bin/" + in)).delete();
        if (errorMsg != null && errorMsg.length() > 0) {
                throw new Exception(errorMsg);
        }
    }	
	/**
	 * Returns the newest lastModified among the files listed recursively. The result never drops
	 * below a fixed calendar floor, so an empty folder yields that floor rather than 0.
	 */
	private static long latestModified(String folder) {
		ArrayList<File> files = (ArrayList<File>) FileUtils.listFilesRecursive(new File(folder));
		long modified = 0;
		Calendar cal = new GregorianCalendar();
		cal.set(1900, 1,1);
		modified = cal.getTimeInMillis();
		for(int i = 0; i < files.size(); i++) {
			if(files.get(i).lastModified() > modified)
				modified = files.get(i).lastModified();
		}
		return modified;			
	}
	private static native Object NCodeitAaptMain(String cmd);	
}
