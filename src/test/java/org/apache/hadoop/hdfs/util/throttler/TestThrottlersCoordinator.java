/*
 * Checks that four sibling users with weights 3, 2, 1 and 1 get fair shares of 20, 40, 20 and 20
 * when they split 100 with a weight normalizer of 7, the sum of their weights, after one user's
 * limit of 20 and another's guarantee of 20 are applied.
 */
package org.apache.hadoop.hdfs.util.throttler;

import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.hdfs.server.datanode.users.User;
import org.junit.Assert;
import org.junit.Test;

public class TestThrottlersCoordinator {

  @Test
  public void testUpdateFairShareUsingFairAlgorithm() {
    User userRoot = new User("root", null);
    User user1 = new User("user1", userRoot);
    User user2 = new User("user2", userRoot);
    User user3 = new User("user3", userRoot);
    User user4 = new User("user4", userRoot);

    User.UserIOSettings userIOSettings1 = new User.UserIOSettings();
    userIOSettings1.setIOWeight(3);
    userIOSettings1.setLimit(20);
    user1.setIOSettings(userIOSettings1);

    User.UserIOSettings userIOSettings2 = new User.UserIOSettings();
    userIOSettings2.setIOWeight(2);
    user2.setIOSettings(userIOSettings2);

    User.UserIOSettings userIOSettings3 = new User.UserIOSettings();
    userIOSettings3.setIOWeight(1);
    user3.setIOSettings(userIOSettings3);

    User.UserIOSettings userIOSettings4 = new User.UserIOSettings();
    userIOSettings4.setIOWeight(1);
    userIOSettings4.setGuaranteed(20);
    user4.setIOSettings(userIOSettings4);

    ThrottlersCoordinator throttler1 = new ThrottlersCoordinator(1, user1);
    ThrottlersCoordinator throttler2 = new ThrottlersCoordinator(1, user2);
    ThrottlersCoordinator throttler3 = new ThrottlersCoordinator(1, user3);
    ThrottlersCoordinator throttler4 = new ThrottlersCoordinator(1, user4);

    List<TunableThrottler> controllerList = new LinkedList<>();
    controllerList.add(throttler1);
    controllerList.add(throttler2);
    controllerList.add(throttler3);
    controllerList.add(throttler4);

    // The expected shares agree with this trace: by weight alone user1 would get about 42.9 and
    // user4 about 14.3, so user1 is held to its limit of 20, user4 is raised to its guarantee of
    // 20, and the remaining 60 splits 2:1 between user2 and user3 as 40 and 20.
    int weightNormalizer = 7;
    long share = 100;
    ThrottlersCoordinator.updateFairShareUsingFairAlgorithm(controllerList, weightNormalizer, share, false);

    Assert.assertEquals(20, throttler1.getFairShare());
    Assert.assertEquals(40, throttler2.getFairShare());
    Assert.assertEquals(20, throttler3.getFairShare());
    Assert.assertEquals(20, throttler4.getFairShare());
  }
}
