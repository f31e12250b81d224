package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.List;
import java.util.Map;

/***
 * to evaluate host and tags and so on, some information should be filled into the context. the members of the
 * context can be filled as wanted.
 * fill the context in two different ways for host2Tags and exp2Paths evaluation.
 */
public class EvaluationContext {

  /**
   * Tells which constructor filled this context. Only that constructor's pair of fields is set;
   * the other pair stays null, so check this before using the getters.
   */
  enum whichWrapper{
    host2TagsWapper,exp2PathsWapper
  }
  private DatanodeDescriptor dn;
  private ManyToMany<DatanodeDescriptor, String> host2Tags;
  private TagsLoader.HostMatcher hm;
  private Map<TagsLoader.HostMatcher, List<String>> ruleMaps;
  private whichWrapper wrapperFlag;

  /**
   * For host2Tags evaluation; hm and ruleMaps stay null.
   */
  public EvaluationContext(DatanodeDescriptor dn, ManyToMany<DatanodeDescriptor, String> host2Tags) {
    this.dn=dn;
    this.host2Tags=host2Tags;
    wrapperFlag=whichWrapper.host2TagsWapper;
  }
  /**
   * For exp2Paths evaluation; dn and host2Tags stay null.
   */
  public EvaluationContext(TagsLoader.HostMatcher hm, Map<TagsLoader.HostMatcher, List<String>> ruleMaps) {

    this.hm=hm;
    this.ruleMaps=ruleMaps;
    wrapperFlag=whichWrapper.exp2PathsWapper;
  }

  public whichWrapper getWrapperFlag() {
    return wrapperFlag;
  }

  public ManyToMany<DatanodeDescriptor, String> getHost2Tags() {
    return host2Tags;
  }

  public Map<TagsLoader.HostMatcher, List<String>> getRuleMaps() {
    return ruleMaps;
  }

  public DatanodeDescriptor getDn() {
    return dn;
  }

  public TagsLoader.HostMatcher getHm() {
    return hm;
  }
}
