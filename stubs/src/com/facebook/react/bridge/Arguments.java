// Stand-in for React Native's Arguments: turns a Bundle into the map that JS would receive.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

public class Arguments {
  public static Map<String, Object> fromBundle(Bundle bundle) {
    // Sorted keys; React Native returns a WritableMap instead.
    Map<String, Object> map = new TreeMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      map.put(key, value instanceof Bundle ? fromBundle((Bundle) value) : value);
    }
    return map;
  }
}
