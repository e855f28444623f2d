/*
 * Records finger drawing on a black view as index-paired lists of paths and paints, and logs every
 * touch as a PointPaint holding canvas-relative coordinates, colour and stroke flags. onTouch
 * extends the latest path and appends to the point log, and onDraw paints each path with the paint
 * at the same index. paintImage replays the point log one point every 20 ms to redraw the drawing.
 * removeImage erases it from its first point forward and consumes the log as it goes. Both timers
 * post to a Handler bound to the calling thread's looper.
 */
package com.garviza.imessenger.os11.custom.handwriting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garviza.imessenger.os11.R;

import java.util.ArrayList;

public class MyHandWritingCanvas extends View implements View.OnTouchListener{
    /**
     * Paths and paints are added in pairs everywhere in onTouch, and onDraw draws path i with
     * paint i, so the two lists are meant to grow together.
     */
    private ArrayList<Path> arrPath;
    private ArrayList<Paint> arrPaint;
    /**
     * Ordered log of every recorded point. It survives clearPaint so paintImage can rebuild the
     * drawing from it, and removeImage removes its entries one by one.
     */
    public ArrayList<PointPaint> arrPointPaint;
    private int color;
    private int count;
    public int idImage;
    /**
     * Set when a second finger goes down so ACTION_MOVE stops extending the stroke; the next
     * ACTION_DOWN resets it.
     */
    private boolean isMultiTouch;
    /**
     * Raised by setColor while strokes exist and lowered on the next ACTION_DOWN that opens a new
     * pair.
     */
    private boolean flagChangeColor;
    private boolean touchActive;
    public StartTouch startTouch;
    public MyHandWritingCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MyHandWritingCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyHandWritingCanvas(Context context) {
        super(context);
        init();
    }

    private void init(){
        setBackgroundColor(Color.BLACK);
        touchActive=true;
        arrPath=new ArrayList<>();
        arrPointPaint=new ArrayList<>();
        arrPaint=new ArrayList<>();
        setOnTouchListener(this);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (arrPaint.size()>0) {
            for (int i = 0; i < arrPaint.size(); i++) {
                canvas.drawPath(arrPath.get(i), arrPaint.get(i));
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When touch is inactive nothing is drawn or logged, but the return below still consumes
        // the event.
        if (touchActive) {
            float x = event.getX(), y = event.getY();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    isMultiTouch = true;
    
                    // a second finger clears the drawing and shows the heart image
                    final Handler handler = new Handler();
                    // The 500 ms delay runs on the looper of the thread handling the touch.
                    // idImage is also set to the heart resource so readers of the public field see
                    // it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arrPath.clear();
                            arrPaint.clear();
                            arrPointPaint.clear();
                            invalidate();
                            idImage = R.drawable.ic_heart;
                            setBackgroundResource(R.drawable.ic_heart);

                            handler.removeCallbacks(this);
    
                        }
                    }, 500);
                    break;
                case MotionEvent.ACTION_DOWN:
    
                    // startTouch is called without a null check, so it must be assigned before the
                    // first touch arrives.
                    startTouch.startTouch();
                    // An empty canvas gets its first path and paint in the current colour here,
                    // which is why setColor raises no flag before the first stroke.
                    if (arrPaint.size()==0){
                        arrPath.add(new Path());
                        arrPaint.add(paint(color));
                    }
                    isMultiTouch=false;
                    boolean flagStep=false;
                    // A colour change opens a new pair so earlier strokes keep their old paint,
                    // and flagStep marks the split in the log. Example: draw in red, call setColor
                    // with blue, touch again, and a second pair opens whose first logged point has
                    // flagStep true.
                    if (flagChangeColor && arrPaint.get(arrPaint.size()-1).getColor()!=color) {
                        flagChangeColor = false;
                        arrPath.add(new Path());
                        arrPaint.add(paint(color));
                        flagStep=true;
                    }
                    // moveTo starts a new subpath, so separate strokes sharing one Path are not
                    // joined by a line.
                    arrPath.get(arrPath.size() - 1).moveTo(x, y);
                    // Storing fractions lets replay fit a different size: x = 150 on a 300 px wide
                    // view logs 0.5, which maps back to 300 on a 600 px view.
                    float xRatio=x/getWidth();
                    float yRatio=y/getHeight();
                    arrPointPaint.add(new PointPaint(xRatio,yRatio,color,flagStep,true));
    
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves during a multi-touch gesture are ignored, and the size check keeps the
                    // lookup off an empty path list.
                    if (!isMultiTouch && arrPath.size()>0) {
                        arrPath.get(arrPath.size() - 1).lineTo(x, y);
                        xRatio=x/getWidth();
                        yRatio=y/getHeight();
                        arrPointPaint.add(new PointPaint(xRatio,yRatio,color,false,false));
                    }
                    break;
                // Lifting the only finger keeps the current path; the next ACTION_DOWN continues
                // it with moveTo.
                case MotionEvent.ACTION_UP:
    
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // When a finger lifts, later strokes go into a fresh pair. A flagStep
                    // touch-start point records the split, so replay and removal switch pair there
                    // too.
                    arrPath.add(new Path());
                    arrPaint.add(paint(color));
                    arrPointPaint.add(new PointPaint(x / getWidth(), y / getHeight(), color, true, true));
                    break;
                default:
                    break;
            }

