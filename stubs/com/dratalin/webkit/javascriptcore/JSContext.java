package com.dratalin.webkit.javascriptcore;

/*
 * Stand-in for the maker's old framework JavaScriptCore binding (a plain JS value), which is not served: only the members this app calls.
 */
public class JSContext {
}
