/*
 * A class-creation dialog limited to folders inside a project's src tree. The picked folder must
 * have a src segment, and the created file is a stub class whose package is built from the folders
 * after src. If the file exists, the user is asked before it is overwritten. After writing, the
 * given listener is called with which set to 1.
 */
package com.fensabex.dialogs;

import android.content.DialogInterface;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeBaseActivity;
import com.fensabex.editor.FileUtils;

import java.io.File;

public class SourceFolderChooser extends NewClassDialog {
    public SourceFolderChooser(AnacodeBaseActivity activity, String path, OnClassCreatedListener callback)
    {
        super(activity, path, callback);
    }

    @Override
    public boolean isAcceptable(File file) {
        boolean result = true;
        String[] dirs = file.getAbsolutePath().split("/");
        int i = dirs.length -1;

        for(; i >= 0; i--)
        {
            if (dirs[i].equals("src"))
                break;
        }
        // i ends at the last src segment, or at -1 if there is none, and 0 is also refused.
        // /p/src/com splits into "", p, src, com, so i = 2 and the pick is accepted, as is the src
        // folder itself.
        if(i <= 0)
        {
            DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", "Please pick a folder within the projects /src folder.");
            result = false;
        }
        return result;
    }

    @Override
    public void createClass(String dir, final String className, final DialogInterface.OnClickListener listener) {

        String separator = "/";
        String packageName = "";
        String[] dirs = dir.split(separator);

        // The package name is built from the folders below "src"
        boolean inSrc = false;
        for(int i = 0; i < dirs.length; i++)
        {
            if(inSrc)
            {
                // A dot follows every segment but the last: /p/src/com/example gives com.example,
                // and a bare src folder gives an empty package.
                packageName += dirs[i] + (i < dirs.length-1 ? "." : "");
            }
            if(dirs[i].equals("src"))
                inSrc = true;
        }

        final File javaFile = new File(dir + separator + className + ".java");
        // With no package, the regex removes the text up to the template's only semicolon, which
        // drops the package line.
        String content = (!packageName.isEmpty() ? "package pcgName;\n\npublic class clsName\n{\n\tpublic clsName()\n\t{\n\t}\n}\n".replace("pcgName", packageName)
                : "package pcgName;\n\npublic class clsName\n{\n\tpublic clsName()\n\t{\n\t}\n}\n".replaceAll("[^;]+;", "")).replace("clsName", className);

        final String capturedPackage = packageName;
        if(javaFile.exists())
            DialogHelper.showYesNoDialog(activity, "Warning", "The file already exists, overwrite?", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FileUtils.writeTextFile(javaFile.getAbsolutePath(), (!capturedPackage.isEmpty() ?
                            "package pcgName;\n\npublic class clsName\n{\n\tpublic clsName()\n\t{\n\t}\n}\n".replace("pcgName", capturedPackage)
                            :
                            "package pcgName;\n\npublic class clsName\n{\n\tpublic clsName()\n\t{\n\t}\n}\n".replaceAll("[^;]+;", "")).replace("clsName", className));
                    listener.onClick(dialog, 1);
                }
            }, null);
        else
        {
            FileUtils.writeTextFile(javaFile.getAbsolutePath(), content);
            // No dialog exists on this path, so the listener gets null.
            listener.onClick(null, 1);
        }
    }
}
