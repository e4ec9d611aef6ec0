/*
 * Exposes a bound AIDL service through which client apps register a callback and send GBA init and
 * IMPI requests to the SIM layer. Each request token is rewritten so the caller's uid sits in its
 * low 16 bits and the client token in its high 16 bits, then passed to the shared
 * UimServiceInterface singleton. Responses arrive on UimInterfaceCallback, which splits the token
 * again, finds the client callback by uid and hands it the client token. A client must be
 * registered when a response arrives, or the response is logged and dropped.
 */
package com.qualcomm.qti.uimGbaApp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.qualcomm.qti.uimGba.IUimGbaService;
import com.qualcomm.qti.uimGba.IUimGbaServiceCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service responsible for UIM GBA related management
 */
public class GbaService extends Service {
  private final String LOG_TAG = "UimGbaService";
  private static final int UIM_GBA_SUCCESS = 0;
  private static final int UIM_GBA_ERROR = 1;
  private static final int MAX_NO_SUPPORT_CLIENTS = 5;
  boolean mBound = false;
  /**
   * Client callbacks keyed by the low 16 bits of the calling uid, with one entry per uid and at
   * most MAX_NO_SUPPORT_CLIENTS distinct uids; written from binder calls and read from SIM
   * response callbacks.
   */
  Map<Integer, IUimGbaServiceCallback> map = new ConcurrentHashMap<Integer, IUimGbaServiceCallback>();
  UimServiceInterface mUimServiceInterface = null;
  UimInterfaceCallback mUimInterfaceCallback = null;

  /**
   *  Called when the service is created
   */
  public void onCreate() {
    super.onCreate();
    Log.i(LOG_TAG, "onCreate()");

    // The interface instance is shared with any other service in the process, so this listener
    // joins a fan-out list that may hold others.
    mUimServiceInterface = UimServiceInterface.getInstance(this);
    mUimInterfaceCallback = new UimInterfaceCallback();
    mUimServiceInterface.registerCallBack(mUimInterfaceCallback);
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.i(LOG_TAG, "onBind()");
    return mGbaBinder;
  }

 /**
  * Callback recieved from UimService.
  */
  public class UimInterfaceCallback extends UimServiceInterface.UimGbaCallBack {
    public void uimGbaInitResp(int token, int response, boolean naf_key_available,
      byte[] naf_key_content, String b_tid, String key_lifetime) {
      Log.d(LOG_TAG," uimGbaInitResptoken :" + token + " Response :" + response);
      // Reverses the packing done in gbaInit: for uid 10123 and token 5 the packed value 337803
      // gives 337803 & 0xffff = 10123 and 337803 >> 16 = 5.
      int uid = token & 0xffff;
      int caller_token = (token >> 16)& 0xffff;
      Log.d(LOG_TAG , "uimGbaInitResp Uid  :" + uid + "token  :" + caller_token);


      if(map.get(uid) != null) {
        try {
          map.get(uid).gbaInitResponse(caller_token,response,naf_key_available,
            naf_key_content,b_tid,key_lifetime);
        } catch(RemoteException e) {
          Log.e(LOG_TAG,"gbaInitResponse: exception" + e);
        }
      } else {
        Log.e(LOG_TAG,"gbaInitResponse : callbacks not present");
      }
    }
    public void uimGbaImpiResponse(int token, int response, boolean impi_available,
      byte[] impi_content) {
      Log.d(LOG_TAG, "uimGbaImpiResponse token :" + token + " Response :" + response);
      int uid = token & 0xffff;
      int caller_token = (token >> 16)& 0xffff;
      Log.d(LOG_TAG, "uimGbaImpiResponse Uid  :" + uid + "token  :" + caller_token);

      if(map.get(uid) != null) {
        try {
          map.get(uid).getImpiResponse(caller_token,response,impi_available,impi_content);
        } catch(RemoteException e) {
          Log.e(LOG_TAG,"uimGbaImpiResponse: exception" + e);
        }

      } else {
        Log.e(LOG_TAG,"gbaImpiResponse : callbacks not present");
      }
    }
  }

