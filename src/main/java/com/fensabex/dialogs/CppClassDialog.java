/*
 * Creates a C++ class as a matching .cpp/.h pair, built on NewClassDialog. createClass fills two
 * templates, writes both files with FileUtils.writeTextFile, then reports success through the
 * callback with which set to 1.
 */
package com.fensabex.dialogs;

import android.content.DialogInterface;

import com.fensabex.anacode.AnacodeBaseActivity;
import com.fensabex.editor.FileUtils;

import java.io.File;

public class CppClassDialog extends NewClassDialog
{
	public CppClassDialog(AnacodeBaseActivity activity, String initialFolderPath, OnClassCreatedListener callback)
	{
		super(activity, initialFolderPath, callback);
	}
	
	/**
	 * Returns true for any file.
	 */
	@Override
	public boolean isAcceptable(File file)
	{
		return true;
	}
	
	@Override
	public void createClass(String classFolderPath, final String className, final DialogInterface.OnClickListener callback)
	{    
		final File cppFile=new File(classFolderPath+"/"+className+".cpp");
		final File hFile=new File(classFolderPath+"/"+className+".h");
		// If either file already exists, nothing is written until the user confirms; the no choice
		// has a null listener, so no file is written and the callback is not called.
		if(cppFile.exists()||hFile.exists())
		{
			DialogHelper.showYesNoDialog(activity, "Warning",
					"The class already exists, overwrite?",
					new DialogInterface.OnClickListener()
					{						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String classBody = "#include \"classname.h\"" + "\n" +
									"\n" + 
									"classname::classname()\n" + 
									"{\n" +
									"\n" + 
									"}\n" + 
									"\n" + 
									"classname::~classname()\n" + 
									"{\n" + 
									"\n" + 
									"}\n";
							// replace swaps every occurrence, so for "Foo" the source gets
							// #include "Foo.h", Foo::Foo() and Foo::~Foo(). The same templates are
							// repeated in the else branch, so a template change must be made in
							// both.
							classBody = classBody.replace("classname", className);
							FileUtils.writeTextFile(cppFile.getAbsolutePath(), classBody);
							String headerBody = "#include<stdio.h>"+ "\n" + 
									"\n" + 
									"class classname" + "\n" +
									"{\n" +
									"public:\n" +
									"\tclassname();\n" +
									"\tvirtual ~classname();\n" +
									"};\n";
							headerBody = headerBody.replace("classname", className);
							FileUtils.writeTextFile(hFile.getAbsolutePath(), headerBody);
		    				callback.onClick(dialog, 1);
						}
					}, null);
		}
		else
		{
			String classBody = "#include \"classname.h\"" + "\n" +
					"\n" + 
					"classname::classname()\n" + 
					"{\n" +
					"\n" + 
					"}\n" + 
					"\n" + 
					"classname::~classname()\n" + 
					"{\n" + 
					"\n" + 
					"}\n";
			classBody = classBody.replace("classname", className);
			FileUtils.writeTextFile(cppFile.getAbsolutePath(), classBody);
			
			String headerBody = "#include<stdio.h>"+ "\n" + 
					"\n" + 
					"class classname" + "\n" +
					"{\n" +
					"public:\n" +
					"\tclassname();\n" +
					"\tvirtual ~classname();\n" +
					"};\n";
			headerBody = headerBody.replace("classname", className);
			FileUtils.writeTextFile(hFile.getAbsolutePath(), headerBody);
			// This path has no confirmation dialog, so the callback gets null as its
			// DialogInterface.
			callback.onClick(null, 1);
		}
	}
}
