package com.oppo.free.weather;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.android.internal.view.BaseSurfaceHolder;
import com.oppo.realweather.RealWeatherController;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.TimeZone;

/**
 * Android's part, run under Robolectric: binds the wallpaper service, makes its engine, gives the
 * engine's holder a surface that draws on a bitmap, and drives the engine as the host would.
 */
class WallpaperHost {
    final FreeWeatherWallpaperService service;
    final FreeWeatherWallpaperService.MyEngine engine;
    final Bitmap screen;
    //Frames the engine has posted
    int frames;

    //A surface of the screen's size, as Android gives a wallpaper
    WallpaperHost() {
        service = Robolectric.setupService(FreeWeatherWallpaperService.class);
        engine = (FreeWeatherWallpaperService.MyEngine) service.onCreateEngine();
        Display display = ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = engine.getSurfaceHolder();
        ((BaseSurfaceHolder) holder).mSurface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                frames++;
            }
        };
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        run(Duration.ofSeconds(2));
    }

    //The user's weather choice
    void chooseWeather(int weatherType) {
        service.sendBroadcast(new Intent("com.oppo.free.weather.freeweatherwallpaperservice")
                .putExtra("weatherType", weatherType));
        run(Duration.ofSeconds(2));
    }

    //The weather app publishes its current weather code
    void publishRealWeather(int weatherType) {
        service.sendStickyBroadcast(new Intent(RealWeatherController.ACTION_WEATHER)
                .putExtra(RealWeatherController.EXTRA_WEATHER_TYPE, weatherType));
        run(Duration.ofSeconds(2));
    }

    void setTimeZone(String zone) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        run(Duration.ofSeconds(2));
    }

    //The zone in which the real clock now reads half past the given hour
    static String zoneAt(int hour) {
        long minuteOfDay = System.currentTimeMillis() / 60000 % (24 * 60);
        long offset = Math.floorMod(hour * 60 + 30 - minuteOfDay + 12 * 60, 24 * 60) - 12 * 60;
        return String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    //Lets the main looper run the frames due in this time
    void run(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    //Runs the engine's next frame
    void runOneFrame() {
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    void stop() {
        engine.onDestroy();
    }
}
