/*
 * Creates an Android resource XML file from templates read from the androidxmltypes.json asset.
 * The JSON's top-level keys fill the type spinner, and picking a type refills the root-element
 * spinner from that type's items array. On OK the file <res folder>/<type's folder>/<name>.xml is
 * written with the content stored under the chosen type and root element, after a yes/no prompt if
 * the file already exists. The callback is then told and the dialog closes. Only a folder named
 * res may be picked.
 */
package com.fensabex.dialogs;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.fensabex.anacode.AnacodeBaseActivity;
import com.fensabex.anacode.R;
import com.fensabex.editor.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewXmlDialog extends FolderPickerDialog {
    /**
     * Each type key maps to an object holding a folder string, an items array of root element
     * names, and one object per root element that carries its content text.
     */
    private JSONObject typesJson;

    private Spinner rootElementSpinner;
    private ArrayAdapter<String> rootElementAdapter;

    private Spinner typeSpinner;
    private ArrayAdapter<String> typeAdapter;

    private EditText fileNameEdit;

    private XmlCreatedListener callback;
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // The list is cleared first so entries never pile up across type changes; any JSON
            // error is swallowed, which leaves whatever was added before it.
            rootElementAdapter.clear();
            try {
                JSONArray rootElemJson = typesJson.getJSONObject((String) parent.getItemAtPosition(position)).getJSONArray("items");
                for(int i = 0; i < rootElemJson.length(); i++)
                    rootElementAdapter.add(rootElemJson.getString(i));
                rootElementAdapter.notifyDataSetChanged();
            }
            catch(Exception ex) {}
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            NewXmlDialog.this.dialog.cancel();
        }
    };
    View.OnClickListener confirmListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            try
            {
                if(validateInput())
                {
                    // validateInput checked pathText's visible text, while the path used here
                    // comes from its tag.
                    final String absPath = (String) NewXmlDialog.this.pathText.getTag();
                    final String fileName = fileNameEdit.getText().toString();
                    final String typeName = (String) typeSpinner.getSelectedItem();
                    final String rootElementName = (String) rootElementSpinner.getSelectedItem();
                    // The type's folder is relative to the picked res folder: res folder /p/res,
                    // folder layout and name main give /p/res/layout/main.xml.
                    final String folder = typesJson.getJSONObject(typeName).getString("folder");
                    final File folderFile = new File(absPath + "/" + folder);
                    final File xmlFile = new File(absPath + "/" + folder + "/" + fileName + ".xml");

                    // mkdirs creates any missing levels of the target folder.
                    if(!folderFile.exists())
                        folderFile.mkdirs();

                    if(xmlFile.exists())
                    {
                        // Writing, the callback and dismissal all happen inside the listener given
                        // for the yes answer; null is passed as the other listener.
                        DialogHelper.showYesNoDialog(activity, "Warning", "The file already exists, overwrite?", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try
                                {
                                    // A JSON error here skips the write and the callback, but the
                                    // dialog is still dismissed below.
                                    FileUtils.writeTextFile(xmlFile.getAbsolutePath(), typesJson.getJSONObject(typeName).getJSONObject(rootElementName).getString("content"));
                                    if(callback != null)
                                        callback.onXmlCreated(fileName, absPath + "/" + folder);
                                }
                                catch(JSONException ex) {}
                                NewXmlDialog.this.dialog.dismiss();
                            }
                        }, null);
                    }
                    else
                    {
                        FileUtils.writeTextFile(xmlFile.getAbsolutePath(), typesJson.getJSONObject(typeName).getJSONObject(rootElementName).getString("content"));
                        if(callback != null)
                            callback.onXmlCreated(fileName, absPath + "/" + folder);
                        NewXmlDialog.this.dialog.dismiss();
                    }
                }
            }
            catch(Exception ex)
            {
                // Any exception, including a type or root element missing from the JSON, is logged
                // and alerted, and the dialog stays open.
                Log.d("Anacode", String.valueOf(ex));
                DialogHelper.showAlert(activity, "Error", "There was an error while creating the xml file!");
            }
        }
    };

    public NewXmlDialog(AnacodeBaseActivity activity, String path, XmlCreatedListener callback) {
        super(activity, R.layout.dialog_new_android_xml, path, false);
        try
        {
            typesJson = new JSONObject(FileUtils.readAssetAsString(activity, "androidxmltypes.json"));
        }
        catch(Exception ex) { }

        rootElementSpinner = (Spinner)view.findViewById(R.id.androidXMLRootElementSp);
        rootElementAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        rootElementSpinner.setAdapter(rootElementAdapter);

        typeSpinner = (Spinner)view.findViewById(R.id.androidXMLTypeSp);
        // The type spinner lists the JSON's top-level keys in the order keys() returns them.
        typeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, FileUtils.iteratorToList(typesJson.keys()));
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(itemSelectedListener);

        fileNameEdit = (EditText)view.findViewById(R.id.androidXMLNameEt);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", cancelListener);

        // This no-op listener only creates the button; show() installs confirmListener on the
        // Button so that failed checks keep the dialog open.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        typeSpinner.setSelection(0);

        this.callback = callback;
    }
    public void show()
    {
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(confirmListener);
    }
    @Override
    public boolean isAcceptable(File file)
    {
        boolean result = true;
        // Only the last path segment counts: /sdcard/App/res is accepted and
        // /sdcard/App/res/layout is not. A rejected pick also shows an alert.
        String[] dirs = file.getAbsolutePath().split("/");

        if(dirs.length == 0 || !dirs[dirs.length-1].equals("res"))
        {
            result = false;
            DialogHelper.showAlert(activity, "Error", "Please pick a /res folder inside a project.");
        }
        return result;
    }
    /**
     * Only emptiness is checked, the file name first; names with spaces or an extension still
     * pass.
     */
    private boolean validateInput()
    {
        boolean result = false;
        if(fileNameEdit.getText().toString().isEmpty())
            DialogHelper.showAlert(activity, "Error", "Please provide a file name.");
        else if(pathText.getText().toString().isEmpty())
            DialogHelper.showAlert(activity, "Error", "Please pick a path where to create the file.");
        else
            result = true;
        return result;
    }

    /**
     * name is the file name without .xml, and path is the folder the file was written into.
     */
    public interface XmlCreatedListener
    {
        public void onXmlCreated(String name, String path);
    }
}
