/*
 * Names failure kinds the app distinguishes: card and payment, connectivity, request and
 * authentication, server, product search, unknown.
 */
package com.belvara.bijou.data.model;

public enum BijouError {
    CARD_DECLINED,
    NO_CVC,
    INCORRECT_CVC,
    PAYMENT_DECLINED,
    NO_CARD,
    INVALID_DETAILS,
    NO_CONNECTION,
    CONNECTION_TIMEOUT,
    INVALID_REQUEST,
    NOT_AUTHENTICATED,
    SERVER_ISSUE,
    CLIENT_REQUEST_ISSUE,
    NO_MATCHING_PRODUCTS,
    INVALID_FILTER,
    UNKNOWN_ERROR
}
