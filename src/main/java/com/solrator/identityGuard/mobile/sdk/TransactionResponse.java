/*
 * A fixed set of three user responses, modeled as a class with constants instead of an enum.
 * valueOf maps an exact, case-sensitive name to its constant. test compares any string to a
 * constant's name while ignoring case.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;

/**
 * Defines possible responses a user may give to a transaction:
 * Confirm, Cancel or Concern.
 */
public class TransactionResponse implements Serializable {

    /**
     * Confirm the transaction
     */
    public static final TransactionResponse CONFIRM = new TransactionResponse("CONFIRM");

    /**
     * Cancel the transaction
     */
    public static final TransactionResponse CANCEL = new TransactionResponse("CANCEL");

    /**
     * Raise a concern about the transaction
     */
    public static final TransactionResponse CONCERN = new TransactionResponse("CONCERN");

    private final static TransactionResponse[] VALUES = { CONFIRM, CANCEL, CONCERN };

    private final String name;

    private TransactionResponse(String name) {
        this.name = name;
    }

    /**
     * Throws NullPointerException for null and IllegalArgumentException for any other unmatched
     * text. For example, "confirm" fails here even though CONFIRM.test("confirm") is true.
     */
    public static TransactionResponse valueOf(String str) throws IllegalArgumentException, NullPointerException {
        if (str == null)
            throw new NullPointerException();
        for (TransactionResponse value : VALUES) {
            if (value.toString().equals(str)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Invalid Transaction Response " + str);
    }

    public boolean test(String otherName) {
        return (otherName != null && otherName.equalsIgnoreCase(name));
    }

    @Override
    public String toString() {
        return name;
    }

}
