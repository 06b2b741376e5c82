/*
 * Contract for a mutable list of permission strings that can be added, removed and read back.
 */
package com.belvara.bijou.facebook;

import java.util.ArrayList;

public abstract class AbsPermission {
    public abstract void add(String permission);
    public abstract boolean remove(String permission);
    public abstract ArrayList<String> getPermissions();
}
