/*
 * Permission list for read permissions, with constants for common names; add appends even
 * duplicates, and remove deletes the first equal entry.
 */
package com.belvara.bijou.facebook;

import java.util.ArrayList;

public class ReadPermission extends AbsPermission {

    public static final String PUBLIC_PROFILE = "public_profile";
    public static final String EMAIL = "email";
    public static final String USER_FRIENDS = "user_friends";

    ArrayList<String> permissions;

    public ReadPermission() {
        permissions = new ArrayList<>();
    }

    @Override
    public void add(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean remove(String permission) {
        return permissions.remove(permission);
    }

    @Override
    public ArrayList<String> getPermissions() {
        // Hands out the backing list, not a copy; LoginBuilder passes it straight to the button.
        return permissions;
    }
}
