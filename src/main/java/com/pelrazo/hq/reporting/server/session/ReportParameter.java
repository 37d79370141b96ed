/*
 * Describes one report parameter by name, description and value type, and renders it as a JSON
 * object whose "type" field holds the class name string.
 */
package com.pelrazo.hq.reporting.server.session;

import java.io.Serializable;

import org.hyperic.hq.common.SystemException;
import org.hyperic.util.json.JSON;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportParameter implements Serializable, JSON {

    private String _name, _description, _valueClassName;
    private Class _valueClass;
    
    ReportParameter(String name, String description, String valueClassName, Class valueClass) {
        _name = name;
        _description = description;
        _valueClassName = valueClassName;
        _valueClass = valueClass;
    }
    
    public String getName() {
        return _name;
    }
    
    public String getDescription() {
        return _description;
    }
    
    public String getValueClassName() {
        return _valueClassName;
    }
    
    public Class getValueClass() {
        return _valueClass;
    }
    
    public String getJsonName() {
        // Removes tabs, newlines, form feeds and carriage returns, so "start\tdate" becomes
        // "startdate"; spaces are kept.
        return _name.replaceAll("[\t\n\f\r]+", "");
    }
    
    public JSONObject toJSON() {
        try {
            return new JSONObject()
                .put("name", _name)
                .put("description", _description)
                .put("type", _valueClassName);
        } catch(JSONException jsone) {
            // JSON put failures are rethrown unchecked as SystemException, so callers of toJSON
            // handle no checked exception.
            throw new SystemException(jsone);
        }
    }
    
    public String toString() {
        return "[name='" + getName() + "' description='" + getDescription() + "']";
    }
}
