/*
 * Two price type constants, KEK and KEK2, with no behaviour.
 */
package de.torrono.radius.konditionspflege.calc;

public enum PriceType {
    KEK,
    KEK2
}
