package com.oppo.free.weather;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The README's start, an example and not a test: runs the wallpaper as Android would, sends what
 * the user and the phone send, from -D properties, and writes the last frame to target/.
 * -DrealWeather=CODE the weather app's code; -Dzone=ZONE (or -Dhour=H, the zone where it is H
 * o'clock now) the phone's time zone; -Dweather=CODE the weather broadcast; -Dseconds=N how long
 * the frames run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WallpaperStart {
    @Test
    public void run() throws Exception {
        WallpaperHost host = new WallpaperHost();
        String realWeather = System.getProperty("realWeather");
        if (realWeather != null) {
            host.publishRealWeather(Integer.parseInt(realWeather));
        }
        String hour = System.getProperty("hour");
        String zone = System.getProperty("zone", hour == null ? null : WallpaperHost.zoneAt(Integer.parseInt(hour)));
        if (zone != null) {
            host.setTimeZone(zone);
        }
        String weather = System.getProperty("weather");
        if (weather != null) {
            host.chooseWeather(Integer.parseInt(weather));
        }
        host.run(Duration.ofSeconds(Long.getLong("seconds", 10)));
        File out = new File("target", "wallpaper-weather" + weather + "-real" + realWeather
                + "-" + (zone == null ? "localtime" : zone.replace(':', '.')) + ".png");
        try (OutputStream stream = new FileOutputStream(out)) {
            host.screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("frame " + host.frames + " written to " + out.getAbsolutePath());
        host.stop();
    }
}
