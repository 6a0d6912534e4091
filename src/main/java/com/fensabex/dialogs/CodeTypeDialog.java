/*
 * Shows the new-file menu as a dialog and sends each row tap either to a nested dialog or to
 * NHelper.setTarget. show() inflates the layout, keeps every row in the fields, attaches the one
 * shared menuClickListener to all of them, and swaps in locked icons for languages NHelper reports
 * as disabled. It then shows the dialog and keeps it in dialog. The listener switches on the
 * tapped view's id: group rows toggle their submenu and leave the menu open, while every other row
 * starts its action and then cancels the menu. show() must run before any tap, because the
 * listener reads the fields it fills.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.anacode.OpenFileManager.OpenFile;
import com.fensabex.controls.text.SyntaxEditor.SyntaxLanguage;
import com.fensabex.jni.NHelper;

import app.bridge.AnacodeBridge;

import java.io.File;

public class CodeTypeDialog
{
	/**
	 * Built when the object is constructed, so AnacodeActivity.getInstance() must already return
	 * the activity at that point; each show() call sets a new view on this same builder.
	 */
	private AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AnacodeActivity.getInstance());
	private AlertDialog dialog;
	private View dialogView;
	private View htmlXmlItem;
	private View javaItem;
	private View androidItem;
	private View javascriptItem;
	private View cppItem;
	private View phpItem;
	private View cssItem;
	/**
	 * The three submenu containers are shown or hidden in place by their group rows; their child
	 * rows below use the same click listener as the top-level rows.
	 */
	private View androidSubMenu;
	private View androidProjectItem;
	private View androidNativeProjectItem;
	private View androidClassItem;
	private View androidXmlItem;
	private View androidSampleItem;
	private View cppSubMenu;
	private View cppFileItem;
	private View makeFileItem;
	private View cppClassItem;
	private View cppSampleItem;
	private View javaSubMenu;
	private View javaProjectItem;
	private View javaClassItem;
	private View javaSampleItem;
	
	/**
	 * Neither listener argument is read; every outcome comes from menuClickListener. Each call
	 * inflates a fresh view and overwrites all view fields and dialog, so the listener always acts
	 * on the latest menu.
	 */
	public void show(DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
	    	LayoutInflater inflater = (LayoutInflater)AnacodeActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        dialogView = inflater.inflate(R.layout.dialog_code_type_layout, null);
	        dialogBuilder.setView(dialogView);
	        htmlXmlItem=dialogView.findViewById(R.id.htmlXmlLl);
	    	javaItem=dialogView.findViewById(R.id.javaLl);
	    	androidItem=dialogView.findViewById(R.id.androidLl);
	    	javascriptItem=dialogView.findViewById(R.id.javascriptLl);
	    	cppItem=dialogView.findViewById(R.id.ccppLl);
	    	phpItem=dialogView.findViewById(R.id.phpLl);
	    	cssItem=dialogView.findViewById(R.id.cssLl);
	    	
	    	androidSubMenu=dialogView.findViewById(R.id.androidSubMenuLl);
	    	androidProjectItem=dialogView.findViewById(R.id.androidProjectLl);
	    	androidClassItem=dialogView.findViewById(R.id.androidClassLl);
	    	androidSampleItem=dialogView.findViewById(R.id.androidSampleLl);
	    	androidNativeProjectItem=dialogView.findViewById(R.id.androidNativeProjectLl);
	    	androidXmlItem=dialogView.findViewById(R.id.androidXMLL);
	    	
	    	cppSubMenu=dialogView.findViewById(R.id.cppSubMenuLl);
	    	cppFileItem=dialogView.findViewById(R.id.cppFileLl);
	    	makeFileItem=dialogView.findViewById(R.id.makeFileLl);
	    	cppClassItem=dialogView.findViewById(R.id.cppClassLl);
	    	cppSampleItem=dialogView.findViewById(R.id.cppSampleLl);
	    	
	    	javaSubMenu=dialogView.findViewById(R.id.javaSubMenuLl);
	    	javaProjectItem=dialogView.findViewById(R.id.javaProjectLl);
	    	javaClassItem=dialogView.findViewById(R.id.javaClassLl);
	    	javaSampleItem=dialogView.findViewById(R.id.javaSampleLl);
	    	
	    	// All rows, top-level and submenu alike, share one listener that dispatches on
	    	// getId(), so a new row needs both a listener line here and a case in the switch.
	    	htmlXmlItem.setOnClickListener(menuClickListener);
	    	javaItem.setOnClickListener(menuClickListener);
	    	androidItem.setOnClickListener(menuClickListener);
	    	javascriptItem.setOnClickListener(menuClickListener);
	    	cppItem.setOnClickListener(menuClickListener);
	    	phpItem.setOnClickListener(menuClickListener);
	    	cssItem.setOnClickListener(menuClickListener);
	    	
	    	androidProjectItem.setOnClickListener(menuClickListener);
	    	androidClassItem.setOnClickListener(menuClickListener);
	    	androidSampleItem.setOnClickListener(menuClickListener);
	    	androidNativeProjectItem.setOnClickListener(menuClickListener);
	    	androidXmlItem.setOnClickListener(menuClickListener);
	    	
	    	javaProjectItem.setOnClickListener(menuClickListener);
	    	javaClassItem.setOnClickListener(menuClickListener);
	    	javaSampleItem.setOnClickListener(menuClickListener);
	    	
	    	cppFileItem.setOnClickListener(menuClickListener);
	    	makeFileItem.setOnClickListener(menuClickListener);
	    	cppClassItem.setOnClickListener(menuClickListener);
	    	cppSampleItem.setOnClickListener(menuClickListener);
	    	
	    	// A disabled language only gets its locked icon; its row keeps the listener, so taps
	    	// on it still reach the switch.
	    	if(!NHelper.isJavaEnabled())
	    	{
	    		ImageView javaIv=(ImageView)dialogView.findViewById(R.id.javaIv);
	    		javaIv.setImageResource(R.drawable.file_java_locked);
	    	}
			
			if(!NHelper.isPhpEnabled())
	    	{
	    		ImageView phpIv=(ImageView)dialogView.findViewById(R.id.phpIv);
	    		phpIv.setImageResource(R.drawable.file_php_locked);
	    	}
			
			if(!NHelper.isCssEnabled())
	    	{
	    		ImageView cssIv=(ImageView)dialogView.findViewById(R.id.cssIv);
	    		cssIv.setImageResource(R.drawable.file_css_locked);
	    	}
			
			// show() on the builder creates and displays the dialog; the listener's final cancel()
			// needs this field to be set.
			dialog = dialogBuilder.show();
    }
	
	/**
	 * Every tap first paints the row cyan. The group rows (C/C++, Java, Android) flip their
	 * submenu between GONE and VISIBLE, reset the row to light grey rgb(245,245,245) and return,
	 * so the menu stays up. Every other case breaks to the final cancel().
	 */
	View.OnClickListener menuClickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(final View v) 
		{
			v.setBackgroundColor(Color.CYAN);
			switch(v.getId())
			{
				case R.id.ccppLl:
					cppSubMenu.setVisibility(cppSubMenu.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
					v.setBackgroundColor(Color.rgb(245, 245, 245));
					return;
				case R.id.javaLl:
					javaSubMenu.setVisibility(javaSubMenu.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
					v.setBackgroundColor(Color.rgb(245, 245, 245));
					return;
				case R.id.htmlXmlLl:
					// Single-file rows pass the language and its integer code from
					// AnacodeBridge.ContentTypeToInt to NHelper.setTarget, then log a "Menu"
					// analytics event with a per-language action and label.
					NHelper.setTarget(SyntaxLanguage.HTML,AnacodeBridge.ContentTypeToInt(SyntaxLanguage.HTML));
					AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("Menu")
		            .setAction("New HTML")
		            .setLabel("New html file menu click")
		            .build());
					break;
				case R.id.javaProjectLl:
				case R.id.androidNativeProjectLl:
					// Two rows share this case, and the booleans tell NewProjectDialog which one
					// was tapped: the native row gives (true, false) and the Java project row
					// gives (false, true).
					new NewProjectDialog(AnacodeActivity.getInstance(),v.getId()==R.id.androidNativeProjectLl,v.getId()==R.id.javaProjectLl,new NewProjectDialog.ProjectCreatedListener()
					{						
						@Override
						public void onProjectCreated(String projectName, String packageFolder) 
						{
							// A native project opens its Makefile, and every other project opens
							// projectName.java in its package folder.
							String fileToOpen=v.getId()==R.id.androidNativeProjectLl?"Makefile":projectName+".java";
							AnacodeActivity.getInstance().openFile(packageFolder+"/"+fileToOpen);
						}
					}).show();
					break;
				case R.id.javaClassLl:
				case R.id.androidClassLl:
					// The Java and Android class rows both open the source folder chooser with no
					// preselected folder; the created class opens as classFolder/className.java.
					new SourceFolderChooser(AnacodeActivity.getInstance(), null, new NewClassDialog.OnClassCreatedListener()
					{						
						@Override
						public void onClassCreated(String className, String classFolder)
						{
							AnacodeActivity.getInstance().openFile(classFolder+"/"+className+".java");
						}
					}).show();
					AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("Menu")
		            .setAction("New class")
		            .setLabel("New class menu click")
		            .build());
					break;
				case R.id.javaSampleLl:
				case R.id.androidSampleLl:
				case R.id.cppSampleLl:
					// The tapped id picks the title, asset file and tracking label together:
					// cppSampleLl gives "CPP Samples", "cppsamples.json" and "CPP";
					// androidSampleLl gives the Android trio; any other id here gets the Java
					// trio. Only the Android row passes true to SamplesDialog.
					String title=v.getId()==R.id.cppSampleLl?"CPP Samples":
						v.getId()==R.id.androidSampleLl?"Android Samples":"Java Samples";
					String assetFile=v.getId()==R.id.cppSampleLl?"cppsamples.json":
						v.getId()==R.id.androidSampleLl?"androidsamples.json":"javasamples.json";
					new SamplesDialog(AnacodeActivity.getInstance(), title,assetFile ,v.getId()==R.id.androidSampleLl, new SamplesDialog.SamplePickListener()
					{						
						@Override
						public void onSamplePicked(String sampleName, String targetPath)
						{
							// The picked sample opens at targetPath/sampleName.
							AnacodeActivity.getInstance().openFile(targetPath+"/"+sampleName);
						}
					}).show();
					String tracesTitle=v.getId()==R.id.cppSampleLl?"CPP":
						v.getId()==R.id.androidSampleLl?"ANDROID":"JAVA";
					AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("Menu")
		            .setAction(tracesTitle+" Samples")
		            .setLabel(tracesTitle+" sample menu click")
		            .build());
					break;
				case R.id.androidLl:
					androidSubMenu.setVisibility(androidSubMenu.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
					v.setBackgroundColor(Color.rgb(245, 245, 245));
					return;
				case R.id.androidProjectLl:
					// The Android project row goes through the Android gate (endSession), which opens
					// the new project dialog (AnacodeActivity.showNewFileDialog) or the purchase dialog.
					NHelper.endSession();
					break;
				case R.id.androidXMLL:
					// No preselected folder is passed; the created layout file opens as
					// folder/fileName.xml.
					new NewXmlDialog(AnacodeActivity.getInstance(), null, new NewXmlDialog.XmlCreatedListener()
					{						
						@Override
						public void onXmlCreated(String fileName, String folder)
						{
							AnacodeActivity.getInstance().openFile(folder + "/" + fileName + ".xml");
						}
					}).show();
					break;
				case R.id.javascriptLl:
					NHelper.setTarget(SyntaxLanguage.JAVASCRIPT,AnacodeBridge.ContentTypeToInt(SyntaxLanguage.JAVASCRIPT));
					AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("Menu")
		            .setAction("New JavaScript")
		            .setLabel("New javascript file menu click")
		            .build());
					break;
				case R.id.phpLl:
					NHelper.setTarget(SyntaxLanguage.PHP,AnacodeBridge.ContentTypeToInt(SyntaxLanguage.PHP));
					AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("Menu")
		            .setAction("New PHP")
		            .setLabel("New php file menu click")
		            .build());
					break;
				case R.id.cppFileLl:
					NHelper.setTarget(SyntaxLanguage.CPP,AnacodeBridge.ContentTypeToInt(SyntaxLanguage.CPP));
					AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("Menu")
		            .setAction("New CPP")
		            .setLabel("New cpp file menu click")
		            .build());
					break;
				case R.id.makeFileLl:
					NHelper.setTarget(SyntaxLanguage.MAKEFILE,AnacodeBridge.ContentTypeToInt(SyntaxLanguage.MAKEFILE));
					AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("Menu")
		            .setAction("New MAKEFILE")
		            .setLabel("New makefile file menu click")
		            .build());
					break;
				case R.id.cppClassLl:
					// The starting folder comes from the open file only when that file is C++ or a
					// Makefile, and is everything before its last separator. For
					// "/sdcard/proj/jni/main.cpp" that is "/sdcard/proj/jni". For "/main.cpp" the
					// separator sits at index 0, which fails lastSlash>0 and leaves the folder
					// empty.
					OpenFile currentFile=AnacodeActivity.getInstance().getCurrentFile();
					String currentFolder="";
					if(currentFile.getType()==SyntaxLanguage.CPP||currentFile.getType()==SyntaxLanguage.MAKEFILE)
					{
						String currentFilePath=currentFile.getPath();
						int lastSlash=currentFilePath.lastIndexOf(File.separator);
						if(lastSlash>0)
						{
							currentFolder=currentFilePath.substring(0,lastSlash);
						}
					}
					// An empty folder is passed as null, so the dialog gets no starting folder; a
					// created class opens both its .cpp and .h file.
					new CppClassDialog(AnacodeActivity.getInstance(), currentFolder.isEmpty()?null:currentFolder, new NewClassDialog.OnClassCreatedListener()
					{						
						@Override
						public void onClassCreated(String className, String classFolder)
						{
							AnacodeActivity.getInstance().openFile(classFolder+"/"+className+".cpp");
							AnacodeActivity.getInstance().openFile(classFolder+"/"+className+".h");
						}
					}).show();
					break;
				case R.id.cssLl:
					NHelper.setTarget(SyntaxLanguage.CSS,AnacodeBridge.ContentTypeToInt(SyntaxLanguage.CSS));
					AnacodeActivity.getInstance().tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("Menu")
		            .setAction("New CSS")
		            .setLabel("New css file menu click")
		            .build());
					break;
			}
			// Closes the menu once the chosen action has started; dialogs shown in the cases above
			// are separate dialog objects, so cancelling this one does not close them.
			dialog.cancel();			
		}
	};
}
