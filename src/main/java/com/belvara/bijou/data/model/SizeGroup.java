/*
 * Size families Product parses from sizeFamilies; JSON text must match a constant name exactly.
 */
package com.belvara.bijou.data.model;

public enum  SizeGroup
{
    S,
    M,
    L,
    NA;

}
