/*
 * Entorno.iniciar runs first, before the activity exists. The launcher screen is then built
 * through its lifecycle under Robolectric with native graphics at the 360x640 dp qualifier. After
 * a fixed wait, imprimirTextos walks the decor view depth-first, and that same root view is drawn
 * into the bitmap that is saved.
 */
package com.pelnevex.lauet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-in server, seeds the database stand-in, launches the
 * launcher activity as Android does, prints the texts the screen shows and saves a screenshot as
 * target/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Arranque {
    @Test
    public void iniciar() throws Exception {
        Entorno.iniciar();
        // setup() drives create, start, resume and visible, so the layout is inflated and measured
        // before it is read.
        Activity pantalla = Robolectric.buildActivity(Inicio.class).setup().get();
        // The condition never holds, so the wait is bounded only by its 1000 ms limit.
        Entorno.esperar(() -> false, 1000);
        View raiz = pantalla.getWindow().getDecorView();
        System.out.println("== " + pantalla.getClass().getSimpleName() + " ==");
        imprimirTextos(raiz);
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        // Relative path, resolved against the working directory; the target folder must already
        // exist or the stream throws.
        File archivo = new File("target/inicio.png");
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Screenshot: " + archivo.getAbsolutePath());
    }

    private static void imprimirTextos(View vista) {
        // The return comes before the recursion, so a hidden or gone view is skipped together with
        // its whole subtree.
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            // Empty text falls back to the hint in brackets: an empty field with hint Email prints
            // [Email]. With no text and no hint, nothing is printed.
            String mostrado = texto.getText().length() > 0 ? texto.getText().toString() : "";
            if (mostrado.isEmpty() && texto.getHint() != null) mostrado = "[" + texto.getHint() + "]";
            if (!mostrado.isEmpty()) System.out.println(mostrado);
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            // Children are visited in index order, so the output follows layout order depth-first.
            for (int i = 0; i < grupo.getChildCount(); i++) imprimirTextos(grupo.getChildAt(i));
        }
    }
}
