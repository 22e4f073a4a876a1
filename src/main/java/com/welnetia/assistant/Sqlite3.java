/*
 * Wraps one SQLite database file, opened or created when the object is built, and runs single
 * statements with positional arguments. Statements whose text starts with SELECT, in any letter
 * case, return their rows as a JSON array of objects keyed by column name. All other statements
 * run only for their effect and return null. close must come last.
 */
package com.welnetia.assistant;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sqlite3 {
    private String mPath;
    private SQLiteDatabase mDatabase;

    public Sqlite3(String dbpath) {
        this.mPath = dbpath;
        mDatabase = SQLiteDatabase.openOrCreateDatabase(dbpath, null);
    }

    /**
     * Every argument is bound as text: null becomes the empty string and numbers become their Java
     * text. For example, [3.0, null, "a"] binds "3.0", "" and "a".
     */
    public JSONArray executeSQL(String query, JSONArray args) throws JSONException {
        List<String> binds = new ArrayList<>();
        for (int index = 0; index < args.length(); index++) {
            // isNull also covers JSONObject.NULL, the JSON null that opt returns as an object.
            Object arg = args.isNull(index) ? null : args.opt(index);
            binds.add("" + (arg != null ? arg : ""));
        }
        JSONArray ret = null;
        // The uppercase copy makes select and Select take the row-returning path too.
        if (!query.toUpperCase().startsWith("SELECT")) {
            SQLiteStatement statement = mDatabase.compileStatement(query);
            statement.bindAllArgsAsStrings(binds.toArray(new String[]{}));
            statement.execute();
            statement.close();
        } else {
            Cursor cursor = mDatabase.rawQuery(query, binds.toArray(new String[]{}));
            ret = new JSONArray();
            // An empty result skips the loop and returns [].
            if (cursor.getCount() > 0) {
                while (true) {
                    // The cursor starts before the first row, so it is moved before reading. The
                    // loop ends after the row for which isLast is true.
                    cursor.moveToNext();
                    JSONObject entry = new JSONObject();
                    int columnCount = cursor.getColumnCount();
                    for (int column = 0; column < columnCount; column++) {
                        String key = cursor.getColumnName(column);
                        int type = cursor.getType(column);
                        // BLOB and NULL columns go to the default case without a put, so their
                        // keys are missing from the row object.
                        switch (type) {
                            case Cursor.FIELD_TYPE_STRING:
                                String strValue = cursor.getString(column);
                                entry.put(key, strValue);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                double doubleValue = cursor.getDouble(column);
                                entry.put(key, doubleValue);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                long longValue = cursor.getLong(column);
                                entry.put(key, longValue);
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                            default:
                                break;
                        }
                    }
                    ret.put(entry);
                    if (cursor.isLast()) {
                        break;
                    }
                }
            }
            cursor.close();
        }
        return ret;
    }

    public void close() {
        mDatabase.close();
    }

}
