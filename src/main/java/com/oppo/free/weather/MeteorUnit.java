package com.oppo.free.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A meteor: it starts above the screen and streaks down to the left, a bright head with a
 * fading tail; once it is past the bottom or the left side the engine deletes it.
 */
public class MeteorUnit extends Unit {
    //Pixels a frame
    static final float SPEED_X = -10f;
    static final float SPEED_Y = 20f;
    //The tail is as long as this many frames of flight
    static final int TAIL_FRAMES = 8;

    public MeteorUnit(int x, int y, Context context, FreeWeatherWallpaperService.MyEngine engine){
        super(x, y, engine);
    }

    @Override
    public void draw(Canvas canvas, Paint paint){
        x += SPEED_X;
        y += SPEED_Y;
        float tailX = x - SPEED_X * TAIL_FRAMES;
        float tailY = y - SPEED_Y * TAIL_FRAMES;
        if(tailY > mEngine.windowHeight || tailX < 0){
            mEngine.deleteUnit(this);
            return;
        }
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        //The tail: segments from the end to the head, ever brighter
        for(int i = 0; i < TAIL_FRAMES; i++){
            paint.setAlpha(255 * (i + 1) / TAIL_FRAMES);
            canvas.drawLine(tailX + SPEED_X * i, tailY + SPEED_Y * i,
                    tailX + SPEED_X * (i + 1), tailY + SPEED_Y * (i + 1), paint);
        }
        paint.setAlpha(255);
        canvas.drawCircle(x, y, 2.5f, paint);
    }
}
