/*
 * Receives a JSONArray result through its single onResult method.
 */
package com.valrivex;

import org.json.JSONArray;

public interface JsonArrayCallback {
    void onResult(final JSONArray response);
}
