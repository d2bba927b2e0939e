// Stand-in for Matisse (com.zhihu.matisse, not served by Maven); where Matisse's camera entry would save a photo.
// The system picker here offers no camera entry, so it is only kept.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
