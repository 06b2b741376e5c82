/*
 * Holds a saved payment card's summary: billing address, last four digits, total digit count,
 * expiry month and year, and owning user id, all fixed at construction and exposed through getters
 * only.
 */
package com.belvara.bijou.data.model;

public class UserCard
{
    private Address billingAddress;
    private String last4;
    private int numberOfCardDigits;
    private int expM;
    private int expY;
    private String userId;

    /**
     * Values are stored as given with no range checks, so expM and expY hold whatever the caller
     * passes.
     */
    public UserCard(Address billingAddress, String last4, int numberOfCardDigits, int expM, int expY, String userId) {
        this.billingAddress = billingAddress;
        this.last4 = last4;
        this.numberOfCardDigits = numberOfCardDigits;
        this.expM = expM;
        this.expY = expY;
        this.userId = userId;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public String getLast4() {
        return last4;
    }

    public int getNumberOfCardDigits() {
        return numberOfCardDigits;
    }

    public int getExpM() {
        return expM;
    }

    public int getExpY() {
        return expY;
    }

    public String getUserId() {
        return userId;
    }
}
