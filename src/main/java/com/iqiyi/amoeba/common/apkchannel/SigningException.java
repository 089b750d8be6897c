/*
 * A checked exception that carries only a message, declared by the signing-block code.
 */
package com.iqiyi.amoeba.common.apkchannel;

public class SigningException extends Exception {

    public SigningException(String msg) {
        super(msg);
    }
}
