/*
 * Runs a live wallpaper that paints a three-stop vertical gradient sky and cross-fades an optional
 * background bitmap over it, or at night for some weather codes draws animated star and meteor
 * units instead. Colors come from the weather category and the hour band, and the bitmap comes
 * from the raw weather code. A code arrives either from the RealWeatherController callback, while
 * autoWeather is on, or from a broadcast carrying mAction. Clock broadcasts refresh the hour band.
 * Each change sets `change` and posts drawTarget. drawFrame then calls getTarget, which starts a
 * transition by resetting span to 0, and changeSpan steps span by 0.04 per frame until it reaches
 * 1.
 */
package com.oppo.free.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.oppo.realweather.RealWeatherController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Hosts the engine, and all drawing state lives in MyEngine; every onCreateEngine call builds a
 * fresh engine with its own handler, bitmaps and receivers.
 */
public class FreeWeatherWallpaperService extends WallpaperService{

    
    @Override
    public Engine onCreateEngine() {
        // The service is passed as the context so the engine can read resources and the window
        // service in onCreate.
        return new MyEngine(this);
    }  
    
    /**
     * Picks which 12-entry block of colorsValue feeds the gradient; it is set through
     * refreshWeatherTypeFromCallbacks or refreshWeatherTypeFromBroadcast, and a null value leaves
     * the target colors unchanged.
     */
    public enum WeatherType{
        SUNNY,FOG,RAIN,THUNDER,SNOW
    }
    
    /**
     * Hour bands computed by getTime: MORNING is hours 6–10, NOON 11–16, DUSK 17–19, and NIGHT
     * covers 20–23 and 0–5.
     */
    public enum Time{
        MORNING,NOON,DUSK,NIGHT
    }
    
    /**
     * Single owner of the animation state; every callback, receiver and handler runnable below
     * touches these fields from the thread that runs mHandler.
     */
    class MyEngine extends Engine{
        //----------------------------debug
        public String TAG = "FreeWeatherWallpaperService";
        /**
         * Gates the Log.i calls in drawFrame, getTarget, the weather callback and onDestroy.
         */
        public boolean debug = false;
        
        //----------------------------Constant variable
        final int COMMON_INTERVAL = 140;
        /**
         * Frame delay in ms while a meteor exists, set when addRandomUnits spawns one and reset to
         * COMMON_INTERVAL by deleteUnit.
         */
        final int METEOR_INTERVAL = 1;
        /**
         * Frame delay in ms while a color transition runs; at 0.04 per step a transition takes 25
         * frames, so about 750 ms plus drawing time.
         */
        final int TRANSITION_INTERVAL = 30;
        
    //----------------------------other private variable-----------------------------   
        private int interval = COMMON_INTERVAL;
        /**
         * Last visibility reported by onVisibilityChanged.
         */
        private boolean mVisible;
        /**
         * Shared paint whose alpha drawBackground rewrites before every bitmap draw.
         */
        private Paint mPaint = new Paint();
        /**
         * Outgoing bitmap, drawn with alpha 255 - alphaSpan; getTarget sets it to the previous
         * comingBitmap when a transition starts.
         */
        private Bitmap bgBitmap = null;
        /**
         * Incoming bitmap, drawn with alpha alphaSpan; null means the target state has no bitmap,
         * so only the outgoing one fades out.
         */
        private Bitmap comingBitmap = null;
        /**
         * Lazily decoded bitmap cache; bgBitmap and comingBitmap only point into these caches, and
         * onDestroy recycles them.
         */
        private Bitmap bgSunnyDay = null;
        private Bitmap bgSunnyCloudyNight = null;
        private Bitmap bgRainDay = null;
        private Bitmap bgCloudyDay = null;
        private Bitmap bgRainNight = null;
        
        
        /**
         * Source of real weather codes; it is initialized with `callbacks` in
         * getRealWeatherAndInit and unregistered in onDestroy.
         */
        private RealWeatherController realController;
        /**
         * Custom action whose "weatherType" int extra selects the weather by hand; MyReceiver
         * compares incoming actions against it.
         */
        private String mAction = "com.oppo.free.weather.freeweatherwallpaperservice";
        /**
         * Last raw weather code from either source; getTarget picks the bitmap from it, while
         * mWeatherType picks the colors. It starts at 0, which falls into getTarget's no-bitmap
         * branch.
         */
        private int realWeatherType;
        /**
         * All frame scheduling goes through this handler, using the single drawTarget runnable so
         * removeCallbacks can cancel it.
         */
        Handler mHandler = new Handler();
        /**
         * Gradient drawn under everything; its bounds are the screen, or 1.3 times the screen
         * height for THUNDER.
         */
        GradientDrawable mDrawable = null;
        
        //----------------------------------boolean---------------------------------
        private boolean change = false;
        /**
         * When false, controller callbacks are ignored; a manual broadcast clears it and code 200
         * sets it again.
         */
        private boolean autoWeather = false;
        /**
         * Set when the raw code changes even though the category stays the same (for example 208
         * to 209, both THUNDER), so a transition still starts; getTarget clears it.
         */
        private boolean weatherChange = false;
        //----------------------------transform-----------------------
        private float span = 1f;
        /**
         * Bitmap cross-fade alpha, kept at span * 255 (0 to 255).
         */
        private int alphaSpan = 0;
        /**
         * Gradient stops interpolated from origin to target by changeSpan; getTarget copies the
         * targets into the origins before choosing new targets.
         */
        private int originC1, originC2, originC3, targetC1, targetC2, targetC3;
        /**
         * Scratch channels reused by changeSpan for each of the three stops.
         */
        private int red, green, blue;
        /**
         * Current category; it stays null until the first weather update arrives.
         */
        private WeatherType mWeatherType = null;
        /**
         * A type that arrived while a transition was running; drawFrame uses it to post one extra
         * frame after the transition so getTarget can apply the pending change, then clears it.
         */
        private WeatherType secondType = null;
        /**
         * Starts at MORNING, so the first getTime posts a frame whenever the current hour lies
         * outside the morning band.
         */
        private Time mTime = Time.MORNING;


