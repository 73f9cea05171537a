// Stand-in for Google Mobile Ads' rewarded ad show callback.
package c.c.b.a.a.j;

public interface c_2 {
  void onRewardedAdClosed();

  void onUserEarnedReward(a_2 rewardItem);
}
