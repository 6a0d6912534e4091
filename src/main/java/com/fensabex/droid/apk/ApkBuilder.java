package com.fensabex.droid.apk;

import com.android.apksig.ApkSigner;
import com.android.apksig.KeyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs the compiled resources, classes.dex, Java resources of jars and native libraries into an
 * APK and signs it with the v1 (JAR) scheme only, since zipalign may run after signing.
 */
public class ApkBuilder {
	private File apkFile;
	private File unsignedFile;
	private ZipOutputStream zip;
	private PrivateKey key;
	private X509Certificate certificate;
	private PrintStream verboseStream;

	public static class NativeLibraryReport {
		private List<String> nativeLibs = new ArrayList<String>();
		private boolean conflicts;

		public List<String> getNativeLibs() {
			return nativeLibs;
		}

		/**
		 * True when a library sits under lib/, which is reserved for the APK's own NDK libraries.
		 */
		public boolean hasNativeLibsConflicts() {
			return conflicts;
		}
	}

	/**
	 * Starts the unsigned APK beside apkOsPath with every entry of the resource package and the
	 * dex file.
	 */
	public ApkBuilder(String apkOsPath, String resOsPath, String dexOsPath, PrivateKey key,
			X509Certificate certificate, PrintStream verboseStream) throws ApkBuildException {
		this.apkFile = new File(apkOsPath);
		// For example, "app.apk" is built as "app.apk.unsigned" and signed into "app.apk"; sealApk
		// deletes the unsigned file.
		this.unsignedFile = new File(apkOsPath + ".unsigned");
		this.key = key;
		this.certificate = certificate;
		this.verboseStream = verboseStream;
		try {
			// The stream stays open across all add calls until sealApk closes it.
			zip = new ZipOutputStream(new FileOutputStream(unsignedFile));
			ZipFile resources = new ZipFile(resOsPath);
			try {
				Enumeration<? extends ZipEntry> entries = resources.entries();
				while(entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// Stored entries (such as resources.arsc) stay stored, with their sizes and crc.
					ZipEntry copy = new ZipEntry(entry.getName());
					copy.setMethod(entry.getMethod());
					// ZipOutputStream throws on a STORED entry whose size and crc are not set
					// first; deflated entries get theirs computed.
					if(entry.getMethod() == ZipEntry.STORED) {
						copy.setSize(entry.getSize());
						copy.setCompressedSize(entry.getCompressedSize());
						copy.setCrc(entry.getCrc());
					}
					addEntry(copy, resources.getInputStream(entry));
				}
			}finally {
				resources.close();
			}
			addFile("classes.dex", new File(dexOsPath));
		}catch(IOException ioex) {
			throw new ApkBuildException("Unable to create " + apkOsPath + ": " + ioex.getMessage(), ioex);
		}
	}

	/**
	 * Debug and release APKs are packed alike; only the key given to the constructor differs.
	 */
	public void setDebugMode(boolean debugMode) {
	}

	/**
	 * Adds the Java resources of a jar: everything but classes, folders, the jar's own manifest
	 * and signature files, and native libraries, which are only reported.
	 */
	public NativeLibraryReport addResourcesFromJar(File jarFile) throws ApkBuildException {
		NativeLibraryReport report = new NativeLibraryReport();
		try {
			ZipFile jar = new ZipFile(jarFile);
			try {
				Enumeration<? extends ZipEntry> entries = jar.entries();
				while(entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					// Native libraries are only listed in the report, never added. Of the other
					// entries, only files directly under META-INF are skipped, so
					// "META-INF/CERT.RSA" goes and "META-INF/services/x" stays.
					if(name.endsWith(".so")) {
						report.nativeLibs.add(name);
						// Once any library sits under lib/, conflicts stays true; for example
						// "lib/armeabi/libx.so" sets it.
						report.conflicts |= name.startsWith("lib/");
					}else if(!entry.isDirectory() && !name.endsWith(".class")
							&& !name.matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC))")) {
						addEntry(new ZipEntry(name), jar.getInputStream(entry));
					}
				}
			}finally {
				jar.close();
			}
		}catch(IOException ioex) {
			throw new ApkBuildException("Unable to add " + jarFile + ": " + ioex.getMessage(), ioex);
		}
		return report;
	}

	/**
	 * Adds the Java resources of a source folder, that is every file but sources and classes.
	 */
	public void addSourceFolder(File folder) throws ApkBuildException {
		// The pattern is matched against the whole file name, at any depth: "Main.java" is skipped
		// and "config.properties" is added.
		addFolder(folder, "", ".*\\.(java|aidl|class)");
	}

	/**
	 * Adds libs/&lt;abi&gt;/*.so as lib/&lt;abi&gt;/*.so.
	 */
	public void addNativeLibraries(File libsFolder) throws ApkBuildException {
		File[] abis = libsFolder.listFiles();
		if(abis == null) return;
		for(File abi : abis) {
			// The skip pattern rejects every name not ending in .so, so libs/armeabi-v7a/libfoo.so
			// becomes lib/armeabi-v7a/libfoo.so and other files are left out. Loose files directly
			// in libsFolder are ignored.
			if(abi.isDirectory())
				addFolder(abi, "lib/" + abi.getName() + "/", "(?!.*\\.so$).*");
		}
	}

	/**
	 * Closes the unsigned APK, signs it into the target path and removes the unsigned copy.
	 */
	public void sealApk() throws ApkBuildException {
		try {
			// The zip must be complete on disk before the signer reads it.
			zip.close();
			ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT", new KeyConfig.Jca(key),
					Collections.singletonList(certificate)).build();
			new ApkSigner.Builder(Collections.singletonList(signer))
					.setInputApk(unsignedFile)
					.setOutputApk(apkFile)
					.setV1SigningEnabled(true)
					.setV2SigningEnabled(false)
					.setV3SigningEnabled(false)
					.build().sign();
		}catch(Exception ex) {
			throw new ApkBuildException("Unable to sign " + apkFile + ": " + ex.getMessage(), ex);
		}finally {
			// Runs even when signing fails, so no unsigned copy is left behind.
			unsignedFile.delete();
		}
	}

	/**
	 * prefix is the entry path of folder, either ending in "/" or empty for the root.
	 */
	private void addFolder(File folder, String prefix, String skipPattern) throws ApkBuildException {
		File[] files = folder.listFiles();
		if(files == null) return;
		for(File file : files) {
			try {
				if(file.isDirectory())
					addFolder(file, prefix + file.getName() + "/", skipPattern);
				else if(!file.getName().matches(skipPattern))
					addFile(prefix + file.getName(), file);
			}catch(IOException ioex) {
				throw new ApkBuildException("Unable to add " + file + ": " + ioex.getMessage(), ioex);
			}
		}
	}

	private void addFile(String name, File file) throws IOException {
		addEntry(new ZipEntry(name), new FileInputStream(file));
	}

	/**
	 * Entry names must be unique across all adds. ZipOutputStream throws on a duplicate, so a jar
	 * resource named like a resource package entry aborts the build.
	 */
	private void addEntry(ZipEntry entry, InputStream in) throws IOException {
		if(verboseStream != null)
			verboseStream.println("Adding " + entry.getName());
		zip.putNextEntry(entry);
		byte[] buffer = new byte[8192];
		int count;
		try {
			while((count = in.read(buffer)) != -1)
				zip.write(buffer, 0, count);
		}finally {
			in.close();
		}
		zip.closeEntry();
	}
}
