/*
 * Declares a single load method for types that can be loaded.
 */
package com.lanrivia.common.license;

public interface Loadable {
    public void load();
}
