package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;

/**
 * Defines possible modes for {@link com.solrator.identityGuard.mobile.sdk.Transaction}.
 * These modes define which data is used when responding to the transaction.
 */

public class TransactionMode implements Serializable {

    /**
     * Online transactions; the user's response is part of the signed data
     */
    public static final TransactionMode ONLINE = new TransactionMode("ONLINE");

    /**
     * Offline transactions
     */
    public static final TransactionMode OFFLINE = new TransactionMode("OFFLINE");

    /**
     * Classic transactions
     */
    public static final TransactionMode CLASSIC = new TransactionMode("CLASSIC");

    /**
     * UNKNOWN mode; never returned by {@link #valueOf(String)}
     */
    public static final TransactionMode UNKNOWN = new TransactionMode("UNKNOWN");

    /**
     * UNKNOWN is left out so that valueOf can never return it.
     */
    private final static TransactionMode[] VALUES = { ONLINE, OFFLINE, CLASSIC };

    private final String name;

    private TransactionMode(String name) {
        this.name = name;
    }
    /**
     * Return the TransactionMode matching the given string value
     * @param str the target matching TransactionMode String
     * @return The TransactionMode Object equivalent to the given string if found. Throws an IllegalArgumentException otherwise
     * @throws IllegalArgumentException
     * @throws NullPointerException
     */
    public static TransactionMode valueOf(String str) throws IllegalArgumentException, NullPointerException {
        // Matches exactly and case-sensitively, unlike test(). Null raises NullPointerException
        // rather than IllegalArgumentException.
        if (str == null)
            throw new NullPointerException();
        for (TransactionMode value : VALUES) {
            if (value.toString().equals(str)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Invalid Transaction Mode " + str);
    }

    /**
     * Null gives false. Compare modes with this or by name, not with ==: there is no readResolve,
     * so deserialized instances are distinct objects.
     */
    public boolean test(String otherName) {
        return (otherName != null && otherName.equalsIgnoreCase(name));
    }

    @Override
    public String toString() {
        return name;
    }

}
