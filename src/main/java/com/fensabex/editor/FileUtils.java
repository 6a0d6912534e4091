/*
 * Static helpers for an Android editor: private-file and asset I/O, plain file reads and writes,
 * recursive listing, zip extraction that checks each entry stays inside its target folder, running
 * external commands, keystore access and opening content in a browser. Most methods stand alone.
 * The exception is the static keyStore: loadKeyStore fills it, and keyStoreAliases, getPrivateKey
 * and getCertificate then read it, so loading must come first. Both zip extractors call
 * isInsideFolder on each entry before writing it. Both runCommand overloads hand stderr to
 * readOnThread while they read stdout on the calling thread.
 */
package com.fensabex.editor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.fensabex.anacode.AnacodeActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	
	/**
	 * One instance for the whole process; the key methods below all read it after loadKeyStore has
	 * filled it.
	 */
	public static KeyStoreAdapter keyStore = new KeyStoreAdapter();
	
	
	/**
	 * Multiplies by the running activity's display density and truncates, e.g. 10 dip at density
	 * 2.75 gives 27.5 and returns 27; needs AnacodeActivity.getInstance() to return a live
	 * activity.
	 */
	public static int dipToPixels(int dip) {
		float scale = AnacodeActivity.getInstance().getResources().getDisplayMetrics().density;
		return (int) ((dip * scale));
	}
	
	/**
	 * Replaces any previous content with the string written by writeUTF inside a Java
	 * serialization stream, the format readPrivateFile expects. Failures, including a string whose
	 * encoded form exceeds writeUTF's 65535-byte limit, are logged, not thrown.
	 */
	public static void writePrivateFile(Context context, String sFilename, String sContent) {
		 
		FileOutputStream OStream;
		try {
			OStream = context.openFileOutput(sFilename, Context.MODE_PRIVATE);
		    ObjectOutputStream OOStream = new ObjectOutputStream(OStream);
			OOStream.writeUTF(sContent);
			OOStream.flush();
			OStream.flush();
			OOStream.close();
			OStream.close();
			
		} catch (IOException e) {
			Log.e("Anacode Exception", e.getMessage());
			
		}
	}
    
	/**
	 * Appends one entry, creating the file if needed: the date text, then the message or a
	 * placeholder when it is null, then the full stack trace, with no separator between date and
	 * message. Any failure is only logged.
	 */
	public static void appendExceptionLog(String sLogfile, Throwable exception) {
		File file;
		try {
			
			file = new File(sLogfile);
			FileWriter writer = new FileWriter(file, true);
			String message = exception.getMessage();
			Date date = new Date();
			if (message!=null) {
				
				writer.write(date.toString());
				writer.write(message);
				
			} else {
				
				writer.write(date.toString());
				writer.write("Exception information message was null!");
			}
			
			// printStackTrace needs a writer, so the trace is captured in a StringWriter and
			// appended as one string.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			exception.printStackTrace(pw);
			writer.write(sw.toString());
			writer.close();
			
		} catch(Exception ex) {
			Log.e("Anacode", ex.getMessage());
		}
	}
	
	/**
	 * Reads back what writePrivateFile stored; a missing file gives null, while other I/O errors,
	 * such as content not in writeUTF format, reach the caller.
	 */
	public static String readPrivateFile(Context context, String sFilename) throws IOException {
		
		String sContent = null;
		FileInputStream IStream;
		try {
			IStream = context.openFileInput(sFilename);
			ObjectInputStream OIStream = new ObjectInputStream(IStream);
			sContent = OIStream.readUTF();
			OIStream.close();
			IStream.close();
			
		} catch (FileNotFoundException e) {
			sContent = null;
			return null;
		}
		return sContent;
	}
	
	/**
	 * Joins the asset's lines with no separator, so line breaks are dropped: "a\nb" becomes "ab".
	 */
	public static String readAssetAsString(Context context, String sAsset) throws IOException {
		
		StringBuilder strBuffer;
		
		BufferedReader buffReader = new BufferedReader(new InputStreamReader(context.getAssets().open(sAsset)));
		String sLine = buffReader.readLine();
		strBuffer = new StringBuilder(sLine);
		while(sLine != null) {
			sLine = buffReader.readLine();
			if(sLine != null ) 
				strBuffer.append(sLine);
		}
		buffReader.close();
		return strBuffer.toString();
	}

	/**
	 * Copies the asset into outpath under the asset's base name, creating the folder first if
	 * needed.
	 */
	public static void copyAsset(Context ctx, String filename, String outpath, boolean overwrite) throws IOException {
    	
    	InputStream is = null;
    	OutputStream fos = null;
    	
    	is = ctx.getAssets().open(filename);
    	
    	File dir = new File(outpath);
    	if (!dir.exists())
    		dir.mkdirs();
    	
    	File file = new File(filename);
    	file = new File(outpath + "/" + file.getName());
    	
    	// Copies when overwrite is set, when the target is missing, or when the stream's
    	// available() differs from the target length; e.g. an existing 2048-byte file with 2048
    	// bytes available and overwrite false is left alone.
    	if(file.exists() && overwrite || !file.exists() || is.available()!=file.length() ) {
    		
    		fos = new FileOutputStream(file);
        	byte[] buffer = new byte[1024];  
            int length;  
    		while ((length = is.read(buffer))!=-1) {
    			fos.write(buffer, 0, length);
    		}
    			
    		is.close();
    		fos.flush();
    		fos.close();
			
		}
    }
	
	/**
	 * Reads into an array sized from the file length and decodes with the platform default
	 * charset; any exception gives null.
	 */
	public static String readFileToString(String sFilename) {
		String sTxt = null;
		
		try {
			File file = new File(sFilename);
			FileInputStream fis = new FileInputStream(sFilename);
			byte[] data = new byte[(int)file.length()];
			fis.read(data);
			fis.close();
			sTxt = new String(data);
		} catch (Exception e) {
			return null;
		}
		
		return sTxt;
	}
	
	/**
	 * Replaces the file content with the string in the platform default charset; errors are
	 * ignored.
	 */
	public static void writeTextFile(String sFilename, String content) {
		try {
			File file = new File(sFilename);
			FileOutputStream fos;
			
			fos = new FileOutputStream(sFilename);
			
			byte[] data = content.getBytes();
			
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Same as the overload above, but appends to an existing file when append is true.
	 */
	public static void writeTextFile(String sFilename, boolean append, String content) {
		try {
			File file = new File(sFilename);
			FileOutputStream fos;
			
			fos = new FileOutputStream(sFilename,append);
			
			byte[] data = content.getBytes();
			
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			return;
		}
	}
    
    public static List<File> listFilesRecursive(File root) {
    	return listFilesRecursive(root, null);
    }
    
    /**
     * Returns only non-directory files, depth-first. The filter is applied to directories too, so
     * a rejected directory is never entered; findFiles relies on this.
     */
    public static List<File> listFilesRecursive(File root, FileFilter fileFilter) {
    	 
    	List<File> files = new ArrayList<File>();
 
    	File[] children = root.listFiles(fileFilter);
    	// listFiles gives null when root is not a directory or cannot be read, which yields an
    	// empty list.
    	if (children==null)
    		return files;
    	
    	for (File f:children) {
    		if (f.isDirectory()) {
    			files.addAll(listFilesRecursive(f, fileFilter));
    			
    		} else {
    			files.add(f);
    		}
    	}
    	return files;
    }

    /**
     * Like listFilesRecursive, but the filter applies to files only: every sub-directory is
     * searched.
     */
    public static List<File> findFiles(File root, final FileFilter fileFilter) {
    	return listFilesRecursive(root, new FileFilter() {
    		@Override
    		public boolean accept(File file) {
    			return file.isDirectory() || fileFilter.accept(file);
    		}
    	});
    }
    
   
	/**
	 * Builds each output path by appending the entry name to sExtractToFolder as text, so the
	 * argument needs a trailing separator to name a folder. Any I/O error, including an entry
	 * outside the target, returns false; entries already written stay.
	 */
	public static boolean unzipStream(String sExtractToFolder, InputStream inputStream) {
		
	    try  
	    {
	        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));          
	        ZipEntry ze;
	        int count;
	        byte[] buffer = new byte[1024];
	        File baseFolder = new File(sExtractToFolder).getAbsoluteFile();
	        // Without a trailing separator the string is a name prefix: "out/pre" plus "a.txt"
	        // gives "out/prea.txt", so the containing folder is the parent, "out".
	        if (sExtractToFolder.length() > 0 && !sExtractToFolder.endsWith("/") && !sExtractToFolder.endsWith(File.separator)) {
	        	baseFolder = baseFolder.getParentFile();
	        }
	        while ((ze = zis.getNextEntry()) != null) 
	        {
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            
	            String filename = ze.getName();
	            
	            // Canonical paths resolve ".." and links, so an entry such as "../x" is rejected
	            // before anything is written for it.
	            if (baseFolder != null && !isInsideFolder(baseFolder, new File(sExtractToFolder+filename))) {
	            	throw new IOException("Archive entry is outside of the target folder: " + filename);
	            }
	            
	            if (!ze.isDirectory()) {
        
		            FileOutputStream fout = new FileOutputStream(sExtractToFolder+filename);
		            
		            // Each chunk passes through baos and is written at once, so memory stays at
		            // one buffer per entry.
		            while ((count = zis.read(buffer)) != -1) 
		            {
		                baos.write(buffer, 0, count);            
		                fout.write(baos.toByteArray());
		                baos.reset();
		            }
		            fout.close();
		            
	            } else {
	            	File folder = new File(sExtractToFolder+filename);
	            	if (!folder.exists()) {
	            		folder.mkdir();
	            	}
	            }
	            
	            
	            zis.closeEntry();
	            
	        }

	        zis.close();
	    } 
	    catch(IOException e)  
	    {
	        return false;
	    }
	    
	    return true;
	        
	}

	
	/**
	 * The separator added to the base stops a sibling sharing the prefix from matching:
	 * "/data/app2/x" is not inside "/data/app". The folder itself counts as inside.
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String base = folder.getCanonicalPath();
		String path = target.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * Copies inputPath+inputFile to outputPath+outputFile, then deletes the source. Paths are
	 * joined without a separator, so each path argument needs a trailing one. Any exception is
	 * logged and skips the delete, so the source stays.
	 */
	public static void moveFile(String inputPath, String inputFile, String outputPath, String outputFile) {

		InputStream in = null;
		OutputStream out = null;
		try {

			File dir = new File(outputPath);
			if (!dir.exists()) {

				dir.mkdirs();
			}

			in = new FileInputStream(inputPath+inputFile);
			out = new FileOutputStream(outputPath+outputFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			out.flush();
			out.close();
			out = null;

			new File(inputPath+inputFile).delete();

		} catch (FileNotFoundException fnfe1) {
			Log.e("tag", fnfe1.getMessage());
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		}

	}
	
	/**
	 * Skips entries that already exist and returns true only if at least one file entry was
	 * written. An entry outside sDestination, or a directory that cannot be created, throws
	 * IOException.
	 */
	public static boolean extractAssetZip(Context ctx, String sFile, String sDestination) throws IOException {
	    
		boolean fileCreated = false;
		
	    ZipInputStream zis = new ZipInputStream(ctx.getAssets().open(sFile));
	    ZipEntry ze;

	    while ((ze = zis.getNextEntry()) != null) {

	        File unzippedFile = new File(sDestination, ze.getName());

	        if (!isInsideFolder(new File(sDestination), unzippedFile)) {
	        	throw new IOException("Archive entry is outside of the target folder: " + ze.getName());
	        }

	        if (!unzippedFile.exists()) {

		        if (ze.isDirectory()) {
		        	
		            if (!unzippedFile.exists()) {
		                if (! unzippedFile.mkdirs()) {
		                    throw new IOException("Error creating directorys while extracting archive!");
		                }
		                
		            }
		        } else {
		        	
		        	fileCreated = true;
		        	
		        	FileOutputStream fileOutputStream = new FileOutputStream(unzippedFile);
		        	
		        	byte[] buffer = new byte[1024];
		        	int count;

		        	while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
		        			fileOutputStream.write(buffer, 0, count);
		        	}
		        	
		        	fileOutputStream.flush();
		        	fileOutputStream.close();
		        	
		        	
		        	// getNextEntry closes any entry still open, so directory and existing entries
		        	// that skip this call are still passed over.
		        	zis.closeEntry();		        	
		        	
		        	
		        }
	        }
		}
	    zis.close();
	    return fileCreated;
	}
	
	/**
	 * Returns {stdout, stderr}. Stderr is drained on its own thread while stdout is read, so neither
	 * full pipe can block the process; waitFor runs once both are read to their end.
	 */
	public static String[] runCommand(String[] cmd, String[] env, File workingDir) throws IOException, InterruptedException {
		
		
		StringBuffer sbOut = new StringBuffer();
		StringBuffer sbErr = new StringBuffer();
		
		
		// The array form passes each element as one argument, so arguments may contain spaces; a
		// null env inherits this process's environment.
		Process proc = Runtime.getRuntime().exec(cmd, env, workingDir);
		
		
		BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		
		Thread errReader = readOnThread(err, sbErr);
		
		String s;
		while ((s = in.readLine()) != null) {
			// Each line gets "\n", so output always ends with a newline when non-empty, and "\r\n"
			// endings become "\n".
			sbOut.append(s+"\n");
		}
		
		// Joining first guarantees sbErr is complete before it is read; the exit code from waitFor
		// is not returned.
		errReader.join();
		proc.waitFor();
		
		
		String []ret = new String[2];
		ret[0] = sbOut.toString();
		ret[1] = sbErr.toString();
		
		return ret;
		
		
	}
	
	/**
	 * Same as the overload above, but Runtime.exec splits the string on whitespace, so no argument
	 * can contain spaces, and the process runs in this process's working directory.
	 */
	public static String[] runCommand(String cmd, String[] env) throws IOException, InterruptedException {
		
		
		StringBuffer sbOut = new StringBuffer();
		StringBuffer sbErr = new StringBuffer();
		
		
		Process proc = Runtime.getRuntime().exec(cmd, env);
		
		
		BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		
		Thread errReader = readOnThread(err, sbErr);
		
		String s;
		while ((s = in.readLine()) != null) {
			sbOut.append(s+"\n");
		}
		
		errReader.join();
		proc.waitFor();
		
		
		String []ret = new String[2];
		ret[0] = sbOut.toString();
		ret[1] = sbErr.toString();
		
		return ret;
		
		
	}
	
	
	
	/**
	 * Starts a thread that reads every line of the reader into sb, so the pipe behind it never fills.
	 */
	private static Thread readOnThread(final BufferedReader reader, final StringBuffer sb) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// An IOException ends reading quietly; text gathered so far stays in sb.
				try {
					String s;
					while ((s = reader.readLine()) != null) {
						sb.append(s+"\n");
					}
				} catch (IOException e) {
				}
			}
		});
		thread.start();
		return thread;
	}
	
	/**
	 * Must run before the other key methods, which read the same keyStore.
	 */
	public static void loadKeyStore(String sFilename, String sPwd) throws IOException, NoSuchAlgorithmException, CertificateException {
        
        FileInputStream fis = new FileInputStream(sFilename);

        keyStore.engineLoad(fis, sPwd.toCharArray());
        
        fis.close();
	}
    
    public static Enumeration<String> keyStoreAliases() {
    	return keyStore.engineAliases();
    }
    
    /**
     * The key is cast to PrivateKey, so an alias holding another key type throws
     * ClassCastException.
     */
    public static PrivateKey getPrivateKey(String sAlias, String sPwd) throws NoSuchAlgorithmException, UnrecoverableKeyException {
    	return  (PrivateKey)keyStore.engineGetKey(sAlias, sPwd.toCharArray());
    }
    
    /**
     * Returns the first certificate of the alias's chain, or null when the chain is missing or
     * empty.
     */
    public static X509Certificate getCertificate(String sAlias) {
    	Certificate[] authChain = keyStore.engineGetCertificateChain(sAlias);
	    if (authChain != null && authChain.length>0) {
	    	return (X509Certificate)authChain[0];
	    }
	    
	    return null;
    }
    
    /**
     * Opens a URL, or a local file when bIsFile is true, as text/html in the first app that
     * handles a fixed https address; with no such app nothing happens.
     */
    public static void openInBrowser(Context context, String contentUrl, boolean bIsFile) {
    	
		String url = "https://www.google.com";
		// The fixed URL only serves to find a browser; its data is replaced below with the real
		// content.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    // Pick the first activity that can open a web URL
		    List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(browserIntent, 0);
		    if (activities.size() > 0) {

	        	ComponentName cn = new ComponentName(activities.get(0).activityInfo.packageName,activities.get(0).activityInfo.name);

	        	if (cn != null) {
	        		browserIntent.setComponent(cn);
	        	}
			    
				if (bIsFile) {
					
					File file = new File(contentUrl);
					
					
					browserIntent.setDataAndType(Uri.fromFile(file), "text/html");
				
				} else {
					
					
					browserIntent.setDataAndType(Uri.parse(contentUrl), "text/html");
				}
				
				context.startActivity(browserIntent);
		    }
    }
    
    /**
     * Consumes the iterator, leaving it exhausted; the list keeps iteration order.
     */
    public static <T> ArrayList<T> iteratorToList(Iterator<T> it) {
        ArrayList<T> list = new ArrayList<T>();
        while (it.hasNext())
            list.add(it.next());
        return list;
    }
    
}
