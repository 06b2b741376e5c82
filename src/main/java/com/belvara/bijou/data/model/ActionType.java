/*
 * Lists the kinds of product action, each paired with the lowercase wire string that Action.toJSON
 * sends, while parcels carry the constant name instead.
 */
package com.belvara.bijou.data.model;

import java.util.ArrayList;

public enum ActionType {

    SWIPE_RIGHT("rightSwipe"),
    UNDO_SWIPE("undo"),
    SWIPE_LEFT("leftSwipe"),
    REMOVED("removeFromWishlist"),
    ADD_TO_BAG("addToBag"),
    REMOVED_FROM_BAG("removeFromBag"),
    PURCHASED("purchased"),
    CHECKOUT("checkout"),
    PRODUCT_DETAIL("productDetail");

    private String value;

    ActionType(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Builds a new list on each call holding the six types counted as user actions; PURCHASED,
     * CHECKOUT and PRODUCT_DETAIL are left out.
     */
    public static ArrayList<ActionType> getListOfUserActions(){
        ArrayList<ActionType> actionTypes = new ArrayList<>();

        actionTypes.add(ActionType.REMOVED);
        actionTypes.add(ActionType.SWIPE_LEFT);
        actionTypes.add(ActionType.SWIPE_RIGHT);
        actionTypes.add(ActionType.UNDO_SWIPE);
        actionTypes.add(ActionType.ADD_TO_BAG);
        actionTypes.add(ActionType.REMOVED_FROM_BAG);

        return actionTypes;
    }
}
