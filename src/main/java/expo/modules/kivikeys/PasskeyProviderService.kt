/*
 * Answers Credential Manager's begin-phase queries with entries whose PendingIntents open
 * PasskeyActivity, where the create or get is completed. A create request is parsed for its
 * relying party id and gets one create entry. A get request has each public-key option checked
 * against the relying party and any allow list, and gets one entry per matching passkey from
 * Authenticator.list. Each callback is answered synchronously, and the cancellation signals are
 * not consulted.
 */
package expo.modules.kivikeys

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginCreatePublicKeyCredentialRequest
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CreateEntry
import androidx.credentials.provider.CredentialEntry
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import org.json.JSONObject

/// Android Credential Manager asks this to populate its entries. We only
/// offer passkeys for our own relying party and return empty responses for
/// every other relying party.
class PasskeyProviderService : CredentialProviderService() {

  /**
   * The lambda sets the action and extras. Intents that differ only in extras match each other, so
   * a distinct requestCode per entry stops FLAG_UPDATE_CURRENT from overwriting one entry's extras
   * with another's.
   */
  private fun activity(extra: (Intent) -> Unit, requestCode: Int): PendingIntent {
    val intent = Intent(this, PasskeyActivity::class.java)
    extra(intent)
    return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
  }

  override fun onBeginCreateCredentialRequest(
    request: BeginCreateCredentialRequest,
    cancellationSignal: CancellationSignal,
    callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>
  ) {
    // Only offer an entry for our relying party; any other RP gets an empty response.
    val rpId = (request as? BeginCreatePublicKeyCredentialRequest)?.let {
      // Malformed JSON, or a missing rp or id, gives null instead of throwing, so the request
      // falls into the empty response below.
      runCatching { JSONObject(it.requestJson).getJSONObject("rp").getString("id") }.getOrNull()
    }
    // A request that is not a public-key request also has a null rpId and ends here.
    if (rpId != "keyring.example") {
      callback.onResult(BeginCreateCredentialResponse())
      return
    }
    // The count is the size of the whole list from Authenticator.list, with no relying-party
    // filter.
    val entry = CreateEntry.Builder(
      "kivi, on this phone",
      activity({ it.action = PasskeyActivity.CREATE }, 1)
    ).setPublicKeyCredentialCount(Authenticator.list(this).size).build()
    callback.onResult(BeginCreateCredentialResponse(listOf(entry)))
  }

  override fun onBeginGetCredentialRequest(
    request: BeginGetCredentialRequest,
    cancellationSignal: CancellationSignal,
    callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>
  ) {
    val entries = mutableListOf<CredentialEntry>()
    request.beginGetCredentialOptions.filterIsInstance<BeginGetPublicKeyCredentialOption>().forEach { option ->
      val json = runCatching { JSONObject(option.requestJson) }.getOrNull() ?: return@forEach
      if (json.optString("rpId") != "keyring.example") return@forEach
      // This is null when allowCredentials is absent. Absent or empty offers every stored passkey
      // for the relying party; for example, allow list ["a"] with stored ids a and b offers only
      // a.
      val allowed = json.optJSONArray("allowCredentials")?.let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it).getString("id") }.toSet()
      }
      Authenticator.list(this)
        .filter { it.rpId == "keyring.example" && (allowed.isNullOrEmpty() || it.id in allowed) }
        .forEachIndexed { i, passkey ->
          entries.add(
            PublicKeyCredentialEntry.Builder(
              this,
              passkey.userName,
              activity({
                // The action and passkey id travel in the PendingIntent so the launched activity
                // can tell which passkey was picked.
                it.action = PasskeyActivity.GET
                it.putExtra(PasskeyActivity.PASSKEY_ID, passkey.id)
              }, 100 + i),
              option
            ).setDisplayName("${passkey.displayName} · kivi").build()
          )
        }
    }
    // An empty list, such as for another relying party, is still sent as a successful result.
    callback.onResult(BeginGetCredentialResponse(entries))
  }

  override fun onClearCredentialStateRequest(
    request: ProviderClearCredentialStateRequest,
    cancellationSignal: CancellationSignal,
    callback: OutcomeReceiver<Void?, ClearCredentialException>
  ) {
    // Nothing is cleared; the request is reported as succeeded.
    callback.onResult(null)
  }
}
