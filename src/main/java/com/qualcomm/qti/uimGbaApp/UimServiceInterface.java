/*
 * Process-wide singleton that wraps one UimServiceProxy per SIM slot, routes GBA init and IMPI
 * requests to the proxy for slot 0 or 1, and fans every response out to all registered
 * UimGbaCallBack listeners. Services obtain it with getInstance, register a listener, and on
 * shutdown deregister before calling dispose; dispose releases the proxies and clears the
 * singleton only when no listener is left, so the next getInstance builds a new one. Byte payloads
 * are converted between primitive arrays and ArrayList<Byte> here.
 */
package com.qualcomm.qti.uimGbaApp;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.qti.uim.UimServiceProxy;

import java.util.ArrayList;

/**
 * service interface for gba service.
 */
public class UimServiceInterface {
  private final String LOG_TAG = "UimServiceInterface";
  private static final int UIM_GBA_ERROR = 1;
  private static UimServiceInterface sInstance;
  UimServiceProxy mUimServiceSlot1 = null;
  UimServiceProxy mUimServiceSlot2 = null;
  /**
   * Listeners receiving every response from both slots; each listener's own token bookkeeping
   * decides whether a response belongs to it.
   */
  ArrayList<UimGbaCallBack> mUimGbaCallBack = null;

  private UimServiceInterface(Context context) {
    Log.i(LOG_TAG, "onCreate()");

    mUimGbaCallBack = new ArrayList<UimGbaCallBack>();

    // The proxy created with index 0 serves slot_id 0 in the routing below, and the one with index
    // 1 serves slot_id 1.
    mUimServiceSlot1 = new UimServiceProxy(context, 0, 1);
    mUimServiceSlot2 = new UimServiceProxy(context, 1, 1);
    if (mUimServiceSlot1 != null)
      mUimServiceSlot1.registerCallback(new GbaServiceCallback(), new GbaServiceIndication());
    if (mUimServiceSlot2 != null)
      mUimServiceSlot2.registerCallback(new GbaServiceCallback(), new GbaServiceIndication());
  }

  /**
   * Only the first caller's context is used; later calls return the existing instance whatever
   * context they pass, until dispose clears it.
   */
  static UimServiceInterface getInstance(Context context) {
    synchronized (UimServiceInterface.class) {
      if (sInstance == null) {
        sInstance = new UimServiceInterface(context);
      }
      return sInstance;
    }
  }

  void registerCallBack(UimGbaCallBack cb) {
    if (cb != null) {
      mUimGbaCallBack.add(cb);
    } else {
      Log.e(LOG_TAG," registerCallBack, null input received");
    }
  }

  void deregisterCallback(UimGbaCallBack cb) {
    if (cb != null) {
        mUimGbaCallBack.remove(cb);
    } else {
      Log.e(LOG_TAG," deregisterCallback, null input received");
    }

  }

  synchronized void dispose() {
    // Returning early keeps the proxies alive for any service still registered, so callers must
    // deregister before disposing.
    if (mUimGbaCallBack.size() != 0) {
      Log.w(LOG_TAG," dispose, client still exists " + mUimGbaCallBack.size());
      return;
    }

    if (mUimServiceSlot1 != null) {
      mUimServiceSlot1.dispose();
      mUimServiceSlot1 = null;
    }
    if (mUimServiceSlot2 != null) {
      mUimServiceSlot2.dispose();
      mUimServiceSlot2 = null;
    }

    // After a full dispose this object must not be used again; getInstance creates a fresh one.
    mUimGbaCallBack = null;
    sInstance = null;
  }

  int uimGbaInitRequest(int token,
                        byte[] rand,
                        String nafFQDN,
                        int slot_id,
                        byte key_lifetime_needed_flag,
                        boolean force_bootstrapping_flag,
                        String security_negotiation_parameters) throws RemoteException {

    Log.d(LOG_TAG," gbaInit, token " + token + " slot " + slot_id);
    // Any slot other than 0 or 1, or a slot whose proxy has been disposed, falls through to
    // UIM_GBA_ERROR without contacting the SIM layer.
    if (slot_id == 0 && mUimServiceSlot1 != null) {
      return mUimServiceSlot1.uimGbaInitRequest(token, primitiveArrayToArrayList(rand),
        nafFQDN, key_lifetime_needed_flag, force_bootstrapping_flag, security_negotiation_parameters);
    }
    if (slot_id == 1 && mUimServiceSlot2 != null) {
      return mUimServiceSlot2.uimGbaInitRequest(token, primitiveArrayToArrayList(rand),
        nafFQDN, key_lifetime_needed_flag, force_bootstrapping_flag, security_negotiation_parameters);
    }

    Log.d(LOG_TAG," gbaInit, service interface is null ");
    return UIM_GBA_ERROR;
  }

