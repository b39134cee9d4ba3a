/*
 * Moves a view along a path by translating its transformation matrix to the point reached at each
 * moment. The constructors build either a fixed four-point zigzag or a random upward path scaled
 * to a frame size. applyTransformation then samples that path through PathMeasure.
 */
package com.soltaro.bingoplus.utils.bubble;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.Random;

class bingo_BubbleAnimation extends Animation {
    private PathMeasure pm;
    float[] pos = new float[2];

    public bingo_BubbleAnimation(){
        //Draw a zigzag path going upwards
        Path path = new Path();

        path.moveTo(0, 0);
        path.lineTo(150, -300);
        path.lineTo(0, -600);
        path.lineTo(-120, -900);

        pm = new PathMeasure(path, false);

        setDuration(4000);
    }

    public bingo_BubbleAnimation(int width, int height, int type){
        // One to three segments and a duration of 1000 to 5999 ms; type 1 raises short durations
        // to 2000.
        int angles = (new Random().nextInt(3)) + 1, duration = (new Random().nextInt(5000)) + 1000;

        if(type == 1 && duration < 2000)
            duration = 2000;

        Path path = new Path();
        // x stays within half the width on either side, and the first y lies between a tenth and
        // half the height, e.g. 50 to 250 for a 500 frame.
        int x,y,hx = (width/2), hy = (height/2), nx = 0, ny = (height/10);
        path.moveTo(0, 0);

        for (int i=0; i<angles; i++){
            x = randomInRange(hx, nx);
            y = randomInRange(hy, ny);
            // For any type but 0, the final point is forced to height plus half the width, 650 for
            // a 300 by 500 frame, so the view leaves the top.
            if((angles - 1) == i && type!=0)
                y = height + (hx);
            if((randomInRange(2, 1) % 2) == 0)
                x = -x;
            // y is negated because screen y grows downward, so larger values mean rising.
            path.lineTo(x, -y);
            // Next point rises at least to this one and at most to the new upper bound
            if(type == 0)
                hy = y + (y/2);
            else
                hy = y + ((height - y)/2);
            ny = y;
        }

        pm = new PathMeasure(path, false);
        setDuration(duration);
    }

    private int randomInRange(int limit, int min){
        return new Random().nextInt((limit - min) + 1) + min;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {

        //Set the x and y coordinates to the Transformation matrix
        float distance = pm.getLength() * interpolatedTime;

        // pos is a shared field, overwritten each frame with the x, y point at that distance.
        pm.getPosTan(distance, pos, null);

        Matrix matrix = transformation.getMatrix();
        matrix.postTranslate(pos[0], pos[1]);
    }
}
