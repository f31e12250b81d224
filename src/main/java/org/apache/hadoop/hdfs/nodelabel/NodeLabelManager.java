package org.apache.hadoop.hdfs.nodelabel;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo.DatanodeInfoBuilder;
import org.apache.hadoop.hdfs.protocol.NodeLabel;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.metrics2.util.MBeans;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.NodeAddOrDelObserver;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * The label manager is used to manage all nodes labels in the cluster. It reads
 * the labels file from dfs.nodelabel.host2labels.file. It filter out the
 * related labels for every data node when new data node added or re-registered.
 * All the labels of specific node are calculated by server side, rather than
 * the node itself. It decode the replica-policy and choose serial nodes to
 * achieve the policy.
 */
public class NodeLabelManager implements NodeAddOrDelObserver,
    NodeLabelManagerMXBean {
  private static final Log LOG = LogFactory
      .getLog(org.apache.hadoop.hdfs.nodelabel.NodeLabelManager.class);
  
  /**
   * Accepts four dot-separated parts, each a number or a range [m-n], with an optional :port after
   * the last part only. For example, 192.168.[0-2].[10-20]:50010 matches and 192.168.1:50010 does
   * not. The 0..255 limits are enforced later, by IpPatternMatcher.
   */
  private static final String IP_PATTERN = "^((\\d+|\\[\\d+\\-\\d+\\])\\.){3}(" +
      "((\\d+|\\[\\d+\\-\\d+\\])$)|((\\d+|\\[\\d+\\-\\d+\\]):\\d+$))";

  // The HostMatcher and its' corresponding labels map.
  private Map<HostMatcher, List<String>> ruleMap 
              = new HashMap<HostMatcher, List<String>>();
  
  // Create index for the nodes in cluster.
  private BiMap<Integer, DatanodeInfo> nodeIndexMap
    = HashBiMap.create();
  /**
   * Bit i is set while the node stored under key i in nodeIndexMap is in the cluster. Keys are
   * never removed from nodeIndexMap, so a node keeps its bit index across deletes, re-adds and
   * refreshes.
   */
  private BitMap clusterBitMap = new BitMap();
  
  // BitMap of every label.  
  private HashMap<String, LabelBitMap> labelsMap
    = new HashMap<String, LabelBitMap>();
  
  private HashMap<String, BitMap> netTopoMap 
    = new HashMap<String, BitMap>();
  
  /**
   * Guards swaps and in-place updates of the bitmaps, and writes to nodeIndexMap. Readers take the
   * read lock so they never see a half-updated map set.
   */
  private ReadWriteLock bitMapLock = new ReentrantReadWriteLock();
  
  /** Each DataNode's labels: stock DatanodeInfo does not hold them. */
  private Map<DatanodeInfo, List<NodeLabel>> nodeLabels =
      new ConcurrentHashMap<DatanodeInfo, List<NodeLabel>>();

  private Random r = new Random();
  private Configuration conf;
  private NetworkTopology networkTopology;
  private final boolean nodeLabelEnabled;
  private ObjectName beanName;
  public boolean isNodeLabelEnabled() {
    return nodeLabelEnabled;
  }
  
  /**
   * Creates the manager and registers it as an observer of the network topology, where the
   * topology tells of its nodes (this project's topologies do; stock ones do not).
   * @param networkTopology
   */
  public NodeLabelManager(Configuration conf, NetworkTopology networkTopology)
      throws IOException {
    this.conf = conf;
    this.networkTopology = networkTopology;
    if (null == networkTopology) {
      throw new IOException("The networkTopology should not be null.");
    }
    if (networkTopology instanceof NodeAddOrDelObserver.Source) {
      ((NodeAddOrDelObserver.Source) networkTopology).addObserver(this);
    } else {
      LOG.warn(networkTopology.getClass().getName() + " does not tell of its nodes.");
    }
    this.nodeLabelEnabled = getNodelabelEnabled(conf);
    if (nodeLabelEnabled) {
      loadNodeLabelsFromLabelsFile();
    }
    
  }
  
  /*
   * for test purpose
   */
  public NodeLabelManager() {
    // conf and networkTopology stay null here, so loading and refreshing cannot run; only the
    // in-memory test helpers work.
    this.nodeLabelEnabled = true;
  }
  
  // for test purpose
  public void updateNodeIndexMap(DatanodeInfo datanodeInfo) {
    // The next index is the current size, so indexes stay dense from 0 to n-1. A node that is
    // already indexed keeps its existing index.
    int index = nodeIndexMap.size();
    if (nodeIndexMap.containsValue(datanodeInfo)) {
      return;
    }
    nodeIndexMap.put(index, datanodeInfo);
  }
  
  // for test purpose
  public void updateLabelsMap(String label, DatanodeInfo datanodeInfo) {
    Integer index = nodeIndexMap.inverse().get(datanodeInfo);
    LabelBitMap labelBitMap;
    if (labelsMap.containsKey(label)) {
      labelBitMap = labelsMap.get(label);
    } else {
      labelBitMap = new LabelBitMap(nodeIndexMap.size(), label);
      labelsMap.put(label, labelBitMap);
    }
    labelBitMap.set(index);
  }

  private boolean getNodelabelEnabled(Configuration conf) {
    boolean isEnabled = conf.getBoolean("dfs.nodelabel.enabled", false);
    if (LOG.isDebugEnabled()) {
      if (isEnabled) {
        LOG.debug("Node Label is enabled.");
      } else {
        LOG.debug("Node Label is disabled.");
      }
    }
    return isEnabled;
  }

  public void registerMBeans() {
    if (nodeLabelEnabled && null == beanName) {
      beanName = MBeans.register("NameNode", "NodeLabelManager", this);
      LOG.info("Registered NodeLabelManager MBean.");
    }
  }
  
  /**
   * Unregister mbeans.
   */
  public void unregisterMBeans() {
    if (beanName != null) {
      MBeans.unregister(beanName);
      beanName = null;
    }
  }

  /**
   * Load node labels from the Host2labels configure file.
   * @throws IOException 
   */
  private boolean loadNodeLabelsFromLabelsFile() throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Start to load labels' rule from host2labels file.");
    }
    String labelFilePath = conf.get("dfs.nodelabel.host2labels.file");
    if (null == labelFilePath || labelFilePath.isEmpty()) {
      LOG.error("Host2labels file path is not configured.");
      throw new IOException("Host2labels file path is not configured.");
    }
    
    // The classpath is tried first, then the plain filesystem path. If the file is missing, the
    // FileInputStream constructor throws FileNotFoundException here, before the try below, so that
    // exception propagates as is.
    InputStream fis = Thread.currentThread().getContextClassLoader()
        .getResourceAsStream(labelFilePath);
    if (null == fis) {
      fis = new FileInputStream(new File(labelFilePath));
    }
    Properties prop = new Properties();
    try {
      prop.load(fis);
      fis.close();
    } catch (FileNotFoundException e) {
      LOG.error("Host2labels file is not found: " + labelFilePath, e);
      throw new IOException("Host2labels file is not found: " + labelFilePath, e);
    } catch (IOException e) {
      LOG.error("Error loading host2labels file at " + labelFilePath, e);
      throw new IOException("Error loading host2labels file at " + labelFilePath, e);
    } finally {
      try {
        fis.close();
      } catch (IOException e) {
        // ignore
      }
    }
    
    // Rules go into a temporary map and replace ruleMap only after every entry validates. If any
    // entry is bad, the previous rules stay in effect.
    Map<HostMatcher, List<String>> tmpRuleMap = null;
    try {
      Set<String> propNames = prop.stringPropertyNames();
      tmpRuleMap = new HashMap<HostMatcher, List<String>>();
      for (String propName: propNames) {
        String hostExpression = propName.trim();
        //Get all the labels of nodes according to the expression.
        String value = prop.getProperty(propName);
        // Each comma-separated label is trimmed and validated, and one bad label rejects the whole
        // file.
        List<String> labels = verifyLabels(value.split(","));
        if (hostExpression.isEmpty()) {
          LOG.error("The host expression is illegal: " + hostExpression);
          throw new IOException("The host expression is illegal: " + hostExpression);
        }
        if (labels.isEmpty()) {
          LOG.error("The label is illegal: " + value);
          throw new IOException("The label is illegal: " + value);
        }
        
        HostMatcherFactory hostMatcherFactory = new HostMatcherFactory();
        HostMatcher hostmatch = hostMatcherFactory.createHostMatcher(hostExpression);
        // createHostMatcher does not throw on bad input; it returns an InvalidMatcher, so the type
        // must be checked here.
        if (HostExpression.INVALID == hostmatch.getType()) {
          LOG.error("The host expression is invalid: " + hostExpression);
          throw new IOException("The host expression is invalid: " + hostExpression);
        }

        // Matchers compare by expression. If two keys trim to the same expression, the later put
        // wins, and "later" follows the set's iteration order.
        tmpRuleMap.put(hostmatch, labels);
      }
    } catch (IOException e) {
      LOG.error("Host2labels file content: " + prop);
      throw e;
    }
    
    ruleMap = tmpRuleMap;
    if (LOG.isDebugEnabled()) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Node label load result: \n");
      for (Map.Entry<HostMatcher, List<String>> entry : tmpRuleMap.entrySet()) {
        stringBuilder.append("\tKey: ").append(entry.getKey().getExpression()).
            append(" value: ").append(entry.getValue());
        stringBuilder.append("\n");
      }
      LOG.debug(stringBuilder);
    } 
    return true;
  }

  /**
   * Refresh node labels for all the datanodes.
   * @throws IOException 
   */
  public void refreshNodelabels() throws IOException {
    LOG.info("Start refresh node labels.");
    
    if (!nodeLabelEnabled) {
      throw new IOException("Node label is disabled!");
    }
    
    // read host2labels file
    loadNodeLabelsFromLabelsFile();
    
    //set all the leaves in networkTopology to DatanodeInfo
    List<Node> nodeList = networkTopology.getLeaves("");
    List<DatanodeInfo> datanodeList = new ArrayList<DatanodeInfo>();
    for (Node node : nodeList) {
      if (!(node instanceof DatanodeDescriptor)
          && !(node instanceof DatanodeInfo)) {
        LOG.warn("Node " + node + " is not DatanodeDescriptor or DatanodeInfo.");
        continue;
      }
      DatanodeInfo dn = (DatanodeInfo) node;
      datanodeList.add(dn);
    }

    // Create temp datanode bitmap.
    BitMap newClusterBitMap = new BitMap();
    HashMap<String, LabelBitMap> newLabelsMap
     = new HashMap<String, LabelBitMap>();
    HashMap<String, BitMap> newNetTopoMap = new HashMap<String, BitMap>();
    Set<Integer> refreshedIndexes = new HashSet<Integer>();
    for (DatanodeInfo datanode : datanodeList) {
      //Set the bit in newClusterBitMap
      Integer index = getDatanodeIndex(datanode);
      newClusterBitMap.set(index);
      refreshedIndexes.add(index);
      //Get the labels according to the configured rules.
      Set<String> labels = getLabels(datanode);
      List<NodeLabel> nodeLabelList = new ArrayList<NodeLabel> ();
      updateLabelMap(index, labels, newClusterBitMap.capacity(), newLabelsMap, nodeLabelList);
      updateNetTopoMap(datanode, index, newClusterBitMap.capacity(),
          newNetTopoMap);
      // Labels are recorded for the node before the new maps become visible.
      nodeLabels.put(datanode, nodeLabelList);
    }
    
    // All three maps are swapped together under the write lock, so a reader sees either all old
    // maps or all new ones.
    try {
      bitMapLock.writeLock().lock();
      // Nodes added after the leaves were read are only in the live maps; carry them over.
      for (int i : clusterBitMap.getTargetIndexes(1)) {
        if (!refreshedIndexes.contains(i)) {
          DatanodeInfo added = nodeIndexMap.get(i);
          newClusterBitMap.set(i);
          List<NodeLabel> addedLabelList = new ArrayList<NodeLabel>();
          updateLabelMap(i, getLabels(added), newClusterBitMap.capacity(), newLabelsMap,
              addedLabelList);
          updateNetTopoMap(added, i, newClusterBitMap.capacity(), newNetTopoMap);
          nodeLabels.put(added, addedLabelList);
        }
      }
      // refresh datanode bitmap
      clusterBitMap = newClusterBitMap;
      
      labelsMap = newLabelsMap;
      // refresh related labelbitmaps, appending label bitmap is ok
      netTopoMap = newNetTopoMap;
      // Still under the write lock, so the new maps are grown before any reader sees them.
      ensureCapacity();
    } finally {
      bitMapLock.writeLock().unlock();
    }
    LOG.info("Refreshing all the node labels finished.");
  }

  /**
   * Takes the write lock because it may add to nodeIndexMap. The lock is reentrant, so a caller
   * that already holds it can call this too.
   */
  private Integer getDatanodeIndex(DatanodeInfo datanode) {
    try {
      bitMapLock.writeLock().lock();
      if (nodeIndexMap.containsValue(datanode)) {
        return nodeIndexMap.inverse().get(datanode);
      }
      int index = nodeIndexMap.size();
      nodeIndexMap.put(nodeIndexMap.size(), datanode);
      return index;
    } finally {
      bitMapLock.writeLock().unlock();
    }
  }

  @VisibleForTesting
  Map<HostMatcher, List<String>> getRuleMap() {
    return ruleMap;
  }
  
  @VisibleForTesting
  BitMap getClusterBitMap() {
    return clusterBitMap;
  }
  
  @VisibleForTesting
  BiMap<Integer, DatanodeInfo> getNodeIndexMap() {
    return nodeIndexMap;
  }
  
  @VisibleForTesting
  HashMap<String, LabelBitMap> getLabelsMap() {
    return labelsMap;
  }

  /**
   * Get labels for a specific DataNode
   * @param dn
   * @return
   */
  private Set<String> getLabels(DatanodeInfo dn) {
    //Get all the labels of nodes according to the expression.
    Set<String> labels = new HashSet<String>();
    // A node receives the union of the labels of every matching rule; the set removes duplicates.
    for (Map.Entry<HostMatcher, List<String>> entry : ruleMap.entrySet()) {
      HostMatcher matcher = entry.getKey();
      if (matcher.match(dn)) {
        labels.addAll(entry.getValue());
      }
    }
    if (LOG.isDebugEnabled() && !labels.isEmpty()) {
      LOG.info("DataNode: " + dn.getXferAddr() + "has labels"
          + labels);
    }
    return labels;
  }
  
  @Override
  public String getDatanodesForLabels() {
    List<String> labels = new ArrayList<String>();
    HashMap<String, List<String>> result 
          = new HashMap<String, List<String>>();
    if (!nodeLabelEnabled) {
      return JSON.toString(result);
    }
    // Only the label names are copied under the lock. Each label is then reported separately, so a
    // refresh in between can make a label come back empty.
    try {
      bitMapLock.readLock().lock();
      for (String label : labelsMap.keySet()) {
        labels.add(label);
      }
    } finally {
      bitMapLock.readLock().unlock();
    }
    for (String label : labels) {
      List<String> nodeInfoList = new ArrayList<String>();
      try {
        DatanodeInfo[] datanodeInfos = getDatanodeReportByLabel(label);
        for (DatanodeInfo datanodeInfo : datanodeInfos) {
          String nodeInfo = datanodeInfo.getHostName() + "_"
              + datanodeInfo.getXferAddr();
          nodeInfoList.add(nodeInfo);
        }
        result.put(label, nodeInfoList);
      } catch (IOException e) {
        // skip labels that cannot be reported
      }
    }
    return JSON.toString(result);
  }

  /**
   * Get datanode report by label
   * @param label
   * @return
   * @throws IOException
   */
  public DatanodeInfo[] getDatanodeReportByLabel(String label) throws IOException {
    // Validity is checked before the enabled flag, so an invalid label fails with this message
    // even when labels are disabled.
    if (!Label.isValid(label)) {
      throw new IOException("The label is illegal or null.");
    }
    if (!nodeLabelEnabled) {
      throw new IOException("Failed to get datanode by label since "
          + "dfs.nodelabel.enabled is set to false.");
    }
    List<DatanodeInfo> result = new ArrayList<DatanodeInfo>();
    try {
      bitMapLock.readLock().lock();
      BitMap labelBitMap = labelsMap.get(label);
      if (null == labelBitMap) {
        return new DatanodeInfo[0];
      }
      // Bit position i maps to key i in nodeIndexMap.
      for (int i = 0; i < labelBitMap.size(); i++) {
        if (labelBitMap.get(i) == 1) {
          // should make sure not null
          result.add(nodeIndexMap.get(i));
        }
      }
    } finally {
      bitMapLock.readLock().unlock();
    }
    DatanodeInfo[] arr = new DatanodeInfo[result.size()];
    for (int i = 0; i < arr.length; i++) {
      // Callers get new DatanodeInfo objects built from the held ones, not the instances the
      // manager holds.
      arr[i] = new DatanodeInfoBuilder().setFrom(result.get(i)).build();
    }
    return arr;
  }

  /**
   * Verify every label is valid or not, avoid illegal labels
   * @param strs
   * @return
   * @throws IOException 
   */
  private List<String> verifyLabels(String[] strs) throws IOException {
    List<String> labels = new ArrayList<String>();
    for (String label : strs) {
        label = label.trim(); 
        if (!Label.isValid(label)) {
            LOG.error("The label " + label
                + " has illegal characters. We will avoid it. "
                + "The label only support english alphabet, numbers and -. "
                + "And the first charater should be english alphabet");
            throw new IOException("The label " + label + " has illegal characters.");
        } else {
            labels.add(label);
        }
    }
    return labels;
  }

  /**
  * Get the string dealing with the null String. Return "" if src String is
  * null
  * 
  * @param values
  * @return
  */
  private static String getNotNull(String values) {
    return (values != null && !values.equals("null")) ? values : "";
  }

  /**
   * One NodeLabel per label name, of type CONSTRAINT. Every node with that label gets this same
   * instance in its label list.
   */
  public static class LabelBitMap extends BitMap {
    private NodeLabel label;
    
    public NodeLabel getLabel() {
      return label;
    }

    public LabelBitMap(int cap, String label) {
      super(cap);
      this.label = new NodeLabel(label, NodeLabel.Type.CONSTRAINT);
    }
  }
  
  /*
   * std-1: IP patterns: 192.168.1.10:50010 192.168.[0-2].[10-20]:50010
   * [0-2].[11-20].[200-240].[10-10] std-2: symbol hostname format: 
   * a regex enclosed in slashes; all other wrong format will be invalid
   */
  private enum HostExpression {
    IP_RANGE, HOST_REGEX, INVALID
  }
  
  interface HostMatcher {
    
    public abstract boolean match(DatanodeInfo dn);

    public abstract HostExpression getType();
    
    public abstract String getExpression();
    
    /**
     * hashCode and equals are part of the contract because matchers are keys of ruleMap.
     */
    public abstract int hashCode();
    
    public abstract boolean equals(Object another);
  }

  /**
   * Create different kinds Host Matcher according to the regular expression
   */
  private static class HostMatcherFactory {

    HostMatcher createHostMatcher(String exp) {
      try {
        // Callers must pass a non-empty string: charAt(0) on "" throws
        // StringIndexOutOfBoundsException, which this catch does not handle. A lone "/" passes
        // this test and is then rejected by HostNameMatcher.
        if (exp.charAt(0) == '/' && exp.charAt(exp.length() - 1) == '/') {
          // std2: hostName
          return new HostNameMatcher(exp);
        } else if (exp.matches(IP_PATTERN)) {
          // std1: ip pattern
          return new IpPatternMatcher(exp);
        }
        // not able to extract sense, invalid pattern
        return new InvalidMatcher(exp);
      } catch (IllegalArgumentException e) {
        LOG.warn(e);
        return new InvalidMatcher(exp);
      }
    }
  }

  /**
   * Host Name Matcher
   * 
   */
  private static class HostNameMatcher implements HostMatcher {
    private String expression;
    private Pattern hostPattern = null;
    
    @Override
    public String getExpression() {
      return expression;
    }

    HostNameMatcher(String exp) throws IllegalArgumentException {
      // "//" would give an empty regex.
      if (exp.length() <= 2) {// empty string
        LOG.warn("the regex is illegal:" + exp);
        throw new IllegalArgumentException("the regex is illegal: " + exp);
      }
      // The stored expression has no slashes and is what equality and hashing use.
      expression = exp.substring(1, exp.length() - 1);
      try {
        hostPattern = Pattern.compile(expression);
      } catch (Exception e) {
        // invalid regular expression
        LOG.error("the regex is illegal:" + expression);
        throw new IllegalArgumentException("the regex is illegal: " + expression);
      }
    }

    @Override
    public boolean match(DatanodeInfo dn) {
      String dnHostName = dn.getHostName();
      boolean isMatched = false;
      Matcher m = hostPattern.matcher(dnHostName);
      // matches() needs the whole hostname to match, not just a substring.
      isMatched = m.matches();
      return isMatched;
    }

    @Override
    public HostExpression getType() {
      return HostExpression.HOST_REGEX;
    }
    
    @Override
    public int hashCode() {
      return this.expression.hashCode();
    }
    
    @Override
    public boolean equals(Object another) {
      return (another instanceof HostNameMatcher) &&
          (this.getExpression().equals(((HostNameMatcher)another).expression));
    }

  }

  /**
   * IP pattern Matcher
   * 
   */
  private static class IpPatternMatcher implements HostMatcher {
    /**
     * Holds min and max for each octet, at 2*i and 2*i+1. For example, 192.168.[0-2].[10-20] gives
     * {192,192,168,168,0,2,10,20}.
     */
    private int[] partitionRange = new int[8];
    private String expression;
    private int port;

    @Override
    public String getExpression() {
      return expression;
    }
    
    IpPatternMatcher(String exp) throws IllegalArgumentException {
      String[] tmpIpAddr = null;
      if (exp.contains(":")) {
        tmpIpAddr = exp.split(":");
        expression = tmpIpAddr[0];
        // A port of -1 means any port is accepted.
        this.port = Integer.parseInt(tmpIpAddr[1]);
      } else {
        expression = exp;
        this.port = -1;
      }
      String[] arr = expression.split("\\.");
      // The IP address should have four parts.
      if (arr.length != 4) {
        throw new IllegalArgumentException(
            "IP should have 4 parts, split by dot, wrong IP format: " + exp);
      }
      // expression for every part
      for (int i = 0; i < 4; i++) {
        // single value, otherwise [m-n]
        if (arr[i].charAt(0) != '[') {
          this.partitionRange[2 * i] = Integer.parseInt(arr[i]);
          this.partitionRange[2 * i + 1] = Integer.parseInt(arr[i]);
        } else {
          int length = arr[i].length();
          if (length < 3 || arr[i].charAt(0) != '['
              || arr[i].charAt(length - 1) != ']') {
            throw new IllegalArgumentException("Wrong IP format: " + exp);
          }
          // remove the m-n parts in the string, then split by -, to extract
          // the value of m and n
          arr[i] = arr[i].substring(1, length - 1);
          String[] minMax = arr[i].split("-");
          this.partitionRange[2 * i] = Integer.parseInt(minMax[0]);
          this.partitionRange[2 * i + 1] = Integer.parseInt(minMax[1]);
        }
        // min must not exceed max. [10-10] is allowed and matches a single value.
        if (partitionRange[2*i] > partitionRange[2*i+1]) {
          throw new IllegalArgumentException("IP is illegal : " + exp);
        }
      }
      // Check the total range
      for (int i = 0; i < 8; i++) {
        // Both bounds of every octet must lie in 0..255.
        if (partitionRange[i] < 0 || partitionRange[i] > 255) {
          throw new IllegalArgumentException("IP is illegal : " + exp);
        }
      }
    }

    @Override
    public boolean match(DatanodeInfo dn) {
      String ipAddr = dn.getIpAddr();
      int dnPort = dn.getXferPort();
      // Expects getIpAddr to return a dotted four-part address.
      String[] ipAddrSplited = ipAddr.split("\\.");
      for (int i = 0; i < 4; i++) {
        if (Integer.parseInt(ipAddrSplited[i]) < partitionRange[2 * i]
            || Integer.parseInt(ipAddrSplited[i]) > partitionRange[2 * i + 1]) {
          return false;
        }
      }
      // The port is compared only after all four octets fall in range.
      return (port == -1) || (dnPort == this.port);
    }

    @Override
    public HostExpression getType() {
      return HostExpression.IP_RANGE;
    }
    
    @Override
    public int hashCode() {
      // Combines expression and port, matching the fields that equals compares.
      return this.expression.hashCode() + port;
    }
    
    @Override
    public boolean equals(Object another) {
      return (another instanceof IpPatternMatcher)
          && (this.getExpression().equals(
              ((IpPatternMatcher) another).expression))
          && (this.port == ((IpPatternMatcher) another).port);
    }

  }

  /**
   * Matches nothing and only marks a rejected expression. Loading throws before such a matcher can
   * enter ruleMap.
   */
  private static class InvalidMatcher implements HostMatcher {
    private final String expression;
    
    @Override
    public String getExpression() {
      return expression;
    }

    InvalidMatcher(String exp) {
      expression = exp;
    }
    
    @Override
    public boolean match(DatanodeInfo dn) {
      return false;
    }

    @Override
    public HostExpression getType() {
      return HostExpression.INVALID;
    }
    
  }

  /**
   * The nodes contained in the key will be calculated the new labels and these
   * results will be set in every label's BitMap
   */
  @Override
  public void onNodeAdd(Node node) {
    // Assumes the topology reports only DatanodeDescriptor nodes.
    DatanodeDescriptor dn = (DatanodeDescriptor)node;
    try {
      // if node is not exist in index map, then create index
      int index = getDatanodeIndex(dn);
      // if node is not exist in bit map, then set the corresponding bit
      bitMapLock.writeLock().lock();
      clusterBitMap.set(index);
      Set<String> labels = getLabels(dn);
      List<NodeLabel> nodeLabelList = new ArrayList<NodeLabel> ();
      // Updates the live labelsMap in place under the write lock. A new label's bitmap is sized to
      // the current cluster capacity.
      updateLabelMap(index, labels, clusterBitMap.capacity(), labelsMap, nodeLabelList);
      updateNetTopoMap(node, index, clusterBitMap.capacity(), netTopoMap);
      // Grows every label and topology bitmap to the cluster bitmap's capacity, so the index just
      // set exists in all of them.
      ensureCapacity();
      nodeLabels.put(dn, nodeLabelList);
      if (LOG.isDebugEnabled()) {
        if (labels.size() == 0) {
          LOG.debug("New datanode: " + dn.getXferAddr() + " has no labels.");
        } else {
          LOG.debug("New datanode: " + dn.getXferAddr() + " has labels: "
              + labels);
        }
      }
    } finally {
      bitMapLock.writeLock().unlock();
    }
  }

  /**
   * Expects the caller to hold the write lock or to be working on maps no reader can see.
   */
  private void ensureCapacity() {
    int capacity = clusterBitMap.capacity();
    for (LabelBitMap map : labelsMap.values()) {
      map.ensureCapacity(capacity);
    }
    for (BitMap map : netTopoMap.values()) {
      map.ensureCapacity(capacity);
    }
  }

  /**
   * Update the label BitMap of specific node.
   * @param index
   * @param labels
   * @param maxSize
   * @param newLabelsMap
   */
  private void updateLabelMap(int index, Set<String> labels, int maxSize, 
      HashMap<String, LabelBitMap> newLabelsMap, List<NodeLabel> nodeLabelList) {
   LabelBitMap labelBitMap;
   // add labels
   for (String label : labels) {
     if (newLabelsMap.containsKey(label)) {
       labelBitMap = newLabelsMap.get(label);
     } else {
       labelBitMap = new LabelBitMap(maxSize, label);
       newLabelsMap.put(label, labelBitMap);
     }
     labelBitMap.set(index);
     nodeLabelList.add(labelBitMap.getLabel());
   }
  }

  /**
   * Update the netTopo BitMap
   * @param node
   * @param index
   * @param size
   * @param newNetTopoMap
   */
  private void updateNetTopoMap(Node node, int index, int size,
      HashMap<String, BitMap> newNetTopoMap) {
    String location = node.getNetworkLocation();
    BitMap netDnMap = newNetTopoMap.get(location);
    if (netDnMap == null) {
      netDnMap = new BitMap(size);
      newNetTopoMap.put(location, netDnMap);
    }
    netDnMap.set(index);
  }

  @Override
  public void onNodeDelete(Node node) {
    DatanodeDescriptor dn = (DatanodeDescriptor)node;
    try {
      bitMapLock.writeLock().lock();
      if (nodeIndexMap.containsValue(dn)) {
        // The index stays in nodeIndexMap, so the node gets the same bit back if it rejoins.
        int index = nodeIndexMap.inverse().get(dn);
        // remove the node from the cluster, label and netTopo bitmaps
        int oldValue = clusterBitMap.unset(index);
        // Uses the labels attached to the node at add or refresh time.
        unsetRelatedLabelBitMaps(dn, index);
        unsetNetTopoMap(node, index);
        LOG.info("Datanode has been removed: " + dn.getXferAddr());
        LOG.info("Unset the bit: " + index
            + " in cluster BitMap, old value is: " + oldValue);
      } else {
        LOG.warn("The datanode: " + dn.getXferAddr()
            + " has been removed, but is not contained in clusterBitMap!");
      }
    } finally {
      bitMapLock.writeLock().unlock();
    }
  }

  /**
   * Remove the node from all the netTopoMap
   * @param node
   * @param index
   */
  private void unsetNetTopoMap(Node node, int index) {
    BitMap netDnMap = netTopoMap.get(node.getNetworkLocation());
    if (netDnMap != null) {
      netDnMap.unset(index);
    }
  }

  /**
   * Remove the node from all the labelMap
   * @param dn
   * @param index
   */
  private void unsetRelatedLabelBitMaps(DatanodeDescriptor dn, int index) {
    // in case some labels has not updated
    for (NodeLabel nodeLabel : nodeLabels.get(dn)) {
      LabelBitMap lableBitMap = labelsMap.get(nodeLabel.getName());
      if (lableBitMap != null) {
        lableBitMap.unset(index);
      }
    }
  }
  
  /**
   * Get the BitMap of target nodes by evaluating the replica policy, which is
   * given in reverse polish notation.
   * 
   * @return
   * @throws InvalidLabelExpressionException
   */
  public BitMap getReplicaPolicyNodeMap(ReplicaPolicy rp)
      throws InvalidLabelExpressionException {
    // The policy is in reverse polish order. A label pushes its bitmap, AND and OR pop two entries
    // and push one, and NEGATIVE pops one. For example, "a b AND c OR" leaves one entry. An
    // operator with too few operands makes Stack.pop throw EmptyStackException.
    Stack<BitMap> rpn = new Stack<BitMap>();
    try {
      bitMapLock.readLock().lock();
      for (LabelExpressionElem elem : rp.getOpElemList()) {
        if (elem instanceof Operator) {
          Operator op = (Operator) elem;
          switch (op) {
          case AND:
            rpn.push(rpn.pop().and(rpn.pop()));
            break;
          case OR:
            rpn.push(rpn.pop().or(rpn.pop()));
            break;
          case NEGATIVE:
            rpn.push(rpn.pop().not());
            break;
          default:
              throw new InvalidLabelExpressionException(
                  "Invalid replica policy: " + rp);
          }
        } else {
          Label l = (Label) elem;
          LabelBitMap map = labelsMap.get(l.getLabel());
          if (map == null) {
            throw new InvalidLabelExpressionException("Label " + l.getLabel()
                + " not exists in any datanode.");
          }
          rpn.push(map.logic(false));
        }
      }
    } finally {
      bitMapLock.readLock().unlock();
    }
    // A well-formed policy leaves exactly one bitmap.
    if (rpn.size() != 1) {
      throw new InvalidLabelExpressionException("Invalid replica policy: "
          + rp);
    }
    return rpn.pop();
  }
  
  /**
   * "" means the whole cluster and "~loc" means every node outside loc. An unknown location falls
   * back to the whole cluster, even when "~" is given.
   */
  public BitMap getScopeNodeMap(String scope) {
    try {
      bitMapLock.readLock().lock();
      if ("".equals(scope)) {
        return clusterBitMap.logic(false);
      }
      boolean isNot = false;
      if (scope.startsWith("~")) {
        scope = scope.substring(1);
        isNot = true;
      }
      BitMap bitMap = netTopoMap.get(scope);
      if (bitMap != null) {
        return bitMap.logic(isNot);
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("not suitable node in scope: " + scope);
      }
      return clusterBitMap.logic(false);
    } finally {
      bitMapLock.readLock().unlock();
    }
  }
  
  
  /**
   * To choose specific number of node in cluster according to the intersection
   * bit map of node label bit map and scope bit map
   */


  public DatanodeDescriptor chooseRandom(BitMap rpResult) {
    int[] indexes = rpResult.getTargetIndexes(1);
    // Random.nextInt(0) throws IllegalArgumentException, so rpResult must select at least one
    // node.
    int chosen = indexes[r.nextInt(indexes.length)];
    try {
      bitMapLock.readLock().lock();
      return (DatanodeDescriptor)nodeIndexMap.get(chosen);
    } finally {
      bitMapLock.readLock().unlock();
    }
  }

  public List<Node> getNodeList(BitMap Result) {
    int[] indexes = Result.getTargetIndexes(1);
    List<Node> dnList = new ArrayList<Node>(indexes.length);
    try {
      bitMapLock.readLock().lock();
      for (int i : indexes) {
        dnList.add(nodeIndexMap.get(i));
      }
    } finally {
      bitMapLock.readLock().unlock();
    }
    return dnList;
  }


  public int countNumOfAvailableNodes(BitMap result, Collection<Node> excludedNodes) {
    BitMap cloned = result.logic(false);
    try {
      bitMapLock.readLock().lock();
      for (Node node : excludedNodes) {
        DatanodeInfo dn = (DatanodeInfo) node;
        Integer pos = nodeIndexMap.inverse().get(dn);
        // Excluded nodes that were never indexed are ignored.
        if (pos != null && pos.intValue() >= 0) {
          cloned.unset(pos);
        }
      }
    } finally {
      bitMapLock.readLock().unlock();
    }
    return cloned.count(1);
  }


  public boolean contains(BitMap result, Node node) {
    // The node must already have an index; pos is null otherwise.
    Integer pos;
    try {
      bitMapLock.readLock().lock();
      pos = nodeIndexMap.inverse().get(node);
    } finally {
      bitMapLock.readLock().unlock();
    }
    return result.get(pos) == 1;
  }

}
