/*
 * Holds one logged touch point: position as fractions of the canvas size, colour, and flags for a
 * new stroke pair or touch start.
 */
package com.garviza.imessenger.os11.custom.handwriting;

public class PointPaint {
    float x, y;
    public int color;
    boolean flagStep;
    boolean startTouch;
    PointPaint(float x,float y, int color,boolean flagStep,boolean startTouch){
        this.x=x;
        this.y=y;
        this.color=color;
        this.flagStep=flagStep;
        this.startTouch=startTouch;
    }
}