        //----------------------------Can adjust parameters--------------------------
        int firstGapTime = 6;
        /**
         * Together with firstGapTime, these bound the hour bands in getTime; each lower bound is
         * inclusive and each upper bound exclusive.
         */
        int secondGapTime = 11;
        int thirdGapTime = 17;
        int fourthGapTime = 20;


        //------------------------window and resources------------------------------
        int windowWidth = 0;
        /**
         * Taken from the display in onCreate, then replaced by the real surface size in
         * onSurfaceChanged.
         */
        int windowHeight = 0;
        Calendar mCalendar = null;
        /**
         * Set only by the context constructor; onCreate dereferences it, so an engine built with
         * the no-argument constructor would fail there.
         */
        Context mContext = null;
        Resources mResources = null;
        /**
         * Destination rectangle for both bitmaps, always the full window.
         */
        Rect mRect = new Rect();
        /**
         * 48 colors = 4 weather blocks × 4 times × 3 stops; an entry's index is blockBase +
         * timeIndex * 3 + stop, with bases 0 sunny, 12 snow, 24 rain and 36 thunder.
         */
        private int[] colorsValue = new int[48];
        
        //----------------------------------Unit---------------------------------
        public List<Unit> mFlashUnits = new ArrayList<Unit>();
        /**
         * Holds at most one entry, because addRandomUnits only spawns a meteor while this list is
         * empty.
         */
        public List<Unit> mMeteorUnits = new ArrayList<Unit>();
        // Moving star units
        public List<Unit> mMoveUnits = new ArrayList<Unit>();
        /**
         * Set by deleteUnit when a star is removed, so that the next addRandomUnits adds a
         * replacement.
         */
        public boolean mAddMoveStar = false;
        /**
         * While true, addRandomUnits adds no stars; deleteUnit clears it when the meteor is
         * removed.
         */
        public boolean mHasMeteor = false;       
        Random mRandom = new Random();
        /**
         * Handles both the clock broadcasts and mAction; registered in onCreate and unregistered
         * in onDestroy.
         */
        private MyReceiver myReceiver;
        
        
        //--------------------------function--------------------------------
        
        public MyEngine() {
            // Leaves mContext null.
            super();
        }
        /**
         * The constructor used by onCreateEngine.
         */
        public MyEngine(Context context){
            super();
            mContext = context;
        }
       
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Resources must be read before setColorsValue and the bitmap decodes below.
            mResources = mContext.getResources();
          
                // The initial size comes from the default display; the star positions from
                // initUnits and the bounds below use it until onSurfaceChanged reports the surface
                // size.
                WindowManager windowManager =(WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                windowWidth = display.getWidth();
                windowHeight = display.getHeight();
        
            
            bgBitmap = null;
            comingBitmap = null;
            // At this point originC1–3 still hold 0 because setColorsValue runs later; the first
            // transition overwrites these colors before they show.
            if(mDrawable == null){
                mDrawable = new GradientDrawable();
                mDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                mDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                // Same 1.3× height that getTarget uses for THUNDER; the next getTarget resets the
                // bounds for the actual type.
                mDrawable.setBounds(0, 0, windowWidth, (int)(1.3f * windowHeight));
                mDrawable.setDither(true);
                mDrawable.setColors(new int[]{originC1,originC2,originC3});  
                mRect.set(0, 0, windowWidth, windowHeight);
            }

            // Has to run before the origin colors are read, because those come from colorsValue.
            setColorsValue();
            // Origins and targets both start at the sunny-morning colors, so the first transition
            // fades from those colors to the real target.
            originC1 = colorsValue[0];
            originC2 = colorsValue[1];
            originC3 = colorsValue[2];
            targetC1 = originC1;
            targetC2 = originC2;
            targetC3 = originC3;

            // The sunny-day bitmap is made the incoming image and change is set, so the first
            // getTarget moves it to bgBitmap and fades it out toward the chosen state.
            if(bgSunnyDay == null){
                bgSunnyDay = BitmapFactory.decodeResource(mResources, R.drawable.bg_sunny_day);
            }
            comingBitmap = bgSunnyDay;
            change = true;
            // Created before getRealWeatherAndInit, which hands it the callbacks and registers it.
            realController = new RealWeatherController(mContext);
            getRealWeatherAndInit();
            // Sets mTime and, if the hour is not in the morning band, posts the first frame.
            getTime();
            
            if(autoWeather){
                realController.UpdateWeatherView();
            }

            //----------------------------register receiver--------------------------------
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            // TIME_TICK arrives every minute, so band changes are detected without polling; the
            // other time actions cover manual clock and zone changes.
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(mAction);

            // Resolves to the service's registerReceiver, because Engine has no such method; the
            // outer service owns the registration.
            myReceiver = new MyReceiver();
            registerReceiver(myReceiver, filter);

            //----------------------------Init Units--------------------------------
            initUnits();
        }

