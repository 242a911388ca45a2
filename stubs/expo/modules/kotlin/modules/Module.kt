// Stands in for Expo's module runtime: the host calls a module's functions by their names.
package expo.modules.kotlin.modules

import android.content.Context

import expo.modules.kotlin.Promise

class AppContext(val reactContext: Context?)

@Suppress("UNCHECKED_CAST")
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  // Not in ModuleDefinition, where a lambda without parameters would match both overloads.
  fun <P0, R> ModuleDefinition.Function(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  var name = ""

  init { block() }

  fun Name(name: String) { this.name = name }

  fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    functions[name] = { Promise().also { promise -> body(it[0] as P0, it[1] as P1, promise) } }
  }

  // An async function returns its Promise.
  fun call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())
}
