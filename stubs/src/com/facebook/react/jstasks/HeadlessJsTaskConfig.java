// Stand-in for React Native's HeadlessJsTaskConfig: what HeadlessJsTaskService needs to run a task.
package com.facebook.react.jstasks;

import java.util.Map;

public class HeadlessJsTaskConfig {
  private final String mTaskKey;
  /**
   * A plain Map here; React Native holds WritableMap data.
   */
  private final Map<String, Object> mData;
  private final long mTimeout;
  private final boolean mAllowedInForeground;

  public HeadlessJsTaskConfig(String taskKey, Map<String, Object> data, long timeout, boolean allowedInForeground) {
    mTaskKey = taskKey;
    mData = data;
    mTimeout = timeout;
    mAllowedInForeground = allowedInForeground;
  }

  public String getTaskKey() {
    return mTaskKey;
  }

  public Map<String, Object> getData() {
    return mData;
  }

  public long getTimeout() {
    return mTimeout;
  }

  public boolean isAllowedInForeground() {
    return mAllowedInForeground;
  }
}
