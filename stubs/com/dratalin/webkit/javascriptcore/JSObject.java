package com.dratalin.webkit.javascriptcore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Stand-in for the maker's old framework JavaScriptCore binding (a plain JS value), which is not served: only the members this app calls.
 */
public class JSObject extends JSValue {
    private final Map<String, JSValue> properties = new LinkedHashMap<>();

    public JSObject(JSContext context) {
        super(context, null);
    }

    public JSValue property(String name) {
        JSValue value = properties.get(name);
        return value != null ? value : new JSValue(getContext(), null);
    }

    public void property(String name, Object value) {
        properties.put(name, value instanceof JSValue ? (JSValue) value : new JSValue(getContext(), value));
    }

    /** A plain object is no function; a function is a JSObject that overrides this. */
    public JSValue callAsFunction(JSObject thisObject, JSValue[] args) {
        throw new IllegalStateException("not a function");
    }

    @Override
    Object toJava() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, JSValue> e : properties.entrySet()) {
                json.put(e.getKey(), e.getValue().toJava());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
