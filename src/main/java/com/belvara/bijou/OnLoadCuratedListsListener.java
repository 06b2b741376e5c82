package com.belvara.bijou;

import com.belvara.bijou.data.model.CuratedList;

import java.util.ArrayList;

/**
 * The locally stored curated lists, each with its products.
 */
public interface OnLoadCuratedListsListener {
    void onComplete(ArrayList<CuratedList> curatedLists);
}
