/*
 * Draws a vertical bar gauge on a fixed 0 to 500 scale and raises sound and notification alerts
 * when new values arrive. The yellow and red thresholds are read once from shared preferences.
 * setValue stores the value, fires an alert for the band it falls in, and invalidates the view.
 * onDraw then paints the bar in green, yellow or red, plus a gray line and text for the recent
 * peak. When the value climbs past the peak, any pending reset is cancelled and a new
 * CurrentMaxReset is scheduled 3000 ms ahead on a one-thread executor. When it runs, the peak
 * drops back to the current value, so the peak line holds until 3 seconds after the last rise.
 */
package com.cytelin.tuberlog2.view;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.cytelin.tuberlog2.R;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VerticalGaugeView extends View {

    /**
     * Needed for system services, resources and preference keys outside the drawing methods.
     */
    private Context mContext;
    private static final int MIN_VALUE = 0;
    private static final int MAX_VALUE = 500;
    private String mLabel;

    private SharedPreferences mPref;
    private int minValue;
    private int maxValue;
    /**
     * Yellow covers values from yellowAlert up to, but not including, redAlert. Red covers
     * redAlert and above.
     */
    private float yellowAlert;
    private float redAlert;

    /**
     * Pixel size of the bar itself. It is derived from the screen size in setViewMeasurements, not
     * from the view's own bounds.
     */
    private int gaugeWidth;
    private int gaugeHeight;

    private static final int GREEN = 1;
    private static final int YELLOW = 2;
    private static final int RED = 3;

    private double currentValue;
    /**
     * Peak value shown by the gray line. Only onDraw raises it, and only CurrentMaxReset lowers
     * it, from the executor thread.
     */
    private double mCurrentMeasureMax;

    /**
     * One Paint is shared by every draw step. Color, text size, typeface and mask filter carry
     * over from one step to the next, so each step sets what it needs before drawing.
     */
    private Paint gPaint;

    private NotificationManager mNotificationManager;
    private ScheduledThreadPoolExecutor mExecutor;

    private static final int SPACE = 7;
    private static final int MAX_RESET_DELAY = 3000;

    /**
     * Holds each playing MediaPlayer until its completion listener releases it and removes it.
     */
    private Set<MediaPlayer> _activePlayers = new HashSet<MediaPlayer>();

    public VerticalGaugeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;

        gPaint = new Paint();

        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mExecutor = new ScheduledThreadPoolExecutor(1);

        minValue = MIN_VALUE;
        maxValue = MAX_VALUE;
        // A threshold left unset yields -1 from the "-1" default. A stored string that is not an
        // integer makes Integer.parseInt throw NumberFormatException, and construction fails.
        yellowAlert = Integer.parseInt(mPref.getString(context.getString(R.string.online_yellow_val_key), "-1"));
        redAlert = Integer.parseInt(mPref.getString(context.getString(R.string.online_red_val_key), "-1"));
        // If either threshold is missing, both go to 501, one above maxValue. Every value from 0
        // to 500 then draws green and fires only green alerts.
        if(yellowAlert == -1 || redAlert == -1){
            yellowAlert = maxValue+1;
            redAlert = maxValue+1;
        }

        mNotificationManager = getNotificationManager();
    }

    public VerticalGaugeView(Context context) {
        this(context, null);
        // This constructor also sets the gauge size, clears the label and zeroes the peak. These
        // come after the chained constructors, which set none of them.
        setViewMeasurements();

        mLabel = "";
        mCurrentMeasureMax = 0;
    }

    public VerticalGaugeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setViewMeasurements() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Display.getWidth and getHeight give the whole display in pixels. For example, 1080 x
        // 1920 gives gaugeHeight 1056 and gaugeWidth 162.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        gaugeHeight = (int) (screenHeight*0.55);
        gaugeWidth = (int) (screenWidth*0.15);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Centers the bar horizontally in the view. Integer division happens before the float
        // conversion, so odd widths lose half a pixel.
        float xVal = (getWidth() / 2 - gaugeWidth / 2);
        float yVal = getTop()+50;

        // Only a rise above the peak restarts the 3 second timer. Steady or falling values leave
        // the pending reset alone.
        if (currentValue > mCurrentMeasureMax) {
            mCurrentMeasureMax = currentValue;

            cancelResetter();
            startNewExecutor();
        }

        // draw gauge background with MAXIMUM measure level and vertical offset
        drawGaugeBackground(canvas, xVal, yVal, gPaint);

        // draw gauge
        if (currentValue < yellowAlert) {
            // The clamp writes back into currentValue, so later draws and the text label also show
            // the clamped value.
            if (currentValue < minValue) currentValue = minValue; // avoid drawing gauge levels below minValue
            drawGauge(canvas, xVal, yVal, gPaint, Color.GREEN);
        } else if (currentValue >= redAlert) {
            // Values above 500 are cut to 500 here, so the bar never goes above the top of the
            // background.
            if (currentValue > maxValue) currentValue = maxValue; // avoid drawing gauge levels above maxValue
            drawGauge(canvas, xVal, yVal, gPaint, Color.RED);
        } else {
            drawGauge(canvas, xVal, yVal, gPaint, Color.YELLOW);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recomputed on every measure pass, so a change in display size is picked up the next time
        // layout runs.
        setViewMeasurements();
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;

        // The preferred width leaves room around the bar. With gaugeWidth 162, round(405.0) gives
        // 405 px.
        result = (int) Math.round(gaugeWidth*2.5);
        result = getMeasurement(measureSpec, result);
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;

        // With gaugeHeight 1056, this prefers 2112 px. The parent's measure spec may cut that down
        // in getMeasurement.
        result = gaugeHeight * 2;
        result = getMeasurement(measureSpec, result);
        return result;
    }

    private int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;

        switch(MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                // This means the width of this view has been given.
                measurement = specSize;
                break;
            case MeasureSpec.AT_MOST:
                // Take the minimum of the preferred size and what
                // we were told to be.
                measurement = Math.min(preferred, specSize);
                break;
            // UNSPECIFIED lands here, so the view gets its full preferred size.
            default:
                measurement = preferred;
                break;
        }

        return measurement;
    }

    private void cancelResetter() {
        if (mExecutor != null) {
            // shutdownNow interrupts the pending reset task. The wait of up to 2 seconds runs on
            // the calling thread, which is the UI thread when called from onDraw.
            mExecutor.shutdownNow();
            try {
                mExecutor.awaitTermination(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Clearing the field is what makes startNewExecutor build a fresh executor, since a
            // shut-down executor rejects new tasks.
            mExecutor = null;
        }
    }

    /**
     * A removed view lets its executor's thread go; the next peak builds a new executor.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelResetter();
    }

    /**
     * Each call adds one more delayed reset. onDraw calls cancelResetter first so that only one
     * reset is ever pending.
     */
    private void startNewExecutor() { // executor was canceled because a new maximum was reached
        if (mExecutor == null) {
            mExecutor = new ScheduledThreadPoolExecutor(1);
        }
        mExecutor.
                schedule(new CurrentMaxReset(),
                        MAX_RESET_DELAY, TimeUnit.MILLISECONDS);
    }

    private void drawGaugeBackground(Canvas canvas, float xVal, float yVal, Paint gPaint) {
        // draw gauge unfilled background
        gPaint.setColor(Color.WHITE);
        canvas.drawRect(xVal, yVal, xVal + gaugeWidth, yVal + gaugeHeight, gPaint);

        // draw a line on the maximum measured level
        gPaint.setColor(Color.GRAY);
        // Converts the peak to an offset from the top of the bar. With gaugeHeight 1056 and a peak
        // of 250, this gives 1056 - 528 = 528, so the line sits halfway down.
        float maxMeasureLevel = (float) gaugeHeight -
                (float)(mCurrentMeasureMax*gaugeHeight/maxValue);
        float maxMeasureLevelAbsolute = yVal+maxMeasureLevel;
        canvas.drawLine(xVal, maxMeasureLevelAbsolute,
                xVal+gaugeWidth, maxMeasureLevelAbsolute, gPaint);

        // glowing text
        gPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.SOLID));
        gPaint.setTypeface(Typeface.DEFAULT_BOLD);
        gPaint.setTextSize(28);

        // The "00.0" pattern pads to at least two integer digits and keeps one decimal. For
        // example, 7.5 becomes "07.5" and 123.46 becomes "123.5".
        String maxMeasureLevelText = new DecimalFormat("00.0").format(mCurrentMeasureMax);
        int[] infoFontDimension = getTextMeasurements(maxMeasureLevelText, gPaint);
        // The peak text is centered on the bar and raised by half its own height above the gray
        // line. It keeps the gray color set for the line.
        canvas.drawText(maxMeasureLevelText, xVal+gaugeWidth/2- infoFontDimension[0]/2,
                maxMeasureLevelAbsolute-infoFontDimension[1]/2,
                gPaint);

        // draw gauge label
        gPaint.setColor(mContext.getResources().getColor(R.color.default_button_text_color));
        gPaint.setTextSize(24);
        gPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.SOLID));
        gPaint.setTypeface(Typeface.DEFAULT);
        gPaint.setTextSize(26);

        int[] labelFontDimension = getTextMeasurements(mLabel, gPaint);
        // The label is centered on the whole view, not on the bar. It sits below the bar's bottom
        // edge, one text height plus SPACE pixels down.
        canvas.drawText(mLabel+"", getWidth()/2-labelFontDimension[0]/2, yVal+gaugeHeight+labelFontDimension[1]+SPACE, gPaint);
    }

    private void drawGauge(Canvas canvas, float xVal, float yVal, Paint gPaint, int color) {
        gPaint.setColor(color);

        // Uses the same scale as the peak line, so the top of the filled bar lines up with the
        // peak line when the two values are equal.
        float measureLevel = (float) gaugeHeight - (float)(currentValue*gaugeHeight/maxValue);
        float measureLevelAbsolute = yVal+measureLevel;
        // Fills from the current level down to the bottom of the bar. A value of 0 gives a
        // rectangle of zero height.
        canvas.drawRect(xVal, measureLevelAbsolute,
                xVal+gaugeWidth, yVal+gaugeHeight, gPaint);

        gPaint.setColor(Color.BLACK);

        String measureLevelAlertText = new DecimalFormat("00.0").format(currentValue);
        gPaint.setTextSize(28);
        gPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.SOLID));
        gPaint.setTypeface(Typeface.DEFAULT_BOLD);
        int[] infoFontDimension = getTextMeasurements(measureLevelAlertText, gPaint);
        // The value text follows the top of the filled bar, centered on it and raised by half its
        // height.
        canvas.drawText(measureLevelAlertText, (xVal+gaugeWidth/2)-infoFontDimension[0]/2,
                measureLevelAbsolute-infoFontDimension[1]/2,
                gPaint);
    }

    private int[] getTextMeasurements(String txt, Paint gPaint) {
        Rect fontBounds = new Rect();
        // getTextBounds gives the tight pixel box of the glyphs. The array holds width at index 0
        // and height at index 1, and callers read them in that order.
        gPaint.getTextBounds(txt, 0, txt.length(), fontBounds);

        int fontHeight = fontBounds.height();
        int fontWidth = fontBounds.width();

        return new int[] {fontWidth, fontHeight};
    }

    public void setValue(float newValue) {
        // A negative value is dropped entirely, with no redraw and no alert. The bar keeps showing
        // the previous value.
        if(newValue<0) return;
        currentValue = newValue;

        // send notifications when different limits are reached
        if(currentValue<yellowAlert && currentValue>30){
            eventOccursNotify(GREEN);
        }
        // Yellow includes yellowAlert itself and red includes redAlert, as in onDraw.
        if(currentValue<redAlert && currentValue>=yellowAlert){
            eventOccursNotify(YELLOW);
        }
        if(currentValue>=redAlert){
            eventOccursNotify(RED);
        }

        // Every accepted call alerts again, even when the band has not changed. A stream of values
        // in one band plays a sound for each one.
        invalidate();
    }

    private void eventOccursNotify(int color){
        // Alerts run only when the acoustic preference is on, and it defaults to false. With it
        // off, setValue just updates the display.
        if(mPref.getBoolean(mContext.getResources().
                getString(R.string.online_acoustic_key), false)){
            switch(color){
                case RED:
                    MediaPlayer redOneShot = MediaPlayer.create(getContext(), R.raw.audio_3);
                    _activePlayers.add(redOneShot);
                    redOneShot.setOnCompletionListener(releaseOnFinishListener);
                    redOneShot.start();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Each band has its own channel id. The channel has its sound turned off,
                        // so the only audio comes from the MediaPlayer above.
                        NotificationChannel channel = new NotificationChannel("online_acoustic_red", "online_acoustic_channel_red", NotificationManager.IMPORTANCE_LOW);
                        channel.setLightColor(Color.GRAY);
                        channel.enableLights(true);
                        channel.setSound(null,null);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(channel);
                        }
                    }
                    NotificationCompat.Builder notiBuilder =
                            new NotificationCompat.Builder(getContext(), "online_acoustic_red");
                    notiBuilder.setAutoCancel(true).
                            setWhen(System.currentTimeMillis()).
                            setSmallIcon(R.drawable.ic_launcher).
                            setContentTitle(getResources().getString(R.string.notification_hard_hit_title)).
                            setContentText(getResources().getString(R.string.notification_hard_hit_content_text)).
                            setVibrate(new long[]{0, 500, 1000}).
                            setDefaults(NotificationCompat.DEFAULT_LIGHTS).setSound(null);
                    // All three bands post with id 1010, so a new alert replaces the one already
                    // showing rather than stacking up.
                    mNotificationManager.notify(1010, notiBuilder.build());

                    break;
                case YELLOW:
                    MediaPlayer yellowOneShot = MediaPlayer.create(getContext(), R.raw.audio_2);
                    _activePlayers.add(yellowOneShot);
                    yellowOneShot.setOnCompletionListener(releaseOnFinishListener);
                    yellowOneShot.start();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("online_acoustic_yellow", "online_acoustic_channel_yellow", NotificationManager.IMPORTANCE_LOW);
                        channel.setLightColor(Color.GRAY);
                        channel.enableLights(true);
                        channel.setSound(null,null);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(channel);
                        }
                    }
                    notiBuilder =
                            new NotificationCompat.Builder(getContext(), "online_acoustic_yellow");
                    notiBuilder.setAutoCancel(true).
                            setWhen(System.currentTimeMillis()).
                            setSmallIcon(R.drawable.ic_launcher).
                            setContentTitle(getResources().getString(R.string.notification_hard_hit_title)).
                            setContentText(getResources().getString(R.string.notification_hard_hit_content_text)).
                            setVibrate(new long[]{0, 500, 1000}).
                            setDefaults(NotificationCompat.DEFAULT_LIGHTS).setSound(null);
                    mNotificationManager.notify(1010, notiBuilder.build());

                    break;
                case GREEN:
                    MediaPlayer greenOneShot = MediaPlayer.create(getContext(), R.raw.audio_1);
                    _activePlayers.add(greenOneShot);
                    greenOneShot.setOnCompletionListener(releaseOnFinishListener);
                    greenOneShot.start();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("online_acoustic_green", "online_acoustic_channel_green", NotificationManager.IMPORTANCE_LOW);
                        channel.setLightColor(Color.GRAY);
                        channel.enableLights(true);
                        channel.setSound(null,null);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(channel);
                        }
                    }
                    notiBuilder =
                            new NotificationCompat.Builder(getContext(), "online_acoustic_green");
                    notiBuilder.setAutoCancel(true).
                            setWhen(System.currentTimeMillis()).
                            setSmallIcon(R.drawable.ic_launcher).
                            setContentTitle(getResources().getString(R.string.notification_hard_hit_title)).
                            setContentText(getResources().getString(R.string.notification_hard_hit_content_text)).
                            setVibrate(new long[]{0, 500, 1000}).
                            setDefaults(NotificationCompat.DEFAULT_LIGHTS).setSound(null);
                    mNotificationManager.notify(1010, notiBuilder.build());
                    break;
            }
        }
    }

    MediaPlayer.OnCompletionListener releaseOnFinishListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Releasing on completion frees the native player. Removing it from the set lets the
            // object be garbage collected.
            mp.release();
            _activePlayers.remove(mp);
        }
    };

    private class CurrentMaxReset implements Runnable {

        public void run() {
            // Runs on the executor thread, not the UI thread, so it redraws with postInvalidate.
            // After the reset the peak equals the current value, so onDraw starts no new timer
            // until the value rises again.
            mCurrentMeasureMax = currentValue;
            postInvalidate();
        }
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * The new label is not drawn until the next redraw, because this setter does not call
     * invalidate.
     */
    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }

}
