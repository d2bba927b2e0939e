/*
 * Defines the callback that receives the Intent returned from an activity result.
 */
package com.pelnodor.franchise.activityresult;

import android.content.Intent;

public interface ResultCallback {

    void onResult(Intent data);

}
