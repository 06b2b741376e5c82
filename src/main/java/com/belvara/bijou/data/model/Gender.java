package com.belvara.bijou.data.model;

/**
 * Names are the wire and DB strings, read back with valueOf, so they stay lower case.
 */
public enum Gender {
    men,
    women,
    unisex
}
