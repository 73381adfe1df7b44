package com.oppo.free.weather;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A thing on the night sky. The engine calls draw() on every unit each frame: it moves the unit
 * one step and paints it, with the engine's own paint, setting the colour and alpha it draws with.
 */
public abstract class Unit {
    protected float x;
    protected float y;
    protected FreeWeatherWallpaperService.MyEngine mEngine;

    public Unit(int x, int y, FreeWeatherWallpaperService.MyEngine engine){
        this.x = x;
        this.y = y;
        mEngine = engine;
    }

    public abstract void draw(Canvas canvas, Paint paint);

    //Start appearing gradually again, as at nightfall
    public void reGraduallyAppear(){
    }
}
