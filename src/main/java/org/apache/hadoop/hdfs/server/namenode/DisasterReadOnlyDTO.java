/*
 * A mutable data holder of read-only path settings, grouped as a list of name-service entries,
 * each with a set of paths, where each path carries a flag marking it as an expression. Setters
 * store the given references without checks, and getters return them as they are.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Holds read only path info per name service.
 */
public class DisasterReadOnlyDTO {
  private List<ReadOnlyPathsInfo> readOnlyPathInfoList;

  public List<ReadOnlyPathsInfo> getReadOnlyPathInfoList() {
    return readOnlyPathInfoList;
  }

  public void setReadOnlyPathInfoList(List<ReadOnlyPathsInfo> readOnlyPathInfoList) {
    this.readOnlyPathInfoList = readOnlyPathInfoList;
  }

  public static class ReadOnlyPathsInfo {
    private String nameService;
    private Set<ReadOnlyPath> pathInfo;

    public String getNameService() {
      return nameService;
    }

    public void setNameService(String nameService) {
      this.nameService = nameService;
    }

    public Set<ReadOnlyPath> getPathInfo() {
      return pathInfo;
    }

    public void setPathInfo(Set<ReadOnlyPath> pathInfo) {
      this.pathInfo = pathInfo;
    }
  }

  /**
   * Equality and hashCode use both path and isExpression, so a set keeps one entry per pair, and
   * the same path stored with both flag values appears twice. The getClass comparison means an
   * instance of a subclass is never equal to an instance of this class.
   */
  public static class ReadOnlyPath {
    private String path;
    private boolean isExpression;

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public boolean isExpression() {
      return isExpression;
    }

    public void setExpression(boolean expression) {
      isExpression = expression;
    }

    @Override
    public boolean equals(Object o) {
      if (o == null || getClass() != o.getClass())
        return false;
      ReadOnlyPath that = (ReadOnlyPath) o;
      return isExpression == that.isExpression &&
              Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
      return Objects.hash(path, isExpression);
    }
  }
}
