package com.caltevik.mobile;

import android.content.Context;

/**
 * Variante de {@link RpLoadBar} que muestra además el texto "Cargando..." animado.
 */
public class RpLoadBarText extends RpLoadBar
{
    /**
     * Turns on the text row: 13 dp of text below a 7 dp gap.
     */
    public RpLoadBarText(Context c) { super(c); withText = true; }
}
