// Stand-in for React Native's ViewManager: a native view type; this module offers none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
