package org.apache.hadoop.hdfs.server.balancer;

import java.util.Objects;

import org.apache.hadoop.fs.StorageType;

/**
 * Balancing Key which contains extra information other than storage type.
 *
 * The pair of balancing scope and storage type identifies a group of
 * datanodes as a balancing domain.
 */
public final class BalancingKey {
  private final StorageType storageType;
  private final String balancingScope;

  public static BalancingKey of(StorageType storageType, String balancingScope) {
    return new BalancingKey(storageType, balancingScope);
  }

  private BalancingKey(StorageType storageType, String balancingScope) {
    // Both fields are non-null, so equals and hashCode need no null checks.
    this.storageType = Objects.requireNonNull(storageType, "storageType");
    this.balancingScope = Objects.requireNonNull(balancingScope, "balancingScope");
  }

  public StorageType getStorageType() {
    return storageType;
  }

  public String getBalancingScope() {
    return balancingScope;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    // Exact class match rather than instanceof; the class is final, so only BalancingKey instances
    // compare equal.
    if (obj != null && obj.getClass() == BalancingKey.class) {
      final BalancingKey that = (BalancingKey)obj;
      return this.storageType == that.storageType &&
          this.balancingScope.equals(that.balancingScope);
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal keys hash alike.
    return storageType.hashCode() + 31 * balancingScope.hashCode();
  }
}
