/*
 * Static entry points that pass editor actions (new, open, save, close, reload, show next, hide
 * dialog, alerts) to the activity returned by AnacodeActivity.getInstance(). They also count .java
 * files, read the first install time and hold a partial wake lock. Languages map both ways to the
 * ints 0 to 8, and setContentType decodes through that map. One static field holds the wake lock
 * for both acquire and release.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.exception.Inventory;
import com.fensabex.editor.FileUtils;
import com.fensabex.controls.text.SyntaxEditor;
import com.fensabex.dialogs.DialogHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class AnacodeBridge {
	/**
	 * Each listed language gets its own code from 0 to 7, and any other language falls to 8. Since
	 * 8 decodes to MAKEFILE, a round trip returns the same language only for those eight and
	 * MAKEFILE.
	 */
	public static int ContentTypeToInt(SyntaxEditor.SyntaxLanguage nt){
		switch (nt)
		{
		case HTML:
			return 0;
		case CPP:
			return 1;
		case XML:
			return 2;
		case PHP:
			return 3;
		case JAVA:
			return 4;
		case JSON:
			return 5;
		case CSS:
			return 6;
		case JAVASCRIPT:
			return 7;
		default:
			return 8;
		}		
	}
	/**
	 * Any value outside 0 to 7, such as 8 or -1, yields MAKEFILE.
	 */
	private static SyntaxEditor.SyntaxLanguage intToContentType(int i)
	{
		switch (i)
		{
		case 0:
			return SyntaxEditor.SyntaxLanguage.HTML;
		case 1:
			return SyntaxEditor.SyntaxLanguage.CPP;
		case 2:
			return SyntaxEditor.SyntaxLanguage.XML;
		case 3:
			return SyntaxEditor.SyntaxLanguage.PHP;
		case 4:
			return SyntaxEditor.SyntaxLanguage.JAVA;
		case 5:
			return SyntaxEditor.SyntaxLanguage.JSON;
		case 6:
			return SyntaxEditor.SyntaxLanguage.CSS;
		case 7:
			return SyntaxEditor.SyntaxLanguage.JAVASCRIPT;
		default:
			return SyntaxEditor.SyntaxLanguage.MAKEFILE;
		}		
	}

	public static boolean invokeWithString(Object caller, String s)
	{
		// The cast throws ClassCastException unless caller is an Inventory.
		return ((Inventory)caller).handleString(s);
	}
	
    public static void setContentType(int type)
    {
    	// For example, 4 opens a new JAVA file and 12 opens a MAKEFILE one.
    	AnacodeActivity.getInstance().newFile(intToContentType(type));
    }
    
    public static void setLastModified(long time){
    	AnacodeActivity.getInstance().setLastModified(time);
    }
        
    public static void reloadEditor()
    {
    	AnacodeActivity.getInstance().reloadEditor();
    }
    
    public static void saveAll()
    {
    	AnacodeActivity.getInstance().saveAll();
    }
    
    public static void closeCurrent()
    {
    	AnacodeActivity.getInstance().closeCurrent();    	
    }  

    public static void openFile(String path)
    {
    	AnacodeActivity.getInstance().openFile(path);
    }
    
    public static int countJavaFiles(String pathname){
    	File javaSource = new File(pathname);
		FileFilter javaFileFilter = new FileFilter() {			
			@Override
			public boolean accept(File pathname) {
				// Lowercasing lets both A.java and B.JAVA count, giving 2 for a folder with only
				// those.
				return pathname.getName().toLowerCase().endsWith(".java");
			}
		};	
		ArrayList<File> lst = (ArrayList) FileUtils.findFiles(javaSource, javaFileFilter);
		// A null list from findFiles counts as zero files.
		return lst == null? 0: lst.size();
    }
    
    public static void showNext()
    {
    	AnacodeActivity.getInstance().showNext();
    }
    
    public static void showMessage(String caption, String message)
    {
    	DialogHelper.showAlert(AnacodeActivity.getInstance(), caption, message);
    }
    
    public static void hideDialog(){
    	AnacodeActivity.getInstance().hideDialog();
    }
    
    public static long getInstallTime(){
		PackageInfo packageInfo = null;
		try {
			packageInfo = AnacodeActivity.getInstance().getPackageManager().getPackageInfo(AnacodeActivity.getInstance().getPackageName(), 0);
		} catch (NameNotFoundException e) {
			//The application queries its own package, so this is not expected.
		}
		// The result is 0 when the lookup failed; otherwise it is milliseconds since the epoch.
		return packageInfo == null? 0: packageInfo.firstInstallTime;
    }
    
    private static WakeLock wakeLock;

	/**
	 * Each call releases a lock still held from an earlier call before it replaces the stored lock,
	 * so one releaseWakeLock ends the hold.
	 */
	public static void acquireWakeLock()
    {
		releaseWakeLock();
		PowerManager pm = (PowerManager) AnacodeActivity.getInstance().getSystemService(Context.POWER_SERVICE);
		// The partial lock keeps the CPU running, and ON_AFTER_RELEASE resets the screen timeout
		// when the lock is released.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "DoNotDimScreen");
		wakeLock.acquire();
    	
    }

    public static void releaseWakeLock()
    {
    	// This guard covers a release called before any acquire or after the lock was released.
    	if (wakeLock != null)
    		wakeLock.release();
    	// Clearing the field makes a second call skip release instead of releasing the same lock
    	// twice.
    	wakeLock = null;
    }
}
