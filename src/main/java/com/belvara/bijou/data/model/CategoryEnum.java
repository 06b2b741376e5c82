/*
 * Lists the four top-level product groups; getCatagoryList returns their names, clothes, shoes,
 * bags and accessories, in declaration order as a new list.
 */
package com.belvara.bijou.data.model;

import java.util.ArrayList;
import java.util.List;

public enum CategoryEnum {

    clothes,
    shoes,
    bags,
    accessories;

    public static List<String> getCatagoryList(){

        List<String> catagories = new ArrayList<>();
        catagories.add(clothes.toString());
        catagories.add(shoes.toString());
        catagories.add(bags.toString());
        catagories.add(accessories.toString());

        return catagories;
    }

}
