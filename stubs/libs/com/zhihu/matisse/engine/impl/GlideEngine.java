// Stand-in for Matisse (com.zhihu.matisse, not served by Maven); the engine Matisse's own screen would draw
// thumbnails with. The system picker draws its own, so this engine has nothing to do.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
