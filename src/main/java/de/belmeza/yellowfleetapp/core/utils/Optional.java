/*
 * Holds at most one non-null value, with null in the single final field meaning empty, and offers
 * the java.util.Optional operations. Its callbacks are ChainableFuture functional types that may
 * throw any Throwable, and the methods pass that on to the caller. Instances come only from empty,
 * of and ofNullable, because the constructor is private, and an instance never changes after it is
 * built. The chaining methods filter, map, flatMap and or return this same instance, a new one, or
 * the one the callback produced. Each skips its callback when presence or absence already fixes
 * the result.
 */
package de.belmeza.yellowfleetapp.core.utils;

import de.belmeza.yellowfleetapp.async.ChainableFuture;

import java.util.NoSuchElementException;
import java.util.Objects;

/***************************************************************************************************
 *
 * Replacement for java.util.Optional whose functional parameters may throw.
 *
 **************************************************************************************************/
public class Optional<T> {

  /**
   * Null marks the empty state; of rejects null and ofNullable sends null to empty, so a present
   * instance never holds null.
   */
  private final T value;

  /*-------------------------------------------------------------------------------empty-methods--*/

  public static <T> Optional<T> empty() {
    // Each call builds a new empty instance, so empties are distinct objects that still compare
    // equal through equals.
    return new Optional<>(null);
  }

  /*------------------------------------------------------------------------------------of-methods-*/

  public static <T> Optional<T> of(T value) {
    //noinspection ConstantConditions
    value.getClass();
    // The getClass call above throws NullPointerException for null, so of(null) fails instead of
    // producing an empty instance.
    return new Optional<>(value);
  }

  /*----------------------------------------------------------------------------------ofNullable-methods-*/

  public static <T> Optional<T> ofNullable(T value) {
    // Example: ofNullable(null) returns a new empty instance, while ofNullable("x") goes through
    // of and holds "x".
    if (value == null) {
      return Optional.empty();
    }
    return Optional.of(value);
  }

  /*------------------------------------------------------------------------------------Param-C-tor-*/

  private Optional(T value) {
    this.value = value;
  }

  /*-----------------------------------------------------------------------------------filter-method-*/

  public Optional<T> filter(ChainableFuture.Predicate<? super T> filter) {
    if (value == null) {
      return Optional.empty();
    }
    // When the predicate holds, this same instance is returned without a copy; the predicate is
    // only tested on a present value.
    return filter.test(value) ? this : Optional.empty();
  }

  /*-----------------------------------------------------------------------------------flatMap-method-*/

  @SuppressWarnings("unchecked")
  public <U> Optional<U> flatMap(ChainableFuture.Supplier<? super T, ? extends Optional<? extends U>> supplier) throws Throwable {
    //noinspection ConstantConditions
    supplier.getClass();

    // The supplier null check above runs before this test, so a null supplier throws
    // NullPointerException even when this instance is empty.
    if (value == null) {
      return Optional.empty();
    }

    // Get Result.
    Optional<U> result = (Optional<U>) supplier.supply(value);
    //noinspection ConstantConditions
    result.getClass();
    // Unlike map, the supplier's result is not wrapped; a null result makes the getClass call
    // above throw, so flatMap never returns null.
    return result;
  }

  /*---------------------------------------------------------------------------------------get-method-*/

  public T get() {
    // Throws NoSuchElementException on empty, the same behaviour as orElseThrow().
    if (value == null) {
      throw new NoSuchElementException();
    }
    return value;
  }

  /*-------------------------------------------------------------------------------ifPresent-method-*/

  public void ifPresent(ChainableFuture.Consumer<? super T> consumer) throws Throwable {
    //noinspection ConstantConditions
    consumer.getClass();

    if (value != null) {
      consumer.consume(value);
    }
  }

  /*---------------------------------------------------------------------------ifPresentOrElse-method-*/

  public void ifPresentOrElse(ChainableFuture.Consumer<? super T> consumer, Runnable runnable) throws Throwable {
    // A null consumer is treated like an empty value and the runnable runs instead. The runnable
    // is only checked on this path, so with a present value and a non-null consumer a null
    // runnable is never touched.
    if (value == null || consumer == null) {
      //noinspection ConstantConditions
      runnable.getClass();
      runnable.run();
    } else {
      consumer.consume(value);
    }
  }

  /*---------------------------------------------------------------------------------isEmpty-method-*/

  public boolean isEmpty() {
    return value == null;
  }

  /*-------------------------------------------------------------------------------isPresent-method-*/

  public boolean isPresent() {
    return (value != null);
  }

  /*-----------------------------------------------------------------------------------map-method-*/

  public <U> Optional<U> map(ChainableFuture.Supplier<? super T, ? extends U> mapper) throws Throwable {
    //noinspection ConstantConditions
    mapper.getClass();

    if (value == null) {
      return Optional.empty();
    }
    // A null mapper result becomes empty through ofNullable instead of an error.
    return Optional.ofNullable((U)mapper.supply(value));
  }

  /*---------------------------------------------------------------------------------or-methods-*/

  @SuppressWarnings("unchecked")
  public Optional<T> or(ChainableFuture.Producer<? extends Optional<? extends T>> producer) throws Throwable {
    //noinspection ConstantConditions
    producer.getClass();

    if (value != null) {
      return this;
    }
    // Only reached when empty; the produced Optional is returned as is, and a null one makes the
    // getClass call below throw NullPointerException.
    Optional<T> result = (Optional<T>) producer.make();
    //noinspection ConstantConditions
    result.getClass();
    return result;
  }

  /*-------------------------------------------------------------------------------orElse-methods-*/

  public T orElse(T other) {
    // The fallback may be null, giving a null result for an empty instance.
    return (value == null) ? other : value;
  }

  /*---------------------------------------------------------------------------------orElseGet-method-*/

  public T orElseGet(ChainableFuture.Producer<? extends T> other) throws Throwable {
    // The producer is only null-checked when it will be used, so a null producer is accepted when
    // a value is present.
    if (value == null) {
      //noinspection ConstantConditions
      other.getClass();
    }
    return (value == null) ? other.make() : value;
  }

  /*-------------------------------------------------------------------------------orElseThrow-methods-*/

  public <X extends Throwable> T orElseThrow(ChainableFuture.Producer<? extends X> producer) throws Throwable {
    if (value == null) {
      //noinspection ConstantConditions
      producer.getClass();
      // The produced Throwable is thrown directly; if make returns null, the throw raises
      // NullPointerException instead.
      throw producer.make();
    }
    return value;
  }

  public T orElseThrow() {
    if (value == null) {
      throw new NoSuchElementException();
    }
    return value;
  }

  /*------------------------------------------------------------------------------equals-methods-*/

  @Override
  public boolean equals(Object obj) {
    // Equality depends only on the held values, so any two empty instances are equal, and
    // instanceof rejects null and other types.
    return (obj instanceof Optional && Objects.equals(value, ((Optional<?>) obj).value));
  }

  /*-------------------------------------------------------------------------------hashCode-method-*/

  @Override
  public int hashCode() {
    // Consistent with equals: empty hashes to 0, and a present value uses its own hash code.
    return (value == null) ? 0 : value.hashCode();
  }

  /*-------------------------------------------------------------------------------toString-method-*/

  @Override
  public String toString() {
    return (value == null) ? "Optional.empty" : "Optional [" + value + "]";
  }

}
