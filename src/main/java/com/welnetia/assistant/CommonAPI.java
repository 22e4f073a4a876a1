/*
 * React Native module named Assistant that bridges JavaScript to device features: opening URLs,
 * SQLite files, key storage, image picking and temporary image cleanup. Native objects that must
 * outlive one call, such as open databases, are kept in a per-instance table and handed to
 * JavaScript only as hex id strings. A database is used in the order open, then executeSQL any
 * number of times, then close. Bridge arrays and maps are first converted recursively to org.json
 * values before Sqlite3 sees them.
 */
package com.welnetia.assistant;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.io.File;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class CommonAPI extends ReactContextBaseJavaModule {

    /**
     * Static, so entries persist across module instances. getConstants refreshes UDID on each call
     * and nests the whole map under one key.
     */
    private static Map<String, Object> mConstants = new HashMap<>();
    /**
     * Handle table mapping the ids given to JavaScript to live native objects. An entry stays
     * until removeRef drops it.
     */
    private Map<String, Object> mReferencedObject = new HashMap<>();

    public CommonAPI(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Hashes the class name, hash code and current milliseconds with MD5 and writes the 16 digest
     * bytes as 32 uppercase hex characters. It registers obj under that id and returns the id. On
     * any exception it returns null and stores nothing.
     */
    private String addRef(Object obj) {
        String id = null;
        try {
            String src = obj.getClass().getName() + obj.hashCode() + new Date().getTime();
            //用来将字节转换成 16 进制表示的字符
            char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            byte[] btInput = src.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            // MD5 gives 16 bytes and each byte becomes two hex characters, so str holds 32.
            char[] str = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // byte0 is sign-extended to int, but masking with 0xf keeps only one nibble. For
                // byte 0xA7 (-89), (-89 >>> 4) & 0xf is 10, giving 'A', and -89 & 0xf is 7, giving
                // '7'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            id = new String(str);
            mReferencedObject.put(id, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Unchecked cast whose type T is set by the caller's variable. An unknown id returns null, and
     * a stored object of another type fails with ClassCastException at the assignment.
     */
    private <T> T getRef(String id) {
        return (T) mReferencedObject.get(id);
    }

    private void removeRef(String id) {
        mReferencedObject.remove(id);
    }


    /**
     * Numbers always become Double, so the integer 3 arrives as 3.0. Null and any other type
     * become a null slot, which keeps later elements at their original indices.
     */
    private JSONArray convert(ReadableArray readableArray) throws JSONException {
        JSONArray result = new JSONArray();
        for (int index = 0; index < readableArray.size(); index++) {
            ReadableType readableType = readableArray.getType(index);
            switch (readableType) {
                case Array:
                    result.put(convert(readableArray.getArray(index)));
                    break;
                case Map:
                    result.put(convert(readableArray.getMap(index)));
                    break;
                case String:
                    result.put(readableArray.getString(index));
                    break;
                case Number:
                    result.put(Double.valueOf(readableArray.getDouble(index)));
                    break;
                case Boolean:
                    result.put(readableArray.getBoolean(index));
                    break;
                default:
                    // The cast picks the put(Object) overload out of put's several overloads.
                    result.put((Object) null);
                    break;
            }
        }
        return result;
    }

    /**
     * Unlike the array version, this switch has no default. Null-typed keys are therefore left out
     * of the result instead of being stored as null.
     */
    private JSONObject convert(ReadableMap readableMap) throws JSONException {
        JSONObject result = new JSONObject();
        ReadableMapKeySetIterator readableMapKeySetIterator = readableMap.keySetIterator();
        while (readableMapKeySetIterator.hasNextKey()) {
            String key = readableMapKeySetIterator.nextKey();
            ReadableType readableType = readableMap.getType(key);
            switch (readableType) {
                case Array:
                    result.put(key, convert(readableMap.getArray(key)));
                    break;
                case Map:
                    result.put(key, convert(readableMap.getMap(key)));
                    break;
                case String:
                    result.put(key, readableMap.getString(key));
                    break;
                case Number:
                    result.put(key, readableMap.getDouble(key));
                    break;
                case Boolean:
                    result.put(key, readableMap.getBoolean(key));
                    break;
            }
        }
        return result;
    }
    @Override
    public String getName() {
        return "Assistant";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Recomputed on every call. JavaScript reads the value as constants.UDID on the Assistant
        // module.
        mConstants.put("UDID", UDID.getUDID(getReactApplicationContext()));
        Map<String, Object> map = new HashMap<>();
        map.put("constants", mConstants);
        return map;
    }

    @ReactMethod
    public void openURL(String url) {
        // ACTION_VIEW lets the system pick the handler for the URI's scheme, for example a browser
        // for an https link. The activity is started from the current activity.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getCurrentActivity().startActivity(it);
    }

    /**
     * path is relative to the app's private files directory. The promise resolves with the handle
     * id that executeSQL and close expect, or with null if addRef could not build one.
     */
    @ReactMethod
    public void Storage_Sqlite3_open(String path, Promise promise) {
        try {
            File dbFile = new File(getReactApplicationContext().getFilesDir(), path);
            //make sure directory exists
            dbFile.getParentFile().mkdirs();
            Sqlite3 sqlite3 = new Sqlite3(dbFile.getAbsolutePath());
            promise.resolve(addRef(sqlite3));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void Storage_Sqlite3_executeSQL(String ref, String query, ReadableArray args, Promise promise) {
        try {
            // An unknown ref gives null here. The call below then throws, which rejects the
            // promise.
            Sqlite3 db = this.getRef(ref);
            JSONArray jsonArray = convert(args);
            JSONArray ret = db.executeSQL(query, jsonArray);
            // Non-SELECT statements produce null. SELECT rows arrive as a JSON string that
            // JavaScript must parse.
            promise.resolve(ret == null ? null : ret.toString());
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void Storage_Sqlite3_close(String ref, Promise promise) {
        try {
            Sqlite3 db = this.getRef(ref);
            // The database is closed before the handle is dropped. If close throws, the handle
            // stays registered and the promise rejects.
            db.close();
            removeRef(ref);
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void Storage_KeyChain_put(String key, String text, String service, Boolean allowModifyIfExist, Promise promise) {
        try {
            // Each of the three KeyChain methods resolves null or the stored text on success. On
            // failure it rejects with the exception without logging it, unlike the Sqlite methods.
            KeyChain.put(this.getReactApplicationContext(), key, text, service, allowModifyIfExist);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void Storage_KeyChain_get(String key, String service, Promise promise) {
        try {
            String text = KeyChain.get(this.getReactApplicationContext(), key, service);
            promise.resolve(text);
        }catch (Exception e){
            promise.reject(e);
        }
    }

    @ReactMethod
    public void Storage_KeyChain_remove(String key, String service, Promise callback) {
        try {
            KeyChain.remove(this.getReactApplicationContext(), key, service);
            callback.resolve(null);
        }catch (Exception e){
            callback.reject(e);
        }
    }

    @ReactMethod
    public void ImagePicker_takePhoto(String imageKey, Promise promise) {
        // There is no try here because ImagePicker keeps the promise and settles it later from the
        // activity result.
        ImagePicker.takePhoto(this.getReactApplicationContext(), imageKey, promise);
    }

    @ReactMethod
    public void ImagePicker_pickImage(String imageKey, Promise promise) {
        ImagePicker.pickImage(this.getReactApplicationContext(), imageKey, promise);
    }

    @ReactMethod
    public void ImageStore_removeImageForTag(String uri, Promise promise) {
        // The promise resolves whatever happens in ImageStoreExtension, which only logs a
        // malformed URI and ignores other schemes.
        ImageStoreExtension.removeImageForTag(uri);
        promise.resolve(null);
    }


}
