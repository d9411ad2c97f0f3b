package com.branovia.utils;

import java.util.Objects;

/**
 * Orders, compares and hashes wrapped objects by a key that subclasses derive.
 */
public abstract class KeyedComparable<T, C extends Comparable<C>> implements Comparable<KeyedComparable<T, C>> {
  protected T obj;
  private C key;

  public KeyedComparable(T obj) {
    this.obj = obj;
    // The key is computed once, during super-construction, so getKey must rely only on obj;
    // subclass fields are still unset, and later changes to obj do not update the key.
    this.key = getKey();
  }

  public T getObj() {
    return obj;
  }

  protected abstract C getKey();

  public int compareTo(KeyedComparable<T, C> o) {
    return key.compareTo(o.key);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof KeyedComparable)) return false;
    KeyedComparable that = (KeyedComparable) o;
    return Objects.deepEquals(this.key, that.key);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(this.key);
  }
}
