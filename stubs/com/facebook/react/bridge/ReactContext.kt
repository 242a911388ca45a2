// Stands in for React Native's ReactContext, with the host's native modules.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactContext(base: Context, private vararg val modules: Any) : ContextWrapper(base) {
  fun <T> getNativeModule(type: Class<T>): T? = modules.filterIsInstance(type).firstOrNull()
}
