package com.solrator.identityGuard.mobile.sdk;

/**
 * The parameters of a scanned offline transaction: the serial number of the identity it is for, the encrypted
 * transaction message and its MAC (see MessageCrypto).
 */
public class OfflineTransactionUrlParams extends LaunchUrlParams {

    private String serialNumber;
    private byte[] encryptedMessage;
    private byte[] mac;

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte[] getEncryptedMessage() {
        return encryptedMessage;
    }

    public byte[] getMac() {
        return mac;
    }
}
