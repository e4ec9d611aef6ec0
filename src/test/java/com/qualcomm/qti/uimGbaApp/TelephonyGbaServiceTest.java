/*
 * Tests TelephonyGbaService as the telephony framework reaches it through IGbaService. It covers
 * keys for an active subscription, failure answers, isolation from GbaService clients, and release
 * of the shared UimServiceInterface on destroy. bind() resets the process-wide
 * UimServiceInterface, makes SUB_ID active on slot 0, and binds the service. request() sends a
 * GbaAuthRequest and drains both loopers, so the callback has run by the time it returns. Both
 * callback methods append one line to got, which the tests compare.
 */
package com.qualcomm.qti.uimGbaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.IBootstrapAuthenticationCallback;
import android.telephony.SubscriptionManager;
import android.telephony.gba.GbaAuthRequest;
import android.telephony.gba.IGbaService;

import com.qualcomm.qti.uimGba.IUimGbaService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TelephonyGbaServiceTest {
  /**
   * SUB_ID + 1 (that is, 4) is never made active, which gives a subscription with no SIM slot.
   */
  private static final int SUB_ID = 3;
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> got = new ArrayList<>();
  private final IBootstrapAuthenticationCallback callback =
      new IBootstrapAuthenticationCallback.Stub() {
        public void onKeysAvailable(int token, byte[] key, String bTid) {
          // Only the key's length is kept, so a 32-byte key with token 5 reads "keys 5 32 "
          // followed by the B-TID.
          got.add("keys " + token + " " + key.length + " " + bTid);
        }

        public void onAuthenticationFailure(int token, int reason) {
          got.add("failure " + token + " " + reason);
        }
      };
  private ServiceController<TelephonyGbaService> controller;
  private IGbaService telephony;

  @Before
  public void bind() {
    // Robolectric keeps statics between tests: start from a UimServiceInterface no one holds
    UimServiceInterface leftover = UimServiceInterface.getInstance(context);
    // Emptying the list before dispose() drops callbacks left by services from earlier tests.
    // destroyReleasesProxiesOnlyOnceNoCallbackIsLeft relies on the list then holding only this
    // test's callbacks.
    leftover.mUimGbaCallBack.clear();
    leftover.dispose();
    // Only SUB_ID is active, and it sits on slot 0; any other subscription id has no slot here.
    shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(SUB_ID).setSimSlotIndex(0)
            .buildSubscriptionInfo());
    Intent intent = new Intent(android.telephony.gba.GbaService.SERVICE_INTERFACE);
    controller = Robolectric.buildService(TelephonyGbaService.class, intent).create();
    telephony = IGbaService.Stub.asInterface(controller.get().onBind(intent));
  }

  /**
   * App type 1 and the security protocol bytes match GbaExample; only the token, subscription and
   * NAF URL vary between tests.
   */
  private void request(int token, int subId, String naf) throws Exception {
    telephony.authenticationRequest(new GbaAuthRequest(token, subId, 1, Uri.parse(naf),
        new byte[] {1, 0, 0, 0, 0x2f}, false, callback));
    // The handler thread is idled before the main looper, so anything it posts to the main looper
    // is run by the second idle.
    HandlerThread thread = ReflectionHelpers.getField(controller.get(), "mHandlerThread");
    shadowOf(thread.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void subscriptionGetsKeysFromItsSlot() throws Exception {
    request(5, SUB_ID, "https://naf.example.org");
    assertEquals(1, got.size());
    // The pattern requires token 5, a 32-byte key, and a B-TID with text on both sides of '@'. On
    // failure, the message argument shows the actual line.
    assertTrue(got.get(0), got.get(0).matches("keys 5 32 .+@.+"));
    // mCbTokens must hold nothing once the callback has run.
    assertTrue(controller.get().mCbTokens.isEmpty());
  }

  @Test
  public void errorAnswerFailsAndOtherTokensAreIgnored() throws Exception {
    // An empty NAF URL ends in onAuthenticationFailure with reason 1.
    request(6, SUB_ID, "");
    assertEquals(List.of("failure 6 1"), got);
    // a subscription on no SIM slot: the request can't be sent
    request(8, SUB_ID + 1, "https://naf.example.org");
    // A subscription with no slot fails with reason 0, distinct from the reason 1 of an error
    // answer.
    assertEquals(List.of("failure 6 1", "failure 8 0"), got);
    // Neither failure may leave an entry in mCbTokens.
    assertTrue(controller.get().mCbTokens.isEmpty());
    got.clear();

    // A GbaService client's gbaInit with token 7 on slot 0 goes through the same shared interface,
    // yet got stays empty: a client's answer must not reach telephony's callback.
    GbaService gba = Robolectric.buildService(GbaService.class).create().get();
    IUimGbaService client = IUimGbaService.Stub.asInterface(gba.onBind(new Intent()));
    ShadowBinder.setCallingUid(10001);
    client.registerCallback(new GbaServiceTest.Client());
    client.gbaInit(7, new byte[] {1}, "naf.example.org", 0, (byte) 0, false, "");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(got.isEmpty());
  }

  @Test
  public void destroyReleasesProxiesOnlyOnceNoCallbackIsLeft() {
    // Fetched before destroy so the same instance can be inspected afterwards. The GbaService
    // built next registers its callback here too, as the list check below shows.
    UimServiceInterface shared = UimServiceInterface.getInstance(context);
    GbaService gba = Robolectric.buildService(GbaService.class).create().get();
    // Destroy removes only the telephony service's callback. The GbaService's callback is still
    // listed, and mUimServiceSlot1 stays set.
    controller.destroy();
    assertFalse(shared.mUimGbaCallBack.contains(controller.get().mUimInterfaceCallback));
    assertEquals(List.of(gba.mUimInterfaceCallback), shared.mUimGbaCallBack);
    assertNotNull(shared.mUimServiceSlot1);

    // With the GbaService's callback also removed, the list is empty, so the next service
    // destroyed is the last holder.
    shared.deregisterCallback(gba.mUimInterfaceCallback);
    TelephonyGbaService last = Robolectric.buildService(TelephonyGbaService.class).create().get();
    // onDestroy is called directly on a service with no other callback left, and it must set both
    // mUimServiceSlot1 and mUimServiceSlot2 to null.
    last.onDestroy();
    assertNull(shared.mUimServiceSlot1);
    assertNull(shared.mUimServiceSlot2);
  }
}
