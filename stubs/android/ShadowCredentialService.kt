// Stand-in for the system's Credential Manager service (a sign-in service that picks a provider
// and runs it): createCredential and getCredential answer, through the given executor, with what
// the run set in `answer`: a framework response, or a framework exception.
package stubs

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(CredentialManager::class)
class ShadowCredentialService {
  companion object {
    // Robolectric calls no resetter on a custom shadow: each run sets this first.
    var answer: Any? = null
  }

  @Implementation
  fun createCredential(context: Context, request: CreateCredentialRequest, cancel: CancellationSignal?, executor: Executor,
                       callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>) = executor.execute {
    (answer as? CreateCredentialException)?.let(callback::onError) ?: callback.onResult(answer as CreateCredentialResponse)
  }

  @Implementation
  fun getCredential(context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
                    callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) = executor.execute {
    (answer as? GetCredentialException)?.let(callback::onError) ?: callback.onResult(answer as GetCredentialResponse)
  }
}
