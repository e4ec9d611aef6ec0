/*
 * Unit tests for GbaService as a client app reaches it over IUimGbaService: token echo,
 * registration by calling uid, cleanup on destroy, and refusal of bad input. bind() gives each
 * test a freshly created service. ShadowBinder.setCallingUid decides which app a call comes from,
 * so the helpers set it before every call. Answers land in a Client's list only when idle() drains
 * the main looper, so every check on answers comes after idle().
 */
package com.qualcomm.qti.uimGbaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.qualcomm.qti.uimGba.IUimGbaService;
import com.qualcomm.qti.uimGba.IUimGbaServiceCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class GbaServiceTest {
  /**
   * One 8-byte RAND shared by every gbaInit call; the tests tell answers apart by token, not by
   * key.
   */
  private static final byte[] RAND = {1, 2, 3, 4, 5, 6, 7, 8};
  private IUimGbaService service;

  /** A client app's callback: keeps each answer it gets. */
  static class Client extends IUimGbaServiceCallback.Stub {
    /**
     * Answers are kept in arrival order: init answers as {token, response, key, bTid, lifetime}
     * and IMPI answers as {token, response, impi}. The available flag is dropped in both.
     */
    final List<Object[]> answers = new ArrayList<>();

    public void gbaInitResponse(int token, int response, boolean available, byte[] key,
        String bTid, String lifetime) {
      answers.add(new Object[] {token, response, key, bTid, lifetime});
    }

    public void getImpiResponse(int token, int response, boolean available, byte[] impi) {
      answers.add(new Object[] {token, response, impi});
    }
  }

  @Before
  public void bind() {
    GbaService gba = Robolectric.buildService(GbaService.class).create().get();
    service = IUimGbaService.Stub.asInterface(gba.onBind(new Intent()));
  }

  /**
   * Registration is recorded against the caller, so the uid is set first. 0 is the success code; 1
   * means refused (see registrationKeepsAtMostFiveUids).
   */
  private Client register(int uid) throws Exception {
    ShadowBinder.setCallingUid(uid);
    Client client = new Client();
    assertEquals(0, service.registerCallback(client));
    return client;
  }

  /**
   * The return value is the immediate status (0 accepted, 1 refused), separate from the response
   * code in the later answer. The token is echoed back in that answer.
   */
  private int gbaInit(int uid, int token, String naf, int slot) throws Exception {
    ShadowBinder.setCallingUid(uid);
    return service.gbaInit(token, RAND, naf, slot, (byte) 1, false, "");
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void clientGetsNafKeyAndImpiWithItsOwnTokens() throws Exception {
    Client client = register(10001);
    assertEquals(0, gbaInit(10001, 7, "naf.example.org", 0));
    assertEquals(0, service.getImpi(8, 1, (byte) 0, true));
    // Both requests returned 0, but no answer is delivered inside the binder call, so the list is
    // still empty until the main looper runs.
    assertTrue(client.answers.isEmpty());
    idle();

    // Answers follow request order: the init answer with token 7 comes before the IMPI answer with
    // token 8.
    assertEquals(2, client.answers.size());
    Object[] init = client.answers.get(0);
    assertEquals(7, init[0]);
    assertEquals(0, init[1]);
    assertEquals(32, ((byte[]) init[2]).length);
    assertTrue(((String) init[3]).contains("@"));
    assertNotNull(init[4]);
    Object[] impi = client.answers.get(1);
    assertEquals(8, impi[0]);
    assertEquals(0, impi[1]);
    assertTrue(new String((byte[]) impi[2], StandardCharsets.UTF_8).contains("@ims."));
  }

  @Test
  public void deregisteredClientGetsNothingMore() throws Exception {
    Client client = register(10001);
    // Deregistering the same binder leaves uid 10001 with no callback, so the later answer has
    // nowhere to go.
    assertEquals(0, service.deregisterCallback(client));
    gbaInit(10001, 7, "naf.example.org", 0);
    idle();
    assertTrue(client.answers.isEmpty());
  }

  @Test
  public void destroyedServiceLeavesTheSharedUimInterface() {
    // A second instance built beside the one from bind(); its shared UimServiceInterface and its
    // own callback are reached through package-visible fields.
    ServiceController<GbaService> other = Robolectric.buildService(GbaService.class).create();
    UimServiceInterface shared = other.get().mUimServiceInterface;
    other.destroy();
    // After destroy, this instance's callback must no longer be in the shared interface's callback
    // list.
    assertFalse(shared.mUimGbaCallBack.contains(other.get().mUimInterfaceCallback));
  }

  @Test
  public void eachClientGetsOnlyItsOwnAnswer() throws Exception {
    // the same app in user 0 and in user 10 (a work profile)
    Client first = register(10001);
    // 1010001 is app id 10001 in user 10 (10 × 100000 + 10001). The two callers share an app id
    // but have different uids, so answers must be routed by the full uid.
    Client second = register(1010001);
    // The requests differ in token and slot; each client must see only its own token.
    gbaInit(10001, 1, "naf.example.org", 0);
    gbaInit(1010001, 2, "naf.example.org", 1);
    idle();
    assertEquals(1, first.answers.size());
    assertEquals(1, first.answers.get(0)[0]);
    assertEquals(1, second.answers.size());
    assertEquals(2, second.answers.get(0)[0]);
  }

  @Test
  public void registrationKeepsAtMostFiveUids() throws Exception {
    // A null callback is refused with 1 and uses no place: all five uids below still register with
    // 0.
    assertEquals(1, service.registerCallback(null));
    for (int uid = 10001; uid <= 10005; uid++) {
      register(uid);
    }
    // A sixth distinct uid is refused, yet uid 10001 can register again below while at the limit,
    // so the limit counts distinct uids.
    ShadowBinder.setCallingUid(10006);
    Client sixth = new Client();
    assertEquals(1, service.registerCallback(sixth));
    Client again = register(10001);
    // The refused uid's request gets no answer, while the new Client registered again for 10001
    // gets exactly one.
    gbaInit(10006, 6, "naf.example.org", 0);
    gbaInit(10001, 1, "naf.example.org", 0);
    idle();
    assertTrue(sixth.answers.isEmpty());
    assertEquals(1, again.answers.size());
  }

  @Test
  public void badRequestsAreRefused() throws Exception {
    Client client = register(10001);
    // Slot 2 is refused at once with 1 and produces no answer at all; slots 0 and 1 are accepted
    // (see eachClientGetsOnlyItsOwnAnswer).
    assertEquals(1, gbaInit(10001, 3, "naf.example.org", 2));
    // An empty NAF is accepted at the call but answered later with response 1 and a null key, so
    // the only answer carries token 4.
    assertEquals(0, gbaInit(10001, 4, "", 0));
    idle();
    assertEquals(1, client.answers.size());
    assertEquals(4, client.answers.get(0)[0]);
    assertEquals(1, client.answers.get(0)[1]);
    assertNull(client.answers.get(0)[2]);
  }
}