        /**
         * Seeds exactly 100 stars using the five-argument constructor; addRandomUnits later grows
         * the set toward 240. Needs windowWidth > 0 because nextInt rejects 0.
         */
        public void initUnits(){
            while(mMoveUnits.size()< 100){
                int tempX = mRandom.nextInt(windowWidth);
                int tempY = createRandomY();
                Unit tempMoveUnit = new MoveStarUnit(tempX,tempY,mContext,this,true);
                mMoveUnits.add(tempMoveUnit);
            }
        }

        /**
         * Star mode applies only after a transition has finished, so during a fade into night the
         * bitmaps still cross-fade. In star mode no bitmap is drawn, and the lists are painted in
         * order flash, moving, then meteor, which puts the meteor on top.
         */
        public void drawBackground(Canvas tempCanvas){
            if(isNeedDrawStar()){
                if(mFlashUnits.size()>0){
                    // The list size is re-read on every iteration.
                    for(int i = 0;i < mFlashUnits.size();i++){
                        mFlashUnits.get(i).draw(tempCanvas,mPaint);
                    }
                }
                if(mMoveUnits.size() > 0){
                    for(int i = 0;i < mMoveUnits.size();i++){
                        mMoveUnits.get(i).draw(tempCanvas,mPaint);
                    }
                }
                if(mMeteorUnits.size()> 0){
                    for(int i = 0;i< mMeteorUnits.size();i++){
                        mMeteorUnits.get(i).draw(tempCanvas,mPaint);
                    }
                }
            }else if(comingBitmap != null && bgBitmap != null){
                // sameAs compares dimensions, config and pixels; identical images are drawn once
                // at full opacity instead of blended.
                boolean same = comingBitmap.sameAs(bgBitmap);
                if(same){
                    mPaint.setAlpha(255);
                    tempCanvas.drawBitmap(bgBitmap, null, mRect, mPaint);
                }else{
                    // Cross-fade: at span 0.4, alphaSpan is 102, so the incoming bitmap draws at
                    // 102 and the outgoing one at 153.
                    mPaint.setAlpha(alphaSpan);
                    tempCanvas.drawBitmap(comingBitmap, null, mRect, mPaint);
                    mPaint.setAlpha(255 - alphaSpan);
                    tempCanvas.drawBitmap(bgBitmap, null, mRect, mPaint);
                }
            }else if(comingBitmap == null && bgBitmap != null){
                // The target has no bitmap, so the old one only fades out.
                mPaint.setAlpha(255 - alphaSpan);
                tempCanvas.drawBitmap(bgBitmap, null, mRect, mPaint);
            }else if(comingBitmap != null && bgBitmap ==null){
                // Nothing to fade from, so the new bitmap only fades in.
                mPaint.setAlpha(alphaSpan);
                tempCanvas.drawBitmap(comingBitmap, null, mRect, mPaint);
            }
        }
        //Snap to the target colors once the transition is close enough to the end
        public void tinyAdjust(){
            if(Math.abs(span - 1f) < 0.001){
                span = 1f;
                alphaSpan = 255;
                setInterVal(COMMON_INTERVAL);
                mDrawable.setColors(new int[]{targetC1,targetC2,targetC3});                
            }
        }

    //------------------------Draw function-------------------------------------  
        public void drawFrame(){
            // Runs on every frame: getTarget first so that a pending change starts its transition
            // within this same frame, then star spawning, then the color step, then drawing.
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            getTarget();
            // Stars are added before drawing so that new units appear in this frame.
            if(mAlwaysRefreshNightStar){
                addRandomUnits();
            }
            changeSpan();
            if(debug){
                Log.i(TAG,"changeColorSpan  "+span +"***"+alphaSpan+"----");
            }

            try{
                // lockCanvas returns null when the surface is not ready; drawing and posting are
                // then skipped, but rescheduling below still happens.
                c = holder.lockCanvas();
                if(c != null){
                    c.save();
                    mDrawable.copyBounds(new Rect(0,0,windowWidth,windowHeight));
                    // The gradient is painted first and the bitmaps or stars over it.
                    mDrawable.draw(c);
                    drawBackground(c);
                    c.restore();
                }
            }catch(Exception e){
                Log.e(TAG,e.toString());
            }finally{
                try{
                    if(c != null){
                        holder.unlockCanvasAndPost(c);
                        // Drops frames queued by getTime or the refresh methods, so the post below
                        // leaves this path with a single pending drawTarget.
                        mHandler.removeCallbacks(drawTarget);
                    }
                }catch(Exception e){
                    Log.e(TAG,"unlockCanvasAndPost --"+e.toString());
                }                
            }
            // Keeps frames coming while a transition runs or stars animate; otherwise the loop
            // stops and only events (time band, weather, visibility, surface change) draw again.
            if(needDraw() || mAlwaysRefreshNightStar){
                mHandler.postDelayed(drawTarget, interval);
            }else{
                // A type that arrived mid-transition gets one more frame; that frame's getTarget
                // sees `change` still set and starts the new transition.
                if(secondType != null){
                    mHandler.postDelayed(drawTarget, interval);
                    secondType = null;
                }
            }
        }

        /**
         * The single runnable for every postDelayed and removeCallbacks call, so cancelling it
         * stops the whole loop.
         */
        private Runnable drawTarget = new Runnable(){
            @Override
            public void run() {
                drawFrame();
            }
        };

