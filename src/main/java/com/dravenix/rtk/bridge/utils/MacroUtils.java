/*
 * Keeps a list of command macros, stored as one JSON string in private SharedPreferences and
 * seeded from a bundled JSON asset when nothing has been saved yet. loadMacros is the entry point:
 * it reads the saved string and falls back to loadDefaultMacros. The asset wraps the list under a
 * "macros" field, while the preference holds a bare array. updateMacro reads the whole list,
 * replaces one entry and writes the whole list back through saveMacros, so every change rewrites
 * the full set. Gson maps the MacroCommand fields by name in both directions.
 */
package com.dravenix.rtk.bridge.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MacroUtils {

    private static final String PREFS_NAME = "macro_prefs";
    private static final String KEY_MACROS = "saved_macros";
    private static final Gson gson = new Gson();

    /**
     * Matches the asset's top-level object, so the list is reached through its macros field rather
     * than parsed as a bare array like the saved preference.
     */
    private static class MacroWrapper {
        List<MacroCommand> macros;
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8; on an I/O error the stack trace
     * is printed and an empty list is returned instead of an exception.
     */
    public static List<MacroCommand> loadDefaultMacros(Context context) {
        try {
            InputStream is = context.getAssets().open("pre.cmds");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            Type type = new TypeToken<MacroWrapper>() {
            }.getType();
            MacroWrapper wrapper = gson.fromJson(json, type);
            return wrapper.macros;
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static void saveMacros(Context context, List<MacroCommand> macros) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = gson.toJson(macros);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following loadMacros already sees the new string.
        prefs.edit().putString(KEY_MACROS, json).apply();
    }

    public static List<MacroCommand> loadMacros(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_MACROS, null);
        // Null means the key was never written; a saved empty list is stored as "[]" and comes
        // back empty rather than being replaced by the defaults.
        if (json == null) {
            return loadDefaultMacros(context);
        }
        Type type = new TypeToken<List<MacroCommand>>() {}.getType();
        return gson.fromJson(json, type);
    }

    public static void updateMacro(Context context, int index, MacroCommand updatedMacro) {
        List<MacroCommand> macros = loadMacros(context);
        // An index outside 0..size-1 is ignored and nothing is saved; with three macros, index 3
        // changes nothing.
        if (index >= 0 && index < macros.size()) {
            macros.set(index, updatedMacro);
            saveMacros(context, macros);
        }
    }

    public static class MacroCommand {
        private String name;
        private boolean hex;
        private String cmd;
        private boolean send;
        private boolean repeat;
        private String comment;

        // 无参构造函数，供 Gson 使用
        public MacroCommand() {
        }

        public MacroCommand(String name, boolean hex, String cmd, String comment) {
            this.name = name;
            this.hex = hex;
            this.cmd = cmd;
            this.send = true;
            this.repeat = false;
            this.comment = comment;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isHex() {
            return hex;
        }

        public void setHex(boolean hex) {
            this.hex = hex;
        }

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public boolean isSend() {
            return send;
        }

        public void setSend(boolean send) {
            this.send = send;
        }

        public boolean isRepeat() {
            return repeat;
        }

        public void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }
    }
}
