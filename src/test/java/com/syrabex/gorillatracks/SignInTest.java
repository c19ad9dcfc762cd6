package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.syrabex.gorillatracks.testing.AppTest;

import org.junit.Test;

/** Issue: sign-in jobs from the program's start. */
public class SignInTest extends AppTest {

    @Test
    public void driverSignsInAndDriverActivityOpens() {
        Intent intent = signIn("driver", "driver1");
        assertEquals(DriverActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, backend.received("POST", "login").size());
    }
}