        /**
         * Draws 0–99 and favors the top of the screen: 0–70 (71%) gives the first sixth, 71–90
         * (20%) the second, and 91–99 (9%) the third. With height 1920 the ranges are [0,320),
         * [320,640) and [640,960). Needs windowHeight ≥ 6, because nextInt(0) throws.
         */
        public int createRandomY(){
            int tempRandom = mRandom.nextInt(100);
            if(tempRandom <= 70){
                tempRandom = mRandom.nextInt(windowHeight/6); 
            }else if(tempRandom > 70 && 
                    tempRandom <= 90){
                tempRandom = mRandom.nextInt(windowHeight/6)+windowHeight/6;
            }else if(tempRandom > 90){
                tempRandom = mRandom.nextInt(windowHeight/6)+windowHeight/3;
            }
            return tempRandom;
        }
        
        /**
         * While no meteor exists, adds one star per frame until there are 240, plus a replacement
         * for each deleted star. Once the transition is done and no meteor exists, each frame has
         * a 1% chance to spawn one; at 140 ms per frame that averages about one every 14 s.
         */
        public void addRandomUnits(){
            int tempX,tempY;
            if(mHasMeteor == false){
                if(mMoveUnits.size() < 240){
                    tempX = mRandom.nextInt(windowWidth);
                    tempY = createRandomY();
        
                    Unit tempMoveUnit = new MoveStarUnit(tempX,tempY,mContext,this);
                    mMoveUnits.add(tempMoveUnit);
                }
                if(mAddMoveStar == true){
                    tempX = mRandom.nextInt(windowWidth);
                    tempY = createRandomY();
                    Unit tempMoveUnit = new MoveStarUnit(tempX,tempY,mContext,this);
                    mMoveUnits.add(tempMoveUnit);       
                    mAddMoveStar = false;
                }
            }

            if(mMeteorUnits.size() <1 && !needDraw()){
                if(mRandom.nextInt(100) < 1){
                    // The meteor starts at x in [200,700) and y in [-300,-200), above the top
                    // edge, and the frame delay drops to 1 ms until it is deleted.
                    tempX = mRandom.nextInt(500)+200;
                    tempY = mRandom.nextInt(100) - 300;
                    Unit tempMeteorUnit = new MeteorUnit(tempX,tempY,mContext,this);
                    mMeteorUnits.add(tempMeteorUnit);   
                    mHasMeteor = true;
                    setInterVal(METEOR_INTERVAL);
                }
            }
        }

        /**
         * Units are matched with contains/remove, so a unit absent from all three lists is
         * ignored. Removing a moving star requests a replacement, and removing the meteor restores
         * the normal interval and lets stars grow again.
         */
        public void deleteUnit(Unit u){
            if(mMoveUnits.contains(u)){
                mMoveUnits.remove(u);
                mAddMoveStar = true;
            }else if(mFlashUnits.contains(u)){
                mFlashUnits.remove(u);
            }else if(mMeteorUnits.contains(u)){
                mMeteorUnits.remove(u);
                setInterVal(COMMON_INTERVAL);
                mHasMeteor = false;
            }
        }
        /**
         * Takes effect at the next postDelayed; a frame already queued keeps its old delay.
         */
        public void setInterVal(int num){
            interval = num;
        }

        /**
         * True only for codes 207, 202 and 203 at night; it turns on star drawing, star spawning
         * and continuous frames.
         */
        private boolean mAlwaysRefreshNightStar = false;
        /**
         * Maps the current hour to a band, for example 19 to DUSK and 3 to NIGHT. On a band change
         * it marks `change` and posts a frame. It runs from clock broadcasts and from each idle
         * getTarget.
         */
        public void getTime(){
            mCalendar = Calendar.getInstance();
            int hour = mCalendar.get(Calendar.HOUR_OF_DAY);

            if(hour >= firstGapTime && hour < secondGapTime){
                if(mTime != Time.MORNING){
                    change = true;
                    mHandler.postDelayed(drawTarget, interval);
                }
                mTime = Time.MORNING;
            }else if(hour >= secondGapTime && hour < thirdGapTime){
                if(mTime != Time.NOON){
                    change = true;
                    mHandler.postDelayed(drawTarget, interval);
                }
                mTime = Time.NOON;
            }else if(hour >= thirdGapTime && hour < fourthGapTime){
                if(mTime != Time.DUSK){
                    change = true;
                    mHandler.postDelayed(drawTarget, interval);
                }
                mTime = Time.DUSK;
            }else{
                if(mTime != Time.NIGHT){
                    change = true;
                    mHandler.postDelayed(drawTarget, interval);
                }
                mTime = Time.NIGHT;
            }
        }

