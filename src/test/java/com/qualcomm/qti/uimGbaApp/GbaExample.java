/*
 * Drives both bound interfaces in one Robolectric run and prints each answer instead of asserting.
 * On the client app's side, it binds GbaService, registers a callback, and asks for a NAF key
 * (token 1) and the IMPI (token 2). On telephony's side, it makes subscription 1 active on slot 0,
 * binds TelephonyGbaService with the framework action, and sends an authentication request with
 * token 3. The callbacks run only when the loopers are idled at the end.
 */
package com.qualcomm.qti.uimGbaApp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.IBootstrapAuthenticationCallback;
import android.telephony.SubscriptionManager;
import android.telephony.gba.GbaAuthRequest;
import android.telephony.gba.IGbaService;

import com.qualcomm.qti.uimGba.IUimGbaService;
import com.qualcomm.qti.uimGba.IUimGbaServiceCallback;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Example: plays the host's part, as Android would, for a client app and for telephony.
 * Run it with: mvn -B test -Dtest=GbaExample
 */
@RunWith(RobolectricTestRunner.class)
public class GbaExample {
  /**
   * Gives "none" for a null array, so an error answer with no key still prints. Otherwise it gives
   * padded standard Base64; for example, the four bytes 11 22 33 44 hex become "ESIzRA==".
   */
  private static String base64(byte[] bytes) {
    return bytes == null ? "none" : Base64.getEncoder().encodeToString(bytes);
  }

  @Test
  public void run() throws Exception {
    // A client app binds GbaService and registers its callback.
    GbaService gba = Robolectric.buildService(GbaService.class).create().get();
    // onBind is called directly instead of bindService, so no ServiceConnection is needed;
    // asInterface wraps the returned binder in the calls a client app would make.
    IUimGbaService client = IUimGbaService.Stub.asInterface(gba.onBind(new Intent()));
    // Registered before any request, since a client with no registered callback gets no answers
    // (see GbaServiceTest.deregisteredClientGetsNothingMore).
    client.registerCallback(new IUimGbaServiceCallback.Stub() {
      public void gbaInitResponse(int token, int response, boolean available, byte[] key,
          String bTid, String lifetime) {
        // On an error answer the key, B-TID and lifetime may be null; base64 covers the key, and
        // string concatenation prints "null" for the others.
        System.out.println("client gbaInitResponse token " + token + " response " + response
            + " key " + base64(key) + " B-TID " + bTid + " lifetime " + lifetime);
      }

      public void getImpiResponse(int token, int response, boolean available, byte[] impi) {
        // The IMPI arrives as UTF-8 bytes and is decoded only for printing.
        System.out.println("client getImpiResponse token " + token + " response " + response
            + " IMPI " + new String(impi, StandardCharsets.UTF_8));
      }
    });
    // Arguments: token 1, the RAND bytes, the NAF as a bare host name with no scheme, slot 0
    // (GbaServiceTest's helper passes its slot in this position), then 1, false and an empty
    // string for the remaining options.
    client.gbaInit(1, new byte[] {0x11, 0x22, 0x33, 0x44}, "naf.example.org", 0, (byte) 1, false,
        "");
    // Token 2 keeps this answer apart from the key answer with token 1, since both reach the same
    // callback.
    client.getImpi(2, 1, (byte) 0, true);

    // Telephony binds TelephonyGbaService for subscription 1 on SIM slot 0.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class))
        .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1)
            .setSimSlotIndex(0).buildSubscriptionInfo());
    // The fully qualified name is needed because this package has its own GbaService class.
    Intent intent = new Intent(android.telephony.gba.GbaService.SERVICE_INTERFACE);
    TelephonyGbaService telephony =
        Robolectric.buildService(TelephonyGbaService.class, intent).create().get();
    // GbaAuthRequest arguments: token 3, subscription 1 (the one made active above), app type 1,
    // the NAF as a full https URL, the security protocol bytes, no forced bootstrapping, and the
    // callback.
    IGbaService.Stub.asInterface(telephony.onBind(intent)).authenticationRequest(
        new GbaAuthRequest(3, 1, 1, Uri.parse("https://naf.example.org"),
            new byte[] {1, 0, 0, 0, 0x2f}, false, new IBootstrapAuthenticationCallback.Stub() {
              public void onKeysAvailable(int token, byte[] key, String bTid) {
                System.out.println("telephony onKeysAvailable token " + token + " key "
                    + base64(key) + " B-TID " + bTid);
              }

              public void onAuthenticationFailure(int token, int reason) {
                System.out.println("telephony onAuthenticationFailure token " + token
                    + " reason " + reason);
              }
            }));

    // mHandlerThread is private, so it is read by reflection. Its looper is idled before the main
    // looper, so anything it posts to the main looper is still run by the second idle.
    HandlerThread thread = ReflectionHelpers.getField(telephony, "mHandlerThread");
    shadowOf(thread.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
