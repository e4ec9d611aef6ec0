package com.qualcomm.qti.uimGba;

interface IUimGbaServiceCallback {
  void gbaInitResponse(int token, int response, boolean naf_key_available,
    in byte[] naf_key_content, String b_tid, String key_lifetime);
  void getImpiResponse(int token, int response, boolean impi_available,
    in byte[] impi_content);
}