        /**
         * Acts only when no transition is running, so a change that arrives mid-fade waits until
         * span reaches 1. It commits the finished state as the new origin, and if `change` is set
         * it picks a bitmap from realWeatherType and colors from mWeatherType, then resets span to
         * 0.
         */
        public void getTarget(){
            if(!needDraw()){
                getTime();
                if(debug){
                    Log.i(TAG,mTime+"*****"+mWeatherType+"-----change = "+change+"---auto = "+autoWeather);
                }
                // Without a pending change, origin equals target and span stays 1, so this copy
                // has no visible effect.
                originC1 = targetC1;
                originC2 = targetC2;
                originC3 = targetC3;
                bgBitmap = comingBitmap;

                if(change){
                    mAlwaysRefreshNightStar = false;
                    // Codes 204, 208 and 209 share this handling: night uses the bgRainNight
                    // cache, day uses bgRainDay, each decoded on first use.
                    if(realWeatherType== 204){
                        mAlwaysRefreshNightStar = false;
                        if(mTime == Time.NIGHT){
                            if(bgRainNight == null){
                                bgRainNight = BitmapFactory.decodeResource(mResources, R.drawable.bg_cloudy_day);
                            }
                            comingBitmap = bgRainNight;
                        }else{
                            if(bgRainDay == null){
                                bgRainDay = BitmapFactory.decodeResource(mResources, R.drawable.bg_cloudy_day);
                            }
                            comingBitmap = bgRainDay;
                        }
                        
                    }else if(realWeatherType== 208){
                        mAlwaysRefreshNightStar = false;
                        if(mTime == Time.NIGHT){
                            if(bgRainNight == null){
                                bgRainNight = BitmapFactory.decodeResource(mResources, R.drawable.bg_cloudy_day);
                            }
                            comingBitmap = bgRainNight;
                        }else{
                            if(bgRainDay == null){
                                bgRainDay = BitmapFactory.decodeResource(mResources, R.drawable.bg_cloudy_day);
                            }
                            comingBitmap = bgRainDay;
                        }
                    }else if(realWeatherType == 209){
                        mAlwaysRefreshNightStar = false;
                        if(mTime == Time.NIGHT){
                            if(bgRainNight == null){
                                bgRainNight = BitmapFactory.decodeResource(mResources, R.drawable.bg_cloudy_day);
                            }
                            comingBitmap = bgRainNight;
                        }else{
                            if(bgRainDay == null){
                                bgRainDay = BitmapFactory.decodeResource(mResources, R.drawable.bg_cloudy_day);
                            }
                            comingBitmap = bgRainDay;
                        }
                    }else if(realWeatherType== 207){
                        if(mTime == Time.NIGHT){
                            mAlwaysRefreshNightStar = true;
                            reGraduallyAppearStar();
                            comingBitmap = null;
                        }else{
                            mAlwaysRefreshNightStar = false;
                            if(bgCloudyDay == null){
                                bgCloudyDay = BitmapFactory.decodeResource(mResources, R.drawable.bg_cloudy_day);
                            }
                            comingBitmap = bgCloudyDay;
                        }
                    }else if(realWeatherType== 203 || realWeatherType == 202){
                        if(mTime == Time.NIGHT){
                            mAlwaysRefreshNightStar = true;
                            reGraduallyAppearStar();
                            comingBitmap = null;
                        }else{
                            mAlwaysRefreshNightStar = false;
                            if(bgSunnyDay == null){
                                bgSunnyDay = BitmapFactory.decodeResource(mResources, R.drawable.bg_sunny_day);
                            }
                            comingBitmap = bgSunnyDay;
                        }
                    }else{
                        // Other weather types have no background bitmap
                        mAlwaysRefreshNightStar = false;
                        // Covers the snow codes 205 and 206, the -1 from a broadcast without the
                        // extra, and the initial 0.
                        comingBitmap = null;
                    }

                    //Get colors;
                    weatherChange = false;
                    // THUNDER stretches the gradient to 1.3× height; with height 1920 it spans
                    // 2496 px, so its bottom 576 px lie below the screen.
                    if(mWeatherType == WeatherType.THUNDER){
                        mDrawable.setBounds(0, 0, windowWidth, (int)(1.3f*windowHeight));
                    }else{
                        mDrawable.setBounds(0, 0, windowWidth, windowHeight);                
                    }
                    //Sunny
                    if(mWeatherType == WeatherType.SUNNY){
                        if(mTime == Time.MORNING){
                            targetC1 = colorsValue[0];
                            targetC2 = colorsValue[1];
                            targetC3 = colorsValue[2];
                        }else if(mTime == Time.NOON){
                            targetC1 = colorsValue[3];
                            targetC2 = colorsValue[4];
                            targetC3 = colorsValue[5];
                        }else if(mTime == Time.DUSK){
                            targetC1 = colorsValue[6];
                            targetC2 = colorsValue[7];
                            targetC3 = colorsValue[8];
                        }else{
                            targetC1 = colorsValue[9];
                            targetC2 = colorsValue[10];
                            targetC3 = colorsValue[11];
                        }
                    //Fog
                    }else if(mWeatherType == WeatherType.FOG){
                        if(mTime == Time.MORNING){
                            targetC1 = colorsValue[12];
                            targetC2 = colorsValue[13];
                            targetC3 = colorsValue[14];
                        }else if(mTime == Time.NOON){
                            targetC1 = colorsValue[15];
                            targetC2 = colorsValue[16];
                            targetC3 = colorsValue[17];
                        }else if(mTime == Time.DUSK){
                            targetC1 = colorsValue[18];
                            targetC2 = colorsValue[19];
                            targetC3 = colorsValue[20];
                        }else{
                            targetC1 = colorsValue[21];
                            targetC2 = colorsValue[22];
                            targetC3 = colorsValue[23];
                        }
                    //Snow    
                    }else if(mWeatherType == WeatherType.SNOW){
                        if(mTime == Time.MORNING){
                            targetC1 = colorsValue[12];
                            targetC2 = colorsValue[13];
                            targetC3 = colorsValue[14];
                        }else if(mTime == Time.NOON){
                            targetC1 = colorsValue[15];
                            targetC2 = colorsValue[16];
                            targetC3 = colorsValue[17];
                        }else if(mTime == Time.DUSK){
                            targetC1 = colorsValue[18];
                            targetC2 = colorsValue[19];
                            targetC3 = colorsValue[20];
                        }else{
                            targetC1 = colorsValue[21];
                            targetC2 = colorsValue[22];
                            targetC3 = colorsValue[23];
                        }
                    //Thunder    
                    }else if(mWeatherType == WeatherType.THUNDER){
                        if(mTime == Time.MORNING){
                            targetC1 = colorsValue[36];
                            targetC2 = colorsValue[37];
                            targetC3 = colorsValue[38];
                        }else if(mTime == Time.NOON){
                            targetC1 = colorsValue[39];
                            targetC2 = colorsValue[40];
                            targetC3 = colorsValue[41];
                        }else if(mTime == Time.DUSK){
                            targetC1 = colorsValue[42];
                            targetC2 = colorsValue[43];
                            targetC3 = colorsValue[44];
                        }else{
                            targetC1 = colorsValue[45];
                            targetC2 = colorsValue[46];
                            targetC3 = colorsValue[47];
                        }
                    //Rain    
                    }else if(mWeatherType == WeatherType.RAIN){
                        if(mTime == Time.MORNING){
                            targetC1 = colorsValue[24];
                            targetC2 = colorsValue[25];
                            targetC3 = colorsValue[26];
                        }else if(mTime == Time.NOON){
                            targetC1 = colorsValue[27];
                            targetC2 = colorsValue[28];
                            targetC3 = colorsValue[29];
                        }else if(mTime == Time.DUSK){
                            targetC1 = colorsValue[30];
                            targetC2 = colorsValue[31];
                            targetC3 = colorsValue[32];
                        }else{
                            targetC1 = colorsValue[33];
                            targetC2 = colorsValue[34];
                            targetC3 = colorsValue[35];
                        }
                    }
                    // Span 0 makes needDraw true, so changeSpan in the same drawFrame paints the
                    // first step.
                    change = false;
                    span = 0f;
                }
            }
        }

