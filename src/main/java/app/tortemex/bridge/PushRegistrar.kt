/*
 * Keeps push registration details as one JSON object, encrypted with AES-GCM under an Android
 * Keystore key and stored Base64-encoded in a private SharedPreferences entry. register validates
 * and saves the URL, bearer and device id, while saveToken saves the push token. Once a URL is
 * stored, saveToken also schedules a persisted job for PushRegistrationJob. sendRegistration POSTs
 * the token and device id to the stored URL. Every write goes through saveRegistration, which
 * decrypts, mutates and re-encrypts the whole object, so fields saved by other calls survive.
 */
package app.tortemex.bridge

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.tortemex.PushRegistrationJob
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object PushRegistrar {
  private const val KEYSTORE_ALIAS = "hl_alert_registration_v1"
  private const val STORE = "hl_alert_registration_encrypted_v1"
  private const val VALUE = "value"
  private const val JOB_ID = 7412
  private const val GCM_TAG_BITS = 128

  fun register(context: Context, arguments: Map<String, Any>) {
    // A missing or non-string argument throws IllegalStateException, while the require checks
    // below throw IllegalArgumentException.
    val url = arguments["url"] as? String ?: throw IllegalStateException("registration")
    val uri = Uri.parse(url)
    // The URL must use https and exactly this host and path, with no user info, query or fragment;
    // appending "?x=1" is rejected.
    require(
      uri.scheme == "https" &&
        uri.host == "api.demo-trader.example" &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        uri.path == "/api/paper/v1/alerts/register"
    )
    val bearer = arguments["bearer"] as? String ?: throw IllegalStateException("registration")
    val deviceId = arguments["deviceId"] as? String ?: throw IllegalStateException("registration")
    // The bearer must be exactly 64 lowercase hex characters; uppercase hex is rejected.
    require(Pattern.compile("[0-9a-f]{64}").matcher(bearer).matches())
    require(Pattern.compile("[A-Za-z0-9._:-]{1,100}").matcher(deviceId).matches())
    // All checks run before this call, so invalid arguments leave the stored registration
    // unchanged.
    saveRegistration(context) {
      it.put("url", url)
      it.put("bearer", bearer)
      it.put("deviceId", deviceId)
    }
  }

  fun saveToken(context: Context, token: String) {
    // A token outside 32 to 4096 allowed characters throws before anything is stored.
    require(Pattern.compile("[A-Za-z0-9_:.-]{32,4096}").matcher(token).matches())
    saveRegistration(context) { it.put("token", token) }
    // If register has not stored a URL yet, the token is kept but no job is scheduled by this
    // call.
    if (!loadRegistration(context).has("url")) return
    // A fixed JOB_ID means rescheduling replaces any pending job with that id. Retries back off
    // exponentially from 30 seconds.
    val job = JobInfo.Builder(JOB_ID, ComponentName(context, PushRegistrationJob::class.java))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPersisted(true)
      .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
      .build()
    (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
  }

  fun sendRegistration(context: Context): Boolean {
    val registration = loadRegistration(context)
    // Missing url or token returns true, the same result as a successful send.
    if (!registration.has("url") || !registration.has("token")) return true
    // register saves url, bearer and deviceId together, so a present url means the getString calls
    // for bearer and deviceId find values.
    val connection = URL(registration.getString("url")).openConnection() as HttpURLConnection
    return try {
      connection.apply {
        requestMethod = "POST"
        // A redirect is not followed; its 3xx code fails the HTTP_OK comparison, so the method
        // returns false.
        instanceFollowRedirects = false
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        setRequestProperty("Authorization", "Bearer ${registration.getString("bearer")}")
        setRequestProperty("Content-Type", "application/json")
      }
      val body = JSONObject()
        .put("token", registration.getString("token"))
        .put("deviceId", registration.getString("deviceId"))
        .put("projectId", "YOUR_FIREBASE_PROJECT_ID")
      connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      // Only 200 returns true, so 201 or 204 return false. I/O exceptions propagate after
      // disconnect runs.
      connection.responseCode == HttpURLConnection.HTTP_OK
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Both synchronized methods lock the PushRegistrar object. saveRegistration re-enters this lock,
   * so its read-modify-write is not interleaved with other calls here.
   */
  @Synchronized
  fun loadRegistration(context: Context): JSONObject {
    // No stored value yields an empty object, which is how the first save starts.
    val encoded = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
      .getString(VALUE, null) ?: return JSONObject()
    val encrypted = Base64.decode(encoded, Base64.NO_WRAP)
    // The data must hold the 12-byte IV plus ciphertext. A wrong key or altered bytes make doFinal
    // throw instead of returning data.
    require(encrypted.size > 12)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The first 12 bytes hold the GCM IV.
    cipher.init(
      Cipher.DECRYPT_MODE,
      getOrCreateKey(context),
      GCMParameterSpec(GCM_TAG_BITS, encrypted.copyOfRange(0, 12))
    )
    return JSONObject(String(cipher.doFinal(encrypted.copyOfRange(12, encrypted.size)), Charsets.UTF_8))
  }

  @Synchronized
  fun saveRegistration(context: Context, update: (JSONObject) -> Unit) {
    val registration = loadRegistration(context)
    update(registration)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // No IV is passed, so the cipher generates a fresh one per save and exposes it via cipher.iv.
    // For GCM it is 12 bytes, matching the split in loadRegistration.
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(context))
    // Stored as the IV followed by the ciphertext.
    val ciphertext =
      cipher.iv + cipher.doFinal(registration.toString().toByteArray(Charsets.UTF_8))
    // commit writes synchronously and returns false on failure, which check turns into
    // IllegalStateException.
    check(
      context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        .edit()
        .putString(VALUE, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        .commit()
    )
  }

  fun getOrCreateKey(context: Context): SecretKey {
    // The alias includes the package name, so each package gets its own key entry.
    val alias = "$KEYSTORE_ALIAS.${context.packageName}"
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(alias, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    // The key is restricted to GCM without padding, matching the "AES/GCM/NoPadding"
    // transformation used by both load and save.
    generator.init(
      KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    )
    return generator.generateKey()
  }
}
