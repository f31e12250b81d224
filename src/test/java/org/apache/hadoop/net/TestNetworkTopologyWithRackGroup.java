/*
 * Tests a rack-group-aware topology that splits nodes by the first level of their location path.
 * Groups named in the configuration go to a mandatory sub-topology, and all other groups go to a
 * non-mandatory one. The second test adds and removes nodes, then checks group lists, membership,
 * leaf counts and the ordered add and delete events an observer receives.
 */
package org.apache.hadoop.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class TestNetworkTopologyWithRackGroup {
  @Test
  public void testGroupNameIsTheFirstLevel() {
    assertEquals("g1", NetworkTopologyWithRackGroup.getRackGroupName("/g1/r1"));
    // A trailing slash is ignored, and a one-level path yields its only component.
    assertEquals("g1", NetworkTopologyWithRackGroup.getRackGroupName("/g1/r1/"));
    assertEquals("default-rack", NetworkTopologyWithRackGroup.getRackGroupName("/default-rack"));
  }

  @Test
  public void testSubTopologiesFollowAddsAndRemoves() {
    // Passing false loads no default resources, so only the key set below is present.
    Configuration conf = new Configuration(false);
    // Spaces around each name are trimmed, and g9 stays listed as mandatory though no node is ever
    // placed in it.
    conf.set(NetworkTopologyWithRackGroup.MANDATORY_RACKGROUP_KEY, " g1 , g9");
    NetworkTopologyWithRackGroup topology = new NetworkTopologyWithRackGroup();
    topology.setConf(conf);
    final List<String> events = new ArrayList<String>();
    // Records each add and delete callback in call order, checked at the end.
    topology.addObserver(new NodeAddOrDelObserver() {
      @Override
      public void onNodeAdd(Node node) {
        events.add("add " + node.getName());
      }

      @Override
      public void onNodeDelete(Node node) {
        events.add("delete " + node.getName());
      }
    });
    Node a = new NodeBase("a", "/g1/r1");
    Node b = new NodeBase("b", "/g2/r1");
    Node c = new NodeBase("c", "/g2/r2");
    topology.add(a);
    topology.add(b);
    topology.add(c);

    assertEquals(Arrays.asList("g1", "g9"), topology.getMandatoryGroup());
    // Non-mandatory groups come only from added nodes, here b and c in g2.
    assertEquals(Arrays.asList("g2"), topology.getNonMandatoryGroup());
    // every node stands in the whole topology and in its own sub-topology alone
    assertTrue(topology.contains(a) && topology.contains(b));
    assertTrue(topology.getMandatoryTopology().contains(a));
    assertFalse(topology.getMandatoryTopology().contains(b));
    assertTrue(topology.getNonMandatoryTopology().contains(b));
    assertEquals(3, topology.getNumOfLeaves());

    topology.remove(b);
    // g2 remains because c is still in it.
    assertEquals(Arrays.asList("g2"), topology.getNonMandatoryGroup());
    // Removing b again sends no second delete event, as the final event list shows.
    topology.remove(b);
    topology.remove(c);
    // g2 leaves the list once its last node is removed.
    assertEquals(Collections.emptyList(), topology.getNonMandatoryGroup());
    assertFalse(topology.contains(c));
    assertEquals(0, topology.getNonMandatoryTopology().getNumOfLeaves());
    // Only a remains.
    assertEquals(1, topology.getNumOfLeaves());
    assertEquals(Arrays.asList("add a", "add b", "add c", "delete b", "delete c"), events);
  }
}