        /**
         * Fills the table once from resources in blocks of sunny, snow, rain and thunder; each
         * block is ordered morning, noon, dusk, night, and c1..c3 map to the top, middle and
         * bottom of the TOP_BOTTOM gradient.
         */
        public void setColorsValue(){
            //Sunny
            colorsValue[0] = mResources.getColor(R.color.sunny_morning_c1);
            colorsValue[1] = mResources.getColor(R.color.sunny_morning_c2);
            colorsValue[2] = mResources.getColor(R.color.sunny_morning_c3);
            colorsValue[3] = mResources.getColor(R.color.sunny_noon_c1);
            colorsValue[4] = mResources.getColor(R.color.sunny_noon_c2);
            colorsValue[5] = mResources.getColor(R.color.sunny_noon_c3);
            colorsValue[6] = mResources.getColor(R.color.sunny_dusk_c1);
            colorsValue[7] = mResources.getColor(R.color.sunny_dusk_c2);
            colorsValue[8] = mResources.getColor(R.color.sunny_dusk_c3);
            colorsValue[9] = mResources.getColor(R.color.sunny_night_c1);
            colorsValue[10] = mResources.getColor(R.color.sunny_night_c2);
            colorsValue[11] = mResources.getColor(R.color.sunny_night_c3);
            //Snow
            colorsValue[12] = mResources.getColor(R.color.snow_morning_c1);
            colorsValue[13] = mResources.getColor(R.color.snow_morning_c2);
            colorsValue[14] = mResources.getColor(R.color.snow_morning_c3);
            colorsValue[15] = mResources.getColor(R.color.snow_noon_c1);
            colorsValue[16] = mResources.getColor(R.color.snow_noon_c2);
            colorsValue[17] = mResources.getColor(R.color.snow_noon_c3);
            colorsValue[18] = mResources.getColor(R.color.snow_dusk_c1);
            colorsValue[19] = mResources.getColor(R.color.snow_dusk_c2);
            colorsValue[20] = mResources.getColor(R.color.snow_dusk_c3);
            colorsValue[21] = mResources.getColor(R.color.snow_night_c1);
            colorsValue[22] = mResources.getColor(R.color.snow_night_c2);
            colorsValue[23] = mResources.getColor(R.color.snow_night_c3);
            //Rain
            colorsValue[24] = mResources.getColor(R.color.rain_morning_c1);
            colorsValue[25] = mResources.getColor(R.color.rain_morning_c2);
            colorsValue[26] = mResources.getColor(R.color.rain_morning_c3);
            colorsValue[27] = mResources.getColor(R.color.rain_noon_c1);
            colorsValue[28] = mResources.getColor(R.color.rain_noon_c2);
            colorsValue[29] = mResources.getColor(R.color.rain_noon_c3);
            colorsValue[30] = mResources.getColor(R.color.rain_dusk_c1);
            colorsValue[31] = mResources.getColor(R.color.rain_dusk_c2);
            colorsValue[32] = mResources.getColor(R.color.rain_dusk_c3);
            colorsValue[33] = mResources.getColor(R.color.rain_night_c1);
            colorsValue[34] = mResources.getColor(R.color.rain_night_c2);
            colorsValue[35] = mResources.getColor(R.color.rain_night_c3);
            //thunder
            colorsValue[36]= mResources.getColor(R.color.thunder_morning_c1);
            colorsValue[37]= mResources.getColor(R.color.thunder_morning_c2);
            colorsValue[38]= mResources.getColor(R.color.thunder_morning_c3);
            colorsValue[39]= mResources.getColor(R.color.thunder_noon_c1);
            colorsValue[40]= mResources.getColor(R.color.thunder_noon_c2);
            colorsValue[41]= mResources.getColor(R.color.thunder_noon_c3);
            colorsValue[42] = mResources.getColor(R.color.thunder_dusk_c1);
            colorsValue[43] = mResources.getColor(R.color.thunder_dusk_c2);
            colorsValue[44] = mResources.getColor(R.color.thunder_dusk_c3);
            colorsValue[45] = mResources.getColor(R.color.thunder_night_c1);
            colorsValue[46] = mResources.getColor(R.color.thunder_night_c2);
            colorsValue[47] = mResources.getColor(R.color.thunder_night_c3);

        }
        
