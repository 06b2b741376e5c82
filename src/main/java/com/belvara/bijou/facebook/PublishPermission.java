/*
 * Permission list for publish permissions, backed by an ArrayList that keeps insertion order and
 * accepts duplicates.
 */
package com.belvara.bijou.facebook;

import java.util.ArrayList;

public class PublishPermission extends AbsPermission {

    public static final String PUBLISH_ACTIONS = "publish_actions";

    ArrayList<String> permissions;

    public PublishPermission() {
        permissions = new ArrayList<>();
    }

    @Override
    public void add(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean remove(String permission) {
        // Removes only the first equal entry and returns false when none matches.
        return permissions.remove(permission);
    }

    @Override
    public ArrayList<String> getPermissions() {
        // Returns the backing list itself, so changes made through it alter this object.
        return permissions;
    }
}
