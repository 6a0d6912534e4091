package com.fensabex.anacode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensabex.controls.text.SyntaxEditor.SyntaxLanguage;
import com.fensabex.dialogs.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File browser with three modes, chosen by the extras:
 * - open ("data" false): a tapped file is opened in the editor, or handed back when the browser was
 *   started for a result;
 * - save ("data" true): the current buffer is saved under the typed name, with the extension of
 *   "dataType" (a SyntaxLanguage ordinal) when the name has none;
 * - folder ("folderDialog" true): the shown folder is handed back in the result extra "data".
 * "currentFolder" is the folder shown first, else the external storage root.
 */
public class Explorer extends Activity
{
    private boolean saveMode, folderMode;
    private SyntaxLanguage dataType;
    private File folder;
    private TextView pathView;
    private EditText nameField;
    private ArrayList <File> entries = new ArrayList <File> ();
    private ArrayAdapter <String> adapter;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        Intent intent = getIntent ();
        saveMode = intent.getBooleanExtra ("data", false);
        folderMode = intent.getBooleanExtra ("folderDialog", false);
        // "dataType" must be a valid ordinal, since an out-of-range value throws here. Without the
        // extra the first language is used.
        dataType = SyntaxLanguage.values () [intent.getIntExtra ("dataType", 0)];
        String start = intent.getStringExtra ("currentFolder");

        /* path line, name field with its button, list of entries */
        LinearLayout layout = new LinearLayout (this);
        layout.setOrientation (LinearLayout.VERTICAL);
        pathView = new TextView (this);
        layout.addView (pathView);

        if (saveMode || folderMode)
        {
            LinearLayout bar = new LinearLayout (this);
            if (saveMode)
            {
                nameField = new EditText (this);
                nameField.setSingleLine ();
                nameField.setHint ("File name");
                bar.addView (nameField, new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }

            Button button = new Button (this);
            button.setText (saveMode ? "Save" : "Select folder");
            button.setOnClickListener (buttonClickListener);
            bar.addView (button);
            layout.addView (bar);
        }

        ListView list = new ListView (this);
        adapter = new ArrayAdapter <String> (this, android.R.layout.simple_list_item_1, new ArrayList <String> ());
        list.setAdapter (adapter);
        list.setOnItemClickListener (itemClickListener);
        layout.addView (list, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView (layout);

        showFolder (start != null ? new File (start) : Environment.getExternalStorageDirectory ());
    }

    /**
     * Keeps entries and the adapter's strings in step, so a list position indexes entries
     * directly. The first row is ".." unless dir is a root.
     */
    private void showFolder (File dir)
    {
        folder = dir;
        pathView.setText (dir.getAbsolutePath ());
        entries.clear ();
        adapter.clear ();

        if (dir.getParentFile () != null)
        {
            entries.add (dir.getParentFile ());
            adapter.add ("..");
        }

        /* folders first, then files, each by name; the folder picker lists folders only */
        File [] files = dir.listFiles ();
        // listFiles gives null for a folder that cannot be read, which then shows only "..".
        if (files != null)
        {
            Arrays.sort (files, new Comparator <File> ()
            {
                public int compare (File a, File b)
                {
                    if (a.isDirectory () != b.isDirectory ())
                    {
                        // Folders sort before files whatever their names; names compare ignoring
                        // case, so "b" follows "A".
                        return a.isDirectory () ? -1 : 1;
                    }
                    return a.getName ().compareToIgnoreCase (b.getName ());
                }
            });

            for (File file : files)
            {
                if (file.isDirectory () || !folderMode)
                {
                    entries.add (file);
                    // The trailing "/" marks a folder in the list; entries keeps the File itself.
                    adapter.add (file.getName () + (file.isDirectory () ? "/" : ""));
                }
            }
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener ()
    {
        @Override
        public void onItemClick (AdapterView <?> parent, View view, int position, long id)
        {
            File file = entries.get (position);
            // The ".." row is a folder too, so tapping it goes up a level.
            if (file.isDirectory ())
            {
                showFolder (file);
            }
            else if (saveMode)
            {
                /* saving over an existing file */
                nameField.setText (file.getName ());
            }
            else if (getCallingActivity () != null)
            {
                // When started for a result, the path goes back in "data" instead of being opened
                // here.
                setResult (RESULT_OK, new Intent ().putExtra ("data", file.getAbsolutePath ()));
                finish ();
            }
            else
            {
                // Without a caller waiting for a result, the file opens straight in the main
                // editor.
                AnacodeActivity.getInstance ().openFile (file.getAbsolutePath ());
                finish ();
            }
        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener ()
    {
        @Override
        public void onClick (View v)
        {
            // Only the save and folder modes show the button, so this branch is the folder picker.
            if (!saveMode)
            {
                // Hands back the folder being shown, not a tapped one.
                setResult (RESULT_OK, new Intent ().putExtra ("data", folder.getAbsolutePath ()));
                finish ();
                return;
            }

            String name = nameField.getText ().toString ().trim ();
            // A name of only spaces counts as empty.
            if (name.isEmpty ())
            {
                DialogHelper.showAlert (Explorer.this, "Info", "Please enter a file name.");
                return;
            }

            String extension = OpenFileManager.extensionOf (dataType);
            // The extension is added only when the name has no dot: if extensionOf gives "txt",
            // "notes" becomes "notes.txt" while "notes.md" stays. An empty extension adds nothing.
            if (name.indexOf ('.') < 0 && !extension.isEmpty ())
            {
                name += "." + extension;
            }

            // The buffer takes the new path only when the file was written.
            if (AnacodeActivity.getInstance ().saveCurrentFileTo (Explorer.this, new File (folder, name).getAbsolutePath (), true))
            {
                // On a failed write the browser stays open so another name or folder can be tried.
                finish ();
            }
        }
    };
}
