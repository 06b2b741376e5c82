package com.belvara.bijou.settings;

import com.belvara.bijou.AppTestBase;
import com.belvara.bijou.TestUtil;
import com.belvara.bijou.data.model.ProductManager;

import org.junit.After;

/**
 * Lets the deck's loading (HomeActivity's products screen) end before the next test: a product fetch still running
 * when AppTestBase resets the ProductManager singleton makes a new one bound to this test's Application and
 * filter, which the next test would then use.
 */
abstract class SettingsTestBase extends AppTestBase {

    @After
    public void letTheDeckFinishLoading() throws Exception {
        TestUtil.waitFor("the deck's loading to end",
                () -> !ProductManager.IS_LOCKED && !ProductManager.IS_GET_PRODUCTS_TASK_RUNNING);
    }
}
