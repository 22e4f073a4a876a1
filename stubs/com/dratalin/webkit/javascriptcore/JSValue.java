package com.dratalin.webkit.javascriptcore;

import org.json.JSONObject;

/*
 * Stand-in for the maker's old framework JavaScriptCore binding (a plain JS value), which is not served: only the members this app calls.
 */
public class JSValue {
    private final JSContext context;
    private final Object value;

    public JSValue(JSContext context, Object value) {
        this.context = context;
        this.value = value;
    }

    public JSContext getContext() {
        return context;
    }

    public JSObject toObject() {
        return (JSObject) this;
    }

    Object toJava() {
        return value;
    }

    public String toJSON() {
        Object json = toJava();
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }
}
