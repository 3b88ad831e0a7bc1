package com.dordanor.oversea.http.bean;

/** Answer of the registration; nothing in it is read. */
public class RegiestBackBean {
}
