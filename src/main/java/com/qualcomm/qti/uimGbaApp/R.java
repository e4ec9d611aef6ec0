package com.qualcomm.qti.uimGbaApp;

public final class R {

}
