package com.belvara.bijou;

import com.belvara.bijou.data.model.ProductManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Runs a test under Robolectric with a fresh app: Robolectric keeps the app's statics between tests,
 * so the ProductManager singleton (bound to the previous test's Application) and its flags are reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetAppStatics() throws Exception {
        Field instance = ProductManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        ProductManager.IS_LOCKED = false;
        ProductManager.IS_GET_PRODUCTS_TASK_RUNNING = false;
    }
}
