/*
 * Maps a subclass's public fields to a JSON object saved in shared preferences under the given
 * name. The constructor reads the stored object, loadSettings copies its keys into matching
 * fields, and save writes the fields back. A subclass must call loadSettings at the end of its own
 * constructor, because its field initializers run after this constructor and would overwrite
 * values loaded here.
 */
package com.callenor.live;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONObject;

class BaseSettings {

    private String _name;
    protected JSONObject _settings;

    BaseSettings(String name) {
        this._name = name;
        _settings = App.getSettings(this._name);
    }

    protected void loadSettings() {
        Iterator<String> keys = _settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object val;
            try {
                val = _settings.get(key);
                Field f = this.getClass().getDeclaredField(key);
                // A key with no field of that name, or with a JSON value that does not fit the
                // field's type, throws and is logged; the remaining keys still load.
                if (!f.getName().equals("serialVersionUID") && Modifier.isPublic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.set(this, val);
                } else {
                    App.error("Load setting error, not public: " + key + "=" + val);
                }
            } catch (Exception e) {
                App.error(e);
            }
        }
    }

    void save() {
        JSONObject data = new JSONObject();
        Object val;
        // Only fields declared on the runtime subclass are saved, not inherited ones.
        Field[] fields = this.getClass().getDeclaredFields();
        App.log("settings save: " + fields.length);
        for(int i = 0; i <= fields.length - 1; i++) {
            Field f = fields[i];
            if (!f.getName().equals("serialVersionUID") && Modifier.isPublic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                try {
                    val = f.get(this);
                    data.put(f.getName(), val);
                } catch (Exception e) {
                    App.error(e);
                }
            } else {
                App.log("setting save skip: " + f.getName());
            }
        }

        App.putSettings(this._name, data);
    }
}
