package com.belvara.bijou;

import com.belvara.bijou.data.model.ProductManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.manager.RequestManagerRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs a test under Robolectric with a fresh app: Robolectric keeps the app's statics between tests,
 * so the ProductManager singleton (bound to the previous test's Application) and its flags are reset, as is
 * Glide's (which would keep the first test's cache folder),
 * and a test ends only once the deck's loading has ended (a product fetch still running would make a new
 * singleton bound to this test's Application and filter, which the next test would then use).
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
        Method glideTearDown = Glide.class.getDeclaredMethod("tearDown");
        glideTearDown.setAccessible(true);
        glideTearDown.invoke(null);
        Field glideForTheApp = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        glideForTheApp.setAccessible(true);
        glideForTheApp.set(RequestManagerRetriever.get(), null);
        Field glideDiskCache = DiskLruCacheWrapper.class.getDeclaredField("wrapper");
        glideDiskCache.setAccessible(true);
        glideDiskCache.set(null, null);
    }

    @After
    public void letTheDeckFinishLoading() throws Exception {
        TestUtil.waitFor("the deck's loading to end",
                () -> !ProductManager.IS_LOCKED && !ProductManager.IS_GET_PRODUCTS_TASK_RUNNING);
    }
}
