package com.dordanor.oversea.http.bean;

/** Answer of the server check; nothing in it is read. */
public class SdkStatusBean {
}
