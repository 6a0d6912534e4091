/*
 * Creates a new project on disk from a zipped template that the constructor flags select: Android
 * by default, native, or plain Java. The OK handler validates the inputs and unzips the template
 * into <folder>/<project name>. Except for native projects, it then moves the template's
 * MainActivity.java into the package folder and fills placeholders in that file and in the
 * manifest; non-Java projects also get their strings.xml filled. On success the listener receives
 * the project name and the source folder, and the dialog closes. On failure an alert is shown and
 * the dialog stays open.
 */
package com.fensabex.dialogs;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeBaseActivity;
import com.fensabex.anacode.R;
import com.fensabex.editor.FileUtils;

import java.io.File;
import java.io.InputStream;

public class NewProjectDialog extends FolderPickerDialog{

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // cancel rather than dismiss, so any cancel listener on the dialog also fires.
            NewProjectDialog.this.dialog.cancel();
        }
    };

    View.OnClickListener okListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            try
            {
                String path = (String)NewProjectDialog.this.pathText.getTag();
                String packageName = NewProjectDialog.this.packageNameEdit.getText().toString();
                String projectName = NewProjectDialog.this.projectNameEdit.getText().toString();
                if(validateInput())
                {
                    InputStream zipStream = activity.getResources().openRawResource(templateResId);
                    // mkdir creates only the last level, so the chosen folder must already exist.
                    File projectFolder = new File(path + "/" + projectName);
                    if(!projectFolder.exists())
                        projectFolder.mkdir();
                    // If extraction fails, an alert is shown and nothing else runs; the dialog
                    // stays open.
                    if(!FileUtils.unzipStream(path + "/" + projectName + "/", zipStream))
                        DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", "Error extracting the project into folder: " + path);
                    else
                    {
                        File activityFolder = null;
                        if(!isNative)
                        {
                            // Package dots become folders: com.example.demo with project Demo
                            // gives <folder>/Demo/src/com/example/demo.
                            activityFolder = new File(path + "/" + projectName + "/src/" + packageName.replace(".", "/"));
                            activityFolder.mkdirs();

                            // Android projects give the class an Activity suffix, so Demo becomes
                            // DemoActivity.java, while a Java project gets Demo.java.
                            String javaFileName = projectName + (!isJava ? "Activity" : "") + ".java";
                            FileUtils.moveFile(path + "/" + projectName + "/src/", "MainActivity.java", activityFolder.getAbsolutePath() + "/", javaFileName);
                            String activityContent = FileUtils.readFileToString(activityFolder.getAbsolutePath() + "/" + javaFileName);

                            activityContent = activityContent.replace("%activityname%", projectName + (!isJava ? "Activity" : "")).replace("%package%", packageName);

                            FileUtils.writeTextFile(activityFolder.getAbsolutePath() + "/" + javaFileName, activityContent);

                            // The template's manifest is AndroidManifest.xml for Android projects
                            // and ProjectManifest.xml for Java ones.
                            String manifestContent = FileUtils.readFileToString(path + "/" + projectName + "/" + (!isJava ? "Android" : "Project") + "Manifest.xml");
                            // For Java the activity name is fully qualified
                            // (com.example.demo.Demo); for Android it is the bare DemoActivity.
                            manifestContent = manifestContent.replace("%activityname%", isJava ? packageName + "." + projectName : projectName + "Activity").replace("%packagename%", packageName);

                            FileUtils.writeTextFile(path + "/" + projectName + "/" + (!isJava ? "Android" : "Project") + "Manifest.xml", manifestContent);

                            if(!isJava)
                            {
                                // Android projects get the support library jar in libs, and a
                                // second asset of the same name, taken from support_lib_dex, in
                                // bin/dexlibs.
                                FileUtils.copyAsset(activity,"android-support-v4.jar",
                                        path + "/" + projectName + "/libs", true);
                                FileUtils.copyAsset(activity, "support_lib_dex/android-support-v4.jar",
                                        path + "/" + projectName + "/bin/dexlibs", true);
                            }
                        }
                        else if(!isJava)
                            activityFolder = new File(path + "/" + projectName + "/jni");

                        if(!isJava)
                        {
                            // %template% in the template's strings.xml becomes the project name,
                            // for Android and native projects.
                            String stringsContent = FileUtils.readFileToString(path + "/" + projectName + "/res/values/strings.xml");
                            stringsContent = stringsContent.replace("%template%", projectName);
                            FileUtils.writeTextFile(path + "/" + projectName + "/res/values/strings.xml", stringsContent);
                        }

                        if(listener != null)
                            listener.onProjectCreated(projectName, activityFolder.getAbsolutePath());
                        // Reached only after extraction succeeded; every failure path leaves the
                        // dialog open for another try.
                        NewProjectDialog.this.dialog.dismiss();
                    }
                }
            }
            catch(Exception ex)
            {
                // Any exception in the handler shows one generic alert, and its message, if there
                // is one, is logged at debug level.
                DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", "Error creating new project. Perhaps try a different project folder?");
                if(ex.getMessage() != null)
                    Log.d("Anacode", ex.getMessage());
            }
        }
    };

    private ProjectCreatedListener listener;
    private EditText projectNameEdit;
    private EditText packageNameEdit;
    private TextView packageNameText;
    private ImageView iconView;
    private boolean isNative;
    private boolean isJava;
    private int templateResId;
    
    public NewProjectDialog(AnacodeBaseActivity activity, ProjectCreatedListener listener) {
        this(activity, false, false, listener);
    }

    public NewProjectDialog(AnacodeBaseActivity activity, boolean isNative, boolean isJava, ProjectCreatedListener listener) {
        super(activity, R.layout.dialog_new_android_project, null, true);
        
        // Java overrides native, so a dialog given both flags makes a Java project.
        this.isNative = isNative && !isJava;
        this.isJava = isJava;
        // Default Android template; the flags below may replace it.
        this.templateResId = R.raw.projecttemplate;
        
        this.projectNameEdit = (EditText)view.findViewById(R.id.projectNameEt);
        this.packageNameEdit = (EditText)view.findViewById(R.id.packageNameEt);
        this.packageNameText = (TextView)view.findViewById(R.id.packageNameTv);
        this.iconView = (ImageView)view.findViewById(R.id.newJAProjectIV);
        
        // This no-op listener only makes the button appear. show() attaches the real handler to
        // the Button itself, because a DialogInterface click listener closes the dialog after it
        // runs, while the View handler lets the dialog stay open when validation fails.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancelListener);

        // Shows the keyboard straight away for typing the names.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        this.listener = listener;
        
        // Since isNative is cleared when isJava is set, at most one of these two blocks runs.
        if (this.isNative)
        {
            packageNameEdit.setVisibility(View.GONE);
            packageNameText.setVisibility(View.GONE);
            this.templateResId = R.raw.nativeprojecttemplate;
        }
        if (this.isJava)
        {
            iconView.setImageResource(R.drawable.file_java);
            this.templateResId = R.raw.javaprojecttemplate;
        }
    }

    public void show()
    {
        // getButton returns the button only once the dialog has been shown, so this order matters.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okListener);
    }

    /**
     * Checks run in order and only the first failing one alerts: folder, then package name
     * (skipped for native), then project name, then spaces in any of the three.
     */
    public boolean validateInput()
    {
        boolean result = true;
        
        String path = (String)pathText.getTag();
        String packageName = packageNameEdit.getText().toString();
        String projectName = projectNameEdit.getText().toString();

        if (path == null || path.isEmpty())
        {
            result = false;
            DialogHelper.showAlert(activity, "Warning", "Please select project folder.");
        }
        else if ((packageName.isEmpty() && !isNative))
        {
            result = false;
            DialogHelper.showAlert(activity, "Warning", "Please provide a valid package name.");
        }
        else if (projectName.isEmpty())
        {
            result = false;
            DialogHelper.showAlert(activity, "Warning", "Please provide project name.");
        }
        else if(path.contains(" ") || packageName.contains(" ") || projectName.contains(" "))
        {
            result = false;
            DialogHelper.showAlert(activity, "Warning", "Please remove spaces from all inputs.");
        }
        return result;
    }

    @Override
    public boolean isAcceptable(File file) {
        return true;
    }

    /**
     * packageFolder is the folder that holds the generated class, or the jni folder for native
     * projects.
     */
    public interface ProjectCreatedListener
    {
        void onProjectCreated(String projectName, String packageFolder);
    }
}