        /**
         * Called only on entering star mode at night, and only for moving stars, not for flash or
         * meteor units.
         */
        public void reGraduallyAppearStar(){
            for(int i = 0 ; i < mMoveUnits.size(); i ++){
                mMoveUnits.get(i).reGraduallyAppear();
            }
        }
        /**
         * Handles controller updates only while autoWeather is on. The raw code is stored first so
         * getTarget can choose the bitmap. 205 and 206 map to SNOW, 208 and 209 to THUNDER, 204 to
         * RAIN, and every other code, including 203, to SUNNY.
         */
        private RealWeatherController.RealWeatherCallbacks callbacks = new RealWeatherController.RealWeatherCallbacks() {
            @Override
            public void bindWeatherTypeChanged(int weatherType) {
                if(debug){
                    Log.i(TAG, "----autoWeather = "+autoWeather+"type   = "+weatherType);
                }
                if(autoWeather){
                    // Raw code changes are flagged separately, because codes in the same category
                    // would otherwise not trigger a redraw.
                    if(realWeatherType != weatherType){
                        weatherChange = true;
                    }
                    realWeatherType = weatherType;
                    
                    switch(weatherType){
                        case 206:
                            refreshWeatherTypeFromCallbacks(WeatherType.SNOW);
                            break;
                        case 205:
                            refreshWeatherTypeFromCallbacks(WeatherType.SNOW);
                            break;
                        case 209:
                            refreshWeatherTypeFromCallbacks(WeatherType.THUNDER);
                            break;
                        case 208:
                            refreshWeatherTypeFromCallbacks(WeatherType.THUNDER);
                            break;
                        case 204:
                            refreshWeatherTypeFromCallbacks(WeatherType.RAIN);
                            break;
                        case 207:
                            refreshWeatherTypeFromCallbacks(WeatherType.SUNNY);
                            break;
                        case 202:
                            refreshWeatherTypeFromCallbacks(WeatherType.SUNNY);
                            break;
                        default:
                            refreshWeatherTypeFromCallbacks(WeatherType.SUNNY);
                            break;
                    }
                }
            }   
            // Intentionally empty.
            public void bindRealWeatherOnResume(int weatherType){}
        };

        /**
         * Marks a change and posts a frame when the category or the raw code changed. If a
         * transition is running, the type is also kept in secondType so one more frame runs after
         * the fade and the pending change is applied.
         */
        public void refreshWeatherTypeFromCallbacks(WeatherType tempType){
            if((mWeatherType != tempType)||(weatherChange)){
                change = true;
                mHandler.postDelayed(drawTarget, interval);
            }
            mWeatherType = tempType;
            if(needDraw()){
                secondType =  tempType;  
            }
        }
        
        /**
         * Same as the callback version, but first turns off autoWeather, so controller updates
         * stay ignored until a broadcast with code 200.
         */
        public void refreshWeatherTypeFromBroadcast(WeatherType tempType) {
            autoWeather = false;
            if((mWeatherType != tempType)||(weatherChange)){
                change = true;
                mHandler.postDelayed(drawTarget, interval);
            }
            mWeatherType = tempType;
            if(needDraw()){
                secondType = tempType;  
            }
        }

        /**
         * Called once from onCreate; onDestroy calls the matching unregisterObserverAndReceiver.
         */
        public void getRealWeatherAndInit(){
            realController.initialize(callbacks);
            realController.registerObserverAndReceiver();
        }

