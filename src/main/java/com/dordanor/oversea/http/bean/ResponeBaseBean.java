/*
 * Reads only the status code of an answer and takes no other key.
 */
package com.dordanor.oversea.http.bean;

/** Any answer of the SDK server when only its code matters. */
public class ResponeBaseBean {
    public int code;
}
