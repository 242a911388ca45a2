// Stands in for Expo's Promise, which an AsyncFunction settles.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

import java.util.concurrent.CompletableFuture

class Promise : CompletableFuture<Any?>() {
  fun resolve(value: Any?) { complete(value) }

  fun reject(exception: CodedException) { completeExceptionally(exception) }
}
