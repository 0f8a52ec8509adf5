// Stand-in for DrawableBadge's BadgePosition (JitPack only, not served here): the corner the
// badge sits in.
package com.github.minibugdev.drawablebadge;

public enum BadgePosition { TOP_RIGHT }