        /**
         * mAction broadcasts set the weather by hand, and every other registered action is a clock
         * event that recomputes the hour band.
         */
        class MyReceiver extends BroadcastReceiver{

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(mAction)){
                    // Same mapping as the controller callback, except that 203 is listed
                    // explicitly. 200 hands control back to the controller, and any other code
                    // (including the -1 default) only updates realWeatherType and weatherChange
                    // without posting a frame.
                    int weather = intent.getIntExtra("weatherType",-1);
                    if(realWeatherType != weather){
                        weatherChange = true;
                    }
                    realWeatherType = weather; 
                    if(weather == 205){
                        refreshWeatherTypeFromBroadcast( WeatherType.SNOW);
                    }else if(weather == 204){
                        refreshWeatherTypeFromBroadcast( WeatherType.RAIN);
                    }else if(weather == 206){
                        refreshWeatherTypeFromBroadcast( WeatherType.SNOW);
                    }else if(weather == 209){
                        refreshWeatherTypeFromBroadcast( WeatherType.THUNDER);
                    }else if(weather == 207){
                        refreshWeatherTypeFromBroadcast( WeatherType.SUNNY);
                    }else if(weather == 202){
                        refreshWeatherTypeFromBroadcast( WeatherType.SUNNY);
                    }else if(weather == 203){
                        refreshWeatherTypeFromBroadcast( WeatherType.SUNNY);
                    }else if(weather == 208){
                        refreshWeatherTypeFromBroadcast( WeatherType.THUNDER);
                    }else if(weather == 200){
                        // Switch back to following the real weather
                        autoWeather =  true;
                        // Asks the controller to report again, now that autoWeather lets its
                        // callback through.
                        if(realController!= null){
                            realController.UpdateWeatherView();
                        }
                    }
                }else{
                    // A band change here posts a frame even when the loop is idle.
                    getTime();
                }
            }
            
        }
        
        /**
         * True when no bitmap is being shown or faded, for example in star mode after the old
         * bitmap has been replaced.
         */
        public boolean isBackgroundNull(){
            return bgBitmap == null && comingBitmap == null;
        }
        
        /**
         * Becoming visible draws at once, and drawFrame reschedules itself if still animating;
         * becoming hidden cancels the pending frame so the loop stops.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
            if(mVisible){
                drawFrame();
            }else{
                mHandler.removeCallbacks(drawTarget);
            } 
        }

        /**
         * Stars replace the bitmaps only once the fade into star mode has finished.
         */
        public boolean isNeedDrawStar(){
            return mAlwaysRefreshNightStar && (!needDraw());
        }
        /**
         * Span 1 is the idle state. At span 0.96 this is true, and after the next += 0.04 span is
         * about 1.0 and this becomes false.
         */
        public boolean needDraw(){
            return ! (Math.abs(span - 1f) <= 0.0001);
        }
        /**
         * Interpolates each stop linearly per channel as origin + (target - origin) × span,
         * truncated. For example, red 40 → 200 at span 0.5 gives 120. Alpha is forced to 255.
         * Because span is advanced after use, the frames show 0, 0.04 … 0.96, and tinyAdjust then
         * snaps to the target.
         */
        public void changeSpan(){
            if(needDraw()){
                setInterVal(TRANSITION_INTERVAL);
                red = (int)(Color.red(originC1)+ (Color.red(targetC1) - Color.red(originC1))*span);
                green = (int)(Color.green(originC1) + (Color.green(targetC1) - Color.green(originC1)) * span);
                blue = (int)(Color.blue(originC1) + (Color.blue(targetC1) - Color.blue(originC1)) * span);
                int newc1 = Color.argb(255, red, green, blue);
                
                red = (int)(Color.red(originC2)+ (Color.red(targetC2) - Color.red(originC2))*span);
                green = (int)(Color.green(originC2) + (Color.green(targetC2) - Color.green(originC2)) * span);
                blue = (int)(Color.blue(originC2) + (Color.blue(targetC2) - Color.blue(originC2)) * span);
                int newc2 = Color.argb(255, red, green, blue);
                
                red = (int)(Color.red(originC3)+ (Color.red(targetC3) - Color.red(originC3))*span);
                green = (int)(Color.green(originC3) + (Color.green(targetC3) - Color.green(originC3)) * span);
                blue = (int)(Color.blue(originC3) + (Color.blue(targetC3) - Color.blue(originC3)) * span);
                int newc3 = Color.argb(255, red, green, blue);
                
                alphaSpan =(int)( span * 255);
                
                mDrawable.setColors(new int[]{newc1,newc2,newc3});
                span += 0.04f;

                if(!needDraw()){
                    tinyAdjust();
                }
            }
        }


        /**
         * Stops the loop first so no frame runs on recycled bitmaps. bgBitmap and comingBitmap
         * normally alias the caches, so the isRecycled checks keep an already-recycled alias from
         * being recycled again.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if(debug){
                Log.i(TAG,"ondestroy-----------");
            }
            if(mHandler != null){
                mHandler.removeCallbacks(drawTarget);
            }
            if(bgSunnyDay != null && !bgSunnyDay.isRecycled()){
                bgSunnyDay.recycle();
                bgSunnyDay = null;
            }
            if(bgSunnyCloudyNight != null && !bgSunnyCloudyNight.isRecycled()){
                bgSunnyCloudyNight.recycle();
                bgSunnyCloudyNight = null;
            }
            
            if(bgCloudyDay != null && !bgCloudyDay.isRecycled()){
                bgCloudyDay.recycle();
                bgCloudyDay = null;
            }
            if(bgRainDay != null && !bgRainDay.isRecycled()){
                bgRainDay.recycle();
                bgRainDay = null;
            }
            if(bgRainNight != null && !bgRainNight.isRecycled()){
                bgRainNight.recycle();
                bgRainNight = null;
            }
            if(bgBitmap != null && !bgBitmap.isRecycled()){
                bgBitmap.recycle();
                bgBitmap = null;
            }
            if(comingBitmap!= null && !comingBitmap.isRecycled()){
                comingBitmap.recycle();
                comingBitmap = null;
            }
            // Releases the controller and the service-level receiver registered in onCreate;
            // System.gc is only a hint.
            realController.unregisterObserverAndReceiver();
            unregisterReceiver(myReceiver);
            System.gc();
        }

    
        /**
         * Only forwards to super, so the wallpaper does not scroll with home-screen offsets.
         */
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
        }


        /**
         * Replaces the display-based size with the real surface size, restores the per-type
         * gradient bounds, and repaints at once. Stars created earlier keep the positions they got
         * from the old size.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            windowWidth = width;
            windowHeight = height;
            if(mDrawable != null){
                if(mWeatherType == WeatherType.THUNDER){
                    mDrawable.setBounds(0, 0, width, (int)(1.3f*height));
                }else{
                    mDrawable.setBounds(0, 0, width, height);                
                }
                mRect.set(0, 0, windowWidth, windowHeight);
            }
            drawFrame();
        }


        /**
         * Only forwards to super; drawing starts from onSurfaceChanged or onVisibilityChanged.
         */
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }


        /**
         * Only forwards to super; a pending drawTarget still runs, but lockCanvas then returns
         * null and nothing is drawn.
         */
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }
        
    }

}
