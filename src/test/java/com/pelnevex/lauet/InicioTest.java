package com.pelnevex.lauet;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    @Test
    public void arranca() {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        assertNotNull(inicio.findViewById(R.id.btnEntrar));
    }
}
