/*
 * Root of the catalog JSON that Gson reads from lullabies.json: the list of categories, in file
 * order.
 */
package com.garsatix.snore.insomnia.lullabies.presenter;

import java.util.ArrayList;

/**
 * 所有lullabies
 */

public class AllLullabiesBean {

    public ArrayList<CateBean> lullabies;

    @Override
    public String toString() {
        return "LullabiesBean{" +
                "lullabies=" + lullabies +
                '}';
    }
}
