/*
 * Reads JSON objects stored as strings in an app-private shared preferences file. getJSONObject
 * returns null both when the key is absent and when its text is not valid JSON, printing the parse
 * error in the second case.
 */
package com.melrinor.ibeacon;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RNSharedPreferences {
  private static final String SHARED_NAME = "wit_player_shared_preferences";
  private SharedPreferences mSharedPreferences;

  public RNSharedPreferences(Context context) {
    mSharedPreferences = context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
  }

  public JSONObject getJSONObject(String key) {
    String value = mSharedPreferences.getString(key, null);
    if (value == null) {
      return null;
    }
    try {
      return new JSONObject(value);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }
}
