/*
 * Product key type for serial numbers, with a shared empty array NONE.
 */
package com.lanrivia.common.core;

public interface ISerialNumber extends IProductKey
{
    ISerialNumber [] NONE = new ISerialNumber[0];
}
