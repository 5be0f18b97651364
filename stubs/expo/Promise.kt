// Stand-in for the Expo modules runtime's Promise (expo-modules-core), and what the host keeps of
// one once a module settles it.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

class HostPromise : Promise {
  var settled = false; private set
  var value: Any? = null; private set
  var code: String? = null; private set
  var message: String? = null; private set

  override fun resolve(value: Any?) { settled = true; this.value = value }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true; this.code = code; this.message = message
  }
}
