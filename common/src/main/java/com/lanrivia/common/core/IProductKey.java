/*
 * Key text split into a product id and a trailing part, tied to a product, comparable and able to
 * check its own validity.
 */
package com.lanrivia.common.core;

public interface IProductKey extends Comparable, ITextKey
{
    String getProductId();
    IProduct getProduct();
    String getTrailing();
    boolean isValid();
}
