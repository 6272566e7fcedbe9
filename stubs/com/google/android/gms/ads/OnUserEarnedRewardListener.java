// Stand-in for Google Mobile Ads' OnUserEarnedRewardListener; no ad ever loads, so no reward is ever earned.
package com.google.android.gms.ads;

public interface OnUserEarnedRewardListener {
}
