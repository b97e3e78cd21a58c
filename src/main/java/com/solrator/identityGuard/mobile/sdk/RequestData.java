/*
 * A mutable holder for the fields of one request: enabled and verified flags, a label, raw bytes,
 * text content, a version, a PIN-required flag and an OTP length. Callers fill it through setters
 * and read it back through getters. The text content is only exposed as UTF-8 bytes through
 * getContentBytes, and setSecurityPolicy writes to that same content field.
 */
package com.solrator.identityGuard.mobile.sdk;

class RequestData {

    private boolean enabled;
    private String label;
    private boolean verified = false;
    private byte[] data;
    private String content = null;
    private int version;
    private boolean pinRequired;
    private int otpLength;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public RequestData() {
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getContentBytes() {
        try {
            // Null or empty content yields null rather than an empty array, and an encoding
            // failure also falls through to the null return.
            if (content != null && content.length() > 0)
                return content.getBytes("UTF-8");
        } catch (Exception e) {
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The security policy (JSON text, or null) travels as the request's content.
     */
    public void setSecurityPolicy(String securityPolicy) {
        setContent(securityPolicy);
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public void setPinRequired(boolean pinRequired) {
        this.pinRequired = pinRequired;
    }

    public int getOtpLength() {
        return otpLength;
    }

    public void setOtpLength(int otpLength) {
        this.otpLength = otpLength;
    }

}
