package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.ClientInfo;
import org.apache.hadoop.net.DNSToSwitchMapping;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.NodeBase;

/**
 * This is a class that enables to resolve a client address
 * into a network location.
 * 
 * Already resolved addresses are added to a client map.
 * If an address cannot be resolved by DNSToSwitchMapping,
 * it is added to blacklist, so it is not resolved again.
 */
public class ClientCache {

  static final Log LOG = LogFactory.getLog(ClientCache.class);

  // Clients that can not be resolved by DNSToSwitchMapping are placed in a blacklist,
  // so repeated lookups of the same host do not query DNSToSwitchMapping again.
  private final HashMap<String, Node> host2ClientMap;
  private final LRUSet<String> clientBlacklist;
  private final NetworkTopology networkTopology;
  private final DNSToSwitchMapping dnsToSwitchMapping;

  static class LRUMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    private final int maxEntries;

    public LRUMap(int maxEntries) {
      // Access order is true, so every get() or put() moves the entry to the tail. Eviction then
      // drops the least recently used entry, not the oldest inserted one.
      super(16, 1f, true);
      this.maxEntries = maxEntries;
    }

    protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
      // This runs after each insert. With maxEntries of zero or less, the entry just added is
      // removed at once, so the map stays empty.
      return super.size() > maxEntries;
    }
  }

  static class LRUSet<E> {      
    private static final Object PRESENT = new Object();
    LinkedHashMap<E,Object> map;

    public LRUSet(int maxEntries) {
      this.map = new LRUMap<E, Object>(maxEntries);
    }
    public boolean add(E e) {
      return map.put(e,PRESENT)==null;
    }
    public boolean remove(E e) {
      return map.remove(e) == PRESENT;
    }
    public boolean contains(E e) {
      // This uses get(), so a blacklist check also refreshes the host's position and keeps
      // frequently queried bad hosts from being evicted.
      return map.get(e) == PRESENT;
    }
  }

  public ClientCache(
      final NetworkTopology networkTopology, 
      final DNSToSwitchMapping dnsToSwitchMapping,
      final Configuration conf)
  {
    this.networkTopology = networkTopology;
    this.dnsToSwitchMapping = dnsToSwitchMapping;

    // Defaults are 5000 blacklisted hosts and 2000 cached clients. Each limit applies
    // independently.
    int numBlackList = conf.getInt("dfs.rackawareness.with.client.blacklist.size", 5000);
    int numClients = conf.getInt("dfs.rackawareness.with.client.cache.size", 2000);

    clientBlacklist = new LRUSet<String>(numBlackList);
    host2ClientMap = new LRUMap<String, Node>(numClients);
  }

  public Node getNodeByHost(String hostname) {
    Node client = host2ClientMap.get(hostname);
    if (client != null) {
      // cache hit, return cached result
      return client;
    }

    // A blacklisted host is never resolved again until it is evicted from the blacklist.
    if (clientBlacklist.contains(hostname)) {
      // cached in the blacklist, return null
      return null;
    }

    // not in cache so far, need to query DNSToSwitchMapping 
    client = resolveNetworkLocation(hostname);
    if (client == null) {
      // add to the blacklist
      clientBlacklist.add(hostname);
      return null;
    }

    // put new location into the cache
    host2ClientMap.put(hostname, client);
    return client;
  }

  /**
   * Resolves the client's rack location on the network.
   *
   * If the DNSToSwitchMapping fails to find a known rack, null is returned.
   *
   * @return client network location
   */
  private ClientInfo resolveNetworkLocation (String hostname) {

    List<String> names = new ArrayList<String>(1);
    names.add(hostname);
    List<String> rName = dnsToSwitchMapping.resolve(names);
    if (rName != null) {
      // Only one name was sent, so the first result is that host's location.
      String networkLocation = rName.get(0);
      Node rack = networkTopology.getNode(networkLocation);

      // rack should be an instance of NodeBase
      if (rack != null && rack instanceof NodeBase) {
        return new ClientInfo(hostname, networkLocation, rack, rack.getLevel() + 1);
      }
    }

    // couldn't resolve the network topology for this client
    return null;
  } 

}
