package com.oppo.free.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * A star that appears gradually (its alpha rises to its own brightness) and drifts slowly to the
 * right; once it has left the screen the engine deletes it and puts a new one in.
 */
public class MoveStarUnit extends Unit {
    //Frames a star takes to appear
    static final int APPEAR_FRAMES = 20;

    private float alpha;
    private final int brightness;
    private final float radius;
    private final float speed;

    public MoveStarUnit(int x, int y, Context context, FreeWeatherWallpaperService.MyEngine engine){
        this(x, y, context, engine, false);
    }

    //A star laid out at start is already lit; stars added later appear gradually
    public MoveStarUnit(int x, int y, Context context, FreeWeatherWallpaperService.MyEngine engine, boolean laidOutAtStart){
        super(x, y, engine);
        Random random = engine.mRandom;
        brightness = 120 + random.nextInt(136);
        radius = 0.8f + random.nextFloat() * 1.4f;
        speed = 0.15f + random.nextFloat() * 0.35f;
        alpha = laidOutAtStart ? brightness : 0;
    }

    @Override
    public void reGraduallyAppear(){
        alpha = 0;
    }

    @Override
    public void draw(Canvas canvas, Paint paint){
        x += speed;
        if(x - radius > mEngine.windowWidth){
            mEngine.deleteUnit(this);
            return;
        }
        if(alpha < brightness){
            alpha = Math.min(brightness, alpha + (float) brightness / APPEAR_FRAMES);
        }
        paint.setColor(Color.WHITE);
        paint.setAlpha((int) alpha);
        canvas.drawCircle(x, y, radius, paint);
    }
}
