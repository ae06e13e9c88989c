/*
 * Chains several enumerations into one and yields all elements of each in array order.
 */
package com.tang.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * description: 依次遍历多个 Enumeration (代替 JDK 9 起不再有的 sun.misc.CompoundEnumeration)
 **/
public class CompoundEnumeration<E> implements Enumeration<E> {

    private final Enumeration<E>[] enums;

    private int index;

    public CompoundEnumeration(Enumeration<E>[] enums) {
        this.enums = enums;
    }

    @Override
    public boolean hasMoreElements() {
        // Skips null and exhausted entries by advancing index, which only ever moves forward. This
        // lets nextElement read straight from the entry that index points at.
        while (index < enums.length) {
            if (enums[index] != null && enums[index].hasMoreElements()) {
                return true;
            }
            index++;
        }
        return false;
    }

    @Override
    public E nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        return enums[index].nextElement();
    }
}
