// Stand-in for DataFixerUpper's DynamicOps: a data format codecs write to and read from.
package com.mojang.serialization;

public interface DynamicOps<T> {
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
