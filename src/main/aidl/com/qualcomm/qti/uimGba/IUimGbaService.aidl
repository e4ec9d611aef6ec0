package com.qualcomm.qti.uimGba;

import com.qualcomm.qti.uimGba.IUimGbaServiceCallback;

interface IUimGbaService {
  int registerCallback(IUimGbaServiceCallback cb);
  int deregisterCallback(IUimGbaServiceCallback cb);
  int gbaInit(int token, in byte[] rand, String nafFQDN, int slot_id,
    byte key_lifetime_needed_flag, boolean force_bootstrapping_flag,
    String security_negotiation_parameters);
  int getImpi(int token, int slot_id, byte key_lifetime_needed_flag,
    boolean impiUtilizationFlag);
}
