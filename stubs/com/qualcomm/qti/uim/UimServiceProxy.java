/*
 * Stand-in for the modem's UIM service, not the real one: no machine here has that service.
 * It plays the SIM of one slot for GBA, written from UimServiceInterface's calls alone, and
 * answers later on the main looper, as the modem does, with values computed from each request.
 */
package com.qualcomm.qti.uim;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UimServiceProxy {
  private static final byte RESPONSE_SUCCESS = 0;
  private static final byte RESPONSE_ERROR = 1;
  private static final int SERVICE_STATE_UP = 1;
  private static final long KEY_VALIDITY_SECONDS = 24 * 3600;
  private final int mSlotId;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private UimServiceCallback mCallback;

  public UimServiceProxy(Context context, int slotId, int unused) {
    mSlotId = slotId;
  }

  public void registerCallback(UimServiceCallback cb, UimServiceIndication ind) {
    mCallback = cb;
    mHandler.post(() -> ind.onServiceStateChanged(mSlotId, SERVICE_STATE_UP));
  }

  public void dispose() {
    mCallback = null;
    mHandler.removeCallbacksAndMessages(null);
  }

  public int uimGbaInitRequest(int token, ArrayList<Byte> rand, String nafFqdn,
      byte keyLifetimeNeeded, boolean forceBootstrapping, String securityNegotiationParameters)
      throws RemoteException {
    if (nafFqdn == null || nafFqdn.isEmpty()) {
      answer(cb -> cb.uimGbaInitResp(token, RESPONSE_ERROR, false, null, null, null));
      return 0;
    }
    byte[] randBytes = new byte[rand == null ? 0 : rand.size()];
    for (int i = 0; i < randBytes.length; i++) {
      randBytes[i] = rand.get(i);
    }
    ArrayList<Byte> key;
    try {
      // Ks of the slot's last bootstrapping, as the SIM would hold it
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(("Ks of SIM slot " + mSlotId).getBytes(StandardCharsets.UTF_8),
          "HmacSHA256"));
      mac.update(randBytes);
      key = toList(mac.doFinal(nafFqdn.getBytes(StandardCharsets.UTF_8)));
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    String bTid = Base64.getEncoder().encodeToString(randBytes) + "@bsf.slot" + mSlotId
        + ".3gppnetwork.org";
    String lifetime = Instant.now().plusSeconds(KEY_VALIDITY_SECONDS)
        .truncatedTo(ChronoUnit.SECONDS).toString();
    answer(cb -> cb.uimGbaInitResp(token, RESPONSE_SUCCESS, true, key, bTid, lifetime));
    return 0;
  }

  public int uimGbaImpiRequest(int token, byte keyLifetimeNeeded, boolean impiUtilization)
      throws RemoteException {
    String impi = String.format("00101%010d@ims.mnc001.mcc001.3gppnetwork.org", mSlotId + 1);
    ArrayList<Byte> content = toList(impi.getBytes(StandardCharsets.UTF_8));
    answer(cb -> cb.uimGbaImpiResponse(token, RESPONSE_SUCCESS, true, content));
    return 0;
  }

  private static ArrayList<Byte> toList(byte[] bytes) {
    ArrayList<Byte> list = new ArrayList<>(bytes.length);
    for (byte b : bytes) {
      list.add(b);
    }
    return list;
  }

  private void answer(java.util.function.Consumer<UimServiceCallback> response) {
    mHandler.post(() -> {
      if (mCallback != null) {
        response.accept(mCallback);
      }
    });
  }

  public static class UimServiceCallback {
    public void uimGbaInitResp(int token, byte response, boolean nafKeyAvailable,
        ArrayList<Byte> nafKey, String bTid, String keyLifetime) {}

    public void uimGbaImpiResponse(int token, byte response, boolean available,
        ArrayList<Byte> content) {}
  }

  public static class UimServiceIndication {
    public void onServiceStateChanged(int slotId, int serviceState) {}
  }
}
