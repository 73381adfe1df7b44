/*
 * Robolectric tests that drive the wallpaper engine through WallpaperHost and check the drawn
 * bitmap pixel by pixel against colour resources looked up by name. Each test builds a fresh host,
 * then sends weather choices, weather-app codes and time-zone changes, letting the looper run
 * frames after each. The host's frame counter shows whether an input led to a redraw, and zoneAt
 * fixes the local hour the engine sees, so sky colours can be checked per time of day.
 */
package com.oppo.free.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeWeatherWallpaperServiceTest {
    private static final int SUN = Color.rgb(255, 213, 79);
    private static final int CLOUD = Color.rgb(240, 242, 245);

    private WallpaperHost host;

    private int colour(String name) {
        // Resolves the colour at run time by resource name; a name with no resource gives id 0,
        // and getColor then throws Resources.NotFoundException.
        return host.service.getColor(host.service.getResources().getIdentifier(name, "color", host.service.getPackageName()));
    }

    private static boolean near(int expected, int actual) {
        // Allows 3 per channel and ignores alpha; for example #FFD54F and #FDD74C match, with
        // differences of 2, 2 and 3.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 3
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3;
    }

    //The top of the sky, clear of the pictures (checked only where no stars are shown)
    private void assertSkyTop(String message, String colourName) {
        // Two pixels in from the left on the top row.
        int actual = host.screen.getPixel(2, 0);
        assertTrue(message + ": " + colourName + " expected, was #" + Integer.toHexString(actual), near(colour(colourName), actual));
    }

    //Pixels of the pictures, stretched over the screen: the sun's centre and the cloud's
    private int sunPixel() {
        // Multiplies before dividing, so on a 1080x1920 screen this reads (744, 384).
        return host.screen.getPixel(host.screen.getWidth() * 62 / 90, host.screen.getHeight() * 32 / 160);
    }

    private int cloudPixel() {
        return host.screen.getPixel(host.screen.getWidth() / 2, host.screen.getHeight() / 4);
    }

    @Test
    public void startsAndDrawsTheSkyGradient() {
        host = new WallpaperHost();
        int height = host.screen.getHeight();
        // Shows the constructor's run already posted at least one frame.
        assertTrue(host.frames > 0);
        //No weather chosen yet: the default sky, top to bottom
        assertTrue(near(colour("sunny_morning_c1"), host.screen.getPixel(2, 0)));
        assertTrue(near(colour("sunny_morning_c2"), host.screen.getPixel(2, height / 2)));
        assertTrue(near(colour("sunny_morning_c3"), host.screen.getPixel(2, height - 1)));
    }

    @Test
    public void timeChangeMovesTheSkyAcrossTheHourBoundaries() {
        host = new WallpaperHost();
        host.chooseWeather(204);
        // Pairs each hour with the sky name expected at half past it, on both sides of each
        // boundary; zoneAt's half past keeps every check 30 minutes from a boundary.
        Object[][] hours = {{5, "night"}, {6, "morning"}, {10, "morning"}, {11, "noon"},
                {16, "noon"}, {17, "dusk"}, {19, "dusk"}, {20, "night"}};
        for (Object[] hour : hours) {
            host.setTimeZone(WallpaperHost.zoneAt((Integer) hour[0]));
            assertSkyTop(hour[0] + " o'clock", "rain_" + hour[1] + "_c1");
        }
    }

    @Test
    public void weatherBroadcastChoosesTheColoursAndPicture() {
        host = new WallpaperHost();
        host.setTimeZone(WallpaperHost.zoneAt(13));
        // The third value is the picture expected; 0 equals neither SUN nor CLOUD, so for snow
        // both pixel checks below expect false.
        Object[][] codes = {{202, "sunny", SUN}, {203, "sunny", SUN}, {204, "rain", CLOUD}, {205, "snow", 0},
                {206, "snow", 0}, {207, "sunny", CLOUD}, {208, "thunder", CLOUD}, {209, "thunder", CLOUD}};
        for (Object[] code : codes) {
            host.chooseWeather((Integer) code[0]);
            assertSkyTop("code " + code[0], code[1] + "_noon_c1");
            // Compares two booleans: the sun must show exactly when SUN is expected.
            assertEquals("sun of code " + code[0], code[2].equals(SUN), near(SUN, sunPixel()));
            assertEquals("cloud of code " + code[0], code[2].equals(CLOUD), near(CLOUD, cloudPixel()));
        }
        //A code the engine does not know changes nothing
        int frames = host.frames;
        host.chooseWeather(201);
        // An unchanged count means no frame was posted; the sky stays the last code's, 209's
        // thunder.
        assertEquals(frames, host.frames);
        assertSkyTop("code 201", "thunder_noon_c1");
    }

    @Test
    public void code200FollowsTheWeatherApp() {
        host = new WallpaperHost();
        host.setTimeZone(WallpaperHost.zoneAt(13));
        host.chooseWeather(204);
        //Nothing published yet: nothing changes
        int frames = host.frames;
        host.chooseWeather(200);
        // No weather-app code has been published yet, so code 200 has nothing to follow.
        assertEquals(frames, host.frames);

        //While chosen by hand, the weather app's code is not followed; code 200 takes it up
        host.chooseWeather(204);
        host.publishRealWeather(205);
        assertSkyTop("manual 204", "rain_noon_c1");
        host.chooseWeather(200);
        assertSkyTop("weather app's 205", "snow_noon_c1");
        host.publishRealWeather(204);
        assertSkyTop("weather app's 204", "rain_noon_c1");
        host.publishRealWeather(208);
        assertSkyTop("weather app's 208", "thunder_noon_c1");
        //A code the engine does not map is taken as sunny
        host.publishRealWeather(201);
        assertSkyTop("weather app's 201", "sunny_noon_c1");
    }

    @Test
    public void clearNightShowsGrowingStarsAndPassingMeteors() {
        host = new WallpaperHost();
        host.setTimeZone(WallpaperHost.zoneAt(1));
        host.chooseWeather(202);
        // Star count right after the clear night is chosen, to see stars added over the next five
        // seconds.
        int stars = host.engine.mMoveUnits.size();
        host.run(Duration.ofSeconds(5));
        assertTrue(host.engine.mMoveUnits.size() > stars);
        assertTrue(host.engine.mMoveUnits.size() <= 240);
        int lit = 0;
        for (int x = 0; x < host.screen.getWidth(); x++) {
            for (int y = 0; y < host.screen.getHeight() / 2; y++) {
                // Counts top-half pixels with red above 100 as lit by stars.
                lit += Color.red(host.screen.getPixel(x, y)) > 100 ? 1 : 0;
            }
        }
        assertTrue("stars drawn", lit > 20);

        // Steps single frames until a meteor exists, giving up after 5000.
        for (int i = 0; i < 5000 && host.engine.mMeteorUnits.isEmpty(); i++) {
            host.runOneFrame();
        }
        assertFalse("a meteor came", host.engine.mMeteorUnits.isEmpty());
        for (int i = 0; i < 500 && !host.engine.mMeteorUnits.isEmpty(); i++) {
            host.runOneFrame();
        }
        assertTrue("the meteor left", host.engine.mMeteorUnits.isEmpty());
        assertFalse(host.engine.mHasMeteor);
        // Once the meteor is gone the frame interval must be back to COMMON_INTERVAL; the field is
        // read by reflection.
        assertEquals(host.engine.COMMON_INTERVAL, (int) ReflectionHelpers.getField(host.engine, "interval"));
    }

    @Test
    public void starLeavingTheScreenIsReplaced() {
        host = new WallpaperHost();
        host.setTimeZone(WallpaperHost.zoneAt(1));
        host.chooseWeather(202);
        // Made without laidOutAtStart, so it starts unlit. At x equal to the width, with radius at
        // most 2.2 and speed at least 0.15, it passes the edge within 15 frames, well inside the
        // loop's 100.
        MoveStarUnit star = new MoveStarUnit(host.engine.windowWidth, 5, host.service, host.engine);
        host.engine.mMoveUnits.add(star);
        // Snapshot so the replacement can be found by difference.
        List<Unit> before = new ArrayList<>(host.engine.mMoveUnits);
        for (int i = 0; i < 100 && host.engine.mMoveUnits.contains(star); i++) {
            host.runOneFrame();
        }
        assertFalse(host.engine.mMoveUnits.contains(star));
        assertTrue(host.engine.mAddMoveStar);
        for (int i = 0; i < 100 && host.engine.mAddMoveStar; i++) {
            host.runOneFrame();
        }
        List<Unit> added = new ArrayList<>(host.engine.mMoveUnits);
        // Leaves only units added after the snapshot.
        added.removeAll(before);
        assertFalse(host.engine.mAddMoveStar);
        assertFalse(added.isEmpty());
    }

    @Test
    public void afterDestroyNothingReachesTheEngine() {
        host = new WallpaperHost();
        // Code 200 first, so the engine would follow a published weather code if it still received
        // broadcasts.
        host.chooseWeather(200);
        host.stop();
        int frames = host.frames;
        host.chooseWeather(204);
        host.publishRealWeather(205);
        host.setTimeZone(WallpaperHost.zoneAt(1));
        // The same count shows none of the three broadcasts made the destroyed engine post a
        // frame.
        assertEquals(frames, host.frames);
    }
}
