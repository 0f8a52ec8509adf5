package com.valrivex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(false);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void freshInstallReachesTheStartScreen() {
        assertEquals(StartActivity.class, driver.launch().getClass());
        assertTrue(AppDriver.texts(driver.current).contains("SIGN IN WITH E-MAIL"));
    }

    @Test
    public void savedSessionResumesIntoTheTabs() throws Exception {
        driver.register("ann", "ann@example.org", "secret1");
        assertEquals(TabActivity.class, driver.signIn("ann@example.org", "secret1").getClass());
        assertEquals(TabActivity.class, driver.launch().getClass());
    }
}
