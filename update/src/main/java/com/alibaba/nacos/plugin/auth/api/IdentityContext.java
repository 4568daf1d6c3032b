/*
 * Keeps identity details as a string-keyed map of arbitrary values, read back either raw or cast
 * to the caller's type with a default.
 */
package com.alibaba.nacos.plugin.auth.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Detailed user information.
 */
public class IdentityContext {

    private final Map<String, Object> param;

    public IdentityContext() {
        param = new HashMap<>();
    }

    public Object getParameter(String key) {
        return param.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParameter(String key, T defaultValue) {
        try {
            T result = (T) param.get(key);
            // An absent key and a key stored with a null value both return defaultValue.
            if (null == result) {
                return defaultValue;
            }
            return result;
        } catch (ClassCastException exception) {
            return defaultValue;
        }
    }

    public void setParameter(String key, Object value) {
        param.put(key, value);
    }
}