  int uimGbaImpiRequest(int token, int slot_id, byte key_lifetime_needed_flag, boolean impiUtilizationFlag)
    throws RemoteException {

    Log.d(LOG_TAG , " getImpi, token " + token + " slot " + slot_id);
    if (slot_id == 0 && mUimServiceSlot1 != null) {
      return mUimServiceSlot1.uimGbaImpiRequest(token, key_lifetime_needed_flag, impiUtilizationFlag);
    }
    if (slot_id == 1 && mUimServiceSlot2 != null) {
      return mUimServiceSlot2.uimGbaImpiRequest(token, key_lifetime_needed_flag, impiUtilizationFlag);
    }

    Log.d(LOG_TAG,  " getImpi, service interface is null ");
    return UIM_GBA_ERROR;
  }

  private ArrayList<Byte> primitiveArrayToArrayList(byte[] rand) {
    if(rand == null)
      return null;

    ArrayList<Byte> data = new ArrayList<>(rand.length);
    for (byte b : rand)
      data.add(b);
    return data;
  }

  private byte[] arrayListToPrimitiveArray(ArrayList<Byte> data) {
    // An empty list is treated like null, so listeners receive null rather than a zero-length
    // array.
    if (data == null || data.isEmpty()) {
      Log.e(LOG_TAG, "null data");
      return null;
    }

    int length = data.size();
    byte[] bytes = new byte[length];
    for (int index = 0; index < length;  index++)
      bytes[index] = data.get(index);
    return bytes;
  }

  /**
   * Callback from UimService for GBA.
   */
  public class GbaServiceCallback extends UimServiceProxy.UimServiceCallback {

    /**
     * The byte response code is widened to int for listeners, keeping its sign.
     */
    public void uimGbaInitResp(int token, byte response, boolean naf_key_available,
      ArrayList<Byte> naf_key_content, String b_tid, String key_lifetime) {
      Log.d(LOG_TAG, "uimGbaInitResp token :" + token + " Response :" + response);
      // Each listener gets its own converted copy of the key bytes.
      for (int index = 0; index < mUimGbaCallBack.size(); index++) {
        mUimGbaCallBack.get(index).uimGbaInitResp(token, response, naf_key_available,
          arrayListToPrimitiveArray(naf_key_content), b_tid, key_lifetime);
      }
    }

    public void uimGbaImpiResponse(int token, byte response, boolean impi_available,
      ArrayList<Byte> impi_content) {
      Log.d(LOG_TAG, "uimGbaImpiResponse token:" + token + " Response:" + response);
      for (int index = 0; index < mUimGbaCallBack.size(); index++) {
        mUimGbaCallBack.get(index).uimGbaImpiResponse(token, response, impi_available,
          arrayListToPrimitiveArray(impi_content));
      }
    }
  }

  /**
   * Indication from UimService.
   */
  public class GbaServiceIndication extends UimServiceProxy.UimServiceIndication {
    /**
     * State changes are only logged; requests are neither blocked nor retried because of them.
     */
    public void onServiceStateChanged(int slot_id, int service_state) {
      Log.d(LOG_TAG, "GbaServiceIndication: UimService state: " + service_state);
    }
  }

  /**
   * Gba calback interface for GbaService class.
   */
  public static class UimGbaCallBack {
    /**
     * Both methods default to doing nothing, so a listener overrides only the responses it
     * handles.
     */
    public void uimGbaInitResp(int token, int response, boolean naf_key_available,
      byte[] naf_key_content,  String b_tid, String key_lifetime) {}

    public void uimGbaImpiResponse(int token, int response, boolean impi_available,
      byte[] impi_content) {}
  }
}
