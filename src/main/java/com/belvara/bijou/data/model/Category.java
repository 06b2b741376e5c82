/*
 * Models one node of a gendered category tree, linked upward by parent and super ids and downward
 * by a list of child categories. It can be built directly, from JSON or from a Parcel; JSON
 * carries only the node's own fields, while the parcel also carries the children recursively.
 * Equality and hashing use only the id, whereas sorting uses the name.
 */
package com.belvara.bijou.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable, Comparable<Category> {
    private String superId;
    private String parentId;
    private String id;
    private String name;
    private Gender gender;
    /**
     * May be null when set through the full constructor or setChildren; getChildren hides that
     * case from callers.
     */
    private ArrayList<Category> children;

    public Category(String superId, String parentId, String id, String name, Gender gender, ArrayList<Category> children){
        this.superId = superId;
        this.parentId = parentId;
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.children = children;
    }

    public Category(String superId, String parentId, String id, String name, Gender gender){
        this.superId = superId;
        this.parentId = parentId;
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.children = new ArrayList<>();
    }

    public String getSuperId() {
        return superId;
    }

    public String getParentId(){
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Gender getGender(){
        return gender;
    }

    public ArrayList<Category> getChildren() {
        // A null list yields a fresh empty list on each call, so adding to that returned list does
        // not attach any children to this category.
        return children == null ? new ArrayList<Category>() : children;
    }

    public void setChildren(ArrayList<Category> children){
        this.children = children;
    }

    /*-----Parcelable Implementation-----*/
    public static final Creator CREATOR = new Creator() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes; children are rebuilt through this class's
     * loader, and the gender name must match a Gender constant or valueOf throws.
     */
    public Category(Parcel in){
        superId = in.readString();
        parentId = in.readString();
        id = in.readString();
        name = in.readString();
        gender = Gender.valueOf(in.readString());
        children = in.readArrayList(Category.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(superId);
        dest.writeString(parentId);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(gender.toString());
        dest.writeList(children);
    }
    /*-----Parcelable Implementation-----*/

    public int compareTo(Category another) {
        return name.compareTo(another.getName());
    }

    /**
     * Missing keys become empty strings through optString, and children start empty because the
     * JSON form holds no children.
     */
    public Category(JSONObject json){
        superId = json.optString("superId");
        parentId = json.optString("parentId");
        id = json.optString("id");
        name = json.optString("name");
        gender = Gender.valueOf(json.optString("gender"));
        children = new ArrayList<>();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("superId", superId);
        json.put("parentId", parentId);
        json.put("id", id);
        json.put("name", name);
        json.put("gender", gender.toString());

        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Category){
            return ((Category)o).getId().equals(this.id);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
