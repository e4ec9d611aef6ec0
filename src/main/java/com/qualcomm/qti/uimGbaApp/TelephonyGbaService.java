/*
 * Serves the platform telephony GBA API by turning each authentication request into a SIM GBA init
 * request and reporting the resulting NAF key or failure back to the framework. Tokens go to the
 * shared UimServiceInterface unchanged and are recorded in mCbTokens, so this service's listener,
 * which receives every response from that singleton, reports only responses to its own outstanding
 * requests and forgets each token once reported.
 */
package com.qualcomm.qti.uimGbaApp;

import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * service for telephony subsystem to handle gba requests/responses.
 */
public class TelephonyGbaService extends android.telephony.gba.GbaService {

  private static final String TAG = "TelephonyGbaService";
  private static final int UIM_GBA_SUCCESS = 0;
  UimServiceInterface mServiceInterface = null;
  UimInterfaceCallback mUimInterfaceCallback = null;
  /**
   * Tokens awaiting a response; each is removed once reported, whether because sending failed or
   * because the SIM answered.
   */
  Set<Integer> mCbTokens = null;

  @Override
  public void onCreate() {
    Log.i(TAG, " onCreate");
    mServiceInterface = UimServiceInterface.getInstance(this);
    mUimInterfaceCallback = new UimInterfaceCallback();
    mServiceInterface.registerCallBack(mUimInterfaceCallback);
    mCbTokens = Collections.synchronizedSet(new HashSet<Integer>());
  }

  public void onAuthenticationRequest(int subId, int token,
    int protocolId, Uri nafUri, byte[] rand, boolean bootstrapping) {
    // A subscription with no slot yields an invalid index, which UimServiceInterface rejects with
    // an error status, leading to the failure report below.
    int slot_id = SubscriptionManager.getSlotIndex(subId);
    Log.i(TAG, " onAuthenticationRequest, " + subId);
    // Recording the token before sending lets a response that arrives before the call returns
    // still be recognised.
    mCbTokens.add(token);
    try {
      // No key lifetime is requested and no security negotiation parameters are sent;
      // bootstrapping becomes the force-bootstrapping flag.
      if (mServiceInterface.uimGbaInitRequest(token, rand, nafUri.toString(), slot_id,
        (byte)0, bootstrapping, "") != UIM_GBA_SUCCESS) {
        Log.i(TAG, " onAuthenticationRequest refused, slot " + slot_id);
        mCbTokens.remove(token);
        reportAuthenticationFailure(token, TelephonyManager.GBA_FAILURE_REASON_UNKNOWN);
        return;
      }
    } catch (RemoteException remote_ex) {
      Log.i(TAG, " onAuthenticationRequest failed");
      mCbTokens.remove(token);
      reportAuthenticationFailure(token, TelephonyManager.GBA_FAILURE_REASON_UNKNOWN);
      return;
    }
  }

  /**
   * Return the communication channel to the service.
   */
  public IBinder onBind(Intent intent) {
    Log.d(TAG, "onBind intent:" + intent);
    return super.onBind(intent);
  }

  /**
   *  Called when the service is no longer used and is being destroyed
   */
  public void onDestroy() {
    Log.d(TAG, "onDestroy!");
    if (mServiceInterface != null) {
      mServiceInterface.deregisterCallback(mUimInterfaceCallback);
      mUimInterfaceCallback = null;
      mServiceInterface.dispose();
      mServiceInterface = null;
    }
    mCbTokens.clear();
    super.onDestroy();
  }

  /**
   * Callback recieved from UimService.
   */
  public class UimInterfaceCallback extends UimServiceInterface.UimGbaCallBack {
    public void uimGbaImpiResponse(int token, int response, boolean impi_available,
      byte[] impi_content) {
      Log.d(TAG, "Ignore request uimGbaImpiResponse not supported " + token);
    }

    public void uimGbaInitResp(int token, int response, boolean naf_key_available,
      byte[] naf_key_content,  String b_tid, String key_lifetime) {
      Log.d(TAG, " uimGbaInitResptoken :" + token + " Response :" + response);
      if (!mCbTokens.contains(token)) {
        Log.d(TAG, " uimGbaInitResptoken :" + token + " not exists");
        return;
      }
      // The SIM response code is passed through unchanged as the failure reason, and the key
      // lifetime is not reported.
      if (response == UIM_GBA_SUCCESS) {
        reportKeysAvailable(token, naf_key_content, b_tid);
      } else {
        reportAuthenticationFailure(token, response);
      }
      // remove the token after callback is posted
      mCbTokens.remove(token);
    }
  }
}