            // Every handled event redraws. Returning true keeps the gesture's later events coming
            // to this listener.
            invalidate();
        }
        return true;
    }
    /**
     * The flag only matters once strokes exist. The new pair is created on the next touch-down,
     * and only if the colour differs from the last paint.
     */
    public void setColor(int color) {
        this.color = color;
        if (arrPaint.size()!=0)
            flagChangeColor=true;
    }
    /**
     * An id of 0 restores the plain black background that init sets.
     */
    public void setBackground(int idImage){
        this.idImage=idImage;
        if (idImage!=0){
            setBackgroundResource(idImage);
        }else {
            setBackgroundColor(Color.BLACK);
        }
    }
    /**
     * Only the visible paths and paints are cleared; arrPointPaint is kept so paintImage can
     * replay it.
     */
    public void clearPaint(){
        arrPath.clear();
        arrPaint.clear();
        invalidate();
    }
    /**
     * Resets the background and canvas, then replays arrPointPaint one point per 20 ms tick and
     * calls endPaint at the end, so n points take about 20 × (n + 1) ms. The log can be the one
     * just drawn or one loaded through setArrPointPaint.
     */
    public void paintImage(int idImage, final EndAnimationPaint endAnimationPaint){
        setBackground(idImage);
        clearPaint();
        count=0;
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (count<arrPointPaint.size()){
                    // The first point and every flagStep point open a new pair in the logged
                    // colour. Example: A (start), B (move), C (start, flagStep, red) give A: new
                    // pair and moveTo, B: lineTo, C: new red pair and moveTo.
                    if (count==0 || arrPointPaint.get(count).flagStep) {
                        arrPaint.add(paint(arrPointPaint.get(count).color));
                        arrPath.add(new Path());
                    }
                    if(count!=0 && !arrPointPaint.get(count).startTouch) {
                        // Ratios are scaled by the current view size, so 0.5 on a 400 px wide view
                        // lands at 200.
                        arrPath.get(arrPath.size() - 1).
                                lineTo(getWidth() * arrPointPaint.get(count).x, getHeight() * arrPointPaint.get(count).y);
                    }else {
                        arrPath.get(arrPath.size() - 1).
                                moveTo(getWidth() * arrPointPaint.get(count).x, getHeight() * arrPointPaint.get(count).y);
                    }
                    invalidate();
                    count++;
                    // The loop runs by reposting itself after each point; the else branch ends it
                    // by not posting again.
                    handler.postDelayed(this, 20);
                }else {
                    handler.removeCallbacks(this);
                    endAnimationPaint.endPaint();
                }
            }
        },20);

    }
    /**
     * Each 20 ms tick rebuilds all paths from the remaining log and then drops its first point, so
     * the drawing vanishes from its oldest point onward. Once the log is empty, a final tick
     * clears everything and resets the background to black. Afterwards paintImage has nothing left
     * to replay.
     */
    public void removeImage(){
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (arrPointPaint.size()>0){
                    arrPath.clear();
                    // The oldest paint is dropped only when the oldest remaining point is a
                    // flagStep point, the same points at which replay opened a pair.
                    if (arrPointPaint.get(0).flagStep){
                        arrPaint.remove(0);
                    }
                    for (int i=0;i<arrPointPaint.size();i++){
                        // Index 0 and every flagStep point start a fresh Path. Other points extend
                        // the last path, with moveTo at a touch start and lineTo otherwise.
                        if(i!=0 && !arrPointPaint.get(i).flagStep ){
                            if (arrPointPaint.get(i).startTouch){
                                arrPath.get(arrPath.size()-1).
                                        moveTo(getWidth()*arrPointPaint.get(i).x, getHeight() * arrPointPaint.get(i).y);
                            }else {
                                arrPath.get(arrPath.size()-1).
                                        lineTo(getWidth()*arrPointPaint.get(i).x, getHeight() * arrPointPaint.get(i).y);
                            }
                        }else {
                            Path path=new Path();
                            path.moveTo(getWidth()*arrPointPaint.get(i).x, getHeight() * arrPointPaint.get(i).y);
                            arrPath.add(path);
                        }
                    }
                    invalidate();
                    // Dropping the first point after drawing makes the next tick's rebuild one
                    // point shorter.
                    arrPointPaint.remove(0);
                    handler.postDelayed(this,20);
                }else {
                    arrPaint.clear();
                    arrPath.clear();
                    invalidate();
                    setBackground(0);
                    handler.removeCallbacks(this);
                }
            }
        },20);
    }
    /**
     * Stroke style draws paths as 5 px lines rather than filled shapes.
     */
    private Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(5);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        return paint;
    }

    /**
     * Copies the given points into this view's own list, so later changes to the passed list do
     * not alter the log; null just empties it.
     */
    public void setArrPointPaint(ArrayList<PointPaint> arr) {
        this.arrPointPaint.clear();
        if (arr!=null) {
            arrPointPaint.addAll(arr);
        }
    }

    /**
     * Passing false makes onTouch draw and log nothing while still consuming touches.
     */
    public void setTouchActive(boolean touchActive) {
        this.touchActive = touchActive;
    }
    /**
     * Called once paintImage has replayed the last logged point.
     */
    public interface EndAnimationPaint{
        void endPaint();
    }
    /**
     * Called at each touch-down, before the point is logged.
     */
    public interface StartTouch{
        void startTouch();
    }
}
