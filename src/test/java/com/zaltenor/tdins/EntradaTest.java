package com.zaltenor.tdins;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntradaTest {
    @Test
    public void firstStartShowsLogin() {
        entrada a = Robolectric.buildActivity(entrada.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_button).getVisibility());
    }
}
