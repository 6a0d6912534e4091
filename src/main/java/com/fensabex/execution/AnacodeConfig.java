/*
 * Loads a project's run configuration from the JSON file .anacode in the project directory into a
 * Command holding a name, an argument list and an execution type. Any read or parse failure makes
 * loadConfig return null rather than throw.
 */
package com.fensabex.execution;

import com.fensabex.dialogs.ExecSettingsDialog;
import com.fensabex.dialogs.ExecSettingsDialog.ExecType;
import com.fensabex.editor.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnacodeConfig {


    public static class Command {

        private String name;
        private String[] args;
        private ExecType type;

        /**
         * Copies each JSON element into args by index; an element whose getString throws is left
         * null, so args always has the JSON array's length.
         */
        Command(String name, JSONArray argsJson, ExecType type) {
            this.name = name;
            this.type = type;
            args = new String[argsJson.length()];
            for (int i = 0; i < argsJson.length(); i++) {
                try {
                    args[i] = argsJson.getString(i);
                } catch (JSONException e) {

                }
            }
        }

        public String getName() {
            return name;
        }

        public String[] getArgs() {
            return args;
        }

        public ExecSettingsDialog.ExecType getType() {
            return type;
        }
    }

    public static Command loadConfig(String projectDir) {
        // Stays null if the file can't be read, or if name, type or args is missing or of the
        // wrong kind, because each getter then throws a JSONException that is swallowed.
        Command result = null;
        String content = FileUtils.readFileToString(projectDir + "/.anacode");
        if (content != null) {
            try {
                JSONObject object = new JSONObject(content);
                // Only the exact string "exec" selects EXECUTABLE; any other value, such as "Exec"
                // or "lib", gives LIBRARY.
                String type = object.getString("type");
                result = new Command(object.getString("name"), object.getJSONArray("args"),
                        type.equals("exec") ? ExecType.EXECUTABLE : ExecType.LIBRARY
                   );
            } catch (JSONException e) {
            }
        }
        return result;
    }
}
