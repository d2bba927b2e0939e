// Stand-in for NewbieGuide (com.app.hubert.guide, not served by Maven); a layout placed beside a highlighted view
// (gravity LEFT, TOP, RIGHT or BOTTOM of it).
package com.app.hubert.guide.model;

public class RelativeGuide {

    public final int layoutRes;
    public final int gravity;

    public RelativeGuide(int layoutRes, int gravity) {
        this.layoutRes = layoutRes;
        this.gravity = gravity;
    }
}