  /**
   *  Called when the service is no longer used and is being destroyed
   */
  public void onDestroy() {
    Log.i(LOG_TAG, "onDestroy()");
    // Deregistering first matters: dispose leaves the SIM proxies in place while any listener is
    // registered, so they are torn down only once this listener is gone and no other remains.
    mUimServiceInterface.deregisterCallback(mUimInterfaceCallback);
    mUimServiceInterface.dispose();
    if(mBound){
      unbindService(mConnection);
      mBound = false;
    }
    super.onDestroy();
  }

  /** Defines callbacks for service binding */
  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // called when the connection with the service is established
      mBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // called when the connection with the service disconnected unexpectedly
      mBound = false;
    }
  };

  /**
  * Gba service implementation.
  */
  private final IUimGbaService.Stub mGbaBinder = new IUimGbaService.Stub(){
    /**
    * method to register a client callback, keyed by the calling uid's low 16 bits, which the
    * request token carries back in each response.
    */
    public int registerCallback(IUimGbaServiceCallback cb){
      // Only the low 16 bits are kept so the key matches what the response path extracts from the
      // token.
      int Caller_Uid  = getCallingUid() & 0xffff;

      if (cb == null) {
        Log.d(LOG_TAG, "registerCallback() - null cb " + Caller_Uid);
        return UIM_GBA_ERROR;
      }
      Log.d(LOG_TAG,"Uid values is + " + Caller_Uid);
      // A uid already in the map may always re-register, replacing its callback; a new uid is
      // refused once five distinct uids are registered.
      if (map.size() < MAX_NO_SUPPORT_CLIENTS || map.containsKey(Caller_Uid)) {
        map.put(Caller_Uid,cb);
        Log.d(LOG_TAG,"Modified hashMap: " + map.size());
      } else {
        Log.d(LOG_TAG,"Registration Fails as Client Count Reached Mx value");
        return UIM_GBA_ERROR;
      }

      return UIM_GBA_SUCCESS;
    }
    // The cb argument is not consulted; the calling uid's entry is removed, and removing an absent
    // uid still returns success.
    public int deregisterCallback(IUimGbaServiceCallback cb){
      int Caller_Uid  = getCallingUid() & 0xffff;

      Log.d(LOG_TAG,"Uid values is +" + Caller_Uid);
      map.remove(Caller_Uid);
      Log.d(LOG_TAG,"Modified hashMap: " + map.size());
      return UIM_GBA_SUCCESS;
    }

    public int gbaInit(int token,
                       byte[] rand,
                       String nafFQDN,
                       int slot_id,
                       byte key_lifetime_needed_flag,
                       boolean force_bootstrapping_flag,
                       String security_negotiation_parameters) throws RemoteException{

      int Caller_Uid = getCallingUid();
      Log.d(LOG_TAG," Uid is " + Caller_Uid + " Token is " + token);
      // Shifting by 16 keeps only the low 16 bits of the client token, so 0x12345 comes back as
      // 0x2345; the result is the SIM layer's status, or UIM_GBA_ERROR for an unsupported slot.
      return mUimServiceInterface.uimGbaInitRequest((Caller_Uid&0xffff)|((token << 16) & 0xffffffff),rand,nafFQDN,slot_id,
        key_lifetime_needed_flag,force_bootstrapping_flag,security_negotiation_parameters);
    }

    public int getImpi(int token, int slot_id, byte key_lifetime_needed_flag, boolean impiUtilizationFlag) throws RemoteException{
      int Caller_Uid = getCallingUid();
      Log.d(LOG_TAG,"Uid is " + Caller_Uid + " Token is " + token);
      // Same packing as gbaInit, so the IMPI response reaches the same uid's callback.
      return mUimServiceInterface.uimGbaImpiRequest((Caller_Uid&0xffff)|((token << 16) & 0xffffffff),
        slot_id,key_lifetime_needed_flag,impiUtilizationFlag);
    }
  };
}
