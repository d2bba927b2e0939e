// Stand-in for SuspensionIndexBar's ISuspensionInterface (com.mcxtzhang.indexlib, not served by Maven):
// what SuspensionDecoration asks of each row's data.
package com.mcxtzhang.indexlib.suspension;

public interface ISuspensionInterface {

    /** Whether this row belongs to a titled group. */
    boolean isShowSuspension();

    /** The title of the row's group; a title is drawn above the first row of each group. */
    String getSuspensionTag();
}
